/*
 * Stand-in (stubs/) for com.google.android.gms.ads.doubleclick.PublisherInterstitialAd of
 * play-services-ads (not served): an Ad Manager interstitial that never loads (no fill), so it is
 * never shown.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import stubs.ads.NoFill;

public final class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        NoFill.tell(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
