/*
 * Stand-in (stubs/) for com.mopub.nativeads.MoPubStaticNativeAdRenderer of the MoPub SDK (not
 * served). No native ad is ever rendered here.
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
