/*
 * Fills the recipe database from the local BackendServer with UpdateMajorDataHttpTask and reads
 * recipe 101 back through DatabaseHelper.getRecipe. It then posts a rating to the server and
 * checks that UpdateMinorDataHttpTask brings the new rating count into the same recipe. Each task
 * is run with the calling looper, and its results are read right after execute returns.
 */
package de.evlator.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/** Major and minor update from the backend stand-in's feed, read back through DatabaseHelper.getRecipe. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest
{
    private Context context;

    @Before
    public void start()
    {
        BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        SessionData.initialize(context);
        // Creates the helper with the application context before the no-argument getInstance and
        // the static getRecipe are called below.
        DatabaseHelper.getInstance(context);
    }

    @After
    public void stop()
    {
        BackendServer.stop();
    }

    @Test
    public void majorUpdateStoresTheRecipesAndMinorUpdateTheirRatings() throws IOException
    {
        // The second run writes over data the first run already stored.
        for (int run = 0; run < 2; run++)
        {
            final UpdateMajorDataHttpTask major = new UpdateMajorDataHttpTask(context);
            major.execute(40, Looper.myLooper(), context);
            // 7 is the state a failed task ends in, as the 404 case in
            // HttpClientJsonReaderTaskTest shows.
            assertNotEquals(7, major.getState());
        }

        Recipe recipe = DatabaseHelper.getRecipe(101);
        assertEquals("K\u00e4sesp\u00e4tzle mit R\u00f6stzwiebeln", recipe.getName());
        assertEquals(2, recipe.getIngredientGroupCount());
        assertEquals("Au\u00dferdem", recipe.getIngredientGroup(1));
        assertEquals(9, recipe.getIngredientCount());
        assertEquals("Milch", recipe.getIngredient(2).getName());
        assertEquals("100-150ml", recipe.getIngredientQuantity(2));
        assertEquals(4, recipe.getPreparationStepCount());
        assertEquals(24, recipe.getRatingCount());
        // the categories of a recipe are replaced, not added again, by the second update
        assertEquals(2, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(),
                "SELECT COUNT(*) FROM `recipe_category` WHERE `recipe_id`=101", null));

        // Adds one more rating for recipe 101 on the server. The minor update must then raise its
        // rating count from 24 to 25, while its name stays as the major update wrote it.
        rate(101, 1);
        final UpdateMinorDataHttpTask minor = new UpdateMinorDataHttpTask(context);
        minor.execute(40, Looper.myLooper(), context);
        assertNotEquals(7, minor.getState());
        recipe = DatabaseHelper.getRecipe(101);
        assertEquals(25, recipe.getRatingCount());
        assertEquals("K\u00e4sesp\u00e4tzle mit R\u00f6stzwiebeln", recipe.getName());
    }

    private static void rate(int recipeId, int rating) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/rate").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            // The body is a single form field, data, holding URL-encoded JSON with the recipe id,
            // the rating and a fixed "v" value.
            out.write(("data=" + URLEncoder.encode("{\"id\":" + recipeId + ",\"r\":" + rating + ",\"v\":\"test\"}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Closing the answer stream ends the exchange after the status check.
        connection.getInputStream().close();
    }
}
