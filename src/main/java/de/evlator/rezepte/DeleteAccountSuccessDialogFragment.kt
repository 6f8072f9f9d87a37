/*
 * Tells the user which e-mail's account was deleted and offers to close or to open the account
 * creation dialog. The e-mail travels in the fragment arguments set by newInstance, so the
 * fragment framework restores it on recreation. show, closeInstance and hasInstance all work
 * through one tag per fragment manager.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.widget.TextView

/**
 * Landet beim Löschen des "firebase" Accounts...
 */
class DeleteAccountSuccessDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {
    // Init
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_delete_account_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // View's
        (view.findViewById<View>(R.id.text_email) as? TextView)?.text = arguments?.getString(ARG_EMAIL) ?: "unbekannt"
        view.findViewById<View>(R.id.btn_ok)?.setOnClickListener { doOk() }
        // The create-account button is optional in the layout; without it, only OK is wired.
        view.findViewById<View>(R.id.btn_create_account)?.run { setOnClickListener { doCreateAccount() } }
    }

    // UI
    private fun doOk() {
        dismissAllowingStateLoss()
    }

    private fun doCreateAccount() {
        if (isAdded) {
            val fm = parentFragmentManager
            // A create-account dialog is added only when none is present, and this dialog then
            // closes in either case.
            if (!CreateAccountDialogFragment.hasInstance(fm)) CreateAccountDialogFragment.show(fm)
        }
        dismissAllowingStateLoss()
    }

    // Companion
    companion object {
        /**
         * Bundle key for the e-mail; only newInstance writes it and onViewCreated reads it.
         */
        private const val ARG_EMAIL = "a"
        private const val TAG = "DeleteAccountSuccessDialogFragment"

        @JvmStatic
        fun newInstance(email: String) = DeleteAccountSuccessDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_EMAIL, email)
            }
        }

        @JvmStatic
        fun show(email: String, fragmentManager: FragmentManager) {
            newInstance(email).show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? DeleteAccountSuccessDialogFragment)?.dismissAllowingStateLoss()
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            // Matches any fragment with this tag, even one of another class, unlike closeInstance,
            // which casts before dismissing.
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
