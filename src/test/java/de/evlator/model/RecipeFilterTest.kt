/*
 * Checks RecipeFilter both ways: the search URL it builds for the server, and the local query
 * DatabaseHelper runs with it. The search test reads the URL's data parameter and then calls the
 * URL on the local BackendServer. The local test first fills the database with a major update.
 */
package de.evlator.model

import android.net.Uri
import android.os.Looper
import backend.BackendServer
import de.evlator.data.DatabaseHelper
import de.evlator.data.UpdateMajorDataHttpTask
import de.evlator.rezepte.ContextProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RecipeFilterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        BackendServer.start()
        ContextProvider.setContext(context)
    }

    @After
    fun stop() = BackendServer.stop()

    private fun filter() = RecipeFilter().apply {
        preparationTimeMaximum = 50
        difficultyId = 1
        addCategory(2)
    }

    @Test
    fun searchUrlCarriesTheSetCriteriaAndTheServerAnswersIt() {
        // Without keywords, the same criteria give no search URL.
        assertNull(filter().getSearchRequestUrl(context))
        val f = filter().apply { keywords = "suppe" }
        val url = Uri.parse(f.getSearchRequestUrl(context))
        assertEquals("http://127.0.0.1:18080/api/search", url.buildUpon().clearQuery().toString())
        assertEquals("""{"di":1,"du":50,"kw":"suppe","rc":[2]}""", url.getQueryParameter("data"))
        // Spaces are stripped so the answer is compared regardless of its formatting.
        assertEquals("[106]", URL(url.toString()).readText().replace(" ", ""))
        // Setting caloriesMaximum to 300 adds one key to the data and leaves the others as they
        // are.
        f.caloriesMaximum = 300
        assertEquals("""{"di":1,"du":50,"k":300,"kw":"suppe","rc":[2]}""", Uri.parse(f.getSearchRequestUrl(context)).getQueryParameter("data"))
    }

    @Test
    fun localQueryAppliesEachCriterion() {
        UpdateMajorDataHttpTask(context).execute(40, Looper.getMainLooper(), context)
        val db = DatabaseHelper.getInstance(context)
        val f = filter()
        assertEquals(listOf(103, 106), db.getRecipeIds(f).sorted())
        assertEquals(2, db.getRecipeIdCount(f))
        // Lowering the calorie limit to 500 drops 103, leaving only 106.
        f.caloriesMaximum = 500
        assertEquals(listOf(106), db.getRecipeIds(f).sorted())
        // clear empties the criteria, so only the minimum rating of 9 and category 4 count below.
        f.clear()
        f.ratingMinimum = 9
        f.addCategory(4)
        assertEquals(listOf(104, 109), db.getRecipeIds(f).sorted())
    }
}
