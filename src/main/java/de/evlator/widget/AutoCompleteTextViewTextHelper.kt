/*
 * Connects a TextHelper to an AutoCompleteTextView, so each translated text the helper resolves is
 * written into the view through setText.
 */
package de.evlator.widget

import android.util.AttributeSet

internal class AutoCompleteTextViewTextHelper(
    private val view: AutoCompleteTextView,
    attrs: AttributeSet?,
    defStyle: Int
) : TextHelper(
    view, attrs, defStyle
) {
    override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
        view.setText(translationSequence)
    }
}
