/*
 * Stand-in (stubs/) for com.mopub.mobileads.MoPubInterstitial of the MoPub SDK (not served): an
 * interstitial whose every load fails with no fill, so it is never ready or shown.
 */
package com.mopub.mobileads;

import android.app.Activity;

import stubs.ads.NoFill;

public class MoPubInterstitial {
    private final Activity activity;
    private InterstitialAdListener listener;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
    }

    public void setKeywords(String keywords) {
    }

    public void setUserDataKeywords(String keywords) {
    }

    public void load() {
        InterstitialAdListener l = listener;
        NoFill.later(() -> {
            if (l != null) {
                l.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Null: no ad response has come (none ever does here). */
    public AdViewController getAdViewController() {
        return null;
    }

    public void destroy() {
        listener = null;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
