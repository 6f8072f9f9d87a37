/*
 * Shows one recipe in a list backed by RecipeDetailRecyclerAdapter and is opened through
 * newTransaction, which packs the recipe id, filter and result position into arguments that
 * onCreate unpacks. onViewCreated takes the toolbar title and glow color from a single-category
 * filter, binds the adapter and schedules two delayed messages on a main-looper handler: a page
 * view after ten unbroken minutes and, for recipes opened from a keyword search, a search-open
 * event after three seconds. Lifecycle callbacks cancel or restart the page-view message, and
 * onDestroy drops every pending message.
 */
package de.evlator.rezepte;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.eatclub.R;
import de.evlator.data.Category;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.Recipe;
import de.evlator.iol.IOLSession;
import de.evlator.model.RecipeDetailRecyclerAdapter;
import de.evlator.model.RecipeFilter;
import de.evlator.model.Tracker;
import de.evlator.pdf.PdfHelper;
import de.evlator.transition.ChangeEmbeddedImageTransform;
import de.evlator.ui.util.XpView;
import de.evlator.util.Log;

public class RecipeDetailFragment extends AbstractFragment implements RecipeRatingDialogFragment.OnRecipeRatingChangedListener
{
	private static final String ARG_RECIPE_ID = "recipeId";
	private static final String ARG_RECIPE_FILTER = "recipeFilter";
	private static final String ARG_RECIPE_INDEX = "recipeIndex";

	private static final int MSG_TRACK_PAGE_VIEW = 1;
	private static final int MSG_TRACK_RECIPE_KEYWORD_INDEX = 2;

	/**
	 * 600,000 ms, ten minutes; the page view counts only if the fragment stays resumed this long,
	 * because pause and stop cancel it and resume restarts the full wait.
	 */
	private static final long TRACK_MIN_TIME = 10 * 60 * 1000;

	/**
	 * Arguments are stored only when meaningful: an id of 0, a null filter or a negative index is
	 * left out, and onCreate then falls back to 0, null and -1, so both paths agree.
	 */
	public static RecipeDetailFragment newInstance(int aRecipeId, RecipeFilter aRecipeFilter, int aRecipeIndex)
	{
		final RecipeDetailFragment aFragment = new RecipeDetailFragment();

		final Bundle aArguments = new Bundle();

		if (aRecipeId != 0)
		{
			aArguments.putInt(ARG_RECIPE_ID, aRecipeId);
		}

		if (aRecipeFilter != null)
		{
			aArguments.putParcelable(ARG_RECIPE_FILTER, aRecipeFilter);
		}

		if (aRecipeIndex >= 0)
		{
			aArguments.putInt(ARG_RECIPE_INDEX, aRecipeIndex);
		}

		aFragment.setArguments(aArguments);

		return aFragment;
	}

	/**
	 * The fragment tag recipe_detail_<id> also feeds getTransitionMainName and the adapter. With
	 * shared transitions, the source view is matched to the name recipe_detail_<id>_image in the
	 * new layout, and bounds, transform and embedded image changes run together.
	 */
	public static FragmentTransaction newTransaction(FragmentManager aFragmentManager, View aViewRecipeMain, int aRecipeId, RecipeFilter aRecipeFilter, int aRecipeIndex, boolean aUseSharedTransitions)
	{
		final RecipeDetailFragment aFragment = newInstance(aRecipeId, aRecipeFilter, aRecipeIndex);

		FragmentTransaction aFragmentTransaction = aFragmentManager.beginTransaction()
			.replace(R.id.fragment_container_main, aFragment, "recipe_detail_" + aRecipeId)
			.addToBackStack(null);

		if (aUseSharedTransitions && aViewRecipeMain != null)
		{
			aFragmentTransaction.addSharedElement(aViewRecipeMain, "recipe_detail_" + aRecipeId + "_image");

			// Setup animation
			aFragment.setSharedElementEnterTransition(new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(new ChangeBounds())
				.addTransition(new ChangeTransform())
				.addTransition(new ChangeEmbeddedImageTransform()));
		}

		return aFragmentTransaction;
	}


	/**
	 * Created once per fragment instance in onViewCreated and kept across view recreation, so
	 * pending messages and the cleared search index survive a return from the back stack.
	 */
	private Handler aHandler;


	private int aRecipeId;
	private RecipeFilter aRecipeFilter;
	private int aRecipeIndex;

	private RecyclerView aRecyclerView;


	public RecipeDetailFragment()
	{
		aDefaultOrientationPhone = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		TAG_TRACKING = "/RecipeDetailView";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle aArguments = getArguments();

		if (aArguments == null)
		{
			return;
		}

		// Sets the app class loader so the parcelable RecipeFilter can be unmarshalled from the
		// arguments.
		aArguments.setClassLoader(getClass().getClassLoader());

		aRecipeFilter = aArguments.getParcelable(ARG_RECIPE_FILTER);

		aRecipeId = aArguments.getInt(ARG_RECIPE_ID, 0);
		aRecipeIndex = aArguments.getInt(ARG_RECIPE_INDEX, -1);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		return aInflater.inflate(R.layout.fragment_recipe_detail, aContainer, false);
	}

	@Override
    protected void setFragmentOrientation()
    {
    }

	@Override
	public void onViewCreated(View aView, Bundle aSavedInstanceState)
	{
		super.onViewCreated(aView, aSavedInstanceState);

		setToolbarTitle("Rezept");

		setToolbarSearchEnabled(true);
		setToolbarMoreOptionsEnabled(true);

		int aColor = 0;

		// Only a filter with exactly one category supplies a title and color; otherwise the title
		// stays generic and color 0 goes to the edge glow.
		if (aRecipeFilter != null && aRecipeFilter.getCategoryCount() == 1)
		{
			final Category aCategory = aRecipeFilter.getCategory(0);

			if (aCategory != null)
			{
				setToolbarTitle(aCategory.getName());

				aColor = aCategory.getColor();
			}
		}

		final View aRecyclerView = aView.findViewById(R.id.recyclerView);

		if (aRecyclerView instanceof RecyclerView)
		{
			ViewCompat.setTransitionName(aRecyclerView, getTransitionMainName());

			this.aRecyclerView = (RecyclerView) aRecyclerView;

			XpView.registerEdgeGlowColor(this.aRecyclerView, aColor);

			// A new adapter is made each time the view is created, since onDestroyView detaches
			// the old one.
			final RecipeDetailRecyclerAdapter aAdapter = new RecipeDetailRecyclerAdapter(aRecipeId, getTag());

			this.aRecyclerView.setAdapter(aAdapter);
		}

		if (aHandler == null)
		{
			aHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message aMessage)
				{
					if (aMessage.what == MSG_TRACK_PAGE_VIEW)
					{
						Tracker.track(null, aRecipeId, Tracker.TRACK_TYPE_PAGE_VIEW, 1, null);

						return true;
					}
					else if (aMessage.what == MSG_TRACK_RECIPE_KEYWORD_INDEX)
					{
						// The search-open event is sent at most once per instance: resetting
						// aRecipeIndex to -1 stops a later onViewCreated from scheduling it again.
						if (aRecipeIndex >= 0 && aRecipeFilter != null && aRecipeFilter.getKeywords() != null)
						{
							final Recipe aRecipe = DatabaseHelper.getRecipe(aRecipeId);

							AnalyticsHelper.trackEvent(getContext(), "OpenDetailFromSearch", aRecipeFilter.getKeywords(), aRecipe != null ? aRecipe.getName() : String.valueOf(aRecipeId));
							Tracker.track(getContext(), aRecipeId, Tracker.TRACK_TYPE_RECIPE_OPEN_BY_SEARCH, aRecipeIndex, aRecipeFilter.getKeywords());

							aRecipeIndex = -1;
						}

						return true;
					}

					return false;
				}
			});
		}

		// Removing before sending keeps at most one pending message of each kind when the view is
		// recreated.
		aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
		aHandler.sendEmptyMessageDelayed(MSG_TRACK_PAGE_VIEW, TRACK_MIN_TIME);

		aHandler.removeMessages(MSG_TRACK_RECIPE_KEYWORD_INDEX);

		if (aRecipeFilter != null && aRecipeFilter.getKeywords() != null && aRecipeIndex >= 0)
		{
			// Only onDestroy cancels this message, so it still fires after the view is gone while
			// the fragment sits on the back stack.
			aHandler.sendEmptyMessageDelayed(MSG_TRACK_RECIPE_KEYWORD_INDEX, 3 * 1000);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (aRecyclerView != null)
		{
			// The field is cleared at once so onRecipeRatingChanged stops touching the old view;
			// the adapter is detached two seconds later through the view's own message queue.
			final RecyclerView aRecyclerView = this.aRecyclerView;
			this.aRecyclerView = null;

			aRecyclerView.postDelayed(new Runnable() { @Override public void run() { aRecyclerView.setAdapter(null); } }, 2 * 1000);
		}

		if (aHandler != null)
		{
			// Only the page-view message is cancelled here; the search-open message stays pending
			// until onDestroy.
			aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
		}
	}

	@Override
	protected void onShareClicked()
	{
		final Recipe aRecipe = DatabaseHelper.getRecipe(aRecipeId);

		if (aRecipe == null)
		{
			return;
		}

		try
		{
			// The activity's empty container is passed only when the activity is a CoreActivity,
			// otherwise null; any throwable from PDF creation is logged under SHARE and swallowed.
			PdfHelper.createPdfFromRecipe(aRecipe, (getActivity() instanceof CoreActivity ? ((CoreActivity) getActivity()).getEmptyContainer() : null), false);
		}
		catch (final Throwable aThrowable)
		{
			Log.e("SHARE", aThrowable);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration aConfig)
	{
		super.onConfigurationChanged(aConfig);

		setNavigationTopVisibilityForOrientation();
	}

	@Override
	public void onRecipeRatingChanged(int aRecipeId)
	{
		// Ignores ratings for other recipes and calls after onDestroyView; a match rebinds the
		// whole list.
		if (this.aRecipeId == aRecipeId && this.aRecyclerView != null)
		{
			final RecyclerView.Adapter aAdapter = this.aRecyclerView.getAdapter();

			if (aAdapter != null)
			{
				aAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String getTransitionMainName()
	{
		// Built from the fragment tag, for example recipe_detail_42_main when the fragment was
		// added through newTransaction.
		return getTag() + "_main";
	}

	@Override
	protected String getTrackingInfo()
	{
		// Falls back to the numeric id when the recipe is not in the database.
		final Recipe aRecipe = DatabaseHelper.getRecipe(aRecipeId);

		return aRecipe != null ? aRecipe.getName() : String.valueOf(aRecipeId);
	}

	private String getTrackingInfoShort()
	{
		final Recipe aRecipe = DatabaseHelper.getRecipe(aRecipeId);

		// Gives the id only when the recipe exists; a null result becomes the text null when
		// concatenated in trackPageView.
		return aRecipe != null ? String.valueOf(aRecipeId) : null;
	}

	@Override
	protected void trackPageView()
	{
		if (!TAG_TRACKING.isEmpty())
		{
			String aTrackingText = TAG_TRACKING + "/" + getTrackingInfo();

			// For example, /RecipeDetailView/<long name> over the limit becomes
			// /RecipeDetailView/42. Each getTrackingInfo call reads the database again.
			if (!TextUtils.isEmpty(aTrackingText) && aTrackingText.length() > AnalyticsHelper.MAX_ALLOWED_TRACKING_STRING_SIZE)
			{
				aTrackingText = TAG_TRACKING + "/" + getTrackingInfoShort();
			}

			AnalyticsHelper.trackPageView(getContext(), aTrackingText, getTrackingInfo(), getActivity());

			IOLSession.logEventViewAppeared(TAG_TRACKING, getTrackingInfo(), 0);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (aHandler != null)
		{
			aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (aHandler != null)
		{
			aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (aHandler != null)
		{
			// Clears every pending message, including the search-open one that the earlier
			// callbacks leave in place.
			aHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (aHandler != null)
		{
			// Restarts the full ten-minute wait on each resume, replacing the message
			// onViewCreated sent.
			aHandler.removeMessages(MSG_TRACK_PAGE_VIEW);
			aHandler.sendEmptyMessageDelayed(MSG_TRACK_PAGE_VIEW, TRACK_MIN_TIME);
		}
	}

	private void setNavigationTopVisibilityForOrientation()
    {
    }
}
