/*
 * Checks cloud sync: local favourites, shopping list, ratings and a setting are set through the
 * app's vaults and helpers, then a sign-in through FirebaseUserProvider uploads them to a per-user
 * node of a FirebaseDatabase, which node() reads back. Writes to that node are expected in the app
 * after idle. A later sign-in, after edits on both sides, is expected to merge them. The vaults,
 * the database helper and the sign-in and billing state are static, so clearLocalData runs before
 * the data is set and again in tearDown.
 */
package jobs

import android.os.Looper
import android.view.View
import app.AppRun
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import de.evlator.data.DatabaseHelper
import de.evlator.data.FavoriteVault
import de.evlator.data.ShoppingListVault
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.model.FirebaseUserProvider
import de.evlator.rezepte.UnlockSubscribeDialogFragment
import de.evlator.util.SettingsHelper
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Favourites, shopping list, ratings and settings go up to users/{uid}, come back down, and are merged on a conflict. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncJobTest {

    @After
    fun tearDown() {
        // the sign-in, billing and app state is static: sign out and revoke, and let the app hear it
        FirebaseAuth.getInstance().signOut()
        SubscriptionGrants.revokeSubscriptionsForTests()
        shadowOf(Looper.getMainLooper()).idle()
        clearLocalData()
        BackendServer.stop()
    }

    /** The vaults and the database helper are static: no favourites, shopping list or ratings before or after. */
    private fun clearLocalData() {
        val context = RuntimeEnvironment.getApplication()
        // Toggling a listed favourite removes it, so every id is cleared.
        for (id in FavoriteVault.getRecipeIds()) FavoriteVault.toggleFavorite(context, id)
        // Always removes the recipe at index 0 until the count reaches zero.
        while (ShoppingListVault.getRecipeCount() > 0) ShoppingListVault.removeRecipe(context, ShoppingListVault.getRecipeId(0))
        DatabaseHelper.getInstance().clearPersonalRatings()
    }

    @Test
    fun appDataGoesUpComesDownAndMerges() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // Without a subscription the cloud button only offers the subscription.
        run.tapNav(R.id.nav_favorites)!!.requireView().findViewById<View>(R.id.toolBarCloudBtn).performClick()
        run.idle()
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(run.core.supportFragmentManager))

        // Cleared after the start, so only the values set below are compared.
        clearLocalData()
        SubscriptionGrants.grantSubscriptionsForTests("pit_eatclub_subscription_1year")
        val ctx = run.core
        FavoriteVault.toggleFavorite(ctx, 101)
        ShoppingListVault.setRecipePortions(ctx, 102, 3)
        // Marks ingredient 9 of the list's first recipe, 102, as bought; it appears below as
        // boughtIngredients [9].
        ShoppingListVault.setRecipeIngredientMark(0, 9, true)
        DatabaseHelper.getInstance().updatePersonalRecipeRating(103, 4)
        // This setting is uploaded as subscribedToWeekRecipe, so false is expected there.
        SettingsHelper.msg_rotw_enabled = false
        run.idle()

        // the first sign-in puts the app's data under users/{uid}
        val mail = "cloud.job.${System.nanoTime()}@mail.example"
        FirebaseUserProvider.createUserWithEmailAndPassword(mail, "secret1")
        run.idle()
        val cloud = FirebaseDatabase.getInstance("https://recipes-cloud-db.example/").reference.child("users").child(FirebaseUserProvider.currentUser!!.uid)
        // Reads the result of get() right away and cuts one key out of the user's map; whole
        // numbers come back as Long, hence the L suffixes.
        fun node(key: String) = (cloud.get().result.value as Map<*, *>)[key]
        assertEquals(listOf(101L), node("favorites"))
        assertEquals(listOf(mapOf("recipeId" to 102L, "portions" to 3L, "boughtIngredients" to listOf(9L))), node("shoppingList"))
        assertEquals(listOf(mapOf("recipeId" to 103L, "rating" to 4L)), node("ratedRecipies"))
        val settings = node("userSettings") as Map<*, *>
        // The day-recipe flag is not changed here, so it is expected to stay true, and the week
        // flag to be false from the setting above.
        assertEquals(listOf(true, false), listOf(settings["subscribedToDayRecipe"], settings["subscribedToWeekRecipe"]))

        // a change in the app goes up
        FavoriteVault.toggleFavorite(ctx, 104)
        run.idle()
        assertEquals(setOf(101L, 104L), (node("favorites") as List<*>).toSet())

        // a change made on another device comes down
        cloud.child("favorites").setValue(listOf(105))
        cloud.child("userSettings").child("subscribedToWeekRecipe").setValue(true)
        cloud.child("ratedRecipies").setValue(listOf(mapOf("recipeId" to 106, "rating" to 5)))
        run.idle()
        assertEquals(listOf(105), FavoriteVault.getRecipeIds().toList())
        assertTrue(SettingsHelper.msg_rotw_enabled)
        // Ratings come back as a flat list of recipe id then rating, so the downloaded rating
        // replaced 103.
        assertEquals(listOf(106, 5), DatabaseHelper.getInstance().personalRecipeRatings)
        assertEquals(listOf(mapOf("recipeId" to 106L, "rating" to 5L)), node("ratedRecipies"))

        // signed out, the app changes; the next sign-in merges both sides instead of overwriting one
        FirebaseUserProvider.signOut()
        run.idle()
        // Changed in the cloud while signed out, so the next sign-in has a remote change to merge.
        cloud.child("userSettings").child("subscribedToWeekRecipe").setValue(false)
        FavoriteVault.toggleFavorite(ctx, 107)
        ShoppingListVault.removeRecipe(ctx, 102)
        run.idle()
        FirebaseUserProvider.signInUserWithEmailAndPassword(mail, "secret1")
        run.idle()
        assertEquals(setOf(105, 107), FavoriteVault.getRecipeIds().toSet())
        assertEquals(setOf(105L, 107L), (node("favorites") as List<*>).toSet())
        // The recipe removed while signed out keeps its 3 portions after the merge, because the
        // cloud copy still held it.
        assertEquals(3, ShoppingListVault.getRecipePortionsById(102))
        assertFalse((node("shoppingList") as List<*>).isEmpty())
        // The cloud flag was set to false while signed out, but after the merge both the app and
        // the cloud have it true.
        assertEquals(true to true, SettingsHelper.msg_rotw_enabled to (node("userSettings") as Map<*, *>)["subscribedToWeekRecipe"])
    }
}
