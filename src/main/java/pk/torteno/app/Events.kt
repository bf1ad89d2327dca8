/*
 * One check for parcel-stage changes: asks the backend for the changes since the stored point,
 * drops the ids already alerted, and posts one grouped notification per stage that is switched on.
 * Blocks on the network, so it runs off the main thread.
 */
package pk.torteno.app

import android.content.Context
import org.json.JSONArray

object Events {
    /** False only when the backend could not be asked, so the caller can try again later. */
    fun check(ctx: Context): Boolean {
        val p = Prefs(ctx)
        if (p.token.isEmpty() || p.tokenDead) return true
        val r = Feed.call("events", p.token, mapOf("since" to p.since.toString()))
        if (r.loginGone) { p.tokenDead = true; Notifier.loginEnded(ctx); return true }
        if (!r.ok) return false
        val j = r.json!!

        val seen = p.seen()
        val groups = LinkedHashMap<String, MutableList<Notifier.Item>>()
        val list = j.optJSONArray("events") ?: JSONArray()
        for (i in 0 until list.length()) {
            val e = list.getJSONObject(i)
            // Every new change is marked seen, so a stage switched on later never replays old ones.
            if (!seen.add(e.optString("id"))) continue
            groups.getOrPut(e.optString("stage")) { ArrayList() }
                .add(Notifier.Item(e.optString("name"), e.optString("city"), e.optLong("cod")))
        }
        for ((stage, items) in groups) if (p.on(stage)) Notifier.parcels(ctx, stage, items)
        p.saveSeen(seen)
        p.since = j.optLong("next", p.since)
        return true
    }
}
