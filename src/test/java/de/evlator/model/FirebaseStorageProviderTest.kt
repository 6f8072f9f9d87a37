/*
 * Checks that favourites, the shopping list, personal ratings and the day-recipe setting are
 * written to the Firebase realtime database under the signed-in user. It also checks that they are
 * restored from there after a sign-out and a new sign-in. Recipe data comes from one major update
 * against the local BackendServer, which is stopped once the update has run. Every change is
 * followed by running the main looper, so its write and the echo from the database are handled
 * before the next step.
 */
package de.evlator.model

import android.os.Looper
import backend.BackendServer
import com.google.firebase.database.FirebaseDatabase
import de.evlator.data.DatabaseHelper
import de.evlator.data.FavoriteVault
import de.evlator.data.ShoppingListVault
import de.evlator.data.UpdateMajorDataHttpTask
import de.evlator.rezepte.ContextProvider
import de.evlator.util.SettingsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseStorageProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Snapshot of the five local values the test compares: the sorted favourite ids and the
     * portions of recipe 102 (0 if it is not on the list). Next come whether the list holds
     * exactly one recipe with ingredient mark 9 set on its first recipe, the personal ratings
     * list, and the day-recipe setting.
     */
    private fun local() = listOf(FavoriteVault.getRecipeIds().sorted(), if (ShoppingListVault.hasRecipe(102)) ShoppingListVault.getRecipePortionsById(102) else 0,
        ShoppingListVault.getRecipeCount() == 1 && ShoppingListVault.getRecipeIngredientMark(0, 9),
        DatabaseHelper.getInstance().personalRecipeRatings, SettingsHelper.msg_rotd_enabled)

    @Test
    fun favouritesShoppingListRatingsAndSettingsGoToTheCloudAndComeBack() {
        ContextProvider.setContext(context)
        SettingsHelper.init(context)
        BackendServer.start()
        try {
            UpdateMajorDataHttpTask(context).execute(40, Looper.getMainLooper(), context)
        } finally {
            BackendServer.stop()
        }
        FavoriteVault.initialize(context)
        ShoppingListVault.initialize(context)
        FirebaseStorageProvider.registerListener(null)

        FirebaseUserProvider.createUserWithEmailAndPassword("koch@example.org", "geheim1")
        idle()
        val uid = FirebaseUserProvider.currentUser!!.uid
        // One change at a time, as a user makes them: each is written and its echo from the cloud handled.
        listOf({ FavoriteVault.toggleFavorite(context, 103) }, { FavoriteVault.toggleFavorite(context, 101) },
            { ShoppingListVault.setRecipePortions(context, 102, 3) }, { ShoppingListVault.setRecipeIngredientMark(0, 9, true) },
            { DatabaseHelper.getInstance().updatePersonalRecipeRating(101, 8) }, { SettingsHelper.msg_rotd_enabled = true })
            .forEach { it(); idle() }
        val written = listOf(listOf(101, 103), 3, true, arrayListOf(101, 8), true)
        assertEquals(written, local())

        // Numbers come back from the database as Long, and the favourites are sorted because their
        // stored order is not compared.
        val cloud = FirebaseDatabase.getInstance("https://recipes-cloud-db.example/").reference.child("users").child(uid).get().result.value as Map<*, *>
        assertEquals(listOf(101L, 103L), (cloud["favorites"] as List<*>).sortedBy { it as Long })
        assertEquals(listOf(mapOf("recipeId" to 102L, "portions" to 3L, "boughtIngredients" to listOf(9L))), cloud["shoppingList"])
        assertEquals(listOf(mapOf("recipeId" to 101L, "rating" to 8L)), cloud["ratedRecipies"])
        assertEquals(true, (cloud["userSettings"] as Map<*, *>)["subscribedToDayRecipe"])

        // Signed out, the app forgets its data; signing in again brings it back from the cloud.
        FirebaseUserProvider.signOut()
        idle()
        DatabaseHelper.getInstance().clearFavorites()
        FavoriteVault.initialize(context)
        ShoppingListVault.removeRecipe(context, 102)
        DatabaseHelper.getInstance().clearPersonalRatings()
        SettingsHelper.msg_rotd_enabled = false
        idle()
        // Every value is back at its empty default, so what returns below can only come from the
        // cloud.
        assertEquals(listOf(emptyList<Int>(), 0, false, arrayListOf<Int>(), false), local())

        FirebaseUserProvider.signInUserWithEmailAndPassword("koch@example.org", "geheim1")
        idle()
        assertTrue(FirebaseUserProvider.hasUser())
        assertEquals(written, local())
    }
}
