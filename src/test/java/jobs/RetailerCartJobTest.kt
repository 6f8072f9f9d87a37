package jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** The retailer button on the detail page posts the recipe, and the returned mapping id opens the cart page. */
@RunWith(RobolectricTestRunner::class)
class RetailerCartJobTest {
    @After fun stop() = BackendServer.stop()

    private fun openDetail(): AppRun {
        val run = AppRun("eatclub://details/101")
        assertTrue(run.runUntilStarted())
        run.idle()
        return run
    }

    /** Taps the retailer button on the shown recipe page. */
    private fun tapRetailerButton(run: AppRun) {
        val pager = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        val list = pager.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView)
        val button = (0 until list.adapter!!.itemCount).firstNotNullOf { i ->
            list.scrollToPosition(i)
            run.idle(3)
            list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<View>(R.id.btn_rewe)?.takeIf { it.isShown }
        }
        button.performClick()
    }

    /** The browser intent the app starts, caught before AppRun would drop it (it names no activity). */
    private fun nextViewIntent(timeoutMs: Long = 20_000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.nextStartedActivity?.let { if (it.action == Intent.ACTION_VIEW) return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test fun recipeIsPostedAndTheCartPageOpens() {
        val run = openDetail()
        tapRetailerButton(run)
        val intent = nextViewIntent()!!

        // the backend got recipe 101 and handed out one mapping id; the cart URL carries it
        val mappings = BackendServer.start().mappingIds()
        assertEquals(1, mappings.size)
        val (mappingId, identifier) = mappings.entries.single().toPair()
        assertEquals("101", identifier)
        assertEquals("http://127.0.0.1:18080/retailer/cart/$mappingId", intent.dataString)

        // the cart page lists the posted recipe with its ingredients under the retailer's names
        val cart = URL(intent.dataString).readText()
        assertTrue(cart, listOf("Käsespätzle mit Röstzwiebeln", "<li>400 g Weizenmehl Type 405</li>", "<li>250 g Bergkäse gerieben</li>")
            .all { cart.contains(it) })
    }

    @Test fun serverDownShowsTheErrorAndOpensNothing() {
        val run = openDetail()
        BackendServer.stop()
        tapRetailerButton(run)
        assertNull(nextViewIntent(5_000))
        val error = RuntimeEnvironment.getApplication().getString(R.string.fragment_recipe_detail_error_request_mapping_id)
        assertEquals(error, ShadowToast.getTextOfLatestToast())
    }
}
