package pk.torteno.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.WebView
import androidx.work.WorkManager
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** The system print service, which Robolectric lacks: it takes each job by its name. */
@Implements(PrintManager::class)
class PrintService {
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
        jobs.add(name)
        return null
    }
    companion object { val jobs = ArrayList<String>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintService::class])
class BridgeTest {
    private lateinit var act: MainActivity
    private lateinit var bridge: Bridge
    private val prefs get() = Prefs(Host.app)

    @Before fun setUp() {
        Host.work()
        Host.backend("order|1|Ayesha Khan|Lahore|2499|B@today 00:00|D@today 00:00", "version|10|1.0.10|")
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(act.web).getJavascriptInterface("OAApp") as Bridge
    }

    private fun ourPage(url: String = MainActivity.HOME) = shadowOf(act.web).webViewClient.onPageFinished(act.web, url)

    @Test fun untrustedPageIsRefused() {
        ourPage("https://elsewhere.example/")
        bridge.login("tok-a", "Sara", "owner", 5)
        bridge.setOn("D", false)
        assertEquals("", prefs.token)
        assertTrue(prefs.on("D"))
        assertFalse(bridge.isOn("R"))
    }

    @Test fun signInSchedulesWorkAsksOnceForNotificationsThenBatterySignOutClears() {
        ourPage()
        Host.until("splash gone") { act.findViewById<View>(R.id.splash).visibility == View.GONE }
        bridge.login("tok-a", "Sara", "owner", 5)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(5L, prefs.since)
        assertEquals(1, WorkManager.getInstance(act).getWorkInfosForUniqueWork("events").get().size)
        assertEquals(2, shadowOf(act.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        Host.until("demo flag from ping") { prefs.demo }
        shadowOf(act).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(act).clearNextStartedActivities()
        bridge.login("tok-a", "Sara", "owner", 5)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(prefs.askedNotify && prefs.askedBattery)
        bridge.logout()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("", prefs.token)
    }

    @Test fun downloadsGoToTheDownloaderOrThroughThePageAndSavedPdfOpens() {
        ourPage()
        val listener = shadowOf(act.web).downloadListener
        listener.onDownloadStart("https://shopdesk.example/app/export.csv", "UA", "attachment; filename=\"export.csv\"", "text/csv", 9)
        val dm = shadowOf(act.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals("Downloading export.csv\u2026", ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("blob:https://shopdesk.example/9f", "UA", "attachment; filename=\"invoice.pdf\"", "application/pdf", 9)
        assertEquals("window.__oaSaveUrl&&window.__oaSaveUrl(\"blob:https:\\/\\/shopdesk.example\\/9f\",\"invoice.pdf\")",
            shadowOf(act.web).lastEvaluatedJavascript)

        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pdf = "%PDF-1.4 order 1".toByteArray()
        bridge.saveFile(Base64.encodeToString(pdf, Base64.NO_WRAP), "invoice.pdf", "application/pdf")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val saved = File(Environment.getExternalStorageDirectory(), "Download/OrderAudit/invoice.pdf")
        assertArrayEquals(pdf, saved.readBytes())
        assertEquals("Saved: invoice.pdf", Host.titles().single())
        val open = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertArrayEquals(pdf, act.contentResolver.openInputStream(open.data!!)!!.readBytes())
        bridge.saveFile(Base64.encodeToString("a,b".toByteArray(), Base64.NO_WRAP), "orders.csv", "text/csv")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Saved to Downloads/OrderAudit: orders.csv", ShadowToast.getTextOfLatestToast())
    }

    @Test fun printHandsThePageToThePrintService() {
        ourPage()
        bridge.print("<h1>Invoice 1</h1>", "Invoice 1")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = Printer::class.java.getDeclaredField("holder").apply { isAccessible = true }.get(Printer) as WebView
        shadowOf(view).webViewClient.onPageFinished(view, "https://print-base.example/app/")
        Host.until("printed") { PrintService.jobs.contains("Invoice 1") }
    }

    @Test fun settingsReachPrefsAndAlarmsAndTestsPost() {
        ourPage()
        bridge.setOn("D", false)
        bridge.setSummaryHour(25)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(bridge.isOn("D"))
        assertEquals(23, bridge.summaryHour())
        val alarm = shadowOf(act.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(23, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))

        shadowOf(act.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(bridge.notificationsAllowed())
        bridge.enableNotifications()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(act).nextStartedActivity.action)
        bridge.batteryExemption()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).nextStartedActivity.action)

        shadowOf(act.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        prefs.token = "tok-a"
        bridge.testAlerts()
        bridge.testSummary()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        assertEquals(setOf("✅ 3 parcels delivered", "🛵 1 parcel out for delivery", "⚠️ 1 delivery failed",
            "↩️ 1 parcel returned", "Parcel updates"), Host.titles().toSet())
        Host.clearTray()
        Host.run("summary-test")
        assertTrue(Host.titles().single().startsWith("Today · "))
        bridge.checkUpdate()
        Host.until("update check") { ShadowToast.getTextOfLatestToast() == "You have the newest version (v1.0.10)" }
    }
}
