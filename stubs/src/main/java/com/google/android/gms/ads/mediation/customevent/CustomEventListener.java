/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEventListener of
 * play-services-ads (not served): what a custom event reports back to mediation.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventListener {
    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
