/*
 * Asks the signed-in user to confirm deleting their account and shows their e-mail; it closes at
 * once when no user is signed in. The OK button starts the deletion through FirebaseUserProvider,
 * and the result comes back through the listener callbacks, which reach this dialog only between
 * onStart and onStop. On success it swaps in the success dialog on the parent fragment manager; on
 * failure it shows the error as a toast and stays open.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.Helper
import de.evlator.widget.TextView

/**
 * Dialog mit Sicherheitsfrage vor dem Löschen des Accounts.
 */
class DeleteAccountDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {
    // Init
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user is read once, when the view is built, and the e-mail shown comes from that
        // snapshot.
        val user = FirebaseUserProvider.currentUser

        if (user != null) {
            (view.findViewById<View>(R.id.text_email) as? TextView)?.text = user.email
            view.findViewById<View>(R.id.btn_ok)?.setOnClickListener { doNext() }
            // ohne Abbrechen-Button wird der Dialog direkt geschlossen
            view.findViewById<View>(R.id.btn_cancel)?.run { setOnClickListener { dismissAllowingStateLoss() } } ?: dismissAllowingStateLoss()

        } else {
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and removing the listener in onStop means a result that arrives while
        // the dialog is stopped is not seen by it.
        FirebaseUserProvider.registerListener(this)
    }

    override fun onStop() {
        FirebaseUserProvider.unregisterListener(this)
        super.onStop()
    }

    // Me
    private fun doNext() {
        when {
            // The user is checked again on click, because the sign-in state may have changed after
            // the view was built; without a user, only a toast appears and nothing is deleted.
            FirebaseUserProvider.hasUser() -> FirebaseUserProvider.deleteFireBaseUser()
            else -> context?.run { Helper.showToast(getString(R.string.fragment_delete_firebase_user_logged_out)) }
        }
    }

    // IFirebaseUserListener
    override fun onDeleteUserSuccess(email: String) {
        if (isAdded) {
            val fm = parentFragmentManager
            // An existing success dialog is closed first, so only one with its tag remains.
            if (DeleteAccountSuccessDialogFragment.hasInstance(fm)) DeleteAccountSuccessDialogFragment.closeInstance(fm)
            DeleteAccountSuccessDialogFragment.show(email, fm)
        }
        // This runs even when the fragment is no longer added, so in that case the dialog closes
        // without showing the success dialog.
        dismissAllowingStateLoss()
    }

    override fun onDeleteUserFailed(email: String?, error: String, t: Throwable?) {
        // The dialog stays open, so the user can press OK again.
        Helper.showToast(error)
    }

    // Companion
    companion object {
        private const val TAG = "DeleteAccountDialogFragment"

        @JvmStatic
        fun newInstance() = DeleteAccountDialogFragment()

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? DeleteAccountDialogFragment)?.dismissAllowingStateLoss()
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
