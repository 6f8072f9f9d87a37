/*
 * Shows a dialog where the user rates one recipe with stars and sends the new rating through
 * RequestHandler. The recipe id and an optional callback fragment tag travel in the arguments
 * bundle; onViewCreated loads the recipe, wires the rating bar, the apply and cancel buttons and
 * the label text. Stars are shown at half the stored personal rating and sent back doubled. The
 * request result arrives through the listener methods: on success the fragment found by the
 * callback tag is told the recipe id and the dialog closes, and on failure a toast is shown while
 * the dialog stays open.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.evlator.data.DatabaseHelper;
import de.evlator.data.Recipe;
import de.evlator.model.RequestHandler;
import de.evlator.rezeptebase.R;

public class RecipeRatingDialogFragment extends DialogFragment implements RequestHandler.RateRecipeListener
{
	private static final String TRACK_EVENT_CATEGORY = "Recipe_Rating";
	private static final String TRACK_EVENT_ACTION_CLICK = "Rate_Recipe";
	private static final String TRACK_EVENT_ACTION_OPEN = "Show_Recipe_Rating_Dialog";
	private static final String TRACK_EVENT_LABEL_LAYER = "Layer";

	/**
	 * Both views are set only when the layout holds views of the expected types, so every use
	 * checks them for null.
	 */
	private RatingBar aRatingBar;
	private TextView aTextView;

	public interface OnRecipeRatingChangedListener
	{
		void onRecipeRatingChanged(int id);
	}

	/**
	 * Returns null for recipe id 0, so callers must check the result before showing it. The
	 * callback tag is stored only when non-null, and onRateRecipeSuccess then skips the callback.
	 */
	public static RecipeRatingDialogFragment newInstance(int recipeId, String callbackFragmentTag)
	{
		if (recipeId == 0) {
			return null;
		}

		final RecipeRatingDialogFragment aFragment = new RecipeRatingDialogFragment();
		final Bundle aArgs = new Bundle();
		aArgs.putInt("recipeId", recipeId);
		if (callbackFragmentTag != null) {
			aArgs.putString("callbackTag", callbackFragmentTag);
		}
		aFragment.setArguments(aArgs);
		return aFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_recipe_rating, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Reads the recipe for the id passed to newInstance.
		final Recipe recipe = DatabaseHelper.getRecipe(getArguments().getInt("recipeId"));
		if (recipe == null) {
			// Posting the dismiss defers it until the current view setup has returned, and the
			// early return leaves every listener unset.
			view.post(new Runnable() {
				@Override
				public void run()
				{
					dismiss();
				}
			});
			return;
		}

		View v = view.findViewById(R.id.text);
		if (v instanceof TextView) {
			aTextView = (TextView) v;
		}

		v = view.findViewById(R.id.rating);
		if (v instanceof RatingBar) {
			aRatingBar = (RatingBar) v;
			// A negative personal rating means none was given yet and starts at 3 stars; otherwise
			// the stored value is halved with integer division, so 8 shows 4 stars and 7 shows 3.
			aRatingBar.setRating(recipe.getPersonalRating() < 0 ? 3 : (recipe.getPersonalRating() / 2));
			// Refreshes the label on every touch; returning false lets the RatingBar still handle
			// the touch itself.
			aRatingBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					updateRatingText();
					return false;
				}
			});

			aRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
				{
					// Keeps at least one star selected, so the bar never settles on zero.
					if (rating < 1) {
						ratingBar.setRating(1);
					}
					updateRatingText();
				}
			});

			v = view.findViewById(R.id.btn_apply);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (aRatingBar != null) {
							// Converts stars back to the stored scale: 3.6 stars rounds to 4 and
							// is sent as 8, and a result below 1 is raised to 1, giving 2.
							int aNewRating = Math.round(aRatingBar.getRating());
							aNewRating = 2 * Math.max(1, aNewRating);
							final int aOldRating = recipe.getPersonalRating();
							// When the rating is unchanged no request is made and the dialog just
							// closes; otherwise it stays open until one of the listener methods
							// runs.
							if (aOldRating != aNewRating) {
								RequestHandler.rateRecipe(recipe.getId(), aNewRating, RecipeRatingDialogFragment.this);
								AnalyticsHelper.trackEvent(v.getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, "Recipe:" + recipe.getName() + ",Rating:" + aNewRating);
								return;
							}
						}

						dismiss();
					}
				});
			}
		}

		v = view.findViewById(R.id.rating_count);
		// Shows how many ratings the recipe has, as a plain number.
		if (v instanceof TextView) {
			((TextView) v).setText(Integer.toString(recipe.getRatingCount()));
		}

		v = view.findViewById(R.id.btn_cancel);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}

		// Sets the label once for the initial rating, since no listener has fired yet.
		updateRatingText();
		AnalyticsHelper.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER);
	}

	/**
	 * Maps the rounded star count to a label: 2 to 5 each have their own text, and 1, or any other
	 * value, falls to the default.
	 */
	private void updateRatingText()
	{
		if ((aRatingBar != null) && (aTextView != null)) {
			final String aText;
			switch (Math.round(aRatingBar.getRating()))
			{
				case 2: {
					aText = "ausbaufähig";
					break;
				}

				case 3: {
					aText = "gut";
					break;
				}

				case 4: {
					aText = "sehr gut";
					break;
				}

				case 5: {
					aText = "perfekt";
					break;
				}

				default: {
					aText = "schlecht";
					break;
				}
			}
			// Sets the text only when it differs, because touch events call this method
			// repeatedly.
			if (!TextUtils.equals(aTextView.getText(), aText)) {
				aTextView.setText(aText);
			}
		}
	}

	@Override
	public void onRateRecipeSuccess()
	{
		// The callback fragment is looked up in the parent fragment manager, so it must have been
		// added there under this tag.
		final String aFragmentTag = getArguments().getString("callbackTag", null);
		if ((aFragmentTag != null) && isAdded()) {
			Fragment f = getParentFragmentManager().findFragmentByTag(aFragmentTag);
			if (f instanceof OnRecipeRatingChangedListener) {
				((OnRecipeRatingChangedListener) f).onRecipeRatingChanged(getArguments().getInt("recipeId"));
			}
		}
		// The request can finish after the state was saved; this variant closes the dialog without
		// raising an exception in that case.
		dismissAllowingStateLoss();
	}

	@Override
	public void onRateRecipeFailure(String text)
	{
		// Without a context no toast can be built, so the failure is dropped and the dialog stays
		// as it is.
		if (getContext() == null) {
			return;
		}
		Toast.makeText(getContext(), (text == null ? "Fehler bei der Bewertung aufgetreten" : text), Toast.LENGTH_SHORT).show();
	}
}
