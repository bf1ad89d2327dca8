/*
 * Fetches the daily summary with the stored token and posts it as a notification, at most once per
 * local day unless forced. The day is recorded only after posting, so skipped or failed runs try
 * again later.
 */
package pk.torteno.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SummaryWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // "force" skips the daily-setting and once-per-day checks and does not record the day
        val prefs = Prefs(applicationContext)
        val force = inputData.getBoolean("force", false)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        if (prefs.token.isEmpty() || prefs.tokenDead) return@withContext Result.success()
        if (!force && (!prefs.on("S") || prefs.lastSummaryDay == today))
            return@withContext Result.success()

        val r = Feed.call("summary", prefs.token)
        if (r.loginGone) { prefs.tokenDead = true; Notifier.loginEnded(applicationContext); return@withContext Result.success() }
        // Retries while runAttemptCount is 0 to 3; the fifth run returns success so the work stops
        // repeating.
        if (!r.ok) return@withContext if (runAttemptCount < 4) Result.retry() else Result.success()

        // A reply without a summary object ends as success without recording the day.
        val s = r.json!!.optJSONObject("summary") ?: return@withContext Result.success()
        Notifier.summary(applicationContext, s, s.optString("day"))
        if (!force) prefs.lastSummaryDay = today
        Result.success()
    }
}
