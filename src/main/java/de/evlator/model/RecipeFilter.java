/*
 * Holds the criteria of a recipe search (maximum preparation time, difficulty, maximum calories,
 * minimum rating, a set of category ids and keywords), where zero, null or an empty set means a
 * criterion is unset. Every setter that actually changes a value clears the cached search URL, so
 * getSearchRequestUrl rebuilds it only when needed. The filter is passed around as a Parcelable
 * whose first int is a bitmask telling which optional fields follow, and static helpers derive a
 * toolbar title and color from it.
 */
package de.evlator.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import de.evlator.data.Category;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.Difficulty;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonStringer;
import de.evlator.rezepte.ContextProvider;
import de.evlator.rezeptebase.R;
import de.evlator.util.Helper;
import de.evlator.util.IntSet;

public class RecipeFilter implements android.os.Parcelable, Cloneable {

	/**
	 * Bits of the parcel header, each marking one field written after it. Example: a preparation
	 * time of 30 plus keywords give 1 | 32 = 33, followed by the int 30 and then the keyword
	 * string.
	 */
	private static final int PARCEL_FLAG_PREPARATION_TIME = 1;
	private static final int PARCEL_FLAG_DIFFICULTY_ID = 2;
	private static final int PARCEL_FLAG_CALORIES_MAXIMUM = 4;
	private static final int PARCEL_FLAG_RATING_MINIMUM = 8;
	private static final int PARCEL_FLAG_CATEGORY_IDS = 16;
	private static final int PARCEL_FLAG_KEYWORDS = 32;

	private int preparationTimeMaximum;
	private int difficultyId;
	private int caloriesMaximum;
	private int ratingMinimum;
	private IntSet categoryIds;
	private String keywords;

	/**
	 * Cached search URL; null whenever a criterion has changed since it was last built.
	 */
	private String tmpSearchUrl;

	public RecipeFilter() {
	}

	private RecipeFilter(Parcel pSource) {
		super();

		// Fields are read in the same order writeToParcel writes them; absent ones keep their
		// default of zero or null.
		final int flags = pSource.readInt();

		if ((flags & PARCEL_FLAG_PREPARATION_TIME) != 0) preparationTimeMaximum = pSource.readInt();
		if ((flags & PARCEL_FLAG_DIFFICULTY_ID) != 0) difficultyId = pSource.readInt();
		if ((flags & PARCEL_FLAG_CALORIES_MAXIMUM) != 0) caloriesMaximum = pSource.readInt();
		if ((flags & PARCEL_FLAG_RATING_MINIMUM) != 0) ratingMinimum = pSource.readInt();

		if ((flags & PARCEL_FLAG_CATEGORY_IDS) != 0) {
			int aCount = pSource.readInt();

			// A count of zero leaves categoryIds null, which the other methods treat as no
			// categories.
			if (aCount > 0) {
				categoryIds = new IntSet(aCount);

				while (aCount-- > 0) {
					categoryIds.add(pSource.readInt());
				}
			}
		}

		if ((flags & PARCEL_FLAG_KEYWORDS) != 0) keywords = pSource.readString();
	}

	public static RecipeFilter createForCategory(int categoryId) {
		// Zero is not a category id, so no filter is created and callers get null.
		if (categoryId == 0) return null;

		final RecipeFilter recipeFilter = new RecipeFilter();

		recipeFilter.addCategory(categoryId);

		return recipeFilter;
	}

	public static RecipeFilter createForKeywords(String keywords) {
		final RecipeFilter recipeFilter = new RecipeFilter();

		recipeFilter.setKeywords(keywords);

		return recipeFilter;
	}

	/**
	 * Keywords take precedence; otherwise a single category gives its name with line breaks turned
	 * into spaces, or the generic selected-recipes title when the id is unknown; an empty filter
	 * gives the all-recipes title and anything else the selected-recipes title. A null filter
	 * falls back to defaultTitle, then to a plain recipes title.
	 */
	public static CharSequence getToolbarTitle(RecipeFilter recipeFilter, String defaultTitle) {
		if (recipeFilter != null) {
			if (recipeFilter.getKeywords() != null) {
				return recipeFilter.getKeywords();
			} else if (recipeFilter.getCategoryCount() == 1) {
				final Category category = recipeFilter.getCategory(0);

				if (category != null) {
					return category.getName().replace("\n", " ");
				} else {
					return "Ausgew\u00e4hlte Rezepte";
				}
			} else if (recipeFilter.isEmpty()) {
				return "Alle Rezepte";
			} else {
				return "Ausgew\u00e4hlte Rezepte";
			}
		} else if (defaultTitle != null) {
			return defaultTitle;
		} else {
			return "Rezepte";
		}
	}

	/**
	 * Only a filter with exactly one known category takes that category's color; every other case
	 * uses the default toolbar color resource.
	 */
	public static int getToolbarColor(RecipeFilter recipeFilter) {
		if (recipeFilter != null && recipeFilter.getCategoryCount() == 1) {
			Category category = recipeFilter.getCategory(0);
			if (category != null) {
				return category.getColor();
			}
		}
		return ContextProvider.getAnyContext().getResources().getColor(R.color.toolbarColorDefault);
	}

	@Override
	public RecipeFilter clone() {
		final RecipeFilter clone = new RecipeFilter();

		clone.preparationTimeMaximum = preparationTimeMaximum;
		clone.difficultyId = difficultyId;
		clone.caloriesMaximum = caloriesMaximum;
		clone.ratingMinimum = ratingMinimum;
		// The set is cloned so category changes on either copy don't reach the other; the cached
		// URL is copied because all criteria match.
		clone.categoryIds = categoryIds == null ? null : categoryIds.clone();
		clone.keywords = keywords;

		clone.tmpSearchUrl = tmpSearchUrl;

		return clone;
	}

	@Override
	public boolean equals(Object pObject) {
		if (pObject == this) return true;

		if (!(pObject instanceof RecipeFilter)) return false;

		final RecipeFilter filter = (RecipeFilter) pObject;

		// The cached URL is not compared, so filters with the same criteria are equal whether or
		// not either has built its URL.
		if (filter.preparationTimeMaximum != preparationTimeMaximum) return false;
		if (filter.difficultyId != difficultyId) return false;
		if (filter.caloriesMaximum != caloriesMaximum) return false;
		if (filter.ratingMinimum != ratingMinimum) return false;
		if (!TextUtils.equals(filter.keywords, keywords)) return false;
		if (!IntSet.equals(filter.categoryIds, categoryIds)) return false;

		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		int aFlags = 0x000;

		// Only positive limits and ratings and a non-zero difficulty are written, so a negative
		// value reads back as zero.
		if (preparationTimeMaximum > 0) aFlags |= PARCEL_FLAG_PREPARATION_TIME;
		if (difficultyId != 0) aFlags |= PARCEL_FLAG_DIFFICULTY_ID;
		if (caloriesMaximum > 0) aFlags |= PARCEL_FLAG_CALORIES_MAXIMUM;
		if (ratingMinimum > 0) aFlags |= PARCEL_FLAG_RATING_MINIMUM;
		if (categoryIds != null && categoryIds.size() > 0) aFlags |= PARCEL_FLAG_CATEGORY_IDS;
		if (keywords != null) aFlags |= PARCEL_FLAG_KEYWORDS;

		pDest.writeInt(aFlags);

		if ((aFlags & PARCEL_FLAG_PREPARATION_TIME) != 0) pDest.writeInt(preparationTimeMaximum);
		if ((aFlags & PARCEL_FLAG_DIFFICULTY_ID) != 0) pDest.writeInt(difficultyId);
		if ((aFlags & PARCEL_FLAG_CALORIES_MAXIMUM) != 0) pDest.writeInt(caloriesMaximum);
		if ((aFlags & PARCEL_FLAG_RATING_MINIMUM) != 0) pDest.writeInt(ratingMinimum);

		if ((aFlags & PARCEL_FLAG_CATEGORY_IDS) != 0) {
			int aCount = categoryIds.size();

			pDest.writeInt(aCount);

			// Ids are written from the last index down to the first, and the reader adds them to a
			// new set in that order.
			while (aCount-- > 0) {
				pDest.writeInt(categoryIds.get(aCount));
			}
		}

		if ((aFlags & PARCEL_FLAG_KEYWORDS) != 0) pDest.writeString(keywords);
	}

	public void clear() {
		preparationTimeMaximum = 0;
		difficultyId = 0;
		caloriesMaximum = 0;
		ratingMinimum = 0;
		// The set instance is kept and emptied rather than replaced with null.
		if (categoryIds != null) categoryIds.clear();
		keywords = null;

		tmpSearchUrl = null;
	}

	public int getPreparationTimeMaximum() {
		return preparationTimeMaximum;
	}

	public void setPreparationTimeMaximum(int preparationTimeMaximum) {
		// The cache is cleared only on a real change, so setting the same value keeps the built
		// URL.
		if (this.preparationTimeMaximum != preparationTimeMaximum) {
			this.preparationTimeMaximum = preparationTimeMaximum;

			clearCache();
		}
	}

	public int getDifficultyId() {
		return difficultyId;
	}

	public void setDifficultyId(int difficultyId) {
		if (this.difficultyId != difficultyId) {
			this.difficultyId = difficultyId;

			clearCache();
		}
	}

	/**
	 * Returns null both for an unset difficulty and for an id the database does not know.
	 */
	public String getDifficultyName() {
		if (difficultyId == 0) return null;
		else {
			final Difficulty difficulty = DatabaseHelper.getInstance().getDifficulty(difficultyId);

			return difficulty != null ? difficulty.getName() : null;
		}
	}

	public int getCaloriesMaximum() {
		return caloriesMaximum;
	}

	public void setCaloriesMaximum(int caloriesMaximum) {
		if (this.caloriesMaximum != caloriesMaximum) {
			this.caloriesMaximum = caloriesMaximum;

			clearCache();
		}
	}

	public int getRatingMinimum() {
		return ratingMinimum;
	}

	public void setRatingMinimum(int ratingMinimum) {
		if (this.ratingMinimum != ratingMinimum) {
			this.ratingMinimum = ratingMinimum;

			clearCache();
		}
	}

	public int getCategoryCount() {
		return categoryIds == null ? 0 : categoryIds.size();
	}

	/**
	 * index must be below getCategoryCount(); if no category was ever added, the set is null.
	 */
	public int getCategoryId(final int index) {
		return categoryIds.get(index);
	}

	public Category getCategory(int index) {
		return DatabaseHelper.getInstance().getCategory(categoryIds.get(index));
	}

	public String getCategoryName(int index) {
		final Category category = DatabaseHelper.getInstance().getCategory(categoryIds.get(index));

		return category == null ? null : category.getName();
	}

	public int[] getCategoryIds() {
		// Without categories the shared empty array from Helper is returned instead of a new one.
		if (categoryIds != null && categoryIds.size() > 0) return categoryIds.toArray();
		else return Helper.EMPTY_INT_ARRAY;
	}

	public boolean hasCategory(final int categoryId) {
		// Zero never counts as a category.
		return categoryId != 0 && categoryIds != null && categoryIds.has(categoryId);
	}

	public void addCategory(final int categoryId) {
		if (categoryId == 0) return;

		if (categoryIds == null) categoryIds = new IntSet();

		// The set is created on first use, and the cache is cleared only when add returns true.
		if (categoryIds.add(categoryId)) clearCache();
	}

	public void removeCategory(final int categoryId) {
		if (categoryId != 0 && categoryIds != null && categoryIds.remove(categoryId)) clearCache();
	}

	public void clearCategories() {
		if (categoryIds != null && categoryIds.size() > 0) {
			categoryIds.clear();

			clearCache();
		}
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		if (keywords != null) {
			// Runs of two or more spaces collapse to one before trimming, and a result under two
			// characters becomes null. Example: "  a  " becomes " a ", then "a", which is too
			// short and turns into null.
			keywords = keywords.replaceAll("  +", " ").trim();
			if (keywords.length() < 2) keywords = null;
		}

		// Comparing after normalising means input that differs only in spacing leaves the filter
		// and its cache unchanged.
		if (!TextUtils.equals(this.keywords, keywords)) {
			this.keywords = keywords;

			clearCache();
		}
	}

	public boolean isEmpty() {
		// Non-positive limits count as unset, matching what writeToParcel leaves out.
		return preparationTimeMaximum <= 0 && difficultyId == 0 && caloriesMaximum <= 0 && ratingMinimum <= 0
		       && keywords == null && (categoryIds == null || categoryIds.isEmpty());
	}

	/**
	 * True only when exactly one category and no other criterion is set.
	 */
	public boolean hasOnlyOneCategory() {
		return preparationTimeMaximum <= 0 && difficultyId == 0 && caloriesMaximum <= 0 && ratingMinimum <= 0
		       && keywords == null && categoryIds != null && categoryIds.size() == 1;
	}
	public boolean hasOnlyKeywords() {
		return preparationTimeMaximum <= 0 && difficultyId == 0 && caloriesMaximum <= 0 && ratingMinimum <= 0
		       && keywords != null && (categoryIds == null || categoryIds.isEmpty());
	}

	// ##################################################################
	// # Internal functions
	// ##################################################################

	private void clearCache() {
		// Called by every setter that changes a criterion; clear() resets the field itself.
		tmpSearchUrl = null;
	}

	// ##################################################################
	// # Server communication
	// ##################################################################

	public String getSearchRequestUrl(Context context) {
		// The cached URL lasts until a setter changes a criterion.
		if (tmpSearchUrl != null) return tmpSearchUrl;

		// Without keywords no URL is built, whatever other criteria are set.
		if (keywords == null) return null;

		final JsonStringer stringer = new JsonStringer(new StringBuilder());
		final String jsonData;

		try {
			// Each set criterion becomes one short key: di difficulty, du preparation time, k
			// calories, kw keywords, r rating, and rc an array of category ids in index order.
			// Example: keywords "pasta" with a minimum rating of 4 give an object with just kw and
			// r.
			stringer.beginObject();

			if (difficultyId != 0) stringer.name("di").value(difficultyId);
			if (preparationTimeMaximum > 0) stringer.name("du").value(preparationTimeMaximum);
			if (caloriesMaximum > 0) stringer.name("k").value(caloriesMaximum);
			if (keywords != null) stringer.name("kw").value(keywords);
			if (ratingMinimum > 0) stringer.name("r").value(ratingMinimum);

			if (categoryIds != null && categoryIds.size() > 0) {
				stringer.name("rc").beginArray();

				for (int i = 0; i < categoryIds.size(); i++) stringer.value(categoryIds.get(i));

				stringer.endArray();
			}

			stringer.endObject();

			jsonData = stringer.toString();
		} catch (Throwable e) {
			// Any failure while building the JSON is logged and yields null without caching, so
			// the next call tries again.
			Log.e("RecipeFilter", e.getMessage(), e);

			return null;
		}

		// The JSON text becomes the data query parameter on the search path joined to the base URL
		// from resources, and the result is cached for later calls.
		return tmpSearchUrl = HttpClientUtilsKt.uriJoin(context.getString(R.string.data_url_base), context.getString(R.string.data_uri_search))
				.buildUpon()
				.appendQueryParameter("data", jsonData)
				.toString();
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the private parcel constructor.
	 */
	public static final Parcelable.Creator<RecipeFilter> CREATOR = new Parcelable.Creator<RecipeFilter>() {
		@Override
		public RecipeFilter createFromParcel(Parcel pSource) {
			return new RecipeFilter(pSource);
		}

		@Override
		public RecipeFilter[] newArray(int pSize) {
			return new RecipeFilter[pSize];
		}
	};

	/**
	 * Callback for components told about a new or changed filter.
	 */
	public interface OnRecipeFilterChangedReceiver {
		void onRecipeFilterChanged(RecipeFilter recipeFilter);
	}
}
