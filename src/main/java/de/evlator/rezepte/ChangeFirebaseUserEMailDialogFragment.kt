/*
 * A two-step dialog for changing the signed-in user's email address. The user first signs in again
 * with email and password, and only after that sign-in succeeds is the new-email form shown. Views
 * are looked up in onViewCreated and kept in nullable fields, and `state` decides which of the two
 * groups refreshUi shows. Input goes through doLogin or doNext to FirebaseUserProvider, and
 * results come back through the listener callbacks, which are registered in onStart and removed in
 * onStop. A successful email update opens the success dialog with the new address and dismisses
 * this one.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.ui.util.SoftInputUtil
import de.evlator.util.Helper
import de.evlator.util.Log
import de.evlator.widget.EditText
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

@Suppress("unused")
class ChangeFirebaseUserEMailDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {
	var inputEMail: EditText ? = null
	var btnOk: View ? = null
	var groupReAuth: View ? = null
	var groupEnterEmail: View ? = null
	var btnLoginReAuth: View ? = null
	var inputEmailReAuth: EditText ? = null
	var inputPasswordReAuth: EditText ? = null
	/**
	 * Holds one of the STATE_ constants. STATE_NONE becomes STATE_RE_AUTH on the first refreshUi,
	 * and only onSignInSuccess switches to STATE_ENTER_EMAIL, so a new instance starts with
	 * re-authentication.
	 */
	var state = STATE_NONE

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_change_firebase_user_email, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		(view.findViewById<View>(R.id.login_input_email) as? EditText) ?.also { editText ->
			inputEMail = editText

			editText.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,	after: Int) {}
				override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
				override fun afterTextChanged(s: Editable) {
					updateLoginBtnState()
				}
			})

			// The keyboard's send action does the same as the Next button. The keyboard is hidden
			// only when doNext accepted the input, but returning true consumes the action even
			// when the input was rejected.
			editText.setOnEditorActionListener {v, actionId, event ->
				if (EditorInfo.IME_ACTION_SEND == actionId) {
					if (doNext()) {
						SoftInputUtil.clearFocus(v)
						SoftInputUtil.hideSoftKeyboard(v)
					}
					true
				} else {
					false
				}
			}
		}

		view.findViewById<View>(R.id.btn_next) ?.also {
			btnOk = it

			it.setOnClickListener { doNext() }
		}

		view.findViewById<View>(R.id.btn_cancel) ?.also {
			it.setOnClickListener { dismissAllowingStateLoss() }
		}

		(view.findViewById<View>(R.id.login_input_email_re_auth) as? EditText) ?.also { editText ->
			inputEmailReAuth = editText

			editText.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,	after: Int) {}
				override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
				override fun afterTextChanged(s: Editable) {
					updateLoginBtnStateReAuth()
				}
			})
		}

		(view.findViewById<View>(R.id.login_input_password_re_auth) as? EditText) ?.also { editText ->
			inputPasswordReAuth = editText

			editText.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,	after: Int) {}
				override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
				override fun afterTextChanged(s: Editable) {
					updateLoginBtnStateReAuth()
				}
			})

			// Send on the password field submits the re-authentication form, just like the login
			// button.
			editText.setOnEditorActionListener {v, actionId, event ->
				if (EditorInfo.IME_ACTION_SEND == actionId) {
					if (doLogin()) {
						SoftInputUtil.clearFocus(v)
						SoftInputUtil.hideSoftKeyboard(v)
					}
					true
				} else {
					false
				}
			}

			// This button is looked up only inside the password-field block, so btnLoginReAuth
			// stays null when that field is missing.
			view.findViewById<View>(R.id.btn_log_in_re_auth) ?.also {
				btnLoginReAuth = it

				it.setOnClickListener { doLogin() }
			}
		}

		groupReAuth = view.findViewById(R.id.group_re_auth)
		groupEnterEmail = view.findViewById(R.id.group_enter_email)


		view.findViewById<View?>(R.id.btn_debug_fill_01) ?.also {
				it.visibility = View.GONE
		}
	}

	override fun onStart() {
		super.onStart()

		FirebaseUserProvider.registerListener(this)
	}

	override fun onStop() {
		FirebaseUserProvider.unregisterListener(this)

		super.onStop()
	}

	override fun onResume() {
		super.onResume()

		// Runs on every resume, so the visible group always matches `state`.
		refreshUi()
	}

	private fun refreshUi() {
		updateLoginBtnState()
		updateLoginBtnStateReAuth()

		if (STATE_NONE == state) {
			state = STATE_RE_AUTH
		}

		groupEnterEmail ?.also {
			it.visibility = if (STATE_ENTER_EMAIL == state) View.VISIBLE else View.GONE
		}

		groupReAuth ?.also {
			it.visibility = if (STATE_RE_AUTH == state) View.VISIBLE else View.GONE
		}
	}

	private fun isValidEmailAddress(email: CharSequence ?): Boolean {
		return !(null == email || email.isBlank()) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
	}

	private fun updateLoginBtnState() {
		btnOk ?.also {
			it.isEnabled = true
		}
	}

	/**
	 * Text turns red only when it is non-blank and does not match the email pattern, so an empty
	 * field stays white.
	 */
	private fun updateInputEmailState(editText: EditText ?, email: CharSequence ?) {
		editText ?.also {
			it.setTextColor(ResourcesCompat.getColor(it.resources,
				if (!(null == email || email.isBlank()) && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
					R.color.text_color_edit_text_error
				else
					R.color.white,
				null))
		}
	}

	/**
	 * Uses the same rule as the email check, with at least five characters required. For example,
	 * "abc" turns red, while "abcde" and "" stay white.
	 */
	private fun updateInputPasswordState(editText: EditText ?, password: CharSequence ?) {
		editText ?.also {
			it.setTextColor(ResourcesCompat.getColor(it.resources,
				if (!(null == password || password.isBlank()) && !Pattern.compile("^.{5,}$").matcher(password).matches())
					R.color.text_color_edit_text_error
				else
					R.color.white,
				null))
		}
	}

	private fun doNext(): Boolean {
		// The input is trimmed first. If the field is null, the null text becomes the string
		// "null", which fails the email check.
		val email = inputEMail ?.text ?.trim().toString()

		if (!isValidEmailAddress(email)) {
			updateInputEmailState(inputEMail, email)
			context ?.also {
				Helper.showToast(it.getString(R.string.fragment_login_error_invalid_email))
			}
			return false
		}

		// A true return only means the request was sent; the outcome arrives in
		// onUpdateEmailSuccess or onUpdateEmailFailed.
		FirebaseUserProvider.updateUserEmail(email)
		return true
	}

	private fun updateLoginBtnStateReAuth() {
		btnLoginReAuth ?.also {
			it.isEnabled = true
		}
	}

	private fun doLogin(): Boolean {
		val email = inputEmailReAuth?.text ?.trim().toString()
		val password = inputPasswordReAuth ?.text ?.trim().toString()

		// Both fields are colored before validation, so every invalid entry is marked, not just
		// the first one found.
		updateInputEmailState(inputEmailReAuth, email)
		updateInputPasswordState(inputPasswordReAuth, password)

		if (isValidEmailAddress(email) && isValidPassword(password)) {
			// The result comes back through onSignInSuccess or onSignInFailed.
			FirebaseUserProvider.signInUserWithEmailAndPassword(email, password)

			// close SoftInputWindow.
			SoftInputUtil.clearFocus(view)
			SoftInputUtil.hideSoftKeyboardRecursive(view)

			return true
		}

		return false
	}

	private fun isValidPassword(password: CharSequence ?): Boolean {
		// The regex requires at least five characters other than line breaks, and the trim check
		// rejects input that is all whitespace. For example, five spaces pass the regex but fail
		// the second test.
		return null != password && Pattern.compile("^.{5,}$").matcher(password).matches() && password.trim().isNotEmpty()
	}

	override fun onUpdateEmailSuccess(email: String) {
		if (isValidEmailAddress(email) && isAdded) {
			// Any earlier success dialog is closed first, so only one is ever shown.
			if (ChangeFirebaseUserEMailSuccessDialogFragment.hasInstance(parentFragmentManager))
				ChangeFirebaseUserEMailSuccessDialogFragment.closeInstance(parentFragmentManager)

			ChangeFirebaseUserEMailSuccessDialogFragment.show(email, parentFragmentManager)
		}

		// This dialog is dismissed even when the success dialog was skipped because the address
		// was invalid or the fragment was detached.
		dismissAllowingStateLoss()
	}

	override fun onUpdateEmailFailed(email: String, error: String, t: Throwable?) {
		Helper.showToast(error)
	}

	override fun onSignInSuccess(email: String) {
		// Switches from the re-authentication group to the new-email form.
		state = STATE_ENTER_EMAIL

		refreshUi()
	}

	override fun onSignInFailed(email: String, error: String, t: Throwable?) {
		// A failed sign-in marks both fields red and stays in the re-authentication step.
		Log.e("SignIn", "SignInFailed with email = $email, error = $error, t = ${t ?.message}")

		inputEmailReAuth ?.also {
			it.setTextColor(ResourcesCompat.getColor(it.resources, R.color.text_color_edit_text_error, null))
		}

		inputPasswordReAuth ?.also {
			it.setTextColor(ResourcesCompat.getColor(it.resources, R.color.text_color_edit_text_error, null))
		}
	}

	private fun onDebugFill1Clicked() {
		 inputEMail ?.setText("test.user@mail.example")
	}

	companion object {
		/**
		 * The fragment tag that hasInstance, show and closeInstance use to find the single
		 * instance.
		 */
		private const val TAG = "ChangeFirebaseUserEMailDialogFragment"

		private const val STATE_NONE = 0
		private const val STATE_RE_AUTH = 1
		private const val STATE_ENTER_EMAIL = 2

		@JvmStatic
		fun hasInstance(fragmentManager: FragmentManager): Boolean {
			// True for any fragment stored under this tag, whatever its type.
			return fragmentManager.findFragmentByTag(TAG) != null
		}

		@JvmStatic
		fun newInstance(): ChangeFirebaseUserEMailDialogFragment {
			return ChangeFirebaseUserEMailDialogFragment()
		}

		@JvmStatic
		fun show(fragmentManager: FragmentManager) {
			newInstance().show(fragmentManager, TAG)
		}

		/**
		 * Dismisses only when the fragment stored under the tag is actually this dialog.
		 */
		@JvmStatic
		fun closeInstance(fragmentManager: FragmentManager) {
			(fragmentManager.findFragmentByTag(TAG) as? ChangeFirebaseUserEMailDialogFragment) ?.also { instance ->
				instance.dismissAllowingStateLoss()
			}
		}
	}
}
