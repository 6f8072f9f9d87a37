/*
 * Shows a dialog after a password-reset mail was requested, with the address from the arguments,
 * an OK button and a one-time resend button. The email travels in the argument bundle filled by
 * newInstance, and the resend flag survives recreation through the saved-state bundle. While
 * started, the dialog is registered with FirebaseUserProvider, whose callbacks show a toast. On
 * success they also set the flag, disable the resend button and reveal the resend icon. The
 * companion finds the dialog by one fixed tag to show it, close it or test for it.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.Helper
import de.evlator.widget.TextView
import kotlin.jvm.JvmStatic

class PasswordRecoverySuccessDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {

    /**
     * Becomes true after a resend succeeded; from then on doSendAgain does nothing, and updateUi
     * shows the icon.
     */
    private var sendAgainDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
        // Saved state takes precedence over arguments; newInstance never stores this key, so a
        // fresh dialog starts with false.
        sendAgainDone = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(ARG_SEND_AGAIN, false)
        } else {
            arguments?.getBoolean(ARG_SEND_AGAIN, false) ?: false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ARG_SEND_AGAIN, sendAgainDone)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password_recovery_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View>(R.id.text_email) as? TextView)?.apply {
            val arguments = this@PasswordRecoverySuccessDialogFragment.arguments
            // Falls back to a fixed placeholder text when no email argument exists.
            text = arguments?.getString(ARG_EMAIL) ?: "unbekannt"
        }

        view.findViewById<View>(R.id.btn_ok)?.setOnClickListener { v: View? -> dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btn_send_again)?.setOnClickListener { v: View? ->
            doSendAgain()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so recovery callbacks reach this dialog only while
        // it is started.
        FirebaseUserProvider.registerListener(this)
    }

    override fun onStop() {
        FirebaseUserProvider.unregisterListener(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the icon visibility, for example after recreation restored sendAgainDone as
        // true.
        updateUi()
    }

    private fun doSendAgain() {
        // Ignores taps once a resend has succeeded.
        if (sendAgainDone) return
        val email = this.arguments?.getString(ARG_EMAIL)
        if (isValidEmailAddress(email)) {
            // The non-null assertion holds because isValidEmailAddress returns false for null.
            FirebaseUserProvider.requestPasswordReset(email!!)
        } else {
            context?.apply {
                Helper.showToast(getString(R.string.fragment_login_error_invalid_email))
            }
        }
    }

    private fun isValidEmailAddress(s: CharSequence?): Boolean =
        s != null && s.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(s).matches()


    private fun updateUi() {
        this.view?.also { view ->
            view.findViewById<View>(R.id.icon_send_again)?.apply {
                visibility = if (sendAgainDone) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onSendPasswordRecoveryEmailSuccess(email: String) {
        context?.apply {
            Helper.showToast(getString(R.string.fragment_password_recovery_success_send_email_success))
        }

        sendAgainDone = true
        // Only the resend button is disabled here; OK stays usable.
        this@PasswordRecoverySuccessDialogFragment.view?.apply {
            findViewById<View>(R.id.btn_send_again)?.isEnabled = false
        }
        updateUi()
    }

    override fun onSendPasswordRecoveryEmailFailed(email: String, error: String, t: Throwable?) {
        context?.apply {
            Helper.showToast(getString(R.string.fragment_password_recovery_success_send_email_failed))
        }
    }

    companion object {
        private const val TAG = "PasswordRecoverySuccessDialogFragment"
        private const val ARG_EMAIL = "a"
        /**
         * Both keys serve the argument bundle and the saved-state bundle.
         */
        private const val ARG_SEND_AGAIN = "b"

        @JvmStatic
        fun newInstance(email: String): PasswordRecoverySuccessDialogFragment {
            val instance = PasswordRecoverySuccessDialogFragment()
            val bundle = Bundle()
            bundle.putString(ARG_EMAIL, email)
            instance.arguments = bundle
            return instance
        }

        @JvmStatic
        fun show(
            email: String,
            fragmentManager: FragmentManager
        ) {
            newInstance(email = email).show(fragmentManager, TAG)
        }

        /**
         * Dismisses only when the tagged fragment is of this class; does nothing when none is
         * found.
         */
        @JvmStatic
        fun closeInstance(
            fragmentManager: FragmentManager
        ) {
            (fragmentManager.findFragmentByTag(TAG) as? PasswordRecoverySuccessDialogFragment)?.dismissAllowingStateLoss()
        }

        /**
         * Counts any fragment under this tag, whatever its class.
         */
        @JvmStatic
        fun hasInstance(
            fragmentManager: FragmentManager
        ) = fragmentManager.findFragmentByTag(TAG) != null
    }
}
