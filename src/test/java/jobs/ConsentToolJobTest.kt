package jobs

import android.app.AlertDialog
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import app.AppRun
import backend.BackendServer
import de.evlator.cmp.CMPWrapper
import de.evlator.rezepte.AbstractAppContext
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.StartFragment
import de.evlator.rezepte.SubscriptionFragment
import de.evlator.rezepte.WebViewFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** The consent tool on CoreActivity's resume, per the config's interval; its actions reach CoreActivity; accept all stores the consent. */
@RunWith(RobolectricTestRunner::class)
class ConsentToolJobTest {

    @After
    fun stop() = BackendServer.stop()

    /** As in a fresh process (the tests share one JVM): no consent manager yet, no activity started. */
    private fun freshProcess() {
        CMPWrapper::class.java.getDeclaredField("cmpManager").apply { isAccessible = true }.set(null, null)
        AbstractAppContext.sActivityCount = 0
    }

    @Test
    fun firstStartShowsTheToolItsActionsReachTheAppAcceptAllIsStored() {
        freshProcess()
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val fm = run.core.supportFragmentManager
        fun shown() = CmpDialogFragment.hasInstance(fm)
        fun dialog() = fm.findFragmentByTag(CmpDialogFragment.TAG)!!.requireView()
        fun link(id: Int, url: String) {
            val text = dialog().findViewById<TextView>(id)
            (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).first { it.url == url }.onClick(text)
            run.idle()
        }
        fun backToStart() {
            run.core.onBackPressed()
            run.idle()
            assertTrue(run.screen is StartFragment)
            assertTrue(shown()) // the start page brings the tool back
        }
        assertTrue(shown())

        link(R.id.cmp_info_1b, "pit_privacy")
        assertFalse(shown())
        assertTrue(run.screen is WebViewFragment)
        backToStart()
        link(R.id.cmp_info_2b, "pit_subscription_faq")
        assertFalse(shown())
        assertTrue(run.screen is SubscriptionFragment)
        backToStart()
        dialog().findViewById<View>(R.id.cmp_btn_subscription).performClick()
        run.idle()
        assertFalse(shown())
        assertTrue(run.screen is SubscriptionFragment)
        backToStart()

        // settings: the consent layer of the SDK; closing it without a choice brings the tool back
        link(R.id.cmp_info_1b, "pit_privacy_settings")
        assertFalse(shown())
        val layer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(layer.isShowing)
        layer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        run.idle()
        assertTrue(shown())

        dialog().findViewById<View>(R.id.cmp_btn_accept_all).performClick()
        run.idle()
        assertFalse(shown())
        val prefs = PreferenceManager.getDefaultSharedPreferences(run.core)
        val consent = prefs.getString("IABTCF_TCString", null)
        assertNotNull(consent)
        assertEquals(consent, prefs.getString("PIT_cmp_data_string", null))
        // decided: no tool on the next resume
        run.activities.last().pause().resume()
        run.idle()
        assertFalse(shown())
    }

    @Test
    fun closedWithoutChoiceNotShownAgainWithinTheInterval() {
        freshProcess()
        // the tool was shown at the first start and closed; this is the second start (interval: 30 starts)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("application_preferences", 0).edit().putInt("property_app_start", 1).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("IABConsent_CMPToolShownAppStartCount", 1).commit()
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        assertFalse(CmpDialogFragment.hasInstance(run.core.supportFragmentManager))
    }
}
