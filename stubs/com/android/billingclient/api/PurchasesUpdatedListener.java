// Stand-in for the Google Play Billing purchase-result callback (Billing 1.x shape): purchases is
// null when nothing was bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
