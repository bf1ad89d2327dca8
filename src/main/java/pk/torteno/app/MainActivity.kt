/*
 * Wraps a remote web app in a WebView and supplies the native parts around it: a timed splash, an
 * offline screen, pull-to-refresh, file picking, camera access, downloads, outside links and back
 * handling. onCreate either restores saved WebView state or loads HOME with a hash section. The
 * WebViewClient then recomputes pageTrusted on every navigation and, on a trusted page, injects
 * the bridge script and delivers any pendingPage. hideSplash can be reached from onPageFinished,
 * onReceivedError or a 9 s timer. Only after its exit animation does afterSplash run the update
 * check and, when a token is stored, onLoggedIn's permission prompts.
 */
package pk.torteno.app

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Hosts the OrderAudit web app in a locked-down WebView. The page talks to
 * native code through the 'OAApp' JS interface (Bridge).
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created on first use, which comes after onCreate has started, so the activity is already
     * usable as a Context.
     */
    private val prefs by lazy { Prefs(this) }

    /**
     * Not private, so code holding the activity can reach it; assigned in onCreate before setupWeb
     * or any listener touches it.
     */
    lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var splash: View
    private lateinit var offline: View

    /**
     * The page's pending file-chooser callback; it is cleared before a result is delivered, so
     * each callback is answered at most once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A web permission request parked while the system camera dialog is open; askCamera answers it
     * and clears it.
     */
    private var pendingCamera: PermissionRequest? = null
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
     * can never count as a double press.
     */
    private var lastBack = 0L
    /**
     * Filled from assets in onCreate and reused for every injection; it stays empty only until
     * then.
     */
    private var bridgeJs = ""

    // Section requested by a notification, opened once a trusted page has loaded.
    private var pendingPage = ""
    /**
     * Starts true so pull-to-refresh works before the page reports anything; it is volatile
     * because it is shared across threads.
     */
    @Volatile var atTop = true
    /**
     * Whether the current main-frame URL is https on one of HOSTS; it gates the bridge
     * re-injection and pendingPage delivery in onPageFinished.
     */
    @Volatile var pageTrusted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        val splashApi = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Fades the system splash out over 180 ms and then removes it, leaving the in-layout
        // splash view and its animations visible.
        splashApi.setOnExitAnimationListener { sp ->
            sp.view.animate().alpha(0f).setDuration(180)
                .withEndAction { sp.remove() }.start()
        }
        setContentView(R.layout.activity_main)

        // Pad the content by the system bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { v, insets ->
            val i = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            // Insets from the bars and the IME are merged, so with the keyboard open the bottom
            // padding is the keyboard height and the page shrinks above it.
            v.setPadding(i.left, i.top, i.right, i.bottom)
            // Consumed here so child views do not apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        splash = findViewById(R.id.splash)
        offline = findViewById(R.id.offline)

        // Read once in full; the same text serves the document-start injection and the re-run in
        // onPageFinished.
        bridgeJs = assets.open("oa_bridge.js").bufferedReader().use { it.readText() }

        // Runs before setupWeb so splashShownAt is set before any page event can call hideSplash.
        startSplash()
        setupWeb()

        // Pull-to-refresh only when the page is at the very top.
        swipe.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.brand),
            ContextCompat.getColor(this, R.color.ok)
        )
        // The spinner rests 64 dp below the top; for example, at density 2.75 that is 176 px.
        swipe.setProgressViewOffset(false, 0, (64 * resources.displayMetrics.density).toInt())
        // The page clears atTop while it must not be pulled to refresh.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 || !atTop }
        swipe.setOnRefreshListener {
            web.reload()
            // Safety net: never leave the spinner running forever.
            swipe.postDelayed({ swipe.isRefreshing = false }, 6000)
        }

        findViewById<Button>(R.id.retry).setOnClickListener {
            // Button press: quick shrink, then spring back.
            it.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(160)
                    .setInterpolator(OvershootInterpolator(3f)).start()
            }.start()
            // If the reload fails again, onReceivedError shows the offline screen anew, even while
            // hideOffline's fade is still running.
            hideOffline()
            web.reload()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // back() works asynchronously through a script result, so the decision is made in its
            // callback, not here.
            override fun handleOnBackPressed() { back() }
        })

        // A notification opened the app straight at a section.
        pendingPage = clean(intent?.getStringExtra("page"))

        // A launch that carries a page loads the deep link fresh instead of
        // restoring the saved WebView state.
        val coldWithPage = !intent?.getStringExtra("page").isNullOrEmpty()
        // Only a recreation without a page extra restores history; a rotation keeps the page,
        // while a notification launch always loads fresh.
        if (savedInstanceState != null && !coldWithPage) {
            web.restoreState(savedInstanceState)
        } else {
            // pageUrl filters the raw extra itself; pendingPage is also set, so onPageFinished
            // will additionally call openView for the same section.
            web.loadUrl(pageUrl(intent?.getStringExtra("page")))
        }
        // The page is consumed: a recreation with this same intent (a rotation) restores its
        // history and opens no section again.
        intent?.removeExtra("page")

        // Kill the splash no matter what (offline FIRST load shows the web error screen).
        web.postDelayed({ hideSplash() }, 9000)
    }

    override fun onNewIntent(intent: Intent) {
        // With the activity already running, the section goes straight to the live page instead of
        // through pendingPage.
        super.onNewIntent(intent)
        // A notification tap while the app is open: deliver the section to the running page.
        val page = clean(intent.getStringExtra("page"))
        // clean() can reduce a value to empty, for example one made only of capital letters, and
        // then nothing is opened.
        if (page.isNotEmpty()) openView(page)
        // Opening the app from any notification clears the whole tray.
        clearAlerts()
    }

    // WebView session survival across recreation
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView back/forward list in the bundle that the restoreState call in
        // onCreate reads back.
        web.saveState(outState)
    }

    // A notification must not be able to inject anything into the page:
    // keep only [a-z0-9_/=-], at most 80 characters.
    private fun clean(raw: String?): String =
        (raw ?: "").replace(Regex("[^a-z0-9_/=-]"), "").take(80)

    // The id is passed as a quoted JS argument; clean() has already stripped it
    // so nothing can terminate the string. It retries until the dashboard is up,
    // falling back to location.hash.
    private fun openView(page: String) {
        // The script polls every 200 ms; n runs from 0 to 299 before the limit, giving 301
        // attempts over about 60 s before it falls back to setting the hash.
        web.evaluateJavascript(
            "(function(p){var n=0;(function t(){try{if(window.oaOpen){" +
                "window.oaOpen(p);return}}catch(e){}" +
                "if(n++<300)setTimeout(t,200);else location.hash=p})()})('" + page + "')",
            null
        )
    }

    /** Removes all of the app's notifications from the tray. */
    private fun clearAlerts() = try {
        // Any exception from cancelAll is swallowed, so a failure here never stops onResume or
        // onNewIntent.
        NotificationManagerCompat.from(this).cancelAll()
    } catch (e: Exception) { }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Returning to the app clears notifications, just as a notification tap does.
        clearAlerts()
        // While in the foreground, check for parcel events right away.
        if (prefs.token.isNotEmpty() && !prefs.tokenDead) Scheduler.eventsNow(this)
    }

    override fun onPause() {
        // Pausing the WebView stops its timers and playback while the activity is hidden.
        web.onPause()
        // Writes session cookies to disk, so a sign-in survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    private fun pageUrl(req: String?): String {
        // Null or empty requests load HOME with no hash at all.
        if (req.isNullOrEmpty()) return HOME
        // For example, "orders/12" gives HOME#orders/12, while "Orders!" gives HOME#rders; this is
        // the same character set as clean() but without the 80-character cut.
        return "$HOME#" + req.replace(Regex("[^a-z0-9_/=-]"), "")
    }

    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = fileCallback
        // Cleared before the callback runs, so a chooser opened during delivery is not overwritten
        // afterwards.
        fileCallback = null
        // parseResult yields null when the picker is cancelled, which tells the page that no file
        // was chosen.
        cb?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        )
    }

    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val req = pendingCamera
        // Cleared first, so a late second result cannot answer the same request twice.
        pendingCamera = null
        if (req != null) {
            // Only video capture is granted, even if the page also asked for other resources.
            if (granted) req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else req.deny()
        }
    }

    /** True only for https URLs on one of our own hosts. */
    fun isOurs(u: Uri?) = u != null && u.scheme == "https" && HOSTS.contains(u.host ?: "")

    private fun setupWeb() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.textZoom = 100
        s.mediaPlaybackRequiresUserGesture = false
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow
        // instead of replacing the current page.
        s.setSupportMultipleWindows(true)
        s.javaScriptCanOpenWindowsAutomatically = true
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.cacheMode = WebSettings.LOAD_DEFAULT
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(s, true)
        }
        // The suffix lets the server recognise requests coming from this app.
        s.userAgentString = s.userAgentString + " OrderAuditApp/${BuildConfig.VERSION_NAME}"
        CookieManager.getInstance().setAcceptCookie(true)
        // First-party cookies carry the session; third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        // This setting is process-wide, so it covers the popup WebViews created in onCreateWindow
        // as well.
        WebView.setWebContentsDebuggingEnabled(false)
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.addJavascriptInterface(Bridge(this), "OAApp")
        // Inject the bridge script at document start on our own origins only.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The script runs before any page script, but only for the two listed origins; if
                // the call throws, the re-run in onPageFinished still provides the bridge.
                WebViewCompat.addDocumentStartJavaScript(
                    web, bridgeJs, setOf("https://shopdesk.example", "https://www.shopdesk.example")
                )
            } catch (e: Exception) { }
        }

        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView navigate itself; http on our own host fails isOurs
            // because of its scheme and is sent outside.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url
                // Only https URLs on HOSTS stay inside the app's WebView.
                if (isOurs(url)) return false
                // Any other URL is handed to openOutside, and returning true blocks it in the
                // WebView.
                openOutside(url)
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Trust is reset at every navigation start; a null URL parses as empty and counts
                // as untrusted.
                pageTrusted = isOurs(Uri.parse(url ?: ""))
                progress.visibility = View.VISIBLE
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Also catches same-document changes such as pushState or hash changes, which do
                // not fire onPageStarted.
                pageTrusted = isOurs(Uri.parse(url ?: ""))
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageTrusted = isOurs(Uri.parse(url ?: ""))
                // Running the bridge again after load covers devices without document-start
                // support.
                if (pageTrusted) view.evaluateJavascript(bridgeJs, null)
                if (pageTrusted && pendingPage.isNotEmpty()) {
                    // pendingPage is emptied right after delivery, so later page loads do not open
                    // the section again.
                    openView(pendingPage)
                    pendingPage = ""
                }
                swipe.isRefreshing = false
                // The bar fades out, then its alpha is reset so the next time it is shown it is
                // fully opaque.
                progress.animate().alpha(0f).setDuration(250).withEndAction {
                    progress.visibility = View.GONE
                    progress.alpha = 1f
                }.start()
                // Safe to call on every load, since hideSplash returns at once after its first
                // full run.
                hideSplash()
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed images or scripts are ignored; only a failed top-level document shows the
                // offline screen.
                if (req.isForMainFrame) {
                    showOffline()
                    hideSplash()
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) {
                if (progress.visibility != View.VISIBLE) progress.visibility = View.VISIBLE
                // Animates from the bar's current value to p over 220 ms instead of jumping to it.
                ObjectAnimator.ofInt(progress, "progress", progress.progress, p).setDuration(220).start()
            }

            override fun onShowFileChooser(
                view: WebView,
                cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An earlier chooser that never returned is closed out with no files before the
                // new one takes its place.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // If no picker activity can be launched, returning false tells the WebView that no
                // chooser was shown, and the callback is dropped.
                return try {
                    pickFiles.launch(params.createIntent())
                    true
                } catch (e: Exception) {
                    fileCallback = null
                    false
                }
            }

            // Only our own pages may use the camera; everything else is denied.
            override fun onPermissionRequest(req: PermissionRequest) {
                // Handled on the UI thread, where the activity result launcher and pendingCamera
                // are used.
                runOnUiThread {
                    // The requesting origin must pass isOurs, and the request must include video
                    // capture; any other request is denied below.
                    if (isOurs(req.origin) && req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                            req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            // Held until askCamera's result arrives, so the page waits for the
                            // user's decision.
                            pendingCamera = req
                            askCamera.launch(Manifest.permission.CAMERA)
                        }
                        return@runOnUiThread
                    }
                    req.deny()
                }
            }

            // Pop-up windows: load our own links in the main view, open the rest outside.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // A throwaway WebView whose first navigation is caught, routed to the right place,
                // and then destroyed.
                val popup = WebView(this@MainActivity)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                        // Our own links load in the main view, so no second in-app window ever
                        // appears.
                        if (isOurs(r.url)) web.loadUrl(r.url.toString())
                        else openOutside(r.url)
                        v.destroy()
                        return true
                    }
                }
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                // Hands the popup back to the WebView that asked for the new window.
                resultMsg.sendToTarget()
                return true
            }
        }

        // blob: and data: URLs exist only inside the page, https: goes to the system downloader,
        // and any other scheme, such as http:, is ignored.
        web.setDownloadListener { url, ua, cd, mime, _ ->
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // In-page data: let the page hand it over to the bridge itself.
                val name = URLUtil.guessFileName(url, cd, mime)
                // guessFileName falls back to a .bin name when it cannot tell the type, so
                // "download.bin" becomes "orderaudit-file".
                val fileName = if (name.endsWith(".bin")) "orderaudit-file" else name
                // JSONObject.quote escapes both values as JS string literals; the call does
                // nothing unless the page defines __oaSaveUrl.
                web.evaluateJavascript(
                    "window.__oaSaveUrl&&window.__oaSaveUrl(" + JSONObject.quote(url) + "," +
                        JSONObject.quote(fileName) + ")",
                    null
                )
            } else if (url.startsWith("https://")) {
                try {
                    val name = URLUtil.guessFileName(url, cd, mime)
                    // The WebView's user agent and cookies are copied, so files behind the sign-in
                    // download under the same session.
                    val request = DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
                        .addRequestHeader("User-Agent", ua)
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "OrderAudit/$name")
                    // The file lands under Downloads/OrderAudit, and a notification appears when
                    // it completes.
                    getSystemService(DownloadManager::class.java).enqueue(request)
                    Toast.makeText(this, "Downloading $name\u2026", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // If the request cannot be built or enqueued, the URL is opened by another app
                    // instead.
                    openOutside(Uri.parse(url))
                }
            }
        }
    }

    fun openOutside(u: Uri) {
        // tel: only keeps digits and '+' for the dialer.
        if (u.scheme == "tel") {
            // For example, "tel:+12 (34) 56-78" becomes "+12345678"; at most 16 characters reach
            // the dialer.
            val n = u.schemeSpecificPart.orEmpty().replace(Regex("[^0-9+]"), "").take(16)
            // ACTION_DIAL only fills in the dialer; the user still has to place the call.
            try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))) }
            catch (e: Exception) { Toast.makeText(this, "No phone app found to call $n", Toast.LENGTH_SHORT).show() }
            return
        }
        try {
            // intent: URLs may never address an app component or selector directly.
            val target = if (u.scheme == "intent") Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                         else Intent(Intent.ACTION_VIEW, u)
            // Clearing the component and selector means the intent can only resolve through normal
            // intent matching.
            target.component = null
            target.selector = null
            target.addCategory(Intent.CATEGORY_BROWSABLE) // match apps as real app links do
            // Never re-enter our own package.
            if (target.`package` == packageName) return
            // Resolution failures land in the catch below and show a toast.
            startActivity(target)
        } catch (e: Exception) {
            Toast.makeText(this, "No app on this phone can open that link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back: close an open modal in the page first; otherwise leave from the
     * offline screen, go back in history, or close after a second press.
     */
    private fun back() {
        // evaluateJavascript returns the result JSON-encoded, so a closed modal yields a quoted m
        // and no modal yields an empty quoted string.
        web.evaluateJavascript(
            "(function(){try{var m=document.getElementById('modalWrap');if(m&&m.classList.contains('on')" +
                "&&typeof closeModal==='function'){closeModal();return 'm'}" +
                "}catch(e){}return ''})()"
        ) { r ->
            if (r != null && r.contains("m")) return@evaluateJavascript     // modal closed
            // The offline screen can only be left by leaving the app, since history would only
            // load another failing page.
            if (offline.isVisible) { finish(); return@evaluateJavascript }  // nothing behind us; leave
            if (web.canGoBack()) { web.goBack(); return@evaluateJavascript }
            val now = System.currentTimeMillis()
            // Presses at 0 ms and 1500 ms close the app; a second press at 2000 ms shows the toast
            // again and restarts the window.
            if (now - lastBack < 1800) finish()
            else { lastBack = now
                   Toast.makeText(this, "Press back again to close OrderAudit", Toast.LENGTH_SHORT).show() }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    private fun startSplash() {
        // hideSplash measures its minimum display time from this moment.
        splashShownAt = System.currentTimeMillis()
        val dp = resources.displayMetrics.density
        val logo = findViewById<ImageView>(R.id.logo)
        val title = findViewById<TextView>(R.id.title)
        val tagline = findViewById<TextView>(R.id.tagline)
        findViewById<TextView>(R.id.version).text = "v${BuildConfig.VERSION_NAME}"

        // Two-tone wordmark: "Audit" in soft blue.
        val wordmark = SpannableString("OrderAudit")
        // Indices 5 to 10 cover the last five characters of the ten-letter wordmark.
        wordmark.setSpan(ForegroundColorSpan(Color.parseColor("#93C5FD")), 5, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        title.text = wordmark

        // Staggered entrance: logo pops in, title rises, tagline fades last.
        logo.scaleX = 0.3f; logo.scaleY = 0.3f; logo.alpha = 0f; logo.rotation = -14f
        // The logo animates from 0 to 700 ms, the title from 260 to 820 ms, and the tagline from
        // 520 to 1040 ms.
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).rotation(0f)
            .setDuration(700).setInterpolator(OvershootInterpolator(1.8f)).start()
        title.alpha = 0f; title.translationY = 28 * dp
        title.animate().alpha(1f).translationY(0f).setStartDelay(260)
            .setDuration(560).setInterpolator(DecelerateInterpolator(2f)).start()
        tagline.alpha = 0f; tagline.translationY = 12 * dp
        tagline.animate().alpha(1f).translationY(0f).setStartDelay(520)
            .setDuration(520).setInterpolator(DecelerateInterpolator()).start()

        // Living background: the glow pulses, the logo rings radiate outward.
        val glow = findViewById<View>(R.id.glow)
        // Every endless animator is kept in loops so hideSplash can cancel it later.
        loops.add(ObjectAnimator.ofFloat(glow, "alpha", 0.55f, 1f).apply {
            duration = 1400; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
            start()
        })
        listOf(R.id.ring1, R.id.ring2).forEachIndexed { i, id ->
            val ring = findViewById<View>(id)
            ring.alpha = 0f
            val grow = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(ring, "scaleX", 1f, 2.3f).apply { repeatCount = ObjectAnimator.INFINITE },
                    ObjectAnimator.ofFloat(ring, "scaleY", 1f, 2.3f).apply { repeatCount = ObjectAnimator.INFINITE },
                    ObjectAnimator.ofFloat(ring, "alpha", 0.9f, 0f).apply { repeatCount = ObjectAnimator.INFINITE }
                )
                // Ring 1 starts at 350 ms and ring 2 at 1300 ms, half of the 1900 ms cycle apart,
                // so the two rings alternate.
                duration = 1900; startDelay = 350L + i * 950L
                interpolator = DecelerateInterpolator()
                start()
            }
            loops.add(grow)
        }

        // Loading dots bounce while we wait for the page.
        listOf(R.id.dot1, R.id.dot2, R.id.dot3).forEachIndexed { i, id ->
            val dot = findViewById<View>(id)
            dot.alpha = 0.35f
            // The dots start at 600, 740 and 880 ms, which makes them bounce in a wave.
            loops.add(ObjectAnimator.ofFloat(dot, "translationY", 0f, -9 * dp).apply {
                duration = 380; startDelay = 600L + i * 140L; repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE; interpolator = DecelerateInterpolator()
                start()
            })
            // The fade shares the bounce timing, so each dot brightens as it rises.
            loops.add(ObjectAnimator.ofFloat(dot, "alpha", 0.35f, 1f).apply {
                duration = 380; startDelay = 600L + i * 140L; repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                start()
            })
        }
    }

    /**
     * Set once the minimum display time has passed; every later hideSplash call returns at once.
     */
    private var splashGone = false
    private var splashShownAt = 0L
    /**
     * Holds the endless splash animators until the exit animation ends.
     */
    private val loops = ArrayList<Animator>()

    /**
     * Called from onPageFinished, onReceivedError, the 9 s timer and its own reposts, so it must
     * tolerate repeated calls.
     */
    private fun hideSplash() {
        if (splashGone) return
        // Keep the splash up for at least ~1.3 s from the moment it appeared.
        val wait = 1300 - (System.currentTimeMillis() - splashShownAt)
        // For example, a call at 400 ms waits 900 ms and then runs again; other callers arriving
        // meanwhile take the same path.
        if (wait > 0) { splash.postDelayed({ hideSplash() }, wait); return }
        splashGone = true

        // Exit: content pops outward and fades, the web view rises in behind.
        val dp = resources.displayMetrics.density
        findViewById<View>(R.id.logo).animate()
            .scaleX(0.6f).scaleY(0.6f).alpha(0f).setDuration(320)
            .setInterpolator(AccelerateInterpolator()).start()
        splash.animate().alpha(0f).scaleX(1.08f).scaleY(1.08f).setStartDelay(90).setDuration(460)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                splash.isVisible = false
                // The infinite animators would keep running on the hidden views unless cancelled
                // here.
                loops.forEach { it.cancel() }; loops.clear()
                // afterSplash runs only after the exit animation ends, so dialogs never appear
                // over the splash.
                afterSplash()
            }.start()
        web.translationY = 26 * dp
        // The WebView rises 26 dp into place while the splash fades in front of it.
        web.animate().alpha(1f).translationY(0f).setStartDelay(160).setDuration(560)
            .setInterpolator(DecelerateInterpolator(2.2f)).start()
    }

    private fun afterSplash() {
        // asked=false means no toast when up to date, and each version is offered only once.
        checkUpdate(asked = false)
        // Already signed in: act like a fresh login.
        if (prefs.token.isNotEmpty()) onLoggedIn()
    }

    // ─────────────────────────────────────────────────────────────────
    private fun showOffline() {
        // Repeated main-frame errors do not restart the entrance animation; fading back to full
        // alpha replaces a fade-out still running from hideOffline, whose end action then never
        // hides the screen.
        if (offline.isVisible) { offline.animate().alpha(1f).setDuration(300).start(); return }
        offline.alpha = 0f
        offline.isVisible = true
        offline.animate().alpha(1f).setDuration(300).start()

        // The icon springs in, then wobbles.
        val icon = findViewById<View>(R.id.offlineIcon)
        icon.scaleX = 0.6f; icon.scaleY = 0.6f
        icon.animate().scaleX(1f).scaleY(1f).setDuration(520)
            .setInterpolator(OvershootInterpolator(2.2f)).start()
        // The rotation steps through -9°, 9°, -6° and 6° before settling at 0°, starting after
        // most of the spring-in.
        ObjectAnimator.ofFloat(icon, "rotation", 0f, -9f, 9f, -6f, 6f, 0f).apply {
            duration = 900; startDelay = 450; start()
        }
    }

    /**
     * Made invisible only when the fade ends, so the isVisible checks in back() and showOffline
     * still see it during the fade, and showOffline can bring it back.
     */
    private fun hideOffline() = offline.animate().alpha(0f).setDuration(220)
        .withEndAction { offline.isVisible = false }.start()

    /**
     * After sign-in: schedule the background work, refresh the demo flag from
     * the server, and (once the splash is gone) ask for notifications and the
     * battery exception.
     */
    fun onLoggedIn() {
        // Runs on every call, including the second call that afterSplash makes for a stored token.
        Scheduler.all(this)
        val tok = prefs.token
        if (tok.isNotEmpty()) thread {
            // The network call runs on a background thread; a result with no JSON leaves the demo
            // flag unchanged.
            val r = Feed.call("ping", tok)
            // optBoolean gives false when the field is missing, which clears the demo flag.
            r.json?.let { prefs.demo = it.optBoolean("demo") }
        }
        // Before the splash is gone, prompting waits; afterSplash calls onLoggedIn again once it
        // has finished.
        if (!splashGone) return
        // The flag is set before asking, so the notification prompt is offered automatically at
        // most once.
        if (!prefs.askedNotify) {
            prefs.askedNotify = true
            askNotifications { askBackground() }      // chain the battery ask after it
        } else askBackground()
    }

    /**
     * The continuation for the pending permission dialog; only one can wait at a time, so a newer
     * ask replaces it.
     */
    private var afterNotifyAsk: (() -> Unit)? = null
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        val next = afterNotifyAsk
        // Cleared before invoking, so the continuation can start another ask without losing its
        // own follow-up.
        afterNotifyAsk = null
        next?.invoke()
    }

    /**
     * Ask for the notification permission (Android 13+). [force] opens the
     * system notification settings when notifications are still off.
     */
    fun askNotifications(force: Boolean = false, then: () -> Unit) {
        // First branch: Android 13+ without permission shows the system dialog and continues with
        // then afterwards.
        when {
            Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED -> {
                afterNotifyAsk = then
                askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // With force and notifications still off, the settings screen opens and then is never
            // called.
            force && !Notifier.allowed(this) -> try {
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            } catch (e: Exception) { }
            else -> then()
        }
    }

    private fun askBackground() {
        // Checked first, so a user who tapped Later is not asked again.
        if (prefs.askedBattery) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        // Already exempt means nothing to ask, and askedBattery stays false.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // Set before the dialog is shown, so the dialog is shown at most once, whichever button is
        // tapped.
        prefs.askedBattery = true
        // Show our own dialog first, then open the system exception screen if confirmed.
        AlertDialog.Builder(this, R.style.OA_Dialog)
            .setTitle("Get parcel updates on time")
            .setMessage("Allow OrderAudit to check your parcels in the background. Then you get delivered / returned alerts and the 8 pm day summary even when the app is closed.")
            .setPositiveButton("Allow") { _, _ -> openBatterySettings() }
            .setNegativeButton("Later", null)
            .show()
    }

    /** Check the published version manifest; prompt if a newer APK is out. */
    fun checkUpdate(asked: Boolean) {
        // The manifest is fetched off the main thread, and the result is handled back on the UI
        // thread.
        thread {
            val m = Feed.get("${DOWNLOAD}version.json")
            runOnUiThread {
                // The activity may have closed while the request was running.
                if (isFinishing) return@runOnUiThread
                // A failed fetch gives null, then 0, and counts as up to date; versionCode 11 or
                // higher goes on to the offer.
                val code = m?.optInt("versionCode") ?: 0
                if (code <= BuildConfig.VERSION_CODE) {
                    if (asked) Toast.makeText(this, "You have the newest version (v${BuildConfig.VERSION_NAME})",
                        Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // Offer each version only once unless the user asked.
                getSharedPreferences("oa", MODE_PRIVATE).apply {
                    // The last offered code is stored under "offered"; an automatic check returns
                    // if it matches, while a manual check always shows the dialog.
                    if (!asked && getInt("offered", 0) == code) return@runOnUiThread
                    edit().putInt("offered", code).apply()
                }
                AlertDialog.Builder(this, R.style.OA_Dialog)
                    .setTitle("New OrderAudit version")
                    .setMessage((m?.optString("notes").orEmpty().ifBlank { "A newer version of the app is ready." })
                        + "\n\nv${m?.optString("versionName").orEmpty()}")
                    .setPositiveButton("Update") { _, _ ->
                        // Opens the APK URL in the user's browser.
                        openOutside(Uri.parse("${DOWNLOAD}OrderAudit.apk"))
                    }
                    .setNegativeButton("Later", null).show()
            }
        }
    }


    /** A downloaded file landed: PDFs are opened, anything else is announced. */
    fun fileSaved(name: String, uri: Uri, mime: String) {
        // The toast is skipped only when the file is a PDF and Files.open reports that it opened
        // it.
        if (mime == "application/pdf" && Files.open(this, uri, mime)) return
        Toast.makeText(this, "Saved to Downloads/OrderAudit: $name", Toast.LENGTH_LONG).show()
    }

    fun openBatterySettings() {
        try {
            // Asks for this app's own exemption directly through the package: URI.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            // If the direct request cannot be started, the general battery optimisation list is
            // opened instead; a failure there is ignored.
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e2: Exception) { }
        }
    }

    companion object {
        /**
         * Loaded when no saved state is restored; a section is appended after the # character.
         */
        const val HOME = "https://shopdesk.example/app/"
        /**
         * Both version.json and the APK are read from here.
         */
        const val DOWNLOAD = "https://api.shopdesk.example/download/"

        /** Our own hosts; links elsewhere open outside the app. */
        val HOSTS = setOf("shopdesk.example", "www.shopdesk.example")
    }
}
