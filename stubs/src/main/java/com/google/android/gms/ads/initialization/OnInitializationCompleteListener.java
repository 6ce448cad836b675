/*
 * Stand-in (stubs/) for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of
 * play-services-ads (not served): the callback of MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
