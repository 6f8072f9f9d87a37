/*
 * Runs the account sign-up dialog: the user enters an e-mail address, a password twice and can
 * tick a newsletter box. Text watchers keep the send button's enabled state and the e-mail field's
 * colour in step with the input. The send button and the keyboard's send action both call
 * doCreateAccount, which checks the trimmed values again and starts the asynchronous creation
 * through FirebaseUserProvider. The outcome comes back through the listener callbacks, which are
 * registered from onStart until onStop. On success the dialog stores the newsletter choice,
 * replaces any open success dialog with a new one and dismisses itself.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.model.FirebaseUserProvider.IFirebaseUserListener
import de.evlator.ui.util.SoftInputUtil
import de.evlator.util.Helper
import de.evlator.util.SettingsHelper
import de.evlator.widget.EditText
import java.util.Date
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [CreateAccountDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CreateAccountDialogFragment : AbstractDialogFragment(), IFirebaseUserListener {

    /**
     * These fields stay null until onViewCreated finds the views, and stay null if a view is
     * missing or has another type; the checks then see null text and treat it as invalid.
     */
    private var inputEMail: EditText? = null
    private var inputPassword: EditText? = null
    private var inputPasswordRepeat: EditText? = null
    private var checkboxNewsletter: CheckBox? = null
    private var btnSend: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View>(R.id.input_email) as? EditText)?.also { inputEMail = it }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateInputEmailState(s)
                updateBtnState()
            }
        })

        (view.findViewById<View>(R.id.input_password) as? EditText)?.also { inputPassword = it }?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateBtnState()
            }
        })

        (view.findViewById<View>(R.id.input_password_repeat) as? EditText)?.also { inputPasswordRepeat = it }?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    updateBtnState()
                }
            })
            // Returns true for the send action even when validation fails, so the action is
            // consumed either way; the keyboard is hidden only when creation actually started.
            setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (doCreateAccount()) {
                        textView.let {
                            SoftInputUtil.clearFocus(it)
                            SoftInputUtil.hideSoftKeyboard(it)
                        }
                    }
                    true
                } else {
                    false
                }
            }
        }

        // The returned Boolean is ignored; on failure doCreateAccount has already shown a toast.
        view.findViewById<View>(R.id.btn_next)?.also { btnSend = it }?.setOnClickListener {
            doCreateAccount()
        }

        (view.findViewById<View>(R.id.newsletter_checkbox) as? CheckBox)?.let { checkboxNewsletter = it }

        view.findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.btn_debug_fill_01)?.let {
            it.visibility = View.GONE
        }

        view.findViewById<View>(R.id.btn_debug_fill_02)?.let {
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

        // Recomputes the button and the e-mail colour from the current field contents each time
        // the dialog resumes, whether or not any watcher has fired.
        updateBtnState()
        updateInputEmailState(inputEMail?.text)
    }

    /**
     * ist E-Mail-Adresse korrekt?
     *
     * @return true wenn korrekt, sonst false
     */
    private fun isValidEmailAddress(s: CharSequence?): Boolean {
        return s != null && !s.isBlank() && Patterns.EMAIL_ADDRESS.matcher(s).matches()
    }

    private fun isValidPassword(s: CharSequence?): Boolean {
        // The input needs at least five characters that are not line terminators, and it must not
        // be all whitespace. For example, "  abc " passes here because it is 6 characters long,
        // but doCreateAccount trims it to "abc" (3 characters) and rejects it.
        return s != null && Pattern.compile("^.{5,}\$").let { pattern -> s.trim().isNotEmpty() && pattern.matcher(s).matches() }
    }

    /**
     * Senden-Button-Status aktualisieren.
     */
    private fun updateBtnState() {
        val email = isValidEmailAddress(inputEMail?.text)
        val password = isValidPassword(inputPassword?.text)
        // Compares the untrimmed texts, so "abcde" and "abcde " disable the button even though
        // doCreateAccount would accept the pair after trimming.
        val passwordRepeat = TextUtils.equals(inputPassword?.text, inputPasswordRepeat?.text)

        // The button is enabled only when all three checks pass; for example, a valid address,
        // "secret" and "secret" enable it.
        btnSend?.isEnabled = (email && password && passwordRepeat)
    }

    /**
     * E-Mail-Feld farblich markieren, wenn die Adresse ungültig ist.
     */
    private fun updateInputEmailState(s: CharSequence?) {
        inputEMail?.let {
            // White is used for empty, blank or valid input, so a field that has not been filled
            // yet is not flagged; only non-blank invalid text gets the error colour.
            it.setTextColor(ResourcesCompat.getColor(it.resources,
                    if ((s == null || s.isBlank() || Patterns.EMAIL_ADDRESS.matcher(s).matches())) R.color.white else R.color.text_color_edit_text_error, null))
        }
    }

    /**
     * Account anlegen.
     *
     * @return true wenn Anlage gestartet, sonst false
     */
    private fun doCreateAccount(): Boolean {
        // The values are trimmed before checking, so this path (also reached through the
        // keyboard's send action) can differ from the button state computed on the untrimmed text.
        val email = inputEMail?.text?.trim().toString()
        val password = inputPassword?.text?.trim().toString()
        val passwordRepeat = inputPasswordRepeat?.text?.trim().toString()

        if (!isValidEmailAddress(email)) {
            context?.let { Helper.showToast(it.getString(R.string.fragment_login_error_invalid_email)) }
            return false
        }

        if (!isValidPassword(password)) {
            context?.let { Helper.showToast(it.getString(R.string.fragment_login_error_invalid_password)) }
            return false
        }

        if (password != passwordRepeat) {
            context?.let { Helper.showToast(it.getString(R.string.fragment_create_account_error_password_and_password_repeat_not_match)) }
            return false
        }

        // The request is asynchronous, so returning true means only that creation was started; the
        // result arrives in onCreateUserSuccess or onCreateUserFailed.
        FirebaseUserProvider.createUserWithEmailAndPassword(email, password)

        return true
    }

    /**
     * Account wurde angelegt.
     *
     * @param email E-Mail-Adresse
     */
    override fun onCreateUserSuccess(email: String) {
        // When the fragment is no longer attached, parentFragmentManager cannot be used, so the
        // dialog is only dismissed: no settings are saved and no success dialog is shown.
        if (!isAdded) {
            dismissAllowingStateLoss()
            return
        }

        // Saves the address and the current time in epoch milliseconds only when the checkbox
        // exists and is ticked.
        if (checkboxNewsletter?.isChecked ?: false) {
            SettingsHelper.msg_newsletter_mail = email
            SettingsHelper.msg_newsletter_date = Date().time
        }

        val fm = parentFragmentManager
        // Closes an existing success dialog first so that only one instance holds the tag.
        if (CreateAccountSuccessDialogFragment.hasInstance(fm)) {
            CreateAccountSuccessDialogFragment.closeInstance(fm)
        }
        CreateAccountSuccessDialogFragment.show(email, fm)

        dismissAllowingStateLoss()
    }

    /**
     * Account konnte bzw. wurde nicht angelegt.
     *
     * @param email E-Mail-Adresse
     * @param error Error
     * @param t [Throwable] oder `null`
     */
    override fun onCreateUserFailed(email: String, error: String, t: Throwable?) {
        // Shows the error only while a context is attached; the dialog stays open so the user can
        // try again.
        context?.let { Helper.showToast(error) }
    }

    private fun onDebugFill1Clicked() {

    }

    private fun onDebugFill2Clicked() {

    }

    companion object {
        /**
         * The tag is shared by show and both lookups. hasInstance matches any fragment with this
         * tag, while closeInstance dismisses it only if it is this type.
         */
        private const val TAG = "CreateAccountDialogFragment"

        @JvmStatic
        fun newInstance(): CreateAccountDialogFragment {
            return CreateAccountDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment is CreateAccountDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
