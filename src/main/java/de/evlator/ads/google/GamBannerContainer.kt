/*
 * Shows an Ad Manager banner or interstitial inside this container. requestAd first inflates a
 * placeholder layout chosen by the placement's view type and ad size, then builds a fresh
 * AdManagerAdView whose listener shows the ad on load and shows the placeholder text again on
 * failure or close. chooseLoader then picks a source: an APS bid first, then a Prebid demand
 * fetch, then a plain Ad Manager request. It moves to the next source by calling itself again with
 * a failure bit set. The fields adView, apsRequest, adUnit and trackLoadDone hold the shared
 * state, so refreshAd and destroyAd can stop a pending APS request and tear down the view.
 */
package de.evlator.ads.google

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.evlator.ads.AdsFactory
import de.evlator.ads.PlacementData
import de.evlator.rezepte.AbstractCoreActivity
import de.evlator.rezeptebase.R
import java.util.Date
import org.prebid.mobile.AdUnit
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.PrebidMobile

/**
 * Container for one placement. requestAd must run before refreshAd can do anything, because
 * refreshAd re-requests from the placement stored there.
 */
class GamBannerContainer(
    context: Context, placement: PlacementData
) : GamAdContainer(
    context, placement
) {

    /**
     * The view of the latest requestAd call. Callbacks load through this field, so they reach the
     * current view and not the one captured when the request started.
     */
    private var adView: AdManagerAdView? = null

    /**
     * Prebid unit of the latest header-bidding attempt. Each attempt replaces it.
     */
    private var adUnit: AdUnit? = null

    /**
     * Identity marker of the pending APS request. Its callbacks compare against it and do nothing
     * once refreshAd or destroyAd has stopped and cleared it.
     */
    private var apsRequest: DTBAdRequest? = null

    /**
     * Root of the inflated placeholder. It is added as a child here and removed again in refreshAd
     * before a new one is inflated.
     */
    private var aPlaceholder: ViewGroup? = null

    /**
     * Slot inside the placeholder that receives the ad view once it loads. It is null when there
     * is no placeholder or the layout lacks gam_native_ad_root, and then a loaded ad is never
     * attached.
     */
    internal var aRootViewGroup: ViewGroup? = null

    private var aCloseBtn: TextView? = null

    /**
     * Text shown while no ad is visible. The listener and destroyAd switch it back on.
     */
    internal var aPlaceholderText: TextView? = null

    /**
     * Makes one pass through chooseLoader, including its fallback recursion, report a single
     * trackAdLoad. The load and fail callbacks reset it, so the next request reports again.
     */
    internal var trackLoadDone = false

    override fun requestAd(placement: PlacementData) {
        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                GoogleAdsProvider.logTag, Log.DEBUG
            )
        ) {
            Log.d(GoogleAdsProvider.logTag, "[GamBannerContainer] requestAd()")
        }

        // The placeholder layout depends on viewType and, for 1, 2, 7 and 3, on the ad size.
        // viewTypes 1, 2 and 7 with a size other than MEDIUM_RECTANGLE or BANNER, and unknown
        // viewTypes, get no placeholder.
        aPlaceholder = when (placement.viewType) {
            AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER, AdsFactory.VIEW_TYPE_CATEGORY, AdsFactory.VIEW_TYPE_MEDIA_LIST -> when (placement.gamAdSettings?.adSize) {
                AdSize.MEDIUM_RECTANGLE ->
                    LayoutInflater.from(context)
                        .inflate(R.layout.google_medium_rectangle_placeholder_3, this, false) as ViewGroup

                AdSize.BANNER ->
                    LayoutInflater.from(context)
                        .inflate(R.layout.google_banner_placeholder_2, this, false) as ViewGroup

                else -> null
            }

            AdsFactory.VIEW_TYPE_STICKY_FOOTER ->
                LayoutInflater.from(context)
                    .inflate(R.layout.google_sticky_footer_placeholder, this, false) as ViewGroup

            // interstitial
            AdsFactory.VIEW_TYPE_INTERSTITIAL ->
                LayoutInflater.from(context)
                    .inflate(R.layout.google_interstitial, this, false) as ViewGroup

            // Any size other than BANNER, including a missing gamAdSettings, falls to the medium
            // rectangle layout.
            AdsFactory.VIEW_TYPE_DETAIL ->
                if (AdSize.BANNER == placement.gamAdSettings?.adSize) {
                    LayoutInflater.from(context)
                        .inflate(R.layout.google_banner_placeholder, this, false) as ViewGroup
                } else {
                    LayoutInflater.from(context)
                        .inflate(R.layout.google_medium_rectangle_placeholder, this, false) as ViewGroup
                }

            AdsFactory.VIEW_TYPE_OVERVIEW ->
                LayoutInflater.from(context)
                    .inflate(R.layout.google_medium_rectangle_placeholder_2, this, false) as ViewGroup

            AdsFactory.VIEW_TYPE_MEDIA_PAGER ->
                LayoutInflater.from(context)
                    .inflate(R.layout.google_medium_rectangle_placeholder_4, this, false) as ViewGroup

            else -> null
        }

        // The layouts are inflated with this container as parent but not attached, so they get its
        // layout params. They are attached here, and only then searched for their named children.
        aPlaceholder?.let { addView(it) }
        aRootViewGroup = aPlaceholder?.findViewById(R.id.gam_native_ad_root)
        aPlaceholderText = aPlaceholder?.findViewById(R.id.gam_placeholder)
        aCloseBtn = aPlaceholder?.findViewById(R.id.btn_close_interstitial)

        // Without settings, the placeholder stays shown and no ad view or request is made.
        // aPlacement is also left unset in that case.
        val aSettings = placement.gamAdSettings ?: return
        val aExtra = placement.extraData

        placement.also {
            // Stored so refreshAd can call requestAd again with the same placement.
            aPlacement = it
        }

        val adView = AdManagerAdView(context).also {
            it.pause()
            // Size and unit id can be set only once on an Ad Manager view. This is why each
            // request builds a new view.
            it.adSize = aSettings.adSize
            it.adUnitId = aSettings.adUnitId
            it.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdLoaded(...), ad = ${aSettings.adUnitId}"
                        )
                    }

                    AdsFactory.trackAdLoaded(aSettings.adUnitId, null)
                    trackLoadDone = false

                    // The view joins the layout only after a successful load, so a failed view
                    // never appears in the hierarchy.
                    aRootViewGroup?.addView(it)
                    it.visibility = View.VISIBLE
                    aPlaceholderText?.visibility = View.GONE

                    // interstitial
                    if (placement.viewType == AdsFactory.VIEW_TYPE_INTERSTITIAL) {
                        // Saves the load time that chooseLoader's interval check reads before the
                        // next interstitial.
                        AdsFactory.setLastInterstitialLoaded(context as Activity, Date().time)

                        // For interstitials, the context must be an AbstractCoreActivity, or this
                        // cast throws.
                        val aParent = (context as AbstractCoreActivity).interstitialContainer
                        aParent?.visibility = View.VISIBLE

                        // Posted on this container: after the delay, the view is destroyed and the
                        // activity's interstitial container is hidden again.
                        this@GamBannerContainer.postDelayed({
                            destroyAd()
                            aParent?.visibility = View.GONE
                        }, aSettings.autoCloseSec)
                    }
                }

                override fun onAdFailedToLoad(aError: LoadAdError) {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdFailedToLoad(...), ad = ${aSettings.adUnitId}, error = ${aError.message}"
                        )
                    }

                    AdsFactory.trackAdFailed(aSettings.adUnitId, null)
                    trackLoadDone = false

                    // On failure the ad view is hidden and the placeholder text takes its place.
                    it.visibility = View.GONE
                    aPlaceholderText?.visibility = View.VISIBLE
                }

                override fun onAdClosed() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdClosed(...), ad = ${aSettings.adUnitId}"
                        )
                    }

                    AdsFactory.trackAdClosed(aSettings.adUnitId, null)
                    it.visibility = View.GONE
                    aPlaceholderText?.visibility = View.VISIBLE
                }

                override fun onAdOpened() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdOpened(...), ad = ${aSettings.adUnitId}"
                        )
                    }

                    AdsFactory.trackAdOpened(aSettings.adUnitId, null)
                }

                override fun onAdClicked() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdClicked(...), ad = ${aSettings.adUnitId}"
                        )
                    }

                }

                override fun onAdImpression() {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] onAdImpression(...), ad = ${aSettings.adUnitId}"
                        )
                    }

                }
            }
        }.also {
            this@GamBannerContainer.adView = it
        }

        // Custom targeting goes onto the builder before any loader runs. Every path reuses this
        // same builder, so APS, Prebid and plain requests all carry it.
        val aBuilder = AdManagerAdRequest.Builder()
        addCustomTargeting(aBuilder, aSettings, aExtra)

        aBuilder.chooseLoader(aSettings, placement)
    }

    // aError: bit 1 = aps already tried, bit 2 = header bidding already tried
    private fun AdManagerAdRequest.Builder.chooseLoader(
        aSettings: GamAdSettings, aPlacement: PlacementData, aError: Int = 0
    ) {
        // interstitial
        if (aPlacement.viewType == AdsFactory.VIEW_TYPE_INTERSTITIAL) {
            // The interstitial is skipped until the interaction count exceeds userInteraction.
            // With userInteraction 3, a count of 3 returns here and a count of 4 continues. This
            // return does not call trackAdLoad.
            if (aSettings.userInteraction >= AdsFactory.getInteractionCount(context as Activity)) {
                return
            }

            val aLastInterstitial = AdsFactory.getLastInterstitialLoaded(context as Activity)
            // Enforces a minimum gap since the last loaded interstitial. For example, last = 1000,
            // interval = 60000 and now = 50000 gives 61000 >= 50000, so no request is made.
            if (aLastInterstitial + aSettings.interval >= Date().time) {
                return
            }
        }

        if (!trackLoadDone) {
            AdsFactory.trackAdLoad(aSettings.adUnitId, null)
            trackLoadDone = true
        }

        // APS runs only when a slot UUID is set and its failure bit is still clear. On the first
        // call aError is 0. After an APS failure the bit is set, so the recursion moves on to
        // Prebid or the plain load.
        if (!aSettings.amazonSlotUUID.isNullOrEmpty() && aError and GoogleAdsProvider.FLAG_APS_FAILED == 0) {
            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    GoogleAdsProvider.logTag, Log.DEBUG
                )
            ) {
                Log.d(
                    GoogleAdsProvider.logTag,
                    "[GamBannerContainer] createAd(...), trigger aps request for adUnit = ${aSettings.adUnitId} and uuid = ${aSettings.amazonSlotUUID}"
                )
            }

            // Interstitials ask APS for its interstitial size. Other placements pass the Ad
            // Manager width and height with the slot UUID.
            val aApsRequest = DTBAdRequest().also {
                val aApsSize = if (aPlacement.viewType == AdsFactory.VIEW_TYPE_INTERSTITIAL) {
                    DTBAdSize.DTBInterstitialAdSize(aSettings.amazonSlotUUID)
                } else {
                    DTBAdSize(
                        aSettings.adSize.width, aSettings.adSize.height, aSettings.amazonSlotUUID
                    )
                }
                it.setSizes(aApsSize)
            }
            apsRequest = aApsRequest
            aApsRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(error: AdError) {
                    // A response to a request that has since been stopped or replaced is ignored,
                    // so a torn-down container does not load.
                    if (apsRequest !== aApsRequest) return
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] createAd(...), aps request failed with error = ${error.message}, trigger next loader for adUnit = ${aSettings.adUnitId} and uuid = ${aSettings.amazonSlotUUID}"
                        )
                    }

                    // Retries with the APS bit added on the same builder, so the targeting added
                    // earlier is kept.
                    chooseLoader(aSettings, aPlacement, aError.or(GoogleAdsProvider.FLAG_APS_FAILED))
                }

                override fun onSuccess(response: DTBAdResponse) {
                    if (apsRequest !== aApsRequest) return
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag, Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[GamBannerContainer] createAd(...), aps request succeed, trigger load ad with aps response for adUnit = ${aSettings.adUnitId} and uuid = ${aSettings.amazonSlotUUID}"
                        )
                    }

                    // Writes the bid parameters into this builder, then builds and loads through
                    // the current view.
                    DTBAdUtil.loadDTBParams(this@chooseLoader, response)
                    adView?.loadAd(build())
                }
            })
        } else if (!aSettings.prebidId.isNullOrBlank() && aError and GoogleAdsProvider.FLAG_HEADER_BIDDING_FAILED == 0) {
            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    GoogleAdsProvider.logTag, Log.DEBUG
                )
            ) {
                Log.d(
                    GoogleAdsProvider.logTag,
                    "[GamBannerContainer] createAd(...), trigger header bidding request for adUnit = ${aSettings.adUnitId}"
                )
            }

            // When the Prebid SDK is not ready, header bidding is marked failed. Because this
            // branch is reached only when APS was skipped or already failed, the recursion ends in
            // the plain load.
            if (!PrebidMobile.isSdkInitialized()) {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag, Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[GamBannerContainer] createAd(...), PrebidMobileSdk not initialized, trigger next loader for adUnit = ${aSettings.adUnitId}"
                    )
                }

                chooseLoader(aSettings, aPlacement, aError.or(GoogleAdsProvider.FLAG_HEADER_BIDDING_FAILED))
                return
            }

            // The request is built before fetchDemand so Prebid can attach its keywords to it.
            // That same object is loaded in the callback.
            val aRequest = this@chooseLoader.build()

            // The first match decides the size. MEDIUM_RECTANGLE always becomes 300x250.
            // Otherwise, an adUnitId containing "footer" becomes 320 wide with
            // placeholderMaxHeight as height, for example 320x50. Anything else uses the Ad
            // Manager size.
            adUnit = if (aSettings.adSize == AdSize.MEDIUM_RECTANGLE) {
                BannerAdUnit(aSettings.prebidId!!, 300, 250)
            } else if (aSettings.adUnitId.contains("footer")) {
                BannerAdUnit(aSettings.prebidId!!, 320, aPlacement.placeholderMaxHeight)
            } else {
                BannerAdUnit(aSettings.prebidId!!, aSettings.adSize.width, aSettings.adSize.height)
            }

            // The callback loads whatever the result code is, so failed demand still leads to an
            // ordinary Ad Manager request.
            adUnit?.fetchDemand(aRequest) {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag, Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[GamBannerContainer] fetchDemand(), ${aSettings.adUnitId}, ResultCode: $it"
                    )
                }
                adView?.loadAd(aRequest)
            }
        } else {
            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    GoogleAdsProvider.logTag, Log.DEBUG
                )
            ) {
                Log.d(
                    GoogleAdsProvider.logTag,
                    "[GamBannerContainer] createAd(...), trigger gam load ad for adUnit = ${aSettings.adUnitId}"
                )
            }

            // The last fallback: a request with only the custom targeting, and with APS parameters
            // only when reached from a successful bid.
            adView?.loadAd(build())
        }
    }

    /**
     * Destroys the current view and its placeholder first, because requestAd creates both anew and
     * replaces the references.
     */
    override fun refreshAd() {
        // The APS request is stopped and cleared first, so callbacks arriving late fail the
        // identity check and cannot load into the view being destroyed.
        apsRequest?.stop()
        apsRequest = null
        adView?.removeAllViews()
        adView?.destroy()
        // requestAd adds a new placeholder, so the old one is removed here or both would stay
        // stacked.
        aPlaceholder?.let { removeView(it) }
        // Does nothing if no earlier requestAd reached the settings check, since aPlacement is
        // assigned only after it.
        aPlacement?.let { requestAd(it) }
    }

    /**
     * Unlike refreshAd, this keeps the placeholder in place with its text visible and starts no
     * new request.
     */
    override fun destroyAd() {
        adView?.removeAllViews()
        adView?.destroy()
        aPlaceholderText?.visibility = View.VISIBLE
        apsRequest?.stop()
        apsRequest = null
    }

    companion object {
        private const val TAG = "GamBannerContainer"
    }

}
