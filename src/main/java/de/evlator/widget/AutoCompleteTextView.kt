/*
 * Auto-complete text view that forwards its translation getters and setters, and its draw, measure
 * and attach hooks, to a TextHelper. The helper looks up the translated text and applies it when
 * the view is attached or when the key or resource changes.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import de.evlator.translation.Translatable

/**
 * Auto-complete text view whose text can come from a translation key or resource, like [Button].
 */
open class AutoCompleteTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.autoCompleteTextViewStyle) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr), Translatable {
    // Nullable: the super constructor already calls some of the hooks below.
    private val mTextHelper: TextHelper? = AutoCompleteTextViewTextHelper(this, attrs, defStyleAttr)

    override fun getTranslationKey(): String? = mTextHelper?.getTranslationKey()

    override fun setTranslationKey(value: String?) {
        mTextHelper?.setTranslationKey(value)
    }

    /**
     * Reports 0, meaning no resource, while the helper is still unset during construction.
     */
    override fun getTranslationRes(): Int = mTextHelper?.getTranslationRes() ?: 0

    override fun setTranslationRes(value: Int) {
        mTextHelper?.setTranslationRes(value)
    }

    /**
     * Key and resource are set in one call, so the helper applies the text once rather than once
     * per setter.
     */
    override fun setTranslation(translationKey: String?, translationRes: Int) {
        mTextHelper?.setTranslation(translationKey, translationRes)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mTextHelper?.onDraw(canvas)
    }

    /**
     * The helper is called on both sides of the super measure: it gets the specs before it and a
     * call after it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mTextHelper?.onPostMeasure()
    }

    /**
     * The super call runs first, then TextHelper applies the translation, so text set from XML is
     * replaced once the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTextHelper?.onDetachedFromWindow()
    }
}
