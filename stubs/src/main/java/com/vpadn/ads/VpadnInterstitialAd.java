/*
 * Stand-in (stubs/) for com.vpadn.ads.VpadnInterstitialAd of the Vpon SDK (not served): an
 * interstitial whose every load fails with no fill, so it is never ready or shown.
 */
package com.vpadn.ads;

import android.app.Activity;

import stubs.ads.NoFill;

public class VpadnInterstitialAd implements VpadnAd {
    private VpadnAdListener listener;

    public VpadnInterstitialAd(Activity activity, String interstitialBannerId, String platform) {
    }

    public void setAdListener(VpadnAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(VpadnAdRequest request) {
        VpadnAdListener l = listener;
        NoFill.later(() -> {
            if (l != null) {
                l.onVpadnFailedToReceiveAd(this, VpadnAdRequest.VpadnErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void destroy() {
        listener = null;
    }
}
