/*
 * Stand-in (stubs/) for com.android.billingclient.api.QueryPurchasesParams of Google Play billing 5+ (not served;
 * billing 4 lacks the ProductDetails API the app calls). 
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String productType;

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            QueryPurchasesParams params = new QueryPurchasesParams();
            params.productType = productType;
            return params;
        }
    }
}
