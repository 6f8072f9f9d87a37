/*
 * Checks the recipe grid shown for all recipes and for one recipe group from the drawer. Each
 * card's title is read by scrolling position by position. A filter that nothing matches must leave
 * an empty grid and show the empty-view message. Both tests use the lazily started app run and
 * look the grid up again from the current screen after every navigation.
 */
package jobs

import android.view.KeyEvent
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.data.SessionData
import de.evlator.rezepte.RecipeListFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A 2-column grid of the recipes from the local database; an empty view when nothing matches. */
@RunWith(RobolectricTestRunner::class)
class RecipeListJobTest {

    /**
     * Lazy, so the app starts on first use inside the test and its start is asserted there; JUnit
     * creates a new instance for each test, so each test gets its own run.
     */
    private val run by lazy { AppRun().also { assertTrue(it.runUntilStarted()) } }

    @After
    fun stopServer() = BackendServer.stop()

    private fun grid(): RecyclerView = run.screen!!.requireView().findViewById(R.id.recyclerView)

    /** The titles of the grid's cards, in adapter order, scrolling through the whole list. */
    private fun titles(grid: RecyclerView): List<String> = (0 until grid.adapter!!.itemCount).map { pos ->
        grid.scrollToPosition(pos)
        // Two idle rounds let the scrolled-to position bind; if its holder is still not laid out,
        // the !! fails the test.
        run.idle(2)
        grid.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
    }

    @Test
    fun allRecipesAndAGroupShowTheirGrid() {
        assertTrue(run.tapNav(R.id.nav_recipes_all) is RecipeListFragment)
        assertEquals(2, (grid().layoutManager as GridLayoutManager).spanCount)
        // every recipe, best score first
        assertEquals(listOf("Apfelkuchen vom Blech", "Käsespätzle mit Röstzwiebeln", "Schwarzwälder Kirschtorte",
            "Kartoffelsuppe mit Würstchen", "Rinderrouladen", "Spaghetti mit Tomatensoße", "Rote Grütze mit Vanillesoße",
            "Linsensuppe", "Nudelauflauf mit Brokkoli"), titles(grid()))
        assertFalse(run.texts().contains("Keine Rezepte gefunden."))

        // a recipe group from the drawer: its recipes in the group's order
        val group = (0 until SessionData.getRecipeGroupCount()).map { SessionData.getRecipeGroup(it) }.first { it.name == "Schnelle Küche" }
        // The group's viewId is passed as the navigation item id of its drawer entry.
        assertTrue(run.tapNav(group.viewId) is RecipeListFragment)
        assertEquals(listOf("Spaghetti mit Tomatensoße", "Rote Grütze mit Vanillesoße", "Kartoffelsuppe mit Würstchen"), titles(grid()))
    }

    @Test
    fun nothingMatchingShowsTheEmptyView() {
        run.tapNav(R.id.nav_recipes_all)
        run.screen!!.requireView().findViewById<android.view.View>(R.id.toolBarFilterBtn).performClick()
        run.idle()
        // at most 15 minutes: no recipe is that quick
        val time = run.core.findViewById<SeekBar>(R.id.recipe_filter_preparation_time_seekbar)
        // Moves the time bar a single step right; the count is not read, and the filter is applied
        // straight away.
        time.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        run.core.findViewById<android.view.View>(R.id.btn_apply).performClick()
        run.idle()

        // Both the adapter's item count and the visible text must reflect the empty result.
        assertEquals(0, grid().adapter!!.itemCount)
        assertTrue(run.texts().contains("Keine Rezepte gefunden."))
    }
}
