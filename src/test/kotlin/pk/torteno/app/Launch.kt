/*
 * The app in its host, as the README's start command runs it: the backend stand-in on
 * stubs/backend.txt, WorkManager's start-up provider as a phone starts it, then the launcher activity;
 * it prints what the screen shows at the start and ten seconds later. -Dsession=<token> starts it
 * with a stored session, as after an earlier sign-in.
 */
package pk.torteno.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        Host.serve(File("stubs/backend.txt"))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pk.torteno.app.androidx-startup")
        System.getProperty("session")?.let { Prefs(Host.app).token = it }
        val act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app, MainActivity::class.java)).setup().get()
        screen("at start", act.window.decorView)
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        screen("10 s later", act.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { screen("dialog", it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("demo flag from ping: ${Prefs(Host.app).demo}; notifications: ${Host.titles()}")
    }

    private fun screen(name: String, root: View) {
        println("── screen $name")
        fun walk(v: View) {
            if (!v.isShown) return
            when (v) {
                is WebView -> println("web view: ${shadowOf(v).lastLoadedUrl}")
                is TextView -> if (v.text.isNotEmpty()) println("${v.javaClass.simpleName}: ${v.text}")
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(root)
    }
}
