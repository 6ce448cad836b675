/*
 * Stand-in (stubs/) for com.android.billingclient.api.BillingResult of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). A response code.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
