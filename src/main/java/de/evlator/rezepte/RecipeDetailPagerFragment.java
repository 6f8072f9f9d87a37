/*
 * Shows recipe details in a swipeable pager, built either from a caller-supplied list of recipe
 * ids or from the session's recipes of the day. onViewCreated reconciles the saved state and the
 * arguments into a start page and recipe id, then builds the adapter and listeners. aLastKnownPage
 * and aLastKnownRecipe are shared by the page listener, the toolbar actions, tracking and state
 * saving, so each always names the recipe on screen. A main-thread handler posts delayed tracking
 * messages and is cleared in onDestroyView. A share or print request blocked by a missing
 * subscription is remembered in action and resumed from onPurchasesUpdated.
 */
package de.evlator.rezepte;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import de.lorvanix.eatclub.R;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.FavoriteVault;
import de.evlator.data.Recipe;
import de.evlator.data.RecipeOfTheDay;
import de.evlator.data.SessionData;
import de.evlator.iol.IOLSession;
import de.evlator.model.RecipeDetailPagerAdapter;
import de.evlator.model.RecipeFilter;
import de.evlator.model.Tracker;
import de.evlator.pdf.PdfHelper;
import de.evlator.transition.ChangeEmbeddedImageTransform;
import de.evlator.ui.util.XpView;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.PaymentHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Pager screen for recipe details; also receives rating changes from the rating dialog so the
 * adapter can refresh the affected page.
 */
public class RecipeDetailPagerFragment extends AbstractFragment implements RecipeRatingDialogFragment.OnRecipeRatingChangedListener {

	private static final int MSG_TRACK_PAGE_VIEW = 1;
	private static final int MSG_TRACK_RECIPE_KEYWORD_INDEX = 2;
	/**
	 * 10 * 60 * 1000 = 600000 ms, so a repeat page-view event is sent only after the same page has
	 * stayed selected for ten minutes.
	 */
	private static final long TRACK_MIN_TIME = 10 * 60 * 1000;

	private static final String STATE_PAGE = "pit:pager:currentItem";
	private static final String STATE_RECIPE_ID = "pit:pager:currentItemId";
	private static final String STATE_DISREGARD_SEARCH_TRACK = "pit:pager:disregardSearchTrack";

	private static final String ARG_RECIPE_ID = "a";
	private static final String ARG_RECIPE_FILTER = "b";
	private static final String ARG_RECIPE_INDEX = "c";
	private static final String ARG_RECIPE_IDS = "d";
	private static final String ARG_TITLE = "e";

	private static final String ARG_LIST_TYPE = "f";
	/**
	 * Only list type defined; any other value read from the arguments, including the -1 default,
	 * means the id list comes from the arguments.
	 */
	static final int LIST_TYPE_RECIPE_OF_THE_DAY = 1;

	@IntDef(value = {
			LIST_TYPE_RECIPE_OF_THE_DAY,
	})
	@Retention(RetentionPolicy.SOURCE)
	@interface ListType {
	}

	private Handler aHandler;
	/**
	 * Set once the search-open event has been sent or the view has been torn down, so a recreated
	 * view does not send it again; saved in instance state.
	 */
	private boolean aLastDisregardSearchTrack;

	private ViewPager aViewPager;
	private ViewPager.OnPageChangeListener aPageChangeListener;
	private ViewPager.OnPageChangeListener aPageChangeTitleListener;

	/**
	 * Index of the page on screen, or -1 when none is known or the list is empty.
	 */
	private int aLastKnownPage = -1;
	/**
	 * Id of the recipe on screen, 0 when unknown; read by share, print, favorite and tracking.
	 */
	private int aLastKnownRecipe;

	private RecipeDetailPagerAdapter aAdapter;

	/**
	 * Holds the toolbar id of a print or share request waiting for a subscription, or 0 when
	 * nothing is pending.
	 */
	private int action;

	public RecipeDetailPagerFragment() {
		super();
		TAG_TRACKING = "/RecipeDetailView";
	}

	/**
	 * Builds the fragment for a fixed list type; a negative index is left out, so the first page
	 * is used.
	 */
	static RecipeDetailPagerFragment newInstance(@ListType int listType, int index) {
		final RecipeDetailPagerFragment fragment = new RecipeDetailPagerFragment();

		final Bundle args = new Bundle();
		args.putInt(ARG_LIST_TYPE, listType);

		if (index >= 0)
			args.putInt(ARG_RECIPE_INDEX, index);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Only non-default values are stored: a recipeId of 0, a null filter, a negative index, a null
	 * or empty id array and a null title are all omitted, and onViewCreated then falls back to its
	 * defaults.
	 */
	public static RecipeDetailPagerFragment newInstance(int recipeId, RecipeFilter filter, int index, int[] ids, String title) {
		final RecipeDetailPagerFragment fragment = new RecipeDetailPagerFragment();

		final Bundle args = new Bundle();

		if (recipeId != 0)
			args.putInt(ARG_RECIPE_ID, recipeId);

		if (filter != null)
			args.putParcelable(ARG_RECIPE_FILTER, filter);

		if (index >= 0)
			args.putInt(ARG_RECIPE_INDEX, index);

		if ((ids != null) && (ids.length > 0))
			args.putIntArray(ARG_RECIPE_IDS, ids);

		if (title != null)
			args.putString(ARG_TITLE, title);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Wraps the fragment in a replace transaction on the main container and adds it to the back
	 * stack; the caller must commit it.
	 */
	public static FragmentTransaction newTransaction(FragmentManager fragmentManager, View view, int recipeId, RecipeFilter filter, int index, int[] ids, String title, boolean animate) {
		final RecipeDetailPagerFragment fragment = newInstance(recipeId, filter, index, ids, title);

		final FragmentTransaction transaction = fragmentManager.beginTransaction()
				.replace(R.id.fragment_container_main, fragment, "recipe_detail_pager")
				.addToBackStack(null);

		// The shared element name built from recipeId must match the name the pager's image uses,
		// or the image transition cannot pair the two views.
		if (animate && (view != null)) {
			final String transitionName = "recipe_detail_" + recipeId + "_image";
			final TransitionSet transition = new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
					.addTransition(new ChangeBounds())
					.addTransition(new ChangeTransform())
					.addTransition(new ChangeEmbeddedImageTransform());

			transaction.addSharedElement(view, transitionName);

			fragment.setSharedElementEnterTransition(transition);
		}

		return transaction;
	}

	/**
	 * Same as the other newTransaction, but the fragment carries only a list type and index;
	 * recipeId is used only for the shared element name.
	 */
	static FragmentTransaction newTransaction(FragmentManager fragmentManager, View view, int recipeId, int index, @ListType int listType, boolean animate) {
		final RecipeDetailPagerFragment fragment = newInstance(listType, index);

		final FragmentTransaction transaction = fragmentManager.beginTransaction()
				.replace(R.id.fragment_container_main, fragment, "recipe_detail_pager")
				.addToBackStack(null);

		if (animate && (view != null)) {
			final String transitionName = "recipe_detail_" + recipeId + "_image";
			final TransitionSet transition = new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
					.addTransition(new ChangeBounds())
					.addTransition(new ChangeTransform())
					.addTransition(new ChangeEmbeddedImageTransform());

			transaction.addSharedElement(view, transitionName);

			fragment.setSharedElementEnterTransition(transition);
		}

		return transaction;
	}

	@Override
	public String getTransitionMainName() {
		return getTag() + "_main";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored values take priority over the arguments in onViewCreated, so a recreated
			// fragment returns to the page the user last saw.
			aLastKnownPage = savedInstanceState.getInt(STATE_PAGE, -1);
			aLastKnownRecipe = savedInstanceState.getInt(STATE_RECIPE_ID);
			aLastDisregardSearchTrack = savedInstanceState.getBoolean(STATE_DISREGARD_SEARCH_TRACK);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recipe_pager, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setToolbarSearchEnabled(true);
		setToolbarMoreOptionsEnabled(true);

		final Bundle arguments = getArguments();

		// The filter is a Parcelable from this app, so the class loader must be set before
		// getParcelable can unparcel it.
		arguments.setClassLoader(getClass().getClassLoader());

		final RecipeFilter filter = arguments.getParcelable(ARG_RECIPE_FILTER);
		final CharSequence title = RecipeFilter.getToolbarTitle(filter, arguments.getString(ARG_TITLE));
		final int color = RecipeFilter.getToolbarColor(filter);

		setToolbarTitle(title);

		// Overwritten from the arguments when a pager view exists; otherwise it keeps this value
		// but is not read again.
		@ListType int listType = LIST_TYPE_RECIPE_OF_THE_DAY;
		int page;
		int recipeId;
		int[] ids;

		final View pager = view.findViewById(R.id.viewPager);

		if (pager instanceof ViewPager) {
			aViewPager = (ViewPager) pager;

			XpView.registerEdgeGlowColor(aViewPager, color);

			listType = arguments.getInt(ARG_LIST_TYPE, -1);
			page = aLastKnownPage;

			if (page < 0) {
				page = arguments.getInt(ARG_RECIPE_INDEX, -1);
			}

			// Stays empty for lists not of the recipe-of-the-day type; passed to the title
			// listener only when that type is used.
			RecipeOfTheDay[] rotd = RecipeOfTheDay.EMPTY;

			if (listType == LIST_TYPE_RECIPE_OF_THE_DAY) {
				rotd = SessionData.getRecipesOfTheDay();

				// Builds the id list from the recipes of the day in their session order; recipeId
				// is left 0 so the page alone picks the recipe.
				if (rotd.length > 0) {
					ids = new int[rotd.length];

					for (int i = 0; i < rotd.length; i++) {
						ids[i] = rotd[i].recipeId;
					}
				}
				else {
					ids = Helper.EMPTY_INT_ARRAY;
				}

				recipeId = 0;
			}
			else {
				recipeId = aLastKnownRecipe;

				if (recipeId == 0) {
					recipeId = arguments.getInt(ARG_RECIPE_ID, 0);
				}

				ids = arguments.getIntArray(ARG_RECIPE_IDS);
			}

			// With no id list, a single known recipe becomes a one-page list; with neither, the
			// pager is empty.
			if ((ids == null) || (ids.length == 0)) {
				if (recipeId != 0) {
					ids = new int[]{ recipeId };
				}
				else {
					ids = Helper.EMPTY_INT_ARRAY;
				}
			}

			// With no recipe id, the page chooses it; an out-of-range page falls back to page 0.
			// For ids {5, 8, 9} and page 7, page becomes 0 and recipeId 5.
			if (recipeId == 0) {
				if (ids.length > 0) {
					if ((page >= 0) && (page < ids.length)) {
						recipeId = ids[page];
					} else {
						recipeId = ids[page = 0];
					}
				} else {
					page = -1;
				}
			} else {
				// A recipe id wins over a page that shows another recipe: for ids {5, 8, 9},
				// recipeId 8 and page 0, the scan moves page to 1. If the recipe is not in the
				// list at all, page 0 and its recipe are used instead.
				if ((page >= 0) && (page < ids.length)) {
					if (ids[page] != recipeId) {
						// look up the page showing the recipe
						for (page = 0; (page < ids.length) && (ids[page] != recipeId); page++) {
						}

						if (page == ids.length) {
							recipeId = ids[page = 0];
						}
					}
				} else {
					if (ids.length > 0) {
						// look up the page showing the recipe
						for (page = 0; (page < ids.length) && (ids[page] != recipeId); page++) {
						}

						if (page == ids.length) {
							recipeId = ids[page = 0];
						}
					} else {
						page = -1;
					}
				}
			}

			// Stores the reconciled choice so that tracking, sharing and onResume see it before
			// any page change fires.
			aLastKnownPage = page;
			aLastKnownRecipe = recipeId;

			aAdapter = new RecipeDetailPagerAdapter(ids, color, getTag());
			aPageChangeListener = new PageChangeListener();
			aViewPager.addOnPageChangeListener(aPageChangeListener);

			// The title listener is fired by hand for the first page, because setCurrentItem does
			// not report a page selection to listeners when it does not change the current item.
			if (listType == LIST_TYPE_RECIPE_OF_THE_DAY) {
				aPageChangeTitleListener = new PageChangeTitleListener(rotd);
				aViewPager.addOnPageChangeListener(aPageChangeTitleListener);

				if (page >= 0) {
					aPageChangeTitleListener.onPageSelected(page);
				}
			}

			aViewPager.setAdapter(aAdapter);

			if (page >= 0) {
				aViewPager.setCurrentItem(page);
			}
		}

		// Created once per view; onDestroyView clears and drops it, so each new view gets a fresh
		// handler.
		if (aHandler == null) {
			aHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(@NonNull Message msg) {
					if (msg.what == MSG_TRACK_PAGE_VIEW) {
						// Periodic page-view event for the recipe on screen when it fires, not the
						// one shown when it was posted.
						Tracker.track(null, aLastKnownRecipe, Tracker.TRACK_TYPE_PAGE_VIEW, 1, null);

						return true;
					}
					else
					if (msg.what == MSG_TRACK_RECIPE_KEYWORD_INDEX) {
						// arg1 carries the recipe id, arg2 the list index and obj the search
						// keywords, as packed where the message is obtained below.
						final Recipe recipe = DatabaseHelper.getRecipe(msg.arg1);

						AnalyticsHelper.trackEvent(getContext(),
								"OpenDetailFromSearch",
								(String) msg.obj,
								(recipe != null) ? recipe.getName() : String.valueOf(msg.arg1));

						Tracker.track(getContext(),
								msg.arg1,
								Tracker.TRACK_TYPE_RECIPE_OPEN_BY_SEARCH,
								msg.arg2,
								(String) msg.obj);

						// Prevents a second search event once this one has been sent, even across
						// a saved and restored state.
						aLastDisregardSearchTrack = true;

						return true;
					}

					return false;
				}
			});
		}

		// Reads the original arguments rather than the reconciled page, so the event describes the
		// search result that was opened. It is only sent when the view opened with a recipe id, an
		// index and non-empty keywords, and only after a 3000 ms delay, which is cancelled if the
		// view is destroyed first.
		if (!aLastDisregardSearchTrack) {
			final String keywords = (filter != null) ? filter.getKeywords() : null;

			recipeId = arguments.getInt(ARG_RECIPE_ID, 0);
			page = arguments.getInt(ARG_RECIPE_INDEX, -1);

			if ((recipeId != 0) && (page >= 0) && !TextUtils.isEmpty(keywords)) {
				final Message msg = aHandler.obtainMessage(MSG_TRACK_RECIPE_KEYWORD_INDEX, recipeId, page, keywords);

				aHandler.sendMessageDelayed(msg, 3000);
			}
		}

		// Starts the ten-minute repeat timer and records the first page view at once.
		aHandler.sendEmptyMessageDelayed(MSG_TRACK_PAGE_VIEW, TRACK_MIN_TIME);
		trackPageView();
	}

	@Override
	public void onDestroyView() {
		// Saves the current page and its recipe before the pager goes away, so onSaveInstanceState
		// and a later onViewCreated can restore them; an empty adapter resets both to their
		// unknown values.
		if (aViewPager != null) {
			if (aAdapter.getCount() > 0) {
				aLastKnownPage = aViewPager.getCurrentItem();

				if (aLastKnownPage >= 0) {
					aLastKnownRecipe = aAdapter.getRecipeId(aLastKnownPage);
				} else {
					aLastKnownRecipe = 0;
				}
			} else {
				aLastKnownPage = -1;
				aLastKnownRecipe = 0;
			}

			if (aPageChangeListener != null) {
				aViewPager.removeOnPageChangeListener(aPageChangeListener);
				aPageChangeListener = null;
			}

			if (aPageChangeTitleListener != null) {
				aViewPager.removeOnPageChangeListener(aPageChangeTitleListener);
				aPageChangeTitleListener = null;
			}

			aAdapter = null;

			// The local copy lets the delayed runnable detach the adapter after aViewPager has
			// already been cleared.
			final ViewPager viewPager = aViewPager;

			aViewPager = null;

			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setAdapter(null);
				}
			}, 2000);
		}

		// Drops pending tracking messages, including an unsent search event, so none fires after
		// the view is gone.
		if (aHandler != null) {
			aHandler.removeCallbacksAndMessages(null);
			aHandler = null;
		}

		aLastDisregardSearchTrack = true;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the position only when both page and recipe are known; otherwise onCreate falls
		// back to -1 and 0 through its defaults.
		if ((aLastKnownPage >= 0) && (aLastKnownRecipe != 0)) {
			outState.putInt(STATE_PAGE, aLastKnownPage);
			outState.putInt(STATE_RECIPE_ID, aLastKnownRecipe);
		}

		if (aLastDisregardSearchTrack) {
			outState.putBoolean(STATE_DISREGARD_SEARCH_TRACK, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Replays the page selection so the ad is loaded and the page view is tracked again when
		// the screen returns.
		if ((aPageChangeListener != null) && (aLastKnownPage != -1)) {
			aPageChangeListener.onPageSelected(aLastKnownPage);
		}
	}

	@Override
	protected void onShareClicked() {
		final Recipe r = DatabaseHelper.getRecipe(aLastKnownRecipe);

		if (r != null) {
			// Subscribers get the PDF built straight away; the other users see the unlock dialog,
			// which replaces any open instance of it.
			if (PaymentHelper.hasAnySubscription()) {
				try {
					PdfHelper.createPdfFromRecipe(r,
							getActivity() instanceof CoreActivity ? ((CoreActivity) getActivity()).getEmptyContainer() : null,
							false);
				} catch (Throwable e) {
					Log.e("SHARE", e);
				}
			} else {
				final Activity activity = getCoreActivity();

				if (activity instanceof CoreActivity) {
					final FragmentManager fragmentManager = ((CoreActivity) activity).getSupportFragmentManager();

					// Showing a dialog after the state is saved would fail, so the request is
					// skipped in that case.
					if (!fragmentManager.isStateSaved()) {
						if (UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) {
							UnlockSubscribeDialogFragment.closeInstance(fragmentManager);
						}

						UnlockSubscribeDialogFragment.show(fragmentManager,
								R.string.fragment_unlock_share_header,
								R.string.fragment_unlock_share_text_01);
					}
				}
			}
		}
	}

	@Override
	public void onPopupItemClicked(View v) {
		final Integer what = (Integer) v.getTag();

		switch (what) {
			case R.id.toolbar_recipe_print:
				// Pending only while the subscription check holds it back.
				action = PaymentHelper.hasAnySubscription() ? 0 : R.id.toolbar_recipe_print;
				onRecipePrintPdfClicked(aLastKnownRecipe);
				break;

			case R.id.toolbar_recipe_remember:
				onFavoriteClicked(v, aLastKnownRecipe);
				break;

			case R.id.toolbar_recipe_share:
				// Pending only while the subscription check holds it back.
				action = PaymentHelper.hasAnySubscription() ? 0 : R.id.toolbar_recipe_share;
				onShareClicked();
				break;
		}

		clearMoreOptionsPopup();
	}

	@Override
	public void onRecipeRatingChanged(int id) {
		// Null while no view exists, so rating changes that arrive then are ignored.
		if (aAdapter != null)
			aAdapter.onRecipeRatingChanged(id);
	}

	/**
	 * Flips the stored favorite flag first, then lets the adapter update the page that shows this
	 * recipe.
	 */
	private void onFavoriteClicked(View v, int recipe) {
		FavoriteVault.toggleFavorite(v.getContext(), recipe);

		if (aAdapter instanceof RecipeDetailPagerAdapter) {
			aAdapter.onFavoriteClicked(recipe);
		}
	}

	@Override
	public void onRefreshAd() {
		if (aAdapter instanceof RecipeDetailPagerAdapter) {
			aAdapter.onRefreshAd();
		}
	}

	@Override
	public void onDestroyAd() {
		if (aAdapter instanceof RecipeDetailPagerAdapter) {
			aAdapter.onDestroyAd();
		}
	}

	@Override
	public void onPurchasesUpdated() {
		super.onPurchasesUpdated();

		final Activity activity = getCoreActivity();

		if (activity instanceof CoreActivity) {
			((CoreActivity) activity).adjustFragmentsAndStickyBottomBanner();
		}

		// After a purchase change the adapter refreshes its pages before any pending request is
		// resumed.
		aAdapter.onSubscriptionChanged();

		// Continues a pending print or share request once the purchase state changes; action is
		// reset to 0 so it continues once.
		if (action == R.id.toolbar_recipe_print) {
			action = 0;
			onRecipePrintPdfClicked(aLastKnownRecipe);
		}
		else
		if (action == R.id.toolbar_recipe_share) {
			action = 0;
			// Runs the same steps as onShareClicked again with the new purchase state: the PDF if
			// a subscription now exists, otherwise the unlock dialog once more.
			final Recipe r = DatabaseHelper.getRecipe(aLastKnownRecipe);

			if (r != null) {
				if (PaymentHelper.hasAnySubscription()) {
					try {
						PdfHelper.createPdfFromRecipe(r,
								getActivity() instanceof CoreActivity ? ((CoreActivity) getActivity()).getEmptyContainer() : null,
								false);
					} catch (Throwable e) {
						Log.e("SHARE", e);
					}
				} else {
					if (activity instanceof CoreActivity) {
						final FragmentManager fragmentManager = ((CoreActivity) activity).getSupportFragmentManager();

						if (!fragmentManager.isStateSaved()) {
							if (UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) {
								UnlockSubscribeDialogFragment.closeInstance(fragmentManager);
							}

							UnlockSubscribeDialogFragment.show(fragmentManager,
									R.string.fragment_unlock_share_header,
									R.string.fragment_unlock_share_text_01);
						}
					}
				}
			}
		}
	}

	@Override
	protected String getTrackingInfo() {
		// Uses the recipe name when the recipe is found in the database, else the bare id as text.
		final Recipe r = DatabaseHelper.getRecipe(aLastKnownRecipe);

		return (r != null) ? r.getName() : String.valueOf(aLastKnownRecipe);
	}

	/**
	 * Id-only variant, used when the name would make the tracking path too long; returns null when
	 * the recipe is not found.
	 */
	private String getTrackingInfoShort() {
		final Recipe r = DatabaseHelper.getRecipe(aLastKnownRecipe);

		return (r != null) ? String.valueOf(aLastKnownRecipe) : null;
	}

	@Override
	protected void trackPageView() {
		// The page-view path is the tracking tag, a slash and the recipe name; once it passes the
		// analytics length limit, the short id form is used instead.
		if (!TAG_TRACKING.isBlank()) {
			String path = TAG_TRACKING + '/' + getTrackingInfo();

			if (!TextUtils.isEmpty(path) && (path.length() > AnalyticsHelper.MAX_ALLOWED_TRACKING_STRING_SIZE))
				path = TAG_TRACKING + '/' + getTrackingInfoShort();

			AnalyticsHelper.trackPageView(getContext(), path, getTrackingInfo(), getActivity());

			IOLSession.logEventViewAppeared(TAG_TRACKING, getTrackingInfo(), 0);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// Resets the filter or argument title after a refresh, but not in recipe-of-the-day mode,
		// where the title listener controls the title.
		final Bundle arguments = getArguments();

		arguments.setClassLoader(getClass().getClassLoader());

		final RecipeFilter filter = arguments.getParcelable(ARG_RECIPE_FILTER);

		if (aPageChangeTitleListener == null) {
			final CharSequence title = RecipeFilter.getToolbarTitle(filter, arguments.getString(ARG_TITLE));

			setToolbarTitle(title);
		}
	}

	/**
	 * Sets the toolbar title per page in recipe-of-the-day mode; its array is indexed by page, so
	 * it must match the ids given to the adapter.
	 */
	private class PageChangeTitleListener extends ViewPager.SimpleOnPageChangeListener {

		private RecipeOfTheDay[] aData;

		private PageChangeTitleListener(RecipeOfTheDay[] data) {
			super();

			aData = data;
		}

		@Override
		public void onPageSelected(int page) {
			final int date;
			final String title;

			// Page 0 gets a fixed title; every other page shows a number built from the date
			// field: the last two digits, a dot, the next two and a final dot. For a date of 1207
			// that is "7.12.".
			if (page == 0) {
				title = "Rezept des Tages";
			} else {
				date = aData[page].date;
				title = "Tagesrezept " + date % 100 + '.' + date /100 % 100 + '.';
			}

			setToolbarTitle(title);
		}

	}

	/**
	 * Keeps the on-screen recipe in sync with the pager: loads that page's ad, updates the last
	 * known fields and tracks the view.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int page) {
			// The identity check makes a listener that was already detached do nothing, even if a
			// late callback still reaches it.
			if ((aAdapter != null) && (aPageChangeListener == this)) {
				aAdapter.loadAd(aAdapter.getRecipeId(page), aViewPager);

				aLastKnownRecipe = aAdapter.getRecipeId(page);
				aLastKnownPage = page;

				trackPageView();
			}

			// Each selection restarts the ten-minute timer, so the repeat event only fires after
			// ten minutes on one page.
			if (aHandler != null) {
				aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
				aHandler.sendEmptyMessageDelayed(MSG_TRACK_PAGE_VIEW, TRACK_MIN_TIME);
			}
		}

	}

}
