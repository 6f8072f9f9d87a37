/*
 * Keeps a signed-in user's favorites, shopping list, recipe ratings and notification settings in
 * step with a Firebase Realtime Database node at users/<uid>. Public entry points resolve the
 * current uid and hand it to private workers that read or write that node, then report the outcome
 * to every registered IFirebaseDatabaseListener. Local changes arrive through the vault, ratings
 * and settings observers registered in init. Each save first compares against cachedDatabaseUser,
 * the last cloud state seen, and skips the write when nothing changed. Cloud changes arrive
 * through a value listener attached after login: the first snapshot for a new user merges cloud
 * and app data, and later snapshots overwrite app data with cloud data.
 */
package de.evlator.model

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import de.lorvanix.eatclub.R
import de.evlator.data.DatabaseHelper
import de.evlator.data.FavoriteVault
import de.evlator.data.ShoppingListVault
import de.evlator.rezepte.ContextProvider
import de.evlator.util.Log
import de.evlator.util.SettingsHelper

/*  USAGE:
        Use one of the following front functions to get or save user-specific stuff to the cloud

          getDataForUser()

          saveAllDataForUser()
          saveFavorites()
          saveShoppingList()
          saveRatings()
          saveUserSettings()

        The callback IFirebaseDatabaseListener gives you info about success or failure of requests.
 */
object FirebaseStorageProvider {
    /**
     * Prefix for every message written through logMe.
     */
    private const val TAG = "FirebaseStorageProvider"

    /**
     * Last cloud state seen for cachedFirebaseUserId. It is set by readFullData and by the value
     * listener, and cleared on detach or when the node disappears. The save workers compare
     * against it to skip writes, and while it is null every save goes to the network.
     */
    private var cachedDatabaseUser: DatabaseUser? = null
    /**
     * The uid that the cache belongs to. When it differs from the current uid, including when it
     * is null, the value listener treats the next snapshot as the first one for that user and
     * merges instead of overwriting.
     */
    private var cachedFirebaseUserId: String? = null

    /**
     * Every path used below goes through child("users").child(uid). Each user's data therefore
     * lives in one subtree whose children are favorites, shoppingList, ratedRecipies and
     * userSettings.
     */
    private val databaseRef: DatabaseReference = Firebase.database("https://recipes-cloud-db.example/").reference

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * cares about. Each Failed callback receives a localized message from string resources. Its
     * throwable carries the task exception when a task fails and is null when the task was
     * canceled.
     */
    interface IFirebaseDatabaseListener {
        fun onDataBaseError(error: String) {}
        fun onDataChanged() {}

        fun onGetUserDataSuccess(userId: String) {}
        fun onGetUserDataFailed(userId: String, error: String, t: Throwable? = null) {}
        fun onGetUserDataCanceled(userId: String) {}

        fun onSaveAllDataSuccess(userId: String) {}
        fun onSaveAllDataFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onSaveFavoritesSuccess(userId: String) {}
        fun onSaveFavoritesFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onSaveShoppingListSuccess(userId: String) {}
        fun onSaveShoppingListFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onSaveRatingsSuccess(userId: String) {}
        fun onSaveRatingsFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onSaveUserSettingsSuccess(userId: String) {}
        fun onSaveUserSettingsFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onAddUserToDatabaseSuccess(userId: String) {}
        fun onAddUserToDatabaseFailed(userId: String, error: String, t: Throwable? = null) {}

        fun onRemoveUserFromDatabaseSuccess(userId: String) {}
        fun onRemoveUserFromDatabaseFailed(userId: String, error: String, t: Throwable? = null) {}
    }

    /**
     * Registered receivers. The triggers walk this list from the last index to the first, so a
     * listener that unregisters itself inside its callback does not shift entries that have not
     * yet been visited.
     */
    private val listeners = mutableListOf<IFirebaseDatabaseListener>()

    /**
     * Each public entry point has the same shape. It reads the current uid, passes it to the
     * private worker, or reports onDataBaseError with the localized no-user message when nobody is
     * signed in. No request reaches the database without a uid.
     */
    fun getDataForUser() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            readFullData(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Writes the whole user node, replacing all four children in one setValue.
     */
    fun saveAllDataForUser() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            saveAllData(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Also runs from the favorites vault observer, so every favorite change ends up here.
     */
    fun saveFavorites() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            saveFavorites(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Also runs from the shopping list vault observer on every vault change.
     */
    fun saveShoppingList() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            saveShoppingList(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Also runs from the personal ratings observer; saveRatingsToApp detaches that observer while
     * it rewrites the ratings table.
     */
    fun saveRatings() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            saveRatings(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Also runs from the settings listener whenever SettingsHelper reports a change.
     */
    fun saveUserSettings() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            saveUserSettings(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Stores the current app state as the user's node, overwriting whatever is already stored
     * under that uid.
     */
    fun addCurrentLoggedIdUserToDatabase() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            addUserToDatabase(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Deletes the user's whole node in the cloud; the app's local data is not touched here.
     */
    fun removeLoggedInUserFromDatabase() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            removeUserFromDatabase(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Null and already registered listeners are ignored, so each listener is notified at most once
     * per event.
     */
    fun registerListener(l: IFirebaseDatabaseListener?) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l)
        }
    }

    /**
     * Removing a null or never registered listener changes nothing.
     */
    fun unregisterListener(l: IFirebaseDatabaseListener?) {
        if (l != null) {
            listeners.remove(l)
        }
    }

    /**
     * Starts live updates for the current user's node. Firebase calls onDataChange once with the
     * current value and again after every change. The uid is read at call time, not passed in.
     */
    private fun attachValueListener() {
        val userId = FirebaseUserProvider.currentUser?.uid
        userId?.let {
            // The same listener object serves every user, which lets detachValueListener remove it
            // by reference.
            databaseRef.child("users").child(userId).addValueEventListener(internalValueEventListener)
        } ?: run {
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
        }
    }

    /**
     * Stops live updates for userId and clears both cache fields. As a result, the next snapshot
     * for any user takes the merge branch, and saves write unconditionally until a new cache
     * exists.
     */
    private fun detachValueListener(userId: String) {
        databaseRef.child("users").child(userId).removeEventListener(internalValueEventListener)
        cachedDatabaseUser = null
        cachedFirebaseUserId = null
    }

    private fun removeUserFromDatabase(userId: String) {
        logMe("removeUserFromDatabase for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        val databaseUser = DatabaseUser.buildFromCurrent(userId)

        // Removing the node makes an attached value listener receive a snapshot that does not
        // exist, and that handler clears the cache.
        databaseRef.child("users").child(userId)
            .removeValue()
            .addOnCompleteListener {
                // isSuccessful selects between the success and the failure callback; on failure
                // the task exception is forwarded.
                logMe("removeUserFromDatabase for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnRemoveUserFromDatabaseSuccess(userId)
                } else {
                    triggerOnRemoveUserFromDatabaseFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_remove_user_from_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("removeUserFromDatabase for user = $userId canceled")
                triggerOnRemoveUserFromDatabaseFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_remove_user_from_database_failed)
                )
            }
    }

    private fun addUserToDatabase(userId: String) {
        logMe("addUserToDatabase for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        // App state is gathered fresh and stored as the complete node.
        val databaseUser = DatabaseUser.buildFromCurrent(userId)

        databaseRef.child("users").child(userId)
            .setValue(databaseUser)
            .addOnCompleteListener {
                logMe("addUserToDatabase for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnAddUserToDatabaseSuccess(userId)
                } else {
                    triggerOnAddUserToDatabaseFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_add_user_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("addUserToDatabase for user = $userId canceled")
                triggerOnAddUserToDatabaseFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_add_user_to_database_failed)
                )
            }
    }

    /**
     * Writes favorites, shopping list, ratings and settings together, unless they equal the cached
     * cloud state.
     */
    private fun saveAllData(userId: String) {
        logMe("saveAllData for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        // A complete snapshot of the app, compared as a whole against the cache through
        // DatabaseUser.equals.
        val databaseUser = DatabaseUser.buildFromCurrent(userId)

        //check if values have changed, prevent database call
        val cachedUser = cachedDatabaseUser
        // Only taken when a cache exists. The skipped write still reports success, so callers see
        // the same outcome as after a real write.
        if(cachedUser != null && databaseUser == cachedUser) {
            logMe("saveAllData data is identical for user with id = $userId")
            triggerOnSaveAllDataSuccess(userId)
            return
        }

        // setValue replaces the entire node, so any child key that DatabaseUser does not hold is
        // removed from the cloud.
        databaseRef.child("users").child(userId)
            .setValue(databaseUser)
            .addOnCompleteListener {
                logMe("saveAllData for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnSaveAllDataSuccess(userId)
                } else {
                    triggerOnSaveAllDataFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_save_user_data_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("saveAllData for user = $userId canceled")
                triggerOnSaveAllDataFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_save_user_data_to_database_failed)
                )
            }
    }

    /**
     * Writes only the favorites child when the vault's ids differ from the cached cloud list.
     */
    private fun saveFavorites(userId: String) {
        logMe("saveFavorites for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        // Vault order is kept. The comparison is element by element, so order matters.
        val favorites = FavoriteVault.getRecipeIds().toList()

        //check if values have changed, prevent database call
        val cachedUser = cachedDatabaseUser
        // For example, local [3, 7] and a cached [7, 3] count as different, so the write happens
        // even though the two sets match.
        if(cachedUser != null && areFavoritesListIdentical(favorites, cachedUser.favorites)) {
            logMe("saveFavorites data is identical for user with id = $userId")
            triggerOnSaveFavoritesSuccess(userId)
            return
        }

        // Only the favorites child is replaced; the other children of the node stay as they are.
        databaseRef.child("users").child(userId).child("favorites")
            .setValue(favorites)
            .addOnCompleteListener {
                logMe("saveFavorites for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnSaveFavoritesSuccess(userId)
                } else {
                    triggerOnSaveFavoritesFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_save_user_favorites_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("saveFavorites for user = $userId canceled")
                triggerOnSaveFavoritesFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_save_user_favorites_to_database_failed)
                )
            }
    }

    /**
     * Writes only the shoppingList child when the vault differs from the cached cloud list.
     */
    private fun saveShoppingList(userId: String) {
        logMe("saveShoppingList for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        // One entry per vault recipe, holding its portions and the ids of its marked ingredients.
        val shoppingList = DatabaseShoppingList.buildListFromCurrent()

        //check if values have changed, prevent database call
        val cachedUser = cachedDatabaseUser
        if(cachedUser != null && areShoppingListsIdentical(shoppingList, cachedUser.shoppingList)) {
            logMe("saveShoppingList data is equal for user with id = $userId")
            triggerOnSaveShoppingListSuccess(userId)
            return
        }

        // Replaces only the shoppingList child.
        databaseRef.child("users").child(userId).child("shoppingList")
            .setValue(shoppingList)
            .addOnCompleteListener {
                logMe("saveShoppingList for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnSaveShoppingListSuccess(userId)
                } else {
                    triggerOnSaveShoppingListFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_save_user_shopping_list_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("saveShoppingList for user = $userId canceled")
                triggerOnSaveShoppingListFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_save_user_shopping_list_to_database_failed)
                )
            }
    }

    /**
     * Writes only the ratedRecipies child when the local ratings differ from the cached ones.
     */
    private fun saveRatings(userId: String) {
        logMe("saveRatings for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        // Built from the flat personal ratings list, read as recipe id and rating pairs.
        val ratings = DatabaseRatedRecipe.buildListFromCurrent()

        //check if values have changed, prevent database call
        val cachedUser = cachedDatabaseUser
        if(cachedUser != null && areRatingsIdentical(ratings, cachedUser.ratedRecipies)) {
            logMe("saveRatings ratings are equal for user with id = $userId")
            triggerOnSaveRatingsSuccess(userId)
            return
        }

        // The key is spelled ratedRecipies, matching the DatabaseUser property and the key read in
        // buildFromHashMap.
        databaseRef.child("users").child(userId).child("ratedRecipies")
            .setValue(ratings)
            .addOnCompleteListener {
                logMe("saveRatings for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnSaveRatingsSuccess(userId)
                } else {
                    triggerOnSaveRatingsFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_save_user_ratings_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("saveRatings for user = $userId canceled")
                triggerOnSaveRatingsFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_save_user_ratings_to_database_failed)
                )
            }
    }

    /**
     * Writes only the userSettings child when the four settings values differ from the cached
     * ones.
     */
    private fun saveUserSettings(userId: String) {
        logMe("saveUserSettings for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        val userSettings = DatabaseUserSettings.buildFromCurrent()

        //check if values have changed, prevent database call
        val cachedUser = cachedDatabaseUser
        if(cachedUser != null && areUserSettingsIdentical(userSettings, cachedUser.userSettings)) {
            logMe("saveUserSettings nothing to change for user with id = $userId")
            triggerOnSaveUserSettingsSuccess(userId)
            return
        }

        // Stored as a nested map. buildFromHashMap reads it back by calling itself on that map.
        databaseRef.child("users").child(userId).child("userSettings")
            .setValue(userSettings)
            .addOnCompleteListener {
                logMe("saveUserSettings for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {
                    triggerOnSaveUserSettingsSuccess(userId)
                } else {
                    triggerOnSaveUserSettingsFailed(
                        userId,
                        context.getString(R.string.firebaseDatabase_error_save_user_app_data_to_database_failed),
                        it.exception
                    )
                }
            }
            .addOnCanceledListener {
                logMe("saveUserSettings for user = $userId canceled")
                triggerOnSaveUserSettingsFailed(userId,
                    context.getString(R.string.firebaseDatabase_error_save_user_app_data_to_database_failed)
                )
            }
    }

    /**
     * One-time read of the whole node. On success it caches the result, copies any differing parts
     * into the app and notifies onDataChanged.
     */
    private fun readFullData(userId: String) {
        logMe("readFullData for user with id = $userId")
        val context = ContextProvider.getAnyContext()

        databaseRef.child("users").child(userId).get()
            .addOnCompleteListener {
                logMe("readFullData, readDataComplete for user = $userId with success = ${it.isSuccessful}")
                if(it.isSuccessful) {

                    // A node that does not exist is reported as an unknown user. A node that
                    // exists without children, such as a bare value, is reported as having no
                    // data.
                    if(!it.result.exists()) {
                        triggerOnGetUserDataFailed(userId,
                            context.getString(R.string.firebaseDatabase_error_get_user_data_failed_user_unknown)
                        )
                    } else if(!it.result.hasChildren()) {
                        triggerOnGetUserDataFailed(userId,
                            context.getString(R.string.firebaseDatabase_error_get_user_data_failed_no_data_available)
                        )
                    } else {
                        // Success is reported before parsing, so listeners receive it even when
                        // the value is not a map and nothing gets cached.
                        triggerOnGetUserDataSuccess(userId)

                        // Firebase returns an object node as a map keyed by child name. Any other
                        // shape casts to null, and everything after this line is skipped.
                        val hashMap = it.result.value as? HashMap<String, Any?>
                        hashMap?.let {
                            val databaseUser = DatabaseUser.buildFromHashMap(hashMap)

                            //cache the user data for faster checks
                            cachedDatabaseUser = databaseUser
                            // Both cache fields are set before saveToAppIfNotEqual. Its writes
                            // into the app fire the vault observers, which call the save workers,
                            // and those then match the cache and skip writing the same data back.
                            cachedFirebaseUserId = userId

                            //save data to the app if not done yet
                            databaseUser.saveToAppIfNotEqual()

                            //notify listeners after save
                            triggerOnUserDataChanged()
                        }
                    }
                } else {
                    // The failed task's exception is not forwarded here; only the default message
                    // is sent.
                    triggerOnGetUserDataFailed(userId,
                        context.getString(R.string.firebaseDatabase_error_get_user_data_failed_default)
                    )
                }
            }
            .addOnCanceledListener {
                logMe("ReadDataCanceled for user = $userId")
                // Cancellation has its own callback and carries no message.
                triggerOnGetUserDataCanceled(userId)
            }
    }

    /**
     * This trigger and every one below it notify in reverse registration order, so the most
     * recently registered listener hears first.
     */
    private fun triggerOnUserDataChanged() {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onDataChanged()
        }
    }

    private fun triggerOnGetUserDataSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onGetUserDataSuccess(userId)
        }
    }

    private fun triggerOnGetUserDataFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onGetUserDataFailed(userId, error, t)
        }
    }

    private fun triggerOnGetUserDataCanceled(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onGetUserDataCanceled(userId)
        }
    }

    /**
     * Used only for the no-signed-in-user case; internalDatabaseListener logs it.
     */
    private fun triggerOnDatabaseError(error: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onDataBaseError(error)
        }
    }

    private fun triggerOnAddUserToDatabaseSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onAddUserToDatabaseSuccess(userId)
        }
    }

    private fun triggerOnAddUserToDatabaseFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onAddUserToDatabaseFailed(userId, error, t)
        }
    }

    private fun triggerOnRemoveUserFromDatabaseSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onRemoveUserFromDatabaseSuccess(userId)
        }
    }

    private fun triggerOnRemoveUserFromDatabaseFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onRemoveUserFromDatabaseFailed(userId, error, t)
        }
    }

    private fun triggerOnSaveAllDataSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveAllDataSuccess(userId)
        }
    }

    private fun triggerOnSaveAllDataFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveAllDataFailed(userId, error, t)
        }
    }

    private fun triggerOnSaveFavoritesSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveFavoritesSuccess(userId)
        }
    }

    private fun triggerOnSaveFavoritesFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveFavoritesFailed(userId, error, t)
        }
    }

    private fun triggerOnSaveRatingsSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveRatingsSuccess(userId)
        }
    }

    private fun triggerOnSaveRatingsFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveRatingsFailed(userId, error, t)
        }
    }

    private fun triggerOnSaveShoppingListSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveShoppingListSuccess(userId)
        }
    }

    private fun triggerOnSaveShoppingListFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveShoppingListFailed(userId, error, t)
        }
    }

    private fun triggerOnSaveUserSettingsSuccess(userId: String) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveUserSettingsSuccess(userId)
        }
    }

    private fun triggerOnSaveUserSettingsFailed(userId: String, error: String, t: Throwable? = null) {
        for (i in listeners.size - 1 downTo 0) {
            listeners[i].onSaveUserSettingsFailed(userId, error, t)
        }
    }

    /**
     * Every message goes through Log with TAG.
     */
    private fun logMe(text: String) {
        Log.e(TAG, text)
    }

    /**
     * Comparison and transfer form of one user node. Its property names are the child keys written
     * by setValue, and its equals decides whether saveAllData can skip a write.
     */
    private class DatabaseUser {
        val favorites: MutableList<Int> = mutableListOf()
        val shoppingList: MutableList<DatabaseShoppingList> = mutableListOf()
        val ratedRecipies: MutableList<DatabaseRatedRecipe> = mutableListOf()
        /**
         * Keeps default settings when the cloud map has no settings keys.
         */
        var userSettings: DatabaseUserSettings = DatabaseUserSettings()

        /**
         * Compares this cloud state with freshly built app state one part at a time and returns
         * false at the first difference.
         */
        fun isCloudEqualToApp(): Boolean {
            val localFavorites = FavoriteVault.getRecipeIds().toList()
            if(!areFavoritesListIdentical(localFavorites, favorites))
                return false

            val localRatedRecipes = DatabaseRatedRecipe.buildListFromCurrent()
            if(!areRatingsIdentical(localRatedRecipes, ratedRecipies))
                return false

            val localShoppingList = DatabaseShoppingList.buildListFromCurrent()
            if(!areShoppingListsIdentical(localShoppingList, shoppingList))
                return false

            val localUserSettings = DatabaseUserSettings.buildFromCurrent()
            if(!areUserSettingsIdentical(localUserSettings, userSettings))
                return false

            return true
        }

        /**
         * Each of the four parts is replaced in the app independently, and only when it differs.
         * Parts that already match cause no database writes and fire no observers.
         */
        fun saveToAppIfNotEqual() {
            val localFavorites = FavoriteVault.getRecipeIds().toList()
            if(!areFavoritesListIdentical(localFavorites, favorites)) {
                logMe("saveToAppIfNotEqual, favorites not identical, save to app")
                // Replaces the whole local list rather than merging it.
                saveFavoritesToApp(favorites)
            } else {
                logMe("saveToAppIfNotEqual, favorites identical, skip save")
            }

            val localRatedRecipes = DatabaseRatedRecipe.buildListFromCurrent()
            if(!areRatingsIdentical(localRatedRecipes, ratedRecipies)) {
                logMe("saveToAppIfNotEqual, ratings not identical, save to app")
                // Goes through saveRatingsToApp, which keeps the ratings observer off while it
                // writes.
                saveRatingsToApp(ratedRecipies)
            } else {
                logMe("saveToAppIfNotEqual, ratings identical, skip save")
            }

            val localShoppingList = DatabaseShoppingList.buildListFromCurrent()
            if(!areShoppingListsIdentical(localShoppingList, shoppingList)) {
                logMe("saveToAppIfNotEqual, shoppingLists not identical, save to app")
                // Clears and rebuilds the local shopping list, then reloads the vault.
                saveShoppingListToApp(shoppingList)
            } else {
                logMe("saveToAppIfNotEqual, shoppingLists identical, skip save")
            }

            val localUserSettings = DatabaseUserSettings.buildFromCurrent()
            if(!areUserSettingsIdentical(localUserSettings, userSettings)) {
                logMe("saveToAppIfNotEqual, userSettings not identical, save to app")
                // All four settings values are written, including a null mail or date.
                saveUserSettingsToApp(userSettings)
            } else {
                logMe("saveToAppIfNotEqual, userSettings identical, skip save")
            }
        }

        /**
         * Favorites are compared as int arrays, which is order-sensitive. The three other parts
         * use equality of lists or objects, which relies on the element classes' equals.
         */
        override fun equals(other: Any?): Boolean {
            if(this === other)
                return true
            if (other !is DatabaseUser)
                return false

            if(!favorites.toIntArray().contentEquals(other.favorites.toIntArray()))
                return false
            if(shoppingList != other.shoppingList)
                return false
            if(ratedRecipies != other.ratedRecipies)
                return false
            if(userSettings != other.userSettings)
                return false

            return true
        }

        /**
         * The list hash agrees with element-by-element equality, so equal users get equal hashes.
         */
        override fun hashCode(): Int {
            var result = favorites.hashCode()
            result = 31 * result + shoppingList.hashCode()
            result = 31 * result + ratedRecipies.hashCode()
            result = 31 * result + userSettings.hashCode()
            return result
        }

        companion object {
            @JvmStatic
            fun buildFromCurrent(userId: String): DatabaseUser {
                val databaseUser = DatabaseUser()
                databaseUser.favorites.addAll(FavoriteVault.getRecipeIds().toList())
                databaseUser.shoppingList.addAll(DatabaseShoppingList.buildListFromCurrent())
                databaseUser.ratedRecipies.addAll(DatabaseRatedRecipe.buildListFromCurrent())
                databaseUser.userSettings.fillFromCurrent()
                return databaseUser
            }

            @JvmStatic
            fun buildFromHashMap(hashMap: HashMap<String, Any?>?): DatabaseUser {
                val user = DatabaseUser()

                hashMap?.let {
                    hashMap.keys.forEach { key ->
                        when (key) {
                            "favorites" -> {
                                hashMap.getValue(key).let {
                                    if(it is MutableList<*>) {
                                        // The lambda returns a Boolean, never null, so isValid is
                                        // true for any non-empty list. An empty list gives null,
                                        // and nothing is added.
                                        val isValid = it.mapNotNull { v ->
                                            v as? Int != null
                                        }.any()
                                        if(isValid) {
                                            // The database returns whole numbers as Long, so each
                                            // element is converted through Number and non-numbers
                                            // are dropped. For example, [3L, 7L] becomes [3, 7].
                                            it.mapNotNull { v -> (v as? Number)?.toInt() }
                                        }
                                        else null
                                    } else null
                                }.let {
                                    if(it != null)
                                        user.favorites.addAll(it)
                                }
                            }
                            "ratedRecipies" -> {
                                hashMap.getValue(key).let {
                                    if(it is MutableList<*>) {
                                        // Each element goes through DatabaseRatedRecipe.buildFrom,
                                        // and elements that are not maps are dropped.
                                        it.mapNotNull { v ->
                                            DatabaseRatedRecipe.buildFrom(v)
                                        }
                                    } else null
                                }.let {
                                    if(it != null)
                                        user.ratedRecipies.addAll(it)
                                }
                            }
                            "shoppingList" -> {
                                hashMap.getValue(key).let {
                                    if(it is MutableList<*>) {
                                        // Same per-element parsing, using
                                        // DatabaseShoppingList.buildFrom.
                                        it.mapNotNull { v ->
                                            DatabaseShoppingList.buildFrom(v)
                                        }
                                    } else null
                                }.let {
                                    if(it != null)
                                        user.shoppingList.addAll(it)
                                }
                            }
                            "userSettings" -> (hashMap.getValue(key) as? HashMap<String, Any?>)?.let { user.userSettings = buildFromHashMap(it).userSettings }
                            "subscribedToDayRecipe" -> {
                                // The userSettings branch above passes its nested map back into
                                // this function, and that map's keys land in the branches here.
                                // The nested result's settings are then copied over, and the same
                                // keys are also accepted directly at the root.
                                hashMap.getValue(key).let {
                                    if(it is Boolean) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        user.userSettings.subscribedToDayRecipe = it
                                    }
                                }
                            }
                            "subscribedToWeekRecipe" -> {
                                hashMap.getValue(key).let {
                                    if(it is Boolean) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        user.userSettings.subscribedToWeekRecipe = it
                                    }
                                }
                            }
                            "newsletterDate" -> {
                                hashMap.getValue(key).let {
                                    // A whole-number date arrives as Long. Any other type leaves
                                    // newsletterDate null.
                                    if(it is Long) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        user.userSettings.newsletterDate = it
                                    }
                                }
                            }
                            "newsletterMail" -> {
                                hashMap.getValue(key).let {
                                    // Only a String is accepted for the mail; otherwise it stays
                                    // null.
                                    if(it is String) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        user.userSettings.newsletterMail = it
                                    }
                                }
                            }
                        }
                    }
                }
                // A user is returned even for a null map, with all four parts empty or defaulted.
                return user
            }
        }
    }

    /**
     * One shopping list recipe. The defaults recipeId -1 and portions 0 remain when the map lacks
     * those keys or holds another type.
     */
    private class DatabaseShoppingList {
        var recipeId = -1
        var portions = 0
        val boughtIngredients: MutableList<Int> = mutableListOf()

        constructor()

        constructor(recipeId: Int) {
            this.recipeId = recipeId
        }

        /**
         * Bought ingredients are compared in order. Locally built lists follow the recipe's packed
         * ingredient order.
         */
        override fun equals(other: Any?): Boolean {
            if(this === other)
                return true
            if (other !is DatabaseShoppingList)
                return false

            if(recipeId != other.recipeId)
                return false
            if(portions != other.portions)
                return false
            if(!boughtIngredients.toIntArray().contentEquals(other.boughtIngredients.toIntArray()))
                return false

            return true
        }

        override fun hashCode(): Int {
            var result = recipeId
            result = 31 * result + portions
            result = 31 * result + boughtIngredients.hashCode()
            return result
        }

        companion object {
            @JvmStatic
            fun buildFrom(any: Any?): DatabaseShoppingList? {
                val hashMap = any as? HashMap<String, Any?>

                hashMap?.let {
                    val dbShoppingListItem = DatabaseShoppingList()
                    hashMap.keys.forEach { key ->
                        when (key) {
                            "recipeId" -> {
                                hashMap.getValue(key).let {
                                    if(it is Long) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        dbShoppingListItem.recipeId = it.toInt()
                                    }
                                }
                            }
                            "portions" -> {
                                hashMap.getValue(key).let {
                                    if(it is Long) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        dbShoppingListItem.portions = it.toInt()
                                    }
                                }
                            }
                            "boughtIngredients" -> {
                                hashMap.getValue(key).let {
                                    if(it is MutableList<*>) {
                                        // Same rule as for favorites: any non-empty list passes,
                                        // and numeric elements are converted to Int.
                                        val isValid = it.mapNotNull { v ->
                                            v as? Int != null
                                        }.any()
                                        if(isValid) {
                                            it.mapNotNull { v -> (v as? Number)?.toInt() }
                                        }
                                        else null
                                    } else null
                                }.let {
                                    if(it != null)
                                        dbShoppingListItem.boughtIngredients.addAll(it)
                                }
                            }
                        }
                    }
                    return dbShoppingListItem
                }
                return null
            }

            @JvmStatic
            fun buildListFromCurrent(): MutableList<DatabaseShoppingList> {
                val result: MutableList<DatabaseShoppingList> = mutableListOf()
                for(i in 0 until ShoppingListVault.getRecipeCount()) {
                    val recipe = ShoppingListVault.getRecipe(i)!!
                    val dbShoppingListItem = DatabaseShoppingList(recipe.id)
                    dbShoppingListItem.portions = ShoppingListVault.getRecipePortions(i)

                    for(idx in 0 until recipe.ingredientPackedCount) {
                        val ingredient = recipe.getIngredientPacked(idx)
                        if(ShoppingListVault.getRecipeIngredientMark(i, ingredient.id))
                            dbShoppingListItem.boughtIngredients.add(ingredient.id)
                    }
                    result.add(dbShoppingListItem)
                }
                return result
            }
        }
    }

    /**
     * One recipe id and rating pair. Its defaults, -1 and 0, remain when keys are absent or not
     * Long.
     */
    private class DatabaseRatedRecipe {
        var recipeId = -1
        var rating = 0

        constructor()

        constructor(recipeId: Int, rating: Int) {
            this.recipeId = recipeId
            this.rating = rating
        }

        override fun equals(other: Any?): Boolean {
            if(this === other)
                return true
            if (other !is DatabaseRatedRecipe)
                return false

            if(recipeId != other.recipeId)
                return false
            if(rating != other.rating)
                return false

            return true
        }

        override fun hashCode(): Int {
            var result = recipeId
            result = 31 * result + rating
            return result
        }

        companion object {
            @JvmStatic
            fun buildFrom(any: Any?): DatabaseRatedRecipe? {
                val hashMap = any as? HashMap<String, Any?>

                hashMap?.let {
                    val dbRatedRecipe = DatabaseRatedRecipe()
                    hashMap.keys.forEach { key ->
                        when (key) {
                            "recipeId" -> {
                                hashMap.getValue(key).let {
                                    if(it is Long) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        dbRatedRecipe.recipeId = it.toInt()
                                    }
                                }
                            }
                            "rating" -> {
                                hashMap.getValue(key).let {
                                    if(it is Long) {
                                        it
                                    } else null
                                }.let {
                                    if(it != null) {
                                        dbRatedRecipe.rating = it.toInt()
                                    }
                                }
                            }
                        }
                    }
                    return dbRatedRecipe
                }
                return null
            }

            @JvmStatic
            fun buildListFromCurrent(): MutableList<DatabaseRatedRecipe> {
                val result: MutableList<DatabaseRatedRecipe> = mutableListOf()
                val ratings = DatabaseHelper.getInstance().personalRecipeRatings
                if(ratings.isNotEmpty()) {
                    for(i in 0 until ratings.size step 2) {
                        val recipeId = ratings[i + 0]
                        val rating = ratings[i + 1]
                        result.add(DatabaseRatedRecipe(recipeId, rating))
                    }
                }
                return result
            }
        }
    }

    /**
     * Mirrors four SettingsHelper values. A null mail or date means that value is unset, and
     * equality checks all four fields.
     */
    private class DatabaseUserSettings {
        var subscribedToDayRecipe: Boolean = false
        var subscribedToWeekRecipe: Boolean = false
        var newsletterMail: String? = null
        var newsletterDate: Long? = null

        /**
         * Reads the four values that saveUserSettingsToApp writes back.
         */
        fun fillFromCurrent() {
            subscribedToDayRecipe = SettingsHelper.msg_rotd_enabled
            subscribedToWeekRecipe = SettingsHelper.msg_rotw_enabled
            newsletterMail = SettingsHelper.msg_newsletter_mail
            newsletterDate = SettingsHelper.msg_newsletter_date
        }

        override fun equals(other: Any?): Boolean {
            if(this === other)
                return true
            if (other !is DatabaseUserSettings)
                return false

            if(subscribedToDayRecipe != other.subscribedToDayRecipe)
                return false
            if(subscribedToWeekRecipe != other.subscribedToWeekRecipe)
                return false
            if(newsletterMail != other.newsletterMail)
                return false
            if(newsletterDate != other.newsletterDate)
                return false

            return true
        }

        override fun hashCode(): Int {
            var result = subscribedToDayRecipe.hashCode()
            result = 31 * result + subscribedToWeekRecipe.hashCode()
            result = 31 * result + (newsletterMail?.hashCode() ?: 0)
            result = 31 * result + (newsletterDate?.hashCode() ?: 0)
            return result
        }

        companion object {
            fun buildFromCurrent(): DatabaseUserSettings {
                val result= DatabaseUserSettings()
                result.fillFromCurrent()
                return result
            }
        }
    }

    //listener to observe changes of the firebase user state
    private val internalFirebaseUserListener = object : FirebaseUserProvider.IFirebaseUserListener {
        // Reacts to a sign-in change by detaching from the previous user's node and then preparing
        // the new user's node.
        override fun onUserStateChanged(oldUserId: String?, newUserId: String?) {
            logMe("onUserDataChanged, oldUserId = $oldUserId, newUserId = $newUserId")
            oldUserId?.let {
                // Detaching clears the cache first, so the new user's first snapshot takes the
                // merge branch.
                if(!it.isNullOrBlank()) {
                    //detach listener
                    detachValueListener(oldUserId)
                }
            }

            newUserId?.let {
                // Checks whether the new uid already has a node before live updates start.
                if(!it.isNullOrBlank()) {
                    //check if new user is known to the database
                    databaseRef.child("users").child(newUserId)
                    .get()
                    .addOnCompleteListener {
                        logMe("cloudData check after login for userId = $newUserId")
                        if (it.isSuccessful) {
                            if(!it.result.exists()) {
                                // With no node, the current app data is written as the new user's
                                // data; saveAllDataForUser reads the uid from
                                // FirebaseUserProvider, not from newUserId.
                                logMe("cloudData check after login, no data found, maybe first login for userId = $newUserId")
                                //nothing found, save current app data
                                saveAllDataForUser()
                            } else {
                                logMe("cloudData check after login, data found, add listener for userId = $newUserId")
                            }
                        } else {
                            logMe("cloudData check after login failed for userId = $newUserId")
                        }
                        // Attached after every outcome, including a failed check;
                        // attachValueListener reads the current uid itself.
                        attachValueListener()
                    }
                }
            }
        }
    }

    /**
     * Registered in init, it only logs data changes and errors.
     */
    private val internalDatabaseListener = object : IFirebaseDatabaseListener {
        override fun onDataChanged() {
            logMe("onDataChanged")
        }
        override fun onDataBaseError(error: String) {
            logMe("onDataBaseError, error = $error")
        }
    }

    /**
     * The comparison is order-sensitive: [1, 2] against [1, 2] is true, and [2, 1] against [1, 2]
     * is false.
     */
    private fun areFavoritesListIdentical(list1: List<Int>, list2: List<Int>): Boolean {
        if(list1.toIntArray().contentEquals(list2.toIntArray()))
            return true
        return false
    }

    /**
     * Replaces the stored favorites, reloads the vault from the database and then notifies
     * observers. The notification reaches saveFavorites, which skips the write while the cache
     * holds this same list.
     */
    private fun saveFavoritesToApp(list: List<Int>) {
        //clear existing old list
        DatabaseHelper.getInstance().clearFavorites()

        //save new list
        list.forEach{
            // Ids are added in cloud order, which keeps later order-sensitive comparisons
            // consistent.
            DatabaseHelper.getInstance().addFavorite(it)
        }

        //Update recipe stuff
        FavoriteVault.initialize(ContextProvider.getAnyContext())
        //notify observers
        FavoriteVault.sObserver.notifyChanged()
    }

    /**
     * Uses list equality, which compares entries in order through DatabaseShoppingList.equals.
     */
    private fun areShoppingListsIdentical(list1: List<DatabaseShoppingList>, list2: List<DatabaseShoppingList>): Boolean {
        if(list1 == list2)
            return true
        return false
    }

    /**
     * Clears the local shopping list, then stores each recipe's portions and every bought
     * ingredient id.
     */
    private fun saveShoppingListToApp(list: List<DatabaseShoppingList>) {
        //remove old list
        DatabaseHelper.getInstance().clearShoppingList()

        //add every recipe
        list.forEachIndexed { index, it ->
            //save recipe id and portions count
            DatabaseHelper.getInstance().setShoppingList(it.recipeId, it.portions)
            //save all ingredient "bought"-state
            it.boughtIngredients.forEach { boughtIngredient ->
                DatabaseHelper.getInstance().addShoppingListIngredient(it.recipeId, boughtIngredient)
            }
        }

        //reload the vault and notify observers
        ShoppingListVault.initialize(ContextProvider.getAnyContext())
        // The reload comes first so observers read the new list. The notification reaches
        // saveShoppingList, which compares against the cache.
        ShoppingListVault.sObservable.notifyChanged()
    }

    /**
     * Ordered comparison; the same ratings in a different order count as different.
     */
    private fun areRatingsIdentical(list1: List<DatabaseRatedRecipe>, list2: List<DatabaseRatedRecipe>): Boolean {
        if(list1 == list2)
            return true
        return false
    }

    /**
     * Ratings are replaced, not merged. The cloud listener is off meanwhile, so the half-written
     * states the database reports on each step are not saved back to the cloud.
     */
    private fun saveRatingsToApp(list: List<DatabaseRatedRecipe>) {
        DatabaseHelper.sObservablePersonalRatings.unregisterObserver(internalPersonalRatingsChangedListener)
        //clear old list
        DatabaseHelper.getInstance().clearPersonalRatings()

        //add all new ones
        list.forEach {
            // Each pair is stored with the same call the merge path uses to add cloud ratings.
            DatabaseHelper.getInstance().updatePersonalRecipeRating(it.recipeId, it.rating)
        }
        DatabaseHelper.sObservablePersonalRatings.registerObserver(internalPersonalRatingsChangedListener)
    }

    private fun areUserSettingsIdentical(userSettings1: DatabaseUserSettings, userSettings2: DatabaseUserSettings): Boolean {
        if(userSettings1 == userSettings2)
            return true
        return false
    }

    /**
     * Writes all four values, including a null mail or date.
     */
    private fun saveUserSettingsToApp(userSettings: DatabaseUserSettings) {
        SettingsHelper.msg_rotw_enabled = userSettings.subscribedToWeekRecipe
        SettingsHelper.msg_rotd_enabled = userSettings.subscribedToDayRecipe
        SettingsHelper.msg_newsletter_mail = userSettings.newsletterMail
        SettingsHelper.msg_newsletter_date = userSettings.newsletterDate
    }

    /**
     * Public wrappers that let the live listener be started or stopped by hand.
     */
    fun attachValueListenerDebug() {
        attachValueListener()
    }
    /**
     * Detaches for the current uid and clears the cache, or reports the no-user error.
     */
    fun detachValueListenerDebug() {
        val userId = FirebaseUserProvider.currentUser?.uid
        if(userId != null)
            detachValueListener(userId)
        else
            triggerOnDatabaseError(ContextProvider.getAnyContext().getString(R.string.firebaseDatabase_error_no_logged_in_user_found))
    }

    /**
     * Receives every snapshot of the current user's node after attachValueListener.
     */
    private val internalValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            logMe("onDataChanged called")
            // When the node is gone, both cache fields are cleared, so later saves write
            // unconditionally. Listeners are still notified at the end.
            if(!snapshot.exists()) {
                logMe("onDataChanged, data does not exist, maybe deleted?")
                cachedDatabaseUser = null
                cachedFirebaseUserId = null
            } else {
                val hashMap = snapshot.value as? HashMap<String, Any?>
                if(hashMap != null) {
                    logMe("onDataChanged, data found")
                    val databaseUser = DatabaseUser.buildFromHashMap(hashMap)
                    val currentUserId = FirebaseUserProvider.currentUser?.uid
                    // If the user signed out meanwhile, the handler returns without caching or
                    // notifying.
                    if(currentUserId == null) {
                        logMe("onDataChanged, no user found, maybe logged out during task, skip it")
                        return
                    }

                    logMe("onDataChanged, current user = $currentUserId")
                    // True for the first snapshot after login or a user switch, because detach
                    // leaves the cached id null.
                    if(currentUserId != cachedFirebaseUserId) {
                        logMe("onDataChanged, user changed, cachedUserId = $cachedFirebaseUserId")
                        //check for conflict
                        if(!databaseUser.isCloudEqualToApp()) {
                            logMe("onDataChanged, data not equal, show dialog")

                            // Favorites are merged as a union. Cloud ids that are not local are
                            // toggled on, and local ids stay. For example, local [1, 2] and cloud
                            // [2, 3] give local [1, 2, 3], which is then written to the cloud.
                            val localFavorites = FavoriteVault.getRecipeIds().toList()
                            if(!areFavoritesListIdentical(localFavorites, databaseUser.favorites)) {
                                databaseUser.favorites.forEach {
                                    if(!localFavorites.contains(it)) {
                                        FavoriteVault.toggleFavorite(ContextProvider.getAnyContext(), it)
                                    }
                                }
                                saveFavorites(currentUserId)
                            }

                            val localShoppingList = DatabaseShoppingList.buildListFromCurrent()
                            if(!areShoppingListsIdentical(localShoppingList, databaseUser.shoppingList)) {
                                //collect the local recipe ids
                                val localRecipeIds = mutableListOf<Int>()
                                // Local recipe ids are collected so cloud recipes absent from the
                                // app can be detected.
                                localShoppingList.forEach {
                                    localRecipeIds.add(it.recipeId)
                                }

                                //update when local recipe match is there
                                databaseUser.shoppingList.forEach {
                                    // A cloud recipe absent locally is added with its cloud
                                    // portions; local recipes absent from the cloud stay.
                                    if(!localRecipeIds.contains(it.recipeId)) {
                                        //recipe not found
                                        ShoppingListVault.setRecipePortions(ContextProvider.getAnyContext(), it.recipeId, it.portions)
                                    }

                                    //recipe found
                                    for(i in 0 until ShoppingListVault.getRecipeCount()) {
                                        val recipe = ShoppingListVault.getRecipe(i)!!
                                        if(recipe.id == it.recipeId) {
                                            // For a recipe present on both sides, the cloud
                                            // portions win, and the cloud marks are set on top of
                                            // the local ones. Local marks are never cleared.
                                            if(ShoppingListVault.getRecipePortions(i) != it.portions)
                                                ShoppingListVault.setRecipePortions(ContextProvider.getAnyContext(), it.recipeId, it.portions)
                                            it.boughtIngredients.forEach { mark ->
                                                ShoppingListVault.setRecipeIngredientMark(i, mark, true)
                                            }
                                        }
                                    }
                                }
                                // The merged list is written back so the cloud holds the union
                                // too.
                                saveShoppingList(currentUserId)
                            }

                            // Only cloud ratings for recipes with no local rating are added, so
                            // the local value wins where both exist. For example, local {5: 3} and
                            // cloud {5: 4, 9: 2} give {5: 3, 9: 2}.
                            val localRatings = DatabaseRatedRecipe.buildListFromCurrent()
                            if(!areRatingsIdentical(localRatings, databaseUser.ratedRecipies)) {
                                val localRatedRecipeIds = mutableListOf<Int>()
                                localRatings.forEach {
                                    localRatedRecipeIds.add(it.recipeId)
                                }

                                databaseUser.ratedRecipies.forEach {
                                    if(!localRatedRecipeIds.contains(it.recipeId)) {
                                        DatabaseHelper.getInstance().updatePersonalRecipeRating(it.recipeId, it.rating)
                                    }
                                }

                                saveRatings(currentUserId)
                            }

                            val localUserSettings = DatabaseUserSettings.buildFromCurrent()
                            val databaseUserSettings = databaseUser.userSettings
                            // A flag that differs between the two sides is set to true. Since one
                            // side was already true, the result is the logical OR. For example,
                            // local day off and cloud day on give on. Newsletter mail and date
                            // keep their local values.
                            if(!areUserSettingsIdentical(localUserSettings, databaseUserSettings)) {
                                //day
                                if(localUserSettings.subscribedToDayRecipe != databaseUserSettings.subscribedToDayRecipe) {
                                    localUserSettings.subscribedToDayRecipe = true
                                }
                                //week
                                if(localUserSettings.subscribedToWeekRecipe != databaseUserSettings.subscribedToWeekRecipe) {
                                    localUserSettings.subscribedToWeekRecipe = true
                                }

                                // The merged settings are stored in the app first, then
                                // saveUserSettings compares them with the cache and writes them.
                                saveUserSettingsToApp(localUserSettings)
                                saveUserSettings(currentUserId)
                            }
                            // Returns without caching or notifying. The cached id stays different,
                            // so the next snapshot, such as one caused by the merge writes above,
                            // takes this branch again and reaches the caching below once cloud and
                            // app match.
                            return
                        }
                    }

                    logMe("onDataChanged, user and cachedUser identical, save changes to app")
                    // The cache is set before saveToAppIfNotEqual, for the same reason as in
                    // readFullData, and the uid is read again at this point.
                    cachedDatabaseUser = databaseUser
                    cachedFirebaseUserId = FirebaseUserProvider.currentUser?.uid
                    databaseUser.saveToAppIfNotEqual()
                } else {
                    logMe("onDataChanged, invalid data found")
                }
            }

            // Reached after a node removal, invalid data or a normal update, but not after a merge
            // or a sign-out.
            triggerOnUserDataChanged()
        }

        override fun onCancelled(error: DatabaseError) {
            // A cancellation is only logged, and the listener is not attached again here.
            logMe("onDataCancelled, error = ${error.message} ")
        }
    }

    private val internalSettingsChangedListener = object : SettingsHelper.ISettingsListener {
        // Resolves the current uid at call time; with nobody signed in it ends in onDataBaseError.
        override fun onSettingsChanged() {
            saveUserSettings()
        }
    }

    private val internalShoppingListVaultChangedListener = object : ShoppingListVault.Observer {
        // Every vault change leads to a compare-then-write of the shoppingList child.
        override fun onShoppingListVaultChanged() {
            saveShoppingList()
        }
    }

    private val internalFavoriteVaultChangedListener = object : FavoriteVault.Observer {
        // Every favorites change leads to a compare-then-write of the favorites child.
        override fun onFavoriteVaultChanged() {
            saveFavorites()
        }
    }

    private val internalPersonalRatingsChangedListener = object : DatabaseHelper.Observer {
        // Fires for rating changes while registered; saveRatingsToApp removes it for the time it
        // spends rewriting.
        override fun onPersonalRatingsChanged() {
            saveRatings()
        }
    }

    /**
     * Runs on first access to the object. Kotlin runs property initializers and init blocks in
     * textual order, so this block must follow the listener properties above, or it would register
     * null references. Apart from the ratings observer's temporary removal, nothing here is
     * unregistered again.
     */
    init {
        FirebaseUserProvider.registerListener(internalFirebaseUserListener)
        // Registered before any outside listener, so it sits at index 0 and is notified last.
        registerListener(internalDatabaseListener)
        SettingsHelper.registerListener(internalSettingsChangedListener)
        ShoppingListVault.sObservable.registerObserver(internalShoppingListVaultChangedListener)
        FavoriteVault.sObserver.registerObserver(internalFavoriteVaultChangedListener)
        DatabaseHelper.sObservablePersonalRatings.registerObserver(internalPersonalRatingsChangedListener)
    }
}
