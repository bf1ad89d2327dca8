/*
 * The page's "OAApp" interface. Each method does nothing, and each getter answers false or 0,
 * unless the web view shows one of our own pages (MainActivity.pageTrusted). WebView calls these on
 * a background thread, so work on views and dialogs goes to the UI thread.
 */
package pk.torteno.app

import android.util.Base64
import android.webkit.JavascriptInterface

class Bridge(private val act: MainActivity) {
    private val prefs = Prefs(act)

    private fun ui(f: () -> Unit) { if (act.pageTrusted) act.runOnUiThread(f) }

    /** Sign-in: the page hands over the session. */
    @JavascriptInterface fun login(token: String, name: String, role: String, since: Long) = ui {
        prefs.token = token; prefs.name = name; prefs.role = role; prefs.since = since
        prefs.tokenDead = false
        act.onLoggedIn()
    }

    @JavascriptInterface fun logout() = ui { prefs.clearLogin() }

    /** The page clears this while it must not be pulled to refresh. */
    @JavascriptInterface fun setAtTop(top: Boolean) { if (act.pageTrusted) act.atTop = top }

    /** A blob: or data: download, as base64, from window.__oaSaveUrl. */
    @JavascriptInterface fun saveFile(base64: String, name: String, mime: String) {
        if (act.pageTrusted) Files.save(act, name, mime, Base64.decode(base64, Base64.DEFAULT))
    }

    @JavascriptInterface fun print(html: String, title: String) = ui { Printer.html(act, html, title) }

    @JavascriptInterface fun testAlerts() = ui { Notifier.test(act) }

    @JavascriptInterface fun testSummary() = ui { Scheduler.summaryNow(act, true) }

    @JavascriptInterface fun setSummaryHour(hour: Int) = ui {
        prefs.summaryHour = hour
        Scheduler.summaryAlarm(act)
    }

    @JavascriptInterface fun summaryHour(): Int = if (act.pageTrusted) prefs.summaryHour else 0

    /** Stage keys D, O, F, R, M and S for the summary. */
    @JavascriptInterface fun setOn(key: String, on: Boolean) = ui { prefs.setOn(key, on) }

    @JavascriptInterface fun isOn(key: String): Boolean = act.pageTrusted && prefs.on(key)

    @JavascriptInterface fun enableNotifications() = ui { act.askNotifications(force = true) {} }

    @JavascriptInterface fun notificationsAllowed(): Boolean = act.pageTrusted && Notifier.allowed(act)

    @JavascriptInterface fun batteryExemption() = ui { act.openBatterySettings() }

    @JavascriptInterface fun checkUpdate() = ui { act.checkUpdate(asked = true) }
}
