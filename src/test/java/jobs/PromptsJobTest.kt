/*
 * Prepares the preferences as if the app had already started a given number of times, starts it,
 * and checks which prompt CoreActivity shows. With four earlier starts it shows the rating
 * invitation; with one it asks about notifications. After that it simulates time away by stopping
 * and restarting the activity around looper time: the same screen comes back after 5 minutes, and
 * the app restarts from the splash after 31 minutes. startedBefore must run before AppRun is
 * created.
 */
package jobs

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.AppRun
import backend.BackendServer
import de.evlator.rezepte.AbstractAppContext
import de.evlator.rezepte.CoreActivity
import de.evlator.rezepte.DialogFragmentPostNotificationQuestion
import de.evlator.rezepte.SplashActivity
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Prompts on CoreActivity's resume: rating invitation after N starts, notification question, restart to the splash after 30 min away. */
@RunWith(RobolectricTestRunner::class)
class PromptsJobTest {

    @After
    fun stop() = BackendServer.stop()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The start count, the rating flag and the notification dialog count are kept in this
     * preferences file.
     */
    private val appPrefs get() = app.getSharedPreferences("application_preferences", 0)

    /** As in a fresh process (the tests share one JVM), after [starts] earlier starts (the consent tool was shown at the first). */
    private fun startedBefore(starts: Int) {
        // These statics keep their values from test to test in the shared JVM, so both are reset.
        // A zero sDownAt means no time away is recorded when the app starts.
        AbstractAppContext.sActivityCount = 0
        AbstractAppContext.sDownAt = 0L
        // Stores the number of earlier starts; the start made by this test comes on top of it.
        appPrefs.edit().putInt("property_app_start", starts).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("IABConsent_CMPToolShownAppStartCount", 1).commit()
    }

    @Test
    fun ratingInvitationOnTheFifthStart() {
        // Four earlier starts make this the fifth one, when the rating invitation is due.
        startedBefore(4)
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val rating = run.core.supportFragmentManager.findFragmentByTag("rating_invitation")!!
        // The shown flag is set as soon as the invitation appears.
        assertTrue(appPrefs.getBoolean("property_rating_info_shown", false))

        shadowOf(app).clearNextStartedActivities()
        rating.requireView().findViewById<View>(R.id.popupdialog_button_yes).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Yes opens the Play Store link from the app's resources as a view intent.
        assertEquals(app.getString(R.string.play_store_link), store.dataString)
        run.idle()
        assertTrue(run.core.supportFragmentManager.findFragmentByTag("rating_invitation") == null)
    }

    @Test
    fun notificationQuestionAndRestartAfterHalfAnHour() {
        // With one earlier start, the notification question is shown instead of the rating
        // invitation.
        startedBefore(1)
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val core = run.core
        val question = core.supportFragmentManager.findFragmentByTag(DialogFragmentPostNotificationQuestion.TAG)!!
        // The question counts how often it has been displayed, here for the first time.
        assertEquals(1, appPrefs.getInt("notification_dialog_display_count", 0))
        assertTrue(question.requireView().findViewById<TextView>(R.id.text).text.endsWith("Benachrichtigungen in den Einstellungen."))
        shadowOf(app).clearNextStartedActivities()
        question.requireView().findViewById<View>(R.id.btn_yes).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        // Yes opens the system notification settings for this package.
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        run.idle()
        assertFalse(DialogFragmentPostNotificationQuestion.hasInstance(core.supportFragmentManager))

        // away for 5 minutes: back in the same screen
        fun away(minutes: Long) {
            // Pauses and stops the latest activity, advances the main looper by the given minutes
            // of time away, then restarts and resumes it. The resume code therefore sees the
            // elapsed time.
            run.activities.last().pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            run.activities.last().restart().resume()
            run.idle()
        }
        away(5)
        // Five minutes away keeps the very same CoreActivity.
        assertSame(core, run.current)
        // away for 31 minutes: the app starts again from the splash
        away(31)
        // After 31 minutes a second SplashActivity is started, distinct from the one the run began
        // with.
        assertTrue(run.activities.any { it.get() is SplashActivity && it.get() !== run.activities.first().get() })
        // The old CoreActivity is finishing, and once startup completes again a new CoreActivity
        // is current.
        assertTrue(core.isFinishing)
        assertTrue(run.runUntilStarted())
        assertNotSame(core, run.current)
        assertTrue(run.current is CoreActivity)
    }
}
