/*
 * Downloads a JSON object of data sections and applies its `r` section as per-recipe rating,
 * rating count and score updates on the `recipe` table. onProcess walks the object's keys and
 * readRecipeRatings handles the `r` array. getDatabase opens an outer transaction the first time
 * any section needs the database, and onProcess commits and ends it once the whole object has been
 * read. Session data is saved only after such a commit, and progress goes through the empty
 * onProgress hook starting from DEFAULT_STEP_COUNT steps.
 */
package de.evlator.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.rezeptebase.R;
import de.evlator.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Updates the "minor" data, which includes:
 * <ul>
 * <li>ratings, count of ratings, score values</li>
 * </ul>
 */
public class UpdateMinorDataHttpTask extends HttpClientJsonReaderTask
{
    private final static String TAG = "UpdateMinorDataHttpTask";
    /**
     * Covers the start step, the `r` section and the final step; each unknown key adds one more
     * step to the maximum.
     */
    final public static int DEFAULT_STEP_COUNT = 3;
    
    final private Context aContext;
    private DatabaseHelper aDatabase;
    
    private int aStepCurrent;
    private int aStepMax;
    
    public UpdateMinorDataHttpTask(Context context)
    {
        aContext = context;
        aStepCurrent = 0;
        aStepMax     = DEFAULT_STEP_COUNT;
        this.onProgress(0, DEFAULT_STEP_COUNT);
    }
    
    @Override
    public URL getUrl() throws MalformedURLException
    {
        final Context context = this.getContext();
        
        return HttpClientUtilsKt.join(HttpClientUtilsKt.toURL(context.getString(R.string.data_url_base)),
                                    context.getString(R.string.data_uri_minor));
    }
    
    private SQLiteDatabase getDatabase()
    {
        if (aDatabase == null)
        {
            // the outer transaction is committed and ended in onProcess
            aDatabase = DatabaseHelper.getInstance(aContext);
            aDatabase.getWritableDatabase().beginTransactionNonExclusive();
        }
        
        return aDatabase.getWritableDatabase();
    }
    
    @Override
    protected void onProcess(JsonReader reader) throws IOException, JsonException
    {
        this.onProgress(++aStepCurrent, aStepMax);
        
        final long startTime = SystemClock.elapsedRealtime();
        // A body that is not an object returns after only the first progress step, without
        // touching the database or saving session data.
        if (!reader.optBeginObject()) return;
        
        boolean committed = false;
        
        try
        {
            while (reader.hasNext())
            {
                final String name = reader.nextName();
                
                switch (name)
                {
                case "r": this.readRecipeRatings(reader);
                          this.onProgress(++aStepCurrent, aStepMax);
                          break;
                default:  reader.skipValue();
                          // Unknown sections raise both counters, so for keys `r` then `x`
                          // progress goes 1/3, 2/3, 3/4, then 4/4 at the end.
                          this.onProgress(++aStepCurrent, ++aStepMax);
                          break;
                }
            }
            
            reader.endObject();
            
            // aDatabase is non-null only if some section opened the outer transaction, so without
            // an `r` array nothing is committed and committed stays false.
            if (this.aDatabase != null)
            {
                this.aDatabase.getWritableDatabase().setTransactionSuccessful();
                committed = true;
            }
        }
        finally
        {
            if (this.aDatabase != null)
            {
                // Ending without setTransactionSuccessful, as after an exception, rolls back every
                // update made by readRecipeRatings.
                this.aDatabase.getWritableDatabase().endTransaction();
                this.aDatabase.clearCache();
                this.aDatabase = null;
            }
        }
        
        if (committed) SessionData.save(this.aContext);
        
        this.onProgress(++aStepCurrent, aStepMax);
        
        // The measured time excludes the first progress report and is logged only when the object
        // was read without an exception.
        Log.v(TAG, "took "+ (SystemClock.elapsedRealtime() - startTime) +"ms");
    }
    
    private void readRecipeRatings(JsonReader reader) throws IOException, JsonException
    {
        if (!reader.optBeginArray()) return;
        
        SQLiteDatabase database = this.getDatabase();
        // This nested transaction sits inside the outer one from getDatabase; if it ends unmarked,
        // Android rolls back the whole outer transaction.
        database.beginTransactionNonExclusive();
        SQLiteStatement statement = null;
        try
        {
            while (reader.hasNext())
            {
                // Array items for which optBeginObject fails are passed over without an update.
                if (!reader.optBeginObject()) continue;
                
                // Fields missing from an item stay 0, so an item without `r` resets that recipe's
                // rating to 0.
                int recipeId   = 0;
                int rating     = 0;
                int ratings    = 0;
                int score      = 0;
                
                while (reader.hasNext())
                {
                    final String name = reader.nextName();
                    
                    switch (name)
                    {
                    case "id": recipeId = reader.optInt(0);
                               break;
                    // Ratings are clamped to 0..10 and counts to at least 0; for {id:12, r:14,
                    // ar:-3, s:7} the row for recipe 12 gets rating 10, count 0, score 7.
                    case "r":  rating = Math.max(0, Math.min(10, reader.optInt(0)));
                               break;
                    case "ar": ratings = Math.max(0, reader.optInt(0));
                               break;
                    case "s":  score = reader.optInt(0);
                               break;
                    default:   reader.skipValue();
                               break;
                    }
                }
                
                reader.endObject();
                
                // Items without a nonzero id are ignored; an id matching no recipe row updates
                // nothing.
                if (recipeId != 0)
                {
                    if (statement == null) statement = database.compileStatement("UPDATE `recipe`"+
                                                                                 " SET"+
                                                                                     " `rating`=?,"+
                                                                                     " `rating_count`=?,"+
                                                                                     "`score`=?"+
                                                                                 " WHERE"+
                                                                                     " `recipe_id`=?");
                    statement.bindLong(1, rating);
                    statement.bindLong(2, ratings);
                    statement.bindLong(3, score);
                    statement.bindLong(4, recipeId);
                    statement.execute();
                }
            }
            
            reader.endArray();
            
            database.setTransactionSuccessful();
        }
        finally
        {
            if (statement != null) statement.close();
            database.endTransaction();
        }
    }
    
    protected void onProgress(int current, int max)
    {
    }
}
