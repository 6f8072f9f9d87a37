package de.evlator.data;

import android.content.Context;

import de.evlator.model.Tracker;
import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.util.IntSet;

/**
 * Static favorites cache: a set for membership and count, plus an id order reloaded lazily from
 * the database.
 */
@SuppressWarnings("unused")
public class FavoriteVault {

    private static final String TRACK_EVENT_CATEGORY = "Favorites";
    private static final String TRACK_EVENT_ACTION_ADD = "Add_Recipe";
    private static final String TRACK_EVENT_ACTION_REMOVE = "Remove_Recipe";

    private static final IntSet sRecipeIdSet = new IntSet();
    /**
     * Starts dirty, so the first ordered read queries the database even if initialize() was never
     * called.
     */
    private static boolean sDirty = true;
    private static int[] sOrderedRecipeIds;


    /**
     * Initial load of the favorite ids.
     */
    public static void initialize(Context context) {
        final IntSet set = sRecipeIdSet;

        // load favorite ids
        final DatabaseHelper database = DatabaseHelper.getInstance();
        set.clear();
        set.addAll(sOrderedRecipeIds = database.getFavorites());
        sDirty = false;
    }


    /**
     * Query if a given recipe id is contained in the favorite list, stored in the sRecipeIdSet.
     *
     * @param recipeId the given recipe id
     */
    public static boolean isFavorite(int recipeId) {
        return recipeId != 0 && sRecipeIdSet.has(recipeId);
    }


    /**
     * Toggle the favorite state of the recipe with recipeId.
     *
     * @param recipeId the id of the recipe to toggle the favorite state.
     * @return true if recipe with ist recipeId should be favorite now
     */
    public static boolean toggleFavorite(Context context, int recipeId) {
        if (recipeId == 0) return false; // 0 not allowed

        final Recipe recipe = DatabaseHelper.getRecipe(recipeId);
        final String note = recipe != null ? recipe.getName() : String.valueOf(recipeId);

        IntSet set = sRecipeIdSet;

        if (set.has(recipeId)) {
            // remove from favorites
            set.remove(recipeId);
            DatabaseHelper.getInstance().removeFavorite(recipeId);
            // Marking dirty makes the next getRecipeId/getRecipeIds reload the order from the
            // database, including the removal.
            sDirty = true;

            sObserver.notifyChanged();

            AnalyticsHelper.trackEvent(context, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_REMOVE, "Recipe:" + note);
            Tracker.track(context, recipeId, Tracker.TRACK_TYPE_FAVORITE, 0, null);

            return false;
        }

        // add to favorites
        set.add(recipeId);
        DatabaseHelper.getInstance().addFavorite(recipeId);
        sDirty = true;

        sObserver.notifyChanged();

        AnalyticsHelper.trackEvent(context, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_ADD, "Recipe:" + note);
        Tracker.track(context, recipeId, Tracker.TRACK_TYPE_FAVORITE, 1, null);

        return true;
    }


    /**
     * @return The current favorite count
     */
    public static int getRecipeCount() {
        return sRecipeIdSet.size();
    }

    /**
     * @return The recipe id of the favorite with the given index.
     */
    public static int getRecipeId(int index) {
        // The index must lie within the database's favorites array, or the array access throws.
        if (sDirty) {
            sOrderedRecipeIds = DatabaseHelper.getInstance().getFavorites();
            sDirty = false;
        }
        return sOrderedRecipeIds[index];
    }

    public static int[] getRecipeIds() {
        if (sDirty) {
            sOrderedRecipeIds = DatabaseHelper.getInstance().getFavorites();
            sDirty = false;
        }
        return sOrderedRecipeIds;
    }


    /*
     * Observer
     */

    /**
     * Observe changes to FavoriteVault.
     */
    public static final Observable sObserver = new Observable();

    public interface Observer {
        void onFavoriteVaultChanged();
    }

    public static class Observable extends android.database.Observable<Observer> {
        private Observable() {
        }

        /**
         * similar to DataSetObserver.onChanged()
         */
        public void notifyChanged() {
            // Observers are notified newest first while holding the list lock. An observer that
            // registers or unregisters from another thread waits until notification ends.
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--)
                    mObservers.get(i).onFavoriteVaultChanged();
            }
        }

        /**
         * This override leaves all registered observers in place. Each observer must unregister
         * itself.
         */
        @Override
        public void unregisterAll() {
        }
    }
}
