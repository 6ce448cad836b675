/*
 * A custom MoPub interstitial adapter that serves Google Ad Manager interstitials and alternates
 * between two ad units. The units come from the "invh" extra as "first|second". The two ad objects
 * are cached as an SFrontierObj in the host context's holder, so they and their index outlive any
 * single adapter instance. After the first load, each load flips the index. `load` attaches a
 * listener that maps Google callbacks to MoPub load and interaction events, `show` displays the
 * bound ad, and `onInvalidate` only drops this instance's reference.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class MopubSFrontierCustomIAdV2 extends BaseAd {

    /**
     * Bound from the shared pair on the first load of this instance and kept until `onInvalidate`.
     */
    private PublisherInterstitialAd interstitialAd;
    private String adUnitId;

    public MopubSFrontierCustomIAdV2() {
        interstitialAd = null;
    }

    /**
     * Checks only that the key is present, not the format of its value.
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras.containsKey("invh");
    }

    @Override
    protected String getAdNetworkId() {
        return adUnitId != null ? adUnitId : "";
    }

    @Override
    protected void load(Context context, AdData adData) throws Exception {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // Automatic tracking is turned off because impressions are reported by hand from
        // `onAdOpened`.
        setAutomaticImpressionAndClickTracking(false);

        Map<String,String> extras = adData.getExtras();
        // A missing key fails as no fill before any ad objects are created.
        if (! extrasAreValid(extras)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
            return;
        }

        // `split` takes a regex, so the pipe is escaped; "A|B" gives ["A", "B"].
        String[] ids = extras.get("invh").split("\\|");
        SFrontierObj fo = null;
        // The context must implement AdInterface, because its holder is where the pair and index
        // persist across loads.
        AdInterface app = (AdInterface) context;
        Object holder = app.getHolder();
        if (holder instanceof SFrontierObj) {
            fo = (SFrontierObj) holder;
            // With an existing pair the index toggles, 0 to 1 and then 1 to 0, so consecutive
            // loads alternate between the units.
            int index = (fo.index + 1) % 2;
            fo.setIndex(index);
        } else {
            // On the first load both ads are built with index 0, so the first id is served first.
            PublisherInterstitialAd ad1 = new PublisherInterstitialAd(context);
            ad1.setAdUnitId(ids[0]);
            PublisherInterstitialAd ad2 = new PublisherInterstitialAd(context);
            ad2.setAdUnitId(ids[1]);
            fo = new SFrontierObj(ad1, ad2);
            app.setHolder(fo);
        }

        // Only the first load on this instance picks from the pair; a later load on the same
        // instance reuses its bound ad, even after the index has flipped.
        if (interstitialAd == null) {
            interstitialAd = fo.getCurrentAd();
        }

        adUnitId = interstitialAd.getAdUnitId();
        interstitialAd.setImmersiveMode(false);
        // The ad objects are shared, so this replaces any listener set by an earlier adapter, and
        // callbacks go to the adapter that loaded most recently.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (mInteractionListener != null) {
                    mInteractionListener.onAdClicked();
                }
            }

            @Override
            public void onAdOpened() {
                // Opening is treated as both shown and impression, because automatic tracking is
                // off.
                if (mInteractionListener != null) {
                    mInteractionListener.onAdShown();
                    mInteractionListener.onAdImpression();
                }
            }

            @Override
            public void onAdClosed() {
                if (mInteractionListener != null) {
                    mInteractionListener.onAdDismissed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Every Google error code is mapped to INTERNAL_ERROR.
                Log.w("MSFrontierV2", "error when requesting full ad");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d("MSFrontierV2", "load full ad successfully");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoaded();
                }
            }
        });
        interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
    }

    @Override
    protected void onInvalidate() {
        // Only the reference is dropped; the shared ad stays in the context's holder for later
        // loads.
        interstitialAd = null;
    }

    @Override
    protected void show() {
        if (interstitialAd != null) {
            interstitialAd.show();
        } else if (mInteractionListener != null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) throws Exception {
        return false;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * An inner class, so each pair holds a reference to the adapter that created it.
     */
    class SFrontierObj {

        PublisherInterstitialAd firstAd, secondAd;
        int index;

        SFrontierObj(PublisherInterstitialAd firstAd, PublisherInterstitialAd secondAd) {
            this.firstAd = firstAd;
            this.secondAd = secondAd;
            this.index = 0;
        }

        public PublisherInterstitialAd getCurrentAd() {
            // Any index other than 0 selects the second ad.
            return index == 0 ? firstAd : secondAd;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
