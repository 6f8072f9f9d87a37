/*
 * A FrameLayout that fades its own alpha between 0 and 1 on show and hide, driving the fade from
 * computeScroll with uptime timestamps. Two flag bits hold the state: SHOWN is the target state
 * and ANIMATE marks a fade in progress. mOffsetTime is the fade start, -1 until the first
 * computeScroll after a fade begins stamps it. Reversing a running fade rewrites mOffsetTime so
 * the new fade picks up at the current alpha. While hidden, touches are refused, except for
 * pointers that went down while the layout was shown; those are tracked so their gestures can end.
 */
package de.evlator.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import de.evlator.widgets.R

/**
 * A view that gradually fades in/out its content
 *
 */
open class FadeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Fade length in milliseconds, used for both directions unless attributes override it.
         */
        private const val sDefaultAnimationDuration = 250

        // Flags
        private const val PFLAG_SHOWN = 0x0001
        /**
         * Set while a fade runs; cleared when it completes, when it is forced, or on detach.
         */
        private const val PFLAG_ANIMATE = 0x0002
    }

    private var mDuration = 0
    private var mFlags = 0
    private var mDurationHide = sDefaultAnimationDuration
    /**
     * Ids of pointers whose events this layout consumed while shown; only the first
     * mActivePointersLength entries are valid.
     */
    private var mActivePointers: IntArray? = null
    private var mActivePointersLength = 0
    private var mInterpolator: TimeInterpolator? = null
    /**
     * -1 means the fade start has not been stamped yet.
     */
    private var mOffsetTime: Long = -1

    init {
        mDuration = sDefaultAnimationDuration
        var durationSet = false
        var durationHideSet = false
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, defStyleAttr, 0)
        val numAttributes = a.indexCount
        for (i in 0 until numAttributes) {
            val attr = a.getIndex(i)
            if (attr == R.styleable.FadeFrameLayout_android_visible) {
                // Clears SHOWN, then sets it from android:visible; without the attribute the
                // layout starts hidden.
                mFlags = mFlags and PFLAG_SHOWN.inv() or (if (a.getBoolean(attr, false)) PFLAG_SHOWN else 0x00000000)
            } else if (attr == R.styleable.FadeFrameLayout_android_duration) {
                // At least 1, so the divisions in computeScroll never divide by zero.
                mDuration = a.getInteger(attr, sDefaultAnimationDuration).coerceAtLeast(1)
                durationSet = true
            } else if (attr == R.styleable.FadeFrameLayout_android_interpolator) {
                val id = a.getResourceId(attr, 0)
                if (id != 0) {
                    mInterpolator = AnimationUtils.loadInterpolator(context, id)
                }
            } else if (attr == R.styleable.FadeFrameLayout_durationHide) {
                mDurationHide = a.getInteger(attr, sDefaultAnimationDuration).coerceAtLeast(1)
                durationHideSet = true
            }
        }
        a.recycle()
        // without an own hide duration the hide animation uses the show duration
        if (durationSet && !durationHideSet) {
            mDurationHide = mDuration
        }
        // The initial state is applied directly, without a fade.
        alpha = if (mFlags and PFLAG_SHOWN == PFLAG_SHOWN) 1f else 0f
    }

    /**
     * Runs on each draw pass; the draw-pass requests made by show, hide and
     * postInvalidateOnAnimation keep it ticking while ANIMATE is set.
     */
    override fun computeScroll() {
        if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
            val time = SystemClock.uptimeMillis()
            if (mOffsetTime == -1L) {
                mOffsetTime = time
            }
            // Fraction of the fade elapsed, using the hide duration when hiding. Example: hiding
            // over 250 ms with 100 ms gone gives 0.4, and so alpha 0.6 when there is no
            // interpolator.
            var mul = if (mFlags and PFLAG_SHOWN == 0x00000000) (time - mOffsetTime).toFloat() / mDurationHide else (time - mOffsetTime).toFloat() / mDuration
            if (mul > 1f) {
                mul = 1f
            } else if (mul < 0f) {
                mul = 0f
            }
            // Completion is judged on the raw time fraction before interpolation. ANIMATE is
            // cleared first so this final frame sets the end alpha and schedules nothing more.
            if (mul == 1f) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                setWillNotDraw(true)
            }
            if (mInterpolator != null) {
                mul = mInterpolator!!.getInterpolation(mul)
            }
            alpha = if (mFlags and PFLAG_SHOWN == 0x00000000) 1 - mul else mul
            if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                postInvalidateOnAnimation()
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn only while shown or fading; once fully hidden they are skipped even
        // though alpha is already 0.
        if (mFlags and (PFLAG_SHOWN or PFLAG_ANIMATE) != 0) {
            super.dispatchDraw(canvas)
        }
    }

    /**
     * Already shown: returns at once, unless force cuts a running fade short at alpha 1. Detached
     * or forced: jumps to alpha 1. Otherwise starts a fade in, or turns a running fade out around.
     */
    @JvmOverloads
    fun show(force: Boolean = false) {
        if (mFlags and PFLAG_SHOWN == PFLAG_SHOWN) {
            if (force && mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1
                setWillNotDraw(true)
                alpha = 1f
                invalidate()
            }
            return
        }
        mFlags = mFlags or PFLAG_SHOWN
        if (isAttachedToWindow && !force) {
            if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                // A hide fade that has already drawn frames is reversed; one with no stamped start
                // has not changed alpha yet and is simply stopped.
                if (mOffsetTime != -1L) {
                    val time = SystemClock.uptimeMillis()
                    val elapsed = time - mOffsetTime
                    mOffsetTime = if (elapsed > mDurationHide) {
                        -1
                    } else {
                        // Maps hide progress onto show progress. Example: both durations 250 ms
                        // and the hide 100 ms in gives now - 250 * 0.6 = now - 150, so the show
                        // resumes at 0.6, the alpha the hide had reached.
                        time - (mDuration * (1 - elapsed / mDurationHide.toFloat())).toLong()
                    }
                } else {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    setWillNotDraw(true)
                    alpha = 1f
                    invalidate()
                }
            } else {
                // Fresh fade from alpha 0. setWillNotDraw(false) keeps draw passes, and with them
                // computeScroll, coming while it runs.
                mFlags = mFlags or PFLAG_ANIMATE
                mOffsetTime = -1
                setWillNotDraw(false)
                alpha = 0f
                invalidate()
            }
        } else {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1
            setWillNotDraw(true)
            alpha = 1f
            invalidate()
        }
    }

    @JvmOverloads
    fun hide(force: Boolean = false) {
        if (mFlags and PFLAG_SHOWN == 0x00000000) {
            if (force && mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1
                setWillNotDraw(true)
                alpha = 0f
                invalidate()
            }
            return
        }
        mFlags = mFlags and PFLAG_SHOWN.inv()
        // Resets the disallow-intercept request, so onInterceptTouchEvent is called again and can
        // release the pointers still tracked.
        requestDisallowInterceptTouchEvent(false)
        if (!isAttachedToWindow) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1
            setWillNotDraw(true)
            alpha = 0f
            invalidate()
        } else if (force) {
            if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1
                setWillNotDraw(true)
                alpha = 0f
                invalidate()
            } else {
                // No fade was running, so only alpha changes; SHOWN is already cleared, so
                // dispatchDraw stops drawing the children.
                alpha = 0f
                invalidate()
            }
        } else {
            if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
                if (mOffsetTime != -1L) {
                    val time = SystemClock.uptimeMillis()
                    val elapsed = time - mOffsetTime
                    mOffsetTime = if (elapsed >= mDuration) {
                        -1
                    } else {
                        // Mirror of the mapping in show. Example: both durations 250 ms and the
                        // show 100 ms in gives now - 150, so the hide fraction starts at 0.6 and
                        // alpha at 0.4, where the show had reached.
                        time - (mDurationHide * (1 - elapsed / mDuration.toFloat())).toLong()
                    }
                } else {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    setWillNotDraw(true)
                    alpha = 0f
                    invalidate()
                }
            } else {
                mFlags = mFlags or PFLAG_ANIMATE
                mOffsetTime = -1
                setWillNotDraw(false)
                alpha = 1f
                invalidate()
            }
        }
    }

    /**
     * While hidden, an event for a tracked pointer is intercepted and that pointer is dropped.
     * Intercepting makes the child that held the gesture receive a cancel.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (mFlags and PFLAG_SHOWN == 0x00000000) {
            if (mActivePointersLength > 0) {
                val id = ev.getPointerId(ev.actionIndex)
                for (i in mActivePointersLength - 1 downTo 0) {
                    if (mActivePointers!![i] == id) {
                        if (i + 1 < mActivePointersLength) {
                            // Shifts the tail left to keep the valid ids contiguous; for example,
                            // removing 5 from [3, 5, 8] leaves [3, 8].
                            System.arraycopy(mActivePointers!!, i + 1, mActivePointers!!, i, mActivePointersLength - i - 1)
                        }
                        --mActivePointersLength
                        return true
                    }
                }
            }
            return super.onInterceptTouchEvent(ev)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A cancelled gesture ends every tracked pointer at once.
        if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            mActivePointersLength = 0
            return super.dispatchTouchEvent(ev)
        }
        // Hidden: only tracked pointers still reach the children. Returning false for every other
        // event lets touches fall through to views behind this layout.
        if (mFlags and PFLAG_SHOWN == 0x00000000) {
            if (mActivePointersLength > 0) {
                val id = ev.getPointerId(ev.actionIndex)
                for (i in mActivePointersLength - 1 downTo 0) {
                    if (mActivePointers!![i] == id) {
                        return super.dispatchTouchEvent(ev)
                    }
                }
            }
            return false
        }
        // Only consumed events are tracked. Up actions remove the pointer id; any other action
        // adds it once.
        if (super.dispatchTouchEvent(ev)) {
            val action = ev.actionMasked
            val id = ev.getPointerId(ev.actionIndex)
            when (action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    for (i in mActivePointersLength - 1 downTo 0) {
                        if (mActivePointers!![i] == id) {
                            if (i + 1 < mActivePointersLength) {
                                System.arraycopy(mActivePointers!!, i + 1, mActivePointers!!, i, mActivePointersLength - i - 1)
                            }
                            --mActivePointersLength
                            return true
                        }
                    }
                    return true
                }
                else -> {
                    for (i in mActivePointersLength - 1 downTo 0) {
                        if (mActivePointers!![i] == id) {
                            return true
                        }
                    }

                    // grow the array by one slot when it is full
                    if (mActivePointers == null || mActivePointers!!.size == mActivePointersLength) {
                        // Grows by exactly one slot. For example, a full array of size 2 becomes
                        // size 3 with the old ids kept.
                        mActivePointers = if (mActivePointers == null) IntArray(1) else mActivePointers!!.copyOf(mActivePointersLength + 1)
                    }
                    mActivePointers!![mActivePointersLength] = id
                    ++mActivePointersLength
                    return true
                }
            }
        }
        return false
    }

    /**
     * True only when hidden and no fade is running, while isHidden turns true as soon as hide is
     * called, even mid-fade.
     */
    val isCompletelyHidden: Boolean
        get() = mFlags and (PFLAG_SHOWN or PFLAG_ANIMATE) == 0

    val isHidden: Boolean
        get() = mFlags and PFLAG_SHOWN == 0

    /**
     * Ends any running fade at its target alpha, so the layout is not left half-faded while
     * detached.
     */
    override fun onDetachedFromWindow() {
        if (mFlags and PFLAG_ANIMATE == PFLAG_ANIMATE) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1
            setWillNotDraw(true)
            alpha = if (mFlags and PFLAG_SHOWN == 0) 0f else 1f
            invalidate()
        }
        super.onDetachedFromWindow()
    }
}
