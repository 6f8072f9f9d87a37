/*
 * Serves Google Mobile Ads placements: buildPlacement turns a JSON config into PlacementData with
 * GamAdSettings and keyword targeting, and requestAd wraps that placement in a native or banner
 * container view. The first call to initialize starts MobileAds, and the flags bits block later
 * calls. Its completion listener notifies every container queued in the shared HandlerCallback
 * while initialization was still running. Containers requested after that are notified at once
 * with an empty adapter status map. The IAB TCF consent string from the default SharedPreferences
 * is passed to the Verizon privacy settings, at most once per five minutes, except when that
 * preference itself changes.
 */
package de.evlator.ads.google

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.ads.mediation.verizon.VerizonPrivacy
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.verizon.ads.DataPrivacy

import de.evlator.ads.AbstractAdProvider
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.ads.PlacementData

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic
import kotlin.math.max

import org.json.JSONObject

/**
 * Because this is a singleton, flags, handler, listeners and the privacy timestamp are shared by
 * all callers in the process.
 */
object GoogleAdsProvider : AbstractAdProvider() {

    const val FLAG_APS_FAILED = 0x1
    const val FLAG_HEADER_BIDDING_FAILED = 0x2
    /**
     * These are bits of flags. TRIGGERED is set while MobileAds initialization runs, and
     * INITIALIZED replaces it once the completion listener has run.
     */
    private const val FLAG_INITIALIZE_TRIGGERED = 0x1
    private const val FLAG_INITIALIZED = 0x2
    private const val IAB_CONSENT_STRING = "IABTCF_TCString"
    /**
     * Throttle window in milliseconds, compared against elapsedRealtime, so 300000 is five
     * minutes.
     */
    private const val PRIVACY_SET_DATA_DELAY = 300000
    private const val TAG = "GoogleAdsProvider"
    const val DEBUG = false

    private var flags: Int = 0

    private var handler: Handler? = null

    private var initializationListener: OnInitializationCompleteListener? = null

    private var handlerCallback: HandlerCallback? = null

    private var consentListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    var logTag: String = "PIT_ADS.Google"

    var logLevel: Int = Log.WARN

    /**
     * Holds the elapsedRealtime of the last push that carried a non-empty consent string; 0 means
     * none yet, which turns the throttle off.
     */
    private var lastPrivacyDataSet: Long = 0

    /**
     * Prints when the priority reaches logLevel or the platform enables the tag at that priority.
     * The lambda builds the text only in that case, so with the default WARN, debug messages cost
     * nothing unless the tag is enabled.
     */
    internal inline fun log(priority: Int, msg: () -> String) {
        if (logLevel <= priority || Log.isLoggable(logTag, priority)) {
            Log.println(priority, logTag, msg())
        }
    }

    override fun requestAd(context: Context, placement: PlacementData, extraData: AdsExtraData?): View {
        logD { "[GoogleAdsProvider] requestAd(...), data = ${placement.gamAdSettings!!}" }

        // Refreshes consent before building the view; because of the throttle, repeated requests
        // within five minutes skip the preference read.
        setPrivacyData(context)

        placement.extraData = extraData
        val view = if (placement.gamAdSettings?.isNative == true) {
            GamNativeAdContainer(context, placement)
        } else {
            GamBannerContainer(context, placement)
        }

        // Before initialization completes, the view is queued and later notified by fireDone;
        // afterwards it is told immediately with an empty adapter status map.
        if (flags and FLAG_INITIALIZED == 0) {
            handlerCallback?.addCallback(view)
        } else {
            view.onInitializationComplete { return@onInitializationComplete emptyMap() }
        }

        return view
    }

    /**
     *
     * Initialize MobileAds of Google. This call is required for presenting ads within your application.
     * System might call this method more than 1x.
     *
     * @param context The context whose application context is used to initialize MobileAds
     */
    fun initialize(context: Context) {
        logD { "[GoogleAdsProvider] Call for initialize" }
        //Trigger the init process only one time.
        if (flags and (FLAG_INITIALIZED or FLAG_INITIALIZE_TRIGGERED) == 0) {
            logD { "[GoogleAdsProvider] Trigger initialization" }
            // The trigger bit is set before MobileAds.initialize runs, so any later call to initialize
            // skips this whole block; the completion listener sets FLAG_INITIALIZED.
            flags = flags or FLAG_INITIALIZE_TRIGGERED

            val appContext = context.applicationContext
            if (initializationListener == null) {
                initializationListener = OnInitializationCompleteListener {
                    logD { "[GoogleAdsProvider] Initialization finished" }
                    // Logs each adapter's status; a missing status logs a placeholder description
                    // and a latency of -1.
                    it.adapterStatusMap.keys.forEach { key ->
                        val state = it.adapterStatusMap[key]
                        logD {
                            val message = """Adapter name: %s, Description: %s, Latency: %d""".format(
                                Locale.GERMANY,
                                key,
                                state?.description ?: "NO STATUS FOR DESCRIPTION",
                                state?.latency ?: -1
                            )
                            "[GoogleAdsProvider] $message"
                        }
                    }
                    // Stops a second run of the listener from repeating the privacy push and the
                    // notifications.
                    if (flags and FLAG_INITIALIZED != 0) {
                        logD { "[GoogleAdsProvider] Already initialized" }
                        return@OnInitializationCompleteListener
                    }

                    setPrivacyData(appContext)

                    // For example, flags 0x1 becomes (0x1 and not 0x1) or 0x2 = 0x2, so initialize
                    // stays blocked and requestAd stops queueing views.
                    flags = (flags and FLAG_INITIALIZE_TRIGGERED.inv()) or FLAG_INITIALIZED
                    // Notifies the queued containers and empties the queue, then drops any
                    // messages still pending on the main-thread handler.
                    handlerCallback?.fireDone()
                    handler?.removeCallbacksAndMessages(null)
                }
            }

            if (handlerCallback == null) {
                handlerCallback = HandlerCallback()
            }

            if (handler == null) {
                // This handler runs on the main looper; its callback ignores messages and only
                // holds the queued containers.
                handler = Handler(Looper.getMainLooper(), handlerCallback)
            }

            MobileAds.initialize(context.applicationContext, initializationListener!!)
            // Consent changes skip the five-minute throttle by passing ignoreTime true; the key is
            // matched case-insensitively.
            consentListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                if (IAB_CONSENT_STRING.equals(key, true)) {
                    setPrivacyData(prefs.getString(IAB_CONSENT_STRING, null), true)
                }
            }
            // SharedPreferences keeps only weak references to change listeners, so the
            // consentListener field is what keeps this one alive.
            PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(consentListener)

            setPrivacyData(context)
        }
    }

    /**
     * Returns null when gam_id or gam_size is blank or the size name is unknown. optString yields
     * an empty string for a missing key, so absent prebid or APS ids become empty strings rather
     * than null, unless the placement is native.
     */
    fun buildPlacement(jsonObject: JSONObject, lokTitle: String): PlacementData? {
        val adUnitId = jsonObject.optString("gam_id")
        val size = jsonObject.optString("gam_size")
        val isNative = jsonObject.optBoolean("gam_native", false)
        var prebidId: String? = jsonObject.optString("header_bidding_id")
        // Converts seconds to milliseconds: interval 30 gives 30000, and auto_close_sec 5 gives
        // 5000.
        val interval = jsonObject.optInt("interval", 0) * 1000
        val autoCloseSec = jsonObject.optLong("auto_close_sec", 0L) * 1000L
        val userInteraction = jsonObject.optInt("user_interaction", 0)
        var apsId: String? = jsonObject.optString("aps_slot_uuid")

        if (size.isNullOrBlank() || adUnitId.isNullOrBlank()) {
            return null
        }
        val gamSize = when {
            size.equals("banner", ignoreCase = true) -> {
                AdSize.BANNER
            }

            size.equals("medium_rectangle", ignoreCase = true) -> AdSize.MEDIUM_RECTANGLE
            size.equals("interstitial", ignoreCase = true) -> {
                // Interstitials take 80 percent of the system screen size in dp, truncated, so 400
                // by 800 gives 320 by 640.
                val width = (Resources.getSystem().configuration.screenWidthDp * 0.8).toInt()
                val height = (Resources.getSystem().configuration.screenHeightDp * 0.8).toInt()
                AdSize(width, height)
            }

            else -> AdSize.INVALID
        }

        if (AdSize.INVALID == gamSize) {
            logD { "[GoogleAdsProvider] Missing size impl. - $size" }
            return null
        }

        // Native placements drop the header-bidding and Amazon slot ids.
        if (isNative) {
            prebidId = null
            apsId = null
        }

        val placement = PlacementData(adUnitId, AdsFactory.PROVIDER_GOOGLE)
        placement.gamAdSettings = GamAdSettings.Companion.Builder()
            .setAdSize(gamSize)
            .setAdUnitId(adUnitId)
            .setKeywords(buildKeywordMap(adUnitId, lokTitle))
            .setIsNativeAd(isNative)
            .setPrebidId(prebidId)
            .setInterval(interval)
            .setAutoCloseSec(autoCloseSec)
            .setUserInteraction(userInteraction)
            .setAmazonSlotUUID(apsId)
            .build()

        // Values are clamped so that after, the placeholder heights and countRec are at least 0
        // and repeat is at least -1. For example, r = -5 becomes -1, and m defaults to 1.
        placement.after = max(0, jsonObject.optInt("a", 0))
        placement.repeat = max(-1, jsonObject.optInt("r", 0))
        placement.placeholderMaxHeight = max(0, jsonObject.optInt("f", 0))
        placement.placeholderMinHeight = max(0, jsonObject.optInt("c", 0))
        placement.countRec = max(0, jsonObject.optInt("m", 1))

        return placement
    }

    /**
     * Splits the ad unit path on '/': "/1/app/news/top" gives ["", "1", "app", "news", "top"],
     * because the leading slash makes segment 0 empty, so segments 3 and 4 are news and top. Any
     * exception is printed and returns null.
     */
    @JvmStatic
    private fun buildKeywordMap(id: String, lokTitle: String?): Map<String, String>? {
        try {
            val splits = id.split("/".toRegex())
            // Segments 3 and 4 of the ad unit path are required
            if (splits.size < 5) {
                return null
            }

            val keywordMap = HashMap<String, String>()
            keywordMap["environment"] = "app"
            keywordMap["lokverz"] = splits[3]
            keywordMap["pos"] = splits[4]

            // The title entry is added only for a non-blank title.
            if (!lokTitle.isNullOrBlank()) {
                keywordMap["loktitel"] = lokTitle
            }

            return keywordMap
        } catch (ex: Throwable) {
            ex.printStackTrace()

            return null
        }
    }

    internal inline fun logV(msg: () -> String) {
        if (logLevel <= Log.VERBOSE || Log.isLoggable(logTag, Log.VERBOSE)) {
            Log.println(Log.VERBOSE, logTag, msg())
        }
    }

    internal inline fun logD(msg: () -> String) {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
            Log.println(Log.DEBUG, logTag, msg())
        }
    }

    internal inline fun logI(msg: () -> String) {
        if (logLevel <= Log.INFO || Log.isLoggable(logTag, Log.INFO)) {
            Log.println(Log.INFO, logTag, msg())
        }
    }

    internal inline fun logW(msg: () -> String) {
        if (logLevel <= Log.WARN || Log.isLoggable(logTag, Log.WARN)) {
            Log.println(Log.WARN, logTag, msg())
        }
    }

    internal inline fun logE(msg: () -> String) {
        if (logLevel <= Log.ERROR || Log.isLoggable(logTag, Log.ERROR)) {
            Log.println(Log.ERROR, logTag, msg())
        }
    }

    private fun setPrivacyData(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        // Skips when a consent string was pushed less than 300000 ms ago. With the last push at
        // 1000000 and now at 1200000, 900000 < 1000000, so nothing happens.
        if (lastPrivacyDataSet != 0L && now - PRIVACY_SET_DATA_DELAY < lastPrivacyDataSet) {
            return
        }
        setPrivacyData(PreferenceManager.getDefaultSharedPreferences(ctx).getString(IAB_CONSENT_STRING, null), false)
    }

    /**
     * ignoreTime true skips the throttle. A null or empty consent leaves the timestamp untouched,
     * so the next call tries again.
     */
    private fun setPrivacyData(consent: String?, ignoreTime: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!ignoreTime && lastPrivacyDataSet != 0L && now - PRIVACY_SET_DATA_DELAY < lastPrivacyDataSet) {
            return
        }
        if (!TextUtils.isEmpty(consent)) {
            lastPrivacyDataSet = now
            // Passes consent to the Verizon mediation adapter with GDPR scope and COPPA set and
            // location not authorized.
            VerizonPrivacy.getInstance().setDataPrivacy(
                DataPrivacy.Builder()
                    .setLocationUserAuthorized(false)
                    .setCoppaApplies(true)
                    .setGdprScope(true)
                    .setGdprConsent(consent)
                    .build()
            )
        }
    }

    /**
     * Collects containers requested before MobileAds finished; CopyOnWriteArrayList lets requestAd
     * add entries while fireDone reads the list.
     */
    private class HandlerCallback : Handler.Callback {

        private val callbacks: CopyOnWriteArrayList<OnInitializationCompleteListener> = CopyOnWriteArrayList()

        override fun handleMessage(msg: Message): Boolean {
            return false
        }

        fun addCallback(callback: OnInitializationCompleteListener) {
            callbacks.add(callback)
        }

        fun fireDone() {
            //Iterate from end to start
            for (i in callbacks.size - 1 downTo 0) {
                callbacks[i].onInitializationComplete { emptyMap() }
            }

            callbacks.clear()
        }
    }
}
