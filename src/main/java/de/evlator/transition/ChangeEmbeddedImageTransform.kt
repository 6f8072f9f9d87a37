/*
 * Animates the image matrix of an ImageView found inside a transitioning view. Start and end
 * values each store a copy of the matrix that places the drawable in its view. createAnimator
 * switches the end image to MATRIX scaling and applies the start matrix. It then interpolates each
 * of the nine matrix values toward the end matrix and restores the original scale type when the
 * animation ends.
 */
package de.evlator.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.transition.Transition
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.evlator.ui.util.ViewUtil

/**
 * Like ChangeImageTransform, but for the image inside a shared element: the first ImageView in
 * the view's tree (the view itself if it is one). The end image's matrix is animated from the
 * start image's, so the picture moves from one crop/scale to the other.
 */
class ChangeEmbeddedImageTransform : Transition() {

    companion object {
        private const val PROPNAME_MATRIX = "evlator:changeEmbeddedImageTransform:matrix"
        private val sTransitionProperties = arrayOf(PROPNAME_MATRIX)

        /**
         * A null view, or a tree without an ImageView, yields null, and then no value is captured.
         */
        private fun findImageView(view: View?): ImageView? = view?.let { ViewUtil.findViewByClass(it, ImageView::class.java) }

        /**
         * The matrix that maps the drawable into the view, also for FIT_XY, where ImageView
         * scales the drawable's bounds instead.
         */
        private fun imageMatrix(imageView: ImageView): Matrix? {
            val drawable = imageView.drawable ?: return null
            // No matrix for a missing drawable or an unmeasured view, so no animator is created in
            // those cases.
            if (imageView.width <= 0 || imageView.height <= 0) return null
            if (imageView.scaleType == ImageView.ScaleType.FIT_XY) {
                if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
                return Matrix().apply {
                    // Each axis scales the content size by the drawable's intrinsic size. Example:
                    // a 200 px wide view with 10 px padding on each side and a 90 px drawable
                    // gives 180 / 90 = 2. No translation is included.
                    setScale((imageView.width - imageView.paddingLeft - imageView.paddingRight).toFloat() / drawable.intrinsicWidth,
                        (imageView.height - imageView.paddingTop - imageView.paddingBottom).toFloat() / drawable.intrinsicHeight)
                }
            }
            // A copy, so later changes to the view's matrix do not alter the captured value.
            return Matrix(imageView.imageMatrix)
        }
    }

    override fun getTransitionProperties(): Array<String> = sTransitionProperties

    private fun captureValues(transitionValues: TransitionValues) {
        val imageView = findImageView(transitionValues.view) ?: return
        imageMatrix(imageView)?.let { transitionValues.values[PROPNAME_MATRIX] = it }
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val startMatrix = startValues?.values?.get(PROPNAME_MATRIX) as? Matrix ?: return null
        val endMatrix = endValues?.values?.get(PROPNAME_MATRIX) as? Matrix ?: return null
        // Matrix equality compares values, so an unchanged placement gets no animator.
        if (startMatrix == endMatrix) return null
        val imageView = findImageView(endValues.view) ?: return null

        val scaleType = imageView.scaleType
        // MATRIX scale type is what makes the view draw with the imageMatrix set on it.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.imageMatrix = startMatrix

        return ValueAnimator.ofObject(MatrixEvaluator(), startMatrix, endMatrix).apply {
            addUpdateListener { imageView.imageMatrix = it.animatedValue as Matrix }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // back to the view's own scaling, which ends where the animation ended
                    imageView.scaleType = scaleType
                }
            })
        }
    }

    private class MatrixEvaluator : TypeEvaluator<Matrix> {
        /**
         * Buffers reused across frames; each createAnimator call builds its own evaluator.
         */
        private val startValues = FloatArray(9)
        private val endValues = FloatArray(9)

        override fun evaluate(fraction: Float, startValue: Matrix, endValue: Matrix): Matrix {
            startValue.getValues(startValues)
            endValue.getValues(endValues)
            for (i in 0 until 9) {
                // Linear per element: at fraction 0.5, a scale going from 1 to 3 gives 2. Results
                // overwrite endValues, which getValues refills on the next call.
                endValues[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction
            }
            return Matrix().apply { setValues(endValues) }
        }
    }
}
