/*
 * Extension helpers for dimming the screen behind a popup and for comparing two lists either
 * position by position or as sets of values.
 */
@file:JvmName("ExtKt")

package de.evlator.util

import android.content.Context
import android.view.WindowManager
import android.widget.PopupWindow

fun PopupWindow.dimBehind() {
    // The cast below assumes the root view is attached as a window with
    // WindowManager.LayoutParams, so call this after the popup is shown.
    val view = this.contentView.rootView
    val context = this.contentView.context
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val params = view.layoutParams as WindowManager.LayoutParams
    params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    params.dimAmount = 0.75f
    wm.updateViewLayout(view, params)
}

fun <T, U> List<T>.deepEquals(other: List<U>): Boolean {
    return if (this.size == other.size) {
        // Pairs elements by index and compares them with ==; all stops at the first mismatch
        // because the sequence is lazy.
        this.asSequence().mapIndexed { i, previous ->
            previous == other[i]
        }.all { it }
    } else {
        false
    }
}

fun <T> List<T>.deepEqualsIgnoreOrder(other: List<T>): Boolean {
    return if (this.size == other.size) {
        // Duplicates collapse in the sets, so [a, a, b] and [a, b, b] count as equal once their
        // sizes match.
        this.toSet() == other.toSet()
    } else {
        false
    }
}
