/*
 * Supplies the shared behaviour behind a consent dialog. It wires its buttons and in-text links,
 * sizes its window and turns each user choice into a tracking event plus a call to CMPWrapper. The
 * first subclass instance constructed registers itself as the process-wide helper, which the
 * companion exposes. Accept, reject, settings and close dismiss the dialog afterwards, while the
 * subscription, FAQ and privacy actions leave it open.
 */
package de.evlator.cmp

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R
import de.evlator.widget.TextView

abstract class AbstractCmpHelper {

    init {
        // Double-checked registration keeps only the first constructed instance, so later
        // subclasses never replace it.
        if (helperInstance == null) {
            synchronized(AbstractCmpHelper::class.java) {
                if (helperInstance == null) {
                    helperInstance = this
                }
            }
        }
    }

    private val onUrlClickListener = object: TextView.Companion.OnURLClickListener {

        override fun onURLClick(view: View, url: String) {
            // Unknown link ids are ignored, and each handler gets no fragment, so following a link
            // never dismisses the dialog.
            when(url) {
                "pit_privacy" -> {
                    onShowPrivacyClicked()
                }
                "pit_privacy_settings" -> {
                    onSettingsClicked()
                }
                "pit_subscription_faq" -> {
                    onShowSubscriptionFaqClicked()
                }
            }
        }
    }

    open fun onViewCreated(fragment: DialogFragment, layout: View, savedInstanceState: Bundle?) {
        // Each lookup is null-safe, so a layout that lacks a button or text simply skips that
        // binding.
        layout.findViewById<View>(R.id.cmp_btn_accept_all)?.setOnClickListener { onAcceptAllClicked(fragment) }
        layout.findViewById<TextView>(R.id.cmp_info_1b)?.setOnURLClickListener(onUrlClickListener)
        layout.findViewById<View>(R.id.cmp_btn_subscription)?.setOnClickListener { onShowSubscriptionClicked(fragment) }
        layout.findViewById<TextView>(R.id.cmp_info_2b)?.setOnURLClickListener(onUrlClickListener)
        layout.findViewById<View>(R.id.cmp_btn_close)?.setOnClickListener { onCloseClicked(fragment) }

        // Hide the close button when the "a" argument is false
        fragment.arguments?.getBoolean("a", false)?.also {
            if (!it) {
                layout.findViewById<View>(R.id.cmp_btn_close)?.visibility = View.GONE
            }
        }
    }

    open fun adjustDialogWindow(dialog: Dialog) {
        val dm = dialog.context.resources.displayMetrics

        // Border around the dialog
        val border = (30 * dm.density * 2).toInt()
        // Caps are in dp. At density 2 the border is 120 px, so on a 1080x2340 screen the height
        // is min(1560, 2220) = 1560 and the width is min(1000, 960) = 960.
        val maxWidth = (500 * dm.density).toInt()
        val maxHeight = (780 * dm.density).toInt()

        // Display size
        val height = dialog.context.resources.displayMetrics.heightPixels
        val width = dialog.context.resources.displayMetrics.widthPixels
        // Width is limited by the shorter side, so a landscape dialog still fits.
        val size = Math.min(height, width)

        // Adjust the window layout params on the dialog
        dialog.window?.attributes?.also { windowParams ->
            // Set width and height
            windowParams.height = Math.min(maxHeight, height - border)
            windowParams.width = Math.min(maxWidth, size - border)
            windowParams.gravity = Gravity.CENTER

            // Set the changed window layout
            dialog.window?.attributes = windowParams
        }
    }

    open fun onAcceptAllClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpAcceptAll", "CMP")
        CMPWrapper.onUserAcceptAllClicked()
        // This is true when the fragment is null or added; the safe call then makes the null case
        // a no-op, so only an added fragment is dismissed.
        if (fragment?.isAdded != false) {
            fragment?.dismissAllowingStateLoss()
        }
    }

    open fun onRejectAllClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpRejectAll", "CMP")
        CMPWrapper.onUserRejectAllClicked()
        if (fragment?.isAdded != false) {
            fragment?.dismissAllowingStateLoss()
        }
    }

    open fun onSettingsClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowSettings", "CMP")
        // This requires ContextProvider's context to be a FragmentActivity, or the cast throws.
        CMPWrapper.showConsentToolSdk(ContextProvider.getContext() as FragmentActivity)
        if (fragment?.isAdded != false) {
            fragment?.dismissAllowingStateLoss()
        }
    }

    open fun onShowSubscriptionClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowAbo", "CMP")
        CMPWrapper.onUserShowSubscriptionClicked()
    }

    open fun onShowSubscriptionFaqClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowAboDetail", "CMP")
        CMPWrapper.onUserShowSubscriptionFaqClicked()
    }

    open fun onShowPrivacyClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowPolicy", "CMP")
        CMPWrapper.onUserShowPrivacyClicked()
    }

    open fun onCloseClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpCloseScreen", "CMP")
        if (fragment?.isAdded != false) {
            fragment?.dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val SHOW_LOG = false
        private val TAG = AbstractCmpHelper::class.java.simpleName

        private var helperInstance: AbstractCmpHelper? = null

        /**
         * This is null until some subclass has been constructed.
         */
        val instance: AbstractCmpHelper?
            get() {
                return helperInstance
            }
    }
}
