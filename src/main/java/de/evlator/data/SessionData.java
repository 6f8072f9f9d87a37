package de.evlator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.evlator.rezeptebase.R;

/**
 * Datenspeicher für die gesamte Sitzung.
 */
public class SessionData
{

    private static RecipeOfTheDay[] sRecipesOfTheDay = RecipeOfTheDay.EMPTY;
    private static RecipeGroup[] sRecipeGroups = RecipeGroup.getEMPTY();
    /**
     * Integer.MIN_VALUE means no last-modified value has been stored yet.
     */
    private static int sDatabaseLastModified = Integer.MIN_VALUE;
    private static boolean sDatabaseDirty;
    private static boolean sDatabaseDirtyForced;

    private static String sImageUrlDefault;
    private static String sImageUrlOverride;
    private static String sVendorId;
    private static boolean sRatePopupEnabled;

    /**
     * Initialisierung.
     * 
     * @param context Anwendungskontext
     */
    public static void initialize(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        sDatabaseLastModified = prefs.getInt("lastModified", Integer.MIN_VALUE);
        // With no stored value, as on first start, a full database update is required.
        sDatabaseDirty = sDatabaseLastModified == Integer.MIN_VALUE;

        sImageUrlDefault = context.getString(R.string.default_image_server_url);
        String vendorId = prefs.getString("vendorId", null);
        // isEmpty catches both a missing and a blank stored id, so either gets a new one.
        if (TextUtils.isEmpty(vendorId)) {
            //not existing yet, so generate it:
            vendorId = generateVendorId();
            // The id is stored so later launches reuse it instead of generating another.
            prefs.edit().putString("vendorId", vendorId).apply();
        }

        sVendorId = vendorId;
    }

    /**
     * Aktualisierung der Sitzungsdaten.
     * 
     * @param lastModified Last-Modified der Datenbank
     * @param recipesOfTheDay Rezepte des Tages
     * @param recipeGroups Rezeptgruppen
     * @param imageServerUrl URL des Bildservers oder {@code null}
     * @param ratePopupEnabled ob das Bewertungs-Popup aktiviert ist
     */
    public static void update(final int lastModified, final RecipeOfTheDay[] recipesOfTheDay, final RecipeGroup[] recipeGroups, final String imageServerUrl, final boolean ratePopupEnabled)
    {
        // All session fields are assigned together under the class lock.
        synchronized (SessionData.class)
        {
            // Only a changed timestamp sets the dirty flag; an equal value leaves it as it is,
            // since only save clears it.
            if (lastModified != sDatabaseLastModified)
            {
                sDatabaseLastModified = lastModified;
                sDatabaseDirty = true;
            }
            // Null arrays become the shared empty ones, so getters and loops never see null.
            sRecipesOfTheDay = recipesOfTheDay == null ? RecipeOfTheDay.EMPTY : recipesOfTheDay;
            sRecipeGroups = recipeGroups == null ? RecipeGroup.getEMPTY() : recipeGroups;
            // A null override makes getImageServerUrl fall back to the default server.
            sImageUrlOverride = imageServerUrl;
            sRatePopupEnabled = ratePopupEnabled;
        }
    }

    /**
     * Prüfen, ob eine kompletter Update über HTTP notwendig ist.
     * 
     * @return {@code true} falls ein kompletter Update notwendig ist, ansonsten {@code false}
     */
    public static boolean isMajorDatabaseUpdateRequired()
    {
        // Either flag stays set until save resets both.
        return sDatabaseDirty || sDatabaseDirtyForced;
    }

    /**
     * Erzwinge einen kompletten Update über HTTP.
     */
    static void forceMajorDatabaseUpdateRequired()
    {
        sDatabaseDirtyForced = true;
    }

    /**
     * Speichern von Last-Modified und Zurücksetzen der Update-Markierungen.
     * 
     * @param context Anwendungskontext
     */
    static void save(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // apply writes in the background; the flags below are reset without waiting for it.
        prefs.edit()
            .putInt("lastModified", sDatabaseLastModified)
            .apply();
        sDatabaseDirty = false;
        sDatabaseDirtyForced = false;
    }

    /**
     * @return Last-Modified.
     */
    public static int getDatabaseLastModified()
    {
        return sDatabaseLastModified;
    }

    /**
     * @return Geklonte Liste an Rezepten des Tages.
     */
    public static RecipeOfTheDay[] getRecipesOfTheDay()
    {
        final RecipeOfTheDay[] recipesOfTheDay = sRecipesOfTheDay;
        // The clone stops callers from changing the shared array, but its elements are shared.
        // Empty arrays return EMPTY without allocating.
        return (recipesOfTheDay.length == 0) ? RecipeOfTheDay.EMPTY : recipesOfTheDay.clone();
    }

    /**
     * @return Geklonte Liste der Rezeptgruppen.
     */
    public static RecipeGroup[] getRecipeGroups()
    {
        final RecipeGroup[] recipeGroups = sRecipeGroups;
        return (recipeGroups.length == 0) ? RecipeGroup.getEMPTY() : recipeGroups.clone();
    }

    /**
     * @return Gruppenanzahl.
     */
    public static int getRecipeGroupCount()
    {
        return sRecipeGroups.length;
    }

    /**
     * @param idx Gruppenindex
     * @return Rezeptgruppe
     */
    public static RecipeGroup getRecipeGroup(final int idx)
    {
        // idx must lie in 0 to getRecipeGroupCount() - 1, or an ArrayIndexOutOfBoundsException is
        // thrown.
        return sRecipeGroups[idx];
    }

    /**
     * Ermitteln der Rezeptgruppe anhand der View-Id.
     * 
     * @param viewId View-Id
     * @return Rezeptgruppe oder {@code null}
     */
    public static RecipeGroup getRecipeGroupByViewId(final int viewId)
    {
        // If several groups share a view id, the first one wins.
        for (final RecipeGroup group : sRecipeGroups)
        {
            if (viewId == group.getViewId())
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Ermitteln der Medien-Rezeptgruppe.
     * 
     * @return Rezeptgruppe oder {@code null}
     */
    public static RecipeGroup getMediaRecipeGroup()
    {
        // Returns the first media group only.
        for (final RecipeGroup group : sRecipeGroups)
        {
            if (group.isMedia())
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Die URL des aktuellen Bildservers.
     * <p>
     * Ist noch keine URL über {@link #update} gesetzt, wird der Standardserver zurückgeliefert.
     *
     * @return URL des Bildservers
     */
    public static String getImageServerUrl() {
        // The field is read once, so the null check and the returned value refer to the same URL.
        final String imageUrlOverride = sImageUrlOverride;
        return imageUrlOverride == null ? sImageUrlDefault : imageUrlOverride;
    }

    /**
     * Generates an random "vendor id" (that is not meant to have any "meaning" with the random structure) to
     * identify each installation in a persistent form.
     *
     * pattern is 64-128 chars of [A-Za-z0-9-.], one char at each position.
     *
     * @return a new generated string, never null or empty
     */
    private static String generateVendorId() {
        // The alphabet has 26 * 2 + 10 + 2 = 64 characters, with lower and upper case interleaved.
        final StringBuilder valid_chars_builder = new StringBuilder();
        for(int c=(int)'a'; c<='z'; ++c) {
            valid_chars_builder.append((char)c);
            valid_chars_builder.append((char)Character.toUpperCase(c));
        }
        for(int c=(int)'0'; c<='9'; ++c) valid_chars_builder.append((char)c);
        valid_chars_builder.append("-.");

        //first of all randomize length:
        final int length = Math.max(64, Math.min(128, (int)(64+64*Math.random())));

        // Math.random() is below 1, so length is 64 to 127, e.g. 0.5 gives 96.
        final char[] buffer = new char[length];
        final int validmax = valid_chars_builder.length()-1;
        for(int p=0; p<length; ++p) {
            // This gives 0 to 63, e.g. 0.5 gives round(31.5) = 32.
            final int charidx = (int)Math.round(validmax*Math.random());
            buffer[p] = valid_chars_builder.charAt(Math.max(0, Math.min(validmax, charidx)));
        }

        return String.valueOf(buffer);
    }

    /**
     * @return the unique vendor id of this installation.
     */
    public static String getVendorId() { return sVendorId; }
    public static boolean isRatingPopupEnabled() { return sRatePopupEnabled; }
}
