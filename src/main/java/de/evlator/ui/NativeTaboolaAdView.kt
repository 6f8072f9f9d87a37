/*
 * Shows one Taboola native ad inside a ConstraintLayout. Once inflation finishes, it looks up its
 * child views and attaches a click listener to the interaction view. setAdData then fills the
 * title, body text and thumbnail from the data, and skips values that have not changed. The stored
 * ad data is shared between setAdData and the click listener, so a click that comes before any
 * data is set does nothing.
 */
package de.evlator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.evlator.ads.taboola.ITaboolaAdView
import de.evlator.ads.taboola.TaboolaAdData
import de.evlator.rezeptebase.R
import de.evlator.ui.util.FakeBoldSpan
import de.evlator.util.Log

class NativeTaboolaAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), ITaboolaAdView {

    private var aData: TaboolaAdData? = null
    private var aViewTitle: TextView? = null
    private var aViewSource: TextView? = null
    private var aViewImage: ImageView? = null
    private var aTaboolaIcon: View? = null
    private var aDisclosureIcon: ImageView? = null
    private var aImageUrl: String? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // clickListener is a property initialized during construction, so it already exists when
        // inflation finishes.
        findViewById<View>(R.id.ad_interaction)?.setOnClickListener(clickListener)

        aViewTitle = findViewById<View>(R.id.ad_title) as? TextView
        aViewSource = findViewById<View>(R.id.ad_source) as? TextView
        aViewImage = findViewById<View>(R.id.ad_image) as? ImageView
        aDisclosureIcon = findViewById<View>(R.id.ad_disclosure_icon) as? ImageView
        aTaboolaIcon = findViewById(R.id.taboola_logo)
    }

    override fun setAdData(data: TaboolaAdData) {
        aData = data

        val viewTitle = aViewTitle
        // The title is only rebuilt when the shown text differs from the new title.
        if (viewTitle != null && viewTitle.text != aData?.title) {
            val spanText = SpannableStringBuilder(aData?.title)
            // When the uiVersionEatClub boolean resource is true, FakeBoldSpan covers the whole
            // title.
            if (viewTitle.resources.getBoolean(R.bool.uiVersionEatClub)) {
                val span = FakeBoldSpan()
                spanText.setSpan(span, 0, spanText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            viewTitle.text = spanText
        }

        val viewSource = aViewSource
        if (viewSource != null && viewSource.text != aData?.body) {
            viewSource.text = aData?.body
        }

        val picasso = Picasso.get()
        val viewImage = aViewImage
        if (viewImage != null) {
            val thumbnail = aData?.thumbnailUrl
            // aImageUrl remembers the last URL handed to Picasso, so binding the same thumbnail
            // again does not reload it.
            if (aImageUrl != thumbnail) {
                picasso.load(thumbnail).noFade().into(viewImage)
            }
            aImageUrl = thumbnail
        }
    }

    override fun destroyAd() {
        // Nothing to do here
    }

    private val clickListener = OnClickListener {
        aData?.let { data ->
            val actionUrl = data.onClickUrl
            try {
                // A null or blank click URL makes the click do nothing.
                if (!actionUrl.isNullOrBlank()) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                    // Tagging the intent with this app's package lets the browser reuse the same
                    // window for this app.
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
                    context.startActivity(i)
                }
            } catch (ex: Exception) {
                Log.e("AdsFactory", ex.message)
            }
        }
    }
}
