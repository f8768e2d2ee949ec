// Stand-in for Google Play Billing's PurchasesUpdatedListener (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    // purchases is null when the result is not OK.
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
