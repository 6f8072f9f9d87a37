// Stand-in for the billing library (IPurchaseActionListener): the billing events a PaymentContext reports.
package de.evlator.libPayment.googlePlay.model;

public interface IPurchaseActionListener {
    void onSkuDetailsUpdated();

    void onQueryPurchasesDone();

    void onPurchaseFinished(String sku, String extraData, String orderId, String token, Object purchase);

    void onPurchaseAlreadyOwned();

    void onPurchaseFailed(String error);

    void onTrackPurchaseDone(String sku);

    void onPurchaseAbort();

    void onPurchasesUpdated();

    void onConsumeItemFinished();

    void onConsumeItemFailed(String error);

    void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon);

    void onCrossDeviceCouponFailed(String error);
}
