/*
 * Base for the app's dialogs: it sizes the dialog window on each resume, passes dismiss events to
 * an optional ISimpleDialogListener, and guards dismissal against a detached fragment or saved
 * state. onViewCreated records the creation time in uptime, onDestroy clears it, and runDelayed
 * uses it to hold actions back until DISMISS_UPTIME_DELAY ms after creation.
 */
package de.evlator.rezepte

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import de.evlator.rezeptebase.R
import de.evlator.ui.InterstitialContainer
import kotlin.math.min

abstract class AbstractDialogFragment : AppCompatDialogFragment() {
    internal var uptime = 0L
    internal var dialogListener: ISimpleDialogListener? = null

    override fun onViewCreated(aView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(aView, savedInstanceState)
        this.uptime = SystemClock.uptimeMillis()

        // The host must be an AbstractCoreActivity, or this cast throws. When its interstitial
        // container's tag is 0, that container's ad is destroyed as the dialog's view is created.
        val container = (context as AbstractCoreActivity).interstitialContainer
        if (container != null) {
            val lastId = container.tag as Int

            if (lastId == 0) {
                val lastContainer = container as? InterstitialContainer
                lastContainer?.destroyAd()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        adjustDialogWindow()
    }

    private fun adjustDialogWindow() {
        if (view == null || activity == null) return

        val myDialog = getDialog() ?: return
        val myWindow = myDialog.window ?: return
        val myAttr = myWindow.attributes ?: return

        val width = resources.displayMetrics.widthPixels
        val margin = 2 * resources.getDimensionPixelSize(R.dimen.default_dialog_min_margin_horizontal)
        // Capped so a minimum margin stays on both sides: with a 24 px margin and a 900 px
        // default, a 1080 px screen gives min(900, 1032) = 900, and a 720 px screen gives 672.
        myAttr.width = min(resources.getDimensionPixelSize(R.dimen.default_dialog_width), width - margin)
        myAttr.height = LayoutParams.WRAP_CONTENT
        myAttr.gravity = Gravity.CENTER

        myWindow.attributes = myAttr
    }

    override fun onDestroy() {
        this.uptime = 0L
        super.onDestroy()
    }

    override fun dismiss() {
        // Dialog ist nicht (mehr) hinzugefügt
        if (!isAdded) return

        // Es wurde schon der State gespeichert, dann ignorieren
        if (parentFragmentManager.isStateSaved) return

        super.dismiss()
    }

    override fun onDismiss(aDialog: DialogInterface) {
        // The listener is called both before and after the superclass handles the dismissal.
        dialogListener?.onBeforeDismiss(this)
        super.onDismiss(aDialog)
        dialogListener?.onAfterDismiss(this)
    }

    private fun runDelayed(aRunnable: Runnable) {
        // Zero means the action runs at once. Otherwise, with uptime 10000 and now 11200, the
        // action is posted to the main looper 1800 ms later; once 3000 ms or more have passed, it
        // runs immediately.
        if (0L != uptime) {
            val actual = SystemClock.uptimeMillis()
            if (actual >= uptime && actual - uptime < DISMISS_UPTIME_DELAY) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(aRunnable, DISMISS_UPTIME_DELAY - (actual - uptime))
                return
            }
        }

        aRunnable.run()
    }

    fun setDialogListener(aDialogListener: ISimpleDialogListener) {
        dialogListener = aDialogListener
    }

    fun showToast(aMessage: String) {
        activity?.let { activity ->
            activity.runOnUiThread { Toast.makeText(activity, aMessage, Toast.LENGTH_SHORT).show() }
        }
    }

    fun doDismiss() {
        if (!isAdded) return
        // Unlike dismiss, this also closes the dialog after the state has been saved.
        dismissAllowingStateLoss()
    }

    companion object {
        const val DISMISS_UPTIME_DELAY: Long = 3000
    }
}
