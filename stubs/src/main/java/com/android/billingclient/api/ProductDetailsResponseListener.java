/*
 * Stand-in (stubs/) for com.android.billingclient.api.ProductDetailsResponseListener of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). 
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
