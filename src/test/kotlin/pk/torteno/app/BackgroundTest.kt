package pk.torteno.app

import android.app.AlarmManager
import android.app.Notification
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val orders = arrayOf(
        "order|1|Ayesha Khan|Lahore|2499|B@today-1 00:00|D@today 00:00",
        "order|2|Bilal Ahmed|Karachi|1999|B@today 00:00|D@today 00:00",
        "order|3|Usman Ali||0|B@today 00:00|O@today 00:00",
        "order|4|Hira Malik|Sialkot|2199|B@today-4 00:00|F@today 00:00",
        "order|5|Kamran Shah|Peshawar|1599|B@today-5 00:00|R@today 00:00")
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Karachi") }.format(Date())

    @Before fun setUp() { Host.work(); Host.signIn() }
    @After fun tearDown() { FirebaseApp.getApps(Host.app).forEach { it.delete() } }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    private fun titled(prefix: String) = Host.notes().single { it.text(NotificationCompat.EXTRA_TITLE).startsWith(prefix) }
    private fun page(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("page")
    private fun alarms() = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test fun newStageChangesBecomeOneGroupedAlertPerSwitchedOnStageOnlyOnce() {
        Host.backend(*orders)
        Prefs(Host.app).setOn("F", false)
        Scheduler.all(Host.app)
        Host.run("events")
        assertEquals(setOf("✅ 2 parcels delivered", "🛵 1 parcel out for delivery", "↩️ 1 parcel returned", "Parcel updates"),
            Host.titles().toSet())
        val d = titled("✅")
        assertEquals("Rs 4,498 COD collected · Ayesha Khan (Lahore), Bilal Ahmed (Karachi)", d.text(NotificationCompat.EXTRA_TEXT))
        assertEquals("orders/stage=delivered/day=$day", page(d))
        assertEquals("parcel_delivered_v1", d.channelId)
        val channel = Host.app.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel(d.channelId)
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.oa_delivered))
        assertEquals("With the rider today · Usman Ali", titled("🛵").text(NotificationCompat.EXTRA_TEXT))

        // the same changes again are never alerted twice
        Prefs(Host.app).since = 0
        Host.clearTray()
        assertTrue(Events.check(Host.app))
        assertEquals(0, Host.notes().size)
    }

    @Test fun alarmsQueueTheirWorkAndAreSetAgain() {
        Host.backend(*orders)
        Scheduler.all(Host.app)
        assertEquals(2, alarms().size)
        // delivered as the system's alarm service would: the alarm is used up and its intent sent
        alarms().forEach {
            Host.app.getSystemService(AlarmManager::class.java).cancel(it.operation)
            AlarmReceiver().onReceive(Host.app, shadowOf(it.operation).savedIntent)
        }
        assertEquals(2, alarms().size)
        val wm = WorkManager.getInstance(Host.app)
        assertEquals(1, wm.getWorkInfosForUniqueWork("events-now").get().size)
        Host.run("summary")
        val s = Host.notes().single()
        assertEquals("Today · $day", s.text(NotificationCompat.EXTRA_TITLE))
        assertEquals("2 delivered (Rs 4,498) · 1 returned · 2 booked · 67% success", s.text(NotificationCompat.EXTRA_TEXT))
        assertTrue(s.text(NotificationCompat.EXTRA_BIG_TEXT).contains("🚚 On the way: 2 · 1 stuck 3+ days"))
        assertEquals("dashboard", page(s))
        Host.clearTray()
        Host.run("events-now")
        assertEquals(5, Host.notes().size)
    }

    @Test fun checkThatCannotBeMadeIsRetried() {
        Host.backend("order|broken")
        assertFalse(Events.check(Host.app))
        Scheduler.eventsNow(Host.app)
        Host.run("events-now")
        val info = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("events-now").get().single()
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
    }

    @Test fun summaryOncePerDayUnlessForcedAndOnlyWhenSwitchedOn() {
        Host.backend(*orders)
        Scheduler.summaryNow(Host.app, false)
        Host.run("summary")
        assertEquals(1, Host.notes().size)
        Host.clearTray()
        Scheduler.summaryNow(Host.app, false)
        Host.run("summary")
        assertEquals(0, Host.notes().size)
        Prefs(Host.app).setOn("S", false)
        Scheduler.summaryNow(Host.app, true)
        Host.run("summary-test")
        assertEquals(1, Host.notes().size)
    }

    @Test fun withdrawnSessionStopsWorkAndAsksToSignInAgain() {
        Host.backend(*orders)
        val p = Prefs(Host.app)
        p.token = "withdrawn"
        assertTrue(Events.check(Host.app))
        assertTrue(p.tokenDead)
        assertEquals("Open OrderAudit to keep getting updates", Host.titles().single())
        p.tokenDead = false
        Scheduler.summaryNow(Host.app, false)
        Host.run("summary")
        assertTrue(p.tokenDead)
        assertEquals(1, Host.notes().size)
    }

    @Test fun pushConfigStartsFirebaseAndACheckMessageRunsACheck() {
        Host.backend("firebase|key-1|1:42:android:7|shop-7|42", *orders)
        val p = Prefs(Host.app)
        p.pushSent = "old"
        val service = Robolectric.setupService(PushService::class.java)
        service.onNewToken("fresh")
        assertEquals("", p.pushSent)
        Host.run("events-now")
        assertEquals("shop-7", FirebaseApp.getInstance().options.projectId)
        assertTrue(p.pushCfg.contains("key-1"))
        Prefs(Host.app).since = 0
        Prefs(Host.app).saveSeen(LinkedHashSet())
        Host.clearTray()
        service.onMessageReceived(RemoteMessage.Builder("shop").addData("t", "check").build())
        assertEquals(5, Host.notes().size)
        assertFalse(p.tokenDead)
    }
}
