/*
 * Presents one recipe per page from a fixed array of recipe ids, each page being an inflated
 * layout whose RecyclerView holds a recipe detail adapter obtained from the hosting activity.
 * Pages share one RecyclerView pool, and one destroyed page is kept through a weak reference so
 * the next instantiateItem can reuse it, rebinding its adapter to the new recipe. Adapters of live
 * pages are collected in a list that the public event methods walk to pass on rating, ad,
 * subscription and favorite changes. A live-page counter lets destroyItem drop every cache once
 * the last page is gone.
 */
package de.evlator.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import de.evlator.ads.AdsFactory;
import de.evlator.rezepte.AbstractCoreActivity;
import de.evlator.rezepte.RecipeRatingDialogFragment;
import de.evlator.rezeptebase.R;
import de.evlator.ui.StickyAdFooterContainer;
import de.evlator.ui.util.ViewUtil;
import de.evlator.ui.util.XpView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecipeDetailPagerAdapter extends PagerAdapter implements RecipeRatingDialogFragment.OnRecipeRatingChangedListener {

    /**
     * Maps position to recipe id; getCount and getRecipeId read it directly, so valid positions
     * run from 0 to its length minus one.
     */
    private final int[] aRecipeIds;
    private final int aToolbarColor;
    private final String aFragmentTag;
    /**
     * Number of pages instantiated and not yet destroyed; when destroyItem brings it to zero,
     * every cache below is reset.
     */
    private int aInstanceCount;
    /**
     * At most one removed page view kept for reuse; it is held weakly so the system can reclaim
     * it, and it is cleared as soon as instantiateItem takes it.
     */
    private WeakReference<View> aCachedInstance;
    /**
     * Pool of the first freshly inflated RecyclerView, handed to later ones so item views are
     * shared across pages.
     */
    private WeakReference<RecyclerView.RecycledViewPool> aRecycledViewPoolRef;
    /**
     * Adapters of attached pages in the order they were instantiated; created lazily and null
     * again after the last page is destroyed, which every loop below checks.
     */
    private ArrayList<IRecipeDetailAdapter> aAdapters;

    public RecipeDetailPagerAdapter(@NonNull final int[] recipeIds, final int toolbarColor, final String fragmentTag) {
        super();
        aRecipeIds = recipeIds;
        aToolbarColor = toolbarColor;
        aFragmentTag = fragmentTag;
    }

    public int getRecipeId(int position) {
        return aRecipeIds[position];
    }

    @Override
    public int getCount() {
        return aRecipeIds.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        aInstanceCount++;

        // The reference is cleared right after reading so a single cached page is never attached
        // to two positions.
        View view = aCachedInstance == null ? null : aCachedInstance.get();
        aCachedInstance = null;

        RecyclerView recyclerView = null;

        if (view == null) {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_recipe_detail_page, container, false);
            final View childView = view.findViewById(R.id.recyclerView);
            if (childView instanceof RecyclerView) {
                recyclerView = (RecyclerView) childView;
                recyclerView.setHasFixedSize(true);

                XpView.registerEdgeGlowColor(recyclerView, aToolbarColor);

                // enable a common recycled pool
                RecyclerView.RecycledViewPool recycledViewPool = aRecycledViewPoolRef != null ? aRecycledViewPoolRef.get() : null;
                // The first RecyclerView donates its own pool and later ones adopt it; if the weak
                // reference was cleared, the next inflated view becomes the new donor.
                if (recycledViewPool == null) {
                    aRecycledViewPoolRef = new WeakReference<>(recyclerView.getRecycledViewPool());
                } else {
                    recyclerView.setRecycledViewPool(recycledViewPool);
                }
            }
        } else {
            final View childView = view.findViewById(R.id.recyclerView);
            if (childView instanceof RecyclerView) {
                recyclerView = (RecyclerView) childView;
            }
            // A reused page may still be scrolled down from its earlier recipe, so it returns to
            // the top when its root is a NestedScrollView.
            if (view instanceof NestedScrollView) {
                ((NestedScrollView) view).scrollTo(0, 0);
            }
        }

        if (recyclerView != null) {
            // find/create recipe adapter
            IRecipeDetailAdapter adapter;

            // A reused page still carries the adapter it had in destroyItem, which is retargeted
            // to the new recipe instead of being recreated.
            if (recyclerView.getAdapter() instanceof IRecipeDetailAdapter) {
                adapter = (IRecipeDetailAdapter) recyclerView.getAdapter();
                adapter.setRecipe(aRecipeIds[position]);
            } else {
                adapter = AbstractCoreActivity.getCoreActivity(recyclerView.getContext()).getRecipeDetailAdapter(aRecipeIds[position], aFragmentTag);
                recyclerView.setAdapter((RecyclerView.Adapter) adapter);
            }

            if (aAdapters == null) {
                aAdapters = new ArrayList<>(3);
            }
            aAdapters.add(adapter);

            // registers the recyclerView to the sticky ad footer
            if (recyclerView.getContext() instanceof AbstractCoreActivity) {
                StickyAdFooterContainer adContainer = ((AbstractCoreActivity) recyclerView.getContext()).adContainer;
                if (adContainer != null) {
                    adContainer.addDelegateView(recyclerView);
                }
            }
        }

        // Index -1 appends the page after the container's existing children.
        container.addView(view, -1, view.getLayoutParams());

        return view;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
        aInstanceCount--;

        final View view = (View) object;
        container.removeView(view);

        // clear ads
        RecyclerView recyclerView = null;
        final View childView = view.findViewById(R.id.recyclerView);
        if (childView instanceof ViewGroup) {
            // Ad containers found anywhere under the page are detached from the RecyclerView and
            // their ads destroyed before the view is cached or dropped.
            for (final View adContainer : ViewUtil.findViewsById(view, R.id.ad_container)) {
                if (adContainer != null) {
                    ((ViewGroup) childView).removeView(adContainer);
                    AdsFactory.destroyAdsInRoot(adContainer);
                }
            }
        }
        if (childView instanceof RecyclerView) {
            recyclerView = (RecyclerView) childView;
            // The adapter leaves the broadcast list even when its view is cached, so a cached page
            // gets no events until instantiateItem adds it again.
            if (recyclerView.getAdapter() instanceof IRecipeDetailAdapter) {
                if (aAdapters != null) {
                    aAdapters.remove(recyclerView.getAdapter());
                }
                ((IRecipeDetailAdapter) recyclerView.getAdapter()).clearAdsFromPager();
            }
        }

        // Last page gone: the adapter, cached view, pool and list are all released.
        if (aInstanceCount == 0) {
            // remove adapter from recyclerView
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
            aCachedInstance = null;
            aRecycledViewPoolRef = null;

            aAdapters = null;
        } else {
            // Only one page is cached; if a live cached view already exists, this page's adapter
            // is detached and the view is left for collection.
            final View view2 = aCachedInstance == null ? null : aCachedInstance.get();

            if (view2 == null) {
                aCachedInstance = new WeakReference<>(view);
            } else if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        }
    }

    @Override
    public void onRecipeRatingChanged(int recipeId) {
        if (aAdapters != null) {
            for (IRecipeDetailAdapter adapter : aAdapters) {
                adapter.onRecipeRatingChanged(recipeId);
            }
        }
    }

    public void onRefreshAd() {
        if (aAdapters != null) {
            for (int i = 0; i < aAdapters.size(); i++) {
                // The instanceof test also skips null entries.
                if (aAdapters.get(i) instanceof IRecipeDetailAdapter) {
                    aAdapters.get(i).onRefreshAd();
                }
            }
        }
    }

    public void onDestroyAd() {
        if (aAdapters != null) {
            for (int i = 0; i < aAdapters.size(); i++) {
                if (aAdapters.get(i) instanceof IRecipeDetailAdapter) {
                    aAdapters.get(i).onDestroyAd();
                }
            }
        }
    }

    public void loadAd(int recipeId, ViewGroup viewPager) {
        if (aAdapters != null) {
            for (int i = 0; i < aAdapters.size(); i++) {
                // The position of the matching adapter in the list is used as the child index in
                // the pager, so this depends on both having the same order.
                if (aAdapters.get(i).getRecipeId() == recipeId) {
                    RecyclerView recyclerView = viewPager.getChildAt(i).findViewById(R.id.recyclerView);
                    aAdapters.get(i).loadAdForRecyclerView(recyclerView);
                    return;
                }
            }
        }
        // With no matching page yet, this retries every 100 ms until a page with this recipe id
        // exists; a match returns before reaching here.
        viewPager.postDelayed(() -> loadAd(recipeId, viewPager), 100);
    }

    public void onSubscriptionChanged() {
        if (aAdapters != null) {
            for (IRecipeDetailAdapter adapter : aAdapters) {
                adapter.onSubscriptionChanged();
            }
        }
    }

    public void onFavoriteClicked(int recipeId) {
        if (aAdapters != null) {
            // No early exit: every live adapter showing this recipe id is notified.
            for (int i = 0; i < aAdapters.size(); i++) {
                if (aAdapters.get(i).getRecipeId() == recipeId) {
                    aAdapters.get(i).onFavoriteClicked();
                }
            }
        }
    }
}
