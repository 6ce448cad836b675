/*
 * Stand-in (stubs/) for com.android.billingclient.api.PurchasesResult of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). A query's result and the purchases it found.
 */
package com.android.billingclient.api;

import java.util.List;

public final class PurchasesResult {
    private final BillingResult billingResult;
    private final List<Purchase> purchasesList;

    public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
        this.billingResult = billingResult;
        this.purchasesList = purchasesList;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<Purchase> getPurchasesList() {
        return purchasesList;
    }
}
