/*
 * Opens the first recipe of all recipes, taps the stars on the head row of its detail page and
 * sets a vote in the rating dialog. With the backend up, the vote must reach the server, be stored
 * in the local database and change the count label. With the backend stopped, the dialog stays
 * open, an error toast appears and the stored rating stays the same. rate only clicks apply, so
 * each test then polls with runUntil.
 */
package jobs

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import de.evlator.data.DatabaseHelper
import de.evlator.model.RecipeDetailPagerAdapter
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The stars on the detail page open the rating dialog; the vote is POSTed, stored and shown. */
@RunWith(RobolectricTestRunner::class)
class RecipeRatingJobTest {
    @After fun stop() = BackendServer.stop()

    @Test fun ratingIsPostedStoredAndShown() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // head is the first row of the shown page, which holds the title and the rating.
        val (id, head) = openFirstRecipe(run)
        assertEquals("hier bewerten", head.findViewById<TextView>(R.id.rating_count).text.toString())

        rate(run, head, 4f)
        // Waits up to ten seconds for the dialog to leave the fragment manager.
        assertTrue(run.runUntil(10_000) { ratingDialog(run) == null })
        val posted = BackendServer.start().receivedRatings()
        assertEquals(1, posted.size)
        // Worked case: four stars are expected in the posted body as r 8, and as 8 in the database
        // below.
        assertTrue(posted[0], posted[0].contains("\"id\":$id") && posted[0].contains("\"r\":8"))
        val recipe = DatabaseHelper.getRecipe(id)
        assertEquals(8, recipe.personalRating)
        run.idle()
        assertEquals("${recipe.ratingCount} Bewertungen", head.findViewById<TextView>(R.id.rating_count).text.toString())
    }

    @Test fun serverDownKeepsTheDialogAndSaysSo() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val (id, head) = openFirstRecipe(run)
        val before = DatabaseHelper.getRecipe(id).personalRating
        // Stopped only after the page is open, so only the vote request meets a stopped server.
        BackendServer.stop()
        rate(run, head, 2f)
        assertTrue(run.runUntil(20_000) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Fehler bei der Bewertung aufgetreten", ShadowToast.getTextOfLatestToast())
        assertTrue(ratingDialog(run) != null)
        assertEquals(before, DatabaseHelper.getRecipe(id).personalRating)
    }

    /** Taps the first card of "all recipes"; the recipe id and the head row of its detail page. */
    private fun openFirstRecipe(run: AppRun): Pair<Int, View> {
        val grid = run.tapNav(R.id.nav_recipes_all)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        run.idle()
        val pager = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        val id = (pager.adapter as RecipeDetailPagerAdapter).getRecipeId(pager.currentItem)
        // The pager keeps more than one page attached, so the head row whose title matches the
        // current recipe's name is picked.
        val head = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.recyclerView) }
            .map { it.findViewHolderForAdapterPosition(0)!!.itemView }
            .first { it.findViewById<TextView>(R.id.title).text == DatabaseHelper.getRecipe(id).name }
        return id to head
    }

    private fun rate(run: AppRun, head: View, stars: Float) {
        head.findViewById<View>(R.id.rating_container).performClick()
        run.idle()
        val dialog = ratingDialog(run)!!.requireView()
        dialog.findViewById<RatingBar>(R.id.rating).rating = stars
        dialog.findViewById<View>(R.id.btn_apply).performClick()
    }

    /**
     * Found by its tag; null once the dialog is dismissed or if it was never shown.
     */
    private fun ratingDialog(run: AppRun) =
        run.core.supportFragmentManager.findFragmentByTag("recipe_rating_fragment") as DialogFragment?
}
