/*
 * Shows a confirmation after a successful sign-in, giving the current user's email, and closes
 * when OK is pressed. LoginDialogFragment opens it from onSignInSuccess, after checking
 * hasInstance so only one is shown. The companion helpers use the same fixed-tag pattern: show
 * adds it under the tag, while closeInstance and hasInstance look it up.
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

class LoginSuccessfulDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_successful, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View?>(R.id.text_valid_email_email) as? TextView)?.also { output ->
            val identity = FirebaseUserProvider.currentUser
            // The user is read once, when the view is created. With no current user or no email,
            // the fixed fallback text is shown.
            val emailAddress = identity?.email ?: "unbekannt"

            output.text = emailAddress
        }

        // No result is passed back, and OK only closes the dialog.
        view.findViewById<View?>(R.id.btn_ok)?.also { btnOk ->
            btnOk.setOnClickListener { dismissAllowingStateLoss() }
        }
    }

    companion object {
        /**
         * Used by show, closeInstance and hasInstance to find this dialog.
         */
        private const val TAG = "LoginSuccessfulDialogFragment"

        @JvmStatic
        fun newInstance(): LoginSuccessfulDialogFragment {
            return LoginSuccessfulDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val fragment = newInstance()

            fragment.show(fragmentManager, this.TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            // Only a fragment of this class is dismissed, and a missing one is ignored.
            val fragment = fragmentManager.findFragmentByTag(this.TAG)

            if (fragment is LoginSuccessfulDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }

        /**
         * Checks only the tag, so any fragment registered under it counts as an instance.
         */
        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean =
            fragmentManager.findFragmentByTag(this.TAG) != null
    }
}
