/*
 * Reads the server's JSON reply to a rating request into three integers: rating (r), rating count
 * (ar) and score (s). Each stays Integer.MIN_VALUE until its key is read, so callers can tell a
 * missing field from zero.
 */
package de.evlator.data;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;

import java.io.IOException;

public abstract class SetRecipeRatingHttpTask extends HttpClientJsonReaderTask {
    //Server API Format:
    //r (integer): Bewertung
    //ar (integer): Anzahl abgegebener Bewertungen
    //s (integer): Rating Score

    private int aRating = Integer.MIN_VALUE;
    private int aRatingCount = Integer.MIN_VALUE;
    private int aScore = Integer.MIN_VALUE;

    public SetRecipeRatingHttpTask() {
        super();
    }

    @Override
    protected void onProcess(final JsonReader reader)
            throws IOException, JsonException {
        // A reply that is not an object leaves all three fields unset.
        if (!reader.optBeginObject()) {
            return;
        }
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
            case "r":
                this.aRating = Math.max(0, reader.optInt(0));
                break;
            case "ar":
                this.aRatingCount = Math.max(0, reader.optInt(0));
                break;
            case "s":
                this.aScore = reader.optInt(0);
                break;
            default:
                // Skipping unknown keys keeps the reader at the next name.
                reader.skipValue();
                break;
            }
        }
        reader.endObject();
    }

    public int getRating() {
        return this.aRating;
    }
    public int getRatingCount() { return this.aRatingCount; }
    public int getScore() { return this.aScore; }
}
