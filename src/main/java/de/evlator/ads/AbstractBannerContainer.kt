/*
 * Provides a ViewGroup base for banner ads that sizes itself to its largest visible child and
 * centres each visible child. Subclasses implement requestAd, destroyAd and refreshAd, and
 * aRootView and aPlacement are open for them to hold state. onLayout uses the child sizes that
 * onMeasure leaves behind.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

abstract class AbstractBannerContainer(context: Context):ViewGroup(context,null) {
    var aRootView: View? = null
    var aPlacement: PlacementData? = null

    abstract fun requestAd(placement: PlacementData)
    abstract fun destroyAd()
    abstract fun refreshAd()


    /**
     * A child larger than the container gets a negative offset, so it overhangs evenly: a 320-wide
     * child in a 300-wide container starts at -10.
     */
    @SuppressLint("ObsoleteSdkInt")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Child positions are relative to this view, so halving the leftover space centres the
        // child.
        val containerWidth = (right - left)
        val containerHeight = (bottom - top)

        val count = childCount
        for (i in 0 until count) {
            val child: View = getChildAt(i)
            if (child.visibility != View.GONE) {
                var xPos = (containerWidth - child.measuredWidth) / 2
                var yPos = (containerHeight - child.measuredHeight) / 2
                child.layout(xPos, yPos, xPos + child.measuredWidth, yPos + child.measuredHeight)
            }
        }
    }

    @SuppressLint("DrawAllocation", "ObsoleteSdkInt")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val useHeightSpec: Int
        val useSpecifiedHeight: Int
        // An exact height becomes an upper bound for the first pass, so a short child keeps its
        // own height instead of being stretched; the other modes pass through unchanged.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            useHeightSpec = heightMeasureSpec
            useSpecifiedHeight = -1
        }else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            useHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST)
            useSpecifiedHeight = MeasureSpec.getSize(heightMeasureSpec)
        }else{
            useHeightSpec = heightMeasureSpec
            useSpecifiedHeight = -1
        }

        var maxWidth = 0
        var maxHeight = 0
        val count = childCount
        for (i in 0 until count) {
            val child: View = getChildAt(i)
            if (child.visibility != View.GONE) {
                measureChild(child, widthMeasureSpec, useHeightSpec)
                var childHeight = child.measuredHeight
                // Only a child that reached the exact limit is remeasured exactly at its height:
                // with a 250 limit, a 250-high child is fixed at 250, while a 90-high child stays
                // 90.
                if (useSpecifiedHeight in 1..childHeight) {
                    val newSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                    measureChild(child, widthMeasureSpec, newSpec)
                    childHeight = child.measuredHeight
                }
                maxWidth = max(maxWidth, child.measuredWidth)
                maxHeight = max(maxHeight, childHeight)
            }
        }
        maxHeight = max(0, maxHeight)
        val layoutWidth = resolveSize(maxWidth, widthMeasureSpec)
        // With an exact spec, resolveSize returns the given size, so the container keeps its exact
        // height and onLayout centres shorter children vertically.
        val layoutHeight = resolveSize(maxHeight, heightMeasureSpec)
        setMeasuredDimension(layoutWidth, layoutHeight)
    }
}
