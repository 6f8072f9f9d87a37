/*
 * Shows a confirmation dialog with the address of the newly created account. The address travels
 * in the argument bundle set by newInstance and is read back in onViewCreated. The OK button
 * dismisses the dialog. The companion shows the dialog under a fixed tag and finds or closes it by
 * that tag.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider.IFirebaseUserListener
import de.evlator.widget.TextView
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [CreateAccountSuccessDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CreateAccountSuccessDialogFragment : AbstractDialogFragment(), IFirebaseUserListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_account_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View>(R.id.text_email) as? TextView)?.let {
            // Falls back to a fixed placeholder text when the arguments or the address key are
            // absent.
            val email = arguments?.getString(ARG_EMAIL) ?: "unbekannt"
            it.setText(email)
        }

        view.findViewById<View>(R.id.btn_ok)?.setOnClickListener {
            doOk()
        }
    }

    private fun doOk() {
        dismissAllowingStateLoss()
    }

    companion object {
        private const val TAG = "CreateAccountSuccessDialogFragment"
        /**
         * This is the key for the address in the fragment arguments, which the fragment framework
         * keeps when it recreates the dialog.
         */
        private const val ARG_EMAIL = "a"

        @JvmStatic
        fun newInstance(email: String): CreateAccountSuccessDialogFragment {
            // The address goes into the arguments rather than a field, so it is still available
            // after the fragment is recreated.
            return CreateAccountSuccessDialogFragment()
                    .apply {
                        arguments = Bundle()
                                .apply {
                                    putString(ARG_EMAIL, email)
                                }
                    }
        }

        @JvmStatic
        fun show(email: String, fragmentManager: FragmentManager) {
            newInstance(email).show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            // Dismisses the fragment only if the one found under the tag has this type; otherwise
            // nothing happens.
            if (fragment is CreateAccountSuccessDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            // Returns true for any fragment registered under this tag, whatever its type.
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
