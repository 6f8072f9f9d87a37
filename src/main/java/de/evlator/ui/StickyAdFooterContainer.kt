/*
 * Hosts a sticky footer banner inside a bottom sheet and turns the sheet's visible height into
 * bottom padding on registered delegate views, so their content is not covered. The delegate views
 * are held weakly, and commitHeight is the single routine that recomputes the height and applies
 * the padding. It runs from the layout and visibility hooks, from the public setters, and from the
 * sheet's slide callback. The BottomSheetBehavior exists only between attach and detach, so expand
 * or hide requests made before attaching are stored as flags and applied in onAttachedToWindow.
 * While the sheet is expanded, a self-reposting runnable refreshes the banner every REFRESH_DELAY
 * ms.
 */
package de.evlator.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.evlator.ads.AbstractBannerContainer
import de.evlator.ads.AdsFactory
import de.evlator.rezeptebase.R
import java.lang.ref.WeakReference
import kotlin.math.max

class StickyAdFooterContainer
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : ConstraintLayout(context, attrs, defStyleAttr) {
        private val behaviorCallback = SheetCallback(this)
        private var sheetBehavior: BottomSheetBehavior<*>? = null
        private var btnExpand: ImageView? = null
        // Subtracted from the visible height before it becomes padding, so part of the sheet may
        // overlap the delegates.
        private var offsetOffset: Int = 0
        // Height derived in onSlide and reused by commitHeight while the sheet is dragging or
        // settling; it is -1 until the first slide.
        private var currentHeight = -1
        private var offset = -1
        // Pending requests from forceFull and disableLayout made while no behavior is attached;
        // onAttachedToWindow applies them and clears them.
        private var forceFull = false
        private var forceDisable = false
        // Set only when the user collapses the sheet through the button, so enableLayout reopens
        // it collapsed rather than expanded.
        private var minimizedByUser = false
        private var containerAd: ViewGroup? = null
        // Weak references keep this container from holding delegate views alive; entries whose
        // view was collected are dropped in addDelegateView and commitHeight.
        private val heightDelegateTargets = ArrayList<WeakReference<View>>()
        private var adView: AbstractBannerContainer? = null
        private var refreshAdAllowed = false

        // Negative values are clamped, so setOffset(-5) stores 0.
        fun setOffset(offset: Int) {
            offsetOffset = max(0, offset)
        }

        // Clears a pending disable and, if the sheet is hidden, reopens it in the state the user
        // last chose.
        fun enableLayout() {
            forceDisable = false
            if (sheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
                if (!minimizedByUser) {
                    sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            commitHeight()
        }

        // Iterates backwards so that removeAt does not shift entries still to be visited. A view
        // that is already registered returns early without re-applying the height.
        fun addDelegateView(view: View?) {
            if (view != null) {
                var i = heightDelegateTargets.size - 1
                while (i >= 0) {
                    val value = heightDelegateTargets[i].get()
                    if (value == null) {
                        heightDelegateTargets.removeAt(i)
                    }
                    if (view == value) {
                        return
                    }
                    i--
                }

                heightDelegateTargets.add(WeakReference(view))
                commitHeight()
            }
        }

        fun setDelegateView(v: View?) {
            setDelegateViews(if (v != null) arrayListOf(v) else null)
        }

        // Replaces all registrations, and null entries are wrapped too; commitHeight later prunes
        // them. An empty list skips commitHeight, so views padded earlier keep their old padding.
        fun setDelegateViews(views: List<View?>?) {
            heightDelegateTargets.clear()
            if (views != null) {
                for (v in views) heightDelegateTargets.add(WeakReference(v))
            }
            if (heightDelegateTargets.isNotEmpty()) {
                commitHeight()
            }
        }

        override fun onFinishInflate() {
            super.onFinishInflate()
            btnExpand = findViewById<View>(R.id.sticky_ad_footer_btn_expand) as? ImageView
            btnExpand?.setOnClickListener { toggleContainerVisibility() }
            containerAd = findViewById<View>(R.id.sticky_ad_footer_container) as? ViewGroup
        }

        // The root id must exist, because the !! throws otherwise. If both pending flags are set,
        // HIDDEN is applied last and wins.
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            val root = findViewById<View?>(R.id.sticky_ad_footer_root)
            val behavior = BottomSheetBehavior.from(root!!)
            behavior.addBottomSheetCallback(behaviorCallback)
            if (forceFull) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                forceFull = false
            }
            if (forceDisable) {
                behavior.state = BottomSheetBehavior.STATE_HIDDEN
                forceDisable = false
            }
            sheetBehavior = behavior
            commitHeight()
        }

        override fun onDetachedFromWindow() {
            commitHeight()
            // Dropping the behavior makes later forceFull or disableLayout calls store flags again
            // until the next attach.
            sheetBehavior?.removeBottomSheetCallback(behaviorCallback)
            sheetBehavior = null
            super.onDetachedFromWindow()
        }

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            commitHeight()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            commitHeight()
        }

        // Example: when expanded with height 300 and offsetOffset 50, each delegate gets a bottom
        // padding of 250. When collapsed, the height is peekHeight, which is not greater than
        // itself, so the ad container turns INVISIBLE. Without a behavior, the peek is treated as
        // Int.MAX_VALUE and the ad is hidden.
        private fun commitHeight() {
            if (!isAttachedToWindow) return
            if (heightDelegateTargets.isEmpty()) return
            val sheetBehavior = sheetBehavior
            val currentHeight = if (visibility != GONE && sheetBehavior != null)
                when (sheetBehavior.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> height
                    BottomSheetBehavior.STATE_COLLAPSED -> sheetBehavior.peekHeight
                    BottomSheetBehavior.STATE_HIDDEN -> 0
                    else -> this.currentHeight
                }
            else 0
            val sheetCollapsedHeight = sheetBehavior?.peekHeight ?: Int.MAX_VALUE
            if (currentHeight > sheetCollapsedHeight) {
                containerAd?.visibility = View.VISIBLE
            } else {
                containerAd?.visibility = View.INVISIBLE
            }

            var i = heightDelegateTargets.size - 1
            while (i >= 0) {
                val view = heightDelegateTargets[i].get()
                if (view == null) {
                    heightDelegateTargets.removeAt(i)
                } else {
                    // Left, top and right come from this container's padding, not from the
                    // delegate's own.
                    view.setPadding(paddingLeft, paddingTop, paddingRight, max(0, currentHeight - offsetOffset))
                }
                i--
            }
        }

        // Swaps the expand icon and starts or stops the refresh loop according to the sheet state.
        private class SheetCallback(private val holder: StickyAdFooterContainer) : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> holder.removeCallbacks(holder.refreshRunnable)

                    BottomSheetBehavior.STATE_EXPANDED -> {
                        holder.btnExpand?.setImageResource(R.drawable.ic_expand_down)
                        holder.removeCallbacks(holder.refreshRunnable)
                        // Removing before posting keeps at most one pending refresh.
                        holder.postDelayed(holder.refreshRunnable, REFRESH_DELAY)
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        holder.btnExpand?.setImageResource(R.drawable.ic_expand_up)
                        holder.removeCallbacks(holder.refreshRunnable)
                    }
                }
            }

            /**
             * Example: sheet height 400, peek 100, slideOffset 0.5 gives offset 150 and
             * currentHeight 250. A negative slideOffset while moving toward hidden yields a height
             * below the peek.
             */
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val offset = bottomSheet.height - (holder.sheetBehavior?.peekHeight ?: 0)
                holder.offset = (offset * slideOffset).toInt()
                holder.currentHeight = holder.offset + (holder.sheetBehavior?.peekHeight ?: 0)
                holder.commitHeight()
            }
        }

        // Collapsing by the button is recorded as a user choice; expanding is not.
        private fun toggleContainerVisibility() {
            sheetBehavior?.let {
                if (it.state != BottomSheetBehavior.STATE_EXPANDED) {
                    it.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    it.state = BottomSheetBehavior.STATE_COLLAPSED
                    minimizedByUser = true
                }
            }
        }

        // A hidden sheet is left hidden, and before attach the request is only queued.
        fun forceFull() {
            if (sheetBehavior != null) {
                if (sheetBehavior!!.state == BottomSheetBehavior.STATE_HIDDEN) return
                if (sheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                    return
                }
            } else {
                forceFull = true
            }
        }

        fun disableLayout() {
            if (sheetBehavior != null) {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
            } else {
                forceDisable = true
            }
            commitHeight()
        }

        // Re-posts itself after each run, so the loop continues until a state change removes it.
        private val refreshRunnable = object : Runnable {
            override fun run() {
                refreshAd()
                postDelayed(this, REFRESH_DELAY)
            }
        }

        // Returns true whenever no banner existed at call time, even if creation yielded nothing
        // or no non-AbstractBannerContainer result. In that case loadOrRefreshAd does not refresh
        // on that call.
        private fun loadAd(): Boolean {
            return if (adView == null) {
                containerAd?.let { it ->
                    adView = AdsFactory.createView(AdsFactory.VIEW_TYPE_STICKY_FOOTER, 0, 0, it, null)?.let {
                        it as? AbstractBannerContainer
                    }?.also {
                        it.let(containerAd!!::addView)
                        removeCallbacks(refreshRunnable)
                        postDelayed(refreshRunnable, REFRESH_DELAY)
                    }
                }
                true
            } else false
        }

        private fun refreshAd() {
            // Refreshes are skipped while the banner is not fully shown. With no behavior the
            // state is null, so the refresh proceeds.
            if (sheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN || sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) return
            if (!refreshAdAllowed) return
            adView?.let(AdsFactory::refreshAd)
        }

        fun loadOrRefreshAd() {
            if (!loadAd()) refreshAd()
        }

        fun destroyAd() {
            adView?.let(AdsFactory::destroyAd)
        }

        fun setRefreshAllowed(allowForceRefresh: Boolean) {
            refreshAdAllowed = allowForceRefresh
        }

        companion object {
            private const val TAG: String = "StickyAdFooterContainer"
            /**
             * 15000 ms, that is 15 seconds between refreshes.
             */
            private const val REFRESH_DELAY: Long = 15000
        }
    }
