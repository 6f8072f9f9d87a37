/*
 * A confirmation dialog that shows the new email address and closes when OK is tapped. newInstance
 * puts the address into the fragment's arguments bundle, which onViewCreated reads back. The
 * companion functions find, show and close the dialog by a fixed tag, which lets callers replace
 * an existing instance instead of stacking a second one.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.widget.TextView
import kotlin.jvm.JvmStatic

@Suppress("unused")
class ChangeFirebaseUserEMailSuccessDialogFragment : AbstractDialogFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_change_firebase_user_email_success, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// append user email
		(view.findViewById<View>(R.id.text_email) as? TextView) ?.also {
			// If the arguments or the email entry are missing, a fixed fallback text is shown
			// instead.
			val email = arguments?.getString(ARG_EMAIL) ?: "unbekannt"
			it.text = email
		}

		// set on click listener
		view.findViewById<View>(R.id.btn_ok) ?.also {
			it.setOnClickListener { dismissAllowingStateLoss() }
		}

	}

	companion object {
		private const val TAG = "ChangeFirebaseUserEMailSuccessDialogFragment"

		private const val ARG_EMAIL = "a"

		@JvmStatic
		fun hasInstance(fragmentManager: FragmentManager): Boolean {
			return fragmentManager.findFragmentByTag(TAG) != null
		}

		@JvmStatic
		fun newInstance(email: String): ChangeFirebaseUserEMailSuccessDialogFragment {
			return ChangeFirebaseUserEMailSuccessDialogFragment().apply {
				// Storing the address in the arguments keeps it available when the fragment
				// manager recreates the dialog.
				arguments = Bundle().apply {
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
			(fragmentManager.findFragmentByTag(TAG) as? ChangeFirebaseUserEMailSuccessDialogFragment) ?.also { instance ->
				instance.dismissAllowingStateLoss()
			}
		}


	}

}
