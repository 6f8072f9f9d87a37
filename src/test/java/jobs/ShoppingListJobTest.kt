/*
 * Tests the shopping list behind its subscription check. Without a grant, the nav tap opens the
 * unlock dialog; a grant lets that pending tap reach the empty list. Two recipes are then added
 * from the detail pages. One recipe's portions are lowered and an ingredient is ticked on the
 * per-recipe tab, and another ingredient is ticked on the A-Z tab. Finally the vault is reloaded
 * from the database to show that each change was stored. The vault and the grant are static, so
 * the teardown clears both.
 */
package jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import com.google.android.material.tabs.TabLayout
import de.evlator.data.ShoppingListVault
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.rezepte.ShoppingListFragment
import de.evlator.rezepte.UnlockSubscribeDialogFragment
import de.lorvanix.eatclub.BuildConfig
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The shopping list: upsell; behind it recipes from the detail page on the list, per-recipe and A-Z tabs, portions, bought marks. */
@RunWith(RobolectricTestRunner::class)
class ShoppingListJobTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After fun stop() {
        SubscriptionGrants.revokeSubscriptionsForTests()
        // Always removes index 0, because each removal shifts the rest down; the loop ends when
        // the count reaches zero.
        while (ShoppingListVault.getRecipeCount() > 0) ShoppingListVault.removeRecipe(context, ShoppingListVault.getRecipeId(0))
        BackendServer.stop()
    }

    @Test fun upsellThenTabsPortionsAndBoughtMarks() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        run.tapNav(R.id.nav_shopping_list)
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(run.core.supportFragmentManager))

        // behind the check: the pending tap goes on to the (empty) list
        SubscriptionGrants.grantSubscriptionsForTests(BuildConfig.SKU_SUB_MONTHLY)
        // Idling after the grant lets the pending navigation finish without a second tap.
        run.idle()
        assertTrue(run.screen is ShoppingListFragment)
        assertTrue(run.texts(run.screen!!.requireView()).contains("Deine Einkaufsliste ist leer."))

        // Apfelkuchen (12 Stücke) and Käsespätzle (4 Portionen) from their detail pages
        val grid = run.tapNav(R.id.nav_recipes_all)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        run.idle()
        val detail = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Visits only the attached pages, the shown recipe and its neighbour; the count below
        // expects these to be two recipes.
        for (i in 0 until detail.childCount)
            detail.getChildAt(i).findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!
                .itemView.findViewById<View>(R.id.btn_shopping_list).let { (it.parent as View).performClick() }
        assertEquals(2, ShoppingListVault.getRecipeCount())

        val list = run.tapNav(R.id.nav_shopping_list)!!.requireView()
        val tabs = list.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Rezepte", "A-Z"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = list.findViewById<ViewPager>(R.id.viewPager)
        // card searches every attached tab page and keeps only cards that are shown, so the
        // off-screen tab is skipped.
        var card = card(pages, "Apfelkuchen vom Blech")
        assertTrue(run.texts(card).containsAll(listOf("Zutaten für 12\u00a0Stücke", "375g")))

        // one piece less: 11 Stücke, 344 g Mehl, kept for the recipe
        card.findViewById<View>(R.id.btn_decrease_counter).performClick()
        run.idle()
        // Looked up again after the click, so the texts come from the card as it is bound now.
        card = card(pages, "Apfelkuchen vom Blech")
        // Worked number: 375 g for 12 pieces scaled to 11 is 375 × 11 / 12 = 343.75, shown rounded
        // as 344g.
        assertTrue(run.texts(card).toString(), run.texts(card).containsAll(listOf("Zutaten für 11\u00a0Stücke", "344g")))

        // flour bought for the cake: its row is ticked; the A-Z tab sums both recipes less what is bought
        row(card, "Mehl (Type 405)").findViewById<View>(R.id.checkbox).performClick()
        run.idle()
        // The tick drawable's level is expected to be 2 once this row is marked bought.
        assertEquals(2, row(card(pages, "Apfelkuchen vom Blech"), "Mehl (Type 405)").findViewById<android.widget.ImageView>(R.id.checkbox).drawable.level)
        pages.currentItem = 1
        run.idle()
        val summary = card(pages, "A-Z")
        // Worked sum: the cake's 344 g plus the 400 g for Käsespätzle's four portions makes 744 g;
        // taking away the 344 g already bought leaves the 400g shown.
        assertTrue(run.texts(summary).toString(), run.texts(row(summary, "Mehl (Type 405)")).contains("400g")) // 344 g of 744 g bought
        val flour = (0 until ShoppingListVault.getSummaryIngredientCount()).first { ShoppingListVault.getSummaryIngredient(it).name == "Mehl (Type 405)" }
        // The summary's mark state is expected to be 1 here, while only the cake's share of the
        // flour is ticked.
        assertEquals(1, ShoppingListVault.getSummaryIngredientMarkState(flour))
        // A single tick on the A-Z row; the reload below finds Eier marked in both recipes.
        row(summary, "Eier").findViewById<View>(R.id.checkbox).performClick()
        run.idle()

        // all of it is in the database: read back afresh
        ShoppingListVault.initialize(context)
        // Recipe 104 is the cake; its index is searched for because the order after reloading is
        // not assumed.
        val cake = (0 until 2).first { ShoppingListVault.getRecipeId(it) == 104 }
        assertEquals(11, ShoppingListVault.getRecipePortionsById(104))
        assertEquals(true, ShoppingListVault.getRecipeIngredientMark(cake, ingredientId(cake, "Mehl (Type 405)")))
        assertEquals(true, (0 until 2).all { ShoppingListVault.getRecipeIngredientMark(it, ingredientId(it, "Eier")) })
    }

    /** The card titled [title] on the current tab. */
    private fun card(pages: ViewPager, title: String): View = (0 until pages.childCount)
        .map { pages.getChildAt(it).findViewById<RecyclerView>(R.id.recyclerView) }
        .flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .first { it.isShown && it.findViewById<TextView>(R.id.title).text == title }

    private fun row(card: View, label: String): View {
        val table = card.findViewById<ViewGroup>(R.id.tableLayout)
        // The safe call skips table children that have no label view.
        return (0 until table.childCount).map { table.getChildAt(it) }.first { it.findViewById<TextView>(R.id.label)?.text == label }
    }

    private fun ingredientId(recipeIndex: Int, name: String): Int {
        val recipe = ShoppingListVault.getRecipe(recipeIndex)
        // Takes the ingredient id from the recipe's packed ingredient list, matched by name; first
        // throws if the name is missing.
        return (0 until recipe.ingredientPackedCount).map { recipe.getIngredientPacked(it) }.first { it.name == name }.id
    }
}
