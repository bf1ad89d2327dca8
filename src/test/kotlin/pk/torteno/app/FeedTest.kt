package pk.torteno.app

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @Test fun callAnswersWithJsonOrLoginGoneAndGetGivesNullOnFailure() {
        Host.backend()
        val r = Feed.call("ping", "tok-a")
        assertTrue(r.ok && !r.loginGone && r.json!!.getBoolean("demo"))
        val gone = Feed.call("ping", "withdrawn")
        assertTrue(!gone.ok && gone.loginGone && gone.json == null)
        val unknown = Feed.call("nothing", "tok-a")
        assertFalse(unknown.ok || unknown.loginGone)
        assertNull(Feed.get(MainActivity.DOWNLOAD + "missing.json"))
        assertNull(Feed.get("https://elsewhere.example/version.json"))
    }

    @Test fun newerVersionIsOfferedOnceUnlessAskedAndCurrentToastsOnlyWhenAsked() {
        Host.work()
        Host.backend("version|11|1.0.11|Faster search")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun offers() = ShadowDialog.getShownDialogs()
            .count { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() == "New OrderAudit version" }
        act.checkUpdate(asked = false)
        Host.until("offered") { offers() == 1 }
        act.checkUpdate(asked = false)
        act.checkUpdate(asked = true)
        Host.until("offered when asked") { offers() == 2 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, offers())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity.DOWNLOAD + "OrderAudit.apk", shadowOf(act).nextStartedActivity.dataString)

        Host.backend("version|10|1.0.10|")
        act.checkUpdate(asked = false)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        act.checkUpdate(asked = true)
        Host.until("told current") { ShadowToast.getTextOfLatestToast() == "You have the newest version (v1.0.10)" }
        assertEquals(2, offers())
    }
}
