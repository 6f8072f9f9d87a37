package jobs

import android.content.Intent
import android.view.View
import app.AppRun
import backend.BackendServer
import de.evlator.rezepte.AnalyticsHelper
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.WebViewFragment
import de.evlator.ui.WebView
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A page from the drawer loads its URL in de.evlator.ui.WebView; its pit:// links switch tracking and open the consent tool. */
@RunWith(RobolectricTestRunner::class)
class WebPagesJobTest {

    @After
    fun stop() {
        AnalyticsHelper.setTrackingEnabled(RuntimeEnvironment.getApplication(), true)
        BackendServer.stop()
    }

    /** As in a fresh process (the tests share one JVM): AnalyticsHelper binds to this run's preferences. */
    private fun freshAnalytics() = listOf("sFirebaseAnalytics", "sPreferences").forEach {
        AnalyticsHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun pageLoadsAndItsCommandsWork() {
        freshAnalytics()
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val fm = run.core.supportFragmentManager
        // a first start may show the consent tool: close it
        fm.findFragmentByTag(CmpDialogFragment.TAG)?.requireView()?.findViewById<View>(R.id.cmp_btn_close)?.performClick()
        run.idle()

        val page = run.tapNav(R.id.nav_privacy)
        assertTrue(page is WebViewFragment)
        val web = page!!.requireView().findViewById<View>(R.id.webview) as WebView
        assertEquals("http://127.0.0.1:18080/pages/privacy", web.url)
        val client = shadowOf(web).webViewClient

        // the page's tracking switch: off is kept, and the page is told so when it loads again
        assertTrue(client.shouldOverrideUrlLoading(web, "pit://setTrackingStatus/0"))
        assertFalse(AnalyticsHelper.isTrackingEnabled(run.core))
        assertFalse(run.core.getSharedPreferences("application_preferences", 0).getBoolean("tracking", true))
        client.onPageFinished(web, web.url)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("setTrackingStatus(0)"))
        run.idle()

        // the page's consent link opens the consent tool over it
        assertTrue(client.shouldOverrideUrlLoading(web, "pit://openCmp/"))
        run.idle()
        assertTrue(CmpDialogFragment.hasInstance(fm))
        fm.findFragmentByTag(CmpDialogFragment.TAG)!!.requireView().findViewById<View>(R.id.cmp_btn_close).performClick()
        run.idle()

        assertTrue(client.shouldOverrideUrlLoading(web, "pit://setTrackingStatus/1"))
        assertTrue(AnalyticsHelper.isTrackingEnabled(run.core))
        assertFalse(run.core.getSharedPreferences("application_preferences", 0).contains("tracking"))

        // an ordinary link leaves the app for the browser
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.clearNextStartedActivities()
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/rezept"))
        val browser = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.org/rezept", browser.dataString)
    }
}
