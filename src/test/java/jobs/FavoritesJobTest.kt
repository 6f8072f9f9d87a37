/*
 * Marks two hearts on the all-recipes grid and checks that FavoriteVault stores both ids. It then
 * opens the favourites grid, opens a recipe from it, and takes both hearts off again until the
 * empty text returns. FavoriteVault keeps its state beyond a single test, so stop clears it
 * afterwards.
 */
package jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.data.FavoriteVault
import de.evlator.rezepte.FavoriteListFragment
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Hearts on the cards keep ids in the database; the favourites screen shows them in a grid, or its empty view. */
@RunWith(RobolectricTestRunner::class)
class FavoritesJobTest {
    @After fun stop() {
        // Toggling each stored id switches it off and leaves the vault empty for later tests; with
        // no favourites stored the loop does nothing.
        FavoriteVault.getRecipeIds().forEach { FavoriteVault.toggleFavorite(RuntimeEnvironment.getApplication(), it) }
        BackendServer.stop()
    }

    @Test fun heartsFillTheFavouritesGridAndEmptyingItShowsTheEmptyView() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val empty = "Du hast noch keine Favoriten."
        assertTrue(run.texts().toString(), run.texts(run.tapNav(R.id.nav_favorites)!!.requireView()).contains(empty))

        // two hearts on the "all recipes" grid
        val all = grid(run.tapNav(R.id.nav_recipes_all)!!.requireView())
        // Hearts the cards at positions 0 and 1 and keeps their titles, so the favourites screen
        // can later be checked for exactly those recipes.
        val picked = (0..1).map { i ->
            val card = all.findViewHolderForAdapterPosition(i)!!.itemView
            card.findViewById<View>(R.id.favorite).performClick()
            card.findViewById<TextView>(R.id.title).text.toString()
        }
        // Lets the vault writes and the rebinding of the cards run before the count and the
        // selected state are read.
        run.idle()
        assertEquals(2, FavoriteVault.getRecipeIds().size)
        assertTrue(all.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favorite).isSelected)

        val favourites = run.tapNav(R.id.nav_favorites)!!
        assertTrue(favourites is FavoriteListFragment)
        val grid = grid(favourites.requireView())
        // Favourites are shown in two columns.
        assertEquals(2, (grid.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        val texts = run.texts(favourites.requireView())
        assertTrue(texts.toString(), texts.containsAll(picked) && !texts.contains(empty))

        // a card opens the recipe; back on the list, taking both hearts off brings the empty view back
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        run.idle()
        assertTrue(run.screen is RecipeDetailPagerFragment)
        val again = grid(run.tapNav(R.id.nav_favorites)!!.requireView())
        // Each round takes the heart off the card at position 0. The idle after the click lets the
        // list update, so the other recipe sits at position 0 for the second round.
        repeat(2) {
            again.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favorite).performClick()
            run.idle()
        }
        assertEquals(0, FavoriteVault.getRecipeIds().size)
        // run.screen is read again here because the empty text is checked on whatever screen is
        // shown after the last heart is removed.
        assertTrue(run.texts(run.screen!!.requireView()).contains(empty))
    }

    /**
     * Both the all-recipes screen and the favourites screen keep their cards in R.id.recyclerView.
     */
    private fun grid(view: View) = view.findViewById<RecyclerView>(R.id.recyclerView)
}
