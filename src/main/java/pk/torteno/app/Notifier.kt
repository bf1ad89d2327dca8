/*
 * Builds and posts the app's tray notifications: parcel-stage alerts, a daily digest, a
 * login-ended nudge and a note for a saved file. channels must run before any post so that each
 * stage's channel already exists with its sound, and channelOf maps a stage key to that channel
 * through SOUNDS. Every notification goes through post, which checks allowed first. Parcel alerts
 * share one group key, and each batch posts a child plus a shared summary under id 999 so the
 * shade collapses them. Tap targets are PendingIntents that open MainActivity with a "page" extra
 * built by openIntent and ordersOf.
 */
package pk.torteno.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Parcel-stage + summary notifications. Parcel alerts are grouped so a batch
// of events collapses into one expandable tray item. Each stage has its OWN
// channel with its own sound.
object Notifier {
    // ONE channel PER STAGE — and each channel carries THAT stage's OWN sound.
    //
    // Version suffix: changing a sound means NEW channel ids (the OS locks a
    // channel's sound at creation). The catch-all "parcels" channel is
    // kept for fallbacks.
    const val CH_PARCELS = "parcels"
    const val CH_SUMMARY = "summary"
    const val CH_FILES = "files"   // "Saved" done-notes
    /**
     * Group key shared by every parcel child and by the group summary; changing it would keep new
     * alerts from collapsing with ones already in the tray.
     */
    private const val GROUP = "pk.torteno.parcels"

    // stage char → Triple(channel id, human label, res/raw sound resource id)
    private val SOUNDS: LinkedHashMap<String, Triple<String, String, Int>> = linkedMapOf(
        "D" to Triple("parcel_delivered_v1", "Delivered · cha-ching", R.raw.oa_delivered),
        "O" to Triple("parcel_ofd_v1", "Out for delivery · bike bell", R.raw.oa_ofd),
        "F" to Triple("parcel_failed_v1", "Delivery failed · alert", R.raw.oa_failed),
        "R" to Triple("parcel_returned_v1", "Returned · soft tone", R.raw.oa_returned),
        // Missing parcel = handed to the rider but still Booked at the courier.
        // Uses the same alert sound as a failure.
        "M" to Triple("parcel_missing_v1", "Not picked up by courier · alert", R.raw.oa_failed)
    )

    /**
     * Unknown keys fall back to the catch-all channel, e.g. "D" gives "parcel_delivered_v1" while
     * "X" or "" gives "parcels".
     */
    private fun channelOf(stage: String) = SOUNDS[stage]?.first ?: CH_PARCELS

    /**
     * Registers every channel the builders below refer to; on Android 8+ a notification posted to
     * an id that was never created is not shown, so this has to run before the first post and can
     * safely run again.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Catch-all channel
        nm.createNotificationChannel(
            NotificationChannel(
                CH_PARCELS, ctx.getString(R.string.ch_parcels), NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = ctx.getString(R.string.ch_parcels_desc)
                enableLights(true)
                lightColor = Color.parseColor("#2563EB")
            }
        )
        // One channel per stage, each with its own sound
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Walks SOUNDS in insertion order; "F" and "M" share one sound resource but still get
        // separate channel ids, so the user can set them apart.
        for ((_, t) in SOUNDS) {
            nm.createNotificationChannel(
                NotificationChannel(t.first, t.second, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Parcel alerts with their own sound"
                    enableLights(true)
                    lightColor = Color.parseColor("#2563EB")
                    // The URI is the package's android.resource path plus the raw resource's
                    // integer id; the OS fixes this sound when the channel is first created, which
                    // is why a new sound needs a new "_v" id.
                    setSound(
                        Uri.parse("android.resource://${ctx.packageName}/${t.third}"),
                        attrs
                    )
                }
            )
        }
        // Daily summary — a digest, low importance
        nm.createNotificationChannel(
            NotificationChannel(
                CH_SUMMARY, ctx.getString(R.string.ch_summary), NotificationManager.IMPORTANCE_LOW
            ).apply { description = ctx.getString(R.string.ch_summary_desc) }
        )
        // "Saved" — a done-note, not an alert. Importance LOW = lands
        // in the tray with no beep.
        nm.createNotificationChannel(
            NotificationChannel(
                CH_FILES, ctx.getString(R.string.ch_files), NotificationManager.IMPORTANCE_LOW
            ).apply { description = ctx.getString(R.string.ch_files_desc) }
        )
    }

    /**
     * Returns false if either check fails: on API 33+ the runtime POST_NOTIFICATIONS permission
     * must be granted, and on every version the user must not have turned off the app's
     * notifications.
     */
    fun allowed(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /**
     * Locale.US fixes the comma grouping and Western digits whatever the device locale is, e.g.
     * 89400 becomes "Rs 89,400".
     */
    fun rs(n: Long): String = "Rs " + NumberFormat.getIntegerInstance(Locale.US).format(n)

    // Tapping opens MainActivity on the given page.
    private fun openIntent(ctx: Context, page: String, req: Int): PendingIntent {
        // The callers pass non-activity contexts too, such as the application context in test, so
        // NEW_TASK is needed; CLEAR_TOP reuses a running MainActivity and drops whatever sits
        // above it.
        val i = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("page", page)
        }
        // Extras are not compared when PendingIntents are matched, so with FLAG_UPDATE_CURRENT two
        // targets sharing a request code would overwrite each other's page; that is why callers
        // pass distinct codes ('D' is 68, the group summary 99, the digest 200, the login nudge
        // 300).
        return PendingIntent.getActivity(
            ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Today's date in Pakistan time.
    private fun pkDay(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // Formats in Karachi time, not the device zone, e.g. 20:00 UTC on one date is already
            // the next date here at UTC+5.
            timeZone = TimeZone.getTimeZone("Asia/Karachi")
        }.format(Date())

    // Deep-link page for a stage's order list, filtered to today;
    // "M" opens the dispatch view of missing parcels instead.
    private fun ordersOf(stage: String): String = if (stage == "M") "dispatch/view=missing"
    else "orders/stage=" + when (stage) {
        "D" -> "delivered"
        "O" -> "ofd"
        "F" -> "failed"
        "R" -> "back"
        else -> ""       // no stage filter
    } + "/day=" + pkDay()

    /**
     * Every post passes through here; when allowed is false the notification is dropped with no
     * queue or retry.
     */
    private fun post(ctx: Context, id: Int, n: android.app.Notification) {
        if (!allowed(ctx)) return
        channels(ctx)
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS revoked between our check and the call
        }
    }

    // ── Parcel-stage ───────────────────────────────────────────
    data class Item(val name: String, val city: String, val cod: Long)

    /**
     * An empty list posts nothing. Titles pluralise on n, e.g. 1 gives "1 parcel delivered" and 2
     * gives "2 parcels delivered". Any key other than D, R, F or M gets the out-for-delivery
     * wording.
     */
    fun parcels(ctx: Context, stage: String, items: List<Item>) {
        if (items.isEmpty()) return
        val n = items.size
        /**
         * Total COD across the batch; a zero total switches each stage's subtitle to its no-money
         * wording.
         */
        val cod = items.sumOf { it.cod }
        val s = if (n == 1) "" else "s"
        val (title, color, sub) = when (stage) {
            "D" -> Triple(
                "✅ $n parcel$s delivered", "#16A36A",
                if (cod > 0) "${rs(cod)} COD collected" else "Delivered to the customer"
            )
            "R" -> Triple(
                "↩️ $n parcel$s returned", "#DC4545",
                if (cod > 0) "${rs(cod)} not collected" else "Coming back to you"
            )
            "F" -> Triple(
                "⚠️ $n deliver${if (n == 1) "y" else "ies"} failed", "#D97706",
                "Call ${if (n == 1) "this customer" else "these customers"} today to save the order${if (n == 1) "" else "s"}"
            )
            "M" -> Triple(
                "🚨 $n parcel$s not picked up by the courier", "#DC2626",
                "Handed to the rider, still Booked at the courier · check your load sheet"
            )
            else -> Triple(
                "🛵 $n parcel$s out for delivery", "#2563EB",
                if (cod > 0) "Customers should keep ${rs(cod)} ready" else "With the rider today"
            )
        }
        // e.g. "Ayesha (Lahore), Bilal (Karachi), Sana (Multan) +1"
        val top = items.take(3).joinToString(", ") {
            (it.name.ifEmpty { "Customer" }) + (if (it.city.isNotEmpty()) " (${it.city})" else "")
        } + if (n > 3) " +${n - 3}" else ""

        /**
         * The expanded view lists at most six items, and each line drops empty parts, so an item
         * with no city and zero COD shows only its name or "Customer".
         */
        val inbox = NotificationCompat.InboxStyle().setBigContentTitle(title)
        items.take(6).forEach {
            inbox.addLine(
                listOf(it.name.ifEmpty { "Customer" }, it.city, if (it.cod > 0) rs(it.cod) else "")
                    .filter { p -> p.isNotEmpty() }.joinToString(" · ")
            )
        }
        /**
         * With nine items the summary line reads "+3 more · " followed by the stage subtitle.
         */
        inbox.setSummaryText(if (n > 6) "+${n - 6} more · $sub" else sub)

        // Per-stage id so a new batch of one stage doesn't replace another
        // stage's batch. Time-salted so a later batch usually still shows.
        val id = 1000 + stage[0].code * 7 + ((System.currentTimeMillis() / 1000) % 400).toInt()
        /**
         * Worked id for "D": its char code 68 times 7 is 476, plus the current seconds mod 400 (0
         * to 399), so the id lands between 1476 and 1875; "R" (82), the highest stage, stays below
         * the digest's fixed 2000.
         */
        val child = NotificationCompat.Builder(ctx, channelOf(stage))
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(Color.parseColor(color))
            // Only the child alerts; the group summary stays quiet.
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentTitle(title)
            .setContentText("$sub · $top")
            .setStyle(inbox)
            .setGroup(GROUP)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(openIntent(ctx, ordersOf(stage), stage[0].code))
            // Private: a locked screen shows the public version below.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CH_PARCELS)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setColor(Color.parseColor(color))
                    .setContentTitle(title)
                    .setContentText("Unlock to see the details")
                    .build()
            )
            .build()
        /**
         * The child is posted before the summary so the group already has a member when the
         * summary arrives.
         */
        post(ctx, id, child)

        // Summary row so the group collapses to one line in the shade.
        // Silent, so only the child makes a sound.
        val sum = NotificationCompat.Builder(ctx, channelOf(stage))
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(Color.parseColor("#2563EB"))
            .setContentTitle("Parcel updates")
            .setGroup(GROUP).setGroupSummary(true)
            .setAutoCancel(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setSilent(true)
            .setContentIntent(openIntent(ctx, ordersOf(""), 99))
            .build()
        /**
         * Fixed id 999, so each batch replaces the single summary row; its channel follows the
         * latest batch's stage, and setSilent with GROUP_ALERT_CHILDREN keeps it from sounding.
         */
        post(ctx, 999, sum)
    }

    // ── Daily summary ──────────────────────────────────────────
    // The day's counts: booked, delivered, returned, failed and in transit.
    fun summary(ctx: Context, s: JSONObject, day: String) {
        // optLong returns 0 for a missing or non-numeric key, so an incomplete JSON object still
        // yields a digest full of zeros rather than throwing.
        val booked = s.optLong("booked")
        val delivered = s.optLong("delivered")
        val returned = s.optLong("returned")
        val failed = s.optLong("failed")
        val ofd = s.optLong("ofd")
        val open = s.optLong("open")
        val stuck = s.optLong("stuck")
        // COD amount, shown beside the delivered count only when it is above zero.
        val cod = s.optLong("cod")
        // Cancelled figure, surfaced only when non-zero
        val cancelled = s.optLong("cancelled")

        // null ratio = no success rate is shown
        val pct = if (s.isNull("ratio")) "" else "${s.optInt("ratio")}% success"

        // Collapsed line: "32 delivered (Rs 89,400) · 4 returned · 41 booked · 78% success"
        val head = listOf(
            "$delivered delivered" + if (cod > 0) " (${rs(cod)})" else "",
            if (returned > 0) "$returned returned" else "",
            "$booked booked",
            pct
        ).filter { it.isNotEmpty() }.joinToString(" · ")

        // Expanded: one line per figure.
        val body = StringBuilder().apply {
            appendLine("📦 Booked today: $booked")
            appendLine("✅ Delivered: $delivered" + if (cod > 0) " · ${rs(cod)} COD" else "")
            appendLine("↩️ Returned: $returned   ⚠️ Failed: $failed")
            if (cancelled > 0) appendLine("✖️ Cancelled: $cancelled")
            appendLine("🛵 Out for delivery now: $ofd")
            // append instead of appendLine leaves no trailing newline; the optional success line
            // therefore adds its own leading "\n".
            append("🚚 On the way: $open" + if (stuck > 0) " · $stuck stuck 3+ days" else "")
            if (pct.isNotEmpty()) append("\n🎯 Today's delivery success: $pct")
        }.toString()

        // Example: delivered 32, cod 89400, returned 4, booked 41 and ratio 78 give the collapsed
        // text "32 delivered (Rs 89,400) · 4 returned · 41 booked · 78% success".
        val n = NotificationCompat.Builder(ctx, CH_SUMMARY)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(Color.parseColor("#2563EB"))
            .setContentTitle("Today · $day")
            .setContentText(head)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle("Your day · $day"))
            .setSilent(true)   // a digest, no sound
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openIntent(ctx, "dashboard", 200))
            // Private: a locked screen shows the public version below.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CH_SUMMARY)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setColor(Color.parseColor("#2563EB"))
                    .setContentTitle("Your day summary is ready")
                    .setContentText("Unlock to see it")
                    .build()
            )
            .build()
        // Fixed id 2000, so a newer digest replaces the previous one rather than stacking.
        post(ctx, 2000, n)
    }

    // ── "Open OrderAudit to keep getting updates" ───────────────
    // Nudge to log in again after the login ended. Tapping it opens the app.
    fun loginEnded(ctx: Context) {
        // Uses the catch-all channel with no stage sound; the empty page extra is passed to
        // MainActivity as it stands.
        val n = NotificationCompat.Builder(ctx, CH_PARCELS)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(Color.parseColor("#D97706"))
            .setContentTitle("Open OrderAudit to keep getting updates")
            .setContentText("Your login ended. Open the app and log in again.")
            .setAutoCancel(true)
            .setContentIntent(openIntent(ctx, "", 300))
            .build()
        // Fixed id 3000, so repeated nudges replace each other.
        post(ctx, 3000, n)
    }

    // ── "Saved" — done-note for a file saved to Downloads ──
    // Tapping opens the FILE itself, not its folder.
    fun saved(ctx: Context, name: String, uri: Uri, mime: String) {
        // Opens the file with whatever app handles its MIME type; the read-grant flag lets that
        // app read the content URI.
        val open = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code from the name's hash, so a different file name normally gets its own
        // PendingIntent and its own URI.
        val pi = PendingIntent.getActivity(
            ctx, name.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Ids live up in the 4000s so they never collide with the ids handed
        // out above, and the SAME file finishing twice updates its own note
        // instead of stacking two.
        val id = 4000 + (name.hashCode() and 0xfff)
        // Masking with 0xfff keeps the low 12 bits, so the id is 4000 to 8095 and never negative
        // even when the hash is.
        val n = NotificationCompat.Builder(ctx, CH_FILES)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(Color.parseColor("#2563EB"))
            .setContentTitle("Saved: $name")
            .setContentText("In Downloads · tap to open")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // Posted with the same id for the same name, so a repeat save refreshes the existing note.
        post(ctx, id, n)
    }

    // ── Test-fire four sample stages 3s apart (grouped into one summary) ──
    fun test(ctx: Context) {
        // applicationContext outlives the activity for the delayed posts
        val a = ctx.applicationContext
        // Delayed posts run on the main thread after 3, 6 and 9 seconds; each uses its own stage
        // channel and sound, while all of them share the group and summary id 999.
        val h = Handler(Looper.getMainLooper())
        // Three delivered items with COD 2499, 1999 and 3299 sum to 7797, giving "✅ 3 parcels
        // delivered" and "Rs 7,797 COD collected".
        parcels(a, "D", listOf(Item("Ayesha Khan", "Lahore", 2499), Item("Bilal Ahmed", "Karachi", 1999), Item("Sana Tariq", "Multan", 3299)))
        h.postDelayed({ parcels(a, "O", listOf(Item("Usman Ali", "Faisalabad", 1799))) }, 3000)
        h.postDelayed({ parcels(a, "F", listOf(Item("Hira Malik", "Sialkot", 2199))) }, 6000)
        h.postDelayed({ parcels(a, "R", listOf(Item("Kamran Shah", "Peshawar", 1599))) }, 9000)
    }
}
