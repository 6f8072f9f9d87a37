/*
 * Loads native ads for one placement from a JSON endpoint and shows them as child views of this
 * banner container. requestAd and refreshAd lead to refreshPlacement. It builds a request body
 * from the placement settings, the consent values in the default shared preferences and the shared
 * user session, then starts one Task. Task parses the reply off the main thread, and onFinish or
 * onFailure posts the result to the main looper. There onTaskFinished fills the layout, or
 * onTaskFailure clears it. The task field lets only one request run at a time, and stale tasks use
 * it to drop their results. checkReporting fires availability and visibility event URLs at most
 * once per filled layout, and clearLayout resets that state.
 */
package de.evlator.ads.taboola

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Browser
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.preference.PreferenceManager

import de.evlator.ads.AbstractBannerContainer
import de.evlator.ads.AdsFactory
import de.evlator.ads.PlacementData
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.HttpClientNoOpTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer
import de.evlator.rezeptebase.R
import de.evlator.ui.util.ViewUtil

import java.net.URL
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every method reads the current placement from aPlacement, which requestAd sets. A result that
 * arrives later is therefore applied with whatever placement is stored at that moment.
 */
class TaboolaNativeBannerContainer: AbstractBannerContainer {

    companion object {
        /**
         * Put in brackets at the start of every log message of this class.
         */
        private const val TAG = "TaboolaNativeBannerContainer"
    }

    constructor(context: Context): super(context)

    /**
     * Ad configs from the last load that drew ads. checkReporting reads the event URLs from index
     * 0. onTaskFinished replaces the contents, and onTaskFailure and destroyAd empty it.
     */
    private val placementDataList = mutableListOf<TaboolaAdConfig>()
    /**
     * The request in flight, or null. While it is non-null, refreshPlacement starts nothing new.
     * Task callbacks compare themselves to it so that a cancelled or replaced task cannot clear it
     * or deliver results.
     */
    private var task: Task? = null
    /**
     * True once createAndFillLayout has added at least one child. Both reports in checkReporting
     * require it, and clearLayout resets it.
     */
    private var layoutSet = false
    /**
     * Keep each event URL to at most one request per filled layout. clearLayout resets both flags,
     * so the next filled layout can report again.
     */
    private var visibilityReported = false
    private var availabilityReported = false
    /**
     * Set by doOnScrollChanged once more than half of the view's height is on screen. Only
     * clearLayout sets it back to false.
     */
    private var visibilityThresholdReached = false

    /**
     * Entry point for a new placement. It records a load with the placement id and then starts the
     * fetch. If a task is still running, refreshPlacement returns early, and the running task's
     * result is shown under this new placement.
     */
    override fun requestAd(placement: PlacementData) {
        // The message is written when the provider's own level is DEBUG or lower, or when Android
        // logging is enabled for the provider tag at DEBUG. Every log call in this class is
        // guarded the same way, with ERROR where errors are logged.
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] requestAd(...), placementName = ${placement.id}")
        }
        // Stored first, because refreshPlacement reads the placement back through aPlacement.
        aPlacement = placement
        AdsFactory.trackAdLoad(placement.id.toString(), null)
        refreshPlacement()
    }

    /**
     * Checks the settings and builds the request. If settings, publisherKey or apiEndPoint are
     * missing, it returns without tracking a failure and leaves the current views untouched.
     */
    private fun refreshPlacement() {
            val placementData = aPlacement
            // With no placement or no Taboola settings there is nothing to request, so the method
            // returns at once.
            val settings = placementData?.taboolaAdSettings ?: run {
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] refreshPlacement(...), ERROR no settings found")
                }
                return
            }
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                    "[$TAG] refreshPlacement(...), start for placementName = ${settings.placementName}"
                )
            }
        // Only one request at a time. A refresh during a running load is dropped, not queued.
        if (null != this.task) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                        "[$TAG] refreshPlacement(...), placementName = ${settings.placementName}, task already running, end here"
                    )
                }
                return
            }

            val publisherKey: CharSequence? = settings.publisherKey
            // isNullOrBlank also rejects a key made only of whitespace.
            if (publisherKey.isNullOrBlank()) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                        "[$TAG] refreshPlacement(...), missing publisherKey for placementName = ${settings.placementName}"
                    )
                }
                return
            }
            val apiEndPoint: CharSequence? = settings.apiEndPoint
            if (apiEndPoint.isNullOrBlank()) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                        "[$TAG] refreshPlacement(...), missing apiEndPoint for placementName = ${settings.placementName}"
                    )
                }
                return
            }

            // Covers both building the JSON and starting the task. Any throwable cancels and
            // clears task, so a later refresh is not blocked by a task that never ran.
            try {
                val sb = JsonStringer().beginObject()
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // The IAB TCF consent values from the default shared preferences. The TC string
                // may be null and is written as it is. gdprApplies defaults to -1 when the key is
                // missing.
                val tcString: String? = prefs.getString("IABTCF_TCString", null)
                val gdprApplies: Int = prefs.getInt("IABTCF_gdprApplies", -1)

                // The consent flag is true only for a stored value of exactly 1. A stored 0 and a
                // missing key (-1) both send false.
                sb.name("app")
                    .beginObject()
                    .name("type")
                        .value("Mobile")
                        .name("origin")
                        .value("CLIENT")
                        .name("apiKey")
                        .value(settings.publisherKey)
                        .name("consent")
                        .beginObject()
                        .name("gdprApplies")
                        .value(1 == gdprApplies)
                        .name("daisyBit")
                        .value(tcString)
                    .endObject()
                .endObject()

                // The session comes from the provider, so all containers share it. onTaskFinished
                // replaces it with the session from each reply that carries one.
                sb.name("user")
                    .beginObject()
                        .name("session").value(TaboolaAdsProvider.userSession)
                .endObject()

                // Uppercasing with Locale.ENGLISH gives the same result on every device locale;
                // for example "article" becomes "ARTICLE" even under a Turkish locale.
                sb.name("source")
                    .beginObject()
                        .name("type").value(settings.pageType.uppercase(Locale.ENGLISH))
                        .name("url").value(settings.pageUrl)
                        .name("id").value("/")
                .endObject()

                // The view id is this container's hashCode().
                sb.name("view")
                    .beginObject()
                        .name("id").value(hashCode())
                .endObject()

                // Turns the dp sizes from the settings into pixels. For example, a width of 160 at
                // density 2.75 gives 440.
                val density: Float = context.resources.displayMetrics.density
                // Exactly one placement entry is sent. It asks for settings.adCount
                // recommendations with a thumbnail of the converted size.
                sb.name("placements").beginArray()
                .beginObject()
                    .name("name").value(settings.placementName)
                    .name("recCount").value(settings.adCount)
                    .name("thumbnail")
                    .beginObject()
                            .name("width")
                            .value((settings.thumbnailWidth * density).toInt())
                    .name("height")
                    .value((settings.thumbnailHeight * density).toInt())
                .endObject()
                .endObject()

                sb.endArray()

                sb.endObject()

                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] refreshPlacement(...), trigger execute placementName = ${settings.placementName}"
                    )
                }

                // task is assigned before executeMe so that the callbacks' identity checks already
                // match this instance.
                task = Task(apiEndPoint.toString(), sb.toString())
                task?.executeMe()
            } catch (t: Throwable) {
                t.printStackTrace()
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] refreshPlacement(...), error building json object for placementName = ${settings.placementName}"
                    )
                }
                // Undoes a task that was created before the throw, so the next refreshPlacement
                // can start again.
                task?.cancel()
                task = null
            }
        }

    /**
     * An inner class, so its callbacks can read and clear the container's task field and read
     * aPlacement. onProcess fills taboolaPlacementDataList and session, and onFinish hands both to
     * the main thread.
     */
    private inner class Task(
        val apiUrl: String,
        val postData: String): HttpClientJsonReaderTask() {

        /**
         * Results of this task only. They reach placementDataList through onTaskFinished.
         */
        val taboolaPlacementDataList = mutableListOf<TaboolaAdConfig>()
        var session: String? = null
        /**
         * A new URL is built from apiUrl on each access. A malformed endpoint makes the URL
         * constructor throw MalformedURLException.
         */
        override val url: URL get() {
            return URL(apiUrl)
        }

        /**
         * Attaches postData as a text/plain body through post, then starts the task with
         * execute(3).
         */
        fun executeMe() {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                val settings = aPlacement?.taboolaAdSettings
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.execute(...), placementName = ${settings?.placementName}"
                )
            }
            this.post(postData.toRequestBody("text/plain".toMediaType()))
            execute(3)
        }

        /**
         * A streaming parse of the reply. Only user.session and the placements array are read, and
         * every other key is skipped. Results are collected in locals and copied to the fields
         * only at the end, and the list is cleared first. So a throw part way, or a root that is
         * not an object, leaves an empty list and a null session.
         */
        override fun onProcess(reader: JsonReader) {
            try {
                val ad_configs = mutableListOf<TaboolaAdConfig>()
                taboolaPlacementDataList.clear()
                var session_id: String? = null

                // When optBeginObject returns false, the reply has no object to read and the
                // method returns with empty results.
                if (!reader.optBeginObject()) return

                while(reader.hasNext()) {
                    when( reader.nextName() ) {
                        "user" -> {
                            if (reader.optBeginObject()) {
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "session" -> session_id = reader.optString(null)
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            }
                        }
                        "placements" -> {
                            if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    // Entries that buildFrom returns as null are left out, so the
                                    // list can be shorter than the array.
                                    TaboolaAdConfig.buildFrom(reader)?.let { ad_configs.add(it)}
                                }
                                reader.endArray()
                            }
                        }
                        else ->
                            reader.skipValue()
                    }
                }

                // Closes the root object once all of its names have been read.
                reader.endObject()

                //give about-url to placement data

                val about_url = aPlacement
                    ?.taboolaAdSettings
                    ?.taboolaAboutUrl
                    ?.takeIf { it.isNotBlank() }

                about_url?.let { about_url_non_null ->
                    ad_configs.forEach { ad_config ->
                        ad_config.placementsAds.forEach { placement_data ->
                            placement_data.taboolaAboutUrl = about_url_non_null
                        }
                    }
                }


                // Published only after the whole reply has been parsed.
                session = session_id
                taboolaPlacementDataList.addAll(ad_configs)

            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        /**
         * Clears task only if it is still this instance, so cancelling an old task never wipes a
         * newer one.
         */
        override fun onCancelled(){
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                val settings = aPlacement?.taboolaAdSettings
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onCancelled(...), placementName = ${settings?.placementName}"
                )
            }
            if (task != this) return
            task = null
        }

        /**
         * The local val task shadows the field. The check drops results of a task that has been
         * cancelled or replaced in the meantime.
         */
        override fun onFinish(){
            val task = this@TaboolaNativeBannerContainer.task
            if (task != this) {
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    val settings = aPlacement?.taboolaAdSettings
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] Task.onFinish(...), wrong task for placementName = ${settings?.placementName}"
                    )
                }
                return
            }
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                val settings = aPlacement?.taboolaAdSettings
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onFinish(...), placementName = ${settings?.placementName}"
                )
            }
            // Cleared before the post, so a refresh that runs from the posted callback or later
            // may start a new task.
            this@TaboolaNativeBannerContainer.task = null

            // View changes must run on the main thread, so the result is posted to the main
            // looper. The task's own list instance is passed, and onTaskFinished copies it.
            Handler(Looper.getMainLooper()).post {
                onTaskFinished(taboolaPlacementDataList, session)
            }
        }

        /**
         * Follows onFinish: a stale task returns without touching state. The current task clears
         * the field and posts onTaskFailure to the main looper.
         */
        override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?){
            if (task != this) {
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    val settings = aPlacement?.taboolaAdSettings
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] Task.onFailure(...), wrong task for placementName = ${settings?.placementName}, errorCode = ${errorCode}, exception = ${exception?.message}"
                    )
                }
                return
            }
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            val settings = aPlacement?.taboolaAdSettings
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onFailure(...), placementName = ${settings?.placementName}, errorCode = ${errorCode}, exception = ${exception?.message}"
                )
            }
            task = null

            Handler(Looper.getMainLooper()).post {
                onTaskFailure()
            }
        }
    }

    /**
     * Runs on the main thread. It tracks the loaded count before any check, so the failure paths
     * below are also recorded as loaded first. With null settings, the placement name passed to
     * tracking is the string "null".
     */
    private fun onTaskFinished(
            pds: MutableList<TaboolaAdConfig>,
            session: String?) {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings

        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onTaskFinished(...), placementName = ${settings?.placementName}, adCount = ${pds.size}"
            )
        }
        AdsFactory.trackAdLoaded(settings?.placementName.toString(), pds.size.toLong())

        if (null == settings) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] onTaskFinished(...), no settings found, call onTaskFailed to clear ad"
                )
            }
            onTaskFailure()
            return
        }

        // The shared user session changes only when the reply carried one.
        session?.let {
            TaboolaAdsProvider.userSession = it
        }

        // Success needs at least one config whose first entry has ads. Only the first config is
        // drawn, and the whole list is kept for checkReporting.
        if ((0 < pds.size) && (0 < pds[0].placementsAds.size)) {
            placementDataList.clear()
            placementDataList.addAll(pds)
            if (pds.size > 0) {
                createAndFillLayout(pds[0])
            } else {
                clearLayout()
            }
        } else {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] onTaskFinished(...), no ads delivered, call onTaskFailed to clear ad"
                )
            }
            // An empty reply is handled like a failed request, so a stale ad is not left on
            // screen.
            onTaskFailure()
        }
    }

    /**
     * Records the failure, drops the configs and removes all child views. It runs for network
     * failures, missing settings and empty replies alike.
     */
    private fun onTaskFailure() {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onTaskFailure(...), placementName = ${settings?.placementName}"
            )
        }
        AdsFactory.trackAdFailed(settings?.placementName.toString(), null)
        placementDataList.clear()
        clearLayout()
    }

    /**
     * One ad uses the listing layout. Several ads use a container chosen by viewType: 2, 4 and 7 use
     * categorie, 3 uses detail.
     */
    private fun createAndFillLayout(placement: TaboolaAdConfig) {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] createAndFillLayout(...), placementName = ${settings?.placementName}"
            )
        }

        // Settings come from placementData, so this check leaves the function when aPlacement is
        // null.
        if ((settings == null) || (placementData == null)) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] createAndFillLayout(...), no settings")
            }
            return
        } else {
            // Removing old children also resets the reporting flags, so the new layout reports
            // once again. On a first fill the container is empty, no reset happens, and a
            // visibility threshold reached earlier still counts.
            if (childCount > 0) {
                clearLayout()
            }

            var layout: View? = null

            // One ad: the listing layout is inflated with this container as parent but not
            // attached, so it gets layout params that fit this container.
            if (1 == placement.placementsAds.size) {
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] createAndFillLayout(...), single add for placementName = ${settings.placementName}"
                    )
                }

                val inflater = LayoutInflater.from(context)
                layout = inflater.inflate(R.layout.taboola_native_ad_view_listing, this, false)

                val adView = TaboolaAdsProvider.findNativeAdView(layout)
                if (adView != null) {
                    // The second argument is the child index. MATCH_PARENT equals -1, which
                    // addView takes as appending at the end.
                    addView(layout, LayoutParams.MATCH_PARENT, layout.layoutParams)
                    adView.setAdData(placement.placementsAds[0])
                } else {
                    if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(TaboolaAdsProvider.logTag, Log.ERROR)) {
                        Log.println(
                            Log.ERROR,
                            TaboolaAdsProvider.logTag,
                            "[$TAG] createAndFillLayout(), ERROR inflating taboola_native_ad_view_listing!"
                        )
                    }
                }
            } else if (1 < placement.placementsAds.size) {
                val adCount = placement.placementsAds.size
                val context = this.context
                val inflater = LayoutInflater.from(context)

                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] createAndFillLayout(...), multi ad for placementName = ${settings.placementName}, count = ${adCount}"
                    )
                }

                // Only these view types choose a container. For any other value, layout stays null
                // and the error branch below logs that no adContainer was found.
                when (placementData.viewType) {
                    AdsFactory.VIEW_TYPE_CATEGORY, AdsFactory.VIEW_TYPE_OVERVIEW -> {
                        layout = inflater.inflate(R.layout.taboola_native_ad_multi_container_categorie, this, false)
                    }
                    AdsFactory.VIEW_TYPE_DETAIL -> {
                        layout = inflater.inflate(R.layout.taboola_native_ad_multi_container_detail, this, false)
                    }
                    AdsFactory.VIEW_TYPE_MEDIA_LIST -> {
                        layout = inflater.inflate(R.layout.taboola_native_ad_multi_container_categorie, this, false)
                    }
                }

                // The chosen layout must hold a ViewGroup with id taboola_ad_container. The ads go
                // into that ViewGroup, and the outer layout is added to this container.
                val adContainer = layout?.findViewById<View>(R.id.taboola_ad_container) as? ViewGroup

                if (adContainer != null) {
                    // gotDoubleView stops two double rows from following each other directly. Each
                    // pass takes one or two ads and moves index forward by the same amount.
                    // Example with 5 ads and settings.adCount 5: ad 0 is single, ads 1 and 2 form
                    // a double row, and ads 3 and 4 are single.
                    var gotDoubleView = false
                    var index = 0
                    while (index < adCount) {
                        // Example with settings.adCount 2 and 2 ads delivered: at index 0 one
                        // double row is built from ads 0 and 1, index becomes 2, and the loop
                        // ends.
                        if (settings.adCount == 2 && adCount >= 2) {
                            // two ads configured: show them side by side in double rows
                            if (((adCount > 3) && (index == 1) && (settings.adCount > 3)) || (settings.adCount == 2 && adCount >= 2)) {
                                // A row is inflated for each pair and holds the two ad views next
                                // to each other.
                                val doubleLayout = LayoutInflater.from(context).inflate(R.layout.native_ad_double_row, this, false)
                                val doubleContainer = doubleLayout as ViewGroup

                                val factor: Float = context.resources.displayMetrics.density
                                // 6 dp in pixels. At density 3 this is 18 px on each inner side,
                                // so 36 px between the two ads.
                                val margin = (6 * factor).toInt()
                                for (doubleIndex in 0..1) {
                                    val ad = placement.placementsAds[index + doubleIndex]
                                    val view = if (placementData.viewType == AdsFactory.VIEW_TYPE_DETAIL) {
                                        inflater.inflate(R.layout.taboola_native_ad_multi_view_details, doubleContainer, false)
                                    } else {
                                        inflater.inflate(R.layout.taboola_native_ad_multi_view_categorie, doubleContainer, false)
                                    }

                                    // The view was inflated with doubleContainer as root, so this
                                    // cast succeeds only when those params are LinearLayout
                                    // params.
                                    var lp: LinearLayout.LayoutParams? = view.layoutParams as? LinearLayout.LayoutParams

                                    if (adContainer is LinearLayout) {
                                        if (null == lp) {
                                            lp = LinearLayout.LayoutParams(
                                                    LayoutParams.MATCH_PARENT,  // width
                                                    LayoutParams.WRAP_CONTENT,  // height
                                                    1.0f                        // weight
                                            )
                                        }
                                        // Width 0 with weight 1 on both children splits the row
                                        // into two equal halves. The end margin on the first and
                                        // the start margin on the second form the gap.
                                        lp.weight = 1.0f
                                        lp.width = 0
                                        if (0 == doubleIndex) {
                                            lp.marginEnd = margin
                                        } else {
                                            lp.marginStart = margin
                                        }
                                    }

                                    view.layoutParams = lp
                                    // In a double row the ad view is looked up by id inside the
                                    // inflated view. A view without that id, or one that is not an
                                    // ITaboolaAdView, stays without data.
                                    val adView = view.findViewById<View>(R.id.taboola_native_container)

                                    (adView as? ITaboolaAdView)?.setAdData(ad)
                                    doubleContainer.addView(view)
                                }

                                // The row is added only when it holds views.
                                if (doubleContainer.childCount > 0) {
                                    adContainer.addView(doubleContainer)
                                }
                                index += 2
                            } else {
                                // Single entries cast the inflated root view itself to
                                // ITaboolaAdView. Double rows look it up by id.
                                val ad = placement.placementsAds[index]
                                val view = if (placementData.viewType == AdsFactory.VIEW_TYPE_DETAIL) {
                                    inflater.inflate(R.layout.taboola_native_ad_multi_view_details, adContainer, false)
                                } else {
                                    inflater.inflate(R.layout.taboola_native_ad_multi_view_categorie, adContainer, false)
                                }

                                (view as ITaboolaAdView).setAdData(ad)
                                adContainer.addView(view)
                                index++
                            }
                            continue
                        } else if ((!gotDoubleView) && (index > 0) && (index + 2 <= adCount)) {
                            // after a single ad the next two ads are shown side by side
                            val doubleLayout = LayoutInflater.from(context).inflate(R.layout.native_ad_double_row, this, false)
                            // Built the same way as the pair rows above: two weighted halves with
                            // a 6 dp gap.
                            val doubleContainer = doubleLayout as ViewGroup

                            val factor: Float = context.resources.displayMetrics.density
                            val margin = (6 * factor).toInt()
                            for (doubleIndex in 0..1) {
                                val ad = placement.placementsAds[index + doubleIndex]
                                val view = if (placementData.viewType == AdsFactory.VIEW_TYPE_DETAIL) {
                                    inflater.inflate(R.layout.taboola_native_ad_multi_view_details, doubleContainer, false)
                                } else {
                                    inflater.inflate(R.layout.taboola_native_ad_multi_view_categorie, doubleContainer, false)
                                }

                                var lp: LinearLayout.LayoutParams? = view.layoutParams as? LinearLayout.LayoutParams

                                if (adContainer is LinearLayout) {
                                    if (null == lp) {
                                        lp = LinearLayout.LayoutParams(
                                                LayoutParams.MATCH_PARENT,  // width
                                                LayoutParams.WRAP_CONTENT,  // height
                                                1.0f                        // weight
                                        )
                                    }
                                    lp.weight = 1.0f
                                    lp.width = 0
                                    if (0 == doubleIndex) {
                                        lp.marginEnd = margin
                                    } else {
                                        lp.marginStart = margin
                                    }
                                }

                                view.layoutParams = lp
                                val adView = view.findViewById<View>(R.id.taboola_native_container)

                                (adView as? ITaboolaAdView)?.setAdData(ad)
                                doubleContainer.addView(view)
                            }

                            if (doubleContainer.childCount > 0) {
                                adContainer.addView(doubleContainer)
                            }
                            index += 2
                            // Forces the next ad to be single. The else branch resets the flag, so
                            // pairs and singles alternate after the first single.
                            gotDoubleView = true
                        } else {
                            // Also the fallback for the last ad when no pair fits.
                            val ad = placement.placementsAds[index]
                            val view = if (placementData.viewType == AdsFactory.VIEW_TYPE_DETAIL) {
                                inflater.inflate(R.layout.taboola_native_ad_multi_view_details, adContainer, false)
                            } else {
                                inflater.inflate(R.layout.taboola_native_ad_multi_view_categorie, adContainer, false)
                            }

                            (view as ITaboolaAdView).setAdData(ad)
                            adContainer.addView(view)
                            index++
                            gotDoubleView = false
                        }
                    }
                } else {
                    if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(TaboolaAdsProvider.logTag, Log.ERROR)) {
                        Log.println(
                            Log.ERROR,
                            TaboolaAdsProvider.logTag,
                            "[$TAG] createAndFillLayout(), ERROR no adContainer found in layout"
                        )
                    }
                }

                // A container without ad views is not added, so childCount can stay 0 and
                // layoutSet stays false.
                if ((adContainer == null) || (adContainer.childCount == 0)) {
                    layout = null
                }

                if (layout != null) {
                    // Index -1 (MATCH_PARENT) appends the layout at the end, as in the single-ad
                    // case.
                    addView(layout, LayoutParams.MATCH_PARENT, layout.layoutParams)
                    layout.visibility = View.VISIBLE
                }
            } else {
                if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(TaboolaAdsProvider.logTag, Log.ERROR)) {
                    Log.println(
                        Log.ERROR,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] createAndFillLayout(), ERROR no ads found"
                    )
                }
            }

            // Every view with id taboola_logo under this container opens the about URL in a
            // browser. EXTRA_APPLICATION_ID passes the app's package name to the browser. Any
            // exception from startActivity, for example when no app handles the intent, is only
            // logged.
            if (!settings.taboolaAboutUrl.isNullOrBlank()) {
                val url = settings.taboolaAboutUrl
                ViewUtil.findViewsById(
                    this,
                    R.id.taboola_logo
                ).forEach { view ->
                    view.setOnClickListener {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
                            context.startActivity(intent)
                        } catch (e: java.lang.Exception) {
                            if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(TaboolaAdsProvider.logTag, Log.ERROR)) {
                                Log.println(
                                    Log.ERROR,
                                    TaboolaAdsProvider.logTag,
                                    "[$TAG] error starting intent for taboolaAboutUrl"
                                )
                            }
                        }
                    }
                }
            }

            // Reporting is enabled only when something was added. checkReporting then sends
            // availability at once, and visibility too if the threshold is already reached.
            if (childCount == 0) {
                if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(TaboolaAdsProvider.logTag, Log.ERROR)) {
                    Log.println(
                        Log.ERROR,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] createAndFillLayout(), no ads added to container"
                    )
                }
            } else {
                layoutSet = true
            }
            checkReporting()
        }
    }

    /**
     * Each native ad view under this container gets destroyAd before its view is removed. The
     * reporting flags are then reset, so the next filled layout starts from scratch.
     */
    private fun clearLayout() {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
        Log.DEBUG,
        TaboolaAdsProvider.logTag,
        "[$TAG] clearLayout(...), placementName = ${settings?.placementName}"
    )
        }

        val nativeAdViews = TaboolaAdsProvider.findNativeAdViews(this)
        nativeAdViews.forEach { view ->
            view.destroyAd()
        }

        removeAllViews()

        layoutSet = false
        visibilityReported = false
        availabilityReported = false
        visibilityThresholdReached = false
    }

    /**
     * Visibility needs this view visible, a filled layout and the scroll threshold. Availability
     * needs only the filled layout. Both URLs come from the first config. The reported flag is set
     * even when the URL is blank, so a blank URL is not checked again until clearLayout runs.
     */
    private fun checkReporting() {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings

        if (settings == null) return

        if (visibility == View.VISIBLE) {
            if (!visibilityReported && layoutSet && visibilityThresholdReached) {
                if (placementDataList.isNotEmpty()) {
                    val report = placementDataList[0].placementEventVisible
                    if (!report.isNullOrBlank()) {
                        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                            Log.println(
                                Log.DEBUG,
                                TaboolaAdsProvider.logTag,
                                "[$TAG] checkReporting(...), reportVisibility for placementName = ${settings.placementName}"
                            )
                        }
                        // Fires the visibility URL through ReporterTask with execute(1).
                        ReporterTask(report).execute(1)
                    }
                    visibilityReported = true
                }
            }
        }
        // Independent of visibility, so it fires as soon as a layout is set, even while the view
        // is hidden.
        if (layoutSet && !availabilityReported) {
            if (placementDataList.isNotEmpty()) {
                val report = placementDataList[0].placementEventAvailable?.takeIf { it.isNotBlank() }
                if (report != null) {
                    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
                        Log.println(
                            Log.DEBUG,
                            TaboolaAdsProvider.logTag,
                            "[$TAG] checkReporting(...), reportAvailability for placementName = ${settings.placementName}"
                        )
                    }
                    ReporterTask(report).execute(1)
                }
                availabilityReported = true
            }
        }
    }

    /**
     * Repeats the fetch for the stored placement. Unlike requestAd it records no load, and it does
     * nothing while a task runs.
     */
    override fun refreshAd() {
        val placementData = aPlacement
        val settings = placementData?.taboolaAdSettings
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onRefresh(...), placementName = ${settings?.placementName}"
            )
        }
        refreshPlacement()
    }

    /**
     * Cancels and clears the task at once, so its callbacks see themselves as stale. The view
     * cleanup is posted to the main looper, and clearLayout then destroys the ad views and resets
     * the flags.
     */
    override fun destroyAd() {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG)) {
            val placementData = aPlacement
            val settings = placementData?.taboolaAdSettings
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onDestroy(...), placementName = ${settings?.placementName}"
            )
        }
        task?.cancel()
        task = null
        placementDataList.clear()

        Handler(Looper.getMainLooper()).post {
            clearLayout()
        }
    }

    /**
     * Reporting is rechecked only when this container's own visibility changes, not when an
     * ancestor's does.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (this == changedView) {
            checkReporting()
        }

    }

    /**
     * Wraps an event URL in HttpClientNoOpTask. checkReporting starts it with execute(1).
     */
    private class ReporterTask(report: String) : HttpClientNoOpTask(report)

    /**
     * Checks on every scroll change whether more than half of this view is visible.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        doOnScrollChanged()
    }

    /**
     * Example: with a height of 401, more than 200 px must be on screen, because 401 / 2 = 200 in
     * integer math and exactly 200 does not count. getGlobalVisibleRect returns false when the
     * view is clipped away entirely.
     */
    private fun doOnScrollChanged() {
        if (height <= 0) return
        // A detached or hidden view never reaches the threshold, even if its rectangle would.
        if (false == (isAttachedToWindow && visibility == View.VISIBLE)) return
        val rect = Rect()
        if (!getGlobalVisibleRect(rect)) return
        if (rect.height() > height / 2) {
            visibilityThresholdReached = true
            checkReporting()
        }
    }

    /**
     * Registers the listener and checks once right away, so a view that is already on screen
     * counts without any scroll.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        doOnScrollChanged()
    }

    override fun onDetachedFromWindow() {
        // Removed before the detach finishes, so the view tree stops calling into a detached
        // container.
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        super.onDetachedFromWindow()
    }

}
