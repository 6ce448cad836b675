/*
 * Stand-in (stubs/) for com.android.billingclient.api.AcknowledgePurchaseResponseListener of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). 
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
