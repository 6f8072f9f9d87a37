package de.evlator.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.Picasso
import de.evlator.ads.google.GamNativeAdData
import de.evlator.ads.google.IGamNativeAdView
import de.evlator.rezeptebase.R

/**
 * Root (id gam_native_ad_root) of the Google native ad layouts: shows the headline, body, image and
 * call to action of the loaded ad, and the AdChoices mark when the ad brings one.
 */
class NativeGamAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), IGamNativeAdView {

    private var aViewTitle: TextView? = null
    private var aViewBody: TextView? = null
    private var aViewImage: ImageView? = null
    private var aViewCallToAction: TextView? = null
    private var aViewDisclosure: View? = null
    private var aImageUrl: String? = null
    private var aImagePlaceholder: Drawable? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        aViewTitle = findViewById<View>(R.id.ad_title) as? TextView
        aViewBody = findViewById<View>(R.id.ad_source) as? TextView
        aViewImage = findViewById<View>(R.id.ad_image) as? ImageView
        aImagePlaceholder = aViewImage?.drawable
        aViewCallToAction = findViewById<View>(R.id.ad_call_to_action) as? TextView
        aViewDisclosure = findViewById(R.id.ad_disclosure_icon)
    }

    override fun setNativeAdData(data: GamNativeAdData) {
        aViewTitle?.text = data.adTitle
        aViewBody?.text = data.adBody
        aViewCallToAction?.let {
            it.text = data.callToActionString
            it.visibility = if (data.callToActionString.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        aViewDisclosure?.background = data.batchIconDrawable

        // Only a changed URL starts a load; without a URL the layout's placeholder image is shown.
        val imageView = aViewImage ?: return
        val url = data.adImageUrl
        if (url != aImageUrl) {
            aImageUrl = url
            Picasso.get().cancelRequest(imageView)
            if (!url.isNullOrBlank()) {
                Picasso.get().load(url).noFade().into(imageView)
            } else {
                imageView.setImageDrawable(aImagePlaceholder)
            }
        }
    }
}
