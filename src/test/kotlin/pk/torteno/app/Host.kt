/*
 * Test helpers: the backend stand-in (stubs/Backend.java) started once for the test JVM on data the
 * tests write, the host's WorkManager, and waits that let background threads and the main looper run.
 */
package pk.torteno.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val app get() = RuntimeEnvironment.getApplication()
    private val data = File("target/backend/test.txt")
    private var backend: Process? = null

    /** The stand-in's data: account tok-a and the given lines (orders, firebase, version). */
    fun backend(vararg lines: String) {
        data.writeText((listOf("account|tok-a|Sara|owner|yes|on") + lines).joinToString("\n"))
        serve(data)
    }

    fun serve(file: File) {
        if (backend != null) return
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java", file.path)
            .redirectErrorStream(true).start()
        backend = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val first = p.inputStream.bufferedReader().readLine()
        if (first?.startsWith("backend stand-in on") != true) fail("stand-in did not start: $first")
    }

    /** WorkManager as the host would start it, running work as soon as its constraints are met. */
    fun work() = WorkManagerTestInitHelper.initializeTestWorkManager(app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    fun signIn() { Prefs(app).token = "tok-a"; shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS") }

    /** Runs the unique work of that name, meeting its constraints and period. */
    fun run(name: String) {
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        driver.setAllConstraintsMet(info.id)
        // The run starts here, on this thread, and ends on a worker thread.
        until("$name ran") { WorkManager.getInstance(app).getWorkInfoById(info.id).get()!!.state != WorkInfo.State.RUNNING }
    }

    fun until(what: String, cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out: $what")
    }

    fun notes(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun clearTray() = app.getSystemService(NotificationManager::class.java).cancelAll()

    fun titles() = notes().map { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString() }
}
