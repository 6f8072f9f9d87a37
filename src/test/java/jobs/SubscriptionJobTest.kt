/*
 * Drives the subscription screen against granted test billing that owns nothing. A
 * java.lang.reflect.Proxy listener is attached to PaymentHelper's private payment context, and it
 * records the purchase callbacks. The test then checks the screen's texts, a monthly purchase
 * attempt that comes back unpaid, the support mail intent and the FAQ web page. tearDown revokes
 * the grants, idles the main looper so the app processes the revocation, and then stops the
 * server.
 */
package jobs

import android.os.Looper
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.AppRun
import backend.BackendServer
import de.evlator.libPayment.googlePlay.PaymentContext
import de.evlator.libPayment.googlePlay.SubscriptionGrants
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.rezepte.SubscriptionFragment
import de.evlator.rezepte.WebViewFragment
import de.evlator.util.PaymentHelper
import de.lorvanix.eatclub.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The subscription screen shows the config's texts and offers; buying reaches the billing stand-in, which answers unpaid; FAQ and support mail. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobTest {

    @After
    fun tearDown() {
        SubscriptionGrants.revokeSubscriptionsForTests()
        shadowOf(Looper.getMainLooper()).idle()
        BackendServer.stop()
    }

    @Test
    fun offersFromConfigBuyFaqAndSupport() {
        val run = AppRun()
        assertTrue(run.runUntilStarted())
        // a billing service that is up, with nothing owned; its answers are recorded
        SubscriptionGrants.grantSubscriptionsForTests()
        val answers = ArrayList<String>()
        // The proxy answers equals and hashCode itself, so the listener can be compared and
        // hashed. Any other call is recorded as the method name plus its first argument, e.g.
        // "onPurchaseFailed pit_eatclub_subscription_1month".
        val recorder = Proxy.newProxyInstance(IPurchaseActionListener::class.java.classLoader, arrayOf(IPurchaseActionListener::class.java)) { p, m, args ->
            when (m.name) { "equals" -> p === args!![0]; "hashCode" -> 0; else -> { answers += m.name + " " + args?.firstOrNull(); null } } } as IPurchaseActionListener
        // The field is private, so it is made accessible and read by reflection from
        // PaymentHelper.
        val field = PaymentHelper::class.java.getDeclaredField("paymentContext").apply { isAccessible = true }
        (field.get(PaymentHelper) as PaymentContext).addPurchaseActionListener(recorder)

        val screen = run.tapNav(R.id.nav_subscription)
        assertTrue(screen is SubscriptionFragment)
        val list = screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val texts = run.texts(screen.requireView()).toMutableSet()
        // A RecyclerView binds only visible rows, so texts are collected both before and after
        // scrolling to the last row; the set merges duplicates.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        run.idle()
        texts += run.texts(screen.requireView())
        for (t in listOf("Ihre Vorteile im Abo", "Ohne Werbung", "Jederzeit kündbar", "Monatsabo", "2,99 € / Monat",
                         "Jahresabo", "29,99 € / Jahr", "Sie sparen 16 %", "Werbefrei", "Jedes Rezept als übersichtliches PDF.")) {
            assertTrue("$t in $texts", t in texts)
        }

        // choose the monthly offer and buy: the store answers that it did not go through
        list.scrollToPosition(0)
        run.idle()
        // Row 0's button is tapped before row 2's, and the answer recorded afterwards must name
        // the monthly product.
        row(list, 0).findViewById<View>(R.id.btn).performClick()
        run.idle()
        row(list, 2).findViewById<View>(R.id.btn).performClick()
        run.idle()
        assertTrue(answers.toString(), answers.any { it.startsWith("onPurchaseFailed") && it.contains("pit_eatclub_subscription_1month") })
        // Counts the rows whose view type lies in 1..3 inclusive; exactly three must be present.
        assertEquals(3, (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) in 1..3 })

        // support opens a mail to the support address
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        run.idle()
        val info = row(list, list.adapter!!.itemCount - 1)
        info.findViewById<View>(R.id.btn_support).performClick()
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; the first
        // EXTRA_EMAIL recipient is checked.
        val mail = shadowOf(run.core).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("app-support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // the FAQ opens the configured page
        info.findViewById<View>(R.id.btn_faq).performClick()
        run.idle()
        val faq = run.screen
        assertTrue(faq is WebViewFragment)
        assertEquals("http://127.0.0.1:18080/pages/abofaq", faq!!.requireView().findViewById<WebView>(R.id.webview).url)
    }

    /**
     * The !! fails the test if the position is not currently bound, so callers scroll to it first.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}
