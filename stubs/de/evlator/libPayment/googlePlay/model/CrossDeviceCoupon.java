// Stand-in for the billing library (CrossDeviceCoupon): a coupon redeemed on another device; this stand-in never has one.
package de.evlator.libPayment.googlePlay.model;

public class CrossDeviceCoupon {
    private CrossDeviceCoupon() {
    }
}
