package jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import de.evlator.data.FavoriteVault
import de.evlator.data.ShoppingListVault
import de.evlator.model.IRecipeDetailAdapter
import de.evlator.model.RecipeDetailPagerAdapter
import de.evlator.rezepte.MediaPagerFragment
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A tap on a recipe opens the detail pager; portions scale the ingredients; favourite, shopping list, to media. */
@RunWith(RobolectricTestRunner::class)
class RecipeDetailJobTest {
    @After fun stop() {
        // the vaults are static: leave no favourite or shopping-list entry to the next test class
        val context = RuntimeEnvironment.getApplication()
        if (FavoriteVault.isFavorite(101)) FavoriteVault.toggleFavorite(context, 101)
        ShoppingListVault.removeRecipe(context, 101)
        BackendServer.stop()
    }

    @Test fun detailPagerScalesIngredientsAndKeepsFavouriteAndShoppingList() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val grid = run.tapNav(R.id.nav_recipes_all)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        run.idle()
        assertTrue(run.screen is RecipeDetailPagerFragment)
        val pager = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        val ids = pager.adapter as RecipeDetailPagerAdapter
        assertEquals(9, ids.count)

        // swipe to Käsespätzle (4 Portionen, 400 g Mehl): image, ingredients, steps, nutrition
        pager.currentItem = (0 until ids.count).first { ids.getRecipeId(it) == 101 }
        run.idle()
        var texts = pageTexts(run, pager, 101)
        assertTrue(texts.toString(), texts.containsAll(listOf("Käsespätzle mit Röstzwiebeln", "4", "400g", "Nährwerte pro Portion")))
        assertTrue(page(pager, 101).findViewById<View>(R.id.image).isShown)

        // one portion more: 5 Portionen, 500 g Mehl, 5 Eier
        page(pager, 101).findViewById<View>(R.id.btn_increase_counter).performClick()
        run.idle()
        texts = pageTexts(run, pager, 101)
        assertTrue(texts.toString(), texts.containsAll(listOf("5", "500g")) && !texts.contains("400g"))

        // favourite toggle, kept in the database
        page(pager, 101).findViewById<View>(R.id.container_favorite).performClick()
        assertTrue(FavoriteVault.isFavorite(101) && FavoriteVault.getRecipeIds().contains(101))

        // onto the shopping list with the shown portions
        page(pager, 101).findViewById<View>(R.id.btn_shopping_list).let { (it.parent as View).performClick() }
        run.idle()
        assertEquals(5, ShoppingListVault.getRecipePortionsById(101))
        assertTrue(pageTexts(run, pager, 101).contains("Zur Einkaufsliste hinzugefügt"))

        // a recipe with a video: "to media" opens the media pager
        pager.currentItem = (0 until ids.count).first { ids.getRecipeId(it) == 103 }
        run.idle()
        page(pager, 103).findViewById<View>(R.id.btn_to_media).performClick()
        run.idle()
        assertTrue(run.screen is MediaPagerFragment)
    }

    private fun page(pager: ViewPager, recipeId: Int): RecyclerView = (0 until pager.childCount)
        .map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.recyclerView) }
        .first { (it.adapter as? IRecipeDetailAdapter)?.getRecipeId() == recipeId }

    /** All rows of the recipe's page, scrolled into view one by one. */
    private fun pageTexts(run: AppRun, pager: ViewPager, recipeId: Int): List<String> {
        val list = page(pager, recipeId)
        val out = ArrayList<String>()
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            run.idle(3)
            list.findViewHolderForAdapterPosition(i)?.let { out += run.texts(it.itemView) }
        }
        list.scrollToPosition(0)
        run.idle(3)
        return out
    }
}
