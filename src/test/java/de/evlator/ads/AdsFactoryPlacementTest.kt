/*
 * Checks how AdsFactory turns a JSON ad configuration into ad slots for lists, sliders and detail
 * pages, and how a native ad request reports its progress to analytics. Before each test, the
 * factory's start counters are zeroed by reflection and a stored app start count of 10 is written
 * to the "ads" preferences. One activity start is then reported so the factory reads that count,
 * and the config is loaded. After each test the config is removed, ads are switched off and the
 * counters are zeroed again, so no test sees another's state.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import com.google.firebase.analytics.FirebaseAnalytics
import de.evlator.ads.google.GamNativeAdContainer
import de.evlator.ads.google.GoogleAdsProvider
import de.evlator.rezepte.ContextProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsFactoryPlacementTest {

    /**
     * Slot lists per view type sit under "b". Entries with provider 2 carry GAM ids and sizes, and
     * the one with provider 3 carries Taboola fields. The Taboola endpoint points at the local
     * BackendServer port.
     */
    private val config = JSONObject(
        """{"gam_lokTitle": "t", "taboola_publisher_key": "k", "taboola_api_end_point": "http://127.0.0.1:18080/api/recommendations",
        "b": {
          "o": [{"s": [{"p": 2, "gam_id": "/1/a/b/c", "gam_size": "banner", "a": 2, "r": 0}]}, {}],
          "l": [{"p": 2, "gam_id": "/1/a/b/c", "gam_size": "banner", "a": 3, "r": -1}],
          "ml": [{"p": 2, "gam_id": "/1/a/b/c", "gam_size": "banner", "a": 2, "r": 1},
                 {"p": 1, "a": 1, "r": -1},
                 {"p": 2, "gam_id": "/1/a/b/d", "gam_size": "medium_rectangle", "a": 3, "r": -1}],
          "d": [{"p": 2, "gam_id": "/1/a/b/c", "gam_size": "medium_rectangle"}, {},
                {"p": 3, "taboola_page_url": "u", "taboola_page_type": "article", "taboola_placement_name": "n", "taboola_placement_native_api": true}]
        }}"""
    )

    /**
     * Lists which virtual positions from 0 to upTo the factory reports as ad slots for one view
     * type and slider.
     */
    private fun adPositions(viewType: Int, slider: Int, upTo: Int) = (0..upTo).filter { AdsFactory.isAdPosition(viewType, slider, it) }

    /** As in a fresh process: no activity started, no app start counted. */
    private fun resetStarts() {
        // Both counters are int fields declared on the AdsFactory class, so they are reached by
        // reflection and set on the AdsFactory object itself.
        for (name in listOf("mActivityCount", "mAppStartCount")) AdsFactory::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(AdsFactory, 0)
    }

    @Before
    fun tenthAppStart() {
        // the first activity start reads the stored count (threshold 10)
        resetStarts()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putInt("appstartCount", 10).commit()
        AdsFactory.onActivityStarted(activity)
        AdsFactory.load(config)
    }

    @After
    fun clear() {
        AdsFactory.load(null)
        AdsFactory.setEnable(false)
        resetStarts()
    }

    @Test
    fun slotsComeFromTheConfig() {
        // after 3 (first slot at 2), open-ended
        assertEquals(listOf(2, 5, 8, 11), adPositions(AdsFactory.VIEW_TYPE_CATEGORY, 0, 12))
        // 10 items take positions up to 13, the slot after them (14) is an ad too
        assertEquals(15, AdsFactory.getVirtualItemCountForDataCount(AdsFactory.VIEW_TYPE_CATEGORY, 0, 10))
        // Worked example: with slots at 2 and 5, virtual position 6 has two ads before it, so it
        // is data item 6 - 2 = 4. Virtual position 5 is a slot itself and maps to -1.
        assertEquals(4, AdsFactory.mapVirtualPositionToDataPosition(AdsFactory.VIEW_TYPE_CATEGORY, 0, 6))
        assertEquals(-1, AdsFactory.mapVirtualPositionToDataPosition(AdsFactory.VIEW_TYPE_CATEGORY, 0, 5))
        // chained ranges: 1..3 every 2nd, then from 3 + 3 every 3rd; the provider-1 entry is skipped
        assertEquals(listOf(1, 3, 6, 9, 12), adPositions(AdsFactory.VIEW_TYPE_MEDIA_LIST, 0, 12))
        // slider 0 has one slot, slider 1 none
        assertEquals(listOf(1), adPositions(AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER, 0, 12))
        assertEquals(emptyList<Int>(), adPositions(AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER, 1, 12))
        // detail slots keep their index, the empty one included
        assertEquals(3, AdsFactory.getDetailsAdsCount(AdsFactory.VIEW_TYPE_DETAIL))
    }

    @Test
    fun noSlotsWhileAdsAreOff() {
        // Switching ads off after a config is loaded must hide every slot. The item count falls
        // back to the plain data count, and allowedToShowAds turns false.
        AdsFactory.setEnable(false)
        assertEquals(emptyList<Int>(), adPositions(AdsFactory.VIEW_TYPE_CATEGORY, 0, 12))
        assertEquals(10, AdsFactory.getVirtualItemCountForDataCount(AdsFactory.VIEW_TYPE_CATEGORY, 0, 10))
        assertFalse(AdsFactory.allowedToShowAds())
    }

    @Test
    fun slidersAndTypesWithoutAnAdGiveNone() {
        // slider 1 has no slider list; the video type holds only an unknown provider
        AdsFactory.load(JSONObject(config.toString()).apply { getJSONObject("b").put("v", JSONArray("""[{"p": 9}]""")) })
        // The copied config, with an added "v" list, still allows ads. So the two nulls below come
        // from the missing slider list and the unknown provider, not from ads being off.
        assertTrue(AdsFactory.allowedToShowAds())
        val parent = FrameLayout(Robolectric.buildActivity(Activity::class.java).get())
        assertNull(AdsFactory.createView(AdsFactory.VIEW_TYPE_OVERVIEW_SLIDER, 1, 0, parent, null))
        assertNull(AdsFactory.getImaAdSettings(parent.context, AdsFactory.VIEW_TYPE_MEDIA_PAGER, 0, 0))
    }

    @Test
    fun aNativeRequestCountsAsLoadedOnlyOnceItsAdCame() {
        // The !! asserts that a GAM id and a size are enough for buildPlacement to give a
        // placement.
        val placement = GoogleAdsProvider.buildPlacement(JSONObject("""{"gam_id": "/1/a/b/n", "gam_size": "medium_rectangle", "gam_native": true}"""), "t")!!
        placement.viewType = AdsFactory.VIEW_TYPE_DETAIL
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        ContextProvider.setApplicationContext(activity.applicationContext) // as the app's start-up provider does
        // Collects, in logging order, the actions of the tracking events whose label is this
        // placement's GAM id.
        fun actions() = FirebaseAnalytics.getInstance(activity).loggedEvents
            .filter { it.second.getString("pit_ga_category") == AdsFactory.TAG_TRACKING && it.second.getString("pit_ga_label") == "/1/a/b/n" }
            .map { it.second.getString("pit_ga_action") }
        GamNativeAdContainer(activity, placement).requestAd(placement)
        assertEquals(listOf("load"), actions())
        // Only "load" is logged while the request is pending; "success" follows once the main
        // looper runs what the request posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("load", "success"), actions())
    }
}
