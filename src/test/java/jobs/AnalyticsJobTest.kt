/*
 * Checks analytics output: screen views and events are read from the FirebaseAnalytics instance's
 * logged events, and screens() keeps only the SCREEN_VIEW entries. freshAnalytics clears
 * AnalyticsHelper's static fields by reflection so that it binds again to this run's preferences.
 * One test opts out through a link on the privacy page and checks that no further events follow.
 * The other writes the opt-out into preferences before the start. stop turns tracking back on so
 * that later tests are not left opted out.
 */
package jobs

import android.view.View
import app.AppRun
import backend.BackendServer
import com.google.firebase.analytics.FirebaseAnalytics
import de.evlator.rezepte.AnalyticsHelper
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.UnlockSubscribeDialogFragment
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

/** Page views and events reach the analytics stand-in; an opt-out stops them and is kept for the next start. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {

    @After
    fun stop() {
        AnalyticsHelper.setTrackingEnabled(RuntimeEnvironment.getApplication(), true)
        BackendServer.stop()
    }

    /** As in a fresh process (the tests share one JVM): AnalyticsHelper binds to this run's preferences and stand-in. */
    private fun freshAnalytics() = listOf("sFirebaseAnalytics", "sPreferences", "sGoogleAnalyticsLastPageView").forEach {
        // The fields are static, so set takes null as its target object.
        AnalyticsHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * A getter, so every use reads the current list of logged events.
     */
    private val events get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents
    private fun screens() = events.filter { it.first == FirebaseAnalytics.Event.SCREEN_VIEW }.map { it.second.getString(FirebaseAnalytics.Param.SCREEN_NAME) }

    @Test
    fun pageViewsAndEventsUntilTheOptOut() {
        freshAnalytics()
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val fm = run.core.supportFragmentManager
        fm.findFragmentByTag(CmpDialogFragment.TAG)?.requireView()?.findViewById<View>(R.id.cmp_btn_close)?.performClick()
        assertTrue(screens().contains("/StartScreenView"))

        run.tapNav(R.id.nav_favorites)
        // last() is the most recent screen view, the favourites list just opened.
        assertEquals("/FavoritesListView", screens().last())
        run.tapNav(R.id.nav_shopping_list)
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(fm))
        assertTrue(events.any { it.first == "GA_Event" && it.second.getString("pit_ga_category") == "Subscribe_Dialog" && it.second.getString("pit_ga_action") == "Show_Subscribe_Dialog" })
        // Back closes the subscribe dialog so that the drawer can be used again.
        run.core.onBackPressed()
        run.idle()

        // opt-out on the privacy page
        val web = run.tapNav(R.id.nav_privacy)!!.requireView().findViewById<WebView>(R.id.webview)
        // The opt-out link is passed straight to the page's WebViewClient, as a click on it in the
        // page would be.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "pit://setTrackingStatus/0")
        // The count right after the opt-out; the two screens opened next must not add to it.
        val before = events.size
        run.tapNav(R.id.nav_settings)
        run.tapNav(R.id.nav_favorites)
        assertEquals(before, events.size)
    }

    @Test
    fun optOutKeptForTheNextStart() {
        freshAnalytics()
        // Written before the app starts, so the opt-out must be read back from preferences at
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("application_preferences", 0).edit().putBoolean("tracking", false).commit()
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        run.tapNav(R.id.nav_favorites)
        assertFalse(AnalyticsHelper.isTrackingEnabled(run.core))
        assertEquals(0, events.size)
    }
}
