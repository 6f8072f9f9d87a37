/*
 * Presents the dialog_cmp layout in the CMPDialog style and reports its display through
 * CMPWrapper. onCreate sets the style and records a show event. onViewCreated lets the helper bind
 * the layout, then calls onCmpShown. onResume and each configuration change ask the helper to size
 * the dialog window again. The companion adds at most one copy per FragmentManager under TAG and
 * holds the tracking strings, of which onCreate uses one event, action and label.
 */
package de.evlator.rezepte

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import de.evlator.cmp.AbstractCmpHelper
import de.evlator.cmp.CMPWrapper
import de.evlator.rezeptebase.R

/**
 * View setup and later dialog adjustments are delegated to cmpHelper. If instance returns
 * null, the layout shows without that setup.
 */
class CmpDialogFragment : DialogFragment() {
    /**
     * Read when the fragment object is constructed, including when the system recreates it. A
     * helper that becomes available later is not picked up by this instance.
     */
    private val cmpHelper: AbstractCmpHelper? = AbstractCmpHelper.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.CMPDialog)
        isCancelable = false
        // Runs on each onCreate, also when the system recreates the fragment, so one dialog the
        // user sees can record the show event more than once.
        CMPWrapper.cmpOnTrackEvent(TRACK_EVENT_APP, TRACK_ACTION_SHOW_DIALOG, TRACK_LABEL)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_cmp, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        cmpHelper?.onViewCreated(this, layout, savedInstanceState)
        CMPWrapper.onCmpShown()
    }

    override fun onResume() {
        super.onResume()
        adjustDialogWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustDialogWindow()
    }

    private fun adjustDialogWindow() {
        // onConfigurationChanged can arrive while the fragment has no view or is detached. The
        // helper is called only when the fragment is attached, has its view and its dialog exists.
        if (view != null && activity != null && isAdded) {
            dialog?.let { cmpHelper?.adjustDialogWindow(it) }
        }
    }

    companion object {
        const val TAG = "CmpDialogFragment"
        const val ARG_SHOW_CLOSE_BTN = "a"
        const val TRACK_ACTION_ACCEPT_ALL = "cmpAcceptAll"
        const val TRACK_ACTION_ACCEPT_CONSENT = "cmpAccept"
        const val TRACK_ACTION_REJECT_ALL = "cmpRejectAll"
        const val TRACK_ACTION_CLOSED_BY_USER = "cmpCloseScreen"
        const val TRACK_ACTION_SHOW_PRIVACY = "cmpShowPolicy"
        const val TRACK_ACTION_SHOW_PAY_SCREEN = "cmpShowAbo"
        const val TRACK_ACTION_SHOW_PAY_FAQ = "cmpShowAboDetail"
        const val TRACK_ACTION_SHOW_SETTINGS = "cmpShowSettings"
        private const val TRACK_ACTION_SHOW_DIALOG = "cmpShowScreen"
        const val TRACK_EVENT_APP = "app_action"
        const val TRACK_EVENT_USER = "user_action"
        const val TRACK_LABEL = "CMP"
        const val TRACK_LABEL_ERROR = "CMPError"

        fun show(manager: FragmentManager, showCloseBtn: Boolean = false) {
            // show commits without allowing state loss and would throw after state is saved. In
            // that case, or on a destroyed manager, the call is skipped and no dialog appears.
            if (!manager.isStateSaved && !manager.isDestroyed) {
                if (!hasInstance(manager)) {
                    val fragment = CmpDialogFragment()
                    // Kept in the arguments Bundle so the flag survives when the system recreates
                    // the fragment.
                    val b = Bundle()
                    b.putBoolean(ARG_SHOW_CLOSE_BTN, showCloseBtn)
                    fragment.arguments = b
                    fragment.show(manager, TAG)
                }
            }
        }

        fun hasInstance(manager: FragmentManager): Boolean {
            return manager.findFragmentByTag(TAG) != null
        }

        fun closeInstance(manager: FragmentManager) {
            val f = manager.findFragmentByTag(TAG)
            // A fragment of another class under the same tag is left alone, and one no longer
            // attached is not dismissed.
            if (f is CmpDialogFragment) {
                if (f.isAdded) {
                    f.dismissAllowingStateLoss()
                }
            }
        }
    }
}
