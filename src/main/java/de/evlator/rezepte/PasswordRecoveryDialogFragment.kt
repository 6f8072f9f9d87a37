/*
 * Shows a dialog that asks for an email address and requests a password reset for it through
 * FirebaseUserProvider. The fragment registers as that provider's listener in onStart and
 * unregisters in onStop, so the result callbacks reach it only while it is started. The Next
 * button checks the trimmed input against Patterns.EMAIL_ADDRESS; an invalid address is colored as
 * an error and a toast is shown, while a valid one is sent off. On success, any existing success
 * dialog is closed and a new one is shown before this dialog dismisses itself; on failure the
 * error text is shown as a toast.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.Helper
import de.evlator.widget.EditText

class PasswordRecoveryDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {

	//region AbstractFragment implementation ==============================================================================================================================================

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Uses the same dialog style as the recipe rating dialog.
		setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_password_recovery, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// find input's
		(view.findViewById<View?>(R.id.login_input_email) as? EditText)?.also {
			inputEMail = it

			// add change listener to update login button
			it.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

				override fun afterTextChanged(s: Editable?) {
					updateLoginBtnState()
				}
			})
		}

		// adjust clicks
		view.findViewById<View?>(R.id.btn_cancel)?.also {
			it.setOnClickListener { dismissAllowingStateLoss() }
		}

		view.findViewById<View?>(R.id.btn_next)?.also {
			btnLogin = it

			it.setOnClickListener { doNext() }
		}

		view.findViewById<View?>(R.id.btn_debug_fill_01)?.also {
			it.visibility = View.GONE
		}
	}

	private fun onDebugFill1Clicked() {

	}

	//endregion

	//region Lifecycle ====================================================================================================================================================================

	override fun onStart() {
		super.onStart()

		FirebaseUserProvider.registerListener(this)
	}

	override fun onStop() {
		// Unregisters before super.onStop, so no provider callback arrives once the dialog stops.
		FirebaseUserProvider.unregisterListener(this)

		super.onStop()
	}

	override fun onResume() {
		super.onResume()

		updateLoginBtnState()
	}

	//endregion

	//region Variable's ===================================================================================================================================================================

	var inputEMail: EditText? = null
	var btnLogin: View? = null

	//endregion

	//region Methods ======================================================================================================================================================================

	private fun isValidEmailAddress(s: CharSequence?): Boolean {
		return (s != null) && s.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(s).matches()
	}

	private fun updateLoginBtnState() {
		btnLogin?.isEnabled = true
	}

	private fun updateInputEmailState(eMail: CharSequence?) {
		inputEMail?.also {
			// Empty input stays white, so the error color marks only non-empty text that fails the
			// pattern, such as "abc".
			val colorId = if ((eMail.isNullOrBlank()) || Patterns.EMAIL_ADDRESS.matcher(eMail).matches()) R.color.white else R.color.text_color_edit_text_error
			it.setTextColor(ResourcesCompat.getColor(it.resources, colorId, null))
		}
	}

	private fun doNext() {
		// check if mail is valid
		val eMail = inputEMail?.text?.trim().toString()
		if (!isValidEmailAddress(eMail)) {
			// mark mail as error
			updateInputEmailState(eMail)
			context?.also { Helper.showToast(it.getString(R.string.fragment_login_error_invalid_email)) }
			return
		}

		FirebaseUserProvider.requestPasswordReset(eMail)
	}

	//endregion

	//region IFirebaseUserListener implementation =========================================================================================================================================

	override fun onSendPasswordRecoveryEmailSuccess(email: String) {
		// isAdded is checked first because parentFragmentManager throws when the fragment is not
		// attached.
		if (isValidEmailAddress(email) && isAdded) {
			parentFragmentManager.let {
				// close possibly existing old dialog
				if (PasswordRecoverySuccessDialogFragment.hasInstance(it)) {
					PasswordRecoverySuccessDialogFragment.closeInstance(it)
				}

				// show dialog now
				PasswordRecoverySuccessDialogFragment.show(email, it)
			}
		}

		// Dismisses whether or not the success dialog was shown, for example when the returned
		// address fails validation.
		dismissAllowingStateLoss()
	}

	override fun onSendPasswordRecoveryEmailFailed(email: String, error: String, ex: Throwable?) {
		// The dialog stays open after a failure, so the user can correct the address and try
		// again.
		Helper.showToast(error)
	}

	//endregion

	companion object {
		private const val TAG = "PasswordRecoveryDialogFragment"

		@JvmStatic
		fun newInstance(): PasswordRecoveryDialogFragment {
			return PasswordRecoveryDialogFragment()
		}

		@JvmStatic
		fun show(fragmentManager: FragmentManager) {
			newInstance().also{
				// The TAG is what hasInstance and closeInstance look up.
				it.show(fragmentManager, TAG)
			}
		}

		@JvmStatic
		fun closeInstance(fragmentManager: FragmentManager) {
			// search the dialog instance and close it
			fragmentManager.findFragmentByTag(TAG).also { frag ->
				if (frag is PasswordRecoveryDialogFragment) {
					// The type check means a fragment of another type registered under the same
					// tag is left open.
					frag.dismissAllowingStateLoss()
				}
			}
		}

		@JvmStatic
		fun hasInstance(fragmentManager: FragmentManager): Boolean {
			// True for any fragment under this tag, whatever its type.
			return fragmentManager.findFragmentByTag(TAG) != null
		}
	}

}
