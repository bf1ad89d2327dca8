package pk.torteno.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The platform's WebView provider, which Robolectric lacks, parses a chooser result into its Uri. */
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        @JvmStatic @Implementation fun parseResult(code: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { code == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChooserResult::class])
class MainActivityTest {
    @Before fun setUp() { Host.work(); Host.backend("version|10|1.0.10|") }

    private fun launch(page: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Host.app, MainActivity::class.java).putExtra("page", page)).setup()

    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun MainActivity.loaded(url: String = MainActivity.HOME) = shadowOf(web).webViewClient.run {
        onPageStarted(web, url, null)
        onPageFinished(web, url)
    }
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    private fun MainActivity.scriptResult(r: String) =
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(r)

    @Test fun startShowsSplashThenWebAppThenUpdateAndSignedInWork() {
        Host.backend("version|11|1.0.11|Faster search")
        Host.signIn()
        val act = launch().get()
        val splash = act.findViewById<View>(R.id.splash)
        assertEquals(MainActivity.HOME, shadowOf(act.web).lastLoadedUrl)
        assertTrue(splash.isShown)
        assertEquals("OrderAudit", act.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("v1.0.10", act.findViewById<TextView>(R.id.version).text.toString())
        act.loaded()
        assertTrue(shadowOf(act.web).lastEvaluatedJavascript.contains("__oaSaveUrl"))
        Host.until("update offered") { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() == "New OrderAudit version" } }
        assertFalse(splash.isShown)
        assertEquals(1, WorkManager.getInstance(act).getWorkInfosForUniqueWork("events").get().size)
    }

    @Test fun failedMainFrameShowsOfflineRetryHidesItAndBackLeaves() {
        val act = launch().get()
        val client = shadowOf(act.web).webViewClient
        val err = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        client.onReceivedError(act.web, req("https://shopdesk.example/app/x.png", main = false), err)
        val offline = act.findViewById<View>(R.id.offline)
        assertFalse(offline.isShown)
        client.onReceivedError(act.web, req(MainActivity.HOME), err)
        Host.until("offline shown") { offline.visibility == View.VISIBLE }
        act.findViewById<View>(R.id.retry).performClick()
        Host.until("offline hidden") { offline.visibility == View.GONE }
        assertEquals(1, shadowOf(act.web).reloadInvocations)
        client.onReceivedError(act.web, req(MainActivity.HOME), err)
        // a retry whose reload fails again within the fade keeps the offline screen
        act.findViewById<View>(R.id.retry).performClick()
        client.onReceivedError(act.web, req(MainActivity.HOME), err)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(offline.isVisible && offline.alpha == 1f)
        act.onBackPressedDispatcher.onBackPressed()
        act.scriptResult("\"\"")
        assertTrue(act.isFinishing)
    }

    @Test fun pullToRefreshOnlyAtTopOfPage() {
        val act = launch().get()
        val swipe = act.findViewById<SwipeRefreshLayout>(R.id.swipe)
        act.loaded()
        assertFalse(swipe.canChildScrollUp())
        (shadowOf(act.web).getJavascriptInterface("OAApp") as Bridge).setAtTop(false)
        assertTrue(swipe.canChildScrollUp())
    }

    @Test fun ownHttpsLinksStayInsideOthersOpenOutside() {
        val act = launch().get()
        val client = shadowOf(act.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(act.web, req("https://www.shopdesk.example/app/orders")))
        assertTrue(client.shouldOverrideUrlLoading(act.web, req("http://shopdesk.example/app/")))
        assertEquals(Uri.parse("http://shopdesk.example/app/"), act.started().data)
        // pop-up windows: our link loads in the main view, any other opens outside
        val msg = Message.obtain(Handler(Looper.getMainLooper()))
        msg.obj = act.web.WebViewTransport()
        shadowOf(act.web).webChromeClient.onCreateWindow(act.web, false, true, msg)
        val popup = (msg.obj as WebView.WebViewTransport).webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, req("https://shopdesk.example/app/#print"))
        assertEquals("https://shopdesk.example/app/#print", shadowOf(act.web).lastLoadedUrl)
        assertNull(act.started())
    }

    @Test fun telKeepsDigitsAndPlusAndIntentUrlsLoseComponentAndSelector() {
        val act = launch().get()
        act.openOutside(Uri.parse("tel:+12 (34) 56-78;x=9999999999"))
        val dial = act.started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+123456789999999", dial.dataString)
        act.openOutside(Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.other;component=com.other/.Secret;end"))
        val i = act.started()
        assertNull(i.component)
        assertNull(i.selector)
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE))
        act.openOutside(Uri.parse("intent://x/#Intent;scheme=oa;package=pk.torteno.app;end"))
        assertNull(act.started())
    }

    @Test fun backClosesModalThenHistoryThenNeedsSecondPress() {
        val act = launch().get()
        val web = shadowOf(act.web)
        act.onBackPressedDispatcher.onBackPressed()
        act.scriptResult("\"m\"")
        web.setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        act.scriptResult("\"\"")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        act.scriptResult("\"\"")
        assertEquals("Press back again to close OrderAudit", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        act.onBackPressedDispatcher.onBackPressed()
        act.scriptResult("\"\"")
        assertTrue(act.isFinishing)
    }

    @Test fun notificationPageIsCleanedAndOpenedColdAndWhileRunning() {
        val long = "orders/" + "x".repeat(100)
        val c = launch("Orders/Stage=D<b>'$long")
        val act = c.get()
        assertEquals(MainActivity.HOME + "#rders/tage=b" + long, shadowOf(act.web).lastLoadedUrl)
        act.loaded()
        assertTrue(shadowOf(act.web).lastEvaluatedJavascript.endsWith("('" + ("rders/tage=b" + long).take(80) + "')"))
        Host.signIn()
        Notifier.loginEnded(act)
        assertEquals(1, Host.notes().size)
        c.newIntent(Intent().putExtra("page", "dispatch/view=missing"))
        assertTrue(shadowOf(act.web).lastEvaluatedJavascript.endsWith("('dispatch/view=missing')"))
        assertEquals(0, Host.notes().size)
    }

    @Test fun fileChooserGetsPickedFilesOrNoneAndCameraOnlyForOurPages() {
        val act = launch().get()
        val chrome = shadowOf(act.web).webChromeClient
        val got = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val cb = ValueCallback<Array<Uri>> { got.add(it) }
        assertTrue(chrome.onShowFileChooser(act.web, cb, params))
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        assertTrue(chrome.onShowFileChooser(act.web, cb, params))
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("content://pics/1"), got[0]!!.map { it.toString() })
        assertNull(got[1])

        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<String>()
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { answers.add("grant " + r.joinToString()) }
            override fun deny() { answers.add("deny") }
        })
        ask("https://shopdesk.example/")
        ask("https://elsewhere.example/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers)
    }

    @Test fun recreationKeepsHistoryPauseFlushesAndResumeChecksEvents() {
        Host.signIn()
        val c = launch("orders/1")
        c.recreate()
        assertNull(shadowOf(c.get().web).lastLoadedUrl)
        c.get().loaded()
        assertFalse(shadowOf(c.get().web).lastEvaluatedJavascript.contains("orders/1"))
        c.pause()
        assertTrue(shadowOf(c.get().web).wasOnPauseCalled())
        WorkManager.getInstance(Host.app).cancelAllWork().result.get()
        c.resume()
        assertEquals(1, WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("events-now").get().size)
    }
}
