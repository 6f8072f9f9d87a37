package jobs

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import com.google.android.gms.ads.admanager.AdManagerAdView
import de.evlator.ads.AbstractBannerContainer
import de.evlator.ads.AdsFactory
import de.evlator.rezepte.AbstractAppContext
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.RecipeListFragment
import de.evlator.ui.NativeTaboolaAdView
import de.evlator.ui.StickyAdFooterContainer
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** From the threshold of app starts on, ad slots in the start page, lists and detail, Taboola natives, sticky footer, interaction counter. */
@RunWith(RobolectricTestRunner::class)
class AdsJobTest {

    @After
    fun stop() {
        freshProcess(appStarts = 0) // no ads left on for the tests after this one
        BackendServer.stop()
    }

    /** As in a fresh process (the tests share one JVM) after [appStarts] starts counted for ads. */
    private fun freshProcess(appStarts: Int) {
        AbstractAppContext.sActivityCount = 0
        for (name in listOf("mActivityCount", "mAppStartCount")) AdsFactory::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(AdsFactory, 0)
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0).edit().putInt("appstartCount", appStarts).commit()
    }

    private inline fun <reified T : View> shown(root: View): List<T> = shownViews(root).filterIsInstance<T>()

    private fun shownViews(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())

    private fun start(appStarts: Int): AppRun {
        freshProcess(appStarts)
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        run.core.supportFragmentManager.findFragmentByTag(CmpDialogFragment.TAG)?.requireView()?.findViewById<View>(R.id.cmp_btn_close)?.performClick()
        run.runUntil(3_000)
        return run
    }

    @Test
    fun adsInStartPageListsAndDetail() {
        val run = start(appStarts = 10)
        val decor = run.core.window.decorView
        // start page: the filled banner of the first slider and two Taboola natives; the sticky footer
        val start = run.screen!!.requireView()
        assertTrue(shown<AbstractBannerContainer>(start).any { shown<AdManagerAdView>(it).isNotEmpty() })
        assertEquals(2, shown<NativeTaboolaAdView>(start).count { it.parent !is NativeTaboolaAdView })
        val footer = shown<StickyAdFooterContainer>(decor).single()
        assertEquals(1, shown<AdManagerAdView>(footer).size)

        // a list: a banner cell among the recipes; each page view counts an interaction
        val interactions = AdsFactory.getInteractionCount(run.core)
        val list = run.tapNav(R.id.nav_recipes_all) as RecipeListFragment
        assertEquals(interactions + 1, AdsFactory.getInteractionCount(run.core))
        run.runUntil(2_000)
        val grid = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(shown<AbstractBannerContainer>(grid).any { shown<AdManagerAdView>(it).isNotEmpty() })

        // detail: scrolled to its end, the Google slot and the Taboola feed of four recommendations
        grid.getChildAt(0).performClick()
        run.idle()
        val detail = run.screen!!.requireView()
        val pages = shown<RecyclerView>(detail)
        val seen = HashSet<String>()
        var google = false
        for (page in pages) for (i in 0 until page.adapter!!.itemCount) {
            page.scrollToPosition(i)
            run.runUntil(300)
            google = google || shown<AbstractBannerContainer>(page).any { shown<AdManagerAdView>(it).isNotEmpty() }
            seen += run.texts(page).filter { it.startsWith("Empfohlener Beitrag") }
        }
        assertTrue(google)
        assertEquals((1..4).map { "Empfohlener Beitrag $it von 4" }.toSet(), seen)
        assertEquals(1, shown<AdManagerAdView>(footer).size)
    }

    @Test
    fun noAdsBeforeTheThreshold() {
        val run = start(appStarts = 0)
        assertTrue(shown<AbstractBannerContainer>(run.core.window.decorView).isEmpty())
        val list = run.tapNav(R.id.nav_recipes_all)!!.requireView()
        assertTrue(shown<AbstractBannerContainer>(list).isEmpty())
    }
}
