/*
 * Wraps a Google Mobile Ads publisher interstitial behind the IAdUtils interface and tracks its
 * state in plain flags. load resets every flag, builds the ad and its listener on the first call
 * only, then requests an ad. The listener callbacks clear loading, set failed or showing, mark the
 * instance paused on close, and pass each event on to the inherited listener when one is set.
 * isAvailable shows a loaded ad. destroy detaches the listener and drops the ad, so the next load
 * builds a fresh one.
 */
package tw.mivetra.easyreader;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Interstitial backed by AdMob / Ad Manager, the counterpart of AppLovinIAd. The ad object and its
 * listener are created once and reused across loads.
 */
public class GpsIAd extends IAdUtils {
    /**
     * Null before the first load and after destroy; isAvailable and isShowing then report false.
     */
    private PublisherInterstitialAd interstitialAd = null;
    private boolean loading = false;
    private boolean failed = false;
    private boolean showing = false;

    GpsIAd(boolean preferred) {
        super(preferred);
    }

    public void destroy() {
        if (this.interstitialAd != null) {
            // Clearing the listener first keeps late SDK callbacks from changing the flags or
            // reaching the listener after destroy.
            this.interstitialAd.setAdListener(null);
        }
        this.interstitialAd = null;
    }

    public void resume() {
    }

    public boolean isLoading() {
        return loading;
    }

    protected void load(Activity activity) {
        // Each load clears all state left by an earlier load or show, such as failed or paused
        // after a close; loading then stays true until one of the load callbacks fires.
        this.paused = false;
        this.ready = false;
        this.failed = false;
        this.showing = false;
        this.loading = true;
        // The listener writes this instance's fields, so reusing the ad keeps its callbacks routed
        // here.
        if (this.interstitialAd == null) {
            this.interstitialAd = new PublisherInterstitialAd(activity);
            this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loading = false;
                    if (listener != null) {
                        listener.notifyLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // After a failure isLoading is false and isFailed is true until the next load
                    // resets them.
                    loading = false;
                    failed = true;
                    if (listener != null) {
                        listener.notifyFailed();
                    }
                }

                @Override
                public void onAdOpened() {
                    showing = true;
                    if (listener != null) {
                        listener.onAdDisplayed(null);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad marks this instance paused, as hiding does for AppLovinIAd.
                    paused = true;
                    showing = false;
                    if (listener != null) {
                        listener.onAdHidden(null);
                    }
                }
            });
        }
        this.interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * When an ad is ready this also shows it and sets ready, as AppLovinIAd does.
     */
    public boolean isAvailable() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.ready = true;
            this.interstitialAd.show();
            return true;
        }
        return false;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isShowing() {
        // destroy does not reset showing, so the null check is what makes isShowing false once the
        // ad is dropped.
        return this.interstitialAd != null && showing;
    }
}
