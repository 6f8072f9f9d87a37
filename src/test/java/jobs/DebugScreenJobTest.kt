package jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.AppRun
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import de.evlator.model.FirebaseUserProvider
import de.evlator.rezepte.TestAreaFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The nav_debug route opens TestAreaFragment; its buttons register, sign in and out, and drive the cloud store. */
@RunWith(RobolectricTestRunner::class)
class DebugScreenJobTest {

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
        BackendServer.stop()
    }

    @Test
    fun debugScreenSignsInAndDrivesTheCloud() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // no drawer entry leads there; the route itself does
        assertNull(run.core.findViewById<View>(R.id.nav_debug))
        run.core.onNavigationItemClicked(View(run.core).apply { id = R.id.nav_debug })
        run.idle()
        val screen = run.screen
        assertTrue(screen is TestAreaFragment)
        val view = screen!!.requireView()
        fun tap(id: Int) { view.findViewById<View>(id).performClick(); run.idle() }
        val userInfo = view.findViewById<TextView>(R.id.text_userInfo)
        assertEquals("NULL", userInfo.text.toString())

        // sign-in without an address is refused
        tap(R.id.btn_login)
        assertEquals("Email muss angegeben werden.", ShadowToast.getTextOfLatestToast())
        assertFalse(FirebaseUserProvider.hasUser())

        // register: signed in, and the first sign-in puts the app's data into the cloud
        val mail = "debug.job.${System.nanoTime()}@mail.example"
        view.findViewById<EditText>(R.id.input_email).setText(mail)
        view.findViewById<EditText>(R.id.input_pass).setText("secret1")
        tap(R.id.btn_register)
        assertEquals("Email: $mail", userInfo.text.toString())
        assertEquals("SignOut", view.findViewById<TextView>(R.id.btn_login).text.toString())
        val uid = FirebaseUserProvider.currentUser!!.uid
        val node = FirebaseDatabase.getInstance("https://recipes-cloud-db.example/").reference.child("users").child(uid)
        assertTrue(node.get().result.exists())

        // the cloud buttons: remove the user's data, add it again, load it
        tap(R.id.btn_trigger_remove_current_user)
        assertEquals("RemoveUserFromDatabaseSuccess for userId = $uid", ShadowToast.getTextOfLatestToast())
        assertFalse(node.get().result.exists())
        tap(R.id.btn_trigger_add_current_user)
        assertTrue(node.get().result.exists())
        tap(R.id.btn_trigger_get_user_data)
        assertEquals("GetUserDataSuccess with userId = $uid", ShadowToast.getTextOfLatestToast())
        tap(R.id.btn_trigger_save_favorites)
        assertEquals("SaveFavoritesSuccess for userId = $uid", ShadowToast.getTextOfLatestToast())

        // sign out, then sign in again with the same button
        tap(R.id.btn_login)
        assertFalse(FirebaseUserProvider.hasUser())
        assertEquals("NULL", userInfo.text.toString())
        tap(R.id.btn_login)
        assertEquals(uid, FirebaseUserProvider.currentUser?.uid)
        assertEquals("SignInSuccess with email = $mail", ShadowToast.getTextOfLatestToast())
    }
}
