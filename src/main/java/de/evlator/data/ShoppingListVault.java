/*
 * Keeps a static in-memory copy of the shopping list: the recipe ids in list order, each recipe's
 * portions and marked ingredients, and a summary that merges each ingredient across all listed
 * recipes. initialize loads recipe and portion pairs from DatabaseHelper and must run before any
 * other call. Mutators write through to the database, set dirty flags and notify observers
 * registered on sObservable. Summary getters rebuild lazily through
 * calculateSummaryIngredientCount whenever a dirty flag is set, so count, ingredient, quantity and
 * mark state all index the same rebuilt array.
 */
package de.evlator.data;

import android.content.Context;
import android.util.SparseArray;

import de.evlator.model.Tracker;
import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.util.Array;
import de.evlator.util.IntArray;
import de.evlator.util.IntSet;

import java.util.TreeSet;

public class ShoppingListVault
{
	/**
	 * Category and action labels passed to AnalyticsHelper.trackEvent when a recipe is added to or
	 * removed from the list.
	 */
	private static final String TRACK_EVENT_CATEGORY = "ShoppingList";
	private static final String TRACK_EVENT_ACTION_ADD = "Add_Recipe";
	private static final String TRACK_EVENT_ACTION_REMOVE = "Remove_Recipe";

	public interface Observer
	{
		public void onShoppingListVaultChanged();
	}

	/**
	 * Observer registry whose notifyChanged calls onShoppingListVaultChanged on each registered
	 * observer while holding the observer list lock.
	 */
	public static class Observable extends android.database.Observable<Observer>
	{
		private Observable() {}

		public void notifyChanged()
		{
			synchronized (mObservers)
			{
				// Counting down means an observer that unregisters itself during its callback does
				// not shift the indices still to be visited.
				for (int i = mObservers.size() - 1; i >= 0; i--)
				{
					mObservers.get(i).onShoppingListVaultChanged();
				}
			}
		}

		/**
		 * Overridden with an empty body, so calling unregisterAll leaves every registered observer
		 * in place.
		 */
		@Override
		public void unregisterAll()
		{
		}
	}

	/**
	 * Single shared registry; every mutator that changes visible state ends by calling
	 * notifyChanged on it.
	 */
	public static final Observable sObservable = new Observable();

	/**
	 * The summary flag means the merged ingredient data must be rebuilt; the recipe info flag also
	 * makes that rebuild reload each recipe's marks from the database. Both are cleared together
	 * once a rebuild finishes.
	 */
	private static final int FLAG_SUMMARY_DIRTY = 0x1;
	private static final int FLAG_RECIPE_INFO_DIRTY = 0x2;
	private static final int FLAG_DATA_DIRTY_MASK =
			FLAG_SUMMARY_DIRTY
			| FLAG_RECIPE_INFO_DIRTY;
	private static int sFlags = 0;

	/**
	 * Recipe ids in display order; every index-based method resolves an index through this list
	 * before looking up the id in sRecipeInfoMap.
	 */
	private static final IntArray sRecipes = new IntArray();
	private static final SparseArray<RecipeInfo> sRecipeInfoMap = new SparseArray<ShoppingListVault.RecipeInfo>();

	/**
	 * Rebuilt summary, one entry per distinct ingredient in TreeSet order; its entries are popped
	 * and reused as scratch objects during the next rebuild.
	 */
	private static final Array<IngredientInfo> sSummaryIngredientData = new Array<IngredientInfo>();

	/**
	 * Per-recipe state; marks stays null until a mark is first set or loaded, so every reader
	 * checks it for null.
	 */
	private static class RecipeInfo
	{
		int portions;
		IntSet marks;
	}

	/**
	 * Merged data for one ingredient: recipes holds the ids of recipes containing it, the two
	 * counts split those recipes by marked or not, quantity and quantityMax hold the scaled sums,
	 * and qtyType is -1 until the first line sets it.
	 */
	private static class IngredientInfo
	{
		int ingredientId;
		IntSet recipes = new IntSet();
		int markInactiveCount;
		int markActiveCount;
		float quantity;
		float quantityMax;
		int qtyType;
		/**
		 * Sum of the scaled amounts of the recipes that have this ingredient marked; display
		 * subtracts it to show what is still needed.
		 */
		float broughtQuantity;
	}

	private ShoppingListVault()
	{
	}


	/**
	 * Initializes the <code>ShoppingListVault</code>
	 * with all recipes which are in the shopping list.
	 * This has to be called at least once!
	 *
	 * @param context context.
	 */
	public static void initialize(Context context)
	{
		sRecipeInfoMap.clear();
		sRecipes.clear();

		// Read as consecutive pairs of recipe id and portions, e.g. {12, 4, 30, 2} gives recipe 12
		// with 4 portions and recipe 30 with 2, in that order.
		final int[] rawShoppingList = DatabaseHelper.getInstance().getShoppingList();
		int i = 0;
		while (i < rawShoppingList.length)
		{
			final RecipeInfo recipeInfo = new RecipeInfo();
			recipeInfo.portions = rawShoppingList[i + 1];

			sRecipeInfoMap.put(rawShoppingList[i], recipeInfo);
			sRecipes.push(rawShoppingList[i]);
			i += 2;
		}

		// Setting both flags makes the rebuild below also load every recipe's marks from the
		// database.
		sFlags |= FLAG_DATA_DIRTY_MASK;
		calculateSummaryIngredientCount();
	}


	/**
	 * Gets the <code>Recipe</code> at the given index.
	 *
	 * @param index  index of interest.
	 * @return  the {@link Recipe} at <code>index</code> or <code>null</code>.
	 */
	public static Recipe getRecipe(int index)
	{
		return DatabaseHelper.getRecipe(sRecipes.get(index));
	}


	/**
	 * Gets the recipe id at the given index.
	 *
	 * @param index  index of interest.
	 */
	public static int getRecipeId(int index)
	{
		return sRecipes.get(index);
	}


	/**
	 * Gets the number of servings at the given index.
	 *
	 * @param index  index of interest.
	 */
	public static int getRecipePortions(int index)
	{
		// Returns 0 for an index past the end or for an id with no info, instead of failing on the
		// map lookup.
		if (index < sRecipes.size() && sRecipeInfoMap.get(sRecipes.get(index)) != null)
		{
			return sRecipeInfoMap.get(sRecipes.get(index)).portions;
		}
		return 0;
	}


	/**
	 * Gets the number of servings at the given recipe id.
	 *
	 * @param recipeId  the id of interest.
	 */
	public static int getRecipePortionsById(int recipeId)
	{
		// Dereferences the lookup directly, so the recipe must already be on the list; check with
		// hasRecipe first.
		return sRecipeInfoMap.get(recipeId).portions;
	}


	/**
	 * Gets the recipe count.
	 */
	public static int getRecipeCount()
	{
		return sRecipes.size();
	}


	/**
	 * Returns if the given recipe is already in this shopping list.
	 *
	 * @see #getRecipeCount()
	 */
	public static boolean hasRecipe(int rezeptId)
	{
		// Id 0 is treated as no recipe here and in every mutator.
		return rezeptId != 0 && sRecipeInfoMap.indexOfKey(rezeptId) >= 0;
	}


	/**
	 * Sets the number of servings of a recipe which is in the shopping list.
	 * Adds the recipe to the shopping list if it is not in it yet.
	 *
	 * @param context  the context used to trigger the needed callbacks.
	 * @param rezeptId  the id of the recipe of interest.
	 * @param portions  the new number of servings for the recipe of interest.
	 */
	public static void setRecipePortions(Context context, int rezeptId, int portions)
	{
		if (rezeptId == 0)
			return;

		// Three cases: an unknown recipe is added, a known one with different portions is updated,
		// and unchanged portions return without notifying.
		final RecipeInfo recipeInfo = sRecipeInfoMap.get(rezeptId);
		if (recipeInfo == null)
		{
			final DatabaseHelper db = DatabaseHelper.getInstance();

			final RecipeInfo newRecipeInfo = new RecipeInfo();
			newRecipeInfo.portions = portions;

			sRecipeInfoMap.put(rezeptId, newRecipeInfo);

			db.setShoppingList(rezeptId, portions);
			// Reloads the whole ordered id list from the database instead of appending, so
			// sRecipes follows the order the database returns.
			sRecipes.set(DatabaseHelper.getInstance().getShoppingListIds());

			// Makes the next rebuild load this recipe's stored marks.
			sFlags |= FLAG_RECIPE_INFO_DIRTY;

			Recipe recipe = DatabaseHelper.getRecipe(rezeptId);
			// Labels the event with the recipe name, or with the numeric id when DatabaseHelper
			// cannot find the recipe.
			AnalyticsHelper.trackEvent(context, TRACK_EVENT_CATEGORY,
					TRACK_EVENT_ACTION_ADD, "Recipe:" + (recipe != null ? recipe.getName() : String.valueOf(rezeptId)));
			// Value 1 records an add; removeRecipe sends 0 for a removal.
			Tracker.track(null, rezeptId, Tracker.TRACK_TYPE_SHOPPING_LIST, 1, null);
		}
		else if (recipeInfo.portions != portions)
		{
			recipeInfo.portions = portions;

			// es müssen immer alle Marken entfernt werden,
			// da beim Setzen einer neuen Portionenzahl Zutaten entfernt werden koennen
			if (recipeInfo.marks != null)
				recipeInfo.marks.clear();

			DatabaseHelper.getInstance().setShoppingList(rezeptId, portions);
		}
		else
		{
			return;
		}

		// The summary is not rebuilt here; the next summary getter does it before answering.
		sFlags |= FLAG_SUMMARY_DIRTY;
		sObservable.notifyChanged();
	}


	/**
	 * Removes a recipe from this shopping list or does
	 * nothing if this recipe is not in this shopping list.
	 *
	 * @param context  the context used to trigger the needed callbacks.
	 * @param rezeptId  the id of the recipe of interest.
	 */
	public static void removeRecipe(Context context, int rezeptId)
	{
		if (rezeptId == 0)
			return;

		// RecipeInfo Liste aktualisieren
		final int index = sRecipeInfoMap.indexOfKey(rezeptId);
		if (index < 0)
			return;

		// Looks up the name before the entry is removed so the analytics label can still use it.
		Recipe recipe = DatabaseHelper.getRecipe(rezeptId);
		String recipeName = recipe != null ? recipe.getName() : String.valueOf(rezeptId);

		// Removes the entry from the map and the database, then from the ordered list, keeping all
		// three consistent.
		sRecipeInfoMap.removeAt(index);
		DatabaseHelper.getInstance().removeShoppingList(rezeptId);

		// Interne recipe Liste aktualisieren
		sRecipes.removeValue(rezeptId);

		sFlags |= FLAG_SUMMARY_DIRTY;
		sObservable.notifyChanged();

		AnalyticsHelper.trackEvent(context, TRACK_EVENT_CATEGORY,
				TRACK_EVENT_ACTION_REMOVE, "Recipe:" + recipeName);
		Tracker.track(null, rezeptId, Tracker.TRACK_TYPE_SHOPPING_LIST, 0, null);
	}


	/**
	 * checkt, ob die Zutat im gegebenen Rezept gemerkt ist oder nicht.
	 *
	 * @param recipeIndex an der x.ten Position.
	 * @param ingredientId die Id der Zutat.
	 * @return {@code true} wenn die Zutat markiert ist - {@code false} wenn nicht.
	 */
	public static boolean getRecipeIngredientMark(int recipeIndex, int ingredientId)
	{
		// recipeIndex is a position in sRecipes; the resulting id must have an entry in the map.
		final RecipeInfo recipeInfo = sRecipeInfoMap.get(sRecipes.get(recipeIndex));
		return recipeInfo.marks != null && recipeInfo.marks.has(ingredientId);
	}


	/**
	 * Merkt eine Zutat auf der Shopping-Liste.
	 *
	 * @param recipeIndex Index des Rezeptes.
	 * @param ingredientId Id der Zutat innerhalb des Rezeptes.
	 * @param isSelected true, wenn das Ingredient gemerkt werden soll.
	 */
	public static void setRecipeIngredientMark(int recipeIndex, int ingredientId, boolean isSelected)
	{
		final RecipeInfo recipeInfo = sRecipeInfoMap.get(sRecipes.get(recipeIndex));
		// Returns early without notifying when the mark already has the requested state, so the
		// summary counts change only on a real toggle.
		if(isSelected)
		{
			if (recipeInfo.marks == null)
				recipeInfo.marks = new IntSet();
			if(recipeInfo.marks.has(ingredientId))
			{
				return;
			}
			recipeInfo.marks.add(ingredientId);
			// Marks are stored per recipe id, so the same ingredient can be marked in one recipe
			// and not in another.
			DatabaseHelper.getInstance().addShoppingListIngredient(sRecipes.get(recipeIndex), ingredientId);
		}
		else
		{
			if(recipeInfo.marks == null || !recipeInfo.marks.remove(ingredientId))
			{
				return;
			}
			DatabaseHelper.getInstance().removeShoppingListIngredient(sRecipes.get(recipeIndex), ingredientId);
		}

		// Updates the matching summary entry in place instead of flagging a full rebuild; the
		// search runs from the end and stops at the first entry with this ingredient id.
		int i = sSummaryIngredientData.size() - 1;
		while (i >= 0)
		{
			IngredientInfo ingredientInfo = sSummaryIngredientData.get(i);

			float brought = 0f;

			// brought is the recipe's minimum amount of this ingredient for its portions, rounded up
			// for whole-number types as in calculateSummaryIngredientCount. If the ingredient
			// appears more than once, the last match wins, and it stays 0 if there is none.
			final Recipe r = getRecipe(recipeIndex);
			// Portion scale, e.g. a recipe written for 4 portions listed with 2 gives 0.5, so a
			// whole-number minimum of 3 becomes ceil(1.5) = 2 brought.
			final float f = (float) recipeInfo.portions / (float) r.aPortionCount;
			int id;
			for (int j = 0; j < r.getIngredientCount(); j++)
			{
				id = r.aIngredients[j].getId();
				if(id == ingredientId)
					brought = r.aQuantityTypes[j] == Recipe.QUANTITY_TYPE_NUMBER || r.aQuantityTypes[j] == Recipe.QUANTITY_TYPE_RANGE_NUMBER ? (float) Math.ceil(r.aQuantityMin[j] * f) : r.aQuantityMin[j] * f;
			}

			if (ingredientInfo.ingredientId != ingredientId)
			{
				i--;
				continue;
			}


			if (isSelected)
			{
				// One recipe moves from the unmarked to the marked group, keeping the two counts
				// summing to the recipe count.
				ingredientInfo.markInactiveCount--;
				ingredientInfo.markActiveCount++;
				ingredientInfo.broughtQuantity+=brought;
			}
			else
			{
				ingredientInfo.markInactiveCount++;
				ingredientInfo.markActiveCount--;
				// Subtraction happens only while the brought total is positive.
				if (ingredientInfo.broughtQuantity > 0)
					ingredientInfo.broughtQuantity-=brought;
			}
			break;
		}

		sObservable.notifyChanged();
	}


////////////////////////////////////////////////////////////////////////
//// Summary Data
////////////////////////////////////////////////////////////////////////

	public static int getSummaryIngredientCount()
	{
		// Each summary getter rebuilds first if any dirty bit is set, so indices always refer to
		// the current array.
		if ((sFlags & FLAG_DATA_DIRTY_MASK) != 0)
			calculateSummaryIngredientCount();

		return sSummaryIngredientData.size();
	}

	public static Ingredient getSummaryIngredient(int index)
	{
		if ((sFlags & FLAG_DATA_DIRTY_MASK) != 0)
			calculateSummaryIngredientCount();

		return DatabaseHelper.getInstance().getIngredient(sSummaryIngredientData.get(index).ingredientId);
	}

	public static String getSummaryIngredientQuantity(int index)
	{
		if ((sFlags & FLAG_DATA_DIRTY_MASK) != 0)
			calculateSummaryIngredientCount();

		final IngredientInfo ingredient = sSummaryIngredientData.get(index);
		final String unit = DatabaseHelper.getInstance().getIngredient(ingredient.ingredientId).getUnit();

		// When every containing recipe is marked (state 2), the full total is shown; otherwise the
		// total minus the brought amount is shown as what remains.
		final boolean mark = getSummaryIngredientMarkState(index) == 2;

		switch (ingredient.qtyType)
		{
		case Recipe.QUANTITY_TYPE_NUMBER:
			// A zero whole-number total shows only the unit, which may be null.
			if(ingredient.quantity == 0)
			{
				return unit;
			}
			if(unit !=null)
			{
				if(mark)
				{
					return Integer.toString((int)ingredient.quantity) + unit;
				}
				else
				{
					// Both values are truncated to int before subtracting, e.g. total 5 with 2
					// brought shows "3" followed by the unit.
					return Integer.toString((int)ingredient.quantity - (int)ingredient.broughtQuantity) + unit;
				}
			}
			if(mark)
			{
				return Integer.toString((int)ingredient.quantity);
			}
			else
			{
				return Integer.toString((int)ingredient.quantity - (int)ingredient.broughtQuantity);
			}
		case Recipe.QUANTITY_TYPE_FLOAT:
			if(unit !=null)
			{
				if(mark)
				{
					return Recipe.formatFloat(ingredient.quantity) + unit;
				}
				else
				{
					return Recipe.formatFloat(ingredient.quantity - ingredient.broughtQuantity) + unit;
				}
			}
			if(mark)
			{
				return Recipe.formatFloat(ingredient.quantity);
			}
			else
			{
				return Recipe.formatFloat(ingredient.quantity - ingredient.broughtQuantity);
			}
		case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
			if(unit !=null)
			{
				if(mark)
				{
					return (int)ingredient.quantity + "-" + (int)ingredient.quantityMax + unit;
				}
				else
				{
					// The brought amount is taken off both ends, e.g. range 2-4 with 1 brought
					// shows "1-3".
					return ((int)ingredient.quantity - (int)ingredient.broughtQuantity) + "-" + (((int)ingredient.quantityMax) - (int)ingredient.broughtQuantity) + unit;
				}
			}
			if(mark)
			{
				return (int)ingredient.quantity + "-" + (int)ingredient.quantityMax;
			}
			else
			{
				return ((int)ingredient.quantity - (int)ingredient.broughtQuantity) + "-" + (((int)ingredient.quantityMax) - (int)ingredient.broughtQuantity);
			}
		case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
			// Same four results as the other range branch, with the unit test written the other
			// way round.
			if(unit == null)
			{
				if(mark)
				{
					return Recipe.formatFloat(ingredient.quantity) + "-" + Recipe.formatFloat(ingredient.quantityMax);
				}
				else
				{
					return Recipe.formatFloat(ingredient.quantity - ingredient.broughtQuantity) + "-" + Recipe.formatFloat(ingredient.quantityMax - ingredient.broughtQuantity);
				}
			}
			if(mark)
			{
				return Recipe.formatFloat(ingredient.quantity) + "-" + Recipe.formatFloat(ingredient.quantityMax) + unit;
			}
			else
			{
				return Recipe.formatFloat(ingredient.quantity - ingredient.broughtQuantity) + "-" + Recipe.formatFloat(ingredient.quantityMax - ingredient.broughtQuantity) + unit;
			}
		}
		// Reached for any qtyType not handled above, such as the initial -1.
		return null;
	}



	public static int getSummaryIngredientMarkState(int positionGroup)
	{
		if ((sFlags & FLAG_DATA_DIRTY_MASK) != 0)
			calculateSummaryIngredientCount();

		final IngredientInfo ingredient = sSummaryIngredientData.get(positionGroup);
		// 0 means no containing recipe has the mark, 1 means some do, and 2 means all do; e.g.
		// marked in one of three recipes gives active 1, inactive 2 and state 1.
		if (ingredient.markActiveCount > 0 && ingredient.markInactiveCount > 0)
			return 1;
		else if (ingredient.markActiveCount > 0)
			return 2;
		else
			return 0;
	}

	/**
	 * Applies the mark to every recipe containing the ingredient, writing only the recipes whose
	 * state actually changes.
	 */
	public static void setSummaryIngredientMark(int positionGroup, boolean mark)
	{
		if ((sFlags & FLAG_DATA_DIRTY_MASK) != 0)
			calculateSummaryIngredientCount();

		final IngredientInfo ingredient = sSummaryIngredientData.get(positionGroup);
		if (mark)
		{
			// are they all active?
			if (ingredient.markInactiveCount == 0)
				return;

			final DatabaseHelper db = DatabaseHelper.getInstance();
			for (int i = ingredient.recipes.size() - 1; i >= 0; i--)
			{
				final int rezeptId = ingredient.recipes.get(i);
				final RecipeInfo recipeInfo = sRecipeInfoMap.get(rezeptId);
				if (recipeInfo.marks == null)
					recipeInfo.marks = new IntSet();
				// The database row is added only when add reports a change, avoiding duplicate
				// writes for recipes already marked.
				if (recipeInfo.marks.add(ingredient.ingredientId))
					db.addShoppingListIngredient(rezeptId, ingredient.ingredientId);
			}
			ingredient.markActiveCount += ingredient.markInactiveCount;
			ingredient.markInactiveCount = 0;
			// Setting brought to the full total makes the unmarked display show zero remaining.
			ingredient.broughtQuantity = ingredient.quantity;
		}
		else
		{
			// are all marks removed?
			if (ingredient.markActiveCount == 0)
				return;

			final DatabaseHelper db = DatabaseHelper.getInstance();
			for (int i = ingredient.recipes.size() - 1; i >= 0; i--)
			{
				final int rezeptId = ingredient.recipes.get(i);
				final RecipeInfo recipeInfo = sRecipeInfoMap.get(rezeptId);
				if (recipeInfo.marks != null && recipeInfo.marks.remove(ingredient.ingredientId))
					db.removeShoppingListIngredient(rezeptId, ingredient.ingredientId);
			}
			ingredient.markInactiveCount += ingredient.markActiveCount;
			ingredient.markActiveCount = 0;
			ingredient.broughtQuantity = 0;
		}

		sObservable.notifyChanged();
	}


////////////////////////////////////////////////////////////////////////
//// Private Methods
////////////////////////////////////////////////////////////////////////

	private static void fillMarkedIngredients(int rezeptId, RecipeInfo recipeInfo)
	{
		// Replaces the in-memory marks with the stored ones; with nothing stored, marks stays null
		// or becomes empty.
		final int[] mappedIngredients = DatabaseHelper.getInstance().getShoppingListIngredients(rezeptId);
		if (mappedIngredients.length == 0)
		{
			if (recipeInfo.marks != null)
				recipeInfo.marks.clear();
		}
		else
		{
			if (recipeInfo.marks == null)
				recipeInfo.marks = new IntSet();
			else
				recipeInfo.marks.clear();

			recipeInfo.marks.addAll(mappedIngredients);
		}
	}


	private static void reloadRecipes()
	{
		// Used after the rebuild drops recipes that no longer exist, since sRecipes may still hold
		// their ids.
		sRecipes.set(DatabaseHelper.getInstance().getShoppingListIds());
	}


	/**
	 * Rebuilds the summary from every recipe in the map, scaling each ingredient line by that
	 * recipe's portion ratio and merging lines by ingredient id.
	 */
	private static void calculateSummaryIngredientCount()
	{
		// With no recipes the summary is emptied and both flags are cleared, so getters stop
		// triggering rebuilds.
		if (sRecipeInfoMap.size() == 0)
		{
			sSummaryIngredientData.clear();
			sFlags &= ~FLAG_DATA_DIRTY_MASK;

			return;
		}

		final DatabaseHelper db = DatabaseHelper.getInstance();

		// Collects distinct ingredients sorted by Ingredient's own ordering; that ordering becomes
		// the summary order.
		final TreeSet<Ingredient> ingredients = new TreeSet<Ingredient>();
		final SparseArray<IngredientInfo> summaryIngredientMap = new SparseArray<IngredientInfo>();

		boolean cleaned = false;
		// Walking backward lets removeAt(i) drop a missing recipe without shifting the indices
		// still to visit.
		for (int i = sRecipeInfoMap.size() - 1; i >= 0; i--)
		{
			Recipe recipe = DatabaseHelper.getRecipe(sRecipeInfoMap.keyAt(i));
			// A recipe DatabaseHelper can no longer find is deleted from the database and the map,
			// and cleaned triggers a reload and notification at the end.
			if (recipe == null)
			{
				db.removeShoppingList(sRecipeInfoMap.keyAt(i));
				sRecipeInfoMap.removeAt(i);
				cleaned = true;
				continue;
			}

			final RecipeInfo recipeInfo = sRecipeInfoMap.valueAt(i);

			// Marks are reloaded only when the recipe info flag is set; otherwise the in-memory
			// marks are used as they are.
			if ((sFlags & FLAG_RECIPE_INFO_DIRTY) != 0)
				fillMarkedIngredients(recipe.getId(), recipeInfo);

			for (int j = recipe.getIngredientCount() - 1; j >= 0; j--)
			{
				final Ingredient ingredient = recipe.getIngredient(j);
				ingredients.add(ingredient);
				int ingredientId = ingredient.getId();

				IngredientInfo ingredientInfo = summaryIngredientMap.get(ingredientId);
				if (ingredientInfo == null)
				{
					// Reuses entries from the previous summary before allocating, which is why
					// every field is reset below.
					if (sSummaryIngredientData.size() > 0)
						ingredientInfo = sSummaryIngredientData.pop();
					else
						ingredientInfo = new IngredientInfo();
					ingredientInfo.ingredientId = ingredientId;
					ingredientInfo.recipes.clear();
					ingredientInfo.markInactiveCount = 0;
					ingredientInfo.markActiveCount = 0;
					ingredientInfo.quantity = 0;
					ingredientInfo.quantityMax = 0;
					// -1 sends the first line for this ingredient into the default branches, which
					// set the type and initial sums.
					ingredientInfo.qtyType = -1;
					ingredientInfo.broughtQuantity = 0;
					summaryIngredientMap.put(ingredientId, ingredientInfo);
				}
				// E.g. a recipe written for 4 portions listed with 6 gives 1.5.
				float f = (float) recipeInfo.portions/ (float)recipe.aPortionCount;
				// quantity types: 1/3 are whole numbers (rounded up), 2/4 fractional; 3/4 are ranges (min-max)
				switch (recipe.aQuantityTypes[j])
				{
				case Recipe.QUANTITY_TYPE_NUMBER:
					switch (ingredientInfo.qtyType)
					{
					case Recipe.QUANTITY_TYPE_NUMBER:
					case Recipe.QUANTITY_TYPE_FLOAT:
						// A whole-number line added to a fractional total keeps the fractional
						// type but adds the rounded-up value.
						ingredientInfo.quantity+=(int)Math.ceil(recipe.aQuantityMin[j]*f);
						break;
					case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
					case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
						ingredientInfo.quantity+=(int)Math.ceil(recipe.aQuantityMin[j]*f);
						// A single value added to a range raises both ends by the same amount.
						ingredientInfo.quantityMax+=(int)Math.ceil(recipe.aQuantityMin[j]*f);
						break;
					default:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_NUMBER;
						ingredientInfo.quantity = (int)Math.ceil(recipe.aQuantityMin[j]*f);
					}
					if (recipeInfo.marks != null && recipeInfo.marks.has(ingredientId))
					{
						ingredientInfo.broughtQuantity+=(float)(int)Math.ceil(recipe.aQuantityMin[j]*f);
					}
					break;
				case Recipe.QUANTITY_TYPE_FLOAT:
					switch (ingredientInfo.qtyType)
					{
					case Recipe.QUANTITY_TYPE_NUMBER:
					case Recipe.QUANTITY_TYPE_FLOAT:
						// A fractional line promotes a whole-number total to fractional.
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_FLOAT;
						ingredientInfo.quantity+=recipe.aQuantityMin[j]*f;
						break;
					case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_RANGE_FLOAT;
						// fall through
					case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
						ingredientInfo.quantity+=recipe.aQuantityMin[j]*f;
						ingredientInfo.quantityMax+=recipe.aQuantityMin[j]*f;
						break;
					default:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_FLOAT;
						ingredientInfo.quantity = recipe.aQuantityMin[j]*f;
					}
					if (recipeInfo.marks != null && recipeInfo.marks.has(ingredientId))
					{
						ingredientInfo.broughtQuantity+=recipe.aQuantityMin[j]*f;
					}
					break;
				case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
					switch (ingredientInfo.qtyType)
					{
					case Recipe.QUANTITY_TYPE_NUMBER:
					case Recipe.QUANTITY_TYPE_FLOAT:
						// Converting a single total to a range starts both ends at the old total,
						// e.g. total 2 plus a line of 1-3 gives 3-5.
						ingredientInfo.qtyType = ingredientInfo.qtyType == Recipe.QUANTITY_TYPE_NUMBER ? Recipe.QUANTITY_TYPE_RANGE_NUMBER : Recipe.QUANTITY_TYPE_RANGE_FLOAT;
						ingredientInfo.quantityMax = ingredientInfo.quantity;
						ingredientInfo.quantity+=(int)Math.ceil(recipe.aQuantityMin[j]*f);
						ingredientInfo.quantityMax+=(int)Math.ceil(recipe.aQuantityMax[j]*f);
						break;
					case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
					case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
						ingredientInfo.quantity+=(int)Math.ceil(recipe.aQuantityMin[j]*f);
						ingredientInfo.quantityMax+=(int)Math.ceil(recipe.aQuantityMax[j]*f);
						break;
					default:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_RANGE_NUMBER;
						ingredientInfo.quantity =(int)Math.ceil(recipe.aQuantityMin[j]*f);
						ingredientInfo.quantityMax =(int)Math.ceil(recipe.aQuantityMax[j]*f);
					}
					if (recipeInfo.marks != null && recipeInfo.marks.has(ingredientId))
					{
						// For ranges, the brought amount counts only the minimum.
						ingredientInfo.broughtQuantity+=(float)(int)Math.ceil(recipe.aQuantityMin[j]*f);
					}
					break;
				case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
					switch (ingredientInfo.qtyType)
					{
					case Recipe.QUANTITY_TYPE_NUMBER:
					case Recipe.QUANTITY_TYPE_FLOAT:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_RANGE_FLOAT;
						ingredientInfo.quantityMax = ingredientInfo.quantity;
						ingredientInfo.quantity+=recipe.aQuantityMin[j]*f;
						ingredientInfo.quantityMax+=recipe.aQuantityMax[j]*f;
						break;
					case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_RANGE_FLOAT;
						// fall through
					case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
						ingredientInfo.quantity+=recipe.aQuantityMin[j]*f;
						ingredientInfo.quantityMax+=recipe.aQuantityMax[j]*f;
						break;
					default:
						ingredientInfo.qtyType = Recipe.QUANTITY_TYPE_RANGE_FLOAT;
						ingredientInfo.quantity = recipe.aQuantityMin[j]*f;
						ingredientInfo.quantityMax = recipe.aQuantityMax[j]*f;
					}
					if (recipeInfo.marks != null && recipeInfo.marks.has(ingredientId))
					{
						ingredientInfo.broughtQuantity+=recipe.aQuantityMin[j]*f;
					}
					break;
				}


				// Mark counts change only when recipes.add returns true, so they count recipes
				// rather than lines when a recipe lists the ingredient more than once.
				if (ingredientInfo.recipes.add(recipe.aId))
				{
					if (recipeInfo.marks != null && recipeInfo.marks.has(ingredientId))
					{
						ingredientInfo.markActiveCount++;
					}
					else
					{
						ingredientInfo.markInactiveCount++;
					}
				}
			}
		}

		// Refills the summary in TreeSet order, one entry per distinct ingredient id.
		sSummaryIngredientData.clear();
		for (Ingredient ingredient : ingredients)
		{
			sSummaryIngredientData.push(summaryIngredientMap.get(ingredient.getId()));
		}

		sFlags &= ~FLAG_DATA_DIRTY_MASK;
		// After removing missing recipes, the ordered list is reloaded and observers are told even
		// though no mutator ran.
		if (cleaned)
		{
			reloadRecipes();
			sObservable.notifyChanged();
		}
	}
}
