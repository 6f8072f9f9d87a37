/*
 * A dialog that shows the signed-in user's email and offers sign-out, changing the email, deleting
 * the account, or going back. Between onStart and onStop it listens to FirebaseUserProvider for
 * user changes. The logout button only signs out, and the dialog closes with a success toast once
 * onUserStateChanged finds no user. The change-email and delete-account buttons open their dialog
 * on the parent fragment manager and then close this one.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.iol.IOLSession
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.Helper
import de.evlator.widget.TextView

class LogoutDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_logout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The email is written only if the view is the app's own TextView; with no current user or
        // no email, the fallback text "unbekannt" is shown.
        view.findViewById<View>(R.id.text_valid_email_email)?.let {
            if (it is TextView) {
                val currentUser = FirebaseUserProvider.currentUser
                val email = currentUser?.email ?: "unbekannt"
                it.text = email
            }
        }

        view.findViewById<View?>(R.id.btn_log_out)?.setOnClickListener { doLogout() }
        view.findViewById<View?>(R.id.btn_change_email)?.setOnClickListener { doChangeEmail() }
        view.findViewById<View?>(R.id.text_question_delete_account)?.setOnClickListener {
            doDeleteAccount()
        }
        view.findViewById<View?>(R.id.btn_back)?.setOnClickListener { doGoBack() }
    }

    override fun onStart() {
        super.onStart()
        // Listening only while started means onUserStateChanged, which reads resources and
        // dismisses, runs only while the fragment is attached; onStop unregisters before calling
        // super to match.
        FirebaseUserProvider.registerListener(this)
    }

    override fun onStop() {
        FirebaseUserProvider.unregisterListener(this)
        super.onStop()
    }

    /**
     * This does not dismiss; the dialog closes through onUserStateChanged when the provider
     * reports no user. With no user, a click does nothing and logs no event.
     */
    private fun doLogout() {
        if (FirebaseUserProvider.hasUser()) {
            FirebaseUserProvider.signOut()
            IOLSession.logEventLoginLogout()
        }
    }

    /**
     * isAdded guards parentFragmentManager, which throws when the fragment is detached, and
     * hasInstance stops a double tap from stacking a second dialog. Dismissal runs either way,
     * allowing state loss so it also works after onSaveInstanceState.
     */
    private fun doChangeEmail() {
        if (isAdded) {
            val fragmentManager = parentFragmentManager
            if (!ChangeFirebaseUserEMailDialogFragment.hasInstance(fragmentManager)) {
                ChangeFirebaseUserEMailDialogFragment.show(fragmentManager)
            }
        }
        dismissAllowingStateLoss()
    }

    private fun doDeleteAccount() {
        if (isAdded) {
            val fragmentManager = parentFragmentManager
            if (!DeleteAccountDialogFragment.hasInstance(fragmentManager)) {
                DeleteAccountDialogFragment.show(fragmentManager)
            }
        }
        dismissAllowingStateLoss()
    }

    private fun doGoBack() {
        dismissAllowingStateLoss()
    }

    /**
     * Only changes that leave no user close the dialog; a switch from one user id to another keeps
     * it open.
     */
    override fun onUserStateChanged(oldUserId: String?, newUserId: String?) {
        if (!FirebaseUserProvider.hasUser()) {
            Helper.showToast(resources.getString(R.string.fragment_logout_logout_successful))
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "LogoutDialogFragment"

        @JvmStatic
        fun newInstance() = LogoutDialogFragment()

        /**
         * Each call adds a new instance, so callers check hasInstance first to avoid duplicates.
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment is LogoutDialogFragment) fragment.dismissAllowingStateLoss()
        }

        /**
         * True for any fragment stored under this tag, whatever its class.
         */
        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager) = null != fragmentManager.findFragmentByTag(TAG)
    }
}
