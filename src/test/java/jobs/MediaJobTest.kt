package jobs

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.AppRun
import backend.BackendServer
import de.evlator.data.DatabaseHelper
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
import org.robolectric.Shadows.shadowOf

/** J13: media tiles from the drawer, the pager of player pages with mute, play/pause, next and "to the recipe". */
@RunWith(RobolectricTestRunner::class)
class MediaJobTest {

    @After
    fun stop() = BackendServer.stop()

    private fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

    @Test
    fun tilesPagerAndControls() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())

        val list = run.tapNav(R.id.nav_media)
        assertTrue(list is MediaListFragment)
        val tiles = list!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, tiles.adapter!!.itemCount) // the "Videos" group: 103, 105, 108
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
}
