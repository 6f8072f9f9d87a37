/*
 * Walks the filter drawer on the all-recipes list from start to finish. Each filter control is
 * changed in turn, and the drawer's live result count is checked after every change. Applying is
 * then checked against the list's item count and the active-filter label. A reset followed by a
 * second apply must bring back all nine recipes. The helpers find their views again on every call,
 * through the activity and the current screen, so they always read what is attached after the
 * latest idle.
 */
package jobs

import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.rezepte.RecipeListFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The filter drawer counts the matching recipes live, applies the filter to the list and resets it. */
@RunWith(RobolectricTestRunner::class)
class RecipeFilterJobTest {

    /**
     * Set at the start of the test; every helper reads it, so calling one before that throws.
     */
    private lateinit var run: AppRun

    @After
    fun stopServer() = BackendServer.stop()

    /**
     * The drawer belongs to the activity, not to the list fragment's view, so it is found through
     * run.core.
     */
    private val drawer: View get() = run.core.findViewById(R.id.extra_drawer)
    private fun count() = drawer.findViewById<TextView>(R.id.recipe_filter_result_count).text.toString()
    private fun list(): RecyclerView = run.screen!!.requireView().findViewById(R.id.recyclerView)

    private fun openFilter() {
        run.screen!!.requireView().findViewById<View>(R.id.toolBarFilterBtn).performClick()
        run.idle()
    }

    /** Moves a seek bar [steps] to the right, as the arrow key would. */
    private fun slide(seekBarId: Int, steps: Int) = repeat(steps) {
        // Sends one key-down per step with no idle afterwards, so the count asserted right after a
        // slide must already be updated.
        drawer.findViewById<SeekBar>(seekBarId).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    private fun click(id: Int) {
        drawer.findViewById<View>(id).performClick()
        run.idle()
    }

    @Test
    fun countAppliesAndResets() {
        run = AppRun()
        assertTrue(run.runUntilStarted())
        assertTrue(run.tapNav(R.id.nav_recipes_all) is RecipeListFragment)
        openFilter()
        assertEquals("9 Ergebnisse", count())

        slide(R.id.recipe_filter_preparation_time_seekbar, 3)        // max. 60 minutes
        assertEquals("6 Ergebnisse", count())
        slide(R.id.recipe_filter_difficulty_level_seekbar, 1)        // einfach
        assertEquals("4 Ergebnisse", count())
        val categories = drawer.findViewById<RecyclerView>(R.id.recyclerView)
        // Taps position 2 of the drawer's category list; the label asserted after apply names only
        // the time and difficulty, not this category.
        categories.findViewHolderForAdapterPosition(2)!!.itemView.performClick()   // Suppen & Eintöpfe
        run.idle(5)
        assertEquals("2 Ergebnisse", count())

        click(R.id.btn_apply)
        assertEquals(2, list().adapter!!.itemCount)
        assertEquals(View.VISIBLE, run.screen!!.requireView().findViewById<View>(R.id.active_recipe_filter_container).visibility)
        assertEquals("Filter: max.\u00a060\u00a0Min., einfach",
            run.screen!!.requireView().findViewById<TextView>(R.id.active_recipe_filter_label).text.toString())

        // the drawer opens with the applied filter; reset clears it
        openFilter()
        // Reopened after apply, the drawer still counts with the applied filter rather than
        // starting again from all nine.
        assertEquals("2 Ergebnisse", count())
        click(R.id.btn_reset)
        assertEquals("9 Ergebnisse", count())
        assertFalse(drawer.findViewById<View>(R.id.btn_reset).isEnabled)
        click(R.id.btn_apply)
        assertEquals(9, list().adapter!!.itemCount)
        assertEquals(View.GONE, run.screen!!.requireView().findViewById<View>(R.id.active_recipe_filter_container).visibility)
    }
}
