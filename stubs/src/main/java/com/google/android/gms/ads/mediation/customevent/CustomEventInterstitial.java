/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial of
 * play-services-ads (not served). The stand-in SDK never mediates, so it never calls one.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
                               MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();
}
