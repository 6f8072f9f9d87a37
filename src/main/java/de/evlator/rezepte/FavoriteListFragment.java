/*
 * Shows the user's favorite recipes in a grid whose data comes straight from FavoriteVault's
 * static accessors. The adapter's provider subscribes to vault changes only while it has observers
 * of its own. The fragment also observes the vault itself, to swap in an empty-state view when the
 * list has no recipes. onViewCreated sets up the toolbar, transitions, adapter and subscriptions,
 * and onDestroyView undoes the navigation state, the pending transition view and the subscription.
 * Clicking a recipe opens the detail pager with the favorite ids.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.eatclub.R;
import de.evlator.ads.AdsFactory;
import de.evlator.data.FavoriteVault;
import de.evlator.model.BaseRecipeCardRecyclerAdapter;
import de.evlator.model.BaseRecipeProvider;

public class FavoriteListFragment extends AbstractFragment implements FavoriteVault.Observer {
	
	public static final String TAG = "FAVORITES";

	/**
	 * Empty-state view, inflated only while the vault is empty and cleared in onDestroyView.
	 */
	private View aEmptyView;
	/**
	 * Recipe card used for a shared-element enter transition; hidden when this view is destroyed.
	 */
	private View aPendingView;

	public FavoriteListFragment() {
		TAG_TRACKING = "/FavoritesListView";
	}
	
	static FavoriteListFragment newInstance() {
		return new FavoriteListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_favorite_list, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AbstractCoreActivity coreActivity = getCoreActivity();
        if (coreActivity != null) {
            coreActivity.setNavigationItemSelected(R.id.nav_favorites, null, true, false);
        }
        setToolbarTitle("Favoriten");
        setToolbarSearchEnabled(true);
        setToolbarBtnCloudEnabled(true);
        setToolbarMoreOptionsEnabled(false);
        final View mainContainer = view.findViewById(R.id.main_container);
        if (mainContainer != null) {
            // The main container and the recycler view get the same transition name.
            ViewCompat.setTransitionName(mainContainer, getTransitionMainName());
        }
        final View recyclerViewView = view.findViewById(R.id.recyclerView);
        if (recyclerViewView instanceof RecyclerView) {
            ViewCompat.setTransitionName(recyclerViewView, getTransitionMainName());
            final BaseRecipeCardRecyclerAdapter oAdapter = BaseRecipeCardRecyclerAdapter.createSimpleAdapter(AdsFactory.VIEW_TYPE_CATEGORY, 0, new BaseRecipeProvider() {

                // Created once and reused, so unregisterObserver removes the same instance that
                // was registered.
                private FavoriteVault.Observer aObserver;
                
                @Override
                public int getItemId(int indexInAdapter) {
                    return FavoriteVault.getRecipeId(indexInAdapter);
                }

                @Override
                public int[] getItemIds() {
                    return FavoriteVault.getRecipeIds();
                }

                @Override
                public int getItemCount() {
                    return FavoriteVault.getRecipeCount();
                }

                @Override
                public void registerObserver(BaseRecipeProvider.Observer observer) {
                    super.registerObserver(observer);
                    // The provider joins FavoriteVault.sObserver only when its first observer
                    // arrives and leaves when the last one goes. This avoids duplicate
                    // registrations and keeps the vault from holding the provider while nothing
                    // listens.
                    if (getObserverCount() == 1) {
                        if (aObserver == null) {
                            aObserver = new FavoriteVault.Observer() {

                                @Override
                                public void onFavoriteVaultChanged() {
                                    // Passes each vault change on through notifyChanged to the
                                    // provider's own observers.
                                    notifyChanged();
                                }

                            };
                        }
                        FavoriteVault.sObserver.registerObserver(aObserver);
                    }
                }

                @Override
                public void unregisterObserver(BaseRecipeProvider.Observer observer) {
                    super.unregisterObserver(observer);
                    if (getObserverCount() == 0) {
                        FavoriteVault.sObserver.unregisterObserver(aObserver);
                    }
                }

                @Override
                public String getTitle() {
                    return "Favoriten";
                }
            }, R.layout.base_grid_tile, 0, true);
            oAdapter.setOnRecipeClickListener(this::onRecipeClicked);
            final RecyclerView recyclerView = (RecyclerView)recyclerViewView;
            recyclerView.setAdapter(oAdapter);
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    
                    @Override
                    public int getSpanSize(int position) {
                        // Native Ads benötigen die gesamte Breite
                        if (AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_CATEGORY, 0, position)) {
                            // Ad rows fill the row; for example, with 2 spans an ad position
                            // returns 2 and each recipe returns 1.
                            return gridLayoutManager.getSpanCount();
                        }
                        return 1; // Als normal Zelle
                    }
                });
            }
        }
        // The fragment observes the vault separately from the adapter to manage the empty view.
        // The immediate call sets it up for the current count, since no change event may come.
        FavoriteVault.sObserver.registerObserver(this);
        onFavoriteVaultChanged();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final AbstractCoreActivity coreActivity = getCoreActivity();
        if (coreActivity != null) {
            coreActivity.setNavigationItemSelected(R.id.nav_favorites, null, false, false);
        }
        final View pendingView = aPendingView;
        if (pendingView != null) {
            pendingView.setVisibility(View.INVISIBLE);
            // Dropping the reference after hiding it keeps a detached view from being held past
            // the view's lifetime.
            aPendingView = null;
        }
        FavoriteVault.sObserver.unregisterObserver(this);
        // The empty view belonged to the destroyed hierarchy; clearing it lets the next
        // onViewCreated inflate a fresh one.
        aEmptyView = null;
    }
	
	private void onRecipeClicked(final int oRecipeId, final int oIndexOfRecipe, final int[] oRecipeIds, final String oRecipeName, final View oRecipeView, final boolean oEnterTransition) {
	    final FragmentManager oFragmentManager = getFragmentManager();
	    // With no fragment manager, for example when detached, the click is ignored.
	    if (oFragmentManager != null) {
            // Falls back to all favorite ids when the click gives none or an empty array, so the
            // pager can always page through the favorites.
            final FragmentTransaction vFragmentTransaction = RecipeDetailPagerFragment.newTransaction(oFragmentManager, oRecipeView, oRecipeId, null, oIndexOfRecipe, oRecipeIds != null && oRecipeIds.length != 0 ? oRecipeIds : FavoriteVault.getRecipeIds(), oRecipeName, oEnterTransition);
            if (oEnterTransition) {
                // Kept only for transitions, so onDestroyView can hide the card that is moving
                // into the detail screen.
                this.aPendingView = oRecipeView;
            }
            vFragmentTransaction.commit();
        }
	}

    @Override
    public void onFavoriteVaultChanged() {
        if (FavoriteVault.getRecipeCount() == 0) {
            // The null check keeps repeated empty notifications from inflating a second empty
            // view.
            if (aEmptyView == null) {
                final View baseView = getView();
                if (baseView != null) {
                    final View mainContainer = baseView.findViewById(R.id.main_container);
                    if (mainContainer instanceof ViewGroup) {
                        final LayoutInflater vInflater = LayoutInflater.from(mainContainer.getContext());
                        final ViewGroup vParent = (ViewGroup)mainContainer;
                        aEmptyView = vInflater.inflate(R.layout.favorites_empty, vParent, false);
                        // Index -1 appends the empty view as the last child of the main container.
                        vParent.addView(aEmptyView, -1, aEmptyView.getLayoutParams());
                    }
                }
            }
        } else {
            final View vEmptyView = aEmptyView;
            if (vEmptyView != null) {
                ((ViewGroup)vEmptyView.getParent()).removeView(aEmptyView);
                aEmptyView = null;
            }
        }
    }

	@Override
	public String getTransitionMainName() {
		return getTag()+"_main";
	}
   
}
