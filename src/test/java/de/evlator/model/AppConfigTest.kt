package de.evlator.model

import android.os.Looper
import backend.BackendServer
import de.lorvanix.eatclub.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private fun state() = with(AppConfigEatClub) {
        listOf(imprint?.url, imprint?.navResId, aboFaq?.navResId, magazineSlider?.name,
            getMagazineSliderContent(magazineSlider).map { it.magazineId }, externalContent.map { it.contentId },
            AbstractAppConfig.getMinAppStartApp())
    }

    @Test
    fun defaultsThenFetchedValuesBecomeMagazinesStaticPagesAndExternalContent() {
        val seen = mutableMapOf<Boolean, List<Any?>>()
        AbstractAppConfig.addAdConfigListener(object : AbstractAppConfig.Companion.RemoteConfigObserver {
            override fun onConfigLoadFailed(remote: Boolean) {}
            override fun onConfigLoadSuccess(remote: Boolean) { seen[remote] = state() }
        })
        BackendServer.start()
        try {
            AppConfigEatClub()
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (seen.containsKey(true)) break
                Thread.sleep(10)
            }
        } finally {
            BackendServer.stop()
        }
        val page = "http://127.0.0.1:18080/pages/impressum"
        assertEquals(listOf(page, R.id.nav_imprint, R.id.nav_subscription_faq, null, emptyList<String>(), emptyList<String>(), 10L), seen[false])
        assertEquals(listOf(page, R.id.nav_imprint, R.id.nav_subscription_faq, "Unsere Hefte", listOf("heft-1", "heft-2"), listOf("saisonkalender"), 3L), seen[true])
        assertEquals("Saisonkalender", AppConfigEatClub.getExternalContentById("saisonkalender")?.menuTitle)
        assertNull(AppConfigEatClub.getExternalContentById("impressum"))
        assertTrue(AbstractAppConfig.onlineConfigLoaded)
    }
}
