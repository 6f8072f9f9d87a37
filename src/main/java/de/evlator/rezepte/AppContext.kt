/*
 * Sets up the application process: after a successful base onCreate it registers for payment
 * events and initializes the player helper. In initialize it creates the deep-link, config and
 * CMPHelper objects, sets up billing when it is enabled, permitted and configured, and applies
 * first-launch message defaults, which it then reports to analytics. When purchases change, a
 * signed-in user who has no subscription is signed out. The companion holds the password rules as
 * regular expressions.
 */
package de.evlator.rezepte

import android.content.Context
import android.content.pm.PackageManager
import de.lorvanix.eatclub.BuildConfig
import de.lorvanix.eatclub.R
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.model.AppConfigEatClub
import de.evlator.model.CMPHelper
import de.evlator.model.DeepLinkHandlerEatClub
import de.evlator.model.FirebaseStorageProvider
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.KalturaPlayerHelper
import de.evlator.util.PaymentHelper
import de.evlator.util.SettingsHelper

class AppContext : AbstractAppContext() {

    override fun onCreate(): Boolean {
        val onCreate = super.onCreate()
        // The payment listener and player are set up only when the base class reports that
        // creation succeeded.
        if (onCreate) {
            PaymentHelper.addPaymentHelperListener(this)
            KalturaPlayerHelper.initPlayer()
        }
        return onCreate
    }

    override fun initialize(context: Context) {
        super.initialize(context)

        // Setup deep link handling
        DeepLinkHandlerEatClub()

        AppConfigEatClub()

        CMPHelper()

        initGoogleBilling()

        //set default subscription settings
        SettingsHelper.init(context)
        // Both message toggles are enabled only on the first launch. Clearing firstOpen keeps
        // later choices by the user from being overwritten.
        if (SettingsHelper.firstOpen) {
            SettingsHelper.firstOpen = false
            SettingsHelper.msg_rotd_enabled = true
            SettingsHelper.msg_rotw_enabled = true
        }

        // Initialize the storage provider
        val provider = FirebaseStorageProvider

        // Runs on every initialize, so the analytics properties always match the stored toggles.
        AnalyticsHelper.setPropertySubscribeDay(SettingsHelper.msg_rotd_enabled)
        AnalyticsHelper.setPropertySubscribeWeek(SettingsHelper.msg_rotw_enabled)
    }

    /**
     * Billing setup stops at the first unmet condition: the resource flag, then the billing
     * permission, then non-empty payment data.
     */
    private fun initGoogleBilling() {
        val context: Context = ContextProvider.getAnyContext()
        if (!context.resources.getBoolean(R.bool.hasGooglePlayPayment)) {
            // we do not use it
            return
        }
        if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(
                "com.android.vending.BILLING"
            )
        ) {
            // does not have permission
            return
        }

        val paymentData = BuildConfig.PAYMENT_DATA.toByteArray()

        // no payment data configured
        if (paymentData.isEmpty()) {
            return
        }

        val subscriptions = mutableListOf<PaymentSettings.Subscription>()
        if (!"pit_eatclub_subscription_1month".isBlank()) {
            subscriptions.add(PaymentSettings.Subscription("pit_eatclub_subscription_1month", 30))
        }
        if (!"pit_eatclub_subscription_1year".isBlank()) {
            subscriptions.add(PaymentSettings.Subscription("pit_eatclub_subscription_1year", 365))
        }

        PaymentHelper.onAppInit(
            context,
            PaymentSettings.Builder()
                .setPaymentData(paymentData)
                .setFeatureSubscriptionEnabled(true)
                .setSubscriptionsInformation(subscriptions)
                .build()
        )
    }

    override fun getAppStartActivity(): Class<*> = SplashActivity::class.java

    override fun onPurchasesUpdated() {
        super.onPurchasesUpdated()
        // Runs after the base handling. A signed-in user who has no active subscription is signed
        // out.
        if (FirebaseUserProvider.hasUser() && !PaymentHelper.hasAnySubscription()) {
            FirebaseUserProvider.signOut()
        }
    }


    companion object {
        /**
         * Requires at least 6 characters with no whitespace, including a digit, a lowercase
         * letter, an uppercase letter and one of the listed symbols. The debug variant needs only
         * a digit and 6 or more characters. The simple variant accepts any 5 or more characters.
         */
        const val PASSWORD_PATTERN: String =
            "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&*()_+^/=|<>?{}\\[\\]':;,.\"~-])(?=\\S+$).{6,}$"
        const val PASSWORD_PATTERN_DEBUG: String =
            "^(?=.*[0-9]).{6,}$"
        const val PASSWORD_PATTERN_SIMPLE: String =
            "^.{5,}$"
    }
}
