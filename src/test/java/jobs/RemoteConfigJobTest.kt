/*
 * Registers a config observer before the app starts, then waits for a load reported as remote.
 * Each successful load appends a snapshot of the same eleven values in a fixed order. The first
 * entry therefore holds the bundled defaults and the last one the fetched values, and the two are
 * compared value by value.
 */
package jobs

import app.AppRun
import backend.BackendServer
import de.evlator.ads.AdsFactory
import de.evlator.model.AbstractAppConfig
import de.evlator.model.AppConfigEatClub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** At start-up the app reads the bundled defaults, then the values fetched from the backend, and tells its observers. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigJobTest {

    /**
     * Entries keep the order of the callbacks: the remote flag paired with that moment's snapshot.
     */
    private val seen = ArrayList<Pair<Boolean, List<Any?>>>()

    private val observer = object : AbstractAppConfig.Companion.RemoteConfigObserver {
        override fun onConfigLoadFailed(remote: Boolean) {}
        override fun onConfigLoadSuccess(remote: Boolean) {
            seen += remote to with(AppConfigEatClub) {
                listOf(imprint?.url, magazineSlider?.name, getMagazineSliderContent(magazineSlider).map { it.magazineId },
                    externalContent.map { it.contentId }, subPageData?.bulletPointsHeadline,
                    AbstractAppConfig.getAdConfig()?.optString("gam_lokTitle"), AbstractAppConfig.getMinAppStartApp(),
                    AbstractAppConfig.getCmpToolDisplayInterval(), AbstractAppConfig.showCmpToolCloseButton(),
                    AbstractAppConfig.getPostNotificationDialogDisplayCount(), AbstractAppConfig.buildReweWebUrl("m1"))
            }
        }
    }

    @After
    fun stop() {
        // The listener list is held in a companion, so it outlives this test instance and must be
        // emptied.
        AbstractAppConfig.removeAdConfigListener(observer)
        BackendServer.stop()
    }

    @Test
    fun defaultsThenFetchedValuesReachTheApp() {
        AdsFactory.load(null)
        AbstractAppConfig.addAdConfigListener(observer)
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // Polls until at least one success reports remote as true; the local load is expected to
        // come first.
        assertTrue(run.runUntil { seen.any { it.first } })

        val page = "http://127.0.0.1:18080/pages/impressum"
        // Worked difference: getMinAppStartApp is 10 by default and 3 once fetched, and the cart
        // URL moves from the string resource to the backend path.
        assertEquals(false to listOf(page, null, emptyList<String>(), emptyList<String>(), null, null, 10L, 30L, true, 3L,
            run.current.getString(de.evlator.rezeptebase.R.string.url_rewe_cart_page, "m1")), seen.first())
        assertEquals(true to listOf(page, "Unsere Hefte", listOf("heft-1", "heft-2"), listOf("saisonkalender"), "Ihre Vorteile im Abo",
            "rezepte_app", 3L, 30L, true, 3L, "http://127.0.0.1:18080/retailer/cart/m1"), seen.last())

        // the app's own observer set up the ads from the fetched config: three detail slots
        assertEquals(3, AdsFactory.getDetailsAdsCount(3))
    }
}
