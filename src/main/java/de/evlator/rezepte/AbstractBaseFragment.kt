/*
 * Shared base for the app's screen fragments, tying a common toolbar, fade transitions, page
 * tracking and the ad switch to the fragment lifecycle. onViewCreated finds the optional toolbar
 * views and registers the fragment as a purchase listener, and onDestroyView removes that
 * registration again. onResume calls onRefresh and then trackPageView, and onStop calls
 * onDestroyAd before the superclass runs. Subclasses change behaviour by overriding the empty open
 * hooks and by setting the tracking tag, orientation and transition flag. The companion helpers
 * find the topmost visible fragment in the main container, for back handling and lookups.
 */
package de.evlator.rezepte

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.transition.Fade
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import de.evlator.ads.AdsFactory
import de.evlator.iol.IOLSession
import de.evlator.rezeptebase.R
import de.evlator.util.PaymentHelper
import java.io.File

abstract class AbstractBaseFragment : Fragment(), PaymentHelper.IPaymentHelperListener {
    /**
     * Page name for tracking; while it stays blank, trackPageView reports nothing.
     */
    @JvmField
    var TAG_TRACKING = ""
    @JvmField
    protected var aNavigationViewId = -1

    private var aToolbar: View? = null
    private var aToolbarTitleView: TextView? = null
    protected var aToolbarShareButton: View? = null
    protected var aToolbarFilterButton: View? = null

    /**
     * Read in onCreate, so a subclass must set it before then, for example in its initializer, to
     * keep the default transitions off.
     */
    @JvmField
    protected var aSuppressTransition = false

    val defaultOrientationPhone: Int
        get() = aDefaultOrientationPhone
    @JvmField
    protected var aDefaultOrientationPhone = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Outgoing fades last TRANSITION_MAIN_DURATION ms, and incoming fades start only after
        // that same delay, so the new screen appears once the old one has faded out. Every fade
        // targets only the views that carry the subclass's transition name.
        if (!aSuppressTransition) {
            exitTransition = Fade(Fade.OUT).setDuration(TRANSITION_MAIN_DURATION.toLong()).addTarget(transitionMainName)
            enterTransition = Fade(Fade.IN).setStartDelay(TRANSITION_MAIN_DURATION.toLong()).setDuration(TRANSITION_MAIN_DURATION.toLong()).addTarget(transitionMainName)
            reenterTransition = Fade(Fade.IN).setStartDelay(TRANSITION_MAIN_DURATION.toLong()).setDuration(TRANSITION_MAIN_DURATION.toLong()).addTarget(transitionMainName)
            returnTransition = Fade(Fade.OUT).setDuration(TRANSITION_MAIN_DURATION.toLong()).addTarget(transitionMainName)
            allowEnterTransitionOverlap = true
            allowReturnTransitionOverlap = true
        }
    }

    abstract val transitionMainName: String

    override fun onViewCreated(aView: View, savedInstanceState: Bundle?) {
        super<Fragment>.onViewCreated(aView, savedInstanceState)

        // Paired with the removal in onDestroyView, so purchase callbacks arrive only while the
        // view exists.
        PaymentHelper.addPaymentHelperListener(this)

        // Each toolbar element is optional: a layout without it leaves the field null, and the
        // setters below then do nothing.
        aView.findViewById<View>(R.id.menu_btn)?.setOnClickListener { toggleDrawer() }
        aView.findViewById<View>(R.id.back_btn)?.setOnClickListener { activity?.onBackPressed() }

        aToolbarTitleView = aView.findViewById<View>(R.id.toolBarTitle) as? TextView
        aToolbar = aView.findViewById(R.id.toolbar)
        aToolbarShareButton = aView.findViewById<View>(R.id.toolBarShareBtn)?.apply { setOnClickListener { onShareClicked() } }
        aToolbarFilterButton = aView.findViewById<View>(R.id.toolBarFilterBtn)?.apply { setOnClickListener { onFilterClicked() } }
    }

    override fun onStart() {
        super.onStart()

        setFragmentOrientation()
    }

    override fun onStop() {
        onDestroyAd()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        // Ad state is refreshed first and the page view is reported after it, on every resume.
        onRefresh()

        trackPageView()
    }

    override fun onDestroyView() {
        PaymentHelper.removePaymentHelperListener(this)

        super.onDestroyView()
    }

    protected val coreActivity: AbstractCoreActivity?
        get() = activity as? AbstractCoreActivity

    open fun onRefreshAd() {}

    open fun onDestroyAd() {}

    protected open val toolbarTitle: CharSequence?
        get() = aToolbarTitleView?.text

    @JvmOverloads
    protected open fun setToolbarTitle(aTitle: CharSequence?, aColor: Int = Color.WHITE) {
        // The text is replaced only when it differs, and TextUtils.equals also handles null. The
        // colour is applied every time, and @JvmOverloads gives Java callers a version that
        // defaults to white.
        aToolbarTitleView?.let { tv ->
            if (!TextUtils.equals(aTitle, tv.text)) tv.text = aTitle
            tv.setTextColor(aColor)
        }
    }

    protected open fun setToolbarTitleColor(aColor: Int) {
        if (aToolbarTitleView != null) aToolbarTitleView!!.setTextColor(aColor)
    }

    protected fun setToolbarColor(aColor: Int) {
        // Hat der Farbwert kein Alpha gesetzt, läuft wohl was falsch...
        if (aColor and -0x1000000 == 0) return

        // The app bar takes the colour as given, while the status bar gets it blended with the
        // category blend colour through mergeColor.
        view?.findViewById<View>(R.id.appBarLayout)?.setBackgroundColor(aColor)
        activity?.window?.statusBarColor = mergeColor(aColor, ResourcesCompat.getColor(resources, R.color.category_blend_color, null))
    }

    protected open fun setToolbarShareEnabled(aEnabled: Boolean) {
        aToolbarShareButton?.visibility = if (aEnabled) View.VISIBLE else View.GONE
    }

    protected open fun setToolbarFilterEnabled(aEnabled: Boolean) {
        aToolbarFilterButton?.visibility = if (aEnabled) View.VISIBLE else View.GONE
    }

    protected fun toggleDrawer() {
        coreActivity?.toggleNavigationDrawer()
    }

    protected open fun onShareClicked() {
    }

    protected open fun onFilterClicked() {
    }

    protected fun share(aFile: File?) {
        aFile?.let {
            coreActivity?.doShare(aFile)
        }
    }

    protected fun share(aRecipeId: Int, aShareText: String?) {
        // isEmpty is also true for null, so the share call only receives a non-empty text.
        if (!TextUtils.isEmpty(aShareText)) {
            coreActivity?.doShare(aRecipeId, aShareText!!)
        }
    }

    protected open fun setFragmentOrientation() {}

    protected open fun trackPageView() {
        if (!TAG_TRACKING.isBlank()) {
            AnalyticsHelper.trackPageView(context, TAG_TRACKING, trackingInfo, activity)
            IOLSession.logEventViewAppeared(TAG_TRACKING, trackingInfo, 0)
        }
    }

    protected open val trackingInfo: String?
        get() = null

    protected open fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Builds a bracketed list: the first entry opens with '[' and later entries are separated by
     * commas, with no closing bracket added. For example, on an empty builder, ("cat","5") and
     * then ("id","7") give "[cat:5,id:7".
     */
    protected open fun addToTrackingHint(aBuilder: StringBuilder, aType: String, aValue: String): StringBuilder {
        if (aBuilder.isEmpty()) aBuilder.append("[")
        else aBuilder.append(',')

        aBuilder.append(aType).append(':').append(aValue)

        return aBuilder
    }

    /**
     * Composites aColor2 over aColor1 channel by channel, weighting each channel by its colour's
     * share of the combined alpha a0. With an opaque aColor1 and an aColor2 alpha of 128, a2 ≈
     * 0.502, a1 ≈ 0.498 and a0 = 1, so each channel lands near the average and the result is
     * opaque. a0 is nonzero whenever aColor1 has alpha, which setToolbarColor checks first.
     */
    private fun mergeColor(aColor1: Int, aColor2: Int): Int {
        val a2 = (aColor2 shr 24 and 0xff) / 255.0
        val a1 = (aColor1 shr 24 and 0xff) / 255.0 * (1 - a2)
        val a0 = a1 + a2

        val f1 = a1 / a0
        val f2 = a2 / a0

        val r = ((aColor1 and 0xff) * f1 + (aColor2 and 0xff) * f2).toInt() and 0xff
        val g = (((aColor1 shr 8) and 0xff) * f1 + ((aColor2 shr 8) and 0xff) * f2).toInt() and 0xff
        val b = (((aColor1 shr 16) and 0xff) * f1 + ((aColor2 shr 16) and 0xff) * f2).toInt() and 0xff
        val a = (a0 * 255.0).toInt() and 0xff

        return (a shl 24) or (b shl 16) or (g shl 8) or r
    }

    /**
     * Ads are switched on only when no subscription is held; onRefresh repeats this check on every
     * resume.
     */
    override fun onPurchasesUpdated() {
        AdsFactory.setEnable(!PaymentHelper.hasAnySubscription())
    }

    open fun onRefresh() {
        AdsFactory.setEnable(!PaymentHelper.hasAnySubscription())
    }

    open fun onInterceptRotationLock(): Boolean {
        return false
    }

    companion object {
        @JvmStatic
        protected fun dispatchOnBackPressed(aFragmentManager: FragmentManager): Boolean {
            val fragments = aFragmentManager.fragments
            for (i in fragments.size - 1 downTo 0) {
                val fragment = fragments[i]
                if (fragment != null && fragment.id == R.id.fragment_container_main && !fragment.isRemoving && fragment.isVisible) {
                    if (fragment is AbstractBaseFragment && fragment.onBackPressed()) return true
                }
            }
            return false
        }

        @JvmStatic
        fun getActiveFragment(aFragmentManager: FragmentManager): Fragment? {
            val fragments = aFragmentManager.fragments
            for (i in fragments.size - 1 downTo 0) {
                val fragment = fragments[i]
                if (fragment != null && fragment.id == R.id.fragment_container_main && !fragment.isRemoving && fragment.isVisible) return fragment
            }
            return null
        }

        protected const val TRANSITION_MAIN_DURATION = 240
    }
}
