/*
 * Shows the subscription offer page: a collapsing header with two alternative logos, bullet-point
 * texts from AppConfigEatClub, and a RecyclerView backed by SubscriptionRecyclerAdapter.
 * onViewCreated fills the texts, wires the header fade and makes this fragment the adapter's click
 * listener. Purchase, FAQ and support buttons therefore come back through onSubBtnClicked,
 * onFaqBtnClicked and onSupportBtnClicked. onRefresh picks which logo is visible from
 * PaymentHelper's subscription state, and the scroll listener fades only the visible one.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import de.lorvanix.eatclub.R
import de.evlator.model.AppConfigEatClub
import de.evlator.model.SubscriptionRecyclerAdapter
import de.evlator.util.MailHelper
import de.evlator.util.PaymentHelper
import de.evlator.widget.TextView

import kotlin.math.abs

class SubscriptionFragment : AbstractFragment(), SubscriptionRecyclerAdapter.Companion.IOnSubClickListener {

    /**
     * Set by onRefresh and decides which of the two logos is shown.
     */
    private var hasSubscription:Boolean = false

    init {
        TAG_TRACKING = "/SubscriptionView"
    }

    override val transitionMainName: String get() {
        return "${tag}_main"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_subscription_2, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        this.coreActivity?.setNavigationItemSelected(R.id.nav_subscription, null, true, false)
        setToolbarTitle("Eat Club Plus", ResourcesCompat.getColor(resources, R.color.eatClubYellow, null))

        // Informationen zum Abo ermitteln
        fillLayoutFromAppConfig()

        // Logo ein/ausblenden
        val collapsingToolbar = layout.findViewById<AppBarLayout?>(R.id.main_collapsing)
        collapsingToolbar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val scrollpos = appBarLayout.totalScrollRange * 1.0f - abs(verticalOffset)
            val logoAlpha = scrollpos / appBarLayout.totalScrollRange

            // Logo
            layout.findViewById<View?>(R.id.logo)?.let {
                // Hidden logos are left alone, so only the one chosen by onRefresh fades.
                if (it.visibility == View.VISIBLE) {
                    it.alpha = logoAlpha
                }
            }

            // Logo 2
            layout.findViewById<View?>(R.id.logo_2)?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = logoAlpha
                }
            }
        })

        // RecyclerView konfigurieren
        val recyclerView = layout.findViewById<RecyclerView?>(R.id.recyclerView)
        if (recyclerView != null) {
            val adapter = SubscriptionRecyclerAdapter()
            adapter.initStickyItemDecoration(recyclerView)
            // Button clicks inside the adapter's items are routed back to this fragment through
            // this listener.
            adapter.subBtnClickListener = this
            recyclerView.adapter = adapter
        }
    }

    private fun fillLayoutFromAppConfig() {
        // Leaves the layout's texts unchanged when the view or subPageData is missing.
        val root = view ?: return
        val subPageData = AppConfigEatClub.subPageData ?: return
        (root.findViewById<View?>(R.id.text_header) as? TextView)?.text = subPageData.bulletPointsHeadline
        val list = subPageData.bulletPoints
        // Up to five bullet points fill text_01 to text_05 in order; a list of three leaves
        // text_04 and text_05 unchanged, and items past the fifth are not shown. Views that are
        // not the app's TextView are skipped by the safe cast.
        if (0 < list.size) {
            (root.findViewById<View?>(R.id.text_01) as? TextView)?.text = list[0]
        }
        if (1 < list.size) {
            (root.findViewById<View?>(R.id.text_02) as? TextView)?.text = list[1]
        }
        if (2 < list.size) {
            (root.findViewById<View?>(R.id.text_03) as? TextView)?.text = list[2]
        }
        if (3 < list.size) {
            (root.findViewById<View?>(R.id.text_04) as? TextView)?.text = list[3]
        }
        if (4 < list.size) {
            (root.findViewById<View?>(R.id.text_05) as? TextView)?.text = list[4]
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.coreActivity?.setNavigationItemSelected(R.id.nav_subscription, null, false, false)
    }

    override fun onRefresh() {
        super.onRefresh()
        // The two logos are exclusive: without a subscription logo is shown, and with one logo_2
        // is shown.
        this.hasSubscription = PaymentHelper.hasAnySubscription()

        // Logo ein/ausblenden
        view?.findViewById<View?>(R.id.logo)?.visibility = if(hasSubscription) View.GONE else View.VISIBLE
        view?.findViewById<View?>(R.id.logo_2)?.visibility = if(hasSubscription) View.VISIBLE else View.GONE
    }

    private fun showFaq() {
        // Returns before any transaction once detached or after state is saved, since commit()
        // after the state is saved throws IllegalStateException.
        if(!isAdded || parentFragmentManager.isStateSaved) return
        val fragmentManager = parentFragmentManager
        // Without a configured FAQ page, nothing opens.
        val page = AppConfigEatClub.aboFaq ?: return
        val fragment = WebViewFragment.newInstance(null, page)
        // The WebViewFragment replaces the main container and is added to the back stack, so Back
        // returns to this page.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_main, fragment, RecipeListFragment.newTag())
            .addToBackStack(null)
            .commit()
    }

    override fun onSubBtnClicked(sku: String) {
        // The purchase flow needs the hosting activity; a detached fragment ignores the click.
        val activity = activity ?: return
        PaymentHelper.startPurchaseSub(activity, sku)
    }

    override fun onFaqBtnClicked() {
        this.showFaq()
    }

    override fun onSupportBtnClicked() {
        // Starting the mail needs a context; without one, the click is ignored.
        val ctx = this.context ?: return
        MailHelper.sendMail(ctx, "mailto:app-support@mail.example")
    }

    companion object {
        @JvmField
        var TAG = "Subscription"

        @JvmStatic
        fun newInstance(): SubscriptionFragment {
            return SubscriptionFragment()
        }
    }
}
