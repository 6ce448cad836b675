/*
 * A custom MoPub banner adapter that serves a Google Ad Manager PublisherAdView. MoPub calls
 * `load` with AdData, and its "invh" extra supplies the ad unit id. The anonymous AdListener turns
 * Google results into `mLoadListener` load outcomes and Google click/open events into a single
 * MoPub click. MoPub gets the view through `getAdView`, and `onInvalidate` destroys it. No SDK
 * initialization or lifecycle hooks are provided.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class MopubSFrontierCustomAd extends BaseAd {

    /**
     * Reset on each load, so each loaded banner reports at most one click even though both the
     * click and open callbacks can report one.
     */
    private boolean clicked;
    /**
     * Read from the "invh" extra; `getAdNetworkId` returns an empty string until a load sets it.
     */
    private String adUnitId;
    private PublisherAdView adView = null;

    @Override
    protected String getAdNetworkId() {
        return adUnitId != null ? adUnitId : "";
    }

    @Override
    protected View getAdView() {
        return adView;
    }

    @Override
    protected void load(final Context context, AdData adData) throws Exception {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // Any other extras are ignored.
        Map<String, String> extras = adData.getExtras();
        clicked = false;
        adUnitId = extras.get("invh");
        adView = new PublisherAdView(context);
        adView.setAdUnitId(adUnitId);
        // The banner size is always fixed at AdSize.BANNER, whatever the request.
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (clicked) {
                    return;
                }
                clicked = true;

                if (mInteractionListener != null) {
                    mInteractionListener.onAdClicked();
                }
            }

            @Override
            public void onAdOpened() {
                // An open with no prior click callback still counts as one click, and an open that
                // follows a click adds nothing.
                if (clicked) {
                    return;
                }
                clicked = true;
                if (mInteractionListener != null) {
                    mInteractionListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Every Google error code is reported to MoPub as INTERNAL_ERROR; the original
                // code survives only in the log.
                Log.w("MSFrontier", "error when requesting banner: " + errorCode);
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d("MSFrontier", "load banner successfully");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoaded();
                }
            }
        });
        // The request is built with no targeting, and the results arrive through the listener
        // above.
        adView.loadAd(new PublisherAdRequest.Builder().build());
    }

    @Override
    protected void onInvalidate() {
        if (adView != null) {
            // The view is destroyed and the reference cleared, so `getAdView` returns null
            // afterwards.
            adView.destroy();
        }
        adView = null;
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) throws Exception {
        // Returning false means no separate SDK initialization is performed here.
        return false;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

}
