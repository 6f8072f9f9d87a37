/*
 * Reads Taboola settings from JSON configuration, starts the Taboola SDK once a publisher id is
 * known, and creates native banner containers for placements. parseGeneralData stores
 * publisher-wide values in this singleton's fields, and initialize and parseViewData read them, so
 * it must run first: initialize gives up without an id, and parseViewData copies publisherKey and
 * apiEndPoint into each TaboolaPlacementData. requestAd returns null until the flags show that
 * initialization has finished. Helper methods search view trees for ITaboolaAdView instances, and
 * log filters messages by logLevel or by the platform's loggable setting.
 */
package de.evlator.ads.taboola

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.taboola.android.TBLPublisherInfo
import com.taboola.android.Taboola
import de.evlator.ads.AbstractAdProvider
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.ads.PlacementData
import de.evlator.jsonx.JsonUtils
import java.util.LinkedList
import kotlin.math.max
import org.json.JSONObject

/**
 * Ad provider for taboola (native) ads.
 */
object TaboolaAdsProvider : AbstractAdProvider() {

    /** Enable some extra logs if required */
    const val DEBUG = false

    /** Logger tag */
    private const val TAG = "TaboolaAdsProvider"

    internal var userSession: String = "init"

    /** Logger tag */
    var logTag: String = "PIT_ADS.Taboola"

    /** Logger level */
    var logLevel: Int = if (DEBUG) Log.DEBUG else Log.WARN

    /** Property name containing the taboola publisher id */
    private const val PROP_TABOOLA_PUBLISHER_ID = "taboola_publisher_id"
    /**
     * Publisher-wide keys, read from the general configuration object by parseGeneralData.
     */
    private const val PROP_TABOOLA_PUBLISHER_KEY = "taboola_publisher_key"
    private const val PROP_TABOOLA_API_END_POINT = "taboola_api_end_point"
    private const val PROP_TABOOLA_ABOUT_URL = "taboola_about_url"
    /**
     * Per-placement keys, read from each placement object by parseViewData.
     */
    private const val PROP_TABOOLA_PAGE_URL = "taboola_page_url"
    private const val PROP_TABOOLA_PAGE_TYPE = "taboola_page_type"
    private const val PROP_TABOOLA_PLACEMENT_NAME = "taboola_placement_name"
    private const val PROP_TABOOLA_PLACEMENT_MODE = "taboola_placement_mode"
    /** Property name with value of requested type of banner container. Can be "mid", "bottom" or "feed". */
    private const val PROP_TABOOLA_PLACEMENT_TYPE = "taboola_placement_type"
    private const val PROP_TABOOLA_PLACEMENT_NATIVE_API = "taboola_placement_native_api"
    private const val PROP_TABOOLA_PLACEMENT_THUMBNAIL_WIDTH = "taboola_placement_thumbnail_width"
    private const val PROP_TABOOLA_PLACEMENT_THUMBNAIL_HEIGHT = "taboola_placement_thumbnail_height"
    private const val PROP_TABOOLA_PLACEMENT_AD_COUNT = "taboola_placement_ad_count"
    /**
     * Fallback for both thumbnail width and height when a placement omits them.
     */
    private const val DEFAULT_THUMBNAIL_SIZE = 128

    /**
     * The triggered bit is set only while initialize runs and is cleared on both of its exits,
     * while the initialized bit stays set once Taboola.init has been called.
     */
    private const val FLAG_INITIALIZE_TRIGGERED = 1 shl 0
    private const val FLAG_INITIALIZED          = 1 shl 1

    /** Taboola publisher id for `initialize` of the taboola sdk */
    private var publisherId: String? = null

    private var publisherKey: String? = null

    private var apiEndPoint: String? = null

    private var taboolaAboutUrl: String? = null

    /**
     * Combination of the FLAG_ bits; zero means initialization has not completed, so initialize
     * may run again.
     */
    private var flags: Int = 0

    /**
     * Try to find the taboola native ad view inside the given view.
     *
     * @param view View to test
     * @return `null` or the native taboola ad view (inside the given parameter)
     */
    @JvmStatic
    fun findNativeAdView(view: View) : ITaboolaAdView? {
        // Depth-first search that tests the view itself first, then children from last index to
        // first, so the match inside the highest-indexed matching child is returned.
        when (view) {
            is ITaboolaAdView -> return view
            is ViewGroup ->
                for (i in view.childCount - 1 downTo 0) {
                    findNativeAdView(view.getChildAt(i))?.let{
                        return it
                    }
                }
        }
        return null
    }

    /**
     * Try to find all taboola native ad views inside the given view.
     *
     * @param root View to test
     * @return empty collection or the native taboola ad views (inside the given parameter)
     */
    @JvmStatic
    fun findNativeAdViews(root: View) : Collection<ITaboolaAdView> =
        LinkedList<ITaboolaAdView>().also{
            // Collects matches in pre-order through the recursive overload.
            findNativeAdView(root, it)
        }

    /**
     * Try to find all taboola native ad views inside the given view and fill the collection.
     *
     * @param root View to test
     * @param col Collection to add all native views
     */
    @JvmStatic
    fun findNativeAdView(root: View, col: MutableCollection<ITaboolaAdView>) {
        when (root) {
            is ITaboolaAdView -> col.add(root)
        }
        if (root is ViewGroup) {
            // Children are visited in index order, so outer views come before nested ones and
            // siblings keep their order.
            for (i in 0 until root.childCount) {
                findNativeAdView(root.getChildAt(i), col)
            }
        }
    }

    /**
     * Inlined so that the lambda is only evaluated when the message passes. It prints when
     * logLevel is at most the priority, for example the WARN default lets WARN and ERROR through,
     * or when the platform reports logTag loggable at that priority.
     */
    internal inline fun log(priority: Int, msg: () -> String) {
        if (logLevel <= priority || Log.isLoggable(logTag, priority)) {
            Log.println(priority, logTag, msg())
        }
    }

    internal fun log(priority: Int, tag: String, msg: String) {
        log(priority) { "[$tag] $msg" }
    }

    @JvmStatic
    fun initialize() {
        // Runs only when neither bit is set, so calls after a success do nothing, while after a
        // missing-id exit both bits are zero again and a later call retries.
        if ((flags and (FLAG_INITIALIZE_TRIGGERED or FLAG_INITIALIZED)) == 0) {
            log(Log.DEBUG){"[$TAG] trigger initialization"}
            flags = flags or FLAG_INITIALIZE_TRIGGERED
            if (publisherId.isNullOrEmpty()) {
                log(Log.DEBUG){"[$TAG] missing publisherId for init taboola sdk"}
                // Clearing the triggered bit lets a later call retry once parseGeneralData has
                // supplied an id.
                flags = flags and FLAG_INITIALIZE_TRIGGERED.inv()
                return
            }

            // The SDK log level is fixed at WARN, independent of logLevel.
            Taboola.setLogLevel(Log.WARN)
            TBLPublisherInfo(publisherId).also{
                Taboola.init(it)
            }
            // Marks the SDK initialized and clears the triggered bit in one assignment.
            flags = (flags or FLAG_INITIALIZED) and FLAG_INITIALIZE_TRIGGERED.inv()
        }
    }

    /**
     * Each call replaces all four fields from obj, including values set by an earlier call.
     */
    fun parseGeneralData(obj: JSONObject) {
        publisherId = JsonUtils.optString(obj, PROP_TABOOLA_PUBLISHER_ID)
        publisherKey = JsonUtils.optString(obj, PROP_TABOOLA_PUBLISHER_KEY)
        apiEndPoint = JsonUtils.optString(obj, PROP_TABOOLA_API_END_POINT)
        taboolaAboutUrl = JsonUtils.optString(obj, PROP_TABOOLA_ABOUT_URL)
    }

    /**
     * Returns null unless page url, page type and placement name are non-blank; classic placements
     * also need a known type and a mode, and native ones need publisherKey and apiEndPoint from
     * parseGeneralData.
     */
    fun parseViewData(jsonObject: JSONObject): PlacementData? {
        val pageUrl = jsonObject.optString(PROP_TABOOLA_PAGE_URL)
        val pageType = jsonObject.optString(PROP_TABOOLA_PAGE_TYPE)
        val placementName = jsonObject.optString(PROP_TABOOLA_PLACEMENT_NAME)
        val placementMode = jsonObject.optString(PROP_TABOOLA_PLACEMENT_MODE)
        // -1 marks an unknown placement type
        val placementType = when (jsonObject.optString(PROP_TABOOLA_PLACEMENT_TYPE)) {
            "mid"    -> 0
            "bottom" -> 1
            "feed"   -> 2
            else     -> -1
        }
        // Defaults: not native, 128 by 128 thumbnails and one ad.
        val isNativePlacement = jsonObject.optBoolean(PROP_TABOOLA_PLACEMENT_NATIVE_API, false)
        val thumbnailWidth = jsonObject.optInt(PROP_TABOOLA_PLACEMENT_THUMBNAIL_WIDTH, DEFAULT_THUMBNAIL_SIZE)
        val thumbnailHeight = jsonObject.optInt(PROP_TABOOLA_PLACEMENT_THUMBNAIL_HEIGHT, DEFAULT_THUMBNAIL_SIZE)
        val adCount = jsonObject.optInt(PROP_TABOOLA_PLACEMENT_AD_COUNT, 1)

        // org.json optString gives an empty string for missing keys, so the blank check also
        // rejects absent entries.
        if (pageUrl.isNullOrBlank() || pageType.isNullOrBlank() || placementName.isNullOrBlank()) return null

        // for classic placement mode is needed
        if (!isNativePlacement && (-1 == placementType || placementMode.isNullOrBlank())) return null

        // native article placement needs data for native api
        if (isNativePlacement && (publisherKey.isNullOrBlank() || apiEndPoint.isNullOrBlank())) return null

        // The placement name serves both as the PlacementData name and inside the Taboola
        // settings.
        return PlacementData(placementName, AdsFactory.PROVIDER_TABOOLA).also{
            it.taboolaAdSettings = TaboolaPlacementData(
                pageUrl = pageUrl,
                pageType = pageType,
                placementName = placementName,
                placementMode = placementMode,
                placementType = placementType,
                isNative = isNativePlacement,
                thumbnailWidth = thumbnailWidth,
                thumbnailHeight = thumbnailHeight,
                publisherKey = publisherKey,
                apiEndPoint = apiEndPoint,
                adCount = adCount,
                taboolaAboutUrl = taboolaAboutUrl
            )

            // after is clamped to at least 0 and repeat to at least -1, so r = -5 becomes -1; both
            // placeholder heights are clamped to at least 0.
            it.after = max(0, jsonObject.optInt("a", 0))
            it.repeat = max(-1, jsonObject.optInt("r", 0))
            // placeholderMinHeight, placeholderMaxHeight
            it.placeholderMaxHeight = max(0, jsonObject.optInt("f", 0))
            it.placeholderMinHeight = max(0, jsonObject.optInt("c", 0))
        }
    }

    /**
     * Precondition: placement.taboolaAdSettings must hold a TaboolaPlacementData, as every branch
     * casts it.
     */
    override fun requestAd(context: Context, placement: PlacementData, extraData: AdsExtraData?): View? {
        log(Log.DEBUG){"[$TAG] create banner container (${placement.taboolaAdSettings as TaboolaPlacementData})"}
        // Only the initialized bit counts, so nothing is created until initialize has completed.
        if ((flags and FLAG_INITIALIZED) != FLAG_INITIALIZED) {
            log(Log.DEBUG){"[$TAG] SDK not initialized, skip creating banner container (${placement.taboolaAdSettings as TaboolaPlacementData})"}
            return null
        }

        val taboolaData = placement.taboolaAdSettings as TaboolaPlacementData

        // Only native placements produce a container; these checks repeat the native checks of
        // parseViewData.
        if (taboolaData.isNative) {
            if (taboolaData.publisherKey.isNullOrBlank()
                || taboolaData.pageType.isBlank() || taboolaData.placementName.isBlank()
                || taboolaData.apiEndPoint.isNullOrBlank()) {
                log(Log.DEBUG){"[$TAG] Missing data to create native banner container (${placement.taboolaAdSettings as TaboolaPlacementData})"}
                return null
            }

            // The container is returned after its own requestAd has been started with the whole
            // placement.
            return TaboolaNativeBannerContainer(context).also{
                it.requestAd(placement)
            }
        }

        return null
    }

    /**
     * Shorthands that forward to log with a fixed priority.
     */
    internal inline fun logV(msg: () -> String) {
        log(Log.VERBOSE, msg)
    }

    internal inline fun logD(msg: () -> String) {
        log(Log.DEBUG, msg)
    }

    internal inline fun logI(msg: () -> String) {
        log(Log.INFO, msg)
    }

    internal inline fun logW(msg: () -> String) {
        log(Log.WARN, msg)
    }

    internal inline fun logE(msg: () -> String) {
        log(Log.ERROR, msg)
    }
}
