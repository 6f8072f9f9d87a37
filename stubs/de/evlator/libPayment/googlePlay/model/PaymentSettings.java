// Stand-in for the billing library (PaymentSettings): the app's billing key and its subscriptions.
package de.evlator.libPayment.googlePlay.model;

import java.util.ArrayList;
import java.util.List;

public class PaymentSettings {
    public static class Subscription {
        public final String sku;

        /** The period in days is not used by the stand-in. */
        public Subscription(String sku, int days) {
            this.sku = sku;
        }
    }

    final byte[] paymentData;
    final boolean subscriptionsEnabled;
    final List<Subscription> subscriptions;

    private PaymentSettings(byte[] paymentData, boolean subscriptionsEnabled, List<Subscription> subscriptions) {
        this.paymentData = paymentData;
        this.subscriptionsEnabled = subscriptionsEnabled;
        this.subscriptions = subscriptions;
    }

    public boolean hasSubscription(String sku) {
        if (!subscriptionsEnabled) return false;
        for (Subscription s : subscriptions) if (s.sku.equals(sku)) return true;
        return false;
    }

    public boolean hasPaymentData() {
        return paymentData.length > 0;
    }

    public static class Builder {
        private byte[] paymentData = new byte[0];
        private boolean subscriptionsEnabled;
        private final List<Subscription> subscriptions = new ArrayList<>();

        public Builder setPaymentData(byte[] data) {
            paymentData = data.clone();
            return this;
        }

        public Builder setFeatureSubscriptionEnabled(boolean enabled) {
            subscriptionsEnabled = enabled;
            return this;
        }

        public Builder setSubscriptionsInformation(List<Subscription> list) {
            subscriptions.clear();
            subscriptions.addAll(list);
            return this;
        }

        public PaymentSettings build() {
            return new PaymentSettings(paymentData, subscriptionsEnabled, new ArrayList<>(subscriptions));
        }
    }
}
