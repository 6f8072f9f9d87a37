/*
 * Shows the settings screen as a set of switches and keeps them in step with SettingsHelper and
 * with the subscription state from PaymentHelper. onViewCreated collects the switches and groups
 * into fields, gives every switch one shared listener, and then calls onRefresh to write the
 * current state into them. Each switch change goes to onCheckChanged. It either stores the new
 * value in SettingsHelper or, for the two subscription-bound switches, opens
 * UnlockSubscribeDialogFragment, and then calls onRefresh so the switches show the stored state
 * again. While started, the fragment is also a SettingsHelper listener and refreshes when settings
 * change elsewhere.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group

import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseUserProvider
import de.evlator.ui.util.ViewUtil
import de.evlator.util.PaymentHelper
import de.evlator.util.SettingsHelper
import de.evlator.widget.TextView

import java.util.Date

class SettingsFragment : AbstractFragment(), SettingsHelper.ISettingsListener {

    /**
     * Filled by id in onViewCreated; a switch the layout lacks stays null, and the safe calls in
     * onRefresh skip it.
     */
    var switchAds: SwitchCompat? = null
    var switchPrint: SwitchCompat? = null
    var switchRotD: SwitchCompat? = null
    var switchRotW: SwitchCompat? = null
    var switchNewsletter: SwitchCompat? = null
    var eatClubPlusSettings: Group? = null
    var eatClubPlusNewsletter: Group? = null

    init {
        TAG_TRACKING = "/SettingsView"
    }

    /**
     * Built from the fragment tag: tag "settings" gives "settings_main", and a null tag gives
     * "null_main".
     */
    override val transitionMainName: String get() {
        return "${tag}_main"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        this.coreActivity?.setNavigationItemSelected(R.id.nav_settings, null, true, true)
        setToolbarTitle("Einstellungen")
        // One listener serves all switches, and it also fires when onRefresh sets isChecked to a
        // different value, so onCheckChanged sees programmatic changes as well as user taps.
        val listener = CompoundButton.OnCheckedChangeListener { button, isChecked -> onCheckChanged(button, isChecked) }
        for (view in ViewUtil.findViewsByClass(layout, SwitchCompat::class.java)) {
            view.setOnCheckedChangeListener(listener)
            if (R.id.switch_ads == view.id) {
                switchAds = view
            } else if (R.id.switch_print == view.id) {
                switchPrint = view
            } else if (R.id.switch_msg_day == view.id) {
                switchRotD = view
            } else if (R.id.switch_msg_week == view.id) {
                switchRotW = view
            } else if (R.id.switch_newsletter == view.id) {
                switchNewsletter = view
            }
        }
        eatClubPlusSettings = layout.findViewById(R.id.eat_club_plus_settings) as? Group
        eatClubPlusNewsletter = layout.findViewById(R.id.eat_club_plus_newsletter) as? Group
        // Must run after the fields above are set, because onRefresh only updates the switches and
        // groups that were found.
        onRefresh()
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregisterListener in onStop, so changes made elsewhere only trigger
        // refreshes while the fragment is started.
        SettingsHelper.registerListener(this)
    }

    override fun onStop() {
        SettingsHelper.unregisterListener(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Counterpart to the navigation call in onViewCreated, made with both flags false once the
        // view is gone.
        this.coreActivity?.setNavigationItemSelected(R.id.nav_settings, null, false, false)
    }

    override fun onRefresh() {
        super.onRefresh()

        // With a subscription, the upsell group is hidden and the newsletter group is shown; the
        // ads switch reads off and the print switch on, both following the subscription rather
        // than a stored setting.
        val hasSub = PaymentHelper.hasAnySubscription()
        if (hasSub) {
            eatClubPlusSettings?.visibility = View.GONE
            eatClubPlusNewsletter?.visibility = View.VISIBLE
        } else {
            eatClubPlusSettings?.visibility = View.VISIBLE
            eatClubPlusNewsletter?.visibility = View.GONE
        }
        switchAds?.isChecked = !hasSub
        switchPrint?.isChecked = hasSub
        switchRotD?.isChecked = SettingsHelper.msg_rotd_enabled
        switchRotW?.isChecked = SettingsHelper.msg_rotw_enabled
        switchNewsletter?.let {
            val mail = SettingsHelper.msg_newsletter_mail
            // A null or empty stored mail shows the switch as off.
            it.isChecked = mail != null && mail.isNotEmpty()
        }
        view?.let {
            it.findViewById<TextView?>(R.id.text_app_info)?.setText("Versionsnummer " + AbstractAppContext.appVersion)
        }
        switchAds?.isChecked = !hasSub
        switchPrint?.isChecked = hasSub
        switchRotD?.isChecked = SettingsHelper.msg_rotd_enabled
        switchRotW?.isChecked = SettingsHelper.msg_rotw_enabled
        switchNewsletter?.let {
            val mail = SettingsHelper.msg_newsletter_mail
            it.isChecked = mail != null && mail.isNotEmpty()
        }
    }

    private fun onCheckChanged(buttonView: View, isChecked: Boolean) {
        // Ignores changes once the fragment is detached or its state is saved, because the dialog
        // and refresh below need a usable fragment manager.
        if (!isAdded || parentFragmentManager.isStateSaved) return

        val fragmentManager = parentFragmentManager
        val hasSub = PaymentHelper.hasAnySubscription()
        if (R.id.switch_ads == buttonView.id) {
            // Turning ads off without a subscription only shows the dialog; the closing onRefresh
            // sets the switch back to checked (!hasSub), which re-enters here with isChecked true
            // and ends without a second dialog.
            if (!hasSub && !isChecked) {
                // Hinweis zum Abschließen eines Abos anzeigen
                if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) {
                    UnlockSubscribeDialogFragment.closeInstance(fragmentManager)
                }
                UnlockSubscribeDialogFragment.show(fragmentManager, R.string.fragment_unlock_subscribe_header, R.string.fragment_unlock_subscribe_text_01)
            }
        }
        else if (R.id.switch_print == buttonView.id) {
            // Mirror of the ads case: checking print without a subscription shows the print
            // dialog, and onRefresh unchecks it again because print follows hasSub.
            if (!hasSub && isChecked) {
                // Hinweis zum Abschließen eines Abos anzeigen
                if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager)) {
                    UnlockSubscribeDialogFragment.closeInstance(fragmentManager)
                }
                UnlockSubscribeDialogFragment.show(fragmentManager, R.string.fragment_unlock_pdf_print_header, R.string.fragment_unlock_pdf_print_text_01)
            }
        }
        else if (R.id.switch_msg_day == buttonView.id) {
            // The daily and weekly switches are plain stored flags; onRefresh reads the same value
            // back, so no further change fires.
            SettingsHelper.msg_rotd_enabled = isChecked
        }
        else if (R.id.switch_msg_week == buttonView.id) {
            SettingsHelper.msg_rotw_enabled = isChecked
        }
        else if (R.id.switch_newsletter == buttonView.id && isChecked == SettingsHelper.msg_newsletter_mail.isNullOrEmpty()) {
            // Only a change against the stored state is written; refreshes that merely mirror it are ignored.
            if(isChecked) {
                // With no signed-in user this stores null, so the refresh below turns the switch
                // off again.
                SettingsHelper.msg_newsletter_mail = FirebaseUserProvider.currentUser?.email
                // Stored as epoch milliseconds and cleared together with the mail.
                SettingsHelper.msg_newsletter_date = Date().time
            }
            else {
                SettingsHelper.msg_newsletter_mail = null
                SettingsHelper.msg_newsletter_date = null
            }
        }

        // Am Ende die Anzeige aktualisieren
        onRefresh()
    }

    override fun onSettingsChanged() {
        // Posting defers the refresh to the view's UI thread queue; with no view, nothing is
        // refreshed.
        view?.post { onRefresh() }
    }

    companion object {
        @JvmField
        var TAG = "SettingsFragment"

        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
