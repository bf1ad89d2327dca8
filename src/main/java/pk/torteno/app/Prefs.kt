/*
 * Typed properties over one SharedPreferences file holding the login session, push registration
 * state, per-key toggles and a capped list of seen ids. Getters read straight from storage and
 * fall back to an empty string, 0 or false. Setters write with apply(), so the new value is
 * visible at once and reaches disk later.
 */
package pk.torteno.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("oa", Context.MODE_PRIVATE)
    var token: String get() = p.getString("token", "") ?: ""; set(v) = p.edit().putString("token", v).apply()
    var name: String get() = p.getString("name", "") ?: ""; set(v) = p.edit().putString("name", v).apply()
    var role: String get() = p.getString("role", "") ?: ""; set(v) = p.edit().putString("role", v).apply()
    var since: Long get() = p.getLong("since", 0); set(v) = p.edit().putLong("since", v).apply()
    var tokenDead: Boolean get() = p.getBoolean("tokenDead", false); set(v) = p.edit().putBoolean("tokenDead", v).apply()
    var lastSummaryDay: String get() = p.getString("lastSummaryDay", "") ?: ""; set(v) = p.edit().putString("lastSummaryDay", v).apply()
    var askedBattery: Boolean get() = p.getBoolean("askedBattery", false); set(v) = p.edit().putBoolean("askedBattery", v).apply()
    var askedNotify: Boolean get() = p.getBoolean("askedNotify", false); set(v) = p.edit().putBoolean("askedNotify", v).apply()
    var demo: Boolean get() = p.getBoolean("demo", false); set(v) = p.edit().putBoolean("demo", v).apply()
    /**
     * Writes are clamped, so 25 is stored as 23 and -1 as 0; an unset value reads as 20.
     */
    var summaryHour: Int get() = p.getInt("summaryHour", 20); set(v) = p.edit().putInt("summaryHour", v.coerceIn(0, 23)).apply()
    var pushCfg: String get() = p.getString("pushCfg", "") ?: ""; set(v) = p.edit().putString("pushCfg", v).apply()
    var pushCfgAt: Long get() = p.getLong("pushCfgAt", 0); set(v) = p.edit().putLong("pushCfgAt", v).apply()
    var pushSent: String get() = p.getString("pushSent", "") ?: ""; set(v) = p.edit().putString("pushSent", v).apply()

    // toggles by key (default on)
    fun on(key: String) = p.getBoolean("on_" + key, true)
    /**
     * Keys get an "on_" prefix, so a key never written reads as enabled until it is set to false
     * here.
     */
    fun setOn(key: String, v: Boolean) = p.edit().putBoolean("on_" + key, v).apply()

    /**
     * Ids are stored joined by newlines; empty pieces are dropped, so a blank store gives an empty
     * set, and the stored order is kept.
     */
    fun seen(): LinkedHashSet<String> {
        val s = p.getString("seen", "") ?: ""
        return LinkedHashSet(s.split('\n').filter { it.isNotEmpty() })
    }
    fun saveSeen(s: LinkedHashSet<String>) {
        // Only the newest 3000 by insertion order survive, so with 3500 entries the first 500 are
        // dropped.
        val l = s.toList().takeLast(3000)
        p.edit().putString("seen", l.joinToString("\n")).apply()
    }
    /**
     * Removes only the session keys; toggles, seen ids, push config, pushSent and the summary
     * settings stay.
     */
    fun clearLogin() = p.edit().remove("token").remove("name").remove("role").remove("since").remove("tokenDead").remove("demo").apply()
}
