package de.evlator.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view whose links (URL spans, e.g. `<a href="pit_privacy">` in a string resource) are
 * clickable. With an [OnURLClickListener] set, a tapped link goes to the listener instead of
 * being opened.
 */
open class TextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        interface OnURLClickListener {
            fun onURLClick(view: View, url: String)
        }
    }

    private var mOnURLClickListener: OnURLClickListener? = null

    fun setOnURLClickListener(listener: OnURLClickListener?) {
        mOnURLClickListener = listener
    }

    /**
     * Link spans are swapped for ones that ask the listener first. Also runs from the super
     * constructor, so it reads no field of this class.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        val links = (text as? Spanned)?.getSpans(0, text.length, URLSpan::class.java)
        if (links.isNullOrEmpty()) {
            super.setText(text, type)
            return
        }
        val linked = SpannableString(text)
        for (span in links) {
            if (span !is ListenerURLSpan) {
                linked.setSpan(ListenerURLSpan(span.url), linked.getSpanStart(span), linked.getSpanEnd(span), linked.getSpanFlags(span))
                linked.removeSpan(span)
            }
        }
        super.setText(linked, type)
        if (movementMethod !is LinkMovementMethod) {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private class ListenerURLSpan(url: String) : URLSpan(url) {
        override fun onClick(widget: View) {
            val listener = (widget as? TextView)?.mOnURLClickListener
            if (listener != null) {
                listener.onURLClick(widget, url)
            } else {
                super.onClick(widget)
            }
        }
    }
}
