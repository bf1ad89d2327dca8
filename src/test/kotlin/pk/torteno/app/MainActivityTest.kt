package pk.torteno.app

import android.content.Intent
import android.view.View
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
class MainActivityTest {
    @Before fun setUp() { Host.work(); Host.backend("version|10|1.0.10|") }

    private fun launch(i: Intent = Intent(Host.app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    @Test fun start() {
        val act = launch().get()
        val web = shadowOf(act.web)
        assertEquals(MainActivity.HOME, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.splash).visibility)
    }
}
