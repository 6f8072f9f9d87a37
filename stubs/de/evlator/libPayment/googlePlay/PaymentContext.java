// Stand-in for the billing library (PaymentContext): a store that answers UNPAID - nothing owned, every purchase fails; nothing here can grant subscriptions.
package de.evlator.libPayment.googlePlay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class PaymentContext {
    /** Subscriptions owned in this process: always empty. */
    private static final Set<String> OWNED = new LinkedHashSet<>();

    private final PaymentSettings settings;
    private final List<IPurchaseActionListener> listeners = new ArrayList<>();
    private boolean ready;
    private boolean subscriptionsPulledOnce;

    private PaymentContext(PaymentSettings settings) {
        this.settings = settings;
    }

    /** Null without a billing key. */
    public static PaymentContext buildPaymentContext(Context context, PaymentSettings settings) {
        return settings.hasPaymentData() ? new PaymentContext(settings) : null;
    }

    public synchronized void addPurchaseActionListener(IPurchaseActionListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removePurchaseActionListener(IPurchaseActionListener listener) {
        listeners.remove(listener);
    }

    /** Connects to the store and pulls the owned subscriptions. */
    public synchronized void create() {
        ready = true;
        updateDetails();
        updatePurchases();
    }

    public synchronized void destroy() {
        ready = false;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized boolean getSubscriptionsPulledOnce() {
        return subscriptionsPulledOnce;
    }

    public synchronized void updatePurchases() {
        if (!ready) return;
        subscriptionsPulledOnce = true;
        dispatch(null, IPurchaseActionListener::onQueryPurchasesDone);
        dispatch(null, IPurchaseActionListener::onPurchasesUpdated);
    }

    public synchronized void updateDetails() {
        if (ready) dispatch(null, IPurchaseActionListener::onSkuDetailsUpdated);
    }

    /**
     * Starts the purchase flow of a known subscription (true) - which never goes through here: the
     * failure is reported to the given listener and the registered ones.
     */
    public synchronized boolean startPurchaseSubscription(Activity activity, String sku, String extraData, IPurchaseActionListener listener) {
        if (!ready) {
            dispatch(listener, l -> l.onPurchaseFailed("Billing service not connected"));
            return false;
        }
        if (!settings.hasSubscription(sku)) {
            dispatch(listener, l -> l.onPurchaseFailed("Unknown subscription: " + sku));
            return false;
        }
        dispatch(listener, l -> l.onPurchaseFailed("Billing unavailable: the purchase of " + sku + " did not go through"));
        return true;
    }

    public synchronized List<String> getOwnedSubscriptions() {
        List<String> owned = new ArrayList<>();
        if (!subscriptionsPulledOnce) return owned;
        synchronized (OWNED) {
            for (String sku : OWNED) if (settings.hasSubscription(sku)) owned.add(sku);
        }
        return owned;
    }

    public boolean isPurchased(String sku) {
        return getOwnedSubscriptions().contains(sku);
    }

    private void dispatch(IPurchaseActionListener extra, Consumer<IPurchaseActionListener> call) {
        List<IPurchaseActionListener> targets = new ArrayList<>(listeners);
        if (extra != null && !targets.contains(extra)) targets.add(extra);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (IPurchaseActionListener l : targets) call.accept(l);
        });
    }
}
