/*
 * Shows one recipe as a flat RecyclerView list: a head row, one table per ingredient group, a
 * button row, an optional description, preparation steps, an optional nutrition table and a print
 * row, with ad rows in between when AdsFactory is enabled. getItemViewType and onBindViewHolder
 * walk the same section order, subtracting each section's size from the position until it falls
 * inside one. The adapter owns the shared state that all holders read: the current recipe, the
 * portion counter, the three banner views with their load permits, and the onTopRequested flag.
 * Banners are requested only after loadAdForRecyclerView sets that flag. Portion changes made in
 * the head row come back through OnPortionChangeClickListener into setPortionCounter, which
 * rebinds every row.
 */
package de.evlator.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lorvanix.eatclub.R;
import de.evlator.ads.AbstractBannerContainer;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdDataLoadListener;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.FavoriteVault;
import de.evlator.data.Ingredient;
import de.evlator.data.Recipe;
import de.evlator.data.RecipeGroup;
import de.evlator.data.ReweMappingIdHttpTask;
import de.evlator.data.SessionData;
import de.evlator.data.ShoppingListVault;
import de.evlator.jsonx.JsonStringer;
import de.evlator.pdf.PdfHelper;
import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.rezepte.ContextProvider;
import de.evlator.rezepte.CoreActivity;
import de.evlator.rezepte.FragmentHelper;
import de.evlator.rezepte.RecipeRatingDialogFragment;
import de.evlator.rezepte.UnlockSubscribeDialogFragment;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.PaymentHelper;
import de.evlator.widget.util.TypefaceUtil;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Request;

/**
 * The IRecipeDetailAdapter overrides below are the entry points used from outside the list, for
 * recipe changes, rating, favorite, subscription and the ad lifecycle.
 */
public class RecipeDetailRecyclerAdapter extends RecyclerView.Adapter<RecipeDetailRecyclerAdapter.RecipeBaseViewHolder> implements IRecipeDetailAdapter
{
	//
	// local fields
	//

	private static final int AD_BOTTOM = 1;
	/**
	 * Slot ids, not adapter positions: onBindViewHolder passes one of these as the position
	 * argument of AdViewHolder.update, and AdViewHolder.onTop compares against them to decide
	 * which banner to load.
	 */
	private static final int AD_AFTER_INGREDIENT = 2;
	private static final int AD_AFTER_PREPARATION_STEPS = 3;

	/**
	 * Each field holds the banner loaded for its slot, or null. A non-null banner also makes
	 * onBindViewHolder skip rebinding that ad row, so the loaded banner stays where it is.
	 */
	private AbstractBannerContainer adViewAfterIngredient = null;
	private AbstractBannerContainer adViewBottom = null;
	private AbstractBannerContainer adViewAfterPreparationSteps = null;
	/**
	 * One-shot load permits per ad slot. Each is cleared when its slot loads and set again by
	 * clearAdsFromPager, the ad data listener, or when its ad row is recycled.
	 */
	private boolean canLoadAdBottom = true;
	private boolean canLoadAdAfterIngredient = true;
	private boolean canLoadAdAfterPreparationSteps = true;
	/**
	 * Static, so it is shared by every adapter instance. It is set when print is tapped without a
	 * subscription, and onSubscriptionChanged reads it to finish the print once a subscription
	 * exists.
	 */
	private static boolean printClicked = false;
	/**
	 * Ad rows request banners only while this is true. loadAdForRecyclerView sets it; setRecipe,
	 * onDestroyAd and clearAdsFromPager reset it.
	 */
	private boolean onTopRequested = false;

	/**
	 * Null when DatabaseHelper has no recipe for the id. getItemCount then reports 0 rows.
	 */
	private Recipe recipe;
	private final String fragmentTag;

	/**
	 * Kept between 1 and 30 by setPortionCounter. It is handed to every holder on bind, so
	 * ingredient quantities are computed for this many portions.
	 */
	private int portionCounter;

	private final OnPortionChangeClickListener portionClickListener;

	/**
	 * Every RecyclerView this adapter is currently attached to. The ad data listener stays
	 * registered while the list is non-empty.
	 */
	private final ArrayList<RecyclerView> recyclerViews;

	/**
	 * The mapping-id request in flight. While it is non-null, processRewe starts nothing new, and
	 * its callbacks compare themselves with this field to ignore stale results.
	 */
	private ReweMappingIdHttpTask task;


	// view types

	private static final int VIEW_TYPE_HEAD = 1;
	/**
	 * Arbitrary ids for onCreateViewHolder. getItemViewType returns 0 for a position past every
	 * section, and no holder exists for that value.
	 */
	private static final int VIEW_TYPE_INGREDIENTS = 2;
	private static final int VIEW_TYPE_DESCRIPTION_HEAD = 3;
	private static final int VIEW_TYPE_DESCRIPTION_TEXT = 4;
	private static final int VIEW_TYPE_PREPARATION_HEAD = 5;
	private static final int VIEW_TYPE_PREPARATION_STEP_TEXT = 6;
	private static final int VIEW_TYPE_PREPARATION_STEP_SEPARATOR = 7;
	private static final int VIEW_TYPE_NUTRITIONAL_VALUES = 9;
	private static final int VIEW_TYPE_PRINT_AND_SUBS = 11;
	private static final int VIEW_TYPE_AD = 10;
	private static final int VIEW_TYPE_REWE_BUTTON = 12;
	//
	// constructors
	//

	public RecipeDetailRecyclerAdapter(int recipeId, String fragmentTag)
	{
		super();

		// local members

		recipe = DatabaseHelper.getRecipe(recipeId);

		// The tag is passed to HeadViewHolder, which forwards it to the rating dialog it opens.
		this.fragmentTag = fragmentTag;

		// initialize

		portionCounter = ShoppingListVault.hasRecipe(recipeId) ? ShoppingListVault.getRecipePortionsById(recipeId) : Math.min(30, recipe != null ? recipe.getPortionCount() : 1);

		// The portion start value above comes from the shopping list when the recipe is listed;
		// otherwise it is the recipe's own count capped at 30 (a 40-portion recipe starts at 30),
		// or 1 without a recipe. The method reference lets holders change this adapter's counter.
		this.portionClickListener = this::setPortionCounter;

		recyclerViews = new ArrayList<>();
	}

	//
	// RecyclerView.Adapter
	//

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
	{
		// Attaching the same view twice is ignored. The listener is registered only on the first
		// attach, so there is a single registration however many views share the adapter.
		if (!recyclerViews.contains(recyclerView))
		{
			recyclerViews.add(recyclerView);

			if (recyclerViews.size() == 1) AdsFactory.registerAdDataLoadListener(adDataLoadListener);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
	{
		// remove() is false for a view that was never attached. Only when the last view leaves
		// does this unregister and cancel the request; nulling task makes any late callback fail
		// its this != task check and return.
		if (recyclerViews.remove(recyclerView) && recyclerViews.size() == 0)
		{
			AdsFactory.unregisterAdDataLoadListener(adDataLoadListener);

			if (task != null)
			{
				task.cancel();
				task = null;
			}
		}
	}

	@Override
	public void clearAdsFromPager()
	{
		// onDestroyAd detaches and destroys the banners. Re-arming the three permits afterwards
		// lets a later loadAdForRecyclerView load fresh banners into the same rows.
		onDestroyAd();
		adViewAfterPreparationSteps = null;
		adViewAfterIngredient = null;

		adViewBottom = null;
		canLoadAdBottom = true;
		canLoadAdAfterIngredient = true;
		canLoadAdAfterPreparationSteps = true;

		onTopRequested = false;
	}

	@Override
	public void setRecipe(int recipeId)
	{
		// A missing id yields a null recipe, which empties the list through getItemCount.
		setRecipe(DatabaseHelper.getRecipe(recipeId));
	}

	@Override
	public int getRecipeId()
	{
		// Requires a recipe to be set, because the field is dereferenced directly.
		return recipe.getId();
	}

	private void setRecipe(Recipe recipe)
	{
		// This compares references: passing the current Recipe object again keeps the portion
		// count and rows as they are.
		if (this.recipe != recipe)
		{
			this.recipe = recipe;

			// The new recipe's ad rows wait for a fresh loadAdForRecyclerView before requesting
			// banners.
			onTopRequested = false;

			// Same start rule as the constructor, with 1 for a null recipe.
			portionCounter = recipe == null ? 1 : ShoppingListVault.hasRecipe(recipe.getId()) ? ShoppingListVault.getRecipePortionsById(recipe.getId()) : Math.min(30, recipe.getPortionCount());

			// Every row depends on the recipe, so the whole list is rebound.
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Reads the field once so every check below sees the same recipe.
		Recipe recipe = this.recipe;

		// Sections are peeled off in order. With ads on, 2 ingredient groups, a description, 3
		// steps and nutrition values, position 9 becomes 8 after the head, 6 after the groups, 5
		// after the button, 3 after the description and 2 after the ad; 2 is below 6 and even but
		// not 0, so it is a step separator.
		if (position == 0) return VIEW_TYPE_HEAD;

		position--;

		if (recipe != null && recipe.getIngredientGroupCount() > 0)
		{
			if (position < recipe.getIngredientGroupCount()) return VIEW_TYPE_INGREDIENTS;

			position -= recipe.getIngredientGroupCount();
		}

		// The button row exists for every recipe, even one with no ingredient groups.
		if (position == 0) return VIEW_TYPE_REWE_BUTTON;

		position--;

		if (recipe != null && recipe.getDescription() != null)
		{
			if (position == 0) return VIEW_TYPE_DESCRIPTION_HEAD;

			if (position == 1) return VIEW_TYPE_DESCRIPTION_TEXT;

			position -= 2;
		}

		if (AdsFactory.isEnable())
		{
			if (position == 0) return VIEW_TYPE_AD;

			position--;
		}

		if (recipe != null && recipe.getPreparationStepCount() > 0)
		{
			// Each step takes two rows. The even row is the preparation header for the first step
			// and a separator for the rest; the odd row is the step text.
			if (position < recipe.getPreparationStepCount() * 2)
			{
				if (0 == (position % 2))
				{
					return position == 0 ?
							VIEW_TYPE_PREPARATION_HEAD :
							VIEW_TYPE_PREPARATION_STEP_SEPARATOR;
				}
				else
				{
					return VIEW_TYPE_PREPARATION_STEP_TEXT;
				}
			}

			position -= recipe.getPreparationStepCount() * 2;
		}

		if (AdsFactory.isEnable())
		{
			if (position == 0) return VIEW_TYPE_AD;

			position--;
		}

		if (recipe != null && recipe.getNutritionalValueCount() > 0)
		{
			if (position < 1) return VIEW_TYPE_NUTRITIONAL_VALUES;

			position--;
		}

		if (position == 0) return VIEW_TYPE_PRINT_AND_SUBS;

		position--;

		if (AdsFactory.isEnable() && position == 0) return VIEW_TYPE_AD;

		// 0 means no section matched, for which onCreateViewHolder throws.
		return 0;
	}

	@Override
	public void onBindViewHolder(RecipeBaseViewHolder holder, int position)
	{
		// Only the head holder takes the portion listener, so it is cast and bound through its
		// four-argument update.
		if (position == 0)
		{
			((HeadViewHolder) holder).update(recipe, position, portionCounter, portionClickListener);
			return;
		}

		position--;

		if (recipe != null && recipe.getIngredientGroupCount() > 0)
		{
			if (position < recipe.getIngredientGroupCount())
			{
				// The position now counts within the ingredient section, so it is the group index,
				// for example 1 for the second table.
				holder.update(recipe, position, portionCounter);

				return;
			}

			position -= recipe.getIngredientGroupCount();
		}

		if (position == 0)
		{
			holder.update(recipe, position, portionCounter);

			return;
		}

		position--;

		if (recipe != null && recipe.getDescription() != null)
		{
			if (position == 0)
			{
				// The description header has static content, so there is nothing to bind.
				return;
			}
			else
			if (position == 1)
			{
				holder.update(recipe, position, portionCounter);

				return;
			}

			position -= 2;
		}

		// Ad rows get their slot id instead of a position. They are bound only while the slot has
		// no banner, so a loaded banner is not reset by later notifyDataSetChanged calls.
		if (0 == position && AdsFactory.isEnable() && adViewAfterIngredient == null)
		{
			holder.update(recipe, AD_AFTER_INGREDIENT, portionCounter);

			return;
		}

		position--;

		if (recipe != null && recipe.getPreparationStepCount() > 0)
		{
			if (position < recipe.getPreparationStepCount() * 2)
			{
				// Both rows of a step map to the same step index: positions 4 and 5 in this
				// section both give step 2.
				holder.update(recipe, position / 2, portionCounter);

				return;
			}

			position -= recipe.getPreparationStepCount() * 2;
		}

		if (0 == position && AdsFactory.isEnable() && adViewAfterPreparationSteps == null)
		{
			holder.update(recipe, AD_AFTER_PREPARATION_STEPS, portionCounter);

			return;
		}

		position--;

		if (recipe != null && recipe.getNutritionalValueCount() > 0)
		{
			if (position < 1)
			{
				holder.update(recipe, position, portionCounter);

				return;
			}

			position--;
		}

		if (position == 0)
		{
			holder.update(recipe, position, portionCounter);

			return;
		}

		position--;

		// The bottom ad follows the print row, bound only while no bottom banner exists.
		if (0 == position && AdsFactory.isEnable() && adViewBottom == null)
		{
			holder.update(recipe, AD_BOTTOM, portionCounter);
		}
	}

	@Override
	public RecipeBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Views are inflated with attachToRoot false because RecyclerView adds the item view
		// itself.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType)
		{
			case VIEW_TYPE_HEAD:

				return new HeadViewHolder(inflater.inflate(R.layout.recipe_head, parent, false), this, fragmentTag);

			case VIEW_TYPE_INGREDIENTS:

				// Ingredients and nutrition values share the same table layout; only the holder
				// that fills it differs.
				return new IngredientsViewHolder(inflater.inflate(R.layout.recipe_value_table, parent, false), this);

			case VIEW_TYPE_DESCRIPTION_HEAD:

				return new StubViewHolder(inflater.inflate(R.layout.recipe_description_header, parent, false), this);

			case VIEW_TYPE_DESCRIPTION_TEXT:

				return new DescriptionTextViewHolder(inflater.inflate(R.layout.recipe_description_text, parent, false), this);

			case VIEW_TYPE_PREPARATION_HEAD:

				return new StubViewHolder(inflater.inflate(R.layout.recipe_preparation_header, parent, false), this);

			case VIEW_TYPE_PREPARATION_STEP_TEXT:

				return new PreparationStepTextViewHolder(inflater.inflate(R.layout.recipe_preparation_step_text, parent, false), this);

			case VIEW_TYPE_PREPARATION_STEP_SEPARATOR:

				return new PreparationStepSeparatorViewHolder(inflater.inflate(R.layout.recipe_preparation_step_separator, parent, false), this);

			case VIEW_TYPE_NUTRITIONAL_VALUES:

				return new NutritionalValuesViewHolder(inflater.inflate(R.layout.recipe_value_table, parent, false), this);

			case VIEW_TYPE_AD:

				return new AdViewHolder(inflater.inflate(R.layout.recipe_ad, parent, false), this);

			case VIEW_TYPE_REWE_BUTTON:

				return new REWEViewHolder(inflater.inflate(R.layout.recipe_rewe_button, parent, false), this);

			case VIEW_TYPE_PRINT_AND_SUBS:

				return new PrintAndSubsViewHolder(inflater.inflate(R.layout.recipe_print_and_subs, parent, false), this);
		}

		// Reached for view type 0 or any other id without a case above.
		throw new IllegalStateException("Missing ViewHolder implementation");
	}

	@Override
	public void onViewRecycled(@NonNull RecipeBaseViewHolder holder)
	{
		// Other holders are reset with a null recipe and one portion, which clears their content,
		// ids and the head's listener. Ad rows skip this because their slot and banner state is
		// torn down in onRecycle instead.
		if (!(holder instanceof AdViewHolder))
		{
			holder.update(null, 0, 1);
		}

		holder.onRecycle();
	}

	@Override
	public void onViewAttachedToWindow(RecipeBaseViewHolder holder)
	{
		holder.onAttach();
	}

	@Override
	public void onViewDetachedFromWindow(RecipeBaseViewHolder holder)
	{
		holder.onDetach();
	}

	@Override
	public int getItemCount()
	{
		// No recipe means an empty list, and no ad rows either.
		if (recipe == null)
		{
			return 0;
		}

		int count = 0;

		// top

		count++; // head
		count += recipe.getIngredientGroupCount(); // ingredients (top)

		// middle

		count++; // rewe button
		if (recipe.getDescription() != null) count += 2; // description
		count += recipe.getPreparationStepCount() * 2; // preparation steps

		// bottom

		// nutritional values

		if (recipe.getNutritionalValueCount() > 0) count++;

		count++; // print and subscriptions


		// The number of ad rows comes from AdsFactory rather than from the three slots the type
		// and bind walks know about.
		if (AdsFactory.isEnable())
		{
			count += AdsFactory.getDetailsAdsCount(AdsFactory.VIEW_TYPE_DETAIL);
		}

		return count;
	}

	//
	// local methods
	//

	// callbacks

	private void setPortionCounter(Context context, boolean increase)
	{
		// Keeps the old value so a clamped, unchanged result can skip saving and rebinding.
		int portionCounter = this.portionCounter;

		if (increase)
		{
			this.portionCounter = portionCounter + 1;

			// At 30, increasing yields 31, which clamps back to 30 and equals the old value, so
			// nothing further happens.
			this.portionCounter = Math.min(30, this.portionCounter);
		}
		else
		{
			this.portionCounter = portionCounter - 1;

			this.portionCounter = Math.max(1, this.portionCounter);
		}

		if (this.portionCounter != portionCounter)
		{
			// The new count is saved only for a recipe already on the shopping list; otherwise it
			// lives in this adapter alone.
			if (recipe != null && ShoppingListVault.hasRecipe(recipe.getId())) ShoppingListVault.setRecipePortions(context, recipe.getId(), this.portionCounter);

			notifyDataSetChanged();
		}
	}

	/**
	 * Runs when AdsFactory reports new ad data. Re-arming all permits and rebinding gives every ad
	 * row without a banner another load attempt.
	 */
	private final IAdDataLoadListener adDataLoadListener = () ->
	{
		canLoadAdAfterIngredient = true;
		canLoadAdBottom = true;
		canLoadAdAfterPreparationSteps = true;

		notifyDataSetChanged();
	};

	@Override
	public void onRecipeRatingChanged(int recipeId)
	{
		// Rating changes for other recipes are ignored.
		if (recipe != null && recipeId == recipe.getId()) notifyDataSetChanged();
	}

	@Override
	public void onRefreshAd()
	{
		// Only slots that currently hold a banner are refreshed.
		if (adViewBottom != null) AdsFactory.refreshAd(adViewBottom);

		if (adViewAfterIngredient != null) AdsFactory.refreshAd(adViewAfterIngredient);

		if (adViewAfterPreparationSteps != null) AdsFactory.refreshAd(adViewAfterPreparationSteps);
	}

	@Override
	public void onDestroyAd()
	{
		// Each banner is destroyed, pulled out of the row that holds it, and its field cleared.
		// The instanceof check covers a banner that is not attached to any parent.
		onTopRequested = false;

		if (adViewBottom != null)
		{
			AdsFactory.destroyAd(adViewBottom);

			if (adViewBottom.getParent() instanceof ViewGroup)
				((ViewGroup) adViewBottom.getParent()).removeView(adViewBottom);

			adViewBottom = null;
		}

		if (adViewAfterIngredient != null)
		{
			AdsFactory.destroyAd(adViewAfterIngredient);

			if (adViewAfterIngredient.getParent() instanceof ViewGroup)
				((ViewGroup) adViewAfterIngredient.getParent()).removeView(adViewAfterIngredient);

			adViewAfterIngredient = null;
		}

		if (adViewAfterPreparationSteps != null)
		{
			AdsFactory.destroyAd(adViewAfterPreparationSteps);

			if (adViewAfterPreparationSteps.getParent() instanceof ViewGroup)
				((ViewGroup) adViewAfterPreparationSteps.getParent()).removeView(adViewAfterPreparationSteps);

			adViewAfterPreparationSteps = null;
		}
	}

	/**
	 * The container must be a ViewGroup, because the banner is added to it. A slot that already
	 * has a banner, or no recipe, loads nothing.
	 */
	private void loadAd(View container, int adSlot)
	{
		View child = null;

		if (AD_BOTTOM == adSlot)
		{
			if (adViewBottom == null && recipe != null)
			{
				try
				{
					// Each slot passes its own index to createView: 2 here, 0 and 1 in the
					// branches below. Any exception leaves child null, so the slot stays empty
					// until its permit is re-armed.
					child = AdsFactory.createView(AdsFactory.VIEW_TYPE_DETAIL, 2, recipe.getId(), (ViewGroup) container, null);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

				if (child != null)
				{
					((ViewGroup) container).addView(child);

					// The created view must be an AbstractBannerContainer, since the field keeps
					// that type.
					adViewBottom = (AbstractBannerContainer) child;
				}
			}
		}
		else
		if (AD_AFTER_INGREDIENT == adSlot)
		{
			if (adViewAfterIngredient == null && recipe != null)
			{
				try
				{
					child = AdsFactory.createView(AdsFactory.VIEW_TYPE_DETAIL, 0, recipe.getId(), (ViewGroup) container, null);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

				if (child != null)
				{
					((ViewGroup) container).addView(child);

					adViewAfterIngredient = (AbstractBannerContainer) child;
				}
			}
		}
		else
		if (AD_AFTER_PREPARATION_STEPS == adSlot)
		{
			if (adViewAfterPreparationSteps == null && recipe != null)
			{
				try
				{
					child = AdsFactory.createView(AdsFactory.VIEW_TYPE_DETAIL, 1, recipe.getId(), (ViewGroup) container, null);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

				if (child != null)
				{
					((ViewGroup) container).addView(child);

					adViewAfterPreparationSteps = (AbstractBannerContainer) child;
				}
			}
		}
	}

	@Override
	public void onFavoriteClicked()
	{
		notifyDataSetChanged();
	}

	public void processRewe(int recipeId, int portions)
	{
		// Only one request at a time; further taps are ignored until the current one finishes or
		// fails.
		if (task != null) return;

		final Recipe recipe = DatabaseHelper.getRecipe(recipeId);

		// A missing recipe or one without ingredients sends nothing and records no analytics
		// event.
		if (recipe == null || recipe.getIngredientCount() <= 0) return;

		// track analytics event
		AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), "REWEButton", "linkToRewe", recipe.getName());

		try
		{
			JsonStringer writer = new JsonStringer(new StringBuilder());

			// The request body is a JSON-LD Recipe object carrying the recipe's name and numeric
			// id as a string.
			writer.beginObject()
					.name("@context").value("http://schema.org")
					.name("@type").value("Recipe")
					.name("name").value(recipe.getName())
					.name("identifier").value(String.valueOf(recipe.getId()));

			/* image */
			if (recipe.getImage(ContextProvider.getAnyContext()) != null) {
				// The image URL gets a parameter from AbstractAppConfig appended and is sent as a
				// one-element array.
				writer.name("image").beginArray()
						.value(recipe.getImage(ContextProvider.getAnyContext()) + AbstractAppConfig.getReweImgParameter())
						.endArray();
			}

			int count = recipe.getIngredientCount();

			/* ingredients */
			writer.name("recipeIngredient").beginArray();

			for (int i = 0; i < count; i++)
			{
				// Quantities are computed for the portions passed from the button row. Ingredients
				// without a conform name are left out of the list.
				final String ingredientName = recipe.getIngredient(i).getReweConformName();

				final String quantity = recipe.getIngredientQuantityForRewe(i, portions);

				if (!TextUtils.isEmpty(ingredientName))
				{
					String q = TextUtils.isEmpty(quantity) ? "" : quantity;

					// A missing quantity leaves a leading space that strip() removes: null with
					// "flour" gives "flour", while "200 g" gives "200 g flour".
					writer.value((q + " " + ingredientName).strip());
				}
			}

			writer.endArray().endObject();

			// The anonymous task captures this adapter, so its callbacks can clear the task field
			// and show the result.
			task = new ReweMappingIdHttpTask()
			{
				@Override
				protected void onFinish()
				{
					// A task that was cancelled or replaced no longer matches the field, so its
					// result is dropped.
					if (this != task) return;

					String mappingId = getMappingId();

					// An empty mapping id is handled exactly like a failed request, which also
					// clears the field.
					if (TextUtils.isEmpty(mappingId))
					{
						onFailure(-1, -1, null);

						return;
					}

					// Cleared before opening the link, so the button can start a new request right
					// away.
					task = null;

					Helper.onExternalLink(AbstractAppConfig.buildReweWebUrl(mappingId));
				}

				@Override
				protected void onFailure(int resultCode, int statusCode, Throwable t)
				{
					if (this != task) return;

					task = null;

					Toast.makeText(ContextProvider.getAnyContext(), ContextProvider.getAnyContext().getString(R.string.fragment_recipe_detail_error_request_mapping_id), Toast.LENGTH_SHORT).show();
				}

				@Override
				protected void onPrepareRequest(@NonNull Request.Builder builder)
				{
					builder.addHeader("Accept", "application/json");
				}
			};

			// The body is attached first, then the request starts; the argument 3 is passed to
			// execute as is.
			task.post(ReweMappingIdHttpTask.Companion.toRequestBody(writer.toString()));
			task.execute(3);
		}
		catch (Throwable t)
		{
			// Errors while building or starting the request show the same toast as a failed
			// response.
			t.printStackTrace();

			Toast.makeText(
					ContextProvider.getAnyContext(),
					ContextProvider.getAnyContext().getString(R.string.fragment_recipe_detail_error_request_mapping_id),
					Toast.LENGTH_SHORT
			).show();
		}
	}

	@Override
	public void loadAdForRecyclerView(RecyclerView recyclerView)
	{
		// Sets the flag for ad rows bound later, then asks every ad row currently laid out to load
		// now.
		if(recyclerView == null)
		{
			return;
		}

		onTopRequested = true;

		RecipeBaseViewHolder viewHolder;

		for (int i = 0, count = recyclerView.getChildCount(); i < count; i++)
		{
			// Only laid-out children are visited; ad rows scrolled out of the layout pick up the
			// flag on bind or attach.
			if ((viewHolder = (RecipeBaseViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))) instanceof AdViewHolder)
			{
				viewHolder.onTop();
			}
		}
	}

	@Override
	public void onSubscriptionChanged()
	{
		// Rebinding updates the print row's subscription button. The print then resumes only if it
		// was tapped earlier without a subscription.
		notifyDataSetChanged();
		 if (recipe != null && printClicked)
		 {
			 if(PaymentHelper.hasAnySubscription())
			 {
				 ViewGroup container = ContextProvider.getContext() instanceof CoreActivity ?
						 ((CoreActivity) ContextProvider.getContext()).getEmptyContainer() : null;

				 PdfHelper.createPdfFromRecipe(recipe, container, true);
				 // The flag is cleared only after a successful print, so each subscription change
				 // without a subscription reopens the unlock dialog.
				 printClicked = false;
			 }
			 else
			 {
				 if(ContextProvider.getContext() instanceof CoreActivity)
				 {
					 CoreActivity appActivity = (CoreActivity) ContextProvider.getContext();

					 FragmentManager fragmentManager = appActivity.getSupportFragmentManager();

					 if (!fragmentManager.isStateSaved())
					 {
						 // Any open unlock dialog is closed first, so only one is shown. Nothing
						 // is shown once the fragment state is saved.
						 if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) UnlockSubscribeDialogFragment.closeInstance(fragmentManager);

						 UnlockSubscribeDialogFragment.
								 show(fragmentManager, R.string.fragment_unlock_pdf_print_header, R.string.fragment_unlock_pdf_print_text_01);
					 }
				 }
			 }
		 }
	}

	//
	// RecipeBaseViewHolder
	//

	public abstract class RecipeBaseViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * The hooks default to no-ops. update is the only required method, and its position
		 * argument means something different per row: a group index, a step index or an ad slot
		 * id.
		 */
		RecipeBaseViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view);
		}

		void onRecycle()
		{
		}

		void onAttach()
		{
		}

		void onDetach()
		{
		}

		void updateSelf()
		{
		}

		abstract void update(Recipe recipe, int position, int portionCount);

		void onTop()
		{
		}
	}

	//
	// REWE View Holder
	//

	private class REWEViewHolder extends RecipeBaseViewHolder
	{
		/**
		 * May be null when the layout lacks the button, in which case no click listener is set.
		 */
		private View btn;

		/**
		 * -1 marks an unbound row; clicks are ignored until update stores a real id.
		 */
		private int recipeId = -1;
		private int portions = 0;

		REWEViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);

			btn = view.findViewById(R.id.btn_rewe);

			if (btn != null) btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Portions come from the last bind, so the request matches the counter shown
					// in the head.
					if (-1 != recipeId) adapter.processRewe(recipeId, portions);
				}
			});
		}


		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			this.recipeId = recipe != null ? recipe.getId() : -1;
			this.portions = portionCount;
		}
	}
	//
	// ad view holder
	//

	public class AdViewHolder extends RecipeBaseViewHolder
	{
		/**
		 * The slot this row last loaded. updateSelf rebinds with it.
		 */
		int adType = -1;
		Recipe recipe = null;
		/**
		 * Holds an AD_* slot id set by update, or -1 before binding.
		 */
		int position = -1;

		/**
		 * Allows a single load attempt per binding. onRecycle clears it, and so does an update
		 * with a new recipe or slot.
		 */
		private boolean requestTriggered = false;

		AdViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);
		}


		@Override
		void onRecycle()
		{
			// Iterating from the end keeps indexes valid while children are removed.
			for (int i = ((ViewGroup) itemView).getChildCount() - 1; i >= 0; i--)
			{
				View v = ((ViewGroup) itemView).getChildAt(i);

				if (v != null)
				{
					// A recycled banner frees its slot, so the row is bound and loaded again.
					if (v == adViewBottom)
					{
						AdsFactory.destroyAd(adViewBottom);
						adViewBottom = null;
						canLoadAdBottom = true;
					}
					else if (v == adViewAfterIngredient)
					{
						AdsFactory.destroyAd(adViewAfterIngredient);
						adViewAfterIngredient = null;
						canLoadAdAfterIngredient = true;
					}
					else if (v == adViewAfterPreparationSteps)
					{
						AdsFactory.destroyAd(adViewAfterPreparationSteps);
						adViewAfterPreparationSteps = null;
						canLoadAdAfterPreparationSteps = true;
					}

					((ViewGroup) itemView).removeView(v);
				}
			}

			// A reused holder may request again after its next bind.
			requestTriggered = false;
		}

		@Override
		void onAttach()
		{
			// Covers rows bound before loadAdForRecyclerView was called: attaching them later
			// still triggers the load.
			if (onTopRequested && !requestTriggered) onTop();
		}

		@Override
		void onTop()
		{
			// The flag is set before loading, so a nested call during loadAd cannot load twice.
			if (requestTriggered) return;

			requestTriggered = true;

			if (AD_AFTER_INGREDIENT == position && canLoadAdAfterIngredient)
			{
				// The permit is cleared even when loadAd produced no banner, so a failed slot
				// waits for a re-arm instead of retrying on every bind.
				loadAd(itemView, AD_AFTER_INGREDIENT);
				canLoadAdAfterIngredient = false;
				adType = AD_AFTER_INGREDIENT;
			}

			if (AD_BOTTOM == position && canLoadAdBottom)
			{
				loadAd(itemView, AD_BOTTOM);
				canLoadAdBottom = false;
				adType = AD_BOTTOM;
			}

			if (AD_AFTER_PREPARATION_STEPS == position && canLoadAdAfterPreparationSteps)
			{
				loadAd(itemView, AD_AFTER_PREPARATION_STEPS);
				canLoadAdAfterPreparationSteps = false;
				adType = AD_AFTER_PREPARATION_STEPS;
			}

		}

		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			// A different recipe or slot re-arms the attempt; rebinding the same pair does not.
			if (recipe != this.recipe || position != this.position) requestTriggered = false;

			this.recipe = recipe;
			this.position = position;

			if (onTopRequested && !requestTriggered) onTop();

		}

		@Override
		void updateSelf()
		{
			// The portion count is irrelevant to ad rows, so 1 is passed.
			update(recipe, adType, 1);
		}
	}

	//
	// stub view holder
	//

	private class StubViewHolder extends RecipeBaseViewHolder
	{
		/**
		 * Used for header rows whose layout has fixed content.
		 */
		StubViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);
		}

		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
		}
	}

	//
	// table view holder
	//

	private abstract class TableViewHolder extends RecipeBaseViewHolder
	{
		final View headerRow;
		final TextView headerTitle;
		final ViewGroup tableLayout;

		/**
		 * A missing or wrongly typed view becomes null, and update skips the step that needs it.
		 */
		TableViewHolder(View itemView, RecipeDetailRecyclerAdapter adapter)
		{
			super(itemView, adapter);

			View view = itemView.findViewById(R.id.tableLayout);

			tableLayout = view instanceof ViewGroup ? (ViewGroup) view : null;

			headerRow = itemView.findViewById(R.id.row);
			view = itemView.findViewById(androidx.media.R.id.title);

			headerTitle = view instanceof TextView ? (TextView) view : null;
		}
	}

	//
	// ingredients view holder
	//

	private class IngredientsViewHolder extends TableViewHolder
	{
		IngredientsViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);
		}

		@Override
		void update(Recipe recipe, int group, int portionCount)
		{
			// Without a recipe the table is hidden rather than emptied.
			if (recipe == null)
			{
				if (tableLayout != null) tableLayout.setVisibility(View.GONE);

				return;
			}

			final String groupLabel = recipe.getIngredientGroup(group);

			// Text is set only when it differs, which avoids needless relayouts on every rebind.
			if (headerTitle != null && !TextUtils.equals(headerTitle.getText(), groupLabel))
			{
				if ((groupLabel == null) && !TextUtils.isEmpty(headerTitle.getText())) headerTitle.setText(null);
				else headerTitle.setText(groupLabel);
			}

			// A group without a label hides its header row.
			if (headerRow != null) headerRow.setVisibility(groupLabel == null ? View.GONE : View.VISIBLE);

			// if group has no label, always show first row with white background

			boolean first = headerRow != null && groupLabel != null;

			if (tableLayout != null)
			{
				int childCount = tableLayout.getChildCount();
				// When a header row exists it is child 0, so value rows start at child 1.
				int index = headerRow == null ? 0 : 1;
				int count = recipe.getIngredientCountByGroup(group);

				IngredientViewHolder viewHolder;
				LayoutInflater inflater = null;
				Drawable background;

				// Existing children are reused by index and missing ones are inflated and
				// appended, so the table grows to the largest group it has shown.
				for (int i = index; i < count + index; i++)
				{
					if (i < childCount)
					{
						// The tag holds the row's IngredientViewHolder, set when that row was
						// inflated below.
						viewHolder = (IngredientViewHolder) tableLayout.getChildAt(i).getTag();
					}
					else
					{
						if (inflater == null) inflater = LayoutInflater.from(tableLayout.getContext());

						viewHolder = new IngredientViewHolder(inflater.inflate(R.layout.recipe_value_row, tableLayout, false));
						viewHolder.itemView.setTag(viewHolder);

						tableLayout.addView(viewHolder.itemView, -1, viewHolder.itemView.getLayoutParams());

						childCount++;
					}

					viewHolder.update(recipe, group, i - index, portionCount);

					// update row background

					if ((background = viewHolder.itemView.getBackground()) != null)
					{
						// Rows count from 1. With a label and 3 rows, the levels are 3, 2 and then
						// 5 for the last row. Without a label they are 1, 2, 5, and a single
						// unlabelled row gets 1 because the first-row case is checked first.
						int row = (i - index) + 1;

						background.setLevel(!first && row == 1 ? 1 : row == count ? row % 2 + 4 : row % 2 + 2);
					}

					// Rows hidden by an earlier, larger group are made visible again.
					viewHolder.itemView.setVisibility(View.VISIBLE);
				}

				// hide obsolete value rows

				for (int i = index + count; i < childCount; i++) tableLayout.getChildAt(i).setVisibility(View.GONE);

				// show table

				tableLayout.setVisibility(View.VISIBLE);
			}
		}

		//
		// local types
		//

		private class IngredientViewHolder
		{
			final View itemView;

			final TextView quantityView;
			final TextView labelView;

			IngredientViewHolder(View itemView)
			{
				this.itemView = itemView;

				View view = itemView.findViewById(R.id.size);

				quantityView = view instanceof TextView ? (TextView) view : null;

				view = itemView.findViewById(R.id.label);

				labelView = view instanceof TextView ? (TextView) view : null;
			}

			/**
			 * Quantities are computed for portionCount, and a null quantity clears the text.
			 */
			void update(Recipe recipe, int group, int index, int portionCount)
			{
				final Ingredient ingredient = recipe.getIngredientByGroup(group, index);

				if (quantityView != null)
				{
					String quantity = recipe.getIngredientQuantityByGroup(group, index, portionCount);

					if (!TextUtils.equals(quantityView.getText(), quantity))
					{
						if ((quantity == null) && !TextUtils.isEmpty(quantityView.getText())) quantityView.setText(null);
						else quantityView.setText(quantity);
					}
				}

				// Assumes the recipe returns an ingredient for every index below the group's
				// count.
				if (labelView != null) labelView.setText(ingredient.getName());
			}
		}
	}

	private class NutritionalValuesViewHolder extends TableViewHolder
	{
		NutritionalValuesViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);
		}

		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			if (recipe == null)
			{
				if (tableLayout != null) tableLayout.setVisibility(View.GONE);

				return;
			}

			// The header text is fixed and written only once.
			if (headerTitle != null && !TextUtils.equals(headerTitle.getText(), "N\u00e4hrwerte pro Portion"))
				headerTitle.setText("N\u00e4hrwerte pro Portion");

			if (headerRow != null) headerRow.setVisibility(View.VISIBLE);

			if (tableLayout != null)
			{
				// Sets a 30dp top margin on the table's parent, for example 60px at density 2. It
				// is only applied when it differs, so repeated binds do not request layout.
				View view = (View) tableLayout.getParent();

				if (view != null)
				{
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

					if (lp != null)
					{
						final int margin = (int) (30 * view.getContext().getResources().getDisplayMetrics().density);

						if (lp.topMargin != margin)
						{
							lp.topMargin = margin;

							view.setLayoutParams(lp);
						}
					}
				}

				int childCount = tableLayout.getChildCount();
				int index = headerRow == null ? 0 : 1;
				int count = recipe.getNutritionalValueCount();

				NutritionalValueViewHolder viewHolder;
				LayoutInflater inflater = null;
				Drawable background;

				for (int i = index; i < count + index; i++)
				{
					if (i < childCount)
					{
						viewHolder = (NutritionalValueViewHolder) tableLayout.getChildAt(i).getTag();
					}
					else
					{
						if (inflater == null) inflater = LayoutInflater.from(tableLayout.getContext());

						viewHolder = new NutritionalValueViewHolder(inflater.inflate(R.layout.recipe_value_row, tableLayout, false));
						viewHolder.itemView.setTag(viewHolder);

						tableLayout.addView(viewHolder.itemView, -1, viewHolder.itemView.getLayoutParams());

						childCount++;
					}

					viewHolder.update(recipe, i - index);

					// update row background

					if ((background = viewHolder.itemView.getBackground()) != null)
					{
						// This reduces to row == count ? row % 2 + 4 : row % 2 + 2, with no
						// special first row. For 4 rows the levels are 3, 2, 3, 4.
						background.setLevel(((i - index) + 1) == (count + index) - index ? (((i - index) + 1) % 2) + 4 : ((i - index) + 1) % 2 + 2);
					}

					viewHolder.itemView.setVisibility(View.VISIBLE);
				}

				// hide obsolete value rows

				for (int i = index + count; i < childCount; i++) tableLayout.getChildAt(i).setVisibility(View.GONE);

				// show table

				tableLayout.setVisibility(View.VISIBLE);
			}
		}

		//
		// local types
		//

		private class NutritionalValueViewHolder
		{
			final View itemView;

			final TextView sizeView;
			final TextView labelView;

			NutritionalValueViewHolder(View itemView)
			{
				this.itemView = itemView;

				View view = itemView.findViewById(R.id.size);

				sizeView = view instanceof TextView ? (TextView) view : null;

				view = itemView.findViewById(R.id.label);

				labelView = view instanceof TextView ? (TextView) view : null;
			}

			void update(Recipe recipe, int index)
			{
				// Values are shown as plain integers, with no unit added here.
				if (sizeView != null) sizeView.setText(Integer.toString(recipe.getNutritionalValue(index)));

				if (labelView != null) labelView.setText(recipe.getNutritionalValueLabel(index));
			}
		}
	}

	//
	// description textView view holder
	//

	private class DescriptionTextViewHolder extends RecipeBaseViewHolder
	{
		final TextView textView;

		DescriptionTextViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);

			view = view.findViewById(androidx.media.R.id.text);

			textView = view instanceof TextView ? (TextView) view : null;
		}

		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			if (textView != null)
			{
				final String description = recipe == null ? null : recipe.getDescription();

				// A null description clears the text; otherwise it is set only when changed.
				if (description == null && !TextUtils.isEmpty(textView.getText())) textView.setText(null);
				else if (!TextUtils.equals(textView.getText(), description)) textView.setText(description);
			}
		}
	}

	//
	// head view holder
	//

	private class HeadViewHolder extends RecipeBaseViewHolder
	{
		final ImageView imageView;
		final TextView titleView;
		final ImageView ratingView;
		final TextView ratingCountView;
		final TextView preparationTimeView;
		final TextView difficultyLevelView;
		final TextView caloriesView;
		final TextView btnShoppingListView;
		final View btnDecreaseCounterView;
		final View btnIncreaseCounterView;
		final TextView portionCounterViewCount;
		final TextView portionCounterViewEnd;
		final View favoriteView;
		final View iconBtnShoppingListView;
		private View topMarginShoppingBtnView;

		private View containerBtnMedia;
		private View btnToMedia;

		private OnPortionChangeClickListener portionClickListener;

		/**
		 * The URL last requested from Picasso. Comparing against it skips reloading the same image
		 * on rebind.
		 */
		private String imageUrl;
		/**
		 * 0 means unbound, and the click handlers do nothing in that state.
		 */
		private int recipeId;

		private int portionCounter = 1;

		/**
		 * These cache the last values written, so unchanged numbers skip formatting. -2 differs
		 * from the -1 placeholder, so the first bind writes the rating label even for an unrated
		 * recipe.
		 */
		int tmpRatingCount = -2;
		int tmpPreparationTime;
		int tmpCalories;

		private static final String SHOPPING_LIST_TEXT_ADDED = "Zur Einkaufsliste hinzugefügt";
		private static final String SHOPPING_LIST_TEXT_NOT_ADDED = "Zur Einkaufsliste hinzufügen";

		HeadViewHolder(View itemView, RecipeDetailRecyclerAdapter adapter, String fragmentTag)
		{
			super(itemView, adapter);

			View view = itemView.findViewById(R.id.image);

			imageView = view instanceof ImageView ? (ImageView) view : null;

			view = itemView.findViewById(androidx.media.R.id.title);

			titleView = view instanceof TextView ? (TextView) view : null;
			view = itemView.findViewById(R.id.rating_container);

			// The rating dialog gets the recipe id and the fragment tag passed to this holder.
			if (view != null) view.setOnClickListener(v ->
			{
				if (HeadViewHolder.this.recipeId != 0)
				{
					FragmentManager fragmentManager =
							FragmentHelper.getSupportFragmentManager(v.getContext());

					if (fragmentManager != null)
					{
						RecipeRatingDialogFragment.newInstance(recipeId, fragmentTag).
								show(fragmentManager, "recipe_rating_fragment");
					}
				}
			});

			view = itemView.findViewById(R.id.rating);

			ratingView = view instanceof ImageView ? (ImageView) view : null;

			view = itemView.findViewById(R.id.rating_count);

			ratingCountView = view instanceof TextView ? (TextView) view : null;

			view = itemView.findViewById(R.id.preparation_time);

			preparationTimeView = view instanceof TextView ? (TextView) view : null;

			view = itemView.findViewById(R.id.difficulty_level);

			difficultyLevelView = view instanceof TextView ? (TextView) view : null;

			view = itemView.findViewById(R.id.calories);

			caloriesView = view instanceof TextView ? (TextView) view : null;

			view = itemView.findViewById(R.id.btn_shopping_list);

			if (view instanceof TextView)
			{
				btnShoppingListView = (TextView) view;

				((View) view.getParent()).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Toggles membership: a listed recipe is removed, otherwise it is added
						// with the current portion count. Then the holder rebinds itself directly
						// instead of going through the adapter.
						if (HeadViewHolder.this.recipeId != 0)
						{
							if (ShoppingListVault.hasRecipe(HeadViewHolder.this.recipeId)) ShoppingListVault.removeRecipe(view.getContext(), HeadViewHolder.this.recipeId);
							else ShoppingListVault.setRecipePortions(view.getContext(), HeadViewHolder.this.recipeId, HeadViewHolder.this.portionCounter);

							update(DatabaseHelper.getRecipe(HeadViewHolder.this.recipeId), getAdapterPosition(), HeadViewHolder.this.portionCounter, HeadViewHolder.this.portionClickListener);
						}
					}
				});
			}
			else
			{
				btnShoppingListView = null;
			}

			btnDecreaseCounterView = itemView.findViewById(R.id.btn_decrease_counter);

			if (btnDecreaseCounterView != null)
			{
				btnDecreaseCounterView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener is null after the holder is reset with no recipe, so taps
						// on an unbound head are ignored.
						if (portionClickListener != null) portionClickListener.setPortionCounter(v.getContext(), false);
					}
				});
			}

			btnIncreaseCounterView = itemView.findViewById(R.id.btn_increase_counter);

			if (btnIncreaseCounterView != null)
			{
				btnIncreaseCounterView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (portionClickListener != null) portionClickListener.setPortionCounter(v.getContext(), true);
					}
				});
			}

			view = itemView.findViewById(R.id.text_portion_count_count);

			portionCounterViewCount = view instanceof TextView ? (TextView) view : null;

			view = itemView.findViewById(R.id.text_portion_count_end);

			portionCounterViewEnd = view instanceof TextView ? (TextView) view : null;

			favoriteView = itemView.findViewById(R.id.container_favorite);
			// The view's selected state mirrors the value returned by the toggle.
			if (favoriteView != null) favoriteView.setOnClickListener(v ->
					v.setSelected(FavoriteVault.toggleFavorite(v.getContext(), recipeId)));

			iconBtnShoppingListView = itemView.findViewById(R.id.btn_shopping_list_icon);

			topMarginShoppingBtnView = itemView.findViewById(R.id.top_margin_btn_shopping);

			containerBtnMedia = itemView.findViewById(R.id.container_btn_media);

			btnToMedia = itemView.findViewById(R.id.btn_to_media);

			if (btnToMedia != null) btnToMedia.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Looks up this recipe's index in the session media group. When it is absent,
					// the index stays -1 and no id list is passed to the player.
					if (itemView.getContext() instanceof CoreActivity)
					{
						int[] ids;
						RecipeGroup mediaGroup = SessionData.getMediaRecipeGroup();

						if (mediaGroup != null) ids = mediaGroup.getRecipeIds();
						else ids = Helper.EMPTY_INT_ARRAY;

						int index = -1;

						if (ids.length > 0)
						{
							for (int i = 0; i < ids.length; i++)
							{
								if (HeadViewHolder.this.recipeId == ids[i])
								{
									index = i;

									break;
								}
							}
						}

						((CoreActivity) itemView.getContext()).showMediaPlayerFragment(recipeId, index, index == -1 ? null : ids, null, null, true, 0);
					}
				}
			});
		}


		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			// Keeps the current listener for a real recipe and drops it for null, which is how
			// recycling disconnects the portion buttons.
			update(recipe, position, portionCount, recipe != null ? portionClickListener : null);
		}

		void update(Recipe recipe, int position, int portionCount, OnPortionChangeClickListener portionClickListener)
		{
			// These fields back the click handlers set up in the constructor.
			this.recipeId = recipe == null ? 0 : recipe.getId();
			this.portionCounter = portionCount;
			this.portionClickListener = portionClickListener;

			if (imageView != null)
			{
				final String imageUrl = recipe == null ? null : recipe.getImage(imageView.getContext());

				// The image is reloaded only when the URL changes. Cancelling the previous request
				// keeps a late load from overwriting the new image.
				if (!TextUtils.equals(this.imageUrl, imageUrl))
				{
					Picasso picasso =  Picasso.get();

					if (this.imageUrl != null) picasso.cancelRequest(imageView);

					this.imageUrl = imageUrl;

					if(imageUrl == null)
					{
						imageView.setImageResource(R.drawable.empty_recipe_image);
					}
					else
					{
						Log.d("Picture", this.imageUrl);
						picasso.load(imageUrl)
								.centerCrop().fit()
								.error(R.drawable.empty_recipe_image)
								.into(imageView);
					}
				}

				// The transition name is unique per recipe, for example recipe_detail_42_image for
				// id 42.
				if (recipe != null) ViewCompat.setTransitionName(imageView, "recipe_detail_" + recipe.getId() + "_image");
			}

			if (titleView != null)
			{
				String title = recipe == null ? null : recipe.getName();

				if ((title == null) && !TextUtils.isEmpty(titleView.getText())) titleView.setText(null);
				else if (!TextUtils.equals(title, titleView.getText())) titleView.setText(title);
			}

			if (ratingView != null) ratingView.setImageLevel(recipe == null ? 0 : recipe.getRating());

			if (ratingCountView != null)
			{
				// The count is shown only once the user has a personal rating; -1 selects the
				// rating prompt text instead.
				int ratingCount = recipe != null && recipe.getPersonalRating() != -1 ? recipe.getRatingCount() : -1;

				if (ratingCount != tmpRatingCount)
				{
					tmpRatingCount = ratingCount;

					String ratingText = ratingCount == -1 ? "hier bewerten" : ratingCount + " Bewertungen";

					if (!TextUtils.equals(ratingCountView.getText(), ratingText)) ratingCountView.setText(ratingText);
				}
			}

			if (preparationTimeView != null)
			{
				int preparationTime = recipe == null ? 0 : recipe.getDuration();

				if (preparationTime != tmpPreparationTime)
				{
					tmpPreparationTime = preparationTime;

					// Formatting uses a fixed locale, so digits do not depend on the device
					// language.
					preparationTimeView.setText(String.format(Locale.GERMAN, "%d Min.", tmpPreparationTime));
				}
			}

			if (difficultyLevelView != null)
			{
				final String difficultyLevel = recipe == null ? "unbekannt" : recipe.getDifficulty() == null ? "unbekannt" : recipe.getDifficulty();

				if (!TextUtils.equals(difficultyLevelView.getText(), difficultyLevel)) difficultyLevelView.setText(difficultyLevel);
			}

			if (caloriesView != null)
			{
				int calories = recipe == null ? 0 : recipe.getCalories();

				if (calories != tmpCalories)
				{
					tmpCalories = calories;

					caloriesView.setText(String.format(Locale.GERMAN, "%d kcal", tmpCalories));
				}
			}

			// One lookup drives both the shopping button label and its icon.
			boolean added = recipe != null && ShoppingListVault.hasRecipe(recipe.getId());

			if (btnShoppingListView != null)
			{
				String buttonLabel = added ? SHOPPING_LIST_TEXT_ADDED : SHOPPING_LIST_TEXT_NOT_ADDED;

				btnShoppingListView.setSelected(added);

				if (!TextUtils.equals(buttonLabel, btnShoppingListView.getText())) btnShoppingListView.setText(buttonLabel);
			}

			if (iconBtnShoppingListView != null)
			{
				iconBtnShoppingListView.setVisibility(added ? View.VISIBLE : View.GONE);
			}

			if (portionCounterViewCount != null && recipe != null)
			{
				portionCounterViewCount.setText(String.valueOf(portionCount));
			}

			if (portionCounterViewEnd != null && recipe != null)
			{
				// Counts from 10 to 19 get two non-breaking spaces before the unit, all others get
				// one.
				if (portionCount >= 10 && portionCount <= 19) portionCounterViewEnd.setText("\u00a0\u00a0" + recipe.getPortionUnit(portionCount));
				else portionCounterViewEnd.setText("\u00a0" + recipe.getPortionUnit(portionCount));
			}

			if (favoriteView != null) favoriteView.setSelected(recipe != null && FavoriteVault.isFavorite(recipe.getId()));

			// The media button and the top spacer are mutually exclusive: a recipe with a media id
			// shows the button and hides the spacer.
			if (containerBtnMedia != null) containerBtnMedia.setVisibility(recipe != null && !TextUtils.isEmpty(recipe.getMediaId()) ? View.VISIBLE : View.GONE);
			if(topMarginShoppingBtnView != null) topMarginShoppingBtnView.setVisibility(recipe != null && !TextUtils.isEmpty(recipe.getMediaId()) ? View.GONE : View.VISIBLE);
		}
	}

	//
	// print and subscription view holder
	//

	private class PrintAndSubsViewHolder extends RecipeBaseViewHolder
	{
		private final View buttonPrint;
		private final View buttonSubscription;

		private Recipe recipe = null;

		PrintAndSubsViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);

			buttonPrint = view.findViewById(R.id.btn_print);

			if (buttonPrint != null)
			{
				// With a subscription, a PDF is created using the activity's empty container when
				// there is one. Without a subscription, the unlock dialog is shown and the pending
				// print is remembered.
				buttonPrint.setOnClickListener(view1 ->
				{
					if (recipe != null)
					{
						if(PaymentHelper.hasAnySubscription())
						{
							ViewGroup container = view1.getContext() instanceof CoreActivity ?
									((CoreActivity) view1.getContext()).getEmptyContainer() : null;

							PdfHelper.createPdfFromRecipe(recipe, container, true);
						}
						else
						{
							if(view.getContext() instanceof CoreActivity)
							{
								CoreActivity appActivity = (CoreActivity) view.getContext();

								FragmentManager fragmentManager = appActivity.getSupportFragmentManager();

								if (!fragmentManager.isStateSaved())
								{
									if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) UnlockSubscribeDialogFragment.closeInstance(fragmentManager);

									UnlockSubscribeDialogFragment.
											show(fragmentManager, R.string.fragment_unlock_pdf_print_header, R.string.fragment_unlock_pdf_print_text_01);
								}

								// Set even when the dialog was skipped because state was saved, so
								// a later subscription change still completes the print.
								printClicked = true;
							}
						}
					}
				});
			}

			buttonSubscription = view.findViewById(R.id.btn_subscription);

			if (buttonSubscription != null)
			{
				buttonSubscription.setOnClickListener(view12 ->
				{
					if(view.getContext() instanceof CoreActivity)
					{
						CoreActivity appActivity = (CoreActivity) view.getContext();

						FragmentManager fragmentManager = appActivity.getSupportFragmentManager();

						if (!fragmentManager.isStateSaved())
						{
							if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) UnlockSubscribeDialogFragment.closeInstance(fragmentManager);

							UnlockSubscribeDialogFragment.
									show(fragmentManager, R.string.fragment_unlock_subscribe_header, R.string.fragment_unlock_subscribe_text_01);
						}
					}
				});
			}
		}

		@Override
		void update(Recipe recipe, int position, int portionCount)
		{
			// Stored for the print click, which does nothing while this is null.
			this.recipe = recipe;

			if (buttonSubscription != null)
			{
				// The subscription button is hidden and disabled once any subscription exists, and
				// shown again otherwise.
				if (PaymentHelper.hasAnySubscription())
				{
					buttonSubscription.setVisibility(View.GONE);
					buttonSubscription.setEnabled(false);
				}
				else
				{
					buttonSubscription.setVisibility(View.VISIBLE);
					buttonSubscription.setEnabled(true);
				}
			}

		}
	}

	//
	// preparation step text view holder
	//

	private class PreparationStepTextViewHolder extends RecipeBaseViewHolder
	{
		final TextView textView;

		/**
		 * Caches the step and text last rendered, so the span is rebuilt only when either changes.
		 */
		int tmpStep;
		String tmpText;

		PreparationStepTextViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);

			view = view.findViewById(androidx.media.R.id.text);

			textView = view instanceof TextView ? (TextView) view : null;
		}


		@Override
		void update(Recipe recipe, int step, int portionCount)
		{
			if (recipe == null)
			{
				if (textView != null) textView.setVisibility(View.GONE);

				return;
			}

			if (textView != null)
			{
				// A new step index clears the cached text, forcing a rebuild even when two steps
				// share the same text, since the number differs.
				if (step != tmpStep)
				{
					tmpStep = step;
					tmpText = null;
				}

				if (!TextUtils.equals(tmpText, recipe.getPreparationStep(step)))
				{
					tmpText = recipe.getPreparationStep(step);

					SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tmpText);

					// The span sits on the first character but affects the whole paragraph.
					// Numbers are 1-based, so step index 0 is drawn as 1.
					spannableStringBuilder.setSpan(new NumberSpan(textView.getContext(), step + 1), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
				}

				// Undoes the GONE set when the holder was last bound without a recipe.
				textView.setVisibility(View.VISIBLE);
			}
		}

		//
		// local types
		//

		// draws the step number in the leading margin of the first two lines

		private class NumberSpan implements LeadingMarginSpan.LeadingMarginSpan2
		{
			/**
			 * Everything here is measured once per span in the constructor and reused on every
			 * draw.
			 */
			final String number;
			final TextPaint paint;
			final Rect sRect = new Rect();

			final int width;
			final float xOffset;
			final float yOffset;

			NumberSpan(Context context, int num)
			{
				float density = context.getResources().getDisplayMetrics().density;

				number = Integer.toString(num, 10);

				paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
				paint.setColor(context.getResources().getColor(R.color.eatClubGreen));
				paint.setTypeface(TypefaceUtil.getTypeface(context, "BodoniModa", 1424));
				paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.recipe_detail_preparation_text_step_text_size_leading_number));

				// The glyph bounds of the number drive the offsets and margin width computed
				// below.
				paint.getTextBounds(number, 0, number.length(), sRect);

				paint.setShadowLayer(0.5f, 1f, 1f, Color.parseColor("#000000"));

				// calculate some values

				xOffset = -sRect.left;
				yOffset = sRect.bottom;
				// The margin is the number's width plus 9dp, rounded: 20px at density 2 gives 20 +
				// 18 + 0.5, truncated to 38.
				width = (int) (sRect.width() + 9f * density + 0.5f);
			}


			@Override
			public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout l)
			{
				if (first)
				{
					// With several lines, the number sits on the second line's baseline. A single
					// line adds the paint's recommended line spacing and the layout's extra
					// spacing to the first baseline.
					if (l.getLineCount() > 1)
					{
						c.drawText(number, xOffset, l.getLineBaseline(1) - yOffset, paint);
					}
					else
					{
						c.drawText(number, xOffset, l.getLineBaseline(0) + p.getFontMetrics(null) + l.getSpacingAdd() - yOffset, paint);
					}
				}
			}


			@Override
			public int getLeadingMargin(boolean first)
			{
				// Only lines flagged as first get the margin; the rest start at the left edge.
				return first ? width : 0;
			}

			@Override
			public int getLeadingMarginLineCount()
			{
				// The first two lines count as first for getLeadingMargin, so the number can span
				// both.
				return 2;
			}
		}
	}

	//
	// preparation step separator view holder
	//

	private class PreparationStepSeparatorViewHolder extends RecipeBaseViewHolder
	{
		final ImageView imageView;

		PreparationStepSeparatorViewHolder(View view, RecipeDetailRecyclerAdapter adapter)
		{
			super(view, adapter);

			View view1 = view.findViewById(R.id.image);

			imageView = view1 instanceof ImageView ? (ImageView) view1 : null;
		}

		/**
		 * The separator has no per-step content to bind.
		 */
		@Override
		void update(Recipe recipe, int step, int portionCount)
		{
		}
	}

	//
	// local types
	//

	private interface OnPortionChangeClickListener
	{
		/**
		 * Implemented by the adapter's setPortionCounter and held by the head row to change the
		 * shared counter.
		 */
		void setPortionCounter(Context context, boolean increase);
	}
}
