/*
 * Shows a login dialog that checks an email address and password locally and, only when both pass,
 * hands them to FirebaseUserProvider to sign in. The result comes back through the listener
 * callbacks, which are only registered between onStart and onStop. On success the dialog opens
 * LoginSuccessfulDialogFragment and closes itself. On failure it stays open and colours both
 * fields as errors. The lost-password and create-account links also replace this dialog with
 * another one, and the companion helpers find the dialog in a FragmentManager by one fixed tag.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.iol.IOLSession
import de.evlator.model.FirebaseUserProvider
import de.evlator.ui.util.SoftInputUtil
import de.evlator.widget.EditText
import java.util.regex.Pattern

class LoginDialogFragment : AbstractDialogFragment(), FirebaseUserProvider.IFirebaseUserListener {

    /**
     * Set in onViewCreated only when the view with that id really is this EditText type, otherwise
     * it stays null, so every use goes through a safe call.
     */
    var inputEMail: EditText? = null
    var inputPassword: EditText? = null
    var btnLogin: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        (layout.findViewById<View?>(R.id.login_input_email) as? EditText)?.also {
            inputEMail = it
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // nothing to do
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // nothing to do
                }
                // Every finished edit refreshes the login button, so its state follows the text.
                override fun afterTextChanged(s: Editable) {
                    updateLoginBtnState()
                }
            })
        }

        (layout.findViewById<View?>(R.id.login_input_password) as? EditText)?.also {
            inputPassword = it
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // nothing to do
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // nothing to do
                }
                override fun afterTextChanged(s: Editable) {
                    updateLoginBtnState()
                }
            })
            // The keyboard is hidden only when doLogin accepted the input, so invalid input leaves
            // focus in the field for correction. The send action is consumed either way, and any
            // other action returns false so the default handling still runs.
            it.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (doLogin()) {
                        SoftInputUtil.clearFocus(v)
                        SoftInputUtil.hideSoftKeyboard(v)
                    }
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }

        layout.findViewById<View?>(R.id.text_question_lost_password)?.also {
            it.setOnClickListener { doLostPassword() }
        }

        layout.findViewById<View?>(R.id.btn_log_in)?.also {
            btnLogin = it
            it.setOnClickListener { doLogin() }
        }

        layout.findViewById<View?>(R.id.btn_create_account)?.also {
            it.setOnClickListener { doCreateAccount() }
        }

        layout.findViewById<View?>(R.id.btn_debug_fill_01)?.visibility = View.GONE
        layout.findViewById<View?>(R.id.btn_debug_fill_02)?.visibility = View.GONE
        layout.findViewById<View?>(R.id.btn_debug_fill_03)?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()

        // Registering here and unregistering in onStop limits sign-in callbacks to the time the
        // dialog is started.
        FirebaseUserProvider.registerListener(this)
    }

    override fun onStop() {
        FirebaseUserProvider.unregisterListener(this)

        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume as well as after each text change.
        updateLoginBtnState()
    }

    /**
     * An address is valid only when it is not blank and the whole text matches
     * Patterns.EMAIL_ADDRESS.
     */
    private fun isValidEmailAddress(emailAddress: CharSequence?): Boolean {
        val mailPattern = Patterns.EMAIL_ADDRESS
        return emailAddress != null && !emailAddress.isNullOrBlank() && mailPattern.matcher(emailAddress).matches()
    }

    /**
     * The full text must have at least five characters, and '.' matches no line terminator.
     * doLogin passes already-trimmed text, so "abcde" passes, while " abcd " becomes "abcd" and
     * fails.
     */
    private fun isValidPassword(password: CharSequence?): Boolean {
        val passwordPattern = Pattern.compile("^.{5,}$")
        return password != null && password.trim().isNotEmpty() && passwordPattern.matcher(password).matches()
    }

    private fun updateLoginBtnState() {
        btnLogin?.isEnabled = true
    }

    // blank input keeps the normal color, only non-blank invalid input is marked
    private fun updateInputEmailState(emailAddress: CharSequence?) {
        inputEMail?.also {
            // Runs on every doLogin call, so a field that was corrected goes back to white on the
            // next attempt.
            it.setTextColor(ResourcesCompat.getColor(it.resources, if (!emailAddress.isNullOrBlank() && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) R.color.text_color_edit_text_error else R.color.white, null))
        }
    }

    private fun updateInputPasswordState(password: CharSequence?) {
        inputPassword?.also {
            // This uses the same five-character rule as isValidPassword, but blank text stays
            // white, so "abc" turns red and "" does not.
            val passwordPattern = Pattern.compile("^.{5,}$")
            it.setTextColor(ResourcesCompat.getColor(it.resources, if (!password.isNullOrBlank() && !passwordPattern.matcher(password).matches()) R.color.text_color_edit_text_error else R.color.white, null))
        }
    }

    /**
     * Returns true only when both inputs pass and sign-in was requested. The sign-in outcome
     * arrives through onSignInSuccess or onSignInFailed, not through this return value.
     */
    private fun doLogin(): Boolean {
        // Trimming first means surrounding spaces are neither judged nor sent to sign-in.
        val emailAddress = inputEMail?.text?.trim().toString()
        val password = inputPassword?.text?.trim().toString()

        // The fields are coloured before the validity check, so they are marked even when the
        // method returns false.
        updateInputEmailState(emailAddress)
        updateInputPasswordState(password)

        if (!isValidEmailAddress(emailAddress) || !isValidPassword(password)) {
            return false
        }

        FirebaseUserProvider.signInUserWithEmailAndPassword(emailAddress, password)

        return true
    }

    /**
     * When the fragment is attached, this opens the recovery dialog unless one with its tag
     * already exists, which prevents duplicates. This dialog is dismissed in every case, and the
     * state-loss variant also works after state has been saved.
     */
    private fun doLostPassword() {
        if (isAdded) {
            val fragmentManager = getParentFragmentManager()

            if (!PasswordRecoveryDialogFragment.hasInstance(fragmentManager)) {
                PasswordRecoveryDialogFragment.show(fragmentManager)
            }
        }
        dismissAllowingStateLoss()
    }

    /**
     * Follows the same pattern as doLostPassword, but with the create-account dialog.
     */
    private fun doCreateAccount() {
        if (isAdded) {
            val fragmentManager = getParentFragmentManager()

            if (!CreateAccountDialogFragment.hasInstance(fragmentManager)) {
                CreateAccountDialogFragment.show(fragmentManager)
            }
        }
        dismissAllowingStateLoss()
    }

    private fun onDebugFill1Clicked() {
    }

    private fun onDebugFill2Clicked() {
    }

    private fun onDebugFill3Clicked() {
    }

    /**
     * The hasInstance check keeps a repeated success callback from stacking a second confirmation
     * dialog.
     */
    override fun onSignInSuccess(email: String) {
        IOLSession.logEventLoginSucceeded()

        if (isAdded) {
            val fragmentManager = getParentFragmentManager()

            if (!LoginSuccessfulDialogFragment.hasInstance(fragmentManager)) {
                LoginSuccessfulDialogFragment.show(fragmentManager)
            }
        }
        dismissAllowingStateLoss()
    }

    /**
     * Both fields are marked whichever one was wrong, and the dialog stays open. The colours are
     * recomputed from the rules on the next doLogin.
     */
    override fun onSignInFailed(email: String, error: String, t: Throwable?) {
        IOLSession.logEventLoginFailed()

        // mark input fields as invalid
        inputEMail?.also {
            it.setTextColor(ResourcesCompat.getColor(it.resources, R.color.text_color_edit_text_error, null))
        }
        inputPassword?.also {
            it.setTextColor(ResourcesCompat.getColor(it.resources, R.color.text_color_edit_text_error, null))
        }
    }

    companion object {
        /**
         * The tag shared by show, closeInstance and hasInstance to look up this dialog.
         */
        private const val TAG = "LoginDialogFragment"

        @JvmStatic
        fun newInstance(): LoginDialogFragment {
            return LoginDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val fragment = newInstance()

            fragment.show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            // The type check makes sure only this dialog class is dismissed, even if another
            // fragment uses the same tag.
            val fragment = fragmentManager.findFragmentByTag(TAG)

            if (fragment is LoginDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }

        /**
         * Checks only the tag, so any fragment registered under it counts.
         */
        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean =
            fragmentManager.findFragmentByTag(TAG) != null
    }
}
