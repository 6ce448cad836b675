/*
 * Wraps an AppLovin MAX interstitial behind the IAdUtils type. load resets the paused, ready and
 * showing flags, creates the MaxInterstitialAd and its listener once, and requests an ad. Listener
 * callbacks record the loaded ad and the showing state and pass each event on to the inherited
 * MyIAdListener. isAvailable shows the ad when it is ready, and destroy releases it so that a
 * later load builds a fresh one.
 */
package tw.mivetra.easyreader;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Locale;

import tw.mivetra.easyreader.util.log.AppLogger;

public class AppLovinIAd extends IAdUtils {
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Holds the ad from the latest onAdLoaded; its network name drives isLoading and isFailed.
     */
    private MaxAd currentAd = null;
    private boolean showing = false;
    /**
     * Creation time in milliseconds and the only value equals compares; two instances created in
     * the same millisecond are equal.
     */
    private final long createdTime = System.currentTimeMillis();

    AppLovinIAd(boolean preload) {
        super(preload);
    }

    public void destroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd.setListener(null);
            this.interstitialAd.destroy();
        }

        this.interstitialAd = null;
        this.currentAd = null;
    }

    /**
     * Only logs the loaded ad's network and creative; no state changes.
     */
    public void resume() {
        if (this.interstitialAd != null) {
            if (this.currentAd != null) {
                AppLogger.logDebugRelease("EasyUtils", "IAD from applovin. '%s/%s'", this.currentAd.getNetworkName(), this.currentAd.getCreativeId());
            }

        }
    }

    /**
     * Lower-cases the network name with a fixed locale: AppLovin gives true, while AppLovin
     * Exchange gives false because exchange is checked first; a null currentAd gives false.
     */
    public boolean isLoading() {
        if (this.currentAd == null) {
            return false;
        } else {
            String name = this.currentAd.getNetworkName().toLowerCase(Locale.US);
            if (name.contains("exchange")) {
                return false;
            } else {
                return name.contains("applovin");
            }
        }
    }

    public boolean equals(Object o) {
        return o instanceof AppLovinIAd && ((AppLovinIAd)o).createdTime == this.createdTime;
    }

    /**
     * Clears the inherited paused and ready flags and showing before every request; the
     * interstitial and its listener are built only on the first call after construction or
     * destroy.
     */
    protected void load(Activity activity) {
        this.paused = false;
        this.ready = false;
        this.showing = false;
        if (this.interstitialAd == null) {
            this.interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity);
            this.interstitialAd.setListener(new MaxAdListener() {
                public void onAdLoaded(MaxAd ad) {
                    AppLovinIAd.this.currentAd = ad;
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }

                }

                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdLoadFailed(adUnitId, error);
                    }

                }

                public void onAdDisplayed(MaxAd ad) {
                    AppLovinIAd.this.showing = true;
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdDisplayed(ad);
                    }

                }

                public void onAdHidden(MaxAd maxAd) {
                    // On hide, paused is set and showing cleared before the listener is told.
                    AppLovinIAd.this.paused = true;
                    AppLovinIAd.this.showing = false;
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdHidden(maxAd);
                    }

                }

                public void onAdClicked(MaxAd maxAd) {
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdClicked(maxAd);
                    }

                }

                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    AppLogger.logInfo("EasyUtils", "applovin failed to display: %s", maxError.getMessage());
                    MyIAdListener listener = AppLovinIAd.this.listener;
                    if (listener != null) {
                        listener.onAdDisplayFailed(maxAd, maxError);
                    }

                }
            });
        }

        this.interstitialAd.loadAd();
    }

    /**
     * When the ad is ready, this sets ready and shows it as a side effect; otherwise it returns
     * false and changes nothing.
     */
    public boolean isAvailable() {
        if (this.interstitialAd != null && this.interstitialAd.isReady()) {
            if (this.currentAd != null) {
                AppLogger.logDebugRelease("EasyUtils", "show IAD from applovin. '%s/%s'", this.currentAd.getNetworkName(), this.currentAd.getCreativeId());
            }

            this.ready = true;
            this.interstitialAd.showAd();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the loaded ad's network name contains velvozo.
     */
    public boolean isFailed() {
        return this.currentAd != null && this.currentAd.getNetworkName().toLowerCase(Locale.US).contains("velvozo");
    }

    /**
     * False once destroy has cleared the interstitial, even if showing was left true.
     */
    public boolean isShowing() {
        return this.interstitialAd != null && this.showing;
    }
}
