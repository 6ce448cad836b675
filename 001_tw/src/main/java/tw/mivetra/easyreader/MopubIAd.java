/*
 * Wraps one MoPub interstitial behind the IAdUtils contract. `load` builds and starts loading an
 * interstitial, `isReady` and `show` gate display on the library's readiness, and `destroy`
 * releases it so a later `load` can build a fresh one. The shared `interstitial` field connects
 * these calls, so `load` has to run before `show` can succeed. The static helpers read the
 * interstitial's AdViewController to get the adapter class name and creative id, which are used
 * for debug logging and video detection.
 */
package tw.mivetra.easyreader;

import android.app.Activity;

import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Locale;

import tw.mivetra.easyreader.util.UiUtils;

public class MopubIAd extends IAdUtils {

    /**
     * Null until `load` creates it and again after `destroy`; `load` does nothing while it is
     * non-null.
     */
    private MoPubInterstitial interstitial = null;
    /**
     * Set by `show` when display starts, and nothing in this class ever clears it.
     */
    private boolean adShown = false;

    MopubIAd(boolean admore) {
        super(admore);
    }

    /**
     * Null-safe lookup shared by the instance helpers and the static helpers, so each of them
     * tolerates an interstitial that was never loaded.
     */
    private static AdViewController getViewController(MoPubInterstitial interstitial) {
        if (interstitial == null) {
            return null;
        }
        return interstitial.getAdViewController();
    }

    /**
     * Keeps only the text after the last dot, so "a.b.FooInterstitial" becomes "FooInterstitial";
     * it returns an empty string when there is no controller or name, which makes callers'
     * `contains` checks come out false.
     */
    private String getShortAdClassName() {
        AdViewController avc = getViewController(interstitial);
        if (avc == null) {
            return "";
        }
        String base = avc.getBaseAdClassName();
        if (base != null) {
            int pos = base.lastIndexOf(".");
            if (pos >= 0) {
                base = base.substring(pos + 1);
            }
        }
        return (base != null ? base : "");
    }

    public static String getCreativeId(MoPubInterstitial ad) {
        AdViewController avc = getViewController(ad);
        if (avc != null) {
            return avc.getDspCreativeId();
        }
        return "";
    }

    public static boolean isVideoAd(MoPubInterstitial ad) {
        AdViewController avc = getViewController(ad);
        if (avc != null) {
            String base = avc.getBaseAdClassName();
            if (base != null) {
                // Uses Locale.US so that the device locale cannot change how the letters are
                // lowercased before the "video" substring test.
                return base.toLowerCase(Locale.US).contains("video");
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        if (interstitial != null) {
            // The listener is detached first so that it no longer receives callbacks from the
            // instance being destroyed.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
        }
        interstitial = null;
    }

    @Override
    public void logStatus() {
        if (interstitial == null) {
            return;
        }
        // Interstitials served through the Google Play Services adapter are not logged.
        if (!getShortAdClassName().contains("GooglePlayServicesInterstitial")) {
            logger.debug("IAD from mopub '{}/{}'",
                    getShortAdClassName(),
                    getCreativeId(interstitial));
        }
    }

    @Override
    public boolean isReady() {
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public boolean wasShown() {
        return adShown;
    }

    @Override
    public boolean isVideo() {
        return isVideoAd(interstitial);
    }

    @Override
    public void load(Activity ctx) {
        // Only one interstitial exists per wrapper, so repeated calls do not restart a load that
        // is already in progress.
        if (interstitial != null) {
            return;
        }

        // The ad unit is chosen by whether the alternate UI is active.
        if (UiUtils.isAlternateUi(ctx)) {
            interstitial = new MoPubInterstitial(ctx, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID_A");
        } else {
            interstitial = new MoPubInterstitial(ctx, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID_B");
        }

        // The inherited listener is attached before `load` so that load callbacks can reach it.
        if (listener != null) {
            interstitial.setInterstitialAdListener(listener);
        }
        interstitial.load();
    }

    @Override
    public boolean show() {
        if (interstitial != null && interstitial.isReady()) {

            if (!getShortAdClassName().contains("GooglePlayServicesInterstitial")) {
                logger.debug("show IAD from mopub. '{}'",
                        getCreativeId(interstitial));
            }
            // The flag is set before the library call, so `wasShown` reports true even if display
            // then fails.
            adShown = true;
            interstitial.show();
            return true;
        }
        return false;
    }

}
