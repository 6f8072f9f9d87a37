/*
 * Shows a Google Ad Manager native ad inside this container. requestAd inflates a layout chosen by
 * the placement's view type, adds it as a child and starts an AdLoader whose native-ad callback
 * passes the result to updateAdView. updateAdView runs on the main thread, takes a GamNativeAdData
 * snapshot, finds the IGamNativeAdView and the NativeAdView inside the inflated layout and binds
 * the asset views to the ad. destroyAd undoes both halves, and refreshAd runs destroyAd followed
 * by a fresh requestAd for the stored placement.
 */
package de.evlator.ads.google

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import de.evlator.ads.AdsFactory
import de.evlator.ads.PlacementData
import de.evlator.rezeptebase.R

class GamNativeAdContainer(context: Context, placement: PlacementData) : GamAdContainer(context, placement) {

    /**
     * Snapshot of the bound ad's content, or null when no ad is bound; destroyNativeAd resets it
     * together with nativeAd.
     */
    private var gamNativeAdData: GamNativeAdData? = null
    /**
     * The SDK ad currently bound, kept so that destroyNativeAd can release it when a new ad
     * replaces it or the container is torn down.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Set only when the inflated layout contains a gam_native_ad_root view that implements
     * IGamNativeAdView; onAdClosed reads it to decide whether to hide the container.
     */
    internal var ourNativeAdView: IGamNativeAdView? = null

    override fun requestAd(placement: PlacementData) {
        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
            Log.d(GoogleAdsProvider.logTag, "[$TAG] createAd()")
        }

        // Without ad settings nothing is inflated or requested and aPlacement keeps its earlier
        // value, so a later refreshAd reuses the previous placement if there is one.
        val gamAdSettings = placement.gamAdSettings ?: return
        val extraData = placement.extraData
        aPlacement = placement

        // create root view
        aRootView = when (placement.viewType) {
            AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER -> {
                // Inflating with attachToRoot false returns the layout's own root rather than this
                // container, so the cast gets the inflated view, which is then added explicitly.
                LayoutInflater.from(context).inflate(R.layout.google_native_ad_view_listing_2, this, false) as ViewGroup
            }
            AdsFactory.VIEW_TYPE_DETAIL, AdsFactory.VIEW_TYPE_OVERVIEW -> {
                LayoutInflater.from(context).inflate(R.layout.google_native_ad_view_detail, this, false) as ViewGroup
            }
            else -> {
                null
            }
        }

        aRootView?.let { addView(it) }

        // create ad
        val adLoader = AdLoader.Builder(context, gamAdSettings.adUnitId)
            .forNativeAd {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                    Log.d(GoogleAdsProvider.logTag, "[$TAG] onNativeAdLoaded(...), ad = ${gamAdSettings.adUnitId}")
                }
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                    val mediationAdapterClassName = it.responseInfo?.mediationAdapterClassName ?: "No MediationAdapterInfo"
                    Log.d(GoogleAdsProvider.logTag, "[$TAG] NativeBanner adapter class name: $mediationAdapterClassName")
                }
                AdsFactory.trackAdLoaded(gamAdSettings.adUnitId, null)
                updateAdView(it)
            }.withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdLoaded(...), ad = ${gamAdSettings.adUnitId}")
                    }
                    AdsFactory.trackAdLoaded(gamAdSettings.adUnitId, null)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdFailedToLoad(...), ad = ${gamAdSettings.adUnitId} error = ${error.message}")
                    }
                    AdsFactory.trackAdFailed(gamAdSettings.adUnitId, null)
                }

                override fun onAdClosed() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdClosed(...), ad = ${gamAdSettings.adUnitId}")
                    }
                    // The container is hidden only if a custom ad view was actually bound;
                    // otherwise its visibility is left unchanged.
                    if (this@GamNativeAdContainer.ourNativeAdView != null) {
                        visibility = View.GONE
                    }
                }

                override fun onAdOpened() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdOpened(...), ad = ${gamAdSettings.adUnitId}")
                    }
                }

                override fun onAdClicked() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdClicked(...), ad = ${gamAdSettings.adUnitId}")
                    }
                }

                override fun onAdImpression() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                        Log.d(GoogleAdsProvider.logTag, "[$TAG] onAdImpression(...), ad = ${gamAdSettings.adUnitId}")
                    }
                }
            }).withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setReturnUrlsForImageAssets(true)
                    .setAdChoicesPlacement(
                        if (AdsFactory.VIEW_TYPE_DETAIL != placement.viewType && AdsFactory.VIEW_TYPE_OVERVIEW != placement.viewType) NativeAdOptions.ADCHOICES_BOTTOM_RIGHT else NativeAdOptions.ADCHOICES_TOP_RIGHT
                    ).build()
            ).build()

        // load ad
        val request = AdManagerAdRequest.Builder()
        // Targeting from the settings and extra data is added to the builder before build(), so it
        // becomes part of the request that is sent.
        addCustomTargeting(request, gamAdSettings, extraData)
        // The attempt is counted before loadAd, so it is tracked even when loading then fails and
        // onAdFailedToLoad counts the failure.
        AdsFactory.trackAdLoad(gamAdSettings.adUnitId, null)
        adLoader.loadAd(request.build())
    }

    override fun destroyAd() {
        // The view is detached first, then the SDK ad is destroyed; both steps leave their fields
        // null, so the container can be requested again.
        clearAdView()
        destroyNativeAd()
    }

    override fun refreshAd() {
        destroyAd()
        // Reloads with the last placement that passed the settings check; with none stored,
        // refresh only clears the container.
        aPlacement?.let { requestAd(it) }
    }

    private fun clearAdView() {
        aRootView?.let {
            // removeViewInLayout detaches the root without requesting a new layout pass.
            removeViewInLayout(it)
        }
        ourNativeAdView = null
        aRootView = null
    }

    private fun destroyNativeAd() {
        gamNativeAdData = null
        // destroy releases the SDK's resources for the ad; setting the field to null afterwards
        // keeps the next teardown from destroying it a second time.
        this.nativeAd?.destroy()
        this.nativeAd = null
    }

    private fun updateAdView(nativeAd: NativeAd?) {
        // View work has to happen on the main thread, so a call from any other thread is re-posted
        // to this view and the current call returns.
        if (Thread.currentThread() != context.mainLooper.thread) {
            post { updateAdView(nativeAd) }
            return
        }
        // A null ad means there is nothing to show, so any current view and ad are torn down.
        if (nativeAd == null) {
            clearAdView()
            destroyNativeAd()
            return
        }

        val nativeAdData = GamNativeAdData.createFromNativeAd(nativeAd)
        if (nativeAdData === this.gamNativeAdData) {
            return
        }

        // An ad that is already bound is torn down before the new one is stored.
        if (this.gamNativeAdData != null) {
            clearAdView()
            destroyNativeAd()
        }

        this.nativeAd = nativeAd
        this.gamNativeAdData = nativeAdData

        // The custom view is looked up by id in the inflated layout and kept only if it implements
        // IGamNativeAdView.
        val nativeAdView = aRootView?.findViewById<View?>(R.id.gam_native_ad_root)

        if (nativeAdView is IGamNativeAdView) {
            ourNativeAdView = nativeAdView
        }

        // Without that custom view there is nowhere to show the data, so the new ad is discarded
        // as well.
        if (ourNativeAdView == null) {
            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                Log.d(GoogleAdsProvider.logTag, "[$TAG] Error inflating ad view")
            }
            clearAdView()
            destroyNativeAd()
            return
        }

        val gamNativeAdView = findNativeAdView(aRootView!! as ViewGroup?)
        // The asset views are registered with the NativeAdView before nativeAd is assigned, so the
        // SDK knows which view belongs to which asset when it takes over clicks and impressions.
        gamNativeAdView?.apply {
            headlineView = nativeAdView?.findViewById<View?>(R.id.ad_title)
            imageView = nativeAdView?.findViewById<View?>(R.id.ad_image)
            bodyView = nativeAdView?.findViewById<View?>(R.id.ad_source)
            adChoicesView = nativeAdView?.findViewById<AdChoicesView?>(R.id.ad_disclosure_icon)
            callToActionView = nativeAdView?.findViewById<View?>(R.id.ad_call_to_action)
            this.nativeAd = nativeAd
        }

        // Last, the custom view receives the snapshot to fill in its text and images.
        ourNativeAdView?.setNativeAdData(nativeAdData)
    }

    /**
     * Depth-first search in child order, where the root wins if it is a NativeAdView. Example:
     * with children A, a plain ViewGroup containing a NativeAdView, and B, itself a NativeAdView,
     * A's nested match is returned before B is checked. A null root or no match gives null.
     */
    private fun findNativeAdView(root: ViewGroup?): NativeAdView? {
        return if (root is NativeAdView) {
            root
        } else {
            root?.let {
                for (i in 0 until it.childCount) {
                    val child = it.getChildAt(i)
                    if (child is NativeAdView) {
                        return child
                    } else if (child is ViewGroup) {
                        findNativeAdView(child)?.let { v ->
                            return v
                        }
                    }
                }
            }
            null
        }
    }

    companion object {
        private const val TAG = "GamNativeAdContainer"
    }
}
