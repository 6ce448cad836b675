/*
 * Stand-in (stubs/) for com.android.billingclient.api.PurchasesUpdatedListener of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). Told the outcome of a purchase flow (never a purchase here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
