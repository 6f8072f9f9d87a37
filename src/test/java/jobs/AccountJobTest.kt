/*
 * Drives one account through the app's dialog chain: AppRun starts the app, tapNav opens drawer
 * entries, and the helpers view, tap and type find each dialog by its fragment tag, act on its
 * views and let the main looper run. The steps must run in this order, since each one starts from
 * the sign-in state the previous one left. The user is read from FirebaseUserProvider and the sent
 * mails from the FirebaseAuth instance. tearDown resets the static sign-in and subscription state,
 * so later tests in the same JVM start signed out and without a subscription.
 */
package jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.AppRun
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.model.FirebaseUserProvider
import de.evlator.rezepte.UnlockSubscribeDialogFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account dialogs with the sign-in stand-in: create, verification mail, sign out, wrong password, reset mail, sign in, change e-mail, delete. */
@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    /**
     * Assigned at the start of the test; view, tap and type read it.
     */
    private lateinit var run: AppRun

    @After
    fun tearDown() {
        // the sign-in, billing and app state is static: sign out and revoke, and let the app hear it
        FirebaseAuth.getInstance().signOut()
        SubscriptionGrants.revokeSubscriptionsForTests()
        // Runs the main looper so that the app's listeners for sign-out and revocation fire before
        // the server stops.
        shadowOf(Looper.getMainLooper()).idle()
        BackendServer.stop()
    }

    @Test
    fun accountLifeThroughTheDialogs() {
        run = AppRun()
        assertTrue(run.runUntilStarted())
        // without a subscription the cloud button offers it, and the drawer has no login entry
        run.tapNav(R.id.nav_favorites)!!.requireView().findViewById<View>(R.id.toolBarCloudBtn).performClick()
        run.idle()
        val fm = run.core.supportFragmentManager
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(fm))
        // Closed so that the dialog does not cover the views used in the next steps.
        UnlockSubscribeDialogFragment.closeInstance(fm)
        assertFalse(run.core.findViewById<View>(R.id.nav_login).isShown)

        // The login entry only appears with a subscription, so the grant comes before any account
        // step.
        SubscriptionGrants.grantSubscriptionsForTests("pit_eatclub_subscription_1year")
        run.idle()
        // nanoTime makes the address differ on every run.
        val mail = "account.job.${System.nanoTime()}@mail.example"
        val auth = FirebaseAuth.getInstance()

        // create an account from the login dialog
        run.tapNav(R.id.nav_login)
        // Dialog fragments are found by tags that match their class names.
        tap("LoginDialogFragment", R.id.btn_create_account)
        type("CreateAccountDialogFragment", R.id.input_email to mail, R.id.input_password to "secret1", R.id.input_password_repeat to "secret1")
        tap("CreateAccountDialogFragment", R.id.btn_next)
        assertNotNull(view("CreateAccountSuccessDialogFragment"))
        // sentMails entries are the kind of mail followed by the address, so this checks that a
        // verification mail went to the new address.
        assertTrue("verification $mail" in auth.sentMails)
        // Creating the account also signs it in.
        assertEquals(mail, FirebaseUserProvider.currentUser?.email)
        tap("CreateAccountSuccessDialogFragment", R.id.btn_ok)

        // sign out
        run.tapNav(R.id.nav_login)
        // While a user is signed in, the login entry opens LogoutDialogFragment instead of
        // LoginDialogFragment.
        tap("LogoutDialogFragment", R.id.btn_log_out)
        assertFalse(FirebaseUserProvider.hasUser())
        assertNull(view("LogoutDialogFragment"))

        // a wrong password is refused: no user, both fields marked, the dialog stays
        run.tapNav(R.id.nav_login)
        type("LoginDialogFragment", R.id.login_input_email to mail, R.id.login_input_password to "wrong1")
        tap("LoginDialogFragment", R.id.btn_log_in)
        assertFalse(FirebaseUserProvider.hasUser())
        // Only the password field's text colour is compared with the error colour.
        val error = ResourcesCompat.getColor(run.core.resources, R.color.text_color_edit_text_error, null)
        assertEquals(error, view("LoginDialogFragment")!!.findViewById<EditText>(R.id.login_input_password).currentTextColor)

        // lost password: the reset mail goes out
        tap("LoginDialogFragment", R.id.text_question_lost_password)
        type("PasswordRecoveryDialogFragment", R.id.login_input_email to mail)
        tap("PasswordRecoveryDialogFragment", R.id.btn_next)
        assertTrue("password-reset $mail" in auth.sentMails)
        assertNotNull(view("PasswordRecoverySuccessDialogFragment"))
        (fm.findFragmentByTag("PasswordRecoverySuccessDialogFragment") as DialogFragment).dismiss()

        // sign in
        run.tapNav(R.id.nav_login)
        type("LoginDialogFragment", R.id.login_input_email to mail, R.id.login_input_password to "secret1")
        tap("LoginDialogFragment", R.id.btn_log_in)
        assertTrue(FirebaseUserProvider.hasUser())
        tap("LoginSuccessfulDialogFragment", R.id.btn_ok)

        // change the e-mail: sign in again, then the new address
        val newMail = "moved.$mail"
        run.tapNav(R.id.nav_login)
        tap("LogoutDialogFragment", R.id.btn_change_email)
        // Changing the address first needs the current address and password again.
        type("ChangeFirebaseUserEMailDialogFragment", R.id.login_input_email_re_auth to mail, R.id.login_input_password_re_auth to "secret1")
        tap("ChangeFirebaseUserEMailDialogFragment", R.id.btn_log_in_re_auth)
        // The new-address field only shows once the re-authentication has succeeded.
        assertTrue(view("ChangeFirebaseUserEMailDialogFragment")!!.findViewById<View>(R.id.login_input_email).isShown)
        type("ChangeFirebaseUserEMailDialogFragment", R.id.login_input_email to newMail)
        tap("ChangeFirebaseUserEMailDialogFragment", R.id.btn_next)
        assertNotNull(view("ChangeFirebaseUserEMailSuccessDialogFragment"))
        assertEquals(newMail, FirebaseUserProvider.currentUser?.email)
        tap("ChangeFirebaseUserEMailSuccessDialogFragment", R.id.btn_ok)

        // delete the account: signed out, and it can no longer sign in
        run.tapNav(R.id.nav_login)
        tap("LogoutDialogFragment", R.id.text_question_delete_account)
        tap("DeleteAccountDialogFragment", R.id.btn_ok)
        assertNotNull(view("DeleteAccountSuccessDialogFragment"))
        assertFalse(FirebaseUserProvider.hasUser())
        // The account now has the changed address, so a sign-in with that address shows whether
        // the account still exists.
        assertFalse(auth.signInWithEmailAndPassword(newMail, "secret1").isSuccessful)
    }

    /**
     * Null when no fragment has this tag or it has no view yet.
     */
    private fun view(dialog: String): View? = run.core.supportFragmentManager.findFragmentByTag(dialog)?.view

    /**
     * The !! makes the test fail at once if the dialog is not shown.
     */
    private fun tap(dialog: String, id: Int) {
        view(dialog)!!.findViewById<View>(id).performClick()
        run.idle()
    }

    private fun type(dialog: String, vararg fields: Pair<Int, String>) {
        // All fields are filled before a single idle, so the dialog sees them together.
        for ((id, text) in fields) view(dialog)!!.findViewById<EditText>(id).setText(text)
        run.idle()
    }
}
