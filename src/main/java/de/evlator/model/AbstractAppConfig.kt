/*
 * Loads app settings from Firebase Remote Config and keeps the parsed values in companion fields
 * that every instance shares and static accessors read. Building any subclass instance starts a
 * chain: apply fetch settings, apply the bundled defaults, parse them, then fetch and activate the
 * online values and parse again. After each parse, registered observers are told on the main
 * thread, with remote false for defaults and true for the online values. Accessors that check
 * aInstance return fallback values until some instance has been built.
 */
package de.evlator.model

import android.os.Handler
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import de.evlator.jsonx.JsonReader
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R
import de.evlator.util.Log
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic
import org.json.JSONObject

abstract class AbstractAppConfig {

    /**
     * Each step starts only when the previous task succeeds. If the settings step fails or is
     * cancelled, the chain stops without calling any observer. The lock is held only while the
     * listeners are attached; the callbacks run later.
     */
    private fun initConfig() {
        sLock.withLock {
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(if (DEBUG) CACHE_INVALID_TIME_SEC else FETCH_TIME_DELAY_SEC)
                .build()
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                .addOnSuccessListener {
                    firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                        .addOnSuccessListener {
                            // The defaults are parsed before the flag is set and observers are
                            // told, so an observer already reads the default values in its
                            // callback.
                            readConfig(firebaseRemoteConfig)
                            defaultConfigLoaded = true
                            triggerConfigLoadSuccess(false)

                            // The fetch begins only after the defaults are in place. A failed or
                            // cancelled fetch reports remote=true and leaves the default values
                            // active.
                            firebaseRemoteConfig.fetchAndActivate()
                                .addOnSuccessListener {
                                    readConfig(firebaseRemoteConfig)
                                    onlineConfigLoaded = true
                                    triggerConfigLoadSuccess(true)
                                }
                                .addOnFailureListener {
                                    triggerConfigLoadFailed(true)
                                }
                                .addOnCanceledListener { triggerConfigLoadFailed(true) }
                        }
                        .addOnFailureListener {
                            triggerConfigLoadFailed(false)
                        }
                        .addOnCanceledListener { triggerConfigLoadFailed(false) }
                }
                .addOnFailureListener { }
                .addOnCanceledListener { }
        }
    }

    /**
     * Overrides should call this to keep ads, consent, dialog count and REWE values updated on
     * each of the two passes.
     */
    protected open fun readConfig(firebaseRemoteConfig: FirebaseRemoteConfig) {
        readAds(firebaseRemoteConfig)

        readCMP(firebaseRemoteConfig)

        postNotificationDialogDisplayCount = firebaseRemoteConfig.getLong(CONFIG_NOTIFICATION_DIALOG_DISPLAY_COUNT)

        readReweStuff(firebaseRemoteConfig)
    }

    private fun readAds(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val aAdConfigStr = firebaseRemoteConfig.getString(CONFIG_ADS)
        // An empty string keeps whatever ad config an earlier pass stored.
        if (aAdConfigStr.isNotEmpty()) {
            aAdConfig = JSONObject(aAdConfigStr)
        }
        aMinAppStartAds = firebaseRemoteConfig.getLong(CONFIG_MIN_APP_STARTS)
    }

    private fun readCMP(firebaseRemoteConfig: FirebaseRemoteConfig) {
        aCmpDisplayInterval = firebaseRemoteConfig.getLong(CONFIG_CMP_TOOL_DISPLAY_INTERVAL)
        aCmpShowCloseButton = firebaseRemoteConfig.getBoolean(CONFIG_CMP_TOOL_SHOW_CLOSE_BUTTON)
        aCmpUpdateInterval = firebaseRemoteConfig.getLong(CONFIG_CMP_UPDATE_INTERVAL)
    }

    private fun readReweStuff(firebaseRemoteConfig: FirebaseRemoteConfig) {
        // The mapping, the config object and the partner id are parsed independently, so one bad
        // value does not stop the others.
        readReweMapping(JsonReader(firebaseRemoteConfig.getString(ARG_REWE_MAPPING_OBJECT)))
        readReweConfig(JsonReader(firebaseRemoteConfig.getString(ARG_REWE_CONFIG)))
        try {
            // A missing "reweId" gives an empty string. A parse error keeps the previous id.
            reweMappingId = JSONObject(firebaseRemoteConfig.getString(ARG_REWE_PARTNER_ID)).optString("reweId", "")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun readReweMapping(reader: JsonReader) {
        // The shared map is emptied first, so input that is not an object leaves it empty rather
        // than keeping old entries.
        reweMapping.clear()
        val map = HashMap<Int, String>()
        try {
            with(reader) {
                if (optBeginObject()) {
                    var key: String?
                    var value: String? = null
                    while (hasNext()) {
                        key = nextName()
                        if (key != null) {
                            value = optString(null)
                        } else {
                            skipValue()
                        }
                        if (!value.isNullOrBlank()) {
                            // Keys must be integer strings. For {"12":"Mehl","x":"Zucker"}, 12
                            // maps to "Mehl" and "x" is reported and dropped.
                            try {
                                map[key.toInt()] = value
                            } catch (t: NumberFormatException) {
                                t.printStackTrace()
                            }
                        } else {
                            Log.e(TAG, "Null value found for key = $key")
                        }
                    }
                    endObject()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Entries collected before a thrown exception are still published, because this runs after
        // the catch.
        reweMapping.putAll(map)
    }

    @Suppress("SameParameterValue")
    private fun readReweConfig(reader: JsonReader) {
        // Each pass that finds an object overwrites all three values. A key missing from the
        // object becomes null, and only the early return keeps the old values.
        var reweApiUrl: String? = null
        var reweWebUrl: String? = null
        var reweImgParameter: String? = null
        try {
            with(reader) {
                // a missing config object keeps the previous values
                if (!optBeginObject()) {
                    return
                }
                while (hasNext()) {
                    when (val name = nextName()) {
                        ARG_REWE_API_URL -> reweApiUrl = optString(null)
                        ARG_REWE_WEB_URL -> reweWebUrl = optString(null)
                        ARG_REWE_IMG_PARAMETER -> reweImgParameter = optString(null)
                        else -> {
                            skipValue()
                            // Unknown keys are skipped rather than aborting the parse, so the
                            // object can carry extra fields.
                            Log.e(TAG, "readReweConfig unknown element found = $name")
                        }
                    }
                }
                endObject()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // The Companion prefix is needed because the locals shadow the companion properties of the
        // same names.
        Companion.reweApiUrl = reweApiUrl
        Companion.reweWebUrl = reweWebUrl
        Companion.reweImgParameter = reweImgParameter
    }

    private fun triggerConfigLoadFailed(remote: Boolean) {
        // Off the main thread, the method posts itself to the main looper and runs again there, so
        // observers are only called on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            // Iterating from the last index calls the newest observer first. An observer can also
            // remove itself during its callback without a later one being skipped.
            for (i in sAdConfigObserver.indices.reversed()) {
                sAdConfigObserver[i].onConfigLoadFailed(remote)
            }
        } else {
            Handler(Looper.getMainLooper()).post { triggerConfigLoadFailed(remote) }
        }
    }

    private fun triggerConfigLoadSuccess(remote: Boolean) {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            for (i in sAdConfigObserver.indices.reversed()) {
                sAdConfigObserver[i].onConfigLoadSuccess(remote)
            }
        } else {
            Handler(Looper.getMainLooper()).post { triggerConfigLoadSuccess(remote) }
        }
    }

    init {
        // Only the first instance is kept for the accessors. Every construction still calls
        // initConfig, so each new instance restarts the load chain.
        if (aInstance == null) {
            synchronized(AbstractAppConfig::class.java) {
                if (aInstance == null) aInstance = this
            }
        }
        initConfig()
    }

    companion object {
        /**
         * Callbacks arrive on the main thread. remote=false refers to the bundled defaults and
         * remote=true to the online fetch.
         */
        interface RemoteConfigObserver {
            fun onConfigLoadFailed(remote: Boolean)
            fun onConfigLoadSuccess(remote: Boolean)
        }

        private const val TAG = "AppConfig"
        private const val DEBUG = false
        private const val FETCH_TIME_DELAY_SEC = 6 * 60 * 60L
        private const val CACHE_INVALID_TIME_SEC = 60L

        private const val CONFIG_ADS = "android_ads_phone"
        private const val CONFIG_CMP_TOOL_DISPLAY_INTERVAL = "PIT_display_consent_tool_interval"
        private const val CONFIG_CMP_TOOL_SHOW_CLOSE_BUTTON = "PIT_show_consent_tool_close_button"
        private const val CONFIG_CMP_UPDATE_INTERVAL = "PIT_update_consent_interval"
        private const val CONFIG_NOTIFICATION_DIALOG_DISPLAY_COUNT = "PIT_notification_dialog_display_count"
        private const val CONFIG_MIN_APP_STARTS = "PIT_show_ads_launchcount"

        @Suppress("SpellCheckingInspection", "SpellCheckingInspection")
        private const val ARG_REWE_MAPPING_OBJECT = "PIT_rewe_recipe_mapping"
        @Suppress("SpellCheckingInspection")
        private const val ARG_REWE_CONFIG = "PIT_rewe_config"
        @Suppress("SpellCheckingInspection")
        private const val ARG_REWE_PARTNER_ID = "PIT_rewe_partner_id"
        private const val ARG_REWE_API_URL = "apiURL"
        private const val ARG_REWE_WEB_URL = "webURL"
        private const val ARG_REWE_IMG_PARAMETER = "imgURLParameter"


        private const val DEFAULT_MIN_APP_START_ADS: Long = 10

        /**
         * Becomes true only after a fetched value set has been activated and parsed, and never
         * goes back to false.
         */
        var onlineConfigLoaded = false
            private set
        private var aInstance: AbstractAppConfig? = null
        private val sLock = ReentrantLock()
        private val sAdConfigObserver = ArrayList<RemoteConfigObserver>()
        private var defaultConfigLoaded = false
        private var aAdConfig: JSONObject? = null

        /**
         * Starting values that apply until the first parse.
         */
        private var aCmpShowCloseButton: Boolean? = true
        private var aCmpDisplayInterval: Long? = 0L
        private var aCmpUpdateInterval: Long? = 0L

        private var aMinAppStartAds = DEFAULT_MIN_APP_START_ADS
        private var reweApiUrl: String? = null      // URL
        private var reweWebUrl: String? = null        // URL
        @JvmStatic
        var reweImgParameter: String? = null
            private set
        private var reweMappingId: String? = null   // partnerId

        private var postNotificationDialogDisplayCount = 0L

        private val reweMapping = HashMap<Int, String>()

        @JvmStatic
        fun addAdConfigListener(observer: RemoteConfigObserver?) {
            // A null observer is ignored, and an observer already registered is not added a second
            // time.
            if (observer != null && !sAdConfigObserver.contains(observer)) sAdConfigObserver.add(observer)
        }

        @JvmStatic
        fun removeAdConfigListener(observer: RemoteConfigObserver?) {
            if (observer != null) sAdConfigObserver.remove(observer)
        }

        @JvmStatic
        fun getAdConfig(): JSONObject? {
            return aAdConfig
        }

        @JvmStatic
        fun showCmpToolCloseButton(): Boolean {
            // True only once an instance exists and the parsed flag is exactly true.
            return aInstance != null && aCmpShowCloseButton == true
        }

        @JvmStatic
        fun getCmpToolDisplayInterval(): Long? {
            // Returns 0 before any instance exists. After that it returns the stored value, which
            // is also 0 until a parse sets it.
            return if (aInstance != null) aCmpDisplayInterval else 0
        }

        @JvmStatic
        fun getMinAppStartApp(): Long {
            // Returns 10 until an instance exists.
            return if (aInstance != null) aMinAppStartAds else DEFAULT_MIN_APP_START_ADS
        }

        @JvmStatic
        fun getPostNotificationDialogDisplayCount(): Long {
            return postNotificationDialogDisplayCount
        }

        @JvmStatic
        fun getReweConformNameForIngredientById(id: Int): String? {
            // Returns null for any id that is not in the mapping, including before the first parse
            // or after a failed one.
            return reweMapping[id]
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun buildReweApiUrl(): URL {
            // With no configured API URL, the URL comes from a string resource formatted with
            // reweMappingId, which may still be null or empty. A malformed result throws
            // MalformedURLException to the caller.
            return if (reweApiUrl.isNullOrBlank()) {
                URL(ContextProvider.getAnyContext().getString(R.string.url_rewe_mapping_id, reweMappingId))
            } else {
                URL(reweApiUrl)
            }
        }

        @JvmStatic
        fun buildReweWebUrl(mappingId: String): String {
            // A blank configured template falls back to the string resource with the mapping id
            // filled in.
            return if (reweWebUrl.isNullOrBlank()) {
                ContextProvider.getAnyContext().getString(R.string.url_rewe_cart_page, mappingId)
            } else {
                // Every "[mappingID]" in the template is replaced. For example,
                // ".../cart/[mappingID]" with "abc" becomes ".../cart/abc".
                reweWebUrl?.replace("[mappingID]", mappingId).orEmpty()
            }
        }
    }
}
