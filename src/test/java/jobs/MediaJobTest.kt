package jobs

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.AppRun
import backend.BackendServer
import de.evlator.ads.AdsFactory
import de.evlator.data.DatabaseHelper
import de.evlator.rezepte.AbstractAppContext
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.ImaExoFragment
import de.evlator.rezepte.MediaListFragment
import de.evlator.rezepte.MediaPagerFragment
import de.evlator.rezepte.RecipeDetailPagerFragment
import de.evlator.util.SystemVolumeHelper
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Media tiles from the drawer, the pager of player pages with mute, play/pause, next and "to the recipe"; [ADS] an IMA pre-roll page. */
@RunWith(RobolectricTestRunner::class)
class MediaJobTest {

    @After
    fun stop() {
        freshProcess(appStarts = 0)
        BackendServer.stop()
    }

    /** As in a fresh process (the tests share one JVM) after [appStarts] starts counted for ads. */
    private fun freshProcess(appStarts: Int) {
        AbstractAppContext.sActivityCount = 0
        for (name in listOf("mActivityCount", "mAppStartCount")) AdsFactory::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(AdsFactory, 0)
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0).edit().putInt("appstartCount", appStarts).commit()
    }

    private fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

    @Test
    fun tilesPagerAndControls() {
        freshProcess(appStarts = 0)
        val run = AppRun()
        assertTrue(run.runUntilStarted())

        val list = run.tapNav(R.id.nav_media)
        assertTrue(list is MediaListFragment)
        val tiles = list!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, tiles.adapter!!.itemCount) // the "Videos" group: 103, 105, 108
        assertEquals(null, tiles.getChildAt(0).findViewById<View>(R.id.favorite)) // no heart the tile's holder does not bind
        tiles.getChildAt(0).performClick()
        run.idle()

        val pager = run.screen
        assertTrue(pager is MediaPagerFragment)
        val view = pager!!.requireView()
        val pages = view.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(3, pages.adapter!!.itemCount)
        // the page on top plays its clip (the player stand-in): the button offers pause
        val playPause = view.findViewById<View>(R.id.btn_play_pause)
        assertTrue(run.runUntil(10_000) { icon(playPause) == R.drawable.ic_pause_shit })

        playPause.performClick()
        run.idle()
        assertEquals(R.drawable.ic_play_shit, icon(playPause))

        val muted = SystemVolumeHelper.isMuted
        view.findViewById<View>(R.id.btn_mute).performClick()
        run.idle()
        assertEquals(!muted, SystemVolumeHelper.isMuted)
        assertEquals(if (muted) R.drawable.ic_volume_on else R.drawable.ic_volume_off, icon(view.findViewById(R.id.btn_mute)))
        view.findViewById<View>(R.id.btn_mute).performClick()

        // next: the second video comes on top and plays
        view.findViewById<View>(R.id.btn_next_media).performClick()
        run.idle()
        assertEquals(1, pages.currentItem)
        assertTrue(run.runUntil(10_000) { icon(playPause) == R.drawable.ic_pause_shit })

        view.findViewById<View>(R.id.btn_to_the_recipe).performClick()
        run.idle()
        val detail = run.screen
        assertTrue(detail is RecipeDetailPagerFragment)
        assertTrue(run.texts(detail!!.requireView()).contains(DatabaseHelper.getRecipe(105)!!.name))
    }

    @Test
    fun adsImaPageBeforeTheVideo() {
        freshProcess(appStarts = 10)
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        run.core.supportFragmentManager.findFragmentByTag(CmpDialogFragment.TAG)?.requireView()?.findViewById<View>(R.id.cmp_btn_close)?.performClick()
        val tiles = run.tapNav(R.id.nav_media)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        tiles.getChildAt(0).performClick()
        run.idle()

        // the pager opens on the ad page
        val pager = run.screen as MediaPagerFragment
        val view = pager.requireView()
        val pages = view.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(4, pages.adapter!!.itemCount)
        assertEquals(0, pages.currentItem)
        val ima = pager.childFragmentManager.findFragmentByTag("f-2") as ImaExoFragment
        // the pre-roll (IMA stand-in) shows over the player view
        assertTrue(run.runUntil(5_000) { run.texts(ima.requireView()).contains("Ad") })
        assertTrue(pages.currentItem == 0)

        // once the pre-roll completes, the first video comes on top and plays
        assertTrue(run.runUntil(30_000) { pages.currentItem == 1 })
        assertTrue(run.runUntil(10_000) { icon(view.findViewById(R.id.btn_play_pause)) == R.drawable.ic_pause_shit })
        assertTrue(view.findViewById<View>(R.id.group_media).isShown)
    }
}
