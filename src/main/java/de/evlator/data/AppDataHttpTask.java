/*
 * Downloads the app's start-up data as one JSON object and keeps the parsed parts in fields, which
 * callers read through the getters. getUrl joins two resource strings into the request address.
 * onProcess walks the object once and fills last-modified, image server, recipe groups, recipes of
 * the day and the rate-popup flag from their keys, skipping unknown keys. After parsing, the image
 * server value is resolved against the address the data came from. A field whose key never appears
 * keeps its default, so getters may return null or 0.
 */
package de.evlator.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.rezeptebase.R;
import de.evlator.util.Array;
import de.evlator.util.IntArray;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppDataHttpTask extends HttpClientJsonReaderTask {

    /**
     * Null until a "rod" key is parsed; the getter hands out this array itself, not a copy.
     */
    private RecipeOfTheDay[] aRecipesOfTheDay;
    /**
     * Null until a "d" key is parsed; getRecipeGroups returns it as is.
     */
    private RecipeGroup[] aRecipeGroups;
    private int aDataLastModified;
    /**
     * Holds the raw string from the response during parsing and the resolved external form
     * afterwards.
     */
    private String aImageServer;
    private boolean aRatePopupEnabled;


    @Override
    public URL getUrl() throws MalformedURLException {
        final Context context = getContext();
        // The base address comes from a resource string and the app-data path is joined onto it,
        // so both values are set in resources.
        final URL baseUrl = HttpClientUtilsKt.toURL(context.getString(R.string.data_url_base));
        return HttpClientUtilsKt.join(baseUrl, context.getString(R.string.data_uri_appdata));
    }


    @Override
    protected void onProcess(final JsonReader reader) throws IOException, JsonException {
        // A body that isn't an object leaves every field at its earlier value.
        if (!reader.optBeginObject()) {
            return;
        }
        List<RecipeGroup> recipeGroups = null;
        Array<RecipeOfTheDay> recipesOfTheDay = null;
        // One id buffer is reused for every group in "d"; it is emptied after each stored group so
        // ids don't carry over to the next one.
        IntArray recipeIds = null;
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case "h": {
                    if (reader.optBeginObject()) {
                        while (reader.hasNext()) {
                            final String sub = reader.nextName();
                            switch (sub) {
                                // Only "lm" is read from the header object; anything else inside
                                // it is skipped.
                                case "lm": aDataLastModified = reader.optInt(0); break;
                                default: reader.skipValue();
                                }
                            }
                        reader.endObject();
                        }
                    }
                    break;
                case "imageServer": {
                    aImageServer = reader.optString(null);
                    break;
                }

                case "d": {
                    String groupName;
                    boolean groupShowInMenu, groupIsVideo;
                    int viewId;

                    if (recipeGroups == null) {
                        recipeGroups = new ArrayList<>();
                    }
                    if (reader.optBeginArray()) {
                        while (reader.hasNext()) {
                            if (reader.optBeginObject()) {
                                // Reset for each group object so a group missing "n", "v" or "m"
                                // doesn't inherit the previous group's values.
                                groupName = null;
                                groupShowInMenu = false;
                                groupIsVideo = false;
                                while (reader.hasNext()) {
                                    final String sub = reader.nextName();
                                    switch (sub) {
                                        case "n": {
                                            groupName = reader.optString(null);
                                            break;
                                        }
                                        case "v": {
                                            groupIsVideo = reader.optBoolean(false);
                                            break;
                                        }
                                        case "m": {
                                            groupShowInMenu = reader.optBoolean(false);
                                            break;
                                        }
                                        case "i": {
                                            if (recipeIds == null) {
                                                recipeIds = new IntArray();
                                            }
                                            if (reader.optBeginArray()) {
                                                while (reader.hasNext()) {
                                                    int recipeId = reader.optInt(0);
                                                    // Recipe id 0 (missing or non-numeric) is never
                                                    // stored.
                                                    if (recipeId != 0) {
                                                        recipeIds.push(recipeId);
                                                    }
                                                }
                                                reader.endArray();
                                            }
                                            break;
                                        }
                                        default: {
                                            reader.skipValue();
                                            break;
                                        }
                                    }
                                } // while object

                                // Lower-casing with Locale.ENGLISH keeps the comparison
                                // independent of the device language, so "Videos" or "VIDEOS" also
                                // get the localized trends title.
                                if (groupName != null && TextUtils.equals(groupName.toLowerCase(Locale.ENGLISH), "videos"))
                                    groupName = getContext().getString(R.string.current_trends_title);

                                // Groups without any non-zero recipe id are dropped, even when they
                                // have a name.
                                if (recipeIds != null && !recipeIds.isEmpty()) {
                                    // Video groups all share the fixed navigation id, while every
                                    // other group gets a new generated view id each time the data
                                    // is parsed, so those ids differ between runs.
                                    viewId = groupIsVideo ? R.id.nav_media : View.generateViewId();
                                    recipeGroups.add(new RecipeGroup(groupName, recipeIds.toArray(), groupShowInMenu, groupIsVideo, viewId));
                                    recipeIds.clear();
                                }

                                reader.endObject();
                            } // if next object
                        } // while array
                        reader.endArray();
                    } // if array

                    // Set even when "d" isn't an array, which gives an empty array; only a missing
                    // "d" key leaves aRecipeGroups null.
                    aRecipeGroups = recipeGroups.toArray(new RecipeGroup[0]);
                    recipeGroups.clear();

                    break;
                } // "d"

                case "rod": {
                    if (recipesOfTheDay == null) {
                        recipesOfTheDay = new Array<>();
                    }
                    if (reader.optBeginArray()) {
                        while (reader.hasNext()) {
                            if (reader.optBeginObject()) {
                                int id = 0, date = 0;
                                while (reader.hasNext()) {
                                    final String sub = reader.nextName();
                                    switch (sub) {
                                        case "id": id = reader.optInt(0); break;
                                        case "dt": date = reader.optInt(0); break;
                                        default: reader.skipValue();
                                    } // switch
                                } // while object
                                // Entries with id 0 are dropped, while a missing "dt" just leaves
                                // date at 0; for example [{"id":5,"dt":7},{"dt":3}] yields a
                                // single RecipeOfTheDay(5, 7).
                                if (id != 0) recipesOfTheDay.push(new RecipeOfTheDay(id, date));

                                reader.endObject();
                            } // if next object
                        } // while array
                        reader.endArray();
                    } // if array

                    aRecipesOfTheDay = recipesOfTheDay.toArray(new RecipeOfTheDay[recipesOfTheDay.size()]);
                    recipesOfTheDay.clear();

                    break;
                } // "rod"
                case "ratePopup":
                    aRatePopupEnabled = reader.optBoolean(false);
                    break;
                default: {
                    reader.skipValue();
                    break;
                }
            }
        } // while object
        reader.endObject();

        // Runs once, after the whole object is read. The base is the last response address,
        // falling back to the last request address and then to a newly built getUrl(), so the
        // stored value is always an external URL string.
        if (aImageServer != null) {
            URL base = getLastResponseUrl();
            if (base == null) base = getLastRequestUrl();
            if (base == null) base = getUrl();
            aImageServer = HttpClientUtilsKt.join(base, aImageServer).toExternalForm();
        }
    }


    /**
     * 0 unless the header object carried "lm".
     */
    public int getDataLastModified() {
        return aDataLastModified;
    }

    public RecipeOfTheDay[] getRecipesOfTheDay() {
        return aRecipesOfTheDay;
    }

    public RecipeGroup[] getRecipeGroups() {
        return aRecipeGroups;
    }

    public String getImageServer() {
        return aImageServer;
    }

    /**
     * False unless "ratePopup" was read as true.
     */
    public boolean isRatePopupEnabled() {
        return aRatePopupEnabled;
    }
}
