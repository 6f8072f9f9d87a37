package jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.rezepte.MagazineDialogFragment
import de.evlator.rezepte.MagazineListFragment
import de.evlator.rezepte.MediaListFragment
import de.evlator.rezepte.MediaPagerFragment
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.evlator.rezepte.RecipeListFragment
import de.evlator.rezepte.StartFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start page shows recipe of the day, group sliders, media row, magazines and categories; each tap opens its screen. */
@RunWith(RobolectricTestRunner::class)
class StartPageJobTest {

    private lateinit var run: AppRun

    @After
    fun stopServer() = BackendServer.stop()

    /** The start page's row at [pos], scrolled into view. */
    private fun row(pos: Int): View {
        assertTrue(run.screen is StartFragment)
        val list = run.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(pos)
        run.idle(10)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun inner(row: View): RecyclerView =
        if (row is RecyclerView) row else (0 until (row as ViewGroup).childCount).firstNotNullOf { i ->
            row.getChildAt(i).let { it as? RecyclerView ?: (it as? ViewGroup)?.let { g -> runCatching { inner(g) }.getOrNull() } }
        }

    private fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()

    /** Taps [view] and returns the screen it opened; then goes back to the start page. */
    private fun open(view: View): Fragment? {
        view.performClick()
        run.idle()
        val shown = run.screen
        run.core.onBackPressed()
        run.idle()
        return shown
    }

    private fun openCard(pos: Int) = open(inner(row(pos)).findViewHolderForAdapterPosition(0)!!.itemView)
    private fun openTitle(pos: Int) = open(row(pos).findViewById(R.id.title_bar))

    @Test
    fun eachSectionShowsAndOpensItsScreen() {
        run = AppRun()
        assertTrue(run.runUntilStarted())
        assertEquals(7, run.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // recipe of the day: 5 cards, a tap opens the detail pager
        assertEquals(5, inner(row(0)).adapter!!.itemCount)
        assertTrue(openCard(0) is RecipeDetailPagerFragment)

        // one slider per recipe group: card → detail, title → the group's list
        assertEquals(listOf("Beliebte Rezepte", "Schnelle Küche"), listOf(title(row(1)), title(row(2))))
        assertEquals(4, inner(row(1)).adapter!!.itemCount)
        assertTrue(openCard(1) is RecipeDetailPagerFragment)
        assertTrue(openTitle(2) is RecipeListFragment)

        // media row: tile → player pager, title → media list
        assertEquals("Aktuelle Trends", title(row(3)))
        assertTrue(openCard(3) is MediaPagerFragment)
        assertTrue(openTitle(3) is MediaListFragment)

        // magazines from the config: tile → dialog, title → magazine list
        assertEquals("Unsere Hefte", title(row(5)))
        inner(row(5)).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        run.idle()
        assertTrue(MagazineDialogFragment.hasInstance(run.core.supportFragmentManager))
        (run.core.supportFragmentManager.findFragmentByTag(MagazineDialogFragment.TAG) as MagazineDialogFragment).dismiss()
        run.idle()
        assertTrue(openTitle(5) is MagazineListFragment)

        // categories grid: a tile opens the category's list
        val categories = inner(row(6))
        assertEquals(6, categories.adapter!!.itemCount)
        assertTrue(open(categories.findViewHolderForAdapterPosition(0)!!.itemView) is RecipeListFragment)
        assertTrue(run.screen is StartFragment)
    }
}
