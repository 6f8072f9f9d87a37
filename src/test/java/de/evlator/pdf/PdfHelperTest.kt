/*
 * Renders recipe 101 as a PDF through PdfHelper and checks that it has at least two pages, each
 * 595 by 842 points, the A4 size at 72 points per inch. A Robolectric shadow of PdfDocument gives
 * each started page a bitmap canvas and records it, so the page count and sizes are read from
 * those canvases. The recipe data comes from a major update against the local BackendServer, and
 * Picasso is set up for the recipe image.
 */
package de.evlator.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import backend.BackendServer
import de.evlator.data.DatabaseHelper
import de.evlator.data.SessionData
import de.evlator.data.UpdateMajorDataHttpTask
import de.evlator.rezepte.ContextProvider
import de.evlator.widget.util.PicassoSetup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The printed recipe: several A4 pages. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfHelperTest.ShadowPdfDocument::class])
class PdfHelperTest {

    /** PdfDocument has no natives under Robolectric: each page draws on a bitmap canvas; page sizes are kept. */
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * The shadowed natives below ignore this handle.
         */
        @Implementation protected fun nativeCreateDocument(): Long = 1
        @Implementation protected fun nativeFinishPage(document: Long) {}
        @Implementation protected fun nativeClose(document: Long) {}

        companion object {
            val pages = ArrayList<Canvas>()

            @JvmStatic @Implementation
            protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
                val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
                pages.add(canvas)
                // Returning the canvas's native wrapper as the page handle makes PdfDocument draw
                // each page onto that bitmap canvas.
                return ReflectionHelpers.getField(canvas, "mNativeCanvasWrapper")
            }
        }
    }

    @After
    fun stop() = BackendServer.stop()

    @Test
    fun recipePdfHasSeveralA4Pages() {
        BackendServer.start()
        val context = RuntimeEnvironment.getApplication()
        ContextProvider.setContext(context)
        SessionData.initialize(context)
        DatabaseHelper.getInstance(context)
        UpdateMajorDataHttpTask(context).execute(40, Looper.myLooper(), context)
        PicassoSetup(context)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ContextProvider.setContext(activity)
        val container = FrameLayout(activity).also { activity.setContentView(it) }

        PdfHelper.createPdfFromRecipe(DatabaseHelper.getRecipe(101), container, true)
        // the recipe image is loaded first
        val end = System.currentTimeMillis() + 10000
        // The loop stops at the first page, so the later check for at least two pages relies on
        // all pages being started in the same looper run.
        while (ShadowPdfDocument.pages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        assertTrue(ShadowPdfDocument.pages.size >= 2)
        for (page in ShadowPdfDocument.pages) {
            assertEquals(595, page.width)
            assertEquals(842, page.height)
        }
    }
}
