/*
 * Stand-in (stubs/) for com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener of
 * play-services-ads (not served).
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener extends CustomEventListener {
    void onAdLoaded(View view);
}
