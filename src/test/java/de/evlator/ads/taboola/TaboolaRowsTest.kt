/*
 * Drives one Taboola native placement end to end. The provider is set up with the local
 * BackendServer's recommendations endpoint, and a placement asking for four ads is parsed and
 * requested. The rows it builds are then checked by count and title. The server is started before
 * each test and stopped after it.
 */
package de.evlator.ads.taboola

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R
import de.evlator.widget.util.PicassoSetup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaboolaRowsTest {

    @Before
    fun start() {
        BackendServer.start()
    }

    @After
    fun stop() {
        BackendServer.stop()
    }

    @Test
    fun recommendationsOfTheEndpointBecomeRows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ContextProvider.setContext(activity)
        PicassoSetup(activity)
        TaboolaAdsProvider.parseGeneralData(JSONObject("""{"taboola_publisher_id": "p", "taboola_publisher_key": "k",
            "taboola_api_end_point": "http://127.0.0.1:18080/api/recommendations"}"""))
        TaboolaAdsProvider.initialize()
        val placement = TaboolaAdsProvider.parseViewData(JSONObject("""{"taboola_page_url": "u", "taboola_page_type": "article",
            "taboola_placement_name": "Feed below article", "taboola_placement_native_api": true, "taboola_placement_ad_count": 4}"""))!!
        placement.viewType = 3

        // The request returns its container at once and fills it later. So the loop sleeps in real
        // time for the answer and runs the main looper until the first child appears or ten
        // seconds pass.
        val container = TaboolaAdsProvider.requestAd(activity, placement, null) as ViewGroup
        val deadline = System.currentTimeMillis() + 10_000
        while (container.childCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // four recommendations: a single row, a pair, a single row
        assertEquals(3, container.findViewById<ViewGroup>(R.id.taboola_ad_container).childCount)
        // Each native ad view holds an ad_title, and its texts must follow the order of the four
        // recommendations.
        val titles = TaboolaAdsProvider.findNativeAdViews(container).map { (it as View).findViewById<TextView>(R.id.ad_title).text.toString() }
        assertEquals((1..4).map { "Empfohlener Beitrag $it von 4" }, titles)
    }
}
