package de.evlator.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import de.evlator.ads.AdsFactory

/**
 * Full-screen layer of the activity that holds an interstitial ad while it is shown.
 */
class InterstitialContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Drops the ad shown here and hides the layer.
     */
    fun destroyAd() {
        AdsFactory.destroyAdsInRoot(this)
        removeAllViews()
        visibility = GONE
    }
}
