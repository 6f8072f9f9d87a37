package de.evlator.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import de.evlator.httpx.HttpClient;
import de.evlator.model.RecipeFilter;
import de.evlator.util.DuplicateIntKeyIntMapList;
import de.evlator.util.Helper;
import de.evlator.util.IntArray;
import de.evlator.util.IntSet;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/** Hilfsklasse zum Verwalten der Datenbank.
 * 
 * Rezepte, Zutaten, Kategorien und Schwierigkeitsgrade werden über schwache Referenzen gecacht.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** Observer for monitoring changes in the personal ratings.
	 *
	 */
	public static interface Observer {

		/** Is called when something has changed in the personal ratings of all recipes.
		 *
		 */
		public void onPersonalRatingsChanged();
	}

	/** Observable of the personal ratings.
	 *
	 */
	public static class Observable extends android.database.Observable<Observer> {

		/**
		 * Private, so sObservablePersonalRatings is the only instance and every observer registers
		 * on that shared object.
		 */
		private Observable() {
		}

		/** @see Observer#onPersonalRatingsChanged()
		 *
		 */
		public void notifyChanged() {
			// Iterates while holding the observer list lock, from the last registered observer to
			// the first, and calls each one on the notifying thread. Walking backwards keeps the
			// indices valid if a callback unregisters itself from the same thread, which the
			// reentrant lock allows.
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; --i) {
					mObservers.get(i).onPersonalRatingsChanged();
				}
			}
		}

		/**
		 * Overridden to do nothing, so a call to unregisterAll leaves every registered observer in
		 * place; observers have to unregister one by one.
		 */
		@Override
		public void unregisterAll() {
			// do nothing
		}
	}

	/** Observable for changes in the personal ratings for all recipes.
	 *
	 */
	public static final Observable sObservablePersonalRatings = new Observable();

	/**
	 * Shared instance, set by getInstance(Context) and read by every static accessor;
	 * getInstance() throws while it is null, and the static methods getRecipe and cleanupZombies
	 * return early.
	 */
	private static DatabaseHelper sInstance;

	/** Versionsnummer der Datenbank.
	 * 
	 */
	private final static int DATABASE_VERSION = 3;

	// Tabellen ////////////////////////////////////////////////////////////////
	static final String FAVORITE_TABLE = "`favorite`";
	/**
	 * One row per recipe on the shopping list, keyed by recipe id, with its count in the column
	 * named by SHOPPING_LIST_KEY_COUNT.
	 */
	static final String SHOPPING_LIST_TABLE = "`shopping_list`";
	/**
	 * Single ingredients noted for a recipe as (recipe id, ingredient id) pairs; setShoppingList
	 * and removeShoppingList clear these rows for their recipe.
	 */
	static final String SHOPPING_LIST_INGREDIENT_TABLE = "`shopping_list_ingredient`";
	static final String SHOPPING_LIST_INGREDIENT_TABLE_RECIPE_KEY_IDX = "`shopping_list_ingredient_idx_recipe_id`";
	static final String SHOPPING_LIST_KEY_COUNT = "`count`";
	static final String RATING_TABLE = "`rating`";
	static final String RATING_KEY_RATING = "`rating`";
	static final String SEARCH_HISTORY_TABLE = "`search_history`";
	static final String SEARCH_HISTORY_KEY_ID = "`search_history_id`";
	static final String SEARCH_HISTORY_KEY_KEYWORDS = "`keywords`";
	static final String SEARCH_HISTORY_KEY_KEYWORDS_NORMALIZED = "`keywords_normalized`";
	static final String SEARCH_HISTORY_KEY_TIME = "`time`";
	static final String SEARCH_KEYWORDS_TABLE = "`search_keywords`";
	static final String SEARCH_KEYWORDS_KEY_KEYWORDS = "`keywords`";
	static final String SEARCH_KEYWORDS_KEY_KEYWORDS_NORMALIZED = "`keywords_normalized`";
	static final String SEARCH_KEYWORDS_KEY_ORDER = "`order`";
	static final String REQUEST_TABLE = "`request`";
	static final String REQUEST_KEY_ID = "`request_id`";
	static final String REQUEST_KEY_URL = "`url`";
	static final String REQUEST_KEY_TIME = "`time`";
	static final String REQUEST_RECIPE_TABLE = "`request_recipe`";
	/**
	 * Position of a recipe id inside the list stored for one request; getRequestRecipeIds sorts by
	 * it to restore the stored order.
	 */
	static final String REQUEST_RECIPE_KEY_ORDER = "`order`";
	static final String DIFFICULTY_TABLE = "`difficultyId`";
	static final String DIFFICULTY_KEY_ID = "`difficulty_id`";
	static final String DIFFICULTY_KEY_NAME = "`name`";
	static final String DIFFICULTY_KEY_SHORT_NAME = "`shortName`";
	static final String DIFFICULTY_KEY_ORDER = "`order`";
	static final String RECIPE_TABLE = "`recipe`";
	static final String RECIPE_KEY_ID = "`recipe_id`";
	static final String RECIPE_KEY_NAME = "`name`";
	static final String RECIPE_KEY_NAME_ORDER = "`nameOrder`";
	static final String RECIPE_KEY_DESCRIPTION = "`description`";
	static final String RECIPE_KEY_CALORIES = "`calories`";
	static final String RECIPE_KEY_FAT = "`fat`";
	static final String RECIPE_KEY_PROTEIN = "`protein`";
	static final String RECIPE_KEY_CARBOHYDRATES = "`carbohydrates`";
	static final String RECIPE_KEY_DURATION = "`duration`";
	static final String RECIPE_KEY_RATING = "`rating`";
	static final String RECIPE_KEY_RATING_COUNT = "`rating_count`";
	static final String RECIPE_KEY_SCORE = "`score`";
	static final String RECIPE_KEY_PORTION_UNIT = "`portion_unit`";
	static final String RECIPE_KEY_PORTION_COUNT = "`portion_count`";
	static final String RECIPE_KEY_IMAGE_COUNT = "`images`";
	static final String RECIPE_KEY_MEDIA_ID = "`media_id`";
	static final String RECIPE_KEY_MEDIA_PERSON_NAME = "`person_name`";
	static final String RECIPE_KEY_MEDIA_APP_NAME = "`app_name`";
	static final String RECIPE_KEY_MEDIA_BASE_URL = "`base_url`";
	static final String RECIPE_KEY_MEDIA_PARTNER_ID = "`partner_id`";
	static final String INGREDIENT_TABLE = "`ingredient`";
	static final String INGREDIENT_KEY_ID = "`ingredient_id`";
	static final String INGREDIENT_KEY_NAME = "`name`";
	static final String INGREDIENT_KEY_UNIT = "`unit`";
	static final String INGREDIENT_KEY_ORDER = "`nameOrder`";
	static final String RECIPE_INGREDIENT_TABLE = "`recipe_ingredient`";
	static final String RECIPE_INGREDIENT_TABLE_RECIPE_KEY_IDX = "`recipe_ingredient_idx_recipe_id`";
	static final String RECIPE_INGREDIENT_KEY_TYPE = "`type`";
	static final String RECIPE_INGREDIENT_KEY_MIN = "`min`";
	static final String RECIPE_INGREDIENT_KEY_MAX = "`max`";
	static final String RECIPE_INGREDIENT_KEY_TEXT = "`text`";
	/**
	 * Zero-based position of an ingredient within its recipe; fillRecipeIngredients sorts by it,
	 * and cleanupZombies renumbers it back to 0..n-1 after it removes rows.
	 */
	static final String RECIPE_INGREDIENT_KEY_ORDER = "`order`";
	static final String RECIPE_INGREDIENT_GROUP_TABLE = "`recipe_ingredient_group`";
	static final String RECIPE_INGREDIENT_GROUP_TABLE_RECIPE_KEY_IDX = "`recipe_ingredient_group_idx_recipe_id`";
	/**
	 * Holds the ingredient position at which a named group starts, not a running group number:
	 * cleanupZombies compares it with ingredient positions and deletes groups at or past the
	 * ingredient count.
	 */
	static final String RECIPE_INGREDIENT_GROUP_ORDER = "`order`";
	static final String RECIPE_INGREDIENT_GROUP_KEY_NAME = "`name`";
	static final String RECIPE_PREPARATION_TABLE = "`recipe_preparation`";
	static final String RECIPE_PREPARATION_TABLE_RECIPE_KEY_IDX = "`recipe_preparation_idx_recipe_id`";
	static final String RECIPE_PREPARATION_KEY_TEXT = "`text`";
	static final String RECIPE_PREPARATION_KEY_ORDER = "`order`";
	static final String CATEGORY_TABLE = "`category`";
	static final String CATEGORY_KEY_ID = "`category_id`";
	static final String CATEGORY_KEY_NAME = "`name`";
	static final String CATEGORY_KEY_ICON = "`icon`";
	static final String CATEGORY_KEY_COLOR = "`color`";
	static final String CATEGORY_KEY_ORDER = "`order`";
	static final String RECIPE_CATEGORY_TABLE = "`recipe_category`";

	// Spalten /////////////////////////////////////////////////////////////////
	static final String[] COUNT_STAR_COLUMS = new String[]{"COUNT(*)"};
	/**
	 * Read by index 0 to 2 in getDifficulty and getAllDifficulties; the order column is used only
	 * for sorting and is not selected.
	 */
	static final String[] DIFFICULTY_COLUMNS = new String[]{DIFFICULTY_KEY_ID, DIFFICULTY_KEY_NAME, DIFFICULTY_KEY_SHORT_NAME};
	static final String[] DIFFICULTY_COLUMNS_ID = new String[]{DIFFICULTY_KEY_ID};
	static final String[] RECIPE_COLUMNS_ID = new String[]{RECIPE_KEY_ID};
	/**
	 * Column order matters: getRecipe reads these by index 0 to 18, so inserting or moving an
	 * entry here shifts every cursor.getX(index) call there.
	 */
	static final String[] RECIPE_COLUMNS = new String[]{RECIPE_KEY_ID, RECIPE_KEY_NAME, RECIPE_KEY_DESCRIPTION, RECIPE_KEY_CALORIES, RECIPE_KEY_FAT, RECIPE_KEY_PROTEIN, RECIPE_KEY_CARBOHYDRATES, RECIPE_KEY_DURATION, RECIPE_KEY_RATING, RECIPE_KEY_RATING_COUNT, RECIPE_KEY_IMAGE_COUNT, RECIPE_KEY_PORTION_UNIT, RECIPE_KEY_PORTION_COUNT, DIFFICULTY_KEY_ID, RECIPE_KEY_MEDIA_ID, RECIPE_KEY_MEDIA_PERSON_NAME, RECIPE_KEY_MEDIA_APP_NAME, RECIPE_KEY_MEDIA_BASE_URL, RECIPE_KEY_MEDIA_PARTNER_ID};
	static final String[] INGREDIENT_COLUMNS_ID = new String[]{INGREDIENT_KEY_ID};
	/**
	 * Read by index 0 to 3 in getIngredient and in the reload step of fillRecipeIngredients.
	 */
	static final String[] INGREDIENT_COLUMNS = new String[]{INGREDIENT_KEY_ID, INGREDIENT_KEY_NAME, INGREDIENT_KEY_UNIT, INGREDIENT_KEY_ORDER};
	/**
	 * Index 0 is the ingredient id, 1 the quantity type, 2 and 3 the minimum and maximum, 4 the
	 * text, matching the switch in fillRecipeIngredients.
	 */
	static final String[] RECIPE_INGREDIENT_COLUMNS = new String[]{INGREDIENT_KEY_ID, RECIPE_INGREDIENT_KEY_TYPE, RECIPE_INGREDIENT_KEY_MIN, RECIPE_INGREDIENT_KEY_MAX, RECIPE_INGREDIENT_KEY_TEXT};
	static final String[] RECIPE_PREPARATION_COLUMNS = new String[]{RECIPE_PREPARATION_KEY_TEXT};
	static final String[] CATEGORY_COLUMNS_ID = new String[]{CATEGORY_KEY_ID};
	/**
	 * Read by index 0 to 3 in getCategory and getAllCategories; the order column is used only for
	 * sorting.
	 */
	static final String[] CATEGORY_COLUMNS = new String[]{CATEGORY_KEY_ID, CATEGORY_KEY_NAME, CATEGORY_KEY_ICON, CATEGORY_KEY_COLOR};
	static final String[] REQUEST_COLUMNS_ID = new String[]{REQUEST_KEY_ID};
	static final String[] FAVORITE_COLUMNS = new String[]{RECIPE_KEY_ID};
	static final String[] RATING_COLUMNS = new String[]{RECIPE_KEY_ID, RATING_KEY_RATING};

	/**
	 * Matches any character outside 7-bit ASCII. After NFKD decomposition these are mostly
	 * combining marks split off from accented letters, but characters with no ASCII base letter
	 * are removed entirely as well.
	 */
	private static Pattern NORMALIZER_PATTERN = Pattern.compile("[^\\p{ASCII}]");

	// Caches //////////////////////////////////////////////////////////////////
	private final SparseArray<WeakReference<Category>> sCategoryMap = new SparseArray<WeakReference<Category>>();
	/**
	 * Each id cache maps an id to a weak reference. An entry whose referent was collected is
	 * removed by the next lookup that finds it, and each map is guarded by synchronizing on the
	 * map itself.
	 */
	private final SparseArray<WeakReference<Recipe>> sRecipeMap = new SparseArray<WeakReference<Recipe>>();
	private final SparseArray<WeakReference<Ingredient>> sIngredientMap = new SparseArray<WeakReference<Ingredient>>();
	private final SparseArray<WeakReference<Difficulty>> sDifficultyMap = new SparseArray<WeakReference<Difficulty>>();
	/**
	 * Keyed by URL string with weak keys, so an entry can vanish once no other reference to that
	 * exact String object remains; values are recipe id arrays from getRequestRecipeIds or
	 * putRequestRecipeIds.
	 */
	private final WeakHashMap<String, int[]> sRequestMap = new WeakHashMap<String, int[]>();

	/** Konstruktor. Sorgt dafür, dass der Hilfsklasse die entsprechende Datenbankdatei namens 'recipes'
	 *  zugewiesen wird.
	 * 
	 * @param context
	 *            Kontext
	 */
	private DatabaseHelper(final Context context) {
		// Binds the helper to the database file named recipes at DATABASE_VERSION; on first open,
		// the framework calls onCreate, onUpgrade or onDowngrade depending on the version stored
		// in the file.
		super(context, "recipes", null, DATABASE_VERSION);
	}

	/** Liefert die aktuelle Instanz dieses Singletons zurück.
	 * 
	 * @return Instanz
	 * @throws IllegalStateException
	 *             Falls noch keine Instanz erzeugt wurde. Mittels {@link #getInstance(Context)}
	 *             wird die Instanz erzeugt und zurückgeliefert.
	 */
	public static DatabaseHelper getInstance() {
		// Unlike getInstance(Context), this accessor never creates the helper; the second null
		// check under the class lock only decides whether to throw.
		if (sInstance == null) {
			synchronized (DatabaseHelper.class) {
				if (sInstance == null) {
					throw new IllegalStateException();
				}
			}
		}
		return sInstance;
	}

	/** Liefert die aktuelle Instanz dieses Singletons zurück oder erzeugt diese.
	 * 
	 * @param context
	 *            Kontext zum Erzeugen einer neuen Instanz
	 * @return Instanz
	 */
	public static DatabaseHelper getInstance(final Context context) {
		// Creation is double-checked under the class lock. The application context is passed so
		// the helper does not keep a shorter-lived context, such as an Activity, reachable.
		if (sInstance == null) {
			synchronized (DatabaseHelper.class) {
				if (sInstance == null) {
					sInstance = new DatabaseHelper(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	/** Zerlegt einen gegebenen String per NFKD-Normalisierung und entfernt via {@link #NORMALIZER_PATTERN}
	 *  alle Nicht-ASCII-Zeichen.
	 *
	 * @param string
	 *            String
	 * @return String
	 */
	static String normalizeKeywords(String string) {
		// Example: "Crème brûlée" decomposes into base letters plus combining accents, which the
		// pattern strips, giving "Creme brulee". Stored normalized keywords and search prefixes
		// both pass through here, so suggestion matching ignores accents.
		return NORMALIZER_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFKD)).replaceAll("");
	}

	/** Liefert das Rezept ohne weitere Angaben mit der festgelegten {@link Recipe#getId()}.
	 *
	 * @param id
	 *            Rezept ID
	 * @return Rezept; Null falls dieses Rezept in der Datenbank nicht existiert
	 */
	public static Recipe getRecipe(final int id) {
		// Id 0 means no recipe and returns null without any lookup; a helper that was never
		// created also yields null instead of throwing.
		if (id == 0) {
			return null;
		}
		if (sInstance == null) {
			synchronized (DatabaseHelper.class) {
				if (sInstance == null) {
					return null;
				}
			}
		}

		final DatabaseHelper me = sInstance;
		Recipe recipe = null;
		// Prüfen ob sich dieses bereits im Cache befindet.
		synchronized (me.sRecipeMap) {
			// A cache hit whose weak referent was already collected is removed here, and the
			// recipe is then reloaded from the database below.
			final int idx = me.sRecipeMap.indexOfKey(id);
			if (idx >= 0) {
				recipe = me.sRecipeMap.valueAt(idx).get();
				if (recipe != null) {
					return recipe;
				} else {
					me.sRecipeMap.removeAt(idx);
				}
			}
		}

		// Cursor zum Handling der Daten initialisieren.
		Cursor cursor = me.getReadableDatabase().query(RECIPE_TABLE, RECIPE_COLUMNS, RECIPE_KEY_ID + "=" + Integer.toString(id), null, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				// Rezept aus diesem Datensatz neu erzeugen.
				final Recipe.Builder builder = new Recipe.Builder();
				// Each index follows RECIPE_COLUMNS; the name order and score columns are not read
				// into the built recipe.
				builder.id(cursor.getInt(0));
				builder.name(cursor.getString(1));
				builder.description(cursor.getString(2));
				builder.calories(cursor.getInt(3));
				builder.fat(cursor.getInt(4));
				builder.protein(cursor.getInt(5));
				builder.carbohydrates(cursor.getInt(6));
				builder.duration(cursor.getInt(7));
				builder.rating(cursor.getInt(8));
				builder.ratingCount(cursor.getInt(9));
				builder.imageCount(cursor.getInt(10));
				builder.portionUnit(cursor.getString(11));
				builder.portionCount(cursor.getInt(12));
				builder.difficultyId(cursor.getInt(13));
				builder.mediaId(cursor.getString(14));
				builder.mediaPersonName(cursor.getString(15));
				builder.mediaAppName(cursor.getString(16));
				builder.mediaBaseUrl(cursor.getString(17));
				builder.mediaPartnerId(cursor.getString(18));
				recipe = builder.build();
			}
		} finally {
			cursor.close();
		}
		// Only the base record is cached here; ingredients, groups and preparation steps are
		// attached later by the fill methods.
		if (recipe != null) {
			// Rezept muss gecacht werden.
			synchronized (me.sRecipeMap) {
				me.sRecipeMap.put(id, new WeakReference<Recipe>(recipe));
			}
		}
		return recipe;
	}

	/** Bereinigt verwaiste Daten in der Datenbank.
	 */
	static void cleanupZombies() {
		// Returns without doing anything if no helper has been created yet.
		if (sInstance == null) {
			synchronized (DatabaseHelper.class) {
				if (sInstance == null) {
					return;
				}
			}
		}
		final DatabaseHelper me = sInstance;
		boolean ingredientZombies;
		boolean shoppingListZombies;
		boolean recipeIngredientZombies;
		// The three checks run on the readable handle before any write, so when nothing is
		// orphaned no writable handle is requested and no transaction is opened.
		final SQLiteDatabase readableDatabase = me.getReadableDatabase();
		Cursor cursor;

		// Prüfen ob Zutateneinträge konsistent sind.
		cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + SHOPPING_LIST_INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " NOT IN (SELECT " + INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " FROM " + INGREDIENT_TABLE + ")", null);
		try {
			cursor.moveToNext();
			ingredientZombies = cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}

		// Prüfen ob Einkaufslisteeinträge konsistent sind.
		cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM " + SHOPPING_LIST_TABLE + " WHERE " + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + " NOT IN (SELECT " + RECIPE_TABLE + "." + RECIPE_KEY_ID + " FROM " + RECIPE_TABLE + ")", null);
		try {
			cursor.moveToNext();
			shoppingListZombies = cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}

		// Prüfen ob Rezepteinträge konsistent sind.
		cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM " + RECIPE_INGREDIENT_TABLE + " WHERE " + RECIPE_INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " NOT IN (SELECT " + INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " FROM " + INGREDIENT_TABLE + ")", null);
		try {
			cursor.moveToNext();
			recipeIngredientZombies = cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}

		if (!ingredientZombies && !shoppingListZombies && !recipeIngredientZombies) {
			// => Keine zu bereinigenden Daten.
			return;
		}

		// Every repair shares one transaction, so an exception in any step rolls back all
		// deletions and renumbering done so far.
		final SQLiteDatabase db = me.getWritableDatabase();
		db.beginTransaction();
		try {
			if (recipeIngredientZombies) {
				// Per recipe, keys holds the group start positions as they become after removals
				// and vals the original positions, index-aligned; both are cleared after each
				// recipe.
				final IntArray keys = new IntArray();
				final IntArray vals = new IntArray();
				// Statements are compiled once for the whole run and only rebound per row; the
				// finally block below closes them together with the outer cursor.
				SQLiteStatement deleteIngredient = db.compileStatement("DELETE FROM " + RECIPE_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=? AND " + RECIPE_INGREDIENT_KEY_ORDER + "=?");
				SQLiteStatement updateIngredient = db.compileStatement("UPDATE " + RECIPE_INGREDIENT_TABLE + " SET " + RECIPE_INGREDIENT_KEY_ORDER + "=? WHERE " + RECIPE_KEY_ID + "= ? AND " + RECIPE_INGREDIENT_KEY_ORDER + "=?");
				SQLiteStatement updateGroup = db.compileStatement("UPDATE " + RECIPE_INGREDIENT_GROUP_TABLE + " SET " + RECIPE_INGREDIENT_GROUP_ORDER + "=? WHERE " + RECIPE_KEY_ID + "=? AND " + RECIPE_INGREDIENT_GROUP_ORDER + "=?");
				SQLiteStatement deleteGroup = db.compileStatement("DELETE FROM " + RECIPE_INGREDIENT_GROUP_TABLE + " WHERE " + RECIPE_KEY_ID + "=? AND " + RECIPE_INGREDIENT_GROUP_ORDER + "=?");
				SQLiteStatement deleteGroups = db.compileStatement("DELETE FROM " + RECIPE_INGREDIENT_GROUP_TABLE + " WHERE " + RECIPE_KEY_ID + "=? AND " + RECIPE_INGREDIENT_GROUP_ORDER + ">=?");
				// Each recipe id with at least one orphaned ingredient row is repaired in turn.
				cursor = db.rawQuery(" SELECT DISTINCT " + RECIPE_INGREDIENT_TABLE + "." + RECIPE_KEY_ID + " FROM " + RECIPE_INGREDIENT_TABLE + " WHERE " + RECIPE_INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " NOT IN (SELECT " + INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " FROM " + INGREDIENT_TABLE + ")", null);
				try {
					while (cursor.moveToNext()) {
						// Rezept wo zumindest eine Zutat ausgetragen worden ist.
						final int recipeId = cursor.getInt(0);

						// Zuerst sicherstellen, dass die Gruppeneinträge korrekt sind.
						Cursor cursor2 = db.rawQuery("SELECT " + RECIPE_INGREDIENT_GROUP_ORDER + " FROM " + RECIPE_INGREDIENT_GROUP_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId + " ORDER BY " + RECIPE_INGREDIENT_GROUP_ORDER + " ASC", null);
						try {
							while (cursor2.moveToNext()) {
								final int ix = cursor2.getInt(0);
								keys.push(ix);
								// Pushes the same value just added to keys, recording the original
								// position for the later comparison and for the WHERE clauses.
								vals.push(keys.get(keys.size() - 1));
							}
						} finally {
							cursor2.close();
						}

						// Nun alle Zutateneinträge entfernen, welche nicht auf eine Zutat verweisen.
						cursor2 = db.rawQuery("SELECT " + RECIPE_INGREDIENT_TABLE + "." + RECIPE_INGREDIENT_KEY_ORDER + " FROM " + RECIPE_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId + " AND " + RECIPE_INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " NOT IN (SELECT " + INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " FROM " + INGREDIENT_TABLE + ") ORDER BY " + RECIPE_INGREDIENT_TABLE + "." + RECIPE_INGREDIENT_KEY_ORDER + " DESC ", null);
						try {
							// The recipe id stays bound for every execute of this statement within
							// the current recipe.
							deleteIngredient.bindLong(1, recipeId);
							while (cursor2.moveToNext()) {
								final int ix = cursor2.getInt(0);
								deleteIngredient.bindLong(2, ix);
								deleteIngredient.execute();

								// Nun die Gruppenreferenzen gegebenenfalls anpassen.
								int groupIdx = keys.size() - 1;
								for (; groupIdx >= 0; --groupIdx) {
									// Gruppen hinter der entfernten Zutat rücken um eine Position nach vorne.
									final int idx = keys.get(groupIdx);
									if (idx <= ix) {
										break;
									} else {
										keys.set(groupIdx, idx - 1);
									}
								}
							}
							// Nun werden die neuen Gruppenreferenzen ermittelt und auch in dieser abgespeichert.
							updateGroup.bindLong(2, recipeId);
							final int size = keys.size();
							// Continuing the example, keys 0, 3, 3 against vals 0, 3, 5: group 1
							// now starts where group 2 does, so it is empty and its row at
							// original position 3 is deleted; group 2 is then updated from 5 to 3.
							// The ascending loop deletes old row 3 before any row is moved to 3,
							// so the delete cannot hit the moved group.
							for (int ix = 0; ix < size; ++ix) {
								if (ix + 1 < size && keys.get(ix) == keys.get(ix + 1)) {
									// Diese Gruppe wird nicht mehr benötigt und daher entfernt.
									deleteGroup.bindLong(1, recipeId);
									deleteGroup.bindLong(2, vals.get(ix));
									deleteGroup.execute();
								} else if (keys.get(ix) != vals.get(ix)) {
									// Diese Gruppe muss aufgrund neuer Zutatenreferenzen geändert werden.
									updateGroup.bindLong(1, keys.get(ix));
									updateGroup.bindLong(3, vals.get(ix));
									updateGroup.execute();
								}
							}
						} finally {
							cursor2.close();
						}

						// Es muss jetzt die Zutatenmenge neu durchnummeriert werden.
						int ingredientCount;
						// Remaining rows are renumbered 0..n-1 following their old order, and only
						// rows whose position changed are updated. In ascending order, each new
						// position is no larger than the old one.
						cursor2 = db.rawQuery("SELECT " + RECIPE_INGREDIENT_KEY_ORDER + " FROM " + RECIPE_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId + " ORDER BY " + RECIPE_INGREDIENT_KEY_ORDER + "ASC", null);
						try {
							updateIngredient.bindLong(2, recipeId);
							// ingredientCount is the number of surviving rows, which is also the
							// first position past the last ingredient.
							ingredientCount = cursor2.getCount();
							int ix = 0;
							while (cursor2.moveToNext()) {
								final int oldOrder = cursor2.getInt(0);
								if (oldOrder != ix) {
									updateIngredient.bindLong(1, ix);
									updateIngredient.bindLong(3, oldOrder);
									updateIngredient.execute();
								}
								++ix;
							}
						} finally {
							cursor2.close();
						}

						// Überzählige Gruppeneinträge entfernen.
						deleteGroups.bindLong(1, recipeId);
						deleteGroups.bindLong(2, ingredientCount);
						deleteGroups.execute();

						keys.clear();
						vals.clear();
					}
				} finally {
					cursor.close();
					deleteIngredient.close();
					updateIngredient.close();
					updateGroup.close();
					deleteGroup.close();
					deleteGroups.close();
				}
			}

			// The shopping-list cleanups run after the recipe repair but still inside the same
			// transaction.
			if (ingredientZombies) {
				// Verwaiste Zutateneinträge in der Einkaufsliste entfernen.
				db.execSQL("DELETE FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + SHOPPING_LIST_INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " NOT IN (SELECT " + INGREDIENT_TABLE + "." + INGREDIENT_KEY_ID + " FROM " + INGREDIENT_TABLE + ")");
			}

			if (shoppingListZombies) {
				// Verwaiste Einkaufslisteneinträge entfernen.
				db.execSQL("DELETE FROM " + SHOPPING_LIST_TABLE + " WHERE " + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + " NOT IN (SELECT " + RECIPE_TABLE + "." + RECIPE_KEY_ID + " FROM " + RECIPE_TABLE + ")");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Left empty: no connection settings are applied before the schema is created or opened.
	 */
	@Override
	public void onConfigure(final SQLiteDatabase db) {
	}

	/**
	 * Left empty: no work runs each time the database is opened.
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
	}

	/**
	 * Builds the schema at the current version. Order columns hold zero-based positions, and
	 * ingredient group rows store ingredient positions rather than ids. The recipe ingredient,
	 * group, preparation and shopping-list ingredient tables get an index on recipe id because
	 * they are queried per recipe.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Relevant für die Suchvorschläge.
		db.execSQL("CREATE TABLE " + SEARCH_HISTORY_TABLE + " (" + SEARCH_HISTORY_KEY_ID + " INTEGER PRIMARY KEY, " + SEARCH_HISTORY_KEY_KEYWORDS + " TEXT UNIQUE NOT NULL, " + SEARCH_HISTORY_KEY_KEYWORDS_NORMALIZED + " TEXT NOT NULL, " + SEARCH_HISTORY_KEY_TIME + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + SEARCH_KEYWORDS_TABLE + " (" + SEARCH_KEYWORDS_KEY_KEYWORDS + " TEXT NOT NULL, " + SEARCH_KEYWORDS_KEY_KEYWORDS_NORMALIZED + " TEXT NOT NULL, " + SEARCH_KEYWORDS_KEY_ORDER + " INTEGER NOT NULL)");

		// Speichern, welche Rezepte (IDs) eine Liste (URL) zuletzt geliefert hat.
		db.execSQL("CREATE TABLE " + REQUEST_TABLE + " (" + REQUEST_KEY_ID + " INTEGER PRIMARY KEY, " + REQUEST_KEY_URL + " TEXT NOT NULL, " + REQUEST_KEY_TIME + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + REQUEST_RECIPE_TABLE + " (" + REQUEST_KEY_ID + " INTEGER NOT NULL, " + RECIPE_KEY_ID + " INTEGER NOT NULL, " + REQUEST_RECIPE_KEY_ORDER + " INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE " + DIFFICULTY_TABLE + " (" + DIFFICULTY_KEY_ID + " INTEGER PRIMARY KEY, " + DIFFICULTY_KEY_NAME + " TEXT, " + DIFFICULTY_KEY_SHORT_NAME + " TEXT, " + DIFFICULTY_KEY_ORDER + " INTEGER NOT NULL)");
		// Reads must stay in step with RECIPE_COLUMNS. Name order and score are used only for
		// sorting, and the score is written by updatePersonalRecipeRating.
		db.execSQL("CREATE TABLE " + RECIPE_TABLE + " (" + RECIPE_KEY_ID + " INTEGER PRIMARY KEY, " + RECIPE_KEY_NAME + " TEXT, " + RECIPE_KEY_DESCRIPTION + " TEXT, " + RECIPE_KEY_CALORIES + " INTEGER NOT NULL, " + RECIPE_KEY_FAT + " INTEGER NOT NULL, " + RECIPE_KEY_PROTEIN + " INTEGER NOT NULL, " + RECIPE_KEY_CARBOHYDRATES + " INTEGER NOT NULL, " + RECIPE_KEY_DURATION + " INTEGER NOT NULL, " + RECIPE_KEY_RATING + " INTEGER NOT NULL, " + RECIPE_KEY_RATING_COUNT + " INTEGER NOT NULL, " + RECIPE_KEY_IMAGE_COUNT + " INTEGER NOT NULL, " + RECIPE_KEY_PORTION_UNIT + " TEXT, " + RECIPE_KEY_PORTION_COUNT + " INTEGER NOT NULL, " + DIFFICULTY_KEY_ID + " INTEGER NOT NULL, " + RECIPE_KEY_NAME_ORDER + " INTEGER NOT NULL, " + RECIPE_KEY_SCORE + " INTEGER NOT NULL, " + RECIPE_KEY_MEDIA_ID + " TEXT, " + RECIPE_KEY_MEDIA_PERSON_NAME + " TEXT, " + RECIPE_KEY_MEDIA_APP_NAME + " TEXT, " + RECIPE_KEY_MEDIA_BASE_URL + " TEXT, " + RECIPE_KEY_MEDIA_PARTNER_ID + " TEXT " + ")");
		db.execSQL("CREATE TABLE " + INGREDIENT_TABLE + " (" + INGREDIENT_KEY_ID + " INTEGER PRIMARY KEY, " + INGREDIENT_KEY_NAME + " TEXT, " + INGREDIENT_KEY_UNIT + " TEXT, " + INGREDIENT_KEY_ORDER + " INTEGER NOT NULL)");
		// min and max are REAL, but integer quantity types are read back with getInt in
		// fillRecipeIngredients.
		db.execSQL("CREATE TABLE " + RECIPE_INGREDIENT_TABLE + " (" + RECIPE_KEY_ID + " INTEGER NOT NULL, " + INGREDIENT_KEY_ID + " INTEGER NOT NULL, " + RECIPE_INGREDIENT_KEY_TYPE + " INTEGER NOT NULL, " + RECIPE_INGREDIENT_KEY_MIN + " REAL, " + RECIPE_INGREDIENT_KEY_MAX + " REAL, " + RECIPE_INGREDIENT_KEY_TEXT + " TEXT, " + RECIPE_INGREDIENT_KEY_ORDER + " INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX " + RECIPE_INGREDIENT_TABLE_RECIPE_KEY_IDX + " ON " + RECIPE_INGREDIENT_TABLE + " (" + RECIPE_KEY_ID + ")");
		db.execSQL("CREATE TABLE " + RECIPE_INGREDIENT_GROUP_TABLE + " (" + RECIPE_KEY_ID + " INTEGER NOT NULL, " + RECIPE_INGREDIENT_GROUP_KEY_NAME + " TEXT, " + RECIPE_INGREDIENT_GROUP_ORDER + " INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX " + RECIPE_INGREDIENT_GROUP_TABLE_RECIPE_KEY_IDX + " ON " + RECIPE_INGREDIENT_GROUP_TABLE + " (" + RECIPE_KEY_ID + ")");
		db.execSQL("CREATE TABLE " + RECIPE_PREPARATION_TABLE + " (" + RECIPE_KEY_ID + " INTEGER NOT NULL, " + RECIPE_PREPARATION_KEY_TEXT + " TEXT NOT NULL, " + RECIPE_PREPARATION_KEY_ORDER + " INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX " + RECIPE_PREPARATION_TABLE_RECIPE_KEY_IDX + " ON " + RECIPE_PREPARATION_TABLE + " (" + RECIPE_KEY_ID + ")");
		db.execSQL("CREATE TABLE " + CATEGORY_TABLE + " (" + CATEGORY_KEY_ID + " INTEGER PRIMARY KEY, " + CATEGORY_KEY_NAME + " TEXT, " + CATEGORY_KEY_ICON + " TEXT, " + CATEGORY_KEY_COLOR + " INTEGER NOT NULL, " + CATEGORY_KEY_ORDER + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + RECIPE_CATEGORY_TABLE + " (" + RECIPE_KEY_ID + " INTEGER NOT NULL, " + CATEGORY_KEY_ID + " INTEGER NOT NULL)");

		// Relevant für die Funktion "Favoriten".
		db.execSQL("CREATE TABLE " + FAVORITE_TABLE + " (" + RECIPE_KEY_ID + " INTEGER PRIMARY KEY)");

		// Relevant für die Einkaufsliste.
		db.execSQL("CREATE TABLE " + SHOPPING_LIST_TABLE + " (" + RECIPE_KEY_ID + " INTEGER PRIMARY KEY, " + SHOPPING_LIST_KEY_COUNT + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + SHOPPING_LIST_INGREDIENT_TABLE + " (" + RECIPE_KEY_ID + " INTEGER NOT NULL, " + INGREDIENT_KEY_ID + " INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX " + SHOPPING_LIST_INGREDIENT_TABLE_RECIPE_KEY_IDX + " ON " + SHOPPING_LIST_INGREDIENT_TABLE + " (" + RECIPE_KEY_ID + ")");

		// Relevant für das Rating.
		db.execSQL("CREATE TABLE " + RATING_TABLE + " (" + RECIPE_KEY_ID + " INTEGER PRIMARY KEY, " + RATING_KEY_RATING + " INTEGER NOT NULL)");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade discards all local data: every table is dropped, onCreate rebuilds the
		// schema and SessionData.forceMajorDatabaseUpdateRequired() is called. Dropping a table
		// also drops its indexes.
		db.execSQL("DROP INDEX IF EXISTS " + RECIPE_INGREDIENT_GROUP_TABLE_RECIPE_KEY_IDX);
		db.execSQL("DROP TABLE IF EXISTS " + RECIPE_PREPARATION_TABLE);
		db.execSQL("DROP INDEX IF EXISTS " + RECIPE_PREPARATION_TABLE_RECIPE_KEY_IDX);
		db.execSQL("DROP TABLE IF EXISTS " + SEARCH_HISTORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SEARCH_KEYWORDS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + REQUEST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + REQUEST_RECIPE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DIFFICULTY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RECIPE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + INGREDIENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RECIPE_INGREDIENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RECIPE_CATEGORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RECIPE_INGREDIENT_GROUP_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SHOPPING_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SHOPPING_LIST_INGREDIENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RATING_TABLE);
		onCreate(db);
		SessionData.forceMajorDatabaseUpdateRequired();
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDatabase, int aFrom, int aTo) {
		// Steps run in sequence: a version-1 file gets the short-name column, aFrom is advanced to
		// 2, and the media columns follow in the same call, so an upgrade from 1 to 3 applies
		// both. Existing rows get null in every added column, and
		// SessionData.forceMajorDatabaseUpdateRequired() runs whenever any step ran.
		boolean update = false;
		if (aFrom == 1) {
			aDatabase.execSQL("ALTER TABLE " + DIFFICULTY_TABLE + " ADD COLUMN " + DIFFICULTY_KEY_SHORT_NAME + " TEXT");
			++aFrom;
			update = true;
		}
		if (aFrom == 2) {
			aDatabase.execSQL("ALTER TABLE " + RECIPE_TABLE + " ADD COLUMN " + RECIPE_KEY_MEDIA_ID + " TEXT");
			aDatabase.execSQL("ALTER TABLE " + RECIPE_TABLE + " ADD COLUMN " + RECIPE_KEY_MEDIA_PERSON_NAME + " TEXT");
			aDatabase.execSQL("ALTER TABLE " + RECIPE_TABLE + " ADD COLUMN " + RECIPE_KEY_MEDIA_APP_NAME + " TEXT");
			aDatabase.execSQL("ALTER TABLE " + RECIPE_TABLE + " ADD COLUMN " + RECIPE_KEY_MEDIA_BASE_URL + " TEXT");
			aDatabase.execSQL("ALTER TABLE " + RECIPE_TABLE + " ADD COLUMN " + RECIPE_KEY_MEDIA_PARTNER_ID + " TEXT");
			update = true;
		}
		if (update) {
			SessionData.forceMajorDatabaseUpdateRequired();
		}
	}

	/** Liefert zur gegeben Id das passende {@link Ingredient}.
	 *
	 * @param id
	 *            Zutaten ID
	 * @return Zutat; Null, wenn die Zutat nicht existiert
	 */
	public Ingredient getIngredient(int id) {
		// Id 0 means no ingredient and returns null without touching the cache or the database.
		if (id == 0) {
			return null;
		}
		Ingredient ingredient = null;
		// Prüfen ob sich dieses bereits im Cache befindet.
		synchronized (sIngredientMap) {
			final int idx = sIngredientMap.indexOfKey(id);
			if (idx >= 0) {
				ingredient = sIngredientMap.valueAt(idx).get();
				if (ingredient != null) {
					return ingredient;
				} else {
					sIngredientMap.removeAt(idx);
				}
			}
		}
		// Zutat wurde nicht im Cache gefunden --> Abfrage.
		Cursor cursor = getReadableDatabase().query(INGREDIENT_TABLE, INGREDIENT_COLUMNS, INGREDIENT_KEY_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
		try {
			if (cursor.moveToNext()) {
				// Neue Zutat erzeugen.
				Ingredient.Builder builder = new Ingredient.Builder();
				builder.id(cursor.getInt(0));
				builder.name(cursor.getString(1));
				builder.unit(cursor.getString(2));
				builder.order(cursor.getInt(3));
				ingredient = builder.build();
			}
		} finally {
			cursor.close();
		}
		// A row that produced no ingredient is not cached, so the next call queries again.
		if (ingredient != null) {
			// Ingredient muss gecacht werden.
			synchronized (sIngredientMap) {
				sIngredientMap.put(id, new WeakReference<Ingredient>(ingredient));
			}
		}
		return ingredient;
	}

	/** Liefert zur gegeben Id das passende {@link Difficulty}.
	 *
	 * @param id
	 *            Schwierigkeitsgrad ID
	 * @return Schwierigkeitsgrad; Null, wenn der Schwierigkeitsgrad nicht existiert
	 */
	public Difficulty getDifficulty(int id) {
		// Id 0 means no difficulty and returns null without any lookup.
		if (id == 0) {
			return null;
		}
		Difficulty difficulty = null;
		// Prüfen ob sich dieses bereits im Cache befindet.
		synchronized (sDifficultyMap) {
			final int idx = sDifficultyMap.indexOfKey(id);
			if (idx >= 0) {
				difficulty = sDifficultyMap.valueAt(idx).get();
				if (difficulty != null) {
					return difficulty;
				} else {
					sDifficultyMap.removeAt(idx);
				}
			}
		}
		// At most one row is read, matched on the primary key.
		Cursor cursor = getReadableDatabase().query(DIFFICULTY_TABLE, DIFFICULTY_COLUMNS, DIFFICULTY_KEY_ID + "=" + Integer.toString(id), null, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				Difficulty.Builder builder = new Difficulty.Builder();
				builder.id(cursor.getInt(0));
				builder.name(cursor.getString(1));
				builder.shortName(cursor.getString(2));
				difficulty = builder.build();
			}
		} finally {
			cursor.close();
		}

		if (difficulty != null) {
			// Difficulty muss gecacht werden.
			synchronized (sDifficultyMap) {
				sDifficultyMap.put(id, new WeakReference<Difficulty>(difficulty));
			}
		}
		return difficulty;
	}

	/** Liefert alle gespeicherten {@link Difficulty}s.
	 *
	 * @return Schwierigkeitsgrade
	 */
	public Difficulty[] getAllDifficulties() {
		// Works in two passes: ids in display order first, filled from the cache, then one IN
		// query for the misses. Example: ids 4, 7, 9 with only 7 cached give [null, D7, null] with
		// j = 1, and the second query selects `difficulty_id` IN (4,9).
		Cursor cursor = getReadableDatabase().query(DIFFICULTY_TABLE, DIFFICULTY_COLUMNS_ID, null, null, null, null, DIFFICULTY_KEY_ORDER);
		try {
			if (cursor.getCount() == 0) {
				return Difficulty.EMPTY;
			}
			Difficulty[] difficulties = new Difficulty[cursor.getCount()];
			int[] ids = new int[cursor.getCount()];
			// j counts slots already filled; the array is returned as is only when every slot is
			// filled.
			int j = 0;
			// Calculating count fetched from cache first.
			synchronized (sDifficultyMap) {
				for (int i = 0; cursor.moveToNext(); ++i) {
					ids[i] = cursor.getInt(0);
					final int idx = sDifficultyMap.indexOfKey(ids[i]);
					if (idx >= 0) {
						final Difficulty difficulty = sDifficultyMap.valueAt(idx).get();
						if (difficulty == null) {
							sDifficultyMap.removeAt(idx);
						} else {
							difficulties[i] = difficulty;
							++j;
						}
					}
				}
			}
			if (j == difficulties.length) {
				// All have been fetched from cache.
				return difficulties;
			}
			// Close early, the cursor is reused for the second query.
			cursor.close();

			// k carries over between outer iterations, so each pass appends the id of the next
			// unfilled slot, in display order.
			int count = difficulties.length - j;
			StringBuilder str = new StringBuilder(DIFFICULTY_KEY_ID);
			str.append(" IN (");
			for (int i = 0, k = 0; i < count; ++i) {
				if (i > 0) {
					str.append(",");
				}
				for (; k < difficulties.length; ++k) {
					if (difficulties[k] == null) {
						// k is moved past the slot just used so the next outer iteration resumes
						// after it.
						str.append(ids[k++]);
						break;
					}
				}
			}
			str.append(")");
			// The row limit equals the number of ids asked for.
			cursor = getReadableDatabase().query(DIFFICULTY_TABLE, DIFFICULTY_COLUMNS, str.toString(), null, null, null, null, Integer.toString(count));
			if (cursor.getCount() > 0) {
				Difficulty.Builder builder = new Difficulty.Builder();
				Difficulty difficulty;
				synchronized (sDifficultyMap) {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						builder.id(id);
						builder.name(cursor.getString(1));
						builder.shortName(cursor.getString(2));
						// A null from build() leaves the matching slot empty.
						if ((difficulty = builder.build()) != null) {
							sDifficultyMap.put(id, new WeakReference<Difficulty>(difficulty));
							for (int i = 0; i < difficulties.length; ++i) {
								if (ids[i] == id) {
									difficulties[i] = difficulty;
									++j;
								}
							}
						}
					}
				}
			}
			// Empty slots mean rows vanished between the two queries or could not be built; the
			// result is compacted in display order, or becomes Difficulty.EMPTY if nothing is
			// left.
			if (j != difficulties.length) {
				// Difficulties have changed in database.
				if (j == 0) {
					difficulties = Difficulty.EMPTY;
				} else {
					Difficulty[] tmp = new Difficulty[j];
					for (int i = 0, k = 0; i < difficulties.length; ++i) {
						if (difficulties[i] != null) {
							tmp[k++] = difficulties[i];
						}
					}
					difficulties = tmp;
				}
			}
			return difficulties;
		} finally {
			// Closes whichever cursor is current; the first one was closed early and replaced
			// before the second query.
			cursor.close();
		}
	}

	/** Liefert die zu der festgelegten ID passende Kategorie.
	 *
	 * @param id
	 *            Kategorie ID
	 * @return Kategorie; Null, falls diese nicht existiert
	 */
	public Category getCategory(final int id) {
		// Id 0 means no category and returns null without any lookup.
		if (id == 0) {
			return null;
		}

		Category category = null;
		// Prüfen ob sich dieses bereits im Cache befindet.
		synchronized (sCategoryMap) {
			int idx = sCategoryMap.indexOfKey(id);
			if (idx >= 0) {
				category = sCategoryMap.valueAt(idx).get();
				if (category != null) {
					return category;
				} else {
					sCategoryMap.removeAt(idx);
				}
			}
		}

		// Kategorie wurde nicht im Cache gefunden --> Abfrage.
		Cursor cursor = getReadableDatabase().query(CATEGORY_TABLE, CATEGORY_COLUMNS, CATEGORY_KEY_ID + "=" + Integer.toString(id), null, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				Category.Builder builder = new Category.Builder();
				builder.id(cursor.getInt(0));
				builder.name(cursor.getString(1));
				builder.icon(cursor.getString(2));
				builder.color(cursor.getInt(3));
				category = builder.build();
			}
		} finally {
			cursor.close();
		}
		if (category != null) {
			// Category muss gecacht werden.
			synchronized (sCategoryMap) {
				sCategoryMap.put(id, new WeakReference<Category>(category));
			}
		}
		return category;
	}

	/** Liefert alle gespeicherten {@link Category}s.
	 *
	 * @return Kategorien
	 */
	public Category[] getAllCategories() {
		// Same two-pass scheme as getAllDifficulties: ids ordered by the category order column,
		// cache hits first, then one IN query for the misses, then compaction if rows vanished.
		Cursor cursor = getReadableDatabase().query(CATEGORY_TABLE, CATEGORY_COLUMNS_ID, null, null, null, null, CATEGORY_KEY_ORDER);
		try {
			if (cursor.getCount() == 0) {
				return Category.EMPTY;
			}
			Category[] categories = new Category[cursor.getCount()];
			int[] ids = new int[cursor.getCount()];
			int j = 0;
			// Calculating count fetched from cache first.
			synchronized (sCategoryMap) {
				for (int i = 0; cursor.moveToNext(); ++i) {
					ids[i] = cursor.getInt(0);
					final int idx = sCategoryMap.indexOfKey(ids[i]);
					if (idx >= 0) {
						final Category category = sCategoryMap.valueAt(idx).get();
						if (category == null) {
							sCategoryMap.removeAt(idx);
						} else {
							categories[i] = category;
							++j;
						}
					}
				}
			}

			if (j == categories.length) {
				// All have been fetched from cache.
				return categories;
			}
			// Close early, the cursor is reused for the second query.
			cursor.close();

			int count = categories.length - j;
			StringBuilder str = new StringBuilder(CATEGORY_KEY_ID);
			str.append(" IN (");
			// As in getAllDifficulties, k resumes after the last unfilled slot used, so the IN
			// list holds exactly the missing ids.
			for (int i = 0, k = 0; i < count; ++i) {
				if (i > 0) {
					str.append(",");
				}
				for (; k < categories.length; ++k) {
					if (categories[k] == null) {
						str.append(ids[k++]);
						break;
					}
				}
			}
			str.append(")");
			// The row limit equals the number of missing ids.
			cursor = getReadableDatabase().query(CATEGORY_TABLE, CATEGORY_COLUMNS, str.toString(), null, null, null, null, Integer.toString(count));
			if (cursor.getCount() > 0) {
				Category.Builder builder = new Category.Builder();
				Category category;
				synchronized (sCategoryMap) {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(0);
						builder.id(id);
						builder.name(cursor.getString(1));
						builder.icon(cursor.getString(2));
						builder.color(cursor.getInt(3));
						if ((category = builder.build()) != null) {
							sCategoryMap.put(id, new WeakReference<Category>(category));
							for (int i = 0; i < categories.length; ++i) {
								if (ids[i] == id) {
									categories[i] = category;
									++j;
								}
							}
						}
					}
				}
			}
			// Slots still empty are dropped while display order is kept; with none filled, the
			// shared Category.EMPTY is returned.
			if (j != categories.length) {
				// Categories have changed in database.
				if (j == 0) {
					categories = Category.EMPTY;
				} else {
					Category[] tmp = new Category[j];
					for (int i = 0, k = 0; i < categories.length; ++i) {
						if (categories[i] != null) {
							tmp[k++] = categories[i];
						}
					}
					categories = tmp;
				}
			}
			return categories;
		} finally {
			cursor.close();
		}
	}

	/** Liefert die Anzahl der Rezepte laut gegebener Filterkriterien.
	 *
	 * @param filter
	 *            Filter
	 * @return Anzahl; Anonsten 0
	 */
	public int getRecipeIdCount(RecipeFilter filter) {
		final Cursor cursor;
		// An empty filter counts every recipe. Otherwise each active criterion adds one clause
		// joined by AND, and a zero or negative value disables that criterion. Example: a maximum
		// time of 30 and a minimum rating of 3 give `duration`<=30 AND `rating`>=3.
		if (filter.isEmpty()) {
			cursor = getReadableDatabase().query(RECIPE_TABLE, COUNT_STAR_COLUMS, null, null, null, null, null, "1");
		} else {
			StringBuilder selection = new StringBuilder();
			if (filter.getPreparationTimeMaximum() > 0) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append(RECIPE_KEY_DURATION).append("<=").append(filter.getPreparationTimeMaximum());
			}
			if (filter.getDifficultyId() != 0) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append(DIFFICULTY_KEY_ID).append('=').append(filter.getDifficultyId());
			}
			if (filter.getCaloriesMaximum() > 0) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append(RECIPE_KEY_CALORIES).append("<=").append(filter.getCaloriesMaximum());
			}
			if (filter.getRatingMinimum() > 0) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append(RECIPE_KEY_RATING).append(">=").append(filter.getRatingMinimum());
			}
			if (filter.getCategoryCount() > 0) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				// The category criterion matches recipes in any chosen category through a subquery
				// on recipe_category.
				selection.append(RECIPE_KEY_ID).append("IN (SELECT DISTINCT ").append(RECIPE_KEY_ID).append(" FROM ").append(RECIPE_CATEGORY_TABLE).append(" WHERE ").append(CATEGORY_KEY_ID);

				if (filter.getCategoryCount() == 1) {
					selection.append('=').append(filter.getCategoryId(0));
				} else {
					selection.append(" IN (");
					// Ids are appended from last to first; the order inside IN does not change the
					// result.
					for (int i = filter.getCategoryCount() - 1; i >= 0; --i) {
						selection.append(filter.getCategoryId(i));
						if (i > 0) {
							selection.append(',');
						}
					}
					selection.append(")");
				}
				selection.append(")");
			}
			cursor = getReadableDatabase().query(RECIPE_TABLE, COUNT_STAR_COLUMS, selection.toString(), null, null, null, null, "1");
		}

		try {
			// COUNT(*) yields one row, so the fallback of 0 is reached only if no row comes back.
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}

		return 0;
	}

	/** Liefert die Rezept-Id's welche den übergebenen Filterkriterien entsprechen (zu diesem Zeitpunkt).
	 *
	 * @param aFilter
	 *            Filter
	 * @return Rezept-Ids
	 */
	public int[] getRecipeIds(final RecipeFilter aFilter) {

		final Cursor cursor;
		// Highest score first; ties are ordered by name order.
		final String order = RECIPE_KEY_SCORE + " DESC," + RECIPE_KEY_NAME_ORDER;

		// The selection is built exactly as in getRecipeIdCount; the two builders must change
		// together for counts and lists to match.
		if (aFilter.isEmpty()) {
			cursor = getReadableDatabase().query(RECIPE_TABLE, RECIPE_COLUMNS_ID, null, null, null, null, order);
		} else {

			StringBuilder selection = new StringBuilder();

			if (aFilter.getPreparationTimeMaximum() > 0) {

				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				selection.append(RECIPE_KEY_DURATION).append("<=").append(aFilter.getPreparationTimeMaximum());
			}

			if (aFilter.getDifficultyId() != 0) {

				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				selection.append(DIFFICULTY_KEY_ID).append('=').append(aFilter.getDifficultyId());
			}

			if (aFilter.getCaloriesMaximum() > 0) {

				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				selection.append(RECIPE_KEY_CALORIES).append("<=").append(aFilter.getCaloriesMaximum());
			}

			if (aFilter.getRatingMinimum() > 0) {

				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				selection.append(RECIPE_KEY_RATING).append(">=").append(aFilter.getRatingMinimum());
			}

			if (aFilter.getCategoryCount() > 0) {

				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				selection.append(RECIPE_KEY_ID).append("IN (SELECT DISTINCT ").append(RECIPE_KEY_ID).append(" FROM ").append(RECIPE_CATEGORY_TABLE).append(" WHERE ").append(CATEGORY_KEY_ID);

				if (aFilter.getCategoryCount() == 1) {
					selection.append('=').append(aFilter.getCategoryId(0));
				} else {
					selection.append(" IN (");
					for (int i = aFilter.getCategoryCount() - 1; i >= 0; --i) {
						selection.append(aFilter.getCategoryId(i));
						if (i > 0) {
							selection.append(',');
						}
					}
					selection.append(")");
				}

				selection.append(")");
			}

			cursor = getReadableDatabase().query(RECIPE_TABLE, RECIPE_COLUMNS_ID, selection.toString(), null, null, null, order);
		}

		try {

			// An empty result returns the shared empty array instead of a new one.
			if (cursor.getCount() == 0) {
				return Helper.EMPTY_INT_ARRAY;
			}

			int[] ids = new int[cursor.getCount()];

			for (int i = 0; cursor.moveToNext(); ++i) {
				ids[i] = cursor.getInt(0);
			}

			return ids;
		} finally {
			cursor.close();
		}
	}

	/** Liefert die Rezept-Id's welche in der Datenbank bereits existieren und entfernt, falls notwendig, die Einträge aus dem
	 * Array.
	 *
	 * @param aRecipeIds
	 *            Rezept-Ids
	 * @return  Rezept-Ids
	 */
	public int[] retainAvailableRecipeIds(int[] aRecipeIds) {

		// tmp collects only ids without a cache key. An entry counts as present even if its weak
		// referent was collected, since only the key is checked.
		IntSet tmp = null;

		synchronized (sRecipeMap) {

			for (int i = 0, k = aRecipeIds.length; i < k; ++i) {

				if (sRecipeMap.indexOfKey(aRecipeIds[i]) < 0) {

					if (tmp == null) {
						tmp = new IntSet();
					}

					tmp.add(aRecipeIds[i]);
				}
			}
		}

		// Every id had a cache key, so the caller's own array is returned, not a copy.
		if (tmp == null) {
			return aRecipeIds;
		}

		StringBuilder query = new StringBuilder();
		// The ids are inlined as numbers into one IN list.
		query.append("SELECT COUNT(*) FROM ").append(RECIPE_TABLE).append(" WHERE ").append(RECIPE_KEY_ID).append(" IN(");

		for (int i = 0, k = tmp.size(); i < k; ++i) {

			if (i > 0) {
				query.append(',');
			}

			query.append(tmp.get(i));
		}

		query.append(')');

		final Cursor cursor = getReadableDatabase().rawQuery(query.toString(), null);

		try {
			cursor.moveToNext();

			// If the single COUNT query finds as many rows as there are distinct unknown ids, all
			// exist and the input is returned unchanged.
			if (cursor.getInt(0) == tmp.size()) {
				return aRecipeIds;
			}

			// Einzeln anfragen.
			query.delete(0, query.length()).append("SELECT COUNT(").append(RECIPE_KEY_ID).append(") FROM ").append(RECIPE_TABLE).append("WHERE ").append(RECIPE_KEY_ID).append("=?");

			SQLiteStatement stmt = getReadableDatabase().compileStatement(query.toString());

			try {
				// Iterating backwards lets removeAt(i) run without skipping the next element.
				for (int i = tmp.size() - 1; i >= 0; --i) {

					stmt.bindLong(1, tmp.get(i));

					if (stmt.simpleQueryForLong() > 0) {
						tmp.removeAt(i);
					}
				}
			} finally {
				stmt.close();
			}

			if (tmp.isEmpty()) {
				return aRecipeIds;
			}

			// Missing ids are removed from a copy while the order is kept, and --i re-examines the
			// slot that has just received the shifted next id. Example: [5, 8, 9] with 9 missing
			// gives [5, 8].
			int[] ids = aRecipeIds.clone();
			int length = aRecipeIds.length;

			for (int i = 0; i < length; ++i) {

				if (tmp.has(ids[i])) {
					System.arraycopy(ids, i + 1, ids, i, length - i - 1);
					--length;
					--i;
				}
			}

			// If every id was missing, the shared empty array is returned.
			if (length == 0) {
				return Helper.EMPTY_INT_ARRAY;
			}

			aRecipeIds = new int[length];
			System.arraycopy(ids, 0, aRecipeIds, 0, length);
			return aRecipeIds;

		} finally {
			cursor.close();
		}
	}

	/**
	 * Empties every cache, each under its own lock. Objects already handed out keep their data,
	 * but later lookups rebuild new instances from the database.
	 */
	void clearCache() {
		synchronized (sRecipeMap) {
			sRecipeMap.clear();
		}
		synchronized (sCategoryMap) {
			sCategoryMap.clear();
		}
		synchronized (sIngredientMap) {
			sIngredientMap.clear();
		}
		synchronized (sDifficultyMap) {
			sDifficultyMap.clear();
		}
		synchronized (sRequestMap) {
			sRequestMap.clear();
		}
	}

	void fillRecipeIngredientGroups(Recipe recipe) {
		// Fills two index-aligned arrays in ascending start position: group names and the
		// ingredient position where each group starts.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT " + RECIPE_INGREDIENT_GROUP_KEY_NAME + "," + RECIPE_INGREDIENT_GROUP_ORDER + " FROM " + RECIPE_INGREDIENT_GROUP_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipe.getId() + " ORDER BY " + RECIPE_INGREDIENT_GROUP_ORDER, null);
		try {
			if (cursor.getCount() == 0) {
				recipe.aQuantityGroupNames = Helper.EMPTY_STRING_ARRAY;
				recipe.aQuantityGroupPositions = Helper.EMPTY_INT_ARRAY;
			} else {
				String[] names = new String[cursor.getCount()];
				int[] poss = new int[names.length];
				int i = 0;
				while (cursor.moveToNext()) {
					final String s = cursor.getString(0);
					// A null name stays null in the array; other names are interned, so equal
					// names share one String.
					if (s != null) {
						names[i] = s.intern();
					}
					poss[i] = cursor.getInt(1);
					++i;
				}
				recipe.aQuantityGroupNames = names;
				recipe.aQuantityGroupPositions = poss;
			}
		} finally {
			cursor.close();
		}
	}

	/** Liefert alle Zutaten zugehörig zu dem gegebenen {@link Recipe}.
	 * 
	 * @param recipe
	 *            Rezept
	 */
	void fillRecipeIngredients(final Recipe recipe) {
		// Zutaten des Rezepts abfragen.
		Cursor cursor = getReadableDatabase().query(RECIPE_INGREDIENT_TABLE, RECIPE_INGREDIENT_COLUMNS, RECIPE_KEY_ID + " = ?", new String[]{Integer.toString(recipe.aId)}, null, null, RECIPE_INGREDIENT_KEY_ORDER);
		try {
			if (cursor.getCount() == 0) {
				recipe.aIngredients = Ingredient.EMPTY;
			} else {
				int[] ingredientIds = new int[cursor.getCount()];
				int[] quantityType = new int[ingredientIds.length];
				// Die Mengenangaben werden nur bei Bedarf angelegt.
				float[] quantityMins = null;
				float[] quantityMaxs = null;
				String[] quantityTexts = null;
				// Innerhalb des synchronisierten Blocks soll keine Abfrage erfolgen, daher wird in einem
				// ersten Durchlauf nur der Cache untersucht.
				Ingredient[] ingredients = new Ingredient[ingredientIds.length];
				int built = 0;
				// The cache lock is held only while the cursor is scanned; no query runs inside
				// it.
				synchronized (sIngredientMap) {
					for (int i = 0; cursor.moveToNext(); ++i) {
						ingredientIds[i] = cursor.getInt(0);
						quantityType[i] = cursor.getInt(1);
						// Mengentyp: 0 Text, 1 Ganzzahl, 2 Kommazahl, 3 Ganzzahlbereich, 4 Kommazahlbereich.
						switch (quantityType[i]) {
							default:
								// nothing
								break;
							case Recipe.QUANTITY_TYPE_NUMBER:
								if (quantityMins == null) {
									quantityMins = new float[ingredientIds.length];
								}
								// Integer types are read with getInt, so a stored fraction is
								// truncated.
								quantityMins[i] = cursor.getInt(2);
								break;
							case Recipe.QUANTITY_TYPE_FLOAT:
								if (quantityMins == null) {
									quantityMins = new float[ingredientIds.length];
								}
								quantityMins[i] = cursor.getFloat(2);
								break;
							case Recipe.QUANTITY_TYPE_RANGE_NUMBER:
								if (quantityMins == null) {
									quantityMins = new float[ingredientIds.length];
								}
								quantityMins[i] = cursor.getInt(2);
								if (quantityMaxs == null) {
									quantityMaxs = new float[ingredientIds.length];
								}
								quantityMaxs[i] = cursor.getInt(3);
								break;
							case Recipe.QUANTITY_TYPE_RANGE_FLOAT:
								if (quantityMins == null) {
									quantityMins = new float[ingredientIds.length];
								}
								quantityMins[i] = cursor.getFloat(2);
								if (quantityMaxs == null) {
									quantityMaxs = new float[ingredientIds.length];
								}
								quantityMaxs[i] = cursor.getFloat(3);
								break;
							case Recipe.QUANTITY_TYPE_TEXT:
								// Only text rows read column 4; a null text leaves its slot null,
								// or the whole array unallocated.
								final String t = cursor.getString(4);
								if (t != null) {
									if (quantityTexts == null) {
										quantityTexts = new String[ingredientIds.length];
									}
									quantityTexts[i] = t.intern();
								}
								break;
						}

						// Ist diese Zutat bereits im Cache?
						final int cacheIdx = sIngredientMap.indexOfKey(ingredientIds[i]);
						if (cacheIdx >= 0) {
							final Ingredient ingredient = sIngredientMap.valueAt(cacheIdx).get();
							if (ingredient == null) {
								sIngredientMap.removeAt(cacheIdx);
							} else {
								ingredients[i] = ingredient;
								++built;
							}
						}
					}
				}

				// Quantitaet sollte in jedem Fall gefuellt werden.
				recipe.aQuantityTypes = quantityType;
				recipe.aQuantityMin = quantityMins;
				recipe.aQuantityMax = quantityMaxs;
				recipe.aQuantityTexts = quantityTexts;

				if (built != ingredients.length) {
					// Fehlende Zutaten werden aus der Datenbank nachgeladen; der Cursor wird dafür neu belegt.
					cursor.close();
					// Alle fehlenden Zutaten werden mit einer einzigen Abfrage ermittelt.
					final String[] idSelectionArgs = new String[ingredients.length - built];
					StringBuilder idSelection = new StringBuilder();
					idSelection.append(INGREDIENT_KEY_ID).append(" IN (");
					int sub = 0;
					for (int i = 0; i < idSelectionArgs.length; i++) {
						if (i == 0) {
							idSelection.append("?");
						} else {
							idSelection.append(",?");
						}
						// sub resumes after the last unfilled slot used, so each placeholder gets
						// the next missing id in recipe order.
						for (; sub < ingredients.length; sub++) {
							if (ingredients[sub] == null) {
								idSelectionArgs[i] = Integer.toString(ingredientIds[sub]);
								sub++;
								break;
							}
						}
					}
					idSelection.append(")");
					cursor = getReadableDatabase().query(INGREDIENT_TABLE, INGREDIENT_COLUMNS, idSelection.toString(), idSelectionArgs, null, null, null);
					final Ingredient.Builder builder = new Ingredient.Builder();
					Ingredient ingredient;
					// Die fehlenden Zutaten koennen in den Cache aufgenommen werden.
					synchronized (sIngredientMap) {
						while (cursor.moveToNext()) {
							ingredient = builder.id(cursor.getInt(0)).name(cursor.getString(1)).unit(cursor.getString(2)).order(cursor.getInt(3)).build();
							if (ingredient != null) {
								final int id = ingredient.getId();
								sIngredientMap.put(id, new WeakReference<Ingredient>(ingredient));
								// Nun noch dem lokalen Array zuführen.
								for (int i = 0; i < ingredients.length; i++) {
									if (ingredientIds[i] == id) {
										ingredients[i] = ingredient;
									}
								}
							}
						}
					}
				}

				// Slots whose ingredient row does not exist stay null in aIngredients.
				recipe.aIngredients = ingredients;
				// Noch die Ingredients Packed Daten ermitteln.
				final ArrayList<Ingredient> resolved = new ArrayList<Ingredient>(ingredients.length);
				for (final Ingredient ingredient : ingredients) {
					if (ingredient != null) {
						resolved.add(ingredient);
					}
				}
				// Nulls are left out of the sorted copy; the sort uses the natural ordering of
				// Ingredient.
				final Ingredient ingredientsSorted[] = resolved.toArray(new Ingredient[resolved.size()]);
				// The copy is sorted, so recipe.aIngredients keeps the recipe's own order.
				Arrays.sort(ingredientsSorted);

				// Zu jeder Zutat-ID werden alle Positionen im Rezept vermerkt.
				final DuplicateIntKeyIntMapList packed = new DuplicateIntKeyIntMapList();
				int id;
				for (final Ingredient ingredient : ingredientsSorted) {
					id = ingredient.getId();
					if (packed.indexOf(id) < 0) {
						for (int i = 0; i < ingredients.length; ++i) {
							if (ingredientIds[i] == id) {
								packed.add(id, i);
							}
						}
					}
				}
				recipe.aIngredientsPacked = packed;
			}
		} finally {
			cursor.close();
		}
	}

	/** Liefert alle Zubereitungsschritte zugehörig zu dem gegebenen {@link Recipe}.
	 * 
	 * @param recipe
	 *            Rezept
	 */
	void fillRecipePreparationSteps(final Recipe recipe) {
		// Zubereitungsschritte des Rezepts abfragen.
		final Cursor cursor = getReadableDatabase().query(RECIPE_PREPARATION_TABLE, RECIPE_PREPARATION_COLUMNS, RECIPE_KEY_ID + " = ?", new String[]{Integer.toString(recipe.getId())}, null, null, RECIPE_PREPARATION_KEY_ORDER);
		try {
			if (cursor.getCount() == 0) {
				recipe.aPreparationSteps = Helper.EMPTY_STRING_ARRAY;
			} else {
				final String[] steps = new String[cursor.getCount()];
				int j = 0;
				while (cursor.moveToNext()) {
					String step = cursor.getString(0);
					if (TextUtils.isEmpty(step)) {
						continue;
					}
					steps[j++] = step;
				}
				if (steps.length == j) {
					recipe.aPreparationSteps = steps;
				} else if (j == 0) {
					recipe.aPreparationSteps = Helper.EMPTY_STRING_ARRAY;
				} else {
					String[] tmp;
					// Leere Schritte wurden übersprungen, das Array wird entsprechend gekürzt.
					tmp = new String[j];
					System.arraycopy(steps, 0, tmp, 0, j);
					recipe.aPreparationSteps = tmp;
				}
			}
		} finally {
			cursor.close();
		}
	}

	/** Returns the recipe ID's for requesting the given url.
	 * 
	 * If there are recipe ID's which have been previously stored for the given url, they will be returned in their
	 * stored order, otherwise null. The returned array should not be modified.
	 * 
	 * @param url
	 *            URL
	 * @return Recipe ID's
	 */
	public int[] getRequestRecipeIds(final String url) {
		// Three outcomes: null when no request row exists for the URL, an empty array when the
		// request lists no recipes, otherwise the ids in stored order. A cache hit returns the
		// cached array itself.
		int[] ids;
		synchronized (sRequestMap) {
			if ((ids = sRequestMap.get(url)) != null) {
				return ids;
			}
		}
		Cursor cursor = getReadableDatabase().query(REQUEST_TABLE, REQUEST_COLUMNS_ID, REQUEST_KEY_URL + " = ?", new String[]{url}, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				final int requestId = cursor.getInt(0);
				// Liefere die Id's zurueck.
				cursor.close();
				cursor = getReadableDatabase().query(REQUEST_RECIPE_TABLE, RECIPE_COLUMNS_ID, REQUEST_KEY_ID + "=" + requestId, null, null, null, REQUEST_RECIPE_KEY_ORDER);
				if (cursor.getCount() == 0) {
					synchronized (sRequestMap) {
						// An empty result is cached too, so later calls for the URL skip the
						// database.
						sRequestMap.put(url, Helper.EMPTY_INT_ARRAY);
					}
					return Helper.EMPTY_INT_ARRAY;
				} else {
					ids = new int[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); ++i) {
						ids[i] = cursor.getInt(0);
					}
					synchronized (sRequestMap) {
						sRequestMap.put(url, ids);
					}
				}
				return ids;
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/** Transferiert die zu übergebenden Rezept-Ids, sofern diese sich von den noch zur Cachezeit verwendeten
	 * Rezept-Ids unterscheiden, in den Cache.
	 * @param url
	 *            URL
	 * @param ids
	 *            Rezept-Ids
	 */
	public void putRequestRecipeIds(String url, int[] ids) {
		// Updates only the in-memory map; nothing is written to the request tables here.
		// Arrays.equals treats two nulls as equal and a null against an array as different.
		synchronized (sRequestMap) {
			final int[] last = sRequestMap.get(url);
			if (!Arrays.equals(last, ids)) {
				sRequestMap.put(url, ids);
			}
		}
	}

	int[] getFavorites() {
		// The inner join leaves out favorites whose recipe row is missing; results are ordered by
		// name order.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT " + FAVORITE_TABLE + "." + RECIPE_KEY_ID + " FROM " + FAVORITE_TABLE + " INNER JOIN " + RECIPE_TABLE + " ON " + RECIPE_TABLE + "." + RECIPE_KEY_ID + "=" + FAVORITE_TABLE + "." + RECIPE_KEY_ID + " ORDER BY " + RECIPE_TABLE + "." + RECIPE_KEY_NAME_ORDER, null);
		try {
			if (cursor.getCount() > 0) {
				final int[] recipeIds = new int[cursor.getCount()];
				int j = 0;
				while (cursor.moveToNext()) {
					recipeIds[j++] = cursor.getInt(0);
				}
				return recipeIds;
			} else {
				return Helper.EMPTY_INT_ARRAY;
			}
		} finally {
			cursor.close();
		}
	}

	/** Hinzufügen eines Rezepts zu der bestehenden Favoritenliste.
	 * @param recipeId
	 *            ID Rezept
	 */
	public void addFavorite(final int recipeId) {
		if (recipeId == 0) {
			return;
		}
		// The primary key on the favorite table makes INSERT OR IGNORE skip a recipe that is
		// already a favorite; id 0 is ignored.
		getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + FAVORITE_TABLE + " (" + RECIPE_KEY_ID + ") VALUES (" + recipeId + ")");
	}

	/** Entfernen eines Rezepts aus der Favoritenliste.
	 * 
	 * @param recipeId
	 *            ID Rezept die entfernt werden soll
	 */
	void removeFavorite(final int recipeId) {
		if (recipeId == 0) {
			return;
		}
		// Deletes by inlined id; a recipe that is not a favorite changes nothing.
		getWritableDatabase().execSQL("DELETE FROM " + FAVORITE_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId);
	}

	public void clearFavorites() {
		getWritableDatabase().delete(FAVORITE_TABLE, null, null);
	}

	int[] getShoppingListIds() {
		// Same join as getFavorites: only shopping-list recipes that still exist, by name order.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + " FROM " + SHOPPING_LIST_TABLE + " INNER JOIN " + RECIPE_TABLE + " ON " + RECIPE_TABLE + "." + RECIPE_KEY_ID + "=" + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + " ORDER BY " + RECIPE_TABLE + "." + RECIPE_KEY_NAME_ORDER, null);
		try {
			if (cursor.getCount() > 0) {
				final int[] recipeIds = new int[cursor.getCount()];
				int j = 0;
				while (cursor.moveToNext()) {
					recipeIds[j++] = cursor.getInt(0);
				}
				return recipeIds;
			} else {
				return Helper.EMPTY_INT_ARRAY;
			}
		} finally {
			cursor.close();
		}
	}

	int[] getShoppingList() {
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + ", " + SHOPPING_LIST_TABLE + "." + SHOPPING_LIST_KEY_COUNT + " FROM " + SHOPPING_LIST_TABLE + " INNER JOIN " + RECIPE_TABLE + " ON " + RECIPE_TABLE + "." + RECIPE_KEY_ID + "=" + SHOPPING_LIST_TABLE + "." + RECIPE_KEY_ID + " ORDER BY " + RECIPE_TABLE + "." + RECIPE_KEY_NAME_ORDER, null);
		try {
			if (cursor.getCount() > 0) {
				// Two slots per recipe, id then count. Example: two recipes give [id1, count1,
				// id2, count2].
				final int[] recipeQuantities = new int[cursor.getCount() * 2];
				int j = 0;
				while (cursor.moveToNext()) {
					recipeQuantities[j++] = cursor.getInt(0);
					recipeQuantities[j++] = cursor.getInt(1);
				}
				return recipeQuantities;
			} else {
				return Helper.EMPTY_INT_ARRAY;
			}
		} finally {
			cursor.close();
		}
	}

	int[] getShoppingListIngredients(int recipeId) {
		if (recipeId == 0) {
			return Helper.EMPTY_INT_ARRAY;
		}
		// No ORDER BY, so the id order follows whatever SQLite returns.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT " + INGREDIENT_KEY_ID + " FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId, null);
		try {
			if (cursor.getCount() > 0) {
				final int[] ids = new int[cursor.getCount()];
				int j = 0;
				while (cursor.moveToNext()) {
					ids[j++] = cursor.getInt(0);
				}
				return ids;
			}
			return Helper.EMPTY_INT_ARRAY;
		} finally {
			cursor.close();
		}
	}

	public void addShoppingListIngredient(final int recipeId, final int ingredientId) {
		if (recipeId == 0 || ingredientId == 0) {
			return;
		}
		// Both ids must be non-zero; otherwise nothing is written.
		getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + SHOPPING_LIST_INGREDIENT_TABLE + " (" + RECIPE_KEY_ID + "," + INGREDIENT_KEY_ID + ") VALUES (" + recipeId + "," + ingredientId + ")");
	}

	void removeShoppingListIngredient(final int recipeId, final int ingredientId) {
		if (recipeId == 0 || ingredientId == 0) {
			return;
		}
		getWritableDatabase().execSQL("DELETE FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId + " AND " + INGREDIENT_KEY_ID + "=" + ingredientId);
	}

	public void setShoppingList(final int recipeId, final int count) {
		// A count of zero or below is ignored and does not remove the entry; removeShoppingList
		// does that.
		if (recipeId == 0 || count <= 0) {
			return;
		}
		final SQLiteDatabase db = getWritableDatabase();
		// INSERT OR REPLACE on the recipe id primary key overwrites the count of a recipe already
		// on the list.
		db.execSQL("INSERT OR REPLACE INTO " + SHOPPING_LIST_TABLE + " (" + RECIPE_KEY_ID + "," + SHOPPING_LIST_KEY_COUNT + ") VALUES (" + recipeId + "," + count + ")");
		// Wenn ein Rezept der Einkaufsliste hinzugefügt wird,
		// werden eventuelle Einträge aus addShoppingListIngredient() wieder gelöscht.
		db.execSQL("DELETE FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId);
	}

	void removeShoppingList(final int recipeId) {
		if (recipeId == 0) {
			return;
		}
		final SQLiteDatabase db = getWritableDatabase();
		// Removes the recipe and its single-ingredient rows as two separate statements.
		db.execSQL("DELETE FROM " + SHOPPING_LIST_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId);
		db.execSQL("DELETE FROM " + SHOPPING_LIST_INGREDIENT_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + recipeId);
	}

	public void clearShoppingList() {
		// Two separate deletes, not wrapped in a transaction.
		getWritableDatabase().delete(SHOPPING_LIST_TABLE, null, null);
		getWritableDatabase().delete(SHOPPING_LIST_INGREDIENT_TABLE, null, null);
	}

	/** Liefert die persönliche Bewertung zu dem gegebenen Rezept.
	 * 
	 * @param id
	 *            Rezept ID
	 * @return Bewertung; -1, falls keine vorhanden ist
	 */
	int getPersonalRecipeRating(final int id) {
		// -1 stands for no personal rating, both for id 0 and for a recipe without a rating row.
		if (id == 0) {
			return -1;
		}

		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT " + RATING_KEY_RATING + " FROM " + RATING_TABLE + " WHERE " + RECIPE_KEY_ID + "=" + id + " LIMIT 1", null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
			return -1;
		} finally {
			cursor.close();
		}
	}

	/** Liefert alle persönlichen Bewertungen wie folgt zurück.
	 * [0] = Rezept ID
	 * [1] = Bewertung
	 * Diese Daten sind dann entsprechend für alle Rezepte nacheinander gespeichert.
	 * 
	 * @return Arraylist<Integer> ((int*2)-Rezept-IDs und Bewertungen)
	 */
	public ArrayList<Integer> getPersonalRecipeRatings() {
		final ArrayList<Integer> result = new ArrayList<Integer>();
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT " + RECIPE_KEY_ID + ", " + RATING_KEY_RATING + " FROM " + RATING_TABLE, null);
		try {
			// Result holds pairs: recipe id, then rating, for each row in query order.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					result.add(cursor.getInt(0));
					result.add(cursor.getInt(1));
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** Ändert eine Rezeptbewertung ab.
	 * 
	 * @param id
	 *            Rezept ID
	 * @param rating
	 *            Persönliche Bewertung
	 * @param totalRating
	 *            Gesamtbewertung des Rezepts
	 * @param totalRatingCount
	 *            Anzahl der Bewertungen
	 * @param score
	 *            Score des Rezepts
	 */
	public void updatePersonalRecipeRating(final int id, final int rating, final int totalRating, final int totalRatingCount, final int score) {
		if (id == 0) {
			return;
		}
		// Neue Bewertungen werden in der Datenbank gespeichert.
		final SQLiteDatabase db = getWritableDatabase();

		// The personal rating row is replaced, then the recipe's totals and score are overwritten
		// with the given values.
		db.execSQL("INSERT OR REPLACE INTO " + RATING_TABLE + " (" + RECIPE_KEY_ID + "," + RATING_KEY_RATING + ") VALUES (" + id + "," + rating + ")");
		// Die Gesamtbewertung des Rezepts wird ebenfalls aktualisiert.
		db.execSQL("UPDATE " + RECIPE_TABLE + " SET " + RECIPE_KEY_RATING + "=" + totalRating + "," + RECIPE_KEY_RATING_COUNT + "=" + totalRatingCount + "," + RECIPE_KEY_SCORE + "=" + score + " WHERE " + RECIPE_KEY_ID + "=" + id);
		// Bereits geladene (gecachte) Rezepte müssen natürlich ebenfalls (evtl.) aktualisiert werden.
		WeakReference<Recipe> ref;
		synchronized (sRecipeMap) {
			// Only the map lookup holds the lock; the cached recipe's fields are written outside
			// it.
			ref = sRecipeMap.get(id);
		}
		if (ref != null) {
			final Recipe recipe = ref.get();
			if (recipe != null) {
				// Personal rating and totals are patched in memory; the score is stored only in
				// the database.
				recipe.aPersonalRating = rating;
				recipe.aRating = totalRating;
				recipe.aRatingCount = totalRatingCount;
			}
		}
		// Observers are notified after the writes, on the calling thread.
		sObservablePersonalRatings.notifyChanged();
	}

	/** @see #updatePersonalRecipeRating(int, int, int, int, int)
	 * @param id
	 *            Rezept ID
	 * @param rating
	 *            Bewertung
	 */
	public void updatePersonalRecipeRating(final int id, final int rating) {
		// Id 0 is ignored before any write or notification.
		if (id == 0) {
			return;
		}
		// Neue Bewertungen werden in der Datenbank gespeichert.
		final SQLiteDatabase db = getWritableDatabase();

		// Only the personal rating is written; the recipe's totals and score keep their stored
		// values.
		db.execSQL("INSERT OR REPLACE INTO " + RATING_TABLE + " (" + RECIPE_KEY_ID + "," + RATING_KEY_RATING + ") VALUES (" + id + "," + rating + ")");
		// Bereits geladene (gecachte) Rezepte müssen natürlich ebenfalls (evtl.) aktualisiert werden.
		WeakReference<Recipe> ref;
		synchronized (sRecipeMap) {
			ref = sRecipeMap.get(id);
		}
		if (ref != null) {
			final Recipe recipe = ref.get();
			if (recipe != null) {
				recipe.aPersonalRating = rating;
			}
		}
		sObservablePersonalRatings.notifyChanged();
	}

	/** Löscht alle persönlichen Bewertungen.
	 */
	public void clearPersonalRatings() {
		// Deletes every rating row and then notifies observers once.
		getWritableDatabase().delete(RATING_TABLE, null, null);
		sObservablePersonalRatings.notifyChanged();
	}

	/** Hinzufügen eines Suchbegriffs zu der Suchbegriffhistory.
	 * 
	 * Bestehende Einträge werden überschrieben.
	 *
	 * @param keywords
	 *            Suchbegriff
	 */
	public void addSearchHistory(final String keywords) {
		// Stores the raw keywords, their accent-stripped form for prefix matching, and
		// HttpClient.getServerTimeInt() as the time used for ordering.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + SEARCH_HISTORY_TABLE + " (" + SEARCH_HISTORY_KEY_KEYWORDS + "," + SEARCH_HISTORY_KEY_KEYWORDS_NORMALIZED + "," + SEARCH_HISTORY_KEY_TIME + ") VALUES (?,?,?)", new String[]{keywords, normalizeKeywords(keywords), Integer.toString(HttpClient.getServerTimeInt())});
	}

	/** Liefert die letzten zwei gespeicherten Suchbegriffe.
	 *
	 * @return Suchbegriff
	 */
	public String[] getSearchHistoryLast() {
		// Up to two entries by stored time, newest first.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SEARCH_HISTORY_KEY_KEYWORDS + " FROM " + SEARCH_HISTORY_TABLE + " ORDER BY " + SEARCH_HISTORY_KEY_TIME + " DESC  LIMIT 2", null);
		try {
			if (cursor.getCount() > 0) {
				String[] keywords = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); ++i) {
					keywords[i] = cursor.getString(0);
				}
				return keywords;
			}
		} finally {
			cursor.close();
		}
		return Helper.EMPTY_STRING_ARRAY;
	}

	/** Liefert die für den gegeben Prefix die letzten zwei zutreffenden Suchbegriffe.
	 * 
	 * @param prefix
	 *            Suchbegriff Prefix.
	 * @return Suchbegriffe.
	 */
	public String[] getSearchHistory(final String prefix) {
		// Prefix match on the normalized column, so "creme" also finds entries stored as "Crème".
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SEARCH_HISTORY_KEY_KEYWORDS + " FROM " + SEARCH_HISTORY_TABLE + " WHERE " + SEARCH_HISTORY_KEY_KEYWORDS_NORMALIZED + " LIKE ? ORDER BY " + SEARCH_HISTORY_KEY_TIME + " DESC  LIMIT 2", new String[]{normalizeKeywords(prefix) + "%"});
		try {
			if (cursor.getCount() > 0) {
				String[] keywords = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); ++i) {
					keywords[i] = cursor.getString(0);
				}
				return keywords;
			}
		} finally {
			cursor.close();
		}
		return Helper.EMPTY_STRING_ARRAY;
	}

	/** Liefert für den gegeben Prefix höchstens sechs zutreffende Suchbegriffe.
	 *
	 * @param prefix
	 *            Suchbegriff Prefix.
	 * @return Suchbegriffe.
	 */
	public String[] getSearchKeywords(final String prefix) {
		// At most six matches on the normalized column, ordered by the order column instead of by
		// time.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SEARCH_KEYWORDS_KEY_KEYWORDS + " FROM " + SEARCH_KEYWORDS_TABLE + " WHERE " + SEARCH_KEYWORDS_KEY_KEYWORDS_NORMALIZED + " LIKE ? ORDER BY " + SEARCH_KEYWORDS_KEY_ORDER + " LIMIT 6", new String[]{normalizeKeywords(prefix) + "%"});
		try {
			if (cursor.getCount() > 0) {
				String[] keywords = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); ++i) {
					keywords[i] = cursor.getString(0);
				}
				return keywords;
			}
		} finally {
			cursor.close();
		}
		return Helper.EMPTY_STRING_ARRAY;
	}
}
