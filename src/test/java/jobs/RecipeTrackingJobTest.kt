package jobs

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppRun
import backend.BackendServer
import de.evlator.model.RecipeDetailPagerAdapter
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.evlator.rezepte.RecipeListFragment
import de.lorvanix.eatclub.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A recipe opened from a search and a detail page kept 10 minutes are tracked in SQLite, uploaded, deleted on "ok". */
@RunWith(RobolectricTestRunner::class)
class RecipeTrackingJobTest {
    @After fun stop() = BackendServer.stop()

    @Test fun searchOpenAndTenMinuteViewAreKeptWhileTheServerIsDownThenUploadedAndDeleted() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())

        // search "Suppe" from the start page and open the second result, Linsensuppe
        run.screen!!.requireView().findViewById<View>(R.id.search_container).performClick()
        run.idle()
        val input = run.core.searchOverlay.findViewById<EditText>(de.evlator.rezeptebase.R.id.overlay_search_input)
        input.setText("Suppe")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = { run.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        val titles = { (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.title)?.text.toString() } }
        assertTrue(run.runUntil { run.screen is RecipeListFragment && titles().contains("Linsensuppe") })
        val index = titles().indexOf("Linsensuppe")
        list().getChildAt(index).performClick()
        run.idle()
        assertTrue(run.screen is RecipeDetailPagerFragment)
        val pager = run.screen!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        assertEquals(106, (pager.adapter as RecipeDetailPagerAdapter).getRecipeId(pager.currentItem))

        // the server is down: the search origin (after 3 s) and the page view (after 10 min) stay in SQLite
        BackendServer.stop()
        assertTrue(run.runUntil(60_000, stepMs = 30_000) { rows().size == 2 })
        assertEquals(listOf("106 1 1 null", "106 5 $index Suppe"), rows().sorted())

        // the server is back: the next flush uploads both in one batch and the rows are deleted
        val server = BackendServer.start()
        assertTrue(run.runUntil(60_000, stepMs = 10_000) { server.trackedEvents().size >= 2 })
        run.idle()
        val events = server.trackedEvents().map { JSONObject(it) }
        assertEquals(2, events.size)
        val search = events.first { it.getString("p") == "sv" }
        assertEquals(106, search.getInt("id"))
        assertEquals("Suppe", search.getString("pv"))
        assertEquals(index, search.getInt("ev"))
        assertEquals(106, events.first { it.getString("p") == "pv" }.getInt("id"))
        assertTrue(events.all { it.getInt("t") > 0 })
        assertEquals(emptyList<String>(), rows())
    }

    /** The tracker's own table: recipe, property, value, string value. */
    private fun rows(): List<String> {
        val path = RuntimeEnvironment.getApplication().getDatabasePath("tracker").path
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT recipe_id, property, value, string_value FROM track_recipes", null).use { c ->
                generateSequence { if (c.moveToNext()) "${c.getInt(0)} ${c.getInt(1)} ${c.getInt(2)} ${c.getString(3)}" else null }.toList()
            }
        }
    }
}
