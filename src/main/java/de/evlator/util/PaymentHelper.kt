/*
 * Keeps one lazily built PaymentContext for Google Play billing and passes its purchase events on
 * to app listeners. onAppInit builds the context at most once, and only when the
 * hasGooglePlayPayment resource is true and settings are given. onAppUp and onAppDown then
 * register or remove the internal callback and create or destroy the context. While no context
 * exists, the status queries and startPurchaseSub return false and triggerRefreshData does
 * nothing. A finished purchase and a purchases update both reach listeners through
 * triggerPurchasesUpdated.
 */
package de.evlator.util

import android.app.Activity
import android.content.Context
import de.evlator.libPayment.googlePlay.PaymentContext
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R

object PaymentHelper {
    private const val DEBUG = false
    private const val TAG = "PaymentHelper"

    private var paymentContext: PaymentContext? = null

    /**
     * Only purchase-finished and purchases-updated events reach app listeners; every other billing
     * event is ignored here.
     */
    private val paymentCallback = object : IPurchaseActionListener {

        override fun onSkuDetailsUpdated() {
            // no-op
        }

        override fun onQueryPurchasesDone() {
            // no-op
        }

        override fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?) {
            triggerPurchasesUpdated()
        }

        override fun onPurchaseAlreadyOwned() {
            // no op
        }

        override fun onPurchaseFailed(error: String?) {
            // no op
        }

        override fun onTrackPurchaseDone(sku: String) {
            // no op
        }

        override fun onPurchaseAbort() {
            // no op
        }

        override fun onPurchasesUpdated() {
            triggerPurchasesUpdated()
        }

        override fun onConsumeItemFinished() {
            // no op
        }

        override fun onConsumeItemFailed(error: String?) {
            // no op
        }

        override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
            // no op
        }

        override fun onCrossDeviceCouponFailed(error: String?) {
            // no op
        }
    }

    private val paymentHelperListeners : MutableList<IPaymentHelperListener> = ArrayList()


    @JvmStatic
    fun onAppInit(ctx: Context, settings: PaymentSettings?) {
        // Unlocked fast path; the null check is repeated under the lock so that concurrent callers
        // build no more than one context.
        if (paymentContext != null) {
            return
        }
        synchronized(this) {
            if (paymentContext == null) {
                // If the flag is false or settings is null, nothing is built, and every later call
                // runs against a null context.
                if (ctx.resources.getBoolean(R.bool.hasGooglePlayPayment) && settings != null) {
                    paymentContext = PaymentContext.buildPaymentContext(ctx, settings)
                }
            }
        }
    }

    @JvmStatic
    fun onAppUp() {
        synchronized(this) {
            // The callback is registered before create(), and onAppDown removes it before
            // destroy().
            paymentContext?.addPurchaseActionListener(paymentCallback)
            paymentContext?.create()
        }
    }

    @JvmStatic
    fun onAppDown() {
        synchronized(this) {
            paymentContext?.removePurchaseActionListener(paymentCallback)
            paymentContext?.destroy()
        }
    }

    @JvmStatic
    fun addPaymentHelperListener(listener: IPaymentHelperListener) {
        // Duplicates are ignored, so each listener gets one call per event.
        if (!paymentHelperListeners.contains(listener)) {
            paymentHelperListeners.add(listener)
        }
    }

    @JvmStatic
    fun removePaymentHelperListener(listener: IPaymentHelperListener) {
        paymentHelperListeners.remove(listener)
    }

    private fun triggerPurchasesUpdated() {
        // Walks backward by index, so a listener that removes itself during its callback does not
        // shift entries still to be visited.
        for (l in paymentHelperListeners.size - 1 downTo 0) {
            paymentHelperListeners[l].onPurchasesUpdated()
        }
    }

    @JvmStatic
    fun isPaymentReady() = paymentContext?.isReady ?: false

    @JvmStatic
    fun hasSubscriptionPulledOnce() = paymentContext?.subscriptionsPulledOnce ?: false

    @JvmStatic
    fun triggerRefreshData() {
        paymentContext?.updatePurchases()
        paymentContext?.updateDetails()
    }

    @JvmStatic
    fun startPurchaseSub(activity: Activity, sku: String, extraData: String? = null, l: IPurchaseActionListener? = null) = paymentContext?.startPurchaseSubscription(activity, sku, extraData, l) ?: false

    @JvmStatic
    fun hasAnySubscription() = (paymentContext?.ownedSubscriptions?.size ?: 0) > 0

    /**
     * A null sku yields false without asking the context.
     */
    @JvmStatic
    fun hasSubscription(sku: String?) = if (sku != null) paymentContext?.isPurchased(sku) ?: false else false

    /**
     * Reads only the resource flag, so this can be true while no context was built, for example
     * when onAppInit got null settings.
     */
    @JvmStatic
    fun isAnyPaymentMethodEnabled() = ContextProvider.getAnyContext().resources.getBoolean(R.bool.hasGooglePlayPayment)

    interface IPaymentHelperListener {
        fun onPurchasesUpdated()
    }
}
