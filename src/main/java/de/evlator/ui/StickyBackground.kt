/*
 * Draws a footer background: a filled shape with a tab at its top-right corner, surrounded by a
 * blurred outer shadow. onSizeChanged rebuilds the outline path from dimension resources, and
 * onDraw paints that same path twice, first with the shadow paint and then with the fill.
 */
package de.evlator.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.evlator.rezeptebase.R

class StickyBackground @JvmOverloads
    constructor(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0)
        : View(context, attr, defStyleAttr) {
        private val colorBackground: Int
        private val paint: Paint
        private val paintShadow: Paint
        private val path = Path()

        init {
            // Before API 28, hardware rendering does not support BlurMaskFilter, so software
            // rendering is needed for the shadow.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                setLayerType(LAYER_TYPE_SOFTWARE, null)
            }
            colorBackground = ResourcesCompat.getColor(resources, R.color.ad_container_background_color, null)
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = colorBackground
            }
            paintShadow = Paint(paint).apply {
                color = -0xcccccd
                // If creating the blur throws, the exception is reported and the shadow paint
                // stays unblurred.
                try {
                    maskFilter = BlurMaskFilter(
                        resources.getDimensionPixelOffset(R.dimen.sticky_footer_shadow_radius).toFloat(),
                        BlurMaskFilter.Blur.OUTER
                    )
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }
        }

        // Example: w 1080 and picker width 200 give pickerLeft 880. With topOffset 10 and corner
        // radius 16, drawRect spans 880 to 912 horizontally and 10 to 42 vertically, which is the
        // bounding box of the tab's rounded corner.
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val topOffset = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_top_padding)
            val pickerHeight = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_height)
            val pickerWidth = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_width)
            val pickerCornerRadius = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_corner_radius)

            val drawRect = RectF()
            val pickerLeft = w - pickerWidth
            drawRect.set(
                pickerLeft.toFloat(),
                topOffset.toFloat(),
                (pickerLeft + 2 * pickerCornerRadius).toFloat(),
                (topOffset + 2 * pickerCornerRadius).toFloat()
            )

            path.reset()
            // The outline starts on the left edge at the tab's bottom line, runs down, across the
            // bottom and up the right edge to the tab's top. It then goes back along the top,
            // round the corner and down the tab's left side.
            path.moveTo(0f, (topOffset + pickerHeight).toFloat())
            path.lineTo(0f, h.toFloat())
            path.lineTo(w.toFloat(), h.toFloat())
            path.lineTo(w.toFloat(), topOffset.toFloat())
            path.lineTo((pickerLeft + pickerCornerRadius).toFloat(), topOffset.toFloat())
            // Sweeps counterclockwise from the top of the oval (-90°) to its left side, rounding
            // the tab's top-left corner.
            path.arcTo(drawRect, -90f, -90f, false)
            path.lineTo(pickerLeft.toFloat(), (topOffset + pickerCornerRadius).toFloat())
            path.lineTo(pickerLeft.toFloat(), (topOffset + pickerHeight).toFloat())
            path.lineTo(0f, (topOffset + pickerHeight).toFloat())
            path.close()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The shadow goes first so the fill is drawn over it.
            canvas.drawPath(path, paintShadow)
            canvas.drawPath(path, paint)
        }

        companion object {
            private const val TAG: String = "StickyBackground"
        }
    }
