/*
 * Checks the app's start-up sync under Robolectric. The first test runs with the local backend up,
 * records every non-empty splash text until CoreActivity takes over, then checks that the start
 * page is shown and that the database and SessionData hold the synced groups, recipes, categories
 * and keywords. The second test starts with no server, expects start-up to fail and show an error
 * panel, then starts the server and presses yes, expecting the retry to finish. The server is
 * stopped after each test so the next one starts from a known state.
 */
package jobs

import android.widget.TextView
import app.AppRun
import backend.BackendServer
import de.evlator.data.DatabaseHelper
import de.evlator.data.SessionData
import de.evlator.rezepte.CoreActivity
import de.evlator.rezepte.SplashActivity
import de.evlator.rezepte.StartFragment
import de.evlator.rezeptebase.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The splash syncs with the backend, shows its percentage and opens the start page; server down → error panel, yes retries. */
@RunWith(RobolectricTestRunner::class)
class StartUpSyncJobTest {

    @After
    fun stopServer() = BackendServer.stop()

    @Test
    fun syncFillsTheDatabaseAndOpensTheStartPage() {
        val run = AppRun()
        // LinkedHashSet keeps each distinct text once, in the order first seen, so a failure
        // message shows the sequence.
        val shown = LinkedHashSet<String>()
        // Polling every 20 ms makes it likely that intermediate splash texts are caught; the
        // condition records the text each time it is checked and is met once CoreActivity is
        // current.
        assertTrue(run.runUntil(stepMs = 20) {
            (run.current as? SplashActivity)?.findViewById<TextView>(R.id.text)?.text?.let { if (it.isNotEmpty()) shown += it.toString() }
            run.current is CoreActivity
        })
        // Every recorded text must be digits, a space and a percent sign, e.g. "42 %", and "100 %"
        // must have appeared.
        assertTrue("percentages $shown", shown.all { it.matches(Regex("\\d+ %")) } && "100 %" in shown)
        run.idle()
        assertTrue(run.screen is StartFragment)

        // app data, recipes and keywords from the backend stand-in
        assertEquals(4, SessionData.getRecipeGroupCount())
        assertEquals(5, SessionData.getRecipesOfTheDay().size)
        assertEquals("Käsespätzle mit Röstzwiebeln", DatabaseHelper.getRecipe(101).name)
        assertEquals(6, DatabaseHelper.getInstance().allCategories.size)
        // Prefix lookup: "Ki" must yield only Kirschen and "Kuc" only Kuchen; joining the two
        // lists checks both results and their order.
        assertEquals(listOf("Kirschen", "Kuchen"), DatabaseHelper.getInstance().getSearchKeywords("Ki").toList() + DatabaseHelper.getInstance().getSearchKeywords("Kuc").toList())
    }

    @Test
    fun serverDownShowsTheErrorPanelAndYesRetries() {
        val run = AppRun(server = false)
        // With the server off, a false result within 20 s is the expected outcome.
        assertFalse(run.runUntilStarted(20_000))
        assertTrue(run.errorShown())
        // Either message is accepted, since the failure may be reported as a failed sync or as no
        // connection.
        assertTrue(run.texts().contains(run.current.getString(R.string.text_error_failure_sync))
                || run.texts().contains(run.current.getString(R.string.text_error_no_internet_connection)))

        // The server must be up before yes is pressed, otherwise the retry would fail again.
        BackendServer.start()
        run.current.findViewById<android.view.View>(R.id.popupdialog_button_yes).performClick()
        assertTrue(run.runUntilStarted())
        assertTrue(DatabaseHelper.getRecipe(101) != null)
    }
}
