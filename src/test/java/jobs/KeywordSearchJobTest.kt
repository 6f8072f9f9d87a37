package jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.data.DatabaseHelper
import de.evlator.rezepte.NetworkErrorDialogFragment
import de.evlator.rezepte.RecipeListFragment
import de.evlator.rezeptebase.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The search overlay suggests keywords and history; a search lists the server's results; a failed search offers a retry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows count as visible, so the overlay's layout transitions run
class KeywordSearchJobTest {

    private lateinit var run: AppRun

    @After
    fun stopServer() = BackendServer.stop()

    private val overlay: View get() = run.core.searchOverlay
    private val suggestions: RecyclerView get() = overlay.findViewById(R.id.overlay_search_result)

    /** Opens the overlay from the start page's search field and waits for its suggestions to settle. */
    private fun openSearch(): EditText {
        run.screen!!.requireView().findViewById<View>(de.lorvanix.eatclub.R.id.search_container).performClick()
        run.idle()
        assertTrue(overlay.isShown)
        return overlay.findViewById(R.id.overlay_search_input)
    }

    private fun suggestionTexts(): List<String> {
        run.idle(10)
        return (0 until suggestions.childCount).map { suggestions.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() }
    }

    private fun resultTitles(): List<String> {
        val list = run.screen!!.requireView().findViewById<RecyclerView>(de.lorvanix.eatclub.R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(de.lorvanix.eatclub.R.id.title).text.toString() }
    }

    @Test
    fun suggestionsServerResultsAndHistory() {
        run = AppRun()
        assertTrue(run.runUntilStarted())
        val input = openSearch()
        input.setText("Ku")
        assertTrue(run.runUntil { suggestions.adapter!!.itemCount > 0 })
        assertEquals(listOf("Kuchen"), suggestionTexts())

        // a tap on the suggestion searches at the server: recipes with "Kuchen" in title or category
        suggestions.getChildAt(0).performClick()
        assertTrue(run.runUntil { run.screen is RecipeListFragment && resultTitles().isNotEmpty() })
        assertEquals(listOf("Apfelkuchen vom Blech", "Schwarzwälder Kirschtorte"), resultTitles())
        run.idle()
        assertTrue(!overlay.isShown)

        // the search is kept in the history and offered when the overlay opens again
        assertEquals("Kuchen", DatabaseHelper.getInstance().searchHistoryLast.first())
        run.core.onBackPressed()
        run.idle()
        openSearch()
        assertTrue(run.runUntil { suggestions.adapter!!.itemCount > 0 })
        assertEquals("Kuchen", suggestionTexts().first())
    }

    @Test
    fun failedSearchShowsTheErrorDialogAndRetries() {
        run = AppRun()
        assertTrue(run.runUntilStarted())
        BackendServer.stop()
        val input = openSearch()
        input.setText("Suppe")
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        val fm = run.core.supportFragmentManager
        assertTrue(run.runUntil(20_000) { fm.findFragmentByTag("error") is NetworkErrorDialogFragment })

        BackendServer.start()
        (fm.findFragmentByTag("error") as NetworkErrorDialogFragment).requireView().findViewById<View>(R.id.popupdialog_button_yes).performClick()
        assertTrue(run.runUntil { resultTitles().isNotEmpty() })
        assertEquals(listOf("Kartoffelsuppe mit Würstchen", "Linsensuppe"), resultTitles())
    }
}
