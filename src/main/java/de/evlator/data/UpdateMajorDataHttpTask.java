/*
 * Downloads a JSON document and replaces the local category, difficulty, ingredient and recipe
 * tables with its contents. onProcess walks the top-level object and hands each known key to a
 * reader method. Each reader method deletes its table or tables and inserts the accepted entries
 * inside a nested transaction. All of them share one outer transaction, which getDatabase opens on
 * first use and which is held in aDatabase. The outer transaction is committed only when the whole
 * object was read without an exception. Progress is reported through the overridable onProgress
 * hook as steps advance.
 */
package de.evlator.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.SystemClock;

import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.rezeptebase.R;
import de.evlator.util.Array;
import de.evlator.util.IntArray;
import de.evlator.util.IntSet;
import de.evlator.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateMajorDataHttpTask extends HttpClientJsonReaderTask {

	/**
	 * Number of progress steps for a document with the four known keys: 1 at the start of
	 * onProcess, 4 for the sections, 1 after the commit attempt and 1 at the end, giving 7.
	 */
	public static final int DEFAULT_STEP_COUNT = 7;
	private final Context aContext;
	/**
	 * Incremented before every onProgress call, so it is always the step that has just finished.
	 */
	private int aStepCurrent;
	/**
	 * Starts at DEFAULT_STEP_COUNT and grows by one for each unknown top-level key, so the current
	 * step still ends equal to the maximum.
	 */
	private int aStepMax;
	/**
	 * Non-null exactly while the outer transaction opened by getDatabase is active; onProcess
	 * resets it to null after ending that transaction.
	 */
	private DatabaseHelper aDatabase;

	public UpdateMajorDataHttpTask( final Context context ) {
		aContext = context;
		aStepCurrent = 0;
		aStepMax = DEFAULT_STEP_COUNT;
		// Reports 0 of 7 before any download happens.
		onProgress( aStepCurrent, aStepMax );
	}

	/**
	 * Does nothing here; a subclass overrides it to show progress, and it is also called from the
	 * constructor.
	 */
	protected void onProgress( final int stepCurrent, final int stepMax ) {
	}

	/**
	 * Resolves the major-data path against the base data URL, both read from string resources.
	 */
	@Override public URL getUrl() throws MalformedURLException {
		final Context context = getContext();
		return HttpClientUtilsKt.join( HttpClientUtilsKt.toURL( context.getString( R.string.data_url_base ) ), context.getString( R.string.data_uri_major ) );
	}

	/**
	 * On the first call it fetches the helper and begins the outer non-exclusive transaction;
	 * later calls return the same writable database. Every path that calls this must reach the
	 * finally block in onProcess, which ends that transaction.
	 */
	private SQLiteDatabase getDatabase() {

		if( aDatabase == null ) {

			aDatabase = DatabaseHelper.getInstance( aContext );
			aDatabase.getWritableDatabase().beginTransactionNonExclusive();
		}

		return aDatabase.getWritableDatabase();
	}

	@Override protected void onProcess( final JsonReader reader ) throws IOException, JsonException {

		// progress
		onProgress( ++aStepCurrent, aStepMax );

		// measure for performance estimation
		final long time = SystemClock.elapsedRealtime();

		// begin
		if( !reader.optBeginObject() ) return;
		// Stays false if reading throws or if no section ever opened the database, so nothing is
		// committed in those cases.
		boolean changed = false;

		// each object
		try {
			while( reader.hasNext() ) {

				// Keys are handled in whatever order they arrive; each known key replaces only its
				// own tables.
				switch( reader.nextName() ) {
					// categories
					case "c":
						readCategories( reader );

						// progress
						onProgress( ++aStepCurrent, aStepMax );
						break;
					// difficulties
					case "d":
						readDifficulties( reader );

						// progress
						onProgress( ++aStepCurrent, aStepMax );
						break;

					// ingredients
					case "i":
						readIngredients( reader );

						// progress
						onProgress( ++aStepCurrent, aStepMax );
						break;

						// Rezepte
					case "r":
						readRecipes( reader );

						// progress
						onProgress( ++aStepCurrent, aStepMax );
						break;

						// unknown
					default:
						// With one unknown key the maximum becomes 8, and the final step still
						// reaches 8.
						reader.skipValue();

						// add one major step to progress
						++aStepMax;
						onProgress( ++aStepCurrent, aStepMax );
						break;
				}

			}

			reader.endObject();
			// True only after the closing brace was read and at least one section got past its
			// array check, because only then does getDatabase run.
			changed = aDatabase != null;
		} finally {

			// clean-up
			if( aDatabase != null ) {

				// try to commit
				if( changed ) {
					// Without this mark, endTransaction rolls back the outer transaction together
					// with every nested delete and insert.
					aDatabase.getWritableDatabase().setTransactionSuccessful();
				}

				// close
				aDatabase.getWritableDatabase().endTransaction();
				aDatabase.clearCache();
				// Forgetting the helper lets a later run open a fresh outer transaction through
				// getDatabase.
				aDatabase = null;

			}

			// progress
			onProgress( ++aStepCurrent, aStepMax );

		}

		// cleanup
		if( changed ) {

			// clean up
			DatabaseHelper.cleanupZombies();

			// update session data
			SessionData.save( aContext );
		}

		// progress
		onProgress( ++aStepCurrent, aStepMax );

		// Logs wall time for the whole processing, including the commit and post-processing steps.
		Log.v( "UpdateMajorDataHttpTask", "took " + ( SystemClock.elapsedRealtime() - time ) + "ms" );
	}

	/**
	 * Expects an array of objects with "id", "m" (short name) and "n" (name) and rewrites the
	 * `difficultyId` table. Non-objects, entries with id 0 and entries with neither name are
	 * dropped.
	 */
	private void readDifficulties( final JsonReader reader ) throws IOException, JsonException {

		// only array
		if( !reader.optBeginArray() ) return;

		// remove all previous difficulties
		final SQLiteDatabase database = getDatabase();
		// Nested in the outer transaction. If a JSON error skips setTransactionSuccessful below,
		// this transaction ends unsuccessfully, and Android then rolls back the outer transaction
		// as well.
		database.beginTransactionNonExclusive();
		SQLiteStatement statement = null;
		try {

			// remove all difficulties
			database.delete( "`difficultyId`", null, null );

			// iterate objects
			// order is the position among accepted entries only, so skipped entries leave no gaps.
			int order = 0;

			while( reader.hasNext() ) {

				// only objects
				if( !reader.optBeginObject() ) continue;

				// read objects
				int id = 0;
				String name = null;
				String shortName = null;

				while( reader.hasNext() ) {

					switch( reader.nextName() ) {
						// id
						case "id":
							id = reader.optInt( 0 );
							break;

						// short name
						case "m":
							shortName = reader.optString( null );
							break;

						// name
						case "n":
							name = reader.optString( null );
							break;

						// unknown property
						default:
							reader.skipValue();
							break;

					}

				}

				// Example: for entries {id:1,n:"easy"}, {id:0,n:"x"} and {id:2,m:"h"}, the second
				// is dropped and the others get order 0 and 1.
				reader.endObject();

				// no id, no dice
				if( id == 0 ) continue;

				// need at least on value
				if( name == null && shortName == null ) continue;

				// add to database
				if( statement == null ) {
					// Compiled once, on the first accepted entry, then rebound for each row; the
					// finally block closes it.
					statement = database.compileStatement( "INSERT INTO `difficultyId` (`difficulty_id`,`name`,`shortName`,`order`) VALUES (?,?,?,?)" );
				}

				statement.bindLong( 1, id );

				if( name == null ) statement.bindNull( 2 );
				else statement.bindString( 2, name );

				if( shortName == null ) statement.bindNull( 3 );
				else statement.bindString( 3, shortName );

				statement.bindLong( 4, order++ );
				statement.executeInsert();
			}

			reader.endArray();

			// finish
			database.setTransactionSuccessful();
		} finally {
			if( statement != null ) statement.close();
			database.endTransaction();
		}
	}

	/**
	 * Expects an array of objects with "id", "n", "c" (color string) and "i" (icon) and rewrites
	 * the `category` table. An entry needs a non-zero id and a name.
	 */
	private void readCategories( final JsonReader reader ) throws IOException, JsonException {

		// only array
		if( !reader.optBeginArray() ) return;

		// remove all previous categories
		final SQLiteDatabase database = getDatabase();
		database.beginTransactionNonExclusive();
		SQLiteStatement statement = null;
		try {

			// remove all categories
			database.delete( "`category`", null, null );

			// iterate objects
			int order = 0;

			while( reader.hasNext() ) {

				// only objects
				if( !reader.optBeginObject() ) continue;

				// read objects
				int id = 0;
				String name = null;
				String icon = null;
				int color = 0;

				while( reader.hasNext() ) {

					switch( reader.nextName() ) {
						// id
						case "id":
							id = reader.optInt( 0 );
							break;

						// name
						case "n":
							name = reader.optString( null );
							break;

						// color
						case "c":
							final String colorString = reader.optString( null );

							// a missing color resets it
							if( colorString == null ) {
								color = 0;
								break;
							}
							try {
								// Color.parseColor turns "#FF0000" into 0xFFFF0000, which is the
								// int -65536 and is stored as that negative number.
								color = Color.parseColor( colorString );
							} catch( final Throwable exception ) {
								// On a parse failure the error is logged and color keeps its
								// earlier value, which is 0 unless an earlier "c" in the same
								// object parsed.
								Log.e( "UpdateMajorDataHttpTask", exception.getMessage(), exception );
							}
							break;
						case "i":
							icon = reader.optString( null );
							break;

						// unknown property
						default:
							reader.skipValue();
							break;

					}

				}

				reader.endObject();

				// no id, no dice
				if( id == 0 ) continue;

				// no dice without a name
				if( name == null ) continue;

				// add to database
				if( statement == null ) {

					statement = database.compileStatement( "INSERT INTO `category` (`category_id`, `name`, `icon`, `color`, `order`) VALUES (?, ?, ?, ?, ?)" );
				}

				statement.bindLong( 1, id );
				statement.bindString( 2, name );

				if( icon == null ) statement.bindNull( 3 );
				else statement.bindString( 3, icon );

				// 0 is stored both when the color is absent and when it could not be parsed from
				// the start.
				statement.bindLong( 4, color );
				statement.bindLong( 5, order++ );
				statement.executeInsert();
			}

			reader.endArray();

			// finish
			database.setTransactionSuccessful();
		} finally {
			if( statement != null ) statement.close();
			database.endTransaction();
		}
	}


	/**
	 * Expects an array of objects with "id", "n" and "u" (unit) and rewrites the `ingredient`
	 * table. Entries need a non-zero id and a name.
	 */
	private void readIngredients( final JsonReader reader ) throws IOException, JsonException {
		// only array
		if( !reader.optBeginArray() ) return;

		// remove all previous ingredients
		final SQLiteDatabase database = getDatabase();
		database.beginTransactionNonExclusive();
		SQLiteStatement statement = null;
		try {

			// remove all ingredients
			database.delete( "`ingredient`", null, null );

			// iterate objects
			int order = 0;

			while( reader.hasNext() ) {

				// only objects
				if( !reader.optBeginObject() ) continue;

				// read objects
				int id = 0;
				String name = null;
				String unit = null;

				while( reader.hasNext() ) {

					switch( reader.nextName() ) {
						// id
						case "id":
							id = reader.optInt( 0 );
							break;

						// name
						case "n":
							name = reader.optString( null );
							break;

						// unit
						case "u":
							unit = reader.optString( null );
							break;

						// unknown property
						default:
							reader.skipValue();
							break;

					}

				}

				reader.endObject();

				// no id, no mas
				if( id == 0 ) continue;
				if( name == null ) continue;

				// add to database
				if( statement == null ) {
					statement = database.compileStatement( "INSERT INTO `ingredient` (`ingredient_id`,`name`,`unit`,`nameOrder`) VALUES (?,?,?,?)" );
				}

				statement.bindLong( 1, id );
				statement.bindString( 2, name );

				// "-" means no unit
				if( "-".equals( unit ) ) unit = null;

				if( unit == null ) statement.bindNull( 3 );
				else statement.bindString( 3, unit );

				// nameOrder is the position among accepted ingredients, so dropped entries leave
				// no gaps.
				statement.bindLong( 4, order++ );
				statement.executeInsert();

			}

			reader.endArray();

			// finish
			database.setTransactionSuccessful();
		} finally {
			if( statement != null ) statement.close();
			database.endTransaction();
		}
	}

	/**
	 * Rewrites all five recipe tables from an array of recipe objects. Each object is first read
	 * completely into locals and reusable buffers, and only then inserted. The buffers are cleared
	 * at the start of each object, so data from a dropped recipe never leaks into the next one.
	 */
	private void readRecipes( final JsonReader reader ) throws IOException, JsonException {
		// only array
		if( !reader.optBeginArray() ) return;

		// remove all previous recipes
		final SQLiteDatabase database = getDatabase();
		database.beginTransactionNonExclusive();
		SQLiteStatement recipe = null;
		SQLiteStatement ingredientGroup = null;
		SQLiteStatement ingredient = null;
		SQLiteStatement preparation = null;
		SQLiteStatement category = null;
		try {

			// remove all recipes with their ingredients, ingredient groups, preparations and categories
			database.delete( "`recipe`", null, null );
			database.delete( "`recipe_ingredient`", null, null );
			database.delete( "`recipe_ingredient_group`", null, null );
			database.delete( "`recipe_preparation`", null, null );
			database.delete( "`recipe_category`", null, null );

			// iterate objects
			int order = 0;

			class IngredientQuantity {
				String value;
			}

			final IntSet categories = new IntSet();
			final Array<String> preparations = new Array<>();

			// One entry per kept group; the size list holds the cumulative end index into the flat
			// ingredient lists, not a count. Groups of 3 and 2 ingredients give [3, 5].
			final Array<String> ingredientGroupName = new Array<>();
			final IntArray ingredientGroupSize = new IntArray();

			// Three parallel flat lists covering every group of the current recipe; the index of
			// an ingredient is the same in all three.
			final IntArray ingredientId = new IntArray();
			final Array<String> ingredientQuantityMin = new Array<>();
			final Array<String> ingredientQuantityMax = new Array<>();

			while( reader.hasNext() ) {

				// only if we have an object
				if( !reader.optBeginObject() ) continue;

				// reset
				ingredientGroupName.clear();
				ingredientGroupSize.clear();

				ingredientId.clear();
				ingredientQuantityMin.clear();
				ingredientQuantityMax.clear();

				preparations.clear();
				categories.clear();

				// read data
				int id = 0;
				String name = null;
				String description = null;

				int calories = 0;
				int fat = 0;
				int protein = 0;
				int carbohydrates = 0;

				int duration = 0;
				int rating = 0;
				int ratingCount = 0;
				int images = 0;

				// Defaults to 1, and the "pa" case clamps to at least 1, so the stored portion
				// count is never below 1.
				int portionCount = 1;
				String portionUnit = null;

				int difficulty = 0;
				int score = 0;

				String mediaId = null;
				String appName = null;
				String personName = null;
				String baseUrl = null;
				String partnerId = null;

				int ingredientOffset;

				while( reader.hasNext() ) {

					switch( reader.nextName() ) {

						case "id":
							id = reader.optInt( 0 );
							break;

						case "t":
							name = reader.optString( null );
							break;

						case "d":
							description = reader.optString( null );
							break;

						case "k":
							calories = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "f":
							fat = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "p":
							protein = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "c":
							carbohydrates = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "du":
							duration = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "r":
							// Rating is clamped to 0..10; 12 becomes 10 and -1 becomes 0.
							rating = Math.max( 0, Math.min( 10, reader.optInt( 0 ) ) );
							break;

						case "ar":
							ratingCount = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "i":
							images = Math.max( 0, reader.optInt( 0 ) );
							break;

						case "rc":

							// A non-array value skips to the next property of the recipe object.
							if( !reader.optBeginArray() ) continue;
							while( reader.hasNext() ) categories.add( reader.optInt( 0 ) );
							reader.endArray();
							break;

						case "pu":
							portionUnit = reader.optString( null );
							break;

						case "pa":
							portionCount = Math.max( 1, reader.optInt( 1 ) );
							break;

						case "di":
							// Difficulty is clamped to 0..3 and stored as difficulty_id.
							difficulty = Math.max( 0, Math.min( 3, reader.optInt( 0 ) ) );
							break;

						case "s":
							// Score is the only number stored without clamping.
							score = reader.optInt( 0 );
							break;

						case "ps":

							if( !reader.optBeginArray() ) continue;
							while( reader.hasNext() ) {

								final String prep = reader.optString( null );
								if( prep != null ) preparations.push( prep );
							}
							reader.endArray();
							break;

						case "v":

							// "v" is a nested object: "c" person name, "b" app name, "s" media id,
							// and "p" an object holding baseUrl and partnerId.
							if( !reader.optBeginObject() ) continue;
							while( reader.hasNext() ) {

								switch( reader.nextName() ) {
									case "c":
										personName = reader.optString( null );
										break;
									case "b":
										appName = reader.optString( null );
										break;
									case "s":
										mediaId = reader.optString( null );
										break;
									case "p":

										if( !reader.optBeginObject() ) continue;
										while( reader.hasNext() ) {

											switch( reader.nextName() ) {
												case "baseUrl":
													baseUrl = reader.optString( null );
													break;
												case "partnerId":
													partnerId = reader.optString( null );
													break;
												default:
													reader.skipValue();
													break;
											}

										}
										reader.endObject();
										break;

									default:
										reader.skipValue();
										break;
								}
							}
							reader.endObject();
							break;

						case "il":

							// "il" is an array of group objects, each with "name", "il"
							// (ingredient ids), "ql" (minimum quantities) and "qut" (maximum
							// quantities) arrays.
							if( !reader.optBeginArray() ) continue;
							while( reader.hasNext() ) {
								if( !reader.optBeginObject() ) continue;

								String groupName = null;
								while( reader.hasNext() ) {

									switch( reader.nextName() ) {

										case "name":
											groupName = reader.optString( null );
											break;

											// ingredients
										case "il":
											if( !reader.optBeginArray() ) continue;
											while( reader.hasNext() ) ingredientId.push( reader.optInt( 0 ) );
											reader.endArray();
											break;

											// quantity ( min )
										case "ql":
											if( !reader.optBeginArray() ) continue;
											if( reader.hasNext() ) while( reader.hasNext() ) ingredientQuantityMin.push( reader.optString( null ) );
											reader.endArray();
											break;

											// quantity ( max )
										case "qut":
											if( !reader.optBeginArray() ) continue;
											if( reader.hasNext() ) while( reader.hasNext() ) ingredientQuantityMax.push( reader.optString( null ) );
											reader.endArray();
											break;

										default:
											reader.skipValue();
											break;

									}

								}
								// ingredientOffset is set below to the previous group's end index,
								// or 0 for the first group, and each of the three lists must have
								// grown past it.
								reader.endObject();

								// check for equality; groups without new entries in all lists are dropped
								if( ingredientId.size() <= ( ingredientOffset = ingredientGroupSize.size() > 0 ? ingredientGroupSize.get( ingredientGroupSize.size() - 1 ) : 0 ) || ingredientQuantityMin.size() <= ingredientOffset || ingredientQuantityMax.size() <= ingredientOffset ) {
									// Truncating all three lists back to the previous end discards
									// the partial entries of the rejected group.
									ingredientId.setSize( ingredientOffset );
									ingredientQuantityMin.setSize( ingredientOffset );
									ingredientQuantityMax.setSize( ingredientOffset );
								} else {
									// Unequal lengths are trimmed to the shortest. Example: offset
									// 3, ids grown to 6, minimums to 5, maximums to 6, so all
									// three become 5 and the group ends at 5.
									if( ingredientId.size() != ingredientQuantityMin.size() || ingredientId.size() != ingredientQuantityMax.size() || ingredientQuantityMin.size() != ingredientQuantityMax.size() ) {
										ingredientId.setSize( Math.min( Math.min( ingredientId.size(), ingredientQuantityMin.size() ), ingredientQuantityMax.size() ) );
										ingredientQuantityMin.setSize( Math.min( Math.min( ingredientId.size(), ingredientQuantityMin.size() ), ingredientQuantityMax.size() ) );
										ingredientQuantityMax.setSize( Math.min( Math.min( ingredientId.size(), ingredientQuantityMin.size() ), ingredientQuantityMax.size() ) );
									}

									// remember this group
									ingredientGroupName.push( groupName );
									// Stores the cumulative end, which the insert loop below walks
									// through.
									ingredientGroupSize.push( ingredientId.size() );
								}
							}
							reader.endArray();
							break;


						default:
							reader.skipValue();
							break;
					}

				}

				// A recipe whose id is 0 is dropped here along with its buffered groups, steps and
				// categories.
				reader.endObject();

				// no id, no data!
				if( id == 0 ) continue;

				// insert the actual recipe
				// create insert statements on demand
				if( recipe == null ) {
					// Unlike the other tables, the name may be null here.
					recipe = database.compileStatement( "INSERT INTO `recipe` (`recipe_id`,`name`,`description`,`calories`,`fat`,`protein`,`carbohydrates`,`duration`,`rating`,`rating_count`,`images`,`portion_unit`,`portion_count`,`difficulty_id`,`nameOrder`,`score`,`media_id`,`person_name`,`app_name`,`base_url`,`partner_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" );
				}

				// bind
				recipe.bindLong( 1, id );

				if( name == null ) recipe.bindNull( 2 );
				else recipe.bindString( 2, name );

				if( description == null ) recipe.bindNull( 3 );
				else recipe.bindString( 3, description );

				recipe.bindLong( 4, calories );
				recipe.bindLong( 5, fat );
				recipe.bindLong( 6, protein );
				recipe.bindLong( 7, carbohydrates );
				recipe.bindLong( 8, duration );
				recipe.bindLong( 9, rating );
				recipe.bindLong( 10, ratingCount );
				recipe.bindLong( 11, images );

				if( portionUnit == null ) recipe.bindNull( 12 );
				else recipe.bindString( 12, portionUnit );

				recipe.bindLong( 13, portionCount );
				recipe.bindLong( 14, difficulty );
				// nameOrder is the position among recipes actually inserted.
				recipe.bindLong( 15, order++ );
				recipe.bindLong( 16, score );

				if( mediaId == null ) recipe.bindNull( 17 );
				else recipe.bindString( 17, mediaId );

				if( personName == null ) recipe.bindNull( 18 );
				else recipe.bindString( 18, personName );

				if( appName == null ) recipe.bindNull( 19 );
				else recipe.bindString( 19, appName );

				if( baseUrl == null ) recipe.bindNull( 20 );
				else recipe.bindString( 20, baseUrl );

				if( partnerId == null ) recipe.bindNull( 21 );
				else recipe.bindString( 21, partnerId );

				recipe.executeInsert();

				// add groups?
				if( ingredientGroupSize.size() > 0 ) {

					// create insert statements on demand
					if( ingredientGroup == null ) {
						ingredientGroup = database.compileStatement( "INSERT INTO `recipe_ingredient_group` (`recipe_id`, `name`, `order`) VALUES (?,?,?)" );
					}

					if( ingredient == null ) {
						ingredient = database.compileStatement( "INSERT INTO `recipe_ingredient` (`recipe_id`,`ingredient_id`,`type`,`min`,`max`,`text`,`order`) VALUES (?,?,?,?,?,?,?)" );
					}

					// bind
					ingredientGroup.bindLong( 1, id );
					// The recipe id is bound once. SQLiteStatement keeps bindings between
					// executions, so only the changing columns are rebound per row.
					ingredient.bindLong( 1, id );

					// order of the first ingredient inserted for the current group
					int groupOrder = 0;
					// itemOrder counts inserted ingredients across the whole recipe and does not
					// restart per group. A group's order is the itemOrder of its first inserted
					// ingredient. Example: groups inserting 3, 0 and 2 rows get rows with order 0
					// and 3; the empty middle group gets no row.
					int itemOrder = 0;
					String quantityMin, quantityMax;

					// ingredient index running through all groups
					ingredientOffset = 0;

					// add all groups
					for( int g = 0, G = ingredientGroupSize.size(); g < G; g++ ) {

						// add all ingredients for this group
						while( ingredientOffset < ingredientGroupSize.get( g ) ) {

							// do not add invalid ingredients
							if( ingredientId.get( ingredientOffset ) != 0 ) {

								// Ingredients with id 0, or with either quantity null, are skipped
								// without using an order number.
								ingredient.bindLong( 2, ingredientId.get( ingredientOffset ) );

								quantityMin = ingredientQuantityMin.get( ingredientOffset );
								quantityMax = ingredientQuantityMax.get( ingredientOffset );

								if( quantityMin != null && quantityMax != null ) {

									// A NumberFormatException jumps past the itemOrder increment,
									// so a skipped ingredient leaves no gap.
									try {

										// range
										if( !"0".equals( quantityMax ) ) {

											// int
											if( quantityMin.indexOf( '.' ) <= 0 && quantityMax.indexOf( '.' ) <= 0 ) {
												// A max other than "0" means a range. With no '.'
												// after the first character in either value, "1" and
												// "2" give a number range of 1 to 2.
												ingredient.bindLong( 3, Recipe.QUANTITY_TYPE_RANGE_NUMBER );
												ingredient.bindLong( 4, Integer.parseInt( quantityMin ) );
												ingredient.bindLong( 5, Integer.parseInt( quantityMax ) );
											}

											// float
											else {
												// If either value has a '.', such as "0.5" and "1",
												// both are parsed as floats.
												ingredient.bindLong( 3, Recipe.QUANTITY_TYPE_RANGE_FLOAT );
												ingredient.bindDouble( 4, Float.parseFloat( quantityMin ) );
												ingredient.bindDouble( 5, Float.parseFloat( quantityMax ) );
											}

											// no text
											ingredient.bindNull( 6 );
										}

										// float?
										else if( quantityMin.indexOf( '.' ) > 0 ) {

											// A max of "0" means a single value; "1.5" is stored
											// as a float with a null max.
											ingredient.bindLong( 3, Recipe.QUANTITY_TYPE_FLOAT );
											ingredient.bindDouble( 4, Float.parseFloat( quantityMin ) );
											ingredient.bindNull( 5 );
											ingredient.bindNull( 6 );
										}

										// int
										else {

											// Example: min "250", max "0" gives a whole number 250
											// with a null max.
											ingredient.bindLong( 3, Recipe.QUANTITY_TYPE_NUMBER );
											ingredient.bindLong( 4, Integer.parseInt( quantityMin ) );
											ingredient.bindNull( 5 );
											ingredient.bindNull( 6 );
										}

										// add order
										ingredient.bindLong( 7, itemOrder++ );

										// add to database
										ingredient.executeInsert();
									} catch( final NumberFormatException exception ) {
										// unparsable quantities skip the ingredient
									}
								}

							}

							// next
							ingredientOffset++;
						}

						// check if there have been at least one ingredient inserted; if so, add this group
						if( groupOrder != itemOrder ) {

							// bind
							if( ingredientGroupName.get( g ) == null ) ingredientGroup.bindNull( 2 );
							else ingredientGroup.bindString( 2, ingredientGroupName.get( g ) );
							ingredientGroup.bindLong( 3, groupOrder );

							// add to database
							ingredientGroup.executeInsert();
						}

						// next group
						groupOrder = itemOrder;
					}
				}

				// add preparation steps
				if( preparations.size() > 0 ) {

					// create insert statements on demand
					if( preparation == null ) {
						// Steps are stored in their JSON order starting at 0; null entries were
						// never pushed, so they leave no gaps.
						preparation = database.compileStatement( "INSERT INTO `recipe_preparation` (`recipe_id`, `text`, `order`) VALUES (?,?,?)" );
					}

					// bind
					preparation.bindLong( 1, id );

					// add all steps
					for( int p = 0, P = preparations.size(), order2 = 0; p < P; p++, order2++ ) {

						// bind
						preparation.bindString( 2, preparations.get( p ) );
						preparation.bindLong( 3, order2 );

						// add to database
						preparation.executeInsert();

					}

				}

				// insert categories
				if( categories.size() > 0 ) {
					if( category == null ) {
						// Categories are inserted from the last index to the first, and id 0 is
						// skipped.
						category = database.compileStatement( "INSERT INTO `recipe_category` (`recipe_id`, `category_id`) VALUES (?,?)" );
					}

					// bind
					category.bindLong( 1, id );

					// bind all categories
					for( int i = categories.size() - 1; i >= 0; i-- ) {

						// skip 0
						if( categories.get( i ) == 0 ) continue;

						// bind and add to database
						category.bindLong( 2, categories.get( i ) );
						category.executeInsert();

					}

				}

			}

			reader.endArray();

			// finish
			database.setTransactionSuccessful();
		} finally {
			// Statements that were never compiled stay null and are skipped. A thrown exception
			// leaves this nested transaction unsuccessful, which rolls back the outer one too.
			if( recipe != null ) recipe.close();
			if( ingredientGroup != null ) ingredientGroup.close();
			if( ingredient != null ) ingredient.close();
			if( preparation != null ) preparation.close();
			if( category != null ) category.close();
			database.endTransaction();
		}
	}



}
