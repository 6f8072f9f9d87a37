/*
 * Builds the app's start screen: a toolbar with a search entry, and a RecyclerView whose
 * StartPageRecyclerAdapter shows sections of recipes, categories, magazines and media. Clicks in
 * the adapter are routed to private handlers that either commit fragment transactions or call
 * CoreActivity. A view used in a shared-element transition is remembered and hidden when the view
 * is destroyed. The activity refresh, ad and purchase callbacks reach the adapter through the
 * recycler view field, so they do nothing once the view is gone.
 */
package de.evlator.rezepte;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import de.lorvanix.eatclub.R;
import de.evlator.cmp.CMPWrapper;
import de.evlator.data.Category;
import de.evlator.data.MagazineInfo;
import de.evlator.data.MagazineSlider;
import de.evlator.model.AppConfigEatClub;
import de.evlator.model.IOnMagazineClickListener;
import de.evlator.model.RecipeFilter;
import de.evlator.model.StartPageRecyclerAdapter;
import de.evlator.ui.SearchOverlay;
import de.evlator.ui.util.XpView;
import de.evlator.util.PaymentHelper;

public class StartFragment extends AbstractFragment
{
	public static final String TAG = "START";

	private RecyclerView aRecyclerView;
	/**
	 * The view a detail or player screen was opened from, recorded only for the recipe-of-the-day
	 * and single-item cases and hidden in onDestroyView.
	 */
	private View aPendingView;

	public StartFragment()
	{
		// Sets the navigation item and tracking path the base class uses for this screen.
		aNavigationViewId = R.id.nav_start;
		TAG_TRACKING = "/StartScreenView";
	}

	public static StartFragment newInstance()
	{
		return new StartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_start, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Update the NavigationDrawer to highlight the new destination
		setToolbarSearchEnabled(true);
		// Only a CoreActivity supplies a search overlay, and without one the search container gets
		// no click listener.
		final SearchOverlay aSearchOverlay;
		final AbstractCoreActivity aCoreActivity = getCoreActivity();
		if (aCoreActivity != null) {
			aCoreActivity.setNavigationItemSelected(R.id.nav_start, null, true, false);
			aSearchOverlay = aCoreActivity instanceof CoreActivity ? ((CoreActivity) aCoreActivity).searchOverlay : null;
		}
		else {
			aSearchOverlay = null;
		}
		if (aSearchOverlay != null) {
			final View aSearchContainer = view.findViewById(R.id.search_container);
			if (aSearchContainer != null) {
				// The container cannot take focus, so a tap goes to the click listener and opens
				// the overlay instead of focusing a field here.
				aSearchContainer.setFocusable(false);
				aSearchContainer.setFocusableInTouchMode(false);
				aSearchContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						aSearchOverlay.show(v, false, true);
					}
				});
			}
		}

		final View aToolbar = view.findViewById(R.id.toolBar);
		if (aToolbar != null) {
			final View aToolbarSearchBtn = view.findViewById(R.id.toolBarSearchBtn);
			if (aToolbarSearchBtn != null) {
				View v = view.findViewById(R.id.appBarLayout);
				if (v instanceof AppBarLayout) {
					((AppBarLayout) v).addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
						// The listener can outlive the fragment's attachment, so it stops when no
						// context is left for the density.
						final Context aContext = getContext();
						if (aContext != null) {
							final float aOffset = (float) -verticalOffset / (float) (appBarLayout.getHeight());
							if (aOffset <= 0) {
								aToolbarSearchBtn.setVisibility(View.INVISIBLE);
							}
							else {
								aToolbarSearchBtn.setAlpha(aOffset);
								aToolbarSearchBtn.setVisibility(View.VISIBLE);
							}

							ViewCompat.setElevation(aToolbar, aContext.getResources().getDisplayMetrics().density * 4f * Math.min(1, Math.max(0, aOffset * 10)));
						}
					});
				}
			}
		}

		final View aRoot = view.findViewById(R.id.root);
		if (aRoot != null) {
			ViewCompat.setTransitionName(aRoot, getTransitionMainName());
		}
		View v = view.findViewById(R.id.recyclerView);
		if (v instanceof RecyclerView) {
			aRecyclerView = (RecyclerView) v;
			XpView.setEdgeGlowColor(aRecyclerView, RecipeFilter.getToolbarColor(null));
			aRecyclerView.setHasFixedSize(true);
			aRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
				{
					// A touch down stops a running fling. Returning false still passes the touch
					// to the child views, so the first tap after a fling reaches them.
					if ((e.getAction() == MotionEvent.ACTION_DOWN) && (rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)) {
						rv.stopScroll(); // a touch down stops a running fling
					}
					return false;
				}
			});
			final StartPageRecyclerAdapter aAdapter = new StartPageRecyclerAdapter();
			aAdapter.setOnMoreRecipesClickListener(this::onMoreRecipesClicked);
			aAdapter.setOnMoreMagazinesClickListener(this::onMoreMagazinesClicked);
			// Magazine clicks can carry either an id or an info object; the id is resolved through
			// AppConfigEatClub, and an unknown id yields null, which onMagazineClicked ignores.
			aAdapter.setOnMagazineClickListener(new IOnMagazineClickListener() {
				@Override
				public void onMagazineClicked(String magazineId)
				{
					StartFragment.this.onMagazineClicked(AppConfigEatClub.getMagazineById(magazineId));
				}

				@Override
				public void onMagazineClicked(MagazineInfo magazineInfo)
				{
					StartFragment.this.onMagazineClicked(magazineInfo);
				}
			});
			aAdapter.setOnRecipeClickListener(this::onRecipeClicked);
			aAdapter.setOnCategoryClickListener(this::onCategoryClicked);
			aAdapter.setOnRecipeOfDayClickListener(this::onRecipeOfDayClicked);
			aAdapter.setOnMoreMediasClickListener(this::onMoreMediasClicked);
			aAdapter.setOnMediaClickListener(this::onMediaClicked);
			aRecyclerView.setAdapter(aAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isAdded()) {
			return;
		}

		// The flag is cleared before the consent tool is shown again, so it opens once per closing
		// rather than on every resume.
		if (CMPWrapper.wasCMPToolClosedForSubview(getContext())) {
			CMPWrapper.setToolClosedForSubView(getContext(), false);
			CMPWrapper.showConsentToolNative(getActivity());
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Update the NavigationDrawer to show that we're no longer on this destination
		final AbstractCoreActivity aCoreActivity = getCoreActivity();
		if (aCoreActivity != null) {
			aCoreActivity.setNavigationItemSelected(R.id.nav_start, null, false, false);
		}

		// Hides the view that served as a transition source before the reference is dropped.
		if (aPendingView != null) {
			aPendingView.setVisibility(View.INVISIBLE);
			aPendingView = null;
		}

		// The field is cleared at once, but the adapter is detached from the captured local view
		// only after 2000 ms, so the items stay bound for that time after the view is destroyed.
		final RecyclerView aRecyclerView = this.aRecyclerView;
		if (aRecyclerView != null) {
			this.aRecyclerView = null;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run()
				{
					aRecyclerView.setAdapter(null);
				}
			}, 2000);
		}
	}

	/**
	 * Only the recipe-of-the-day case records the clicked view as pending; the navigation itself
	 * is left to CoreActivity.
	 */
	private void onRecipeClicked(int recipeId, int position, int[] recipeIds, String sectionTag, View view, boolean isRecipeOfDay)
	{
		if (getCoreActivity() instanceof CoreActivity) {
			if (isRecipeOfDay) {
				aPendingView = view;
			}
			((CoreActivity) getCoreActivity()).onRecipeClicked(recipeId, position, recipeIds, sectionTag, view, isRecipeOfDay);
		}
	}

	private void onRecipeOfDayClicked(int recipeId, int position, View imageView, boolean onlyOne)
	{
		// This manager may be null when the fragment is not attached, and then the click is
		// ignored.
		final FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			final FragmentTransaction aTransaction = RecipeDetailPagerFragment.newTransaction(fragmentManager, imageView, recipeId, position, RecipeDetailPagerFragment.LIST_TYPE_RECIPE_OF_THE_DAY, onlyOne);
			// Remembers the image as pending only when a single recipe is opened.
			if (onlyOne) {
				aPendingView = imageView;
			}
			aTransaction.commit();
		}
	}

	private void onCategoryClicked(Category category)
	{
		if (!isAdded()) {
			return;
		}
		final FragmentManager aFragmentManager = getParentFragmentManager();
		// Committing after the state was saved would throw, so the click is dropped instead; the
		// magazine and media handlers below keep the same guard.
		if (aFragmentManager.isStateSaved()) {
			return;
		}

		RecipeListFragment.newTransaction(aFragmentManager, RecipeFilter.createForCategory(category.getId())).commit();
	}

	private void onMoreRecipesClicked(int[] recipeIds, String title, int sectionId)
	{
		final FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			RecipeListFragment.newTransaction(fragmentManager, recipeIds, title, sectionId).commit();
		}
	}

	private void onMoreMagazinesClicked(MagazineSlider slider)
	{
		if (!isAdded()) {
			return;
		}
		final FragmentManager aFragmentManager = getParentFragmentManager();
		if (aFragmentManager.isStateSaved()) {
			return;
		}

		MagazineListFragment.newTransaction(aFragmentManager, slider).commit();
	}

	private void onMagazineClicked(MagazineInfo magazineInfo)
	{
		// Ignores clicks whose magazine could not be resolved, and any activity other than
		// CoreActivity.
		if ((magazineInfo == null) || !(getCoreActivity() instanceof CoreActivity)) {
			return;
		}
		((CoreActivity) getCoreActivity()).showMagazineDialog(magazineInfo.getMagazineId());
	}

	private void onMoreMediasClicked(int[] mediaIds, String title, int sectionId)
	{
		if (!isAdded()) {
			return;
		}
		final FragmentManager aFragmentManager = getParentFragmentManager();
		if (aFragmentManager.isStateSaved()) {
			return;
		}
		// Opens the list with the ids and title from the section, together with the media
		// navigation item id.
		MediaListFragment.newTransaction(aFragmentManager, mediaIds, title, R.id.nav_media).commit();
	}

	private void onMediaClicked(int mediaId, int sectionId, int[] mediaIds, String title, ImageView imageView, boolean onlyOne)
	{
		if (getCoreActivity() instanceof CoreActivity) {
			// Remembers the image as pending only when a single media item is opened, the same as
			// for recipes.
			if (onlyOne) {
				aPendingView = imageView;
			}
			((CoreActivity) getCoreActivity()).showMediaPlayerFragment(mediaId, sectionId, mediaIds, title, imageView, onlyOne, 1);
		}
	}

	@Override
	public void onRefreshAd()
	{
		// The field is copied to a local first, so a single reference is both null-checked and
		// used; ads are forwarded only while the start page adapter is attached.
		final RecyclerView aRecyclerView = this.aRecyclerView;
		if (aRecyclerView != null) {
			final RecyclerView.Adapter aAdapter = aRecyclerView.getAdapter();
			if (aAdapter instanceof StartPageRecyclerAdapter) {
				((StartPageRecyclerAdapter) aAdapter).onRefreshAd();
			}
		}
	}

	@Override
	public void onDestroyAd()
	{
		final RecyclerView aRecyclerView = this.aRecyclerView;
		if (aRecyclerView != null) {
			final RecyclerView.Adapter aAdapter = aRecyclerView.getAdapter();
			if (aAdapter instanceof StartPageRecyclerAdapter) {
				((StartPageRecyclerAdapter) aAdapter).onDestroyAd();
			}
		}
	}

	@Override
	public void onRefresh()
	{
		// After the base refresh, a CoreActivity rearranges its fragments and the sticky bottom
		// banner.
		super.onRefresh();

		if (getCoreActivity() instanceof CoreActivity) {
			getCoreActivity().adjustFragmentsAndStickyBottomBanner();
		}

		// Subscribers do not get the consent dialog, so any open one is closed, but only while the
		// fragment is added and the state is not yet saved.
		if (PaymentHelper.hasAnySubscription() && isAdded() && !getParentFragmentManager().isStateSaved()) {
			CmpDialogFragment.Companion.closeInstance(getParentFragmentManager());
		}

		final RecyclerView aRecyclerView = this.aRecyclerView;
		if (aRecyclerView != null) {
			// Rebinds every section so that data and subscription changes show on the start page.
			aRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public String getTransitionMainName()
	{
		return getTag() + "_main";
	}

	@Override
	public void onPurchasesUpdated() {
		super.onPurchasesUpdated();
		// A purchase change runs the same path as a refresh, so the consent dialog and the
		// sections follow the new subscription state.
		onRefresh();
	}
}
