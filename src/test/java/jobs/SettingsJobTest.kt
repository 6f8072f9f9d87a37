package jobs

import android.os.Looper
import android.content.Context
import android.widget.CompoundButton
import app.AppRun
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.rezepte.SettingsFragment
import de.evlator.rezepte.UnlockSubscribeDialogFragment
import de.evlator.util.SettingsHelper
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen keeps the message switches and the newsletter in SettingsHelper; ads/print offer the subscription. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    @After
    fun tearDown() {
        // the sign-in, billing and app state is static: sign out and revoke, and let the app hear it
        FirebaseAuth.getInstance().signOut()
        SubscriptionGrants.revokeSubscriptionsForTests()
        shadowOf(Looper.getMainLooper()).idle()
        BackendServer.stop()
    }

    @Test
    fun switchesAreKeptAndPaidOnesOfferTheSubscription() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // a newsletter signed up for with a new account stays when the screen opens signed out
        SettingsHelper.msg_newsletter_mail = "signup@mail.example"
        SettingsHelper.msg_newsletter_date = 1_700_000_000_000L
        val screen = run.tapNav(R.id.nav_settings)
        assertTrue(screen is SettingsFragment)
        assertEquals("signup@mail.example" to 1_700_000_000_000L, SettingsHelper.msg_newsletter_mail to SettingsHelper.msg_newsletter_date)
        SettingsHelper.msg_newsletter_mail = null
        SettingsHelper.msg_newsletter_date = null
        val view = screen!!.requireView()
        fun switch(id: Int) = view.findViewById<CompoundButton>(id)
        val prefs = run.core.getSharedPreferences("settings", Context.MODE_PRIVATE)

        // the first start turned both messages on; the user turns them off, and the day one on again
        assertTrue(switch(R.id.switch_msg_day).isChecked && switch(R.id.switch_msg_week).isChecked)
        switch(R.id.switch_msg_day).performClick()
        switch(R.id.switch_msg_week).performClick()
        run.idle()
        assertFalse(SettingsHelper.msg_rotd_enabled || SettingsHelper.msg_rotw_enabled)
        assertFalse(prefs.contains("message_rotd") || prefs.contains("message_rotw"))
        switch(R.id.switch_msg_day).performClick()
        run.idle()
        assertTrue(prefs.getBoolean("message_rotd", false))
        assertTrue(switch(R.id.switch_msg_day).isChecked)

        // turning ads off without a subscription offers it and the switch stays on
        switch(R.id.switch_ads).performClick()
        run.idle()
        val fm = screen.parentFragmentManager
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(fm))
        assertTrue(switch(R.id.switch_ads).isChecked)
        UnlockSubscribeDialogFragment.closeInstance(fm)
        run.idle()
        switch(R.id.switch_print).performClick()
        run.idle()
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(fm))
        assertFalse(switch(R.id.switch_print).isChecked)
        UnlockSubscribeDialogFragment.closeInstance(fm)

        // behind the check: the newsletter switch keeps the signed-in user's address
        SubscriptionGrants.grantSubscriptionsForTests("pit_eatclub_subscription_1year")
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("settings.job@mail.example", "secret1")
        run.idle()
        val newsletter = switch(R.id.switch_newsletter)
        assertTrue(newsletter.isShown)
        assertFalse(switch(R.id.switch_ads).isShown)
        newsletter.performClick()
        run.idle()
        assertEquals("settings.job@mail.example", prefs.getString("message_newsletter_mail", null))
        assertTrue(SettingsHelper.msg_newsletter_date!! > 0)
        assertTrue(newsletter.isChecked)
        newsletter.performClick()
        run.idle()
        assertFalse(prefs.contains("message_newsletter_mail"))
        assertFalse(newsletter.isChecked)
    }
}
