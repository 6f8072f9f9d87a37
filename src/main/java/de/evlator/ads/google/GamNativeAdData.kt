/*
 * Captures the displayable content of a Google native ad as plain values: headline, body, call to
 * action, first image URL, icon URL and the first AdChoices drawable. The private constructor
 * leaves createFromNativeAd as the only way to build one. equals and hashCode both use all six
 * fields, so two snapshots with the same content compare equal.
 */
package de.evlator.ads.google

import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.jvm.JvmStatic

class GamNativeAdData private constructor() {

    val adTitle: String?
        get() = title

    val adBody: String?
        get() = description

    /**
     * Falls back to the icon URL when no image had a URI, so the image slot can still show the
     * logo; the result is null only when both are null.
     */
    val adImageUrl: String?
        get() = imageUrl ?: iconUrl

    var title: String? = null
    var description: String? = null
    var callToActionString: String? = null
    var imageUrl: String? = null
    var iconUrl: String? = null
    var batchIconDrawable: Drawable? = null

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other is GamNativeAdData) {
            // TextUtils.equals treats two nulls as equal, while the drawable is compared by
            // identity, so equal text with different Drawable instances is unequal.
            return TextUtils.equals(title, other.title) &&
                    TextUtils.equals(description, other.description) &&
                    TextUtils.equals(callToActionString, other.callToActionString) &&
                    TextUtils.equals(imageUrl, other.imageUrl) &&
                    TextUtils.equals(iconUrl, other.iconUrl) &&
                    batchIconDrawable === other.batchIconDrawable
        }
        return false
    }

    override fun hashCode(): Int {
        // Combines the same six fields as equals with the usual 31 multiplier, each null field
        // adding 0; with every field null the result is 0.
        var result = title?.hashCode() ?: 0
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (callToActionString?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (batchIconDrawable?.hashCode() ?: 0)
        return result
    }

    companion object {
        @JvmStatic
        fun createFromNativeAd(nativeAd: NativeAd): GamNativeAdData {
            val nativeAdData = GamNativeAdData()
            nativeAdData.title = nativeAd.headline

            // Takes the URI of the first image that has one; null entries and images without a URI
            // are skipped, and the loop stops once imageUrl is set.
            for (nativeAdImage in nativeAd.images) {
                if (nativeAdImage != null && nativeAdImage.uri != null) {
                    nativeAdData.imageUrl = nativeAdImage.uri.toString()
                }
                if (nativeAdData.imageUrl != null) {
                    break
                }
            }

            nativeAdData.description = nativeAd.body
            val logoImage = nativeAd.icon
            // The icon URL is set only when the icon and its URI both exist; otherwise iconUrl
            // stays null.
            if (logoImage != null && logoImage.uri != null) {
                nativeAdData.iconUrl = logoImage.uri.toString()
            }

            nativeAdData.callToActionString = nativeAd.callToAction

            // Only the first AdChoices image that has a drawable is kept; without AdChoices info
            // the drawable stays null.
            nativeAd.adChoicesInfo?.images?.let {
                for (adImage in it) {
                    adImage.drawable?.let { drawable ->
                        nativeAdData.batchIconDrawable = drawable
                    }
                    if (nativeAdData.batchIconDrawable != null) {
                        break
                    }
                }
            }
            return nativeAdData
        }
    }
}
