/*
 * Downloads a JSON array of keyword strings and replaces the whole `search_keywords` table with it
 * inside one database transaction. The URL comes from two string resources, onProcess parses the
 * array, and getDatabase supplies the writable database lazily. Progress goes through the empty
 * onProgress hook in DEFAULT_STEP_COUNT steps: one when processing starts and one when it ends,
 * whichever branch runs.
 */
package de.evlator.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.rezeptebase.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateKeywordsHttpTask extends HttpClientJsonReaderTask
{
    /**
     * Matches the two onProgress calls each onProcess run makes, so a finished run reports 2 of 2.
     */
    final public static int DEFAULT_STEP_COUNT = 2;
    
    final private Context aContext;
    private DatabaseHelper aDatabase;
    
    private int aStepCurrent;
    private int aStepMax;
    
    public UpdateKeywordsHttpTask(Context context)
    {
        aContext = context;
        aStepCurrent = 0;
        aStepMax     = DEFAULT_STEP_COUNT;
        // Runs during construction, so an override in a subclass sees that subclass's own fields
        // not yet initialised.
        this.onProgress(0, DEFAULT_STEP_COUNT);
    }
    
    @Override
    public URL getUrl() throws MalformedURLException
    {
        final Context context = this.getContext();
        
        return HttpClientUtilsKt.join(HttpClientUtilsKt.toURL(context.getString(R.string.data_url_base)),
                                    context.getString(R.string.data_uri_keywords));
    }
    
    private SQLiteDatabase getDatabase()
    {
        if (aDatabase == null)
        {
            aDatabase = DatabaseHelper.getInstance(aContext);
            aDatabase.getWritableDatabase();
        }
        
        return aDatabase.getWritableDatabase();
    }
    
    @Override
    protected void onProcess(JsonReader reader) throws IOException, JsonException
    {
        this.onProgress(++aStepCurrent, aStepMax);
        
        // Input that is not an array leaves the table untouched and only completes the progress.
        if (!reader.optBeginArray()) this.onProgress(++aStepCurrent, aStepMax);
        else
        {
            SQLiteDatabase database = this.getDatabase();
            SQLiteStatement statement = null;
            database.beginTransactionNonExclusive();
            try
            {
                // Clearing happens inside the transaction, so if parsing fails before
                // setTransactionSuccessful, endTransaction rolls back and the old keywords remain.
                database.delete("`search_keywords`", null, null);
                
                String value   = null;
                int    order   = 0;
                
                while (reader.hasNext())
                {
                    value = reader.optString(null);
                    // Entries for which optString yields null are not inserted and do not advance
                    // order, so if the second item of an array yields null, "a" first still gets
                    // order 0 and the next string gets order 1.
                    if (value == null) continue;
                    
                    if (statement == null)
                    {
                        statement = database.compileStatement("INSERT INTO `search_keywords` ("+
                                                              "`keywords`,"+
                                                              "`keywords_normalized`,"+
                                                              "`order`) VALUES (?,?,?)");
                    }
                    
                    statement.bindString(1, value);
                    statement.bindString(2, DatabaseHelper.normalizeKeywords(value));
                    statement.bindLong  (3, order++);
                    
                    statement.executeInsert();
                }
                
                reader.endArray();
                
                if (aDatabase != null)
                    aDatabase.getWritableDatabase().setTransactionSuccessful();
            }
            finally
            {
                if (statement != null) statement.close();
                database.endTransaction();
                // Dropping the helper reference makes the next getDatabase call fetch it again.
                aDatabase.clearCache();
                aDatabase = null;
            }
            
            this.onProgress(++aStepCurrent, aStepMax);
        }
    }
    
    protected void onProgress(int current, int max)
    {
    }
}
