package jobs

import android.view.View
import app.AppRun
import backend.BackendServer
import de.daltalix.lib.IOLSessionType
import de.evlator.iol.IOLSession
import de.evlator.rezepte.AbstractAppContext
import de.evlator.rezepte.AnalyticsHelper
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.ui.WebView
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The measurement session of a non-subscriber gets a view event per screen, again after a return from the background; none after the opt-out. */
@RunWith(RobolectricTestRunner::class)
class AudienceMeasurementJobTest {

    @After
    fun stop() {
        AnalyticsHelper.setTrackingEnabled(RuntimeEnvironment.getApplication(), true)
        BackendServer.stop()
    }

    /** As in a fresh process (the tests share one JVM): no activity started, tracking read from this run's preferences, no screen seen. */
    private fun freshProcess() {
        AbstractAppContext.sActivityCount = 0
        listOf("sFirebaseAnalytics", "sPreferences").forEach {
            AnalyticsHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        IOLSession.onAllActivitiesStopped()
    }

    @Test
    fun viewEventsPerScreenUntilTheOptOut() {
        freshProcess()
        val session = de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.SZM)
        val earlier = session.loggedEvents.size
        fun events() = session.loggedEvents.drop(earlier)

        val run = AppRun()
        assertTrue(run.runUntilStarted())
        run.core.supportFragmentManager.findFragmentByTag(CmpDialogFragment.TAG)?.requireView()?.findViewById<View>(R.id.cmp_btn_close)?.performClick()
        assertTrue(events().any { it.startsWith("view.appeared /StartScreenView") })
        run.tapNav(R.id.nav_favorites)
        assertTrue(events().last().startsWith("view.appeared /FavoritesListView"))

        // to the background and back: the screen is seen again
        val before = events().size
        run.activities.last().pause().stop()
        run.activities.last().restart().resume()
        run.idle()
        assertTrue(events().drop(before).any { it.startsWith("view.appeared /FavoritesListView") })

        // opt-out on the privacy page ends the session
        val web = run.tapNav(R.id.nav_privacy)!!.requireView().findViewById<WebView>(R.id.webview)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "pit://setTrackingStatus/0")
        val optedOut = events().size
        run.tapNav(R.id.nav_settings)
        run.tapNav(R.id.nav_favorites)
        assertEquals(optedOut, events().size)
    }
}
