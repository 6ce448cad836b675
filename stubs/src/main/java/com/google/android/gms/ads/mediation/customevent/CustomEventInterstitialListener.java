/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
 * of play-services-ads (not served).
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
    void onAdLoaded();
}
