/*
 * Renders spanned text in synthetic bold, set for both measuring and drawing so measured widths
 * match the drawn text.
 */
package de.evlator.ui.util

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class FakeBoldSpan : MetricAffectingSpan() {
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.isFakeBoldText = true;
    }

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isFakeBoldText = true;
    }
}
