// Stand-in for the Google Play Billing consume callback (Billing 1.x shape).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
