package de.evlator.libPayment.googlePlay;

import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Test code only: turns the billing stand-in (which answers unpaid) to paid and back, by reflection. */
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
        Object instance = helperInstance();
        if (field.get(instance) == null) {
            List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
            subscriptions.add(new PaymentSettings.Subscription("pit_eatclub_subscription_1month", 30));
            subscriptions.add(new PaymentSettings.Subscription("pit_eatclub_subscription_1year", 365));
            Constructor<PaymentContext> constructor = PaymentContext.class.getDeclaredConstructor(PaymentSettings.class);
            constructor.setAccessible(true);
            field.set(instance, constructor.newInstance(new PaymentSettings.Builder().setPaymentData(new byte[]{1})
                    .setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions).build()));
        }
        Class.forName("de.evlator.util.PaymentHelper").getMethod("onAppUp").invoke(null);
    }

    /** Back to unpaid; a started context reports the update. */
    public static void revokeSubscriptionsForTests() throws ReflectiveOperationException {
        Set<String> owned = owned();
        synchronized (owned) {
            owned.clear();
        }
        Object context = paymentContextField().get(helperInstance());
        if (context != null) ((PaymentContext) context).updatePurchases();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> owned() throws ReflectiveOperationException {
        Field field = PaymentContext.class.getDeclaredField("OWNED");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    private static Field paymentContextField() throws ReflectiveOperationException {
        Field field = Class.forName("de.evlator.util.PaymentHelper").getDeclaredField("paymentContext");
        field.setAccessible(true);
        return field;
    }

    private static Object helperInstance() throws ReflectiveOperationException {
        return Class.forName("de.evlator.util.PaymentHelper").getField("INSTANCE").get(null);
    }
}
