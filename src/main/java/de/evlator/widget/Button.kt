/*
 * A Material button that implements Translatable by handing the translation key and resource to a
 * TextHelper, whose callback writes the translated text back through setText. The helper is also
 * fed the draw, measure, drawable-state and attach/detach callbacks, always after the superclass
 * except for onPreMeasure. setText drops calls whose content equals the current text, so
 * reapplying the same translation changes nothing.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.R
import com.google.android.material.button.MaterialButton
import de.evlator.translation.Translatable

open class Button @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.materialButtonStyle) : MaterialButton(context, attrs, defStyleAttr), Translatable {
    /**
     * Last text passed on to super.setText; setText compares new text against it.
     */
    private var mTextOriginal: CharSequence
    private val mTextHelper: TextHelper?

    init {
        mTextOriginal = getText()
        mTextHelper = object : TextHelper(this, attrs, defStyleAttr) {
            override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
                setText(translationSequence)
            }
        }
    }

    override fun getTranslationKey(): String? {
        return mTextHelper?.getTranslationKey()
    }

    override fun setTranslationKey(value: String?) {
        mTextHelper?.setTranslationKey(value)
    }

    override fun getTranslationRes(): Int {
        // Reports 0 when there is no helper.
        return mTextHelper?.getTranslationRes() ?: 0
    }

    override fun setTranslationRes(value: Int) {
        mTextHelper?.setTranslationRes(value)
    }

    override fun setTranslation(translationKey: String?, translationRes: Int) {
        mTextHelper?.setTranslation(translationKey, translationRes)
    }

    /**
     * Null is treated as an empty string. For example, setting "OK" and then "OK" again makes the
     * second call return early without touching the view.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        var text = text
        if (text == null) {
            text = ""
        }
        if (text.contentEquals(mTextOriginal)) {
            return
        }
        mTextOriginal = text
        super.setText(text, type)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mTextHelper?.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The helper sees the measure specs before the superclass measures, and runs again once
        // measuring is done.
        mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mTextHelper?.onPostMeasure()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTextHelper?.onDetachedFromWindow()
    }
}
