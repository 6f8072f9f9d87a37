/*
 * attachRecyclerView registers the decoration and a touch listener; after each frame's rows are
 * drawn, onDrawOver finds the header for the top row, takes or builds a detached holder for it
 * from the adapter, measures it to the list's inner width and draws it at the top or pushed up by
 * the next header. The drawn view and its top, kept in shownHeader and shownHeaderTop, let the
 * touch listener map a tap into the header and click the deepest clickable view there. Cached
 * holders are keyed by adapter position, which is why they must be rebound or dropped when data or
 * positions change.
 */
package de.evlator.model

import android.graphics.Canvas
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header row that belongs to the topmost visible row pinned over the top of the list:
 * the last row at or above it for which StickyHeaderInterface.isHeader is true. The next header
 * row pushes it up as it arrives. A tap on the pinned header clicks the view under the finger.
 */
class StickyHeaderItemDecoration : RecyclerView.ItemDecoration() {
    companion object {
        interface StickyHeaderInterface {
            fun isHeader(itemPosition: Int): Boolean
        }
    }

    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var recyclerView: RecyclerView? = null
    private var headerInterface: StickyHeaderInterface? = null
    // Header views drawn by this decoration, by adapter position; they are never attached.
    private val headerHolders = SparseArray<RecyclerView.ViewHolder>()
    private var shownHeader: View? = null
    private var shownHeaderTop = 0
    private var touchedView: View? = null

    private val touchListener = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // After a down that hit a clickable part of the header, every later event of the
            // gesture is intercepted and handled in onTouchEvent; a down elsewhere leaves the rows
            // alone.
            if (e.actionMasked != MotionEvent.ACTION_DOWN) return touchedView != null
            val header = shownHeader ?: return false
            // y is relative to the drawn header, whose top is negative while it is pushed: top -20
            // and a tap at 10 gives 30.
            val y = e.y.toInt() - shownHeaderTop
            // x drops paddingLeft because onDrawOver draws the header shifted by it.
            touchedView = if (y in 0 until header.height) findClickable(header, e.x.toInt() - rv.paddingLeft, y) else null
            return touchedView != null
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val view = touchedView ?: return
            when (e.actionMasked) {
                // The click fires on up wherever the finger then is; cancel drops it without a
                // click.
                MotionEvent.ACTION_UP -> {
                    touchedView = null
                    view.performClick()
                }
                MotionEvent.ACTION_CANCEL -> touchedView = null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun attachRecyclerView(adapter: RecyclerView.Adapter<*>, recyclerView: RecyclerView, headerInterface: StickyHeaderInterface) {
        // A second attach first unhooks the earlier list and drops its cached headers.
        clearReferences()
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        this.recyclerView = recyclerView
        this.headerInterface = headerInterface
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(touchListener)
    }

    /** Binds the kept header views again, after the data behind them changed. */
    fun refreshHeader() {
        val parent = recyclerView ?: return
        for (i in 0 until headerHolders.size()) {
            val position = headerHolders.keyAt(i)
            // Cached positions past the current item count keep their old binding.
            if (position < (adapter?.itemCount ?: 0)) bindHeader(parent, headerHolders.valueAt(i), position)
        }
        parent.invalidate()
    }

    /** Drops the kept header views, after rows were added, removed or moved. */
    fun clearHeaderViews() {
        headerHolders.clear()
        shownHeader = null
        touchedView = null
        recyclerView?.invalidate()
    }

    fun clearReferences() {
        recyclerView?.removeItemDecoration(this)
        recyclerView?.removeOnItemTouchListener(touchListener)
        clearHeaderViews()
        recyclerView = null
        adapter = null
        headerInterface = null
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Reset every frame so taps only reach a header drawn in the latest frame.
        shownHeader = null
        val headers = headerInterface ?: return
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        // Walks back from the top row: top row 7 with headers at 0 and 5 gives 5; no header at or
        // above it means nothing is pinned.
        val headerPosition = (topPosition downTo 0).firstOrNull { headers.isHeader(it) } ?: return
        // The header row itself is still fully in view: nothing to pin.
        if (headerPosition == topPosition && topChild.top >= parent.paddingTop) return

        val header = headerHolder(parent, headerPosition)?.itemView ?: return
        var top = parent.paddingTop
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position > headerPosition && headers.isHeader(position)) {
                // Only the first later header among the shown rows pushes: with paddingTop 0,
                // header height 50 and that row at 30, top becomes -20.
                if (child.top < top + header.height) top = child.top - header.height
                break
            }
        }
        c.save()
        c.translate(parent.paddingLeft.toFloat(), top.toFloat())
        header.draw(c)
        c.restore()
        shownHeader = header
        shownHeaderTop = top
    }

    private fun headerHolder(parent: RecyclerView, position: Int): RecyclerView.ViewHolder? {
        // A cached holder is drawn as last bound, without binding again.
        headerHolders[position]?.let { return it }
        val adapter = adapter ?: return null
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        bindHeader(parent, holder, position)
        headerHolders.put(position, holder)
        return holder
    }

    private fun bindHeader(parent: RecyclerView, holder: RecyclerView.ViewHolder, position: Int) {
        adapter?.bindViewHolder(holder, position)
        val view = holder.itemView
        val width = parent.width - parent.paddingLeft - parent.paddingRight
        // A fixed height in the layout params is measured exactly; MATCH_PARENT, WRAP_CONTENT or
        // missing params leave the height unconstrained.
        val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            if (height >= 0) View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    private fun findClickable(view: View, x: Int, y: Int): View? {
        if (view is ViewGroup) {
            // Last child first, since later children are drawn on top.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                if (child.visibility == View.VISIBLE && x >= child.left && x < child.right && y >= child.top && y < child.bottom) {
                    findClickable(child, x - child.left, y - child.top)?.let { return it }
                }
            }
        }
        // With no clickable child under the point, the view itself if clickable and enabled, else
        // null.
        return if (view.isClickable && view.isEnabled) view else null
    }
}
