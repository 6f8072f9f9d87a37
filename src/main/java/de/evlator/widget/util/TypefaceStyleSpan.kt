package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets the weight and slant of the text's typeface, and optionally underlines it. The weight
 * follows the system's bold-text setting (font weight adjustment), as the text views do.
 */
class TypefaceStyleSpan(context: Context, weight: Int, private val italic: Boolean, private val underline: Boolean) : MetricAffectingSpan() {

    private val weight: Int

    init {
        var w = weight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val adjustment = context.resources.configuration.fontWeightAdjustment
            if (adjustment != android.content.res.Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED) {
                w += adjustment
            }
        }
        this.weight = w.coerceIn(1, 1000)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.typeface = Typeface.create(textPaint.typeface ?: Typeface.DEFAULT, weight, italic)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        updateMeasureState(textPaint)
        if (underline) {
            textPaint.isUnderlineText = true
        }
    }
}
