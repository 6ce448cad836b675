/*
 * Stand-in (stubs/) for com.mopub.mobileads.AdViewController of the MoPub SDK (not served): what an
 * ad view knows of its last response. No ad view hands one out here.
 */
package com.mopub.mobileads;

public class AdViewController {
    private AdViewController() {
    }

    public String getBaseAdClassName() {
        return null;
    }

    public String getDspCreativeId() {
        return null;
    }
}
