/*
 * Supplies the two pages of a ViewPager: a per-recipe list at position 0 and a per-ingredient list
 * at position 1. Each page is inflated from the same layout, and its RecyclerView gets a new
 * adapter. All pages share one RecycledViewPool, held through a weak reference. Destroying a page
 * removes its view and detaches its adapter, so the adapter's detach callback runs.
 */
package de.evlator.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import de.evlator.rezepte.AbstractCoreActivity;
import de.evlator.rezepte.ContextProvider;
import de.evlator.rezeptebase.R;
import de.evlator.ui.StickyAdFooterContainer;

import java.lang.ref.WeakReference;

public class ShoppingListPagerAdapter extends PagerAdapter {

    /**
     * Weak, so the pool can be collected once no RecyclerView uses it. The next page created then
     * supplies the shared pool.
     */
    private WeakReference<RecyclerView.RecycledViewPool> aRecycledViewPoolRef;

    @Override
    public CharSequence getPageTitle(final int pPosition) {
        if (pPosition == 0) {
            return ContextProvider.getAnyContext().getString(R.string.shopping_list_per_recipe);
        }
        if (pPosition == 1) {
            return ContextProvider.getAnyContext().getString(R.string.shopping_list_per_ingredient);
        }
        return super.getPageTitle(pPosition);
    }

    @Override
    public Object instantiateItem(final ViewGroup pContainer, final int pPosition) {

        final LayoutInflater lInflater = LayoutInflater.from(pContainer.getContext());
        final View lView = lInflater.inflate(R.layout.shopping_list, pContainer, false);
        final View lRecyclerView = lView.findViewById(R.id.recyclerView);
        if (lRecyclerView instanceof RecyclerView) {
            // share one view pool between the pages
            final RecyclerView.RecycledViewPool lRecycledViewPool = aRecycledViewPoolRef != null
                    ? aRecycledViewPoolRef.get()
                    : null;

            // The first page's own pool is recorded, and later pages adopt it, so holders with
            // matching view types can be reused across pages.
            if (lRecycledViewPool == null) {
                aRecycledViewPoolRef = new WeakReference<>(((RecyclerView) lRecyclerView).getRecycledViewPool());
            } else {
                ((RecyclerView) lRecyclerView).setRecycledViewPool(lRecycledViewPool);
            }

            if (pPosition == 0) {
                ((RecyclerView) lRecyclerView).setAdapter(new ShoppingListRecipeRecyclerAdapter());
            } else if (pPosition == 1) {
                ((RecyclerView) lRecyclerView).setAdapter(new ShoppingListIngredientRecyclerAdapter());
            }

            // When the page sits in an AbstractCoreActivity with an ad footer container, the list
            // is registered with it as a delegate view.
            if (lRecyclerView.getContext() instanceof AbstractCoreActivity) {
                final StickyAdFooterContainer lAdFooterContainer = ((AbstractCoreActivity) lRecyclerView.getContext()).adContainer;
                if (lAdFooterContainer != null)
                    lAdFooterContainer.addDelegateView(lRecyclerView);
            }
        }
        // Index -1 appends the page to the container.
        pContainer.addView(lView, -1, lView.getLayoutParams());
        return lView;
    }

    @Override
    public void destroyItem(final ViewGroup pContainer, final int pPosition, final Object pObject) {
        final View lView = (View) pObject;
        pContainer.removeView(lView);

        // Clearing the adapter makes RecyclerView call the adapter's detach callback. For the
        // shopping list adapters, that unregisters the vault observer.
        final View lRecyclerView = lView.findViewById(R.id.recyclerView);
        if (lRecyclerView instanceof RecyclerView) {
            ((RecyclerView) lRecyclerView).setAdapter(null);
        }
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the two positions that instantiateItem and getPageTitle handle.
        return 2;
    }

    @Override
    public boolean isViewFromObject(final View pView, final Object pObject) {
        // instantiateItem returns the page's root view as its key, so a page matches its key by
        // identity.
        return pView == pObject;
    }
}
