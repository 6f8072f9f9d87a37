/*
 * Starts the app from a URI through AppRun and checks which fragment ends up on screen. A details
 * link with a known id lands on the recipe detail pager, a subscription link on the subscription
 * screen, and an unknown id stays on the start page. Each test goes through start, which fails at
 * once if the app never starts.
 */
package jobs

import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import de.evlator.model.RecipeDetailPagerAdapter
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.evlator.rezepte.StartFragment
import de.evlator.rezepte.SubscriptionFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App links open the recipe's detail page or the subscription screen; an unknown recipe leaves the start page. */
@RunWith(RobolectricTestRunner::class)
class DeepLinksJobTest {
    /**
     * Stops the backend after each test, so none stays running into the next test in the same JVM.
     */
    @After fun stop() = BackendServer.stop()

    private fun start(uri: String): AppRun {
        // The URI is handed to AppRun, and the idle below lets the navigation the link triggers
        // finish before the caller reads run.screen.
        val run = AppRun(uri)
        assertTrue(run.runUntilStarted())
        run.idle()
        return run
    }

    @Test fun detailsLinkOpensThatRecipe() {
        val run = start("eatclub://details/103")
        assertTrue(run.screen.toString(), run.screen is RecipeDetailPagerFragment)
        val pager = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        val adapter = pager.adapter as RecipeDetailPagerAdapter
        // The pager opened by a link holds only the linked recipe, so its count is 1 and the
        // current item maps back to id 103.
        assertEquals(1, adapter.count)
        assertEquals(103, adapter.getRecipeId(pager.currentItem))
        assertTrue(run.texts().toString(), run.texts().contains("Spaghetti mit Tomatensoße"))
    }

    @Test fun subscriptionLinksOpenTheSubscriptionScreen() {
        assertTrue(start("eatclubapp://subscription").screen is SubscriptionFragment)
    }

    @Test fun unknownRecipeLeavesTheStartPage() {
        assertTrue(start("pit://details/999").screen is StartFragment)
    }
}
