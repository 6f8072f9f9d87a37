package de.evlator.libPayment.googlePlay;

import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.util.PaymentHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Test code only: turns the billing stand-in (which answers unpaid) to paid and back; private members by reflection. */
public final class SubscriptionGrants {

    private SubscriptionGrants() {
    }

    /**
     * Marks these subscriptions owned. As this build has no billing key, the app's PaymentHelper holds
     * no context; one with the app's two subscriptions is put into it and started (PaymentHelper.onAppUp),
     * so its listeners hear the update.
     */
    public static void grantSubscriptionsForTests(String... skus) throws ReflectiveOperationException {
        Set<String> owned = owned();
        synchronized (owned) {
            owned.addAll(Arrays.asList(skus));
        }
        Field field = paymentContextField();
        if (field.get(PaymentHelper.INSTANCE) == null) {
            List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
            subscriptions.add(new PaymentSettings.Subscription("pit_eatclub_subscription_1month", 30));
            subscriptions.add(new PaymentSettings.Subscription("pit_eatclub_subscription_1year", 365));
            Constructor<PaymentContext> constructor = PaymentContext.class.getDeclaredConstructor(PaymentSettings.class);
            constructor.setAccessible(true);
            field.set(PaymentHelper.INSTANCE, constructor.newInstance(new PaymentSettings.Builder().setPaymentData(new byte[]{1})
                    .setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions).build()));
        }
        PaymentHelper.onAppUp();
    }

    /** Back to unpaid; a started context reports the update. */
    public static void revokeSubscriptionsForTests() throws ReflectiveOperationException {
        Set<String> owned = owned();
        synchronized (owned) {
            owned.clear();
        }
        Object context = paymentContextField().get(PaymentHelper.INSTANCE);
        if (context != null) ((PaymentContext) context).updatePurchases();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> owned() throws ReflectiveOperationException {
        Field field = PaymentContext.class.getDeclaredField("OWNED");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    private static Field paymentContextField() throws ReflectiveOperationException {
        Field field = PaymentHelper.class.getDeclaredField("paymentContext");
        field.setAccessible(true);
        return field;
    }
}
