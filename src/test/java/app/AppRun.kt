package app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import de.evlator.rezepte.AppContext
import de.evlator.rezepte.CoreActivity
import de.evlator.rezepte.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the app as Android would on a phone, with Robolectric as the host: the backend stand-in, the
 * start-up provider AppContext, then SplashActivity from the launcher (or a deep link); every activity
 * the app starts is created in turn. All the rest is the app's own code.
 */
class AppRun(uri: String? = null, private val server: Boolean = true) {
    val activities = ArrayList<ActivityController<out Activity>>()

    init {
        if (server) BackendServer.start() else BackendServer.stop()
        Robolectric.setupContentProvider(AppContext::class.java, "de.lorvanix.eatclub.appcontext")
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                     else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        activities += Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
    }

    val current: Activity get() = activities.last().get()

    /** Runs the main looper, in steps of [stepMs] of its clock, until [done] or [timeoutMs] of real time. */
    fun runUntil(timeoutMs: Long = 60_000, stepMs: Long = 100, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            startNextActivities()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Creates the activities the app started, and takes finished ones down, as the host would. */
    fun startNextActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val next = app.nextStartedActivity ?: break
            val cls = Class.forName(next.component?.className ?: continue).asSubclass(Activity::class.java)
            activities.filter { !it.get().isFinishing }.lastOrNull()?.pause()?.stop()
            activities += Robolectric.buildActivity(cls, next).setup()
        }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /** Until CoreActivity shows (true) or the splash shows its error panel (false). */
    fun runUntilStarted(timeoutMs: Long = 60_000): Boolean {
        runUntil(timeoutMs) { current is CoreActivity || errorShown() }
        runUntil(1_500)
        return current is CoreActivity
    }

    fun errorShown(): Boolean = (current as? SplashActivity)
        ?.findViewById<View>(de.evlator.rezeptebase.R.id.container_network_down)?.let { it.isShown && it.alpha > 0f } == true

    val core: CoreActivity get() = current as CoreActivity

    /** The screen shown in CoreActivity's main container. */
    val screen: Fragment? get() = core.supportFragmentManager.findFragmentById(de.lorvanix.eatclub.R.id.fragment_container_main)

    /** Taps the drawer entry [navId] and returns the screen then shown. */
    fun tapNav(navId: Int): Fragment? {
        core.findViewById<View>(de.lorvanix.eatclub.R.id.navigation_drawer_buttons).findViewById<View>(navId).performClick()
        idle()
        return screen
    }

    /** Runs the main looper for [frames] frames of 16 ms, drawing each, so animations and slides settle. */
    fun idle(frames: Int = 60) {
        val decor = current.window.decorView
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(maxOf(1, decor.width), maxOf(1, decor.height), android.graphics.Bitmap.Config.ARGB_8888))
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            startNextActivities()
            decor.draw(canvas)
        }
    }

    /** The texts on the screen, top to bottom. */
    fun texts(view: View = current.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
