// Stand-in for a Google Play Billing purchase. Only a test makes one (see
// BillingClient.armPurchaseForTests). Members are only those the app calls, plus that
// constructor.
package com.android.billingclient.api;

public class Purchase {

    private final String sku;
    private final String purchaseToken;

    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + purchaseToken + ")";
    }
}
