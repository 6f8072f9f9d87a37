/*
 * Opens the first recipe's detail page and uses the toolbar's overflow popup to print and to
 * share. Without a subscription, both entries only show the unlock dialog and produce no PDF pages
 * or print jobs. After the monthly SKU is granted, print hands a PdfDocumentAdapter to the
 * shadowed PrintManager, and share starts a chooser carrying the PDF file. The shadows record
 * pages and jobs in static lists, so the test clears them before each phase.
 */
package jobs

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.pdf.PdfDocumentAdapter
import de.evlator.pdf.PdfHelperTest.ShadowPdfDocument
import de.evlator.rezepte.UnlockSubscribeDialogFragment
import de.evlator.util.PaymentHelper
import de.lorvanix.eatclub.BuildConfig
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.time.Duration

/** Print and share on the detail page: upsell; behind it a multi-page A4 PDF, to the print service or shared as a file. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class, PdfPrintShareJobTest.ShadowPrintManager::class])
class PdfPrintShareJobTest {

    /** The host's print service: keeps the jobs handed to it. */
    @Implements(PrintManager::class)
    class ShadowPrintManager {
        /**
         * Robolectric calls this in place of PrintManager.print. It only records the adapter and
         * returns null, because there is no real print service to create a PrintJob.
         */
        @Implementation protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += adapter
            return null
        }
        /**
         * As a companion list, jobs lives once for the whole JVM across every instance and test,
         * which is why the test clears it itself.
         */
        companion object { val jobs = ArrayList<PrintDocumentAdapter>() }
    }

    @After fun stop() {
        // Revokes the grant given during the test, so later tests start without a subscription.
        SubscriptionGrants.revokeSubscriptionsForTests()
        BackendServer.stop()
    }

    @Test fun upsellThenPrintedAndSharedPdf() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        val grid = run.tapNav(R.id.nav_recipes_all)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // Apfelkuchen vom Blech
        run.idle()
        val fm = run.core.supportFragmentManager
        // Both lists are static, so anything recorded by earlier work is dropped before the locked
        // phase is checked.
        ShadowPdfDocument.pages.clear()
        ShadowPrintManager.jobs.clear()
        // For print and then share, the upsell dialog must appear; it is closed before the next
        // entry is tried.
        for (item in listOf(R.id.toolbar_recipe_print, R.id.toolbar_recipe_share)) {
            popup(run, item)
            run.idle()
            assertTrue(UnlockSubscribeDialogFragment.hasInstance(fm))
            UnlockSubscribeDialogFragment.closeInstance(fm)
            run.idle()
        }
        // While locked, neither entry may render a page or reach the print service.
        assertTrue(ShadowPdfDocument.pages.isEmpty() && ShadowPrintManager.jobs.isEmpty())

        // behind the check: printed
        SubscriptionGrants.grantSubscriptionsForTests(BuildConfig.SKU_SUB_MONTHLY)
        popup(run, R.id.toolbar_recipe_print)
        // Printing renders off the click, so the test polls up to 10 seconds for the job.
        assertTrue(run.runUntil(10_000) { ShadowPrintManager.jobs.isNotEmpty() })
        assertTrue(ShadowPrintManager.jobs.single() is PdfDocumentAdapter)
        assertTrue(ShadowPdfDocument.pages.size >= 2)
        // Every page is 595 by 842 PDF points, the A4 size, and a recipe needs at least two of
        // them.
        ShadowPdfDocument.pages.forEach { assertEquals(595 to 842, it.width to it.height) }

        // shared as a file through the chooser
        ShadowPdfDocument.pages.clear()
        popup(run, R.id.toolbar_recipe_share)
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("de.lorvanix.eatclub.fileprovider", uri.authority)
        // The file name is the recipe title without its spaces: "Apfelkuchen vom Blech" gives
        // recipe_ApfelkuchenvomBlech.pdf.
        assertTrue(uri.toString().endsWith("/recipe_ApfelkuchenvomBlech.pdf"))
        // The shared file is also written to the app's own Downloads folder under external files.
        assertTrue(File(run.core.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "recipe_ApfelkuchenvomBlech.pdf").isFile)
        assertTrue(ShadowPdfDocument.pages.size >= 2)

        // a return from the background (a purchase update) shares nothing again
        PaymentHelper.onAppUp()
        // Waits 3 seconds and expects no new activity, so a share that was already done is not
        // started a second time.
        assertNull(nextStartedActivity(3_000))
    }

    /**
     * Opens the overflow button, then clicks the entry in the latest popup window whose view tag
     * equals the menu item id.
     */
    private fun popup(run: AppRun, item: Int) {
        run.screen!!.requireView().findViewById<View>(R.id.toolBarMoreBtn).performClick()
        run.idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewWithTag<View>(item).performClick()
    }

    /** Runs the main looper until an activity is started; AppRun would take a chooser intent off the queue. */
    private fun nextStartedActivity(waitMs: Long = 10_000): Intent? {
        // peekNextStartedActivity leaves the queue untouched, so polling consumes nothing until
        // the final nextStartedActivity call.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + waitMs
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // Each round advances the main looper by 50 ms of simulated time and then sleeps 20 ms
            // of real time. This gives background threads a chance to post their results; after
            // waitMs without a start the method returns null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return app.nextStartedActivity
    }
}
