/*
 * Stand-in (stubs/) for com.google.android.gms.ads.ResponseInfo of play-services-ads (not served).
 * No ad is ever served here, so no view hands one out.
 */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {
    }

    public String getMediationAdapterClassName() {
        return null;
    }

    public String getResponseId() {
        return null;
    }
}
