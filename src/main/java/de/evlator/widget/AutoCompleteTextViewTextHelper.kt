package de.evlator.widget

import android.util.AttributeSet

internal class AutoCompleteTextViewTextHelper(
    private val view: AutoCompleteTextView,
    set: AttributeSet?,
    i: Int
) : TextHelper(
    view, set, i
) {
    /**
     * Puts the translated sequence straight into the view. The plain string form is not used.
     */
    override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
        view.setText(translationSequence)
    }
}
