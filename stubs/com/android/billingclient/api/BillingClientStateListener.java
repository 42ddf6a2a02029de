// Stand-in for the Google Play Billing connection callback (Billing 1.x shape).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
