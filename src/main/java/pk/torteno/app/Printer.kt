/*
 * Prints an HTML string by loading it into an off-screen WebView with JavaScript off. Once the
 * page has finished loading, page hands the view's print adapter to the system print service as a
 * monochrome A4 job with no margins.
 */
package pk.torteno.app

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

object Printer {
    private var holder: WebView? = null
    /** Print html via an off-screen WebView + the system print service. */
    fun html(act: Activity, html: String, title: String) {
        val w = WebView(act)
        holder = w   // keep a strong ref so the view isn't GC'd mid-render
        w.settings.javaScriptEnabled = false
        w.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Printing starts 500 ms after the load callback, not inside it; posted through the
                // activity's window, as the off-screen view is never attached to run its own posts.
                act.window.decorView.postDelayed({ page(act, view, title) }, 500)
            }
        }
        w.loadDataWithBaseURL("https://print-base.example/app/", html, "text/html", "utf-8", null)
    }
    fun page(act: Activity, w: WebView, title: String) {
        // With no PrintManager the call returns and nothing is printed.
        val pm = act.getSystemService(PrintManager::class.java) ?: return
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        pm.print(title, w.createPrintDocumentAdapter(title), attrs)
    }
}
