/*
 * Stand-in (stubs/) for com.android.billingclient.api.PurchasesResponseListener of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). 
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
