/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEventBanner of
 * play-services-ads (not served). The stand-in SDK never mediates, so it never calls one.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                         AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
