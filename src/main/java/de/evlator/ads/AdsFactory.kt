/*
 * Turns a JSON ad configuration into per-view-type placement tables, sets up the ad SDKs once that
 * data exists, and answers which list positions hold ads and which ad view to build there. load
 * fills the shared sPlacements slots and sets FLAG_AD_DATA_LOADED. initialize does nothing until
 * that flag is set, so createView and getImaAdSettings call it on every request. onActivityStarted
 * counts app starts in shared preferences and flips enable, and every ad check uses that count.
 * The position helpers convert between virtual list positions that include ads and plain data
 * positions, and all of them scan the same start/end/after ranges that load computes.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy

import de.evlator.ads.google.GoogleAdsProvider
import de.evlator.ads.ima.ImaAdSettings
import de.evlator.ads.taboola.TaboolaAdsProvider
import de.evlator.model.AbstractAppConfig
import de.evlator.rezepte.AnalyticsHelper
import de.evlator.rezepte.ContextProvider
import de.evlator.ui.util.ViewUtil

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max

import org.json.JSONObject
import org.prebid.mobile.Host
import org.prebid.mobile.PrebidMobile

/**
 * All state lives in fields of this object, so there is one set of placements, counters and flags
 * per process.
 */
object AdsFactory {

    /**
     * Event category that every track* helper passes to AnalyticsHelper.trackEvent.
     */
    const val TAG_TRACKING = "/Advertisment"

    internal const val IMA_AD_RECIPE_ID = -2

    const val VIEW_TYPE_NO_VIEW: Int = -999
    private const val VIEW_TYPE_INVALID: Int = Int.MIN_VALUE
    const val VIEW_TYPE_FAVORITES: Int = -1
    const val VIEW_TYPE_RECIPE_OF_THE_DAY: Int = -2
    /**
     * View types 1 to 8 double as placement slots read as sPlacements[viewType - 1], matching the
     * key order in load: OVERVIEW_SLIDER (1) reads slot 0 from "o", CATEGORY (2) slot 1 from "l",
     * DETAIL (3) slot 2 from "d", OVERVIEW (4) slot 3 from "om", and so on up to MEDIA_PAGER (8)
     * reading slot 7 from "v".
     */
    const val VIEW_TYPE_CATEGORY: Int = 2
    const val VIEW_TYPE_OVERVIEW: Int = 4
    const val VIEW_TYPE_DETAIL: Int = 3
    const val VIEW_TYPE_OVERVIEW_SLIDER: Int = 1
    const val VIEW_TYPE_STICKY_FOOTER: Int = 5
    const val VIEW_TYPE_INTERSTITIAL: Int = 6
    const val VIEW_TYPE_MEDIA_LIST: Int = 7
    const val VIEW_TYPE_MEDIA_PAGER: Int = 8

    /**
     * Bits combined in flags: load sets AD_DATA_LOADED for non-null data and clears it for null,
     * while initialize sets INITIALIZE_TRIGGERED once setup has finished.
     */
    private const val FLAG_INITIALIZE_TRIGGERED: Int = 0x1
    private const val FLAG_AD_DATA_LOADED: Int = 0x2


    const val PROP_ADS_IMA_AD_FREQUENCY = "ima_ad_frequency"
    const val PROP_ADS_IMA_AD_TAG_URL: String = "ima_ad_tag_url"
    const val PROP_ADS_GAM_AD_UNIT_ID: String = "gam_id"
    const val PROP_ADS_GAM_AD_SIZE: String = "gam_size"
    const val PROP_ADS_GAM_NATIVE: String = "gam_native"
    const val PROP_ADS_APS_SLOT_UUID = "aps_slot_uuid"
    const val PROP_ADS_RECOMMENDATION_COUNT = "m"
    const val PROP_ADS_PLACEMENT_MAX_HEIGHT = "f"
    const val PROP_ADS_PLACEMENT_MIN_HEIGHT = "c"
    const val PROP_ADS_REPEAT = "r"
    const val PROP_ADS_AFTER = "a"
    const val PROP_ADS_INTERSTITIAL_INTERVAL = "interval"
    const val PROP_ADS_INTERSTITIAL_AUTO_CLOSE = "auto_close_sec"
    const val PROP_ADS_INTERSTITIAL_USER_INTERACTION = "user_interaction"

    /**
     * Per-placement key holding the numeric provider code compared against the PROVIDER_*
     * constants.
     */
    private const val PROP_ADS_PROVIDER = "p"
    private const val PROP_ADS_CATEGORY_OVERVIEW = "o"
    private const val PROP_ADS_CATEGORY_LISTING_RECIPES = "l"
    private const val PROP_ADS_CATEGORY_DETAILS = "d"
    private const val PROP_ADS_OVERVIEW_MEDIUM = "om"
    private const val PROP_ADS_STICKY_FOOTER = "t"
    private const val PROP_ADS_INTERSTITIAL = "i"
    private const val PROP_ADS_CATEGORY_LISTING_MEDIA = "ml"
    private const val PROP_ADS_VIDEO = "v"

    /**
     * "b" is the top-level object that holds one JSON array per placement-type key, and "s" is the
     * slider array inside each overview entry.
     */
    private const val PROP_ADS_CATEGORY_LISTING = "b"
    private const val PROP_ADS_OVERVIEW_SLIDER = "s"

    private const val PROP_ADS_GAM_LOK_TITLE = "gam_lokTitle"
    private const val PROP_ADS_PREBID_ACCOUNT_ID = "prebid_account_id"
    private const val PROP_ADS_APS_APP_KEY = "aps_app_key"

    /**
     * PROVIDER_INVALID is the default when "p" is missing. In load, any code other than GOOGLE or
     * TAABOOLA, OUTBRAIN included, yields null and the entry is skipped.
     */
    private const val PROVIDER_INVALID = 0
    const val PROVIDER_OUTBRAIN = 1
    const val PROVIDER_GOOGLE = 2
    const val PROVIDER_TABOOLA = 3

    const val DEBUG_COLOR_AD_REQUESTED_BID = -0xff0001
    const val DEBUG_COLOR_AD_REQUESTED_GAM = -0xff0100
    const val DEBUG_COLOR_AD_HANDLING = -0xffff01
    const val DEBUG_COLOR_AD_CLOSED = -0xff01
    const val DEBUG_COLOR_AD_FAILED = -0x10000
    const val DEBUG_COLOR_AD_LOADED = -0x100

    private const val DEBUG = false

    /**
     * Because DEBUG is the constant false, DEBUG_LOG is false in every build.
     */
    const val DEBUG_LOG = DEBUG && BuildConfig.DEBUG

    private const val TAG = "AdsFactory"

    var logTag: String = "PIT_ADS.Factory"

    /**
     * Debug builds print everything from VERBOSE up, while other builds print only WARN and above
     * unless the platform tag check allows more.
     */
    var logLevel: Int = if (BuildConfig.DEBUG) { Log.VERBOSE } else { Log.WARN }

    /**
     * A message is printed when its priority is at or above logLevel, or when Log.isLoggable
     * allows the tag. For example, a release logD compares WARN (5) <= DEBUG (3), which is false,
     * so it depends on isLoggable alone. Being inline, the lambda is only run when the message is
     * actually printed.
     */
    internal inline fun log(priority: Int, lazyMsg: () -> String) {
        if (logLevel <= priority || Log.isLoggable(logTag, priority)) {
            Log.println(priority, logTag, lazyMsg())
        }
    }

    internal inline fun logV(lazyMsg: () -> String) { log(Log.VERBOSE, lazyMsg) }

    internal inline fun logD(lazyMsg: () -> String) { log(Log.DEBUG, lazyMsg) }

    internal inline fun logI(lazyMsg: () -> String) { log(Log.INFO, lazyMsg) }

    internal inline fun logW(lazyMsg: () -> String) { log(Log.WARN, lazyMsg) }

    internal inline fun logE(lazyMsg: () -> String) { log(Log.ERROR, lazyMsg) }

    var gamInterstitialId: String? = null
        @JvmStatic get
        private set
    var prebidInterstitialId: String? = null
        @JvmStatic get
        private set

    /**
     * Number of placement slots: the size of sPlacements and of the key list in load.
     */
    private const val PROP_ADS_COUNT = 8

    /**
     * Incremented on each onActivityStarted, and only the call that sees the previous value 0
     * counts an app start.
     */
    private var mActivityCount: Int = 0

    /**
     * In-memory copy of the persisted "appstartCount". A value of 0 means it has not been read
     * yet, and every ad gate treats 0 as "no ads".
     */
    private var mAppStartCount: Int = 0

    /**
     * Slot 0 holds an array indexed by slider whose entries are Array<PlacementData>? (null for a
     * slider without ads). Every other slot holds a flat Array<PlacementData> or null. A type
     * missing from a later load keeps its previous slot contents, and only load(null) clears all
     * slots.
     */
    private var sPlacements = arrayOfNulls<Any>(PROP_ADS_COUNT)

    private var enable: Boolean = false

    /**
     * Stays at 10 until initialize replaces it with the app config value, so app starts counted
     * before initialization are compared against 10.
     */
    private var mMinimumAdAppStarts: Int = 10

    /**
     * Copy-on-write lets register and unregister run while triggerAdDataLoaded is notifying
     * listeners.
     */
    private val adDataLoadListeners = CopyOnWriteArrayList<IAdDataLoadListener>()

    private var flags: Int = 0

    private var gamTitle: String? = null
    private var prebidAccountId: String? = null
    private var amazonAppKey: String? = null

    @JvmStatic
    fun registerAdDataLoadListener(l: IAdDataLoadListener) {
        // addIfAbsent keeps duplicates out, so each listener is notified once per load.
        adDataLoadListeners.addIfAbsent(l)
    }

    @JvmStatic
    fun unregisterAdDataLoadListener(l: IAdDataLoadListener) {
        adDataLoadListeners.remove(l)
    }

    /**
     * Walking indices downward means a listener that unregisters itself during onAdDataLoaded only
     * shifts elements that were already notified, so none of the remaining listeners is skipped.
     */
    private fun triggerAdDataLoaded() {
        // notify listeners from last to first
        for (i in adDataLoadListeners.size - 1 downTo 0) {
            adDataLoadListeners[i].onAdDataLoaded()
        }
    }

    /**
     * Runs the one-time SDK setup, but only after load has delivered data. Early calls return
     * without setting INITIALIZE_TRIGGERED, so a later call retries. The method lock and the inner
     * block use the same monitor, and the checks are repeated inside it.
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        logD { "[AdsFactory] initialize" }

        // Infix and binds tighter than ==, so this tests the bit: with flags = 0x3 it evaluates
        // 0x1 == 0x1.
        if (flags and FLAG_INITIALIZE_TRIGGERED == FLAG_INITIALIZE_TRIGGERED) {
            logD { "[AdsFactory] initialize, already triggered, skip" }
            return
        }

        if (flags and FLAG_AD_DATA_LOADED == 0) {
            // no ad data loaded -> ignore any initialization
            logD { "[AdsFactory] initialize, no ad data loaded, skip" }
            return
        }

        synchronized(this@AdsFactory) {
            if (flags and FLAG_INITIALIZE_TRIGGERED == FLAG_INITIALIZE_TRIGGERED) {
                logD { "[AdsFactory] initialize already triggered, skip" }
                return
            }

            if (flags and FLAG_AD_DATA_LOADED == 0) {
                // no ad data loaded -> ignore any initialization
                logD { "[AdsFactory] initialize, no ad data loaded, skip" }
                return
            }
            // load stores optString's result, which is "" rather than null for a missing key, so
            // after any load with data this is non-null and Google setup runs even when the title
            // is empty.
            if (gamTitle != null) {
                logD { "[AdsFactory] init gam with title = $gamTitle" }
                GoogleAdsProvider.initialize(context)
            }

            // isNullOrBlank skips Prebid when the account key was absent, since optString then
            // stored "".
            if (!prebidAccountId.isNullOrBlank()) {
                logD { "[AdsFactory] init preBid with id = $prebidAccountId" }
                PrebidMobile.setPrebidServerHost(Host.RUBICON)
                PrebidMobile.setPrebidServerAccountId(prebidAccountId)
                PrebidMobile.setPbsDebug(BuildConfig.DEBUG)
                PrebidMobile.setApplicationContext(context)
            }

            // The local val shadows the field, giving a non-null key for the calls below, and
            // blank keys are treated as missing.
            val amazonAppKey = amazonAppKey.takeIf { !it.isNullOrBlank() }
            if (amazonAppKey != null) {
                logD { "[AdsFactory] initialize amazon aps with appKey = $amazonAppKey" }

                AdRegistration.getInstance(amazonAppKey, context)
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER))
                AdRegistration.setMRAIDSupportedVersions(
                    arrayOf("1.0", "2.0", "3.0")  // requires MRAID support
                );
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                AdRegistration.useGeoLocation(false) // do not let amazon ad sdk use geo-location information
                AdRegistration.enableLogging(BuildConfig.DEBUG)
                AdRegistration.enableTesting(BuildConfig.DEBUG)
            } else {
                logD { "[AdsFactory] No amazonAppKey to initialize amazon aps" }
            }

            // Taboola setup runs on every initialization that gets this far, whatever the other
            // keys hold.
            TaboolaAdsProvider.initialize()

            // The new threshold applies to later gate checks. If it is higher than the stored
            // count, onActivityStarted resumes counting on the next app start.
            mMinimumAdAppStarts = AbstractAppConfig.getMinAppStartApp().toInt()

            // Set only after every SDK call above has returned, so if one of them throws, the flag
            // stays clear and the next call tries again.
            flags = flags or FLAG_INITIALIZE_TRIGGERED
        }
    }

    /**
     * Returns how many rows a list needs for dataCount data items once ads are interleaved. Ads
     * are added only when the gate passes and only for CATEGORY, OVERVIEW_SLIDER and MEDIA_LIST.
     * For example, with ads at positions 2, 5 and 8 and dataCount 5, ads are found at 2 and 5, the
     * loop stops at idx 8 > 7, and the result is 7.
     */
    @JvmStatic
    fun getVirtualItemCountForDataCount(pageType: Int, sliderPosition: Int, dataCount: Int): Int {
        var result: Int = dataCount

        if (mAppStartCount != 0 && mAppStartCount >= mMinimumAdAppStarts && enable) {
            if (0 == result) {
                return 0
            }

            if (VIEW_TYPE_CATEGORY != pageType && VIEW_TYPE_OVERVIEW_SLIDER != pageType && VIEW_TYPE_MEDIA_LIST != pageType) {
                return result
            }

            // the upper bound grows with every ad position found
            var idx = 0
            // The bound is inclusive and grows with each ad found, so an ad right after the last
            // data item is counted: with dataCount 2 and an ad at position 2, the result is 3.
            while (idx <= result) {
                if (isAdPosition(pageType, sliderPosition, idx)) {
                    result++
                }
                idx++
            }
        }

        return result
    }

    @JvmStatic
    fun getDetailsAdsCount(viewType: Int): Int {
        // For slot 0 this is the number of slider entries. A null slot gives 0.
        val detailsAds = sPlacements[viewType - 1] as? Array<*>

        return detailsAds?.size ?: 0
    }

    /**
     * Returns the index into the type's placement array that covers a position, or -1. For DETAIL,
     * slider itself is used as the index. For the nested slot 0, slider selects the sub-array
     * first. Only enable is checked here, not the app-start count.
     */
    private fun getPlacementIndexAtPosition(viewType: Int, slider: Int, position: Int): Int {
        if (0 > position) {
            return -1
        }

        if (!enable) {
            return -1
        }

        var p = sPlacements[viewType - 1] as Array<*>?
        if (p != null && p.isArrayOf<Array<*>>()) {
            if (slider < p.size) {
                p = p[slider] as Array<*>?
            } else {
                p = null
            }
        }


        if (p.isNullOrEmpty()) {
            return -1
        }

        // Details entries line up with slider numbers: with 3 entries, slider 1 gives index 1 and
        // slider 3 gives -1.
        return if (VIEW_TYPE_DETAIL == viewType) {
            (if (p!!.size > slider) slider else -1)
        } else {
            // Placements are ordered by increasing start because load chains each start after the
            // previous end, so the scan can stop at the first placement that starts beyond
            // position.
            p.forEachIndexed { index, item ->
                val placement = item as PlacementData
                if (placement.start > position) {
                    return -1
                } else if (placement.start <= position && placement.end >= position) {
                    // A value of 0 for after makes every position in the range match and avoids a
                    // modulo by zero. With start 2 and after 3, positions 2, 5 and 8 match and
                    // position 4 does not.
                    return if (placement.after == 0 || (position - placement.start) % placement.after == 0) {
                        index
                    } else {
                        -1
                    }
                } else if (0 < placement.repeat) {
                    // act further on
                }
            }

            -1
        }
    }

    /**
     * Converts a virtual row to its data index by subtracting the ads before it, and returns -1
     * for ad rows. With ads at 2 and 5, position 6 maps to 6 - 2 = 4. Each call checks every
     * earlier position, so the cost grows with position.
     */
    @JvmStatic
    fun mapVirtualPositionToDataPosition(pageType: Int, slider: Int, position: Int): Int {
        if (VIEW_TYPE_CATEGORY != pageType && VIEW_TYPE_OVERVIEW_SLIDER != pageType && VIEW_TYPE_MEDIA_LIST != pageType) {
            return position
        }

        if (isAdPosition(pageType, slider, position)) {
            return -1
        }

        var adCount = 0
        for (idx in 0 until position) {
            if (isAdPosition(pageType, slider, idx)) {
                adCount++
            }
        }

        return position - adCount
    }

    /**
     * Uses the same gate as allowedToShowAds. Listing types scan their ranges, OVERVIEW scans slot
     * 3 without a slider, and STICKY_FOOTER and MEDIA_PAGER report true at every position when
     * their slot is non-empty. Every other case, DETAIL and INTERSTITIAL included, leaves result
     * false.
     */
    @JvmStatic
    fun isAdPosition(pageType: Int, sliderPosition: Int, position: Int): Boolean {
        var result = false

        if (0 > position) {

        } else if (mAppStartCount == 0 || mAppStartCount < mMinimumAdAppStarts || !enable) {

        } else if (pageType == VIEW_TYPE_CATEGORY || pageType == VIEW_TYPE_OVERVIEW_SLIDER || pageType == VIEW_TYPE_MEDIA_LIST) {
            // For OVERVIEW_SLIDER, slot 0 is nested: the slider index picks that slider's own
            // array, and a slider out of range means no ads.
            var p = sPlacements[pageType - 1] as Array<*>?
            if (p != null && p.isArrayOf<Array<*>>()) {
                if (sliderPosition < p.size) {
                    p = p[sliderPosition] as Array<*>?
                } else {
                    p = null
                }
            }

            if (p.isNullOrEmpty()) {

            } else {
                p!!.forEach { item ->
                    val placement = item as PlacementData
                    // The early false relies on the start ordering that load produces.
                    if (placement.start > position) {
                        return false
                    } else if (placement.start <= position && placement.end >= position) {
                        return (placement.after == 0 || (position - placement.start) % placement.after == 0)
                    }
                }
            }
        } else if (pageType == VIEW_TYPE_OVERVIEW) {
            val p = sPlacements[pageType - 1] as Array<*>?

            if (p.isNullOrEmpty()) {

            } else {
                p!!.forEach { item ->
                    val placement = item as PlacementData
                    if (placement.start > position) {
                        return false
                    } else if (placement.start <= position && placement.end >= position) {
                        return (placement.after == 0 || (position - placement.start) % placement.after == 0)
                    }
                }
            }
        } else if (pageType == VIEW_TYPE_STICKY_FOOTER) {
            val p = sPlacements[pageType - 1] as Array<*>?

            result = !p.isNullOrEmpty()
        } else if (pageType == VIEW_TYPE_MEDIA_PAGER) {
            val p = sPlacements[pageType - 1] as Array<*>?

            result = !p.isNullOrEmpty()
        }

        return result
    }

    @JvmStatic
    fun setEnable(enable: Boolean) {
        AdsFactory.enable = enable
    }

    @JvmStatic
    fun isEnable(): Boolean {
        return enable
    }

    /**
     * mAppStartCount > 0 means onActivityStarted has already read the persisted count, and before
     * that ads stay off.
     */
    @JvmStatic
    fun allowedToShowAds(): Boolean {
        return if (enable && mAppStartCount > 0 && mAppStartCount >= mMinimumAdAppStarts) {
            true
        } else {
            false
        }
    }

    /**
     * Rebuilds the placement slots from objAds, or clears them all when it is null, then notifies
     * listeners in both cases. INITIALIZE_TRIGGERED is never cleared here, so SDKs set up once are
     * not set up again after a new load.
     */
    @JvmStatic
    @Synchronized
    fun load(objAds: JSONObject?) {
        var gamLokTitle: String? = null

        synchronized(this@AdsFactory) {
            // also returns its receiver, so the result checked below is objAds itself: it is null
            // only for null input, whatever the block inside does.
            objAds?.also { objAds ->
                logD { "[AdsFactory] load with data = $objAds" }

                // optString gives "" for a missing key, so gamLokTitle is non-null from here on,
                // which the !! calls below depend on.
                gamLokTitle = objAds.optString(PROP_ADS_GAM_LOK_TITLE)
                prebidAccountId = objAds.optString(PROP_ADS_PREBID_ACCOUNT_ID)
                amazonAppKey = objAds.optString(PROP_ADS_APS_APP_KEY)
                TaboolaAdsProvider.parseGeneralData(objAds)

                // Without "b", no slot changes, yet the data still counts as loaded below.
                objAds.optJSONObject(PROP_ADS_CATEGORY_LISTING)?.let { objAdsListing ->
                    val placementTypes = arrayListOf<String>().apply {
                        add(PROP_ADS_CATEGORY_OVERVIEW)
                        add(PROP_ADS_CATEGORY_LISTING_RECIPES)
                        add(PROP_ADS_CATEGORY_DETAILS)
                        add(PROP_ADS_OVERVIEW_MEDIUM)
                        add(PROP_ADS_STICKY_FOOTER)
                        add(PROP_ADS_INTERSTITIAL)
                        add(PROP_ADS_CATEGORY_LISTING_MEDIA)
                        add(PROP_ADS_VIDEO)
                    }.toTypedArray()

                    // outer: placement types
                    for (idxOuter in 0 until PROP_ADS_COUNT) {
                        val placementType = placementTypes[idxOuter]
                        var placements = arrayOf<PlacementData>()
                        val objArrayCategory = objAdsListing.optJSONArray(placementType)

                        if (objArrayCategory == null) {
                            // not found at this listing
                        } else {
                            val placementCount = objArrayCategory.length()
                            // for the overview, ordered by slider position
                            val sliderPlacements = arrayOfNulls<Array<PlacementData>>(placementCount)

                            for (sliderIdx in 0 until placementCount) {
                                sliderPlacements[sliderIdx] = arrayOf()
                            }

                            // inner: placements of this type
                            val arrayLength = objArrayCategory.length()
                            // Carries the end of the previous finite placement of this type, so
                            // ranges follow one after another.
                            var lastEnd = -1
                            for (j in 0 until arrayLength) {
                                val objPlacement = objArrayCategory.optJSONObject(j)
                                if (objPlacement == null) {
                                    continue
                                }

                                when (idxOuter) {
                                    0 -> { // overview
                                        // Reset for each overview element, so each slider gets its
                                        // own array.
                                        placements = arrayOf()

                                        if (objPlacement.has(PROP_ADS_OVERVIEW_SLIDER)) {
                                            val objArraySlider = objPlacement.getJSONArray(PROP_ADS_OVERVIEW_SLIDER)
                                            val sliderArrayLength = objArraySlider.length()
                                            var lastSlideEnd = -1
                                            for (sliderPos in 0 until sliderArrayLength) {
                                                val objSlider = objArraySlider.optJSONObject(sliderPos)

                                                objSlider?.run {
                                                    val sliderPlacement = when (optInt(PROP_ADS_PROVIDER, PROVIDER_INVALID)) {
                                                        PROVIDER_GOOGLE -> GoogleAdsProvider.buildPlacement(this, gamLokTitle!!)
                                                        PROVIDER_TABOOLA -> TaboolaAdsProvider.parseViewData(this)
                                                        else -> null
                                                    }

                                                    if (sliderPlacement != null) {
                                                        // The array grows by one: placeholders fill the new
                                                        // array, the old entries are copied over, and the
                                                        // last cell is replaced.
                                                        placements = Array(placements.size + 1) { PlacementData(null, PROVIDER_INVALID) }.also {
                                                            System.arraycopy(placements, 0, it, 0, placements.size)
                                                        }
                                                        placements[placements.lastIndex] = sliderPlacement
                                                        // First placement with after 3 and repeat 2: start =
                                                        // max(3 + -1, -1) = 2, end = 2 + 2 * 3 = 8. A next
                                                        // placement with after 4 starts at 12. A negative
                                                        // after is clamped so start never precedes the
                                                        // previous end.
                                                        sliderPlacement.start = max(sliderPlacement.after + lastSlideEnd, lastSlideEnd)
                                                        // A repeat of -1 makes the range open-ended and
                                                        // leaves the last end unchanged.
                                                        if (sliderPlacement.repeat == -1) {
                                                            sliderPlacement.end = Int.MAX_VALUE
                                                        } else {
                                                            sliderPlacement.end = sliderPlacement.start + sliderPlacement.repeat * sliderPlacement.after
                                                            lastSlideEnd = sliderPlacement.end
                                                        }
                                                    }
                                                }
                                            }

                                            sliderPlacements[j] = placements
                                        } else {
                                            // for this slider position no slider defined
                                            sliderPlacements[j] = null
                                        }
                                    }
                                    // An empty object becomes a placeholder with PROVIDER_INVALID,
                                    // which keeps later entries at their slider indices, and
                                    // createView returns null for it. A non-empty entry with an
                                    // unknown provider is dropped instead, shifting later entries
                                    // down one index.
                                    2 -> { // details, an empty object means no ad at this position
                                        val p = when {
                                            objPlacement.length() == 0 -> // handle as no ad at position
                                                PlacementData(null, PROVIDER_INVALID)
                                            else -> {
                                                when (objPlacement.optInt(PROP_ADS_PROVIDER, PROVIDER_INVALID)) {
                                                    PROVIDER_GOOGLE -> GoogleAdsProvider.buildPlacement(objPlacement, gamLokTitle!!)
                                                    PROVIDER_TABOOLA -> TaboolaAdsProvider.parseViewData(objPlacement)
                                                    else -> null
                                                }
                                            }
                                        } ?: continue

                                        placements = Array(placements.size + 1) { PlacementData(null, PROVIDER_INVALID) }.also {
                                            System.arraycopy(placements, 0, it, 0, placements.size)
                                        }
                                        placements[placements.lastIndex] = p
                                    }
                                    // Video placements carry IMA settings and get no start/end
                                    // range.
                                    7 -> { // video
                                        when (objPlacement.optInt(PROP_ADS_PROVIDER, PROVIDER_INVALID)) {
                                            PROVIDER_GOOGLE -> GoogleAdsProvider.buildPlacement(objPlacement, gamLokTitle!!)
                                            PROVIDER_TABOOLA -> TaboolaAdsProvider.parseViewData(objPlacement)
                                            else -> null
                                        }?.let {
                                            it.imaAdSettings = ImaAdSettings.buildImaAdSettings(objPlacement)
                                            placements = Array(placements.size + 1) { PlacementData(null, PROVIDER_INVALID) }.also { grown ->
                                                System.arraycopy(placements, 0, grown, 0, placements.size)
                                            }
                                            placements[placements.lastIndex] = it
                                        }
                                    }
                                    else -> { // listings
                                        val p = when (objPlacement.optInt(PROP_ADS_PROVIDER, PROVIDER_INVALID)) {
                                            PROVIDER_GOOGLE -> GoogleAdsProvider.buildPlacement(objPlacement, gamLokTitle!!)
                                            PROVIDER_TABOOLA -> TaboolaAdsProvider.parseViewData(objPlacement)
                                            else -> null
                                        } ?: continue

                                        placements = Array(placements.size + 1) { PlacementData(null, PROVIDER_INVALID) }.also {
                                            System.arraycopy(placements, 0, it, 0, placements.size)
                                        }
                                        placements[placements.lastIndex] = p

                                        val after = p.after

                                        // calculate and set start
                                        p.start = max(after + lastEnd, lastEnd)

                                        if (p.repeat == -1) {
                                            //calculate and set max end
                                            p.end = Int.MAX_VALUE
                                        } else {
                                            p.end = p.start + (p.repeat * after)
                                            lastEnd = p.end
                                        }
                                    }
                                }
                            } // inner loop end

                            // Slot 0 stores the per-slider arrays, while every other slot stores
                            // the flat array.
                            if (idxOuter == 0) {
                                // slider details array
                                sPlacements[idxOuter] = sliderPlacements
                            } else {
                                sPlacements[idxOuter] = placements
                            }
                        }
                    } // outer loop end (placement types)
                } // if listing data end
            }.also { result ->
                if (result == null) {
                    // no data
                    logD { "[AdsFactory] load with no data, clear placements" }
                    // Clearing the loaded bit makes initialize a no-op until the next load with
                    // data.
                    sPlacements.fill(null)
                    flags = flags and FLAG_AD_DATA_LOADED.inv()
                } else {
                    flags = flags or FLAG_AD_DATA_LOADED
                    // gamTitle changes only on loads with data, and it is what initialize checks
                    // before Google setup.
                    gamTitle = gamLokTitle
                }
            }
        }

        // Runs after every load, with data or null, while the method lock is still held.
        triggerAdDataLoaded()
    }

    @JvmStatic
    fun onActivityStarted(activity: Activity) {
        logD { "[AdsFactory] onActivityStarted" }

        // Only the first started activity, with a previous count of 0, counts as an app start.
        val prevActivityCount = mActivityCount++

        if (prevActivityCount == 0) {
            val sp = activity.getSharedPreferences("ads", Context.MODE_PRIVATE)

            // Preferences are read only while the in-memory count is 0, and negative stored values
            // are clamped to 0.
            mAppStartCount = if (mAppStartCount == 0) {
                max(0, sp.getInt("appstartCount", 0))
            } else {
                mAppStartCount
            }

            // Stored 3 with threshold 10 becomes 4, is persisted and keeps ads off. Once the
            // threshold is reached, nothing more is written.
            if (mAppStartCount < mMinimumAdAppStarts) {
                mAppStartCount++

                sp.edit().putInt("appstartCount", mAppStartCount).apply()

                setEnable(false)
            }
            // A separate check, so the start that raises the count from 9 to 10 enables ads right
            // away.
            if (mAppStartCount >= mMinimumAdAppStarts) {
                setEnable(true)
            }
        }
    }

    @JvmStatic
    fun increaseInteractionCount(activity: Activity) {
        logD { "[AdsFactory] increase interstitial count" }

        // Read-increment-write on "interactionCount", persisted asynchronously with apply and read
        // back by getInteractionCount.
        val sp = activity.getSharedPreferences("ads", Context.MODE_PRIVATE)
        val c = max(0, sp.getInt("interactionCount", 0))

        sp.edit().putInt("interactionCount", c + 1).apply()
    }

    @JvmStatic
    fun getInteractionCount(activity: Activity): Int {
        val sp = activity.getSharedPreferences("ads", Context.MODE_PRIVATE)

        return max(0, sp.getInt("interactionCount", 0))
    }

    @JvmStatic
    fun setLastInterstitialLoaded(activity: Activity, dateTime: Long) {
        logD { "[AdsFactory] set last interstitial loaded @ time = $dateTime" }

        // Stores whatever timestamp the caller passes, and the getter returns 0 when none was
        // stored or the value is negative.
        val sp = activity.getSharedPreferences("ads", Context.MODE_PRIVATE)

        sp.edit().putLong("lastInterstitial", dateTime).apply()
    }

    @JvmStatic
    fun getLastInterstitialLoaded(activity: Activity): Long {
        val sp = activity.getSharedPreferences("ads", Context.MODE_PRIVATE)

        return max(0L, sp.getLong("lastInterstitial", 0L))
    }

    /**
     * Used only in log messages. FAVORITES and RECIPE_OF_THE_DAY print as UNKNOWN.
     */
    private fun viewTypeName(viewType: Int): String {
        return when (viewType) {
            VIEW_TYPE_DETAIL -> "DETAIL"
            VIEW_TYPE_CATEGORY -> "CATEGORY"
            VIEW_TYPE_OVERVIEW -> "OVERVIEW"
            VIEW_TYPE_OVERVIEW_SLIDER -> "OVERVIEW_SLIDER"
            VIEW_TYPE_STICKY_FOOTER -> "STICKY_FOOTER"
            VIEW_TYPE_INTERSTITIAL -> "INTERSTITIAL"
            VIEW_TYPE_MEDIA_LIST -> "MEDIA_LIST"
            VIEW_TYPE_MEDIA_PAGER -> "MEDIA_PAGER"
            else -> "UNKNOWN"
        }
    }

    /**
     * Calls initialize first, which only does work once, then applies the ad gate, looks up the
     * placement for the type, slider and position, and lets the placement's provider build the
     * view. Returns null when ads are not allowed or no placement is found.
     */
    @JvmStatic
    fun createView(viewType: Int, slider: Int, position: Int, parent: ViewGroup, extraData: AdsExtraData? = null): View? {
        logD { "[AdsFactory] createView type = ${viewTypeName(viewType)}, slider = $slider, virtualPosition = $position, extraData = $extraData" }

        val context = parent.context

        initialize(context)

        if (!allowedToShowAds()) {
            return null;
        }

        var placementData: PlacementData? = null
        // Only the eight listed types reach the viewType - 1 index into sPlacements.
        if (arrayOf(VIEW_TYPE_OVERVIEW_SLIDER, VIEW_TYPE_CATEGORY, VIEW_TYPE_DETAIL, VIEW_TYPE_OVERVIEW, VIEW_TYPE_STICKY_FOOTER, VIEW_TYPE_INTERSTITIAL, VIEW_TYPE_MEDIA_LIST, VIEW_TYPE_MEDIA_PAGER).contains(viewType)) {
            var p = sPlacements[viewType - 1] as Array<*>?
            if (p != null && p.isArrayOf<Array<*>>()) {
                p = if (slider < p.size) {
                    p[slider] as Array<*>?
                } else {
                    null
                }
            }

            p?.let {
                val placementIndex = getPlacementIndexAtPosition(viewType, slider, position)

                // A lookup result of -1 becomes index 0, so any non-empty array yields its first
                // placement, and an empty array yields null.
                placementData = it.getOrNull(max(0, placementIndex)) as PlacementData?
            }
        }

        // placementData has all necessary data for requesting ads
        // if null, no ad is at given position

        placementData?.let {
            logD { "[AdsFactory] createView placement found, $it" }

            // The view type is written onto the shared PlacementData object itself before the
            // provider request.
            it.viewType = viewType

            // Any other provider code, including the placeholder for empty details entries, yields
            // no view.
            return when (it.provider) {
                PROVIDER_GOOGLE -> GoogleAdsProvider.requestAd(context, it, extraData)
                PROVIDER_TABOOLA -> TaboolaAdsProvider.requestAd(context, it, extraData)
                else -> null
            }
        } ?: run {
            logD {"[AdsFactory] createView no placement found"}

            return null
        }
    }

    /**
     * Uses the same lookup as createView but returns the placement's IMA settings. In load, these
     * are attached only to video placements, in slot 7 (MEDIA_PAGER).
     */
    @JvmStatic
    fun getImaAdSettings(context: Context, viewType: Int, slider: Int, position: Int): ImaAdSettings? {
        logD { "[AdsFactory] getImaAdSettings type = ${viewTypeName(viewType)}, slider = $slider, virtualPosition = $position" }

        initialize(context)

        if (!allowedToShowAds()) {
            return null
        }

        var placementData: PlacementData? = null
        if (arrayOf(VIEW_TYPE_OVERVIEW_SLIDER, VIEW_TYPE_CATEGORY, VIEW_TYPE_DETAIL, VIEW_TYPE_OVERVIEW, VIEW_TYPE_STICKY_FOOTER, VIEW_TYPE_INTERSTITIAL, VIEW_TYPE_MEDIA_LIST, VIEW_TYPE_MEDIA_PAGER).contains(viewType)) {
            var p = sPlacements[viewType - 1] as Array<*>?
            if (p != null && p.isArrayOf<Array<*>>()) {
                p = if (slider < p.size) {
                    p[slider] as Array<*>?
                } else {
                    null
                }
            }

            p?.let {
                val placementIndex = getPlacementIndexAtPosition(viewType, slider, position)

                placementData = it.getOrNull(max(0, placementIndex)) as PlacementData?
            }
        }

        // placementData has all necessary data for requesting ads
        // if null, no ad is at given position

        return placementData?.imaAdSettings
    }

    fun getAppStartCount(): Long {
        return mAppStartCount.toLong()
    }

    /**
     * Each track* helper sends the action name with TAG_TRACKING as category, and a null value is
     * sent as 0.
     */
    inline fun trackAdLoad(label: String, value: Long?) {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TAG_TRACKING, "load", label, value ?: 0L)
    }

    inline fun trackAdFailed(label: String, value: Long?) {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TAG_TRACKING, "fail", label, value ?: 0L)
    }

    inline fun trackAdLoaded(label: String, value: Long?) {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TAG_TRACKING, "success", label, value ?: 0L)
    }

    inline fun trackAdOpened(label: String, value: Long?) {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TAG_TRACKING, "open", label, value ?: 0L)
    }

    inline fun trackAdClosed(label: String, value: Long?) {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TAG_TRACKING, "close", label, value ?: 0L)
    }

    @JvmStatic
    fun refreshAd(adView: AbstractBannerContainer) {
        adView.refreshAd()
    }

    @JvmStatic
    fun destroyAd(adView: AbstractBannerContainer) {
        adView.destroyAd()
    }

    /**
     * Destroys each AbstractBannerContainer that ViewUtil.findViewsByClass returns for root.
     */
    @JvmStatic
    fun destroyAdsInRoot(root: View) {
        ViewUtil.findViewsByClass(root, AbstractBannerContainer::class.java).forEach {
            destroyAd(it)
        }
    }
}
