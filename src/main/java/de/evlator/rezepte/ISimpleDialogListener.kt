/*
 * Callbacks for simple dialog buttons and dismissal, each with an empty default body, so
 * implementers override only the ones they need.
 */
package de.evlator.rezepte

import androidx.fragment.app.DialogFragment

/**
 * Listener für Dialog's
 */
interface ISimpleDialogListener {
    fun onPositiveButtonClicked(dialog: DialogFragment) = Unit
    fun onNegativeButtonClicked(dialog: DialogFragment) = Unit
    fun onNeutralButtonClicked(dialog: DialogFragment) = Unit
    fun onBeforeDismiss(dialog: DialogFragment) = Unit
    fun onAfterDismiss(dialog: DialogFragment) = Unit
}
