/*
 * The work behind the periodic "events" job and the one-time "events-now" job: an events check,
 * then keeping push registration current. A check that could not be made asks for a retry.
 */
package pk.torteno.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventsWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ok = Events.check(applicationContext)
        Push.ensure(applicationContext)
        if (ok) Result.success() else Result.retry()
    }
}
