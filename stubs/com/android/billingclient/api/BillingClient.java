// Stand-in for the Google Play Billing service (Billing 1.x calls, int response codes): nothing is
// ever paid. The connection always succeeds, every purchase flow reports USER_CANCELED, and
// consuming succeeds only for a purchase this stand-in delivered.
//
// Test hook: armPurchaseForTests(Purchase) makes the next launchBillingFlow report that purchase
// as bought. Nothing in the app calls it; only a test's own call can make a purchase succeed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Every result reaches its listener on the main thread, posted through a Handler. */
public class BillingClient {

    /** Response codes, as ints; also usable as an annotation on an int. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** Purchase armed by a test for the next launchBillingFlow, or null. */
    private static Purchase armedPurchase;
    /** Tokens of delivered purchases not yet consumed. */
    private static final Set<String> ownedTokens = new HashSet<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * TEST ONLY; nothing in the app calls it. The next launchBillingFlow, on any client, reports
     * {@code purchase} with OK instead of reporting USER_CANCELED; its token can then be
     * consumed once. Null disarms.
     */
    public static synchronized void armPurchaseForTests(Purchase purchase) {
        armedPurchase = purchase;
    }

    /** Always reports OK. */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Returns OK (the flow was shown). The listener then gets USER_CANCELED with no purchases,
     * or, when a test armed one, OK with that purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = armedPurchase;
            armedPurchase = null;
            if (purchase != null) {
                ownedTokens.add(purchase.getPurchaseToken());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    /** OK, once, for the token of a purchase this stand-in delivered; otherwise ITEM_NOT_OWNED. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int code;
        synchronized (BillingClient.class) {
            code = ownedTokens.remove(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
