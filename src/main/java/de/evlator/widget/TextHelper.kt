package de.evlator.widget

import android.graphics.Canvas
import android.util.AttributeSet
import de.evlator.translation.Translatable
import de.evlator.widgets.R

/**
 * Looks up the translated text of a text view and hands it to [updateTranslation]. The key (a
 * string resource name, XML attribute `translationKey`) wins; the resource (`translationRes`) is
 * used when there is no key or no string of that name. Without either the view keeps its text.
 *
 * The view forwards its hooks here. The text is applied when the view is attached and whenever key
 * or resource change, not from the constructor: the view is not fully built there yet.
 */
abstract class TextHelper(private val textView: android.widget.TextView, attrs: AttributeSet?, defStyle: Int) : Translatable {

    private var mTranslationKey: String? = null
    private var mTranslationRes = 0

    init {
        val a = textView.context.obtainStyledAttributes(attrs, R.styleable.TextHelper, defStyle, 0)
        mTranslationKey = a.getString(R.styleable.TextHelper_translationKey)
        mTranslationRes = a.getResourceId(R.styleable.TextHelper_translationRes, 0)
        a.recycle()
    }

    abstract fun updateTranslation(translationSequence: CharSequence?, translationString: String?)

    override fun getTranslationKey(): String? = mTranslationKey

    override fun setTranslationKey(value: String?) {
        setTranslation(value, mTranslationRes)
    }

    override fun getTranslationRes(): Int = mTranslationRes

    override fun setTranslationRes(value: Int) {
        setTranslation(mTranslationKey, value)
    }

    override fun setTranslation(translationKey: String?, translationRes: Int) {
        mTranslationKey = translationKey
        mTranslationRes = translationRes
        applyTranslation()
    }

    private fun applyTranslation() {
        val resources = textView.resources
        var id = if (mTranslationKey.isNullOrEmpty()) 0 else resources.getIdentifier(mTranslationKey, "string", textView.context.packageName)
        if (id == 0) {
            id = mTranslationRes
        }
        if (id != 0) {
            val text = resources.getText(id)
            updateTranslation(text, text.toString())
        }
    }

    open fun drawableStateChanged() {}

    open fun onDraw(canvas: Canvas) {}

    open fun onPreMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {}

    open fun onPostMeasure() {}

    /**
     * Applies the translation, so a view built from XML shows the translated text.
     */
    open fun onAttachedToWindow() {
        applyTranslation()
    }

    open fun onDetachedFromWindow() {}
}
