package de.evlator.cmp

import android.preference.PreferenceManager
import de.evlator.rezepte.ContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ConsentIntervalTest {

    @Test
    fun shownConsentToolRecordsTheAppStartAndTheChoice() {
        val app = RuntimeEnvironment.getApplication()
        ContextProvider.setApplicationContext(app)

        CMPWrapper.init(app, false, 7L)
        assertTrue(CMPWrapper.needShowConsentTool())

        // the display interval counts from the app start the tool was shown at
        CMPWrapper.onCmpShown()
        assertEquals(7L, CMPWrapper.getLastAppStartCmpToolWasShown(app))

        // accept all: the consent layer reports the choice, which is kept for the next start
        CMPWrapper.onUserAcceptAllClicked()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CMPWrapper.needShowConsentTool())
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PIT_cmp_data_string", null))
    }
}
