/*
 * Stand-in (stubs/) for com.android.billingclient.api.BillingClientStateListener of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). Told when the stand-in client has connected.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
