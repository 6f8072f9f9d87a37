/*
 * Reads a JSON array of recipe ids, drops zeros, and keeps only the ids the local database reports
 * as available; subclasses read the outcome through getResult().
 */
package de.evlator.data;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.util.IntArray;

import java.io.IOException;

public abstract class RecipeListResultHttpTask extends HttpClientJsonReaderTask {

    private int[] aResult = null;

    @Override
    protected void onProcess(JsonReader reader) throws IOException, JsonException {
        if (!reader.optBeginArray()) return;

        if (reader.hasNext()) {
            IntArray result = null;
            int id;
            while (reader.hasNext()) {
                id = reader.optInt(0);
                if (id != 0) {
                    if (result == null) {
                        result = new IntArray();
                    }
                    result.push(id);
                }
            } // while
            // A body with no non-zero id, whether a non-array body or an empty array, leaves
            // aResult null rather than an empty array.
            if (result != null && result.size() > 0) {
                aResult = DatabaseHelper.getInstance().retainAvailableRecipeIds(result.toArray());
            }
        }
        reader.endArray();
    }


    /*
     * RecipeListResultHttpTask
     */

    protected int[] getResult() {
        return aResult;
    }
}
