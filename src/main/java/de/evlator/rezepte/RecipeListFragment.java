/*
 * Shows a grid of recipe cards. The cards come either from a RecipeFilter, loaded through a
 * RecipeFilterRecipeProvider, or from a fixed array of recipe ids wrapped in a
 * SimpleRecipeProvider. The static factories pack that source, an optional title and a navigation
 * id into the arguments Bundle, and onCreate unpacks it. onViewCreated builds the provider and
 * adapter, registers the fragment as the provider's observer so onRecipeProviderChanged can add or
 * remove an empty-list view, and fills the active-filter bar through updateRecipeFilter. A filter
 * provider that loaded without failure is kept in SavedState, which is reused both after
 * instance-state restore and when the view is rebuilt from the back stack. Changing the filter,
 * tapping a card or opening the filter drawer each commit fragment transactions, and onDestroyView
 * undoes what onViewCreated set up.
 */
package de.evlator.rezepte;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.eatclub.R;
import de.evlator.ads.AdsFactory;
import de.evlator.data.Category;
import de.evlator.model.BaseRecipeCardRecyclerAdapter;
import de.evlator.model.BaseRecipeProvider;
import de.evlator.model.RecipeFilter;
import de.evlator.model.RecipeFilterRecipeProvider;
import de.evlator.ui.util.XpView;
import de.evlator.widget.util.TypefaceStyleSpan;

import java.util.Arrays;

/**
 * Receives three kinds of callback: filter changes (the close button calls onRecipeFilterChanged
 * directly), provider updates, and retry requests from the network error dialog.
 */
@SuppressWarnings("unused")
public class RecipeListFragment extends AbstractFragment implements RecipeFilter.OnRecipeFilterChangedReceiver, BaseRecipeProvider.Observer, NetworkErrorDialogFragment.OnRetryCallback {

    /**
     * The argument keys only need to differ from each other within the Bundle that newInstance
     * builds and onCreate reads.
     */
    private static final String ARG_TOOLBAR_TITLE = "a";
    private static final String ARG_RECIPE_IDS = "b";
    private static final String ARG_RECIPE_FILTER = "c";
    private static final String ARG_NAV_ID = "d";

    static final String TAG_PREFIX = "RLF_";
    static final String TAG_ALL = TAG_PREFIX + "ALL";
    /**
     * Counter that newTag increments on each call, so tags handed out within one process differ;
     * it starts again at 0 in a new process.
     */
    private static int sFragmentTagId;

    @SuppressWarnings({"FieldCanBeLocal", "MismatchedQueryAndUpdateOfCollection", "CanBeFinal"})
    public static class SavedState implements Parcelable {
        private RecipeFilterRecipeProvider provider;

        private SavedState() {

        }

        // Reads with this class's class loader so the app's provider type can be found. The read
        // order matches writeToParcel, which writes this one field.
        private SavedState(@NonNull Parcel in) {
            provider = in.readParcelable(getClass().getClassLoader());
        }

        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // A null provider is written as null and read back as null, which onViewCreated treats
            // as a reason to build a new provider.
            dest.writeParcelable(provider, 0);
        }

        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(@NonNull Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * These three are copied from the arguments in onCreate and never reassigned in this class; a
     * different filter means a new fragment instance.
     */
    private String aTitle;
    private int[] aRecipeIds;
    private RecipeFilter aRecipeFilter;
    /**
     * These view references are set in onViewCreated; onDestroyView clears all of them except the
     * app bar.
     */
    private RecyclerView aRecyclerView;
    private View aAppBar;
    private TextView aActiveRecipeFilterLabel;
    private View aActiveRecipeFilterContainer;
    /**
     * Span for the "Filter:" prefix, created on first use and reused by later calls to
     * updateRecipeFilter.
     */
    private Object aLabelSpan;
    private View aEmptyView;
    /**
     * Card passed to the last recipe click; onDestroyView hides it and drops the reference.
     */
    private View aPendingView;

    private SavedState aState;
    private BaseRecipeProvider aProvider;

    /**
     * Sets the inherited tracking tag. The framework recreates fragments through this no-argument
     * constructor, so every real input travels in the arguments Bundle.
     */
    public RecipeListFragment() {
        TAG_TRACKING = "/RecipesListView";
    }

    /**
     * The id array is always stored, even when null or empty. A null title and a navId of 0 are
     * left out, so onCreate reads them back as null and 0 through its defaults.
     */
    static @NonNull RecipeListFragment newInstance(int[] recipeIds, String toolbarTitle, int navId) {
        final RecipeListFragment fragment = new RecipeListFragment();

        final Bundle argument = new Bundle();
        argument.putIntArray(ARG_RECIPE_IDS, recipeIds);
        if (toolbarTitle != null)
            argument.putString(ARG_TOOLBAR_TITLE, toolbarTitle);
        if (navId != 0)
            argument.putInt(ARG_NAV_ID, navId);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * Here an empty title is also left out, so onCreate sees null whether the title was null or
     * "".
     */
    static @NonNull RecipeListFragment newInstance(RecipeFilter recipeFilter, String toolbarTitle, int navId) {
        final RecipeListFragment fragment = new RecipeListFragment();

        final Bundle argument = new Bundle();
        argument.putParcelable(ARG_RECIPE_FILTER, recipeFilter);
        if (!TextUtils.isEmpty(toolbarTitle))
            argument.putString(ARG_TOOLBAR_TITLE, toolbarTitle);
        if (navId != 0)
            argument.putInt(ARG_NAV_ID, navId);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * Used by onRecipeFilterChanged; the new list gets no title and no navigation id.
     */
    static @NonNull FragmentTransaction newTransaction(FragmentManager fm, RecipeFilter recipeFilter) {
        return newTransaction(fm, newInstance(recipeFilter, null, 0));
    }

    static @NonNull FragmentTransaction newTransaction(FragmentManager fm, int[] recipeIds, String toolbarTitle, int navId) {
        return newTransaction(fm, newInstance(recipeIds, toolbarTitle, navId));
    }

    /**
     * Replaces the main container's content under a fresh tag and adds the change to the back
     * stack, so Back returns to the previous screen. The caller must still commit.
     */
    private static @NonNull FragmentTransaction newTransaction(FragmentManager fm, Fragment fragment) {
        return fm.beginTransaction()
                .replace(R.id.fragment_container_main, fragment, newTag())
                .addToBackStack(null)
         ;
    }

    /**
     * Post-increment: the first call returns "RLF0", the next "RLF1", and so on.
     */
    static @NonNull String newTag() {
        return "RLF" + sFragmentTagId++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // Without arguments every input stays null, so onViewCreated builds no provider and shows
        // no cards.
        if (arguments == null) {
            return;
        }

        // Must run before getParcelable so the RecipeFilter inside the Bundle is unmarshalled with
        // the app's class loader.
        arguments.setClassLoader(getClass().getClassLoader());

        aRecipeFilter = arguments.getParcelable(ARG_RECIPE_FILTER);
        aTitle = arguments.getString(ARG_TOOLBAR_TITLE, null);
        aRecipeIds = arguments.getIntArray(ARG_RECIPE_IDS);
        aNavigationViewId = arguments.getInt(ARG_NAV_ID, 0);

        // Only a recreated fragment has saved state; on first creation aState stays null until a
        // load succeeds.
        if (savedInstanceState != null) {
            aState = savedInstanceState.getParcelable("state");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written until a filter provider has loaded successfully, so an id-list
        // fragment or a failed load saves no provider.
        if (aState != null) {
            outState.putParcelable("state", aState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipe_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AbstractCoreActivity coreActivity = getCoreActivity();
        // Marks this screen's navigation item; onDestroyView makes the same call with the third
        // argument false.
        if (coreActivity != null) {
            coreActivity.setNavigationItemSelected(aNavigationViewId, null, true, false);
        }

        // The filter's color tints the list's edge glow below, and the toolbar title is derived
        // from the filter together with the argument title.
        int recipeFilterColor = RecipeFilter.getToolbarColor(aRecipeFilter);

        setToolbarTitle(RecipeFilter.getToolbarTitle(aRecipeFilter, aTitle));
        setToolbarSearchEnabled(true);
        setToolbarFilterEnabled(true);
        setToolbarMoreOptionsEnabled(false);

        final View root = view.findViewById(R.id.root);
        if (root != null) {
            ViewCompat.setTransitionName(root, getTransitionMainName());
        }

        final View recyclerViewView = view.findViewById(R.id.recyclerView);
        if (recyclerViewView instanceof RecyclerView) {
            aRecyclerView = (RecyclerView)recyclerViewView;
            XpView.registerEdgeGlowColor(aRecyclerView, recipeFilterColor);

            // A filter takes precedence over an id list. With neither, or with an empty id array,
            // aProvider stays null and no adapter is attached.
            if (aRecipeFilter != null) {
                // Reuses a provider that already finished loading. aState may have survived in
                // this instance while it sat on the back stack, or come back through
                // onSaveInstanceState.
                if (aState != null && aState.provider != null) {
                    aProvider = aState.provider;
                }
                else {
                    aProvider = new RecipeFilterRecipeProvider(getContext(), aRecipeFilter) {
                        @Override
                        protected void onFinishedLoading(RecipeFilterRecipeProvider provider, boolean hasFailure) {
                            // On failure the error dialog receives this fragment's tag, and
                            // onRetry refreshes the provider. Nothing is stored, so a failed
                            // provider is never saved.
                            if (hasFailure) {
                                final FragmentManager fm = RecipeListFragment.this.getFragmentManager();
                                if (fm != null) {
                                    NetworkErrorDialogFragment.newInstance("Es ist ein Fehler beim Laden der Suchergebnisse aufgetreten.", RecipeListFragment.this.getTag()).show(fm, "error");
                                }
                            }
                            else {
                                // Storing the provider here is what lets onSaveInstanceState and a
                                // later onViewCreated reuse these results.
                                if (aState == null)
                                    aState = new SavedState();
                                aState.provider = provider;
                            }
                        }
                    };
                }
            }
            else if (aRecipeIds != null && aRecipeIds.length > 0) {
                aProvider = new BaseRecipeProvider.SimpleRecipeProvider(aRecipeIds);
            }

            if (aProvider != null) {
                // The adapter's ads use VIEW_TYPE_CATEGORY and 0, the same arguments the span
                // lookup below passes to AdsFactory.isAdPosition.
                final BaseRecipeCardRecyclerAdapter adapter = BaseRecipeCardRecyclerAdapter.createSimpleAdapter(AdsFactory.VIEW_TYPE_CATEGORY, 0, aProvider, R.layout.base_grid_tile, 0, true);
                // The adapter's provider title is dropped and the fragment title is passed on in
                // its place.
                adapter.setOnRecipeClickListener((recipeId, position, itemIds, providerTitle, v, more) -> onRecipeClicked(recipeId, position, itemIds, aTitle, v, more));

                // Registering lets later provider changes reach onRecipeProviderChanged;
                // onDestroyView unregisters.
                aProvider.registerObserver(this);
                aRecyclerView.setAdapter(adapter);
                final RecyclerView.LayoutManager glm = aRecyclerView.getLayoutManager();
                if (glm instanceof GridLayoutManager) {
                    ((GridLayoutManager)glm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        public int getSpanSize(int pos) {
                            // An ad spans the whole row, for example both columns of a 2-span
                            // grid, while each recipe takes one cell.
                            return AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_CATEGORY, 0, pos) ? ((GridLayoutManager) glm).getSpanCount() : 1;
                        }
                    });
                }

                // Called once directly so the empty view matches the provider's current state even
                // when no further change arrives, for example a restored provider that loaded zero
                // results.
                onRecipeProviderChanged(aProvider);
            }
        }

        aAppBar = view.findViewById(R.id.appBarLayout);
        aActiveRecipeFilterContainer = view.findViewById(R.id.active_recipe_filter_container);
        View activeRecipeFilterLabel = view.findViewById(R.id.active_recipe_filter_label);
        if (activeRecipeFilterLabel instanceof TextView) {
            aActiveRecipeFilterLabel = (TextView)activeRecipeFilterLabel;
        }

        View activeRecipeFilterClose = view.findViewById(R.id.active_recipe_filter_close);
        if (activeRecipeFilterClose != null) {
            activeRecipeFilterClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes an empty filter; onRecipeFilterChanged opens a new list for it unless
                    // the current filter already equals it.
                    onRecipeFilterChanged(new RecipeFilter());
                }
            });
        }

        // Runs after the filter bar views are looked up, because it shows or hides them.
        updateRecipeFilter();
    }

    @Override
    public void onSearch(String keywords) {
        // Collapses runs of two or more spaces and trims the ends: "  pasta   salad " becomes
        // "pasta salad".
        keywords = keywords.replaceAll("  +", " ").trim();

        // The search is skipped only when the cleaned keywords equal the current filter's; for
        // example, searching "pasta" again under a "pasta" filter does nothing.
        if (aRecipeFilter == null || !keywords.equals(aRecipeFilter.getKeywords())) {
            super.onSearch(keywords);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        final AbstractCoreActivity coreActivity = getCoreActivity();
        if (coreActivity != null) {
            coreActivity.setNavigationItemSelected(aNavigationViewId, null, false, false);
        }

        // The card that launched the detail screen is hidden and then released.
        if (aPendingView != null) {
            aPendingView.setVisibility(View.INVISIBLE);
            aPendingView = null;
        }
        aActiveRecipeFilterContainer = null;
        aActiveRecipeFilterLabel = null;

        // Unregisters before dropping the provider, because the provider may live on in aState and
        // be reused while this fragment has no view.
        if (aProvider != null) {
            aProvider.unregisterObserver(this);
            aProvider = null;
        }

        // The empty view was added to main_container at runtime, so it is removed from its parent
        // explicitly.
        if (aEmptyView != null) {
            ((ViewGroup)aEmptyView.getParent()).removeView(aEmptyView);
            aEmptyView = null;
        }

        // The field is cleared at once, so onRefreshAd and onDestroyAd stop reaching the list. The
        // adapter is detached only after 2000 ms, so the list keeps its items for that time.
        final RecyclerView recyclerView = aRecyclerView;
        if (recyclerView != null) {
            aRecyclerView = null;
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setAdapter(null);
                }
            }, 2000);
        }
    }

    private void onRecipeClicked(int recipeId, int position, @Nullable int[] itemIds, String title, View v, boolean more) {
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            final RecipeFilter recipeFilter = aRecipeFilter;
            // When the click supplies no id list, the provider's ids are used instead, or null if
            // the provider is already gone.
            if (itemIds == null || itemIds.length == 0) {
                final BaseRecipeProvider provider = aProvider;
                itemIds = provider == null ? null : provider.getItemIds();
            }
            final FragmentTransaction ft = RecipeDetailPagerFragment.newTransaction(fm, v, recipeId, recipeFilter, position, itemIds, title, more);
            // Remembered so onDestroyView can hide this card once this list's view is destroyed.
            aPendingView = v;
            ft.commit();
        }
    }

    @Override
    protected void onFilterClicked() {
        final FragmentManager fm = getFragmentManager();
        // The tag check stops a second selection fragment being added while one is in the drawer.
        // The drawer receives a clone rather than this fragment's own filter instance.
        if (fm.findFragmentByTag("RECIPE_FILTER") == null) {
            final RecipeFilter recipeFilter = aRecipeFilter;
            final RecipeFilterSelectionFragment fragment = RecipeFilterSelectionFragment.newInstance(recipeFilter == null ? null : recipeFilter.clone(), getTag());
            fm.beginTransaction()
                    .replace(R.id.extra_drawer, fragment, "RECIPE_FILTER")
                    .commit();
        }
    }

    @Override
    public void onRecipeFilterChanged(@NonNull RecipeFilter recipeFilter) {
        // Under the equals contract, a null current filter never matches, so any filter opens a
        // new list.
        if (!recipeFilter.equals(aRecipeFilter)) {
            // Each change pushes a new fragment instead of reloading this one, so Back returns to
            // the previous filter's list.
            newTransaction(getFragmentManager(), recipeFilter)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRecipeFilter() {
        final RecipeFilter recipeFilter = aRecipeFilter;
        // The bar is hidden, and the app bar keeps a 4 dp elevation (8 px at density 2.0), for no
        // filter, an empty filter, a lone category or keywords alone.
        if (recipeFilter == null || recipeFilter.isEmpty() || recipeFilter.hasOnlyOneCategory() || recipeFilter.hasOnlyKeywords()) {
            if (aActiveRecipeFilterContainer != null)
                aActiveRecipeFilterContainer.setVisibility(View.GONE);

            if (aAppBar != null)
                ViewCompat.setElevation(aAppBar, 4 * getResources().getDisplayMetrics().density);
        }
        else {
            if (aLabelSpan == null)
                aLabelSpan = new TypefaceStyleSpan(getContext(), 500, false, false);

            final SpannableStringBuilder sb = new SpannableStringBuilder("Filter: ");
            // The span covers indices 0 to 6, the seven characters of "Filter:", so the space and
            // the appended parts keep the normal style.
            sb.setSpan(aLabelSpan, 0, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // label records whether any part has been appended, so each later part is preceded by
            // ", " only after an earlier one. A single category is named only when keywords are
            // set.
            boolean label = recipeFilter.getCategoryCount() > 1;
            if (!label) {
                if (recipeFilter.getKeywords() != null) {
                    final Category category = recipeFilter.getCategory(0);
                    if (category != null) {
                        label = true;
                        sb.append(category.getName());
                    }
                }
            }
            else {
                sb.append("mehrere Kategorien");
            }

            // Example: two categories and a 30-minute maximum give "Filter: mehrere Kategorien,
            // max. 30 Min.".
            if (recipeFilter.getPreparationTimeMaximum() > 0) {
                if (label) sb.append(", ");
                label = true;

                sb.append("max.\u00a0").append(String.valueOf(recipeFilter.getPreparationTimeMaximum())).append("\u00a0Min.");
            }

            CharSequence difficulty = recipeFilter.getDifficultyName();
            if (difficulty != null) {
                if (label) sb.append(", ");
                label = true;

                sb.append(difficulty);
            }

            if (recipeFilter.getCaloriesMaximum() > 0) {
                if (label) sb.append(", ");
                label = true;

                sb.append("max.\u00a0").append(String.valueOf(recipeFilter.getCaloriesMaximum())).append("\u00a0kcal");
            }

            if (recipeFilter.getRatingMinimum() > 0) {
                if (label) sb.append(", ");
                label = true;

                // The minimum is halved with integer division: 1 or 2 gives "ab 1 Stern", 6 or 7
                // gives "ab 3 Sterne", and 10 or more gives "5 Sterne".
                if (recipeFilter.getRatingMinimum() <= 2) {
                    sb.append("ab\u00a01\u00a0Stern");
                }
                else if (recipeFilter.getRatingMinimum() >= 10) {
                    sb.append("5\u00a0Sterne");
                }
                else {
                    sb.append("ab\u00a0").append(String.valueOf(recipeFilter.getRatingMinimum() / 2)).append("\u00a0Sterne");
                }
            }

            // A visible bar gets app-bar elevation 0. When no part was added, the bar is hidden
            // and the 4 dp elevation is restored.
            if (label) {
                aActiveRecipeFilterLabel.setText(sb);
                aActiveRecipeFilterContainer.setVisibility(View.VISIBLE);
                if (aAppBar != null)
                    ViewCompat.setElevation(aAppBar, 0);

            }
            else {
                aActiveRecipeFilterContainer.setVisibility(View.GONE);
                if (aAppBar != null)
                    ViewCompat.setElevation(aAppBar, 4 * getResources().getDisplayMetrics().density);
            }
        }
    }

    @Override
    public void onRecipeProviderChanged(@NonNull BaseRecipeProvider provider) {
        // The empty view appears only for a result that has finished loading, has no failure and
        // holds zero items; loading, a failure or any item removes it.
        if (provider.isLoading() || provider.hasFailure() || provider.getItemCount() != 0) {
            if (aEmptyView != null) {
                ((ViewGroup)aEmptyView.getParent()).removeView(aEmptyView);
                aEmptyView = null;
            }
        }
        else {
            // Inflated once into main_container. MATCH_PARENT equals -1, which as addView's index
            // argument appends the view last.
            if (aEmptyView == null) {
                final View v = getView();
                if (v != null) {
                    final View mainContainerView = v.findViewById(R.id.main_container);
                    if (mainContainerView instanceof ViewGroup) {
                        final LayoutInflater inflater = LayoutInflater.from(mainContainerView.getContext());
                        final ViewGroup mainContainer = (ViewGroup)mainContainerView;
                        aEmptyView = inflater.inflate(R.layout.recipe_list_empty, mainContainer, false);
                        mainContainer.addView(aEmptyView, ViewGroup.LayoutParams.MATCH_PARENT, aEmptyView.getLayoutParams());
                    }
                }
            }
            else {
                // An existing empty view is made visible again rather than re-inflated.
                aEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRetry() {
        // aProvider is null after onDestroyView, so a retry then does nothing.
        final BaseRecipeProvider provider = aProvider;
        if (provider != null) {
            provider.refresh();
        }
    }

    @Override
    public String getTransitionMainName() {
        // Built from the per-instance tag, for example "RLF0_main"; string concatenation turns a
        // null tag into "null_main".
        return getTag() + "_main";
    }

    @Override
    protected @Nullable String getTrackingInfo() {
        // Title, recipe ids and a filter summary are added through addToTrackingHint. The result
        // is closed with ']' only when something was added, otherwise null is returned.
        final StringBuilder sb = new StringBuilder();

        if (aTitle != null && aTitle.length() > 0) {
            addToTrackingHint(sb, "Title", aTitle);
        }

        if (aRecipeIds != null && aRecipeIds.length > 0) {
            addToTrackingHint(sb, "Recipes", Arrays.toString(aRecipeIds));
        }

        if (aRecipeFilter != null) {
            final StringBuilder inner = new StringBuilder();

            boolean has = false;
            // Zero categories is written as "alle Kategorien". Several categories are written as
            // "mehrere Kategorien". A single category is named only when keywords are set.
            if (aRecipeFilter.getCategoryCount() == 0) {
                has = true;
                inner.append("alle Kategorien");
            }
            else if (aRecipeFilter.getCategoryCount() > 1) {
                has = true;
                inner.append("mehrere Kategorien");
            }
            else if (aRecipeFilter.getKeywords() != null) {
                final Category category = aRecipeFilter.getCategory(0);
                if (category != null) {
                    has = true;
                    inner.append(category.getName());
                }
            }

            if (aRecipeFilter.getPreparationTimeMaximum() > 0) {
                if (has) inner.append(", ");
                has = true;

                inner.append("max.\u00a0");
                inner.append(String.valueOf(aRecipeFilter.getPreparationTimeMaximum()));
                inner.append("\u00a0Min.");
            }

            CharSequence difficulty = aRecipeFilter.getDifficultyName();
            if (difficulty != null) {
                if (has) inner.append(", ");
                has = true;

                inner.append(difficulty);
            }

            if (aRecipeFilter.getCaloriesMaximum() > 0) {
                if (has) inner.append(", ");
                has = true;

                inner.append("max.\u00a0");
                inner.append(String.valueOf(aRecipeFilter.getCaloriesMaximum()));
                inner.append("\u00a0kcal");
            }

            // The rating is used as stored: 1 gives "ab 1 Stern", 3 gives "ab 3 Sterne", and 5 or
            // more gives "5 Sterne".
            if (aRecipeFilter.getRatingMinimum() > 0) {
                if (has) inner.append(", ");
                has = true;

                if (aRecipeFilter.getRatingMinimum() == 1) {
                    inner.append("ab\u00a01\u00a0Stern");
                }
                else if (aRecipeFilter.getRatingMinimum() >= 5) {
                    inner.append("5\u00a0Sterne");
                }
                else {
                    inner.append("ab\u00a0");
                    inner.append(String.valueOf(aRecipeFilter.getRatingMinimum()));
                    inner.append("\u00a0Sterne");
                }
            }


            if (has) {
                // Wraps the summary in braces, for example "{mehrere Kategorien, max. 30 Min.}".
                inner.insert(0, '{').append('}');
                addToTrackingHint(sb, "RecipeFilter", inner.toString());
            }
        }

        if (sb.length() > 0) {
            return sb.append(']').toString();
        }

        return null;
    }

    @Override
    @MainThread
    public void onRefreshAd() {
        // Forwards only while the view exists, because aRecyclerView is cleared in onDestroyView.
        final RecyclerView recyclerView = aRecyclerView;
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof BaseRecipeCardRecyclerAdapter) {
                ((BaseRecipeCardRecyclerAdapter)adapter).onRefreshAd();
            }
        }
    }

    @Override
    @MainThread
    public void onDestroyAd() {
        // Like onRefreshAd, this does nothing once the view has been destroyed or when the adapter
        // is of another type.
        final RecyclerView recyclerView = aRecyclerView;
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof BaseRecipeCardRecyclerAdapter) {
                ((BaseRecipeCardRecyclerAdapter)adapter).onDestroyAd();
            }
        }
    }

}
