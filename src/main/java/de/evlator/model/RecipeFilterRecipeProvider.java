/*
 * Supplies the recipe ids that match a RecipeFilter, either from a local database query or from a
 * remote search. If the filter yields a search request URL, a cached result for that URL is used
 * when one exists. Otherwise an HTTP task fetches the ids, and its callbacks, posted to the main
 * thread, store them, cache them, record search history and notify observers. Only the id list is
 * parcelled, so a restored provider shows the last ids but cannot fetch again.
 */
package de.evlator.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.data.DatabaseHelper;
import de.evlator.data.RecipeListResultHttpTask;
import de.evlator.util.Helper;

import java.net.MalformedURLException;
import java.net.URL;

public class RecipeFilterRecipeProvider extends BaseRecipeProvider implements Parcelable {
    public static final Creator<RecipeFilterRecipeProvider> CREATOR = new Creator<RecipeFilterRecipeProvider>() {
        @Override
        public RecipeFilterRecipeProvider createFromParcel(Parcel source) {
            return new RecipeFilterRecipeProvider(source);
        }

        @Override
        public RecipeFilterRecipeProvider[] newArray(int size) {
            return new RecipeFilterRecipeProvider[size];
        }
    };

    /**
     * Starts empty so counts and lookups work before the first result arrives.
     */
    private int[] aItems = Helper.EMPTY_INT_ARRAY;
    private boolean aLoading;
    private boolean aFailure;
    /**
     * Set only when a remote fetch is needed; refresh does nothing while filter or context is
     * null.
     */
    private RecipeFilter aRecipeFilter;
    private Context aContext;

    public RecipeFilterRecipeProvider(Context context, RecipeFilter recipeFilter) {
        super();

        final String url = recipeFilter.getSearchRequestUrl(context);

        // A null URL means the local database answers the filter immediately.
        if (url != null) {
            final int[] recipeIds = aDatabaseHelper.getRequestRecipeIds(url);

            // A null cache entry means this URL has no stored result yet, so the ids are fetched;
            // any non-null array is used as it is.
            if (recipeIds == null) {
                aContext = context;
                aRecipeFilter = recipeFilter;

                refresh();
            } else {
                aItems = recipeIds;
            }
        } else {
            aItems = DatabaseHelper.getInstance().getRecipeIds(recipeFilter);
        }
    }

    protected RecipeFilterRecipeProvider(Parcel in) {
        super();

        aItems = in.createIntArray();
    }

    @Override
    public int getItemId(int position) {
        // A position past the end yields 0 instead of throwing, for example while the list is
        // still empty during loading.
        return aItems.length > position ? aItems[position] : 0;
    }

    @Override
    public int getItemCount() {
        return aItems.length;
    }

    @Override
    public int[] getItemIds() {
        // Returns the internal array itself, not a copy.
        return aItems;
    }

    @Override
    public boolean isLoading() {
        return aLoading || super.isLoading();
    }

    @Override
    public boolean hasFailure() {
        return aFailure || super.hasFailure();
    }

    @Override
    public void refresh() {
        super.refresh();

        // Skips starting a second task while this provider or its base class is loading. It also
        // does nothing for providers without a filter, such as those restored from a parcel.
        if (!isLoading() && aRecipeFilter != null && aContext != null) {
            aFailure = false;

            final RecipeListResultHttpTask task = new RecipeListResultHttpTask() {
                // The URL is captured when the task is created, so later changes to the filter do
                // not affect this request.
                private final String mUrl = aRecipeFilter.getSearchRequestUrl(aContext);

                @Override
                public URL getUrl() throws MalformedURLException {
                    return new URL(mUrl);
                }

                @Override
                public void onFinish() {
                    // show new items
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread, so aItems and observers are touched only
                            // there. A null result is treated as no matches.
                            final int[] recipeIds = getResult();

                            if (recipeIds == null) {
                                aItems = Helper.EMPTY_INT_ARRAY;
                            } else {
                                aItems = recipeIds;
                            }

                            // Only searches that have keywords and found something go into the
                            // history.
                            if (aItems.length > 0 && aRecipeFilter.getKeywords() != null) {
                                // add search history entry
                                aDatabaseHelper.addSearchHistory(aRecipeFilter.getKeywords());
                            }

                            // add cache entry
                            aDatabaseHelper.putRequestRecipeIds(aRecipeFilter.getSearchRequestUrl(aContext), aItems);

                            // The hook runs before aLoading is cleared, so isLoading() still
                            // reports true inside it.
                            onFinishedLoading(RecipeFilterRecipeProvider.this, false);

                            aLoading = false;
                            notifyChanged();
                        }
                    });
                }

                @Override
                protected void onFailure(int statusCode, int reason, Throwable error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // aItems keeps its previous contents when the request fails.
                            aFailure = true;

                            onFinishedLoading(RecipeFilterRecipeProvider.this, true);

                            aLoading = false;
                            notifyChanged();
                        }
                    });
                }
            };

            // Set before execute, so a refresh during the request does not start another.
            aLoading = true;

            task.execute(41, null, aContext);
        }
    }

    /**
     * Hook called on the main thread after each fetch; failed is true when the request failed.
     */
    protected void onFinishedLoading(RecipeFilterRecipeProvider provider, boolean failed) {
        // Implement in sub class.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ids; the filter, context, loading and failure state are not parcelled.
        dest.writeIntArray(aItems);
    }
}
