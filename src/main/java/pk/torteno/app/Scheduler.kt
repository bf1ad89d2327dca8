/*
 * Schedules background work with two mechanisms. WorkManager runs a unique 15-minute periodic
 * events job, and AlarmManager sets two alarms delivered to AlarmReceiver: one for events and one
 * daily for the summary. all sets up all three. Each alarm is set for a single time, so it has to
 * be set again after it fires. Every WorkManager job here waits for a connected network.
 */
package pk.torteno.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

object Scheduler {
    const val ACTION_EVENTS = "pk.torteno.app.EVENTS"
    const val EVENTS_EVERY_MIN = 15L
    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun all(ctx: Context) {
        // UPDATE keeps an existing periodic job named events and applies this request to it,
        // rather than cancelling it.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "events", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<EventsWorker>(EVENTS_EVERY_MIN, TimeUnit.MINUTES)
                .setConstraints(net).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES).build())
        summaryAlarm(ctx)
        eventsAlarm(ctx)
    }

    /** One alarm at +EVENTS_EVERY_MIN; exact when allowed, otherwise
     *  inexact but still allowed while idle. */
    fun eventsAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Request code 2 plus the EVENTS action keep this PendingIntent apart from the summary one
        // (code 1, no action). Because the PendingIntent matches, a repeat call replaces the
        // pending alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(ctx, 2,
            Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_EVENTS),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val at = System.currentTimeMillis() + EVENTS_EVERY_MIN * 60 * 1000
        // From API 31, exact alarms need permission. Without it an inexact alarm that is still
        // allowed while idle is used, and a SecurityException from the exact call falls back to
        // the same thing.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (e: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
        else try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (e: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    /** One-shot poll now, so a new alert doesn't wait up to EVENTS_EVERY_MIN. */
    fun eventsNow(ctx: Context) {
        // REPLACE drops any queued or running events-now run for this one, so repeated calls
        // collapse into one pending run.
        WorkManager.getInstance(ctx).enqueueUniqueWork("events-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<EventsWorker>().setConstraints(net).build())
    }

    fun summaryNow(ctx: Context, force: Boolean) {
        // Forced runs use their own name, so a test summary never replaces a pending daily one;
        // force reaches the worker as input data.
        WorkManager.getInstance(ctx).enqueueUniqueWork(if (force) "summary-test" else "summary", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SummaryWorker>().setConstraints(net)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES)
                .setInputData(workDataOf("force" to force)).build())
    }

    /** Daily alarm at the admin's chosen hour. */
    fun summaryAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(ctx, 1, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Example with hour 20: at 19:59:40 the target is only 20 s away, inside the 30 s margin,
        // so it moves to 20:00 tomorrow; at 19:59:00 it stays today.
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, Prefs(ctx).summaryHour)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= System.currentTimeMillis() + 30_000) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (e: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
        else try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (e: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
    }
}
