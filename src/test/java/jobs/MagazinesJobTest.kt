/*
 * Opens the magazines screen from the drawer and waits for the grid built from the fetched config.
 * It then taps the second tile and checks the dialog's image, the order intent it starts and the
 * close button. The dialog is looked up in the activity's fragment manager under
 * MagazineDialogFragment.TAG.
 */
package jobs

import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.model.AppConfigEatClub
import de.evlator.rezepte.MagazineDialogFragment
import de.evlator.rezepte.MagazineListFragment
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The drawer's magazines grid comes from the config; a tile opens the dialog with image and order link. */
@RunWith(RobolectricTestRunner::class)
class MagazinesJobTest {

    @After
    fun stop() = BackendServer.stop()

    @Test
    fun gridFromConfigAndDialogWithImageAndOrderLink() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())

        val list = run.tapNav(R.id.nav_magazines)
        assertTrue(list is MagazineListFragment)
        val grid = list!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The result of runUntil is not asserted; it only waits up to 5 seconds for both tiles to
        // be laid out, so getChildAt below finds views. The itemCount check after it is the real
        // assertion.
        run.runUntil(5_000) { grid.childCount == 2 }
        // the two magazines of the fetched config, in the slider's order
        assertEquals(2, grid.adapter!!.itemCount)
        // The tile's ImageView carries the URL it loads from as its tag, which lets the test check
        // the source without decoding the image.
        assertEquals("http://127.0.0.1:18080/images/magazines/heft-1.png", grid.getChildAt(0).findViewById<ImageView>(R.id.image).tag)

        grid.getChildAt(1).performClick()
        run.idle()
        val fm = run.core.supportFragmentManager
        assertTrue(MagazineDialogFragment.hasInstance(fm))
        val dialog = fm.findFragmentByTag(MagazineDialogFragment.TAG) as MagazineDialogFragment
        val image = dialog.requireView().findViewById<ImageView>(R.id.image)
        // The second tile belongs to heft-2, so the dialog's image tag must equal that config
        // entry's imageUrl.
        assertEquals(AppConfigEatClub.getMagazineById("heft-2")!!.imageUrl, image.tag)
        // The image loads asynchronously; the drawable is only set once loading finishes, so the
        // test waits up to 10 seconds.
        assertTrue(run.runUntil(10_000) { image.drawable != null })

        // order: the magazine's link opens outside the app
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        dialog.requireView().findViewById<android.view.View>(R.id.btn_order).performClick()
        // The queue of started activities was cleared just before the click, so the next entry is
        // the intent the order button started.
        val order = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull(order)
        assertEquals(Intent.ACTION_VIEW, order.action)
        assertEquals("http://127.0.0.1:18080/pages/heft-2", order.dataString)

        dialog.requireView().findViewById<android.view.View>(R.id.btn_close).performClick()
        run.idle()
        // Closing must remove the dialog from the fragment manager, not just hide it.
        assertTrue(!MagazineDialogFragment.hasInstance(fm))
    }
}
