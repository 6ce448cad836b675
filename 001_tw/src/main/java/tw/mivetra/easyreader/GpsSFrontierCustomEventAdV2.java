/*
 * Serves Google Ad Manager banners and interstitials as a Google Mobile Ads custom event and
 * forwards each AdListener callback to the mediation listener. Each banner request builds a fresh
 * fixed-size PublisherAdView and loads it with an empty request. Interstitials come from a pair of
 * ads created once per hosting activity and stored on it through AdInterface, so the pair outlives
 * this adapter instance. Each interstitial request moves the pair's index to the other slot. The
 * context must be both an Activity and an AdInterface, and the server parameter must carry two
 * '|'-separated ad unit ids.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/*
 * using two slots, alternated on each interstitial request.
 */
public class GpsSFrontierCustomEventAdV2 implements CustomEventBanner, CustomEventInterstitial {

    private PublisherAdView bannerView = null;
    private PublisherInterstitialAd interstitialAd = null;
    /**
     * Package-private, and set before any validation so showInterstitial can report a close even
     * for a rejected request.
     */
    CustomEventInterstitialListener interstitialListener = null;

    /**
     * Pauses before destroying, and nulls the field in every case.
     */
    private void destroyBanner() {
        if (bannerView != null) {
            bannerView.pause();
            bannerView.destroy();
        }
        bannerView = null;
    }

    /**
     * Only unhooks the listener and forgets the reference; the ad object stays in the activity's
     * slot pair and later requests reuse it.
     */
    private void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }
        interstitialAd = null;
    }

    // ////////////////////////////////////////////////////////
    //
    // Implement abstract methods
    //
    // ////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        destroyBanner();
        destroyInterstitial();
    }

    @Override
    public void onPause() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    @Override
    public void onResume() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    @Override
    public void requestBannerAd(Context context,
                                final CustomEventBannerListener bannerListener,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {
        // A new view is built on each request. It is handed to the listener on load and is
        // stored in bannerView.
        final PublisherAdView adView = new PublisherAdView(context);
        bannerView = adView;
        adView.setAdUnitId(serverParameter);
        // The requested adSize is ignored; every banner uses the standard BANNER size.
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("GSFrontierV2", "load banner successfully");
                bannerListener.onAdLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                destroyBanner();
                Log.w("GSFrontierV2", "error when requesting banner: " + errorCode);
                // The Google error code is passed through unchanged, unlike on the interstitial
                // path.
                bannerListener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                bannerListener.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                bannerListener.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                bannerListener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                bannerListener.onAdClicked();
            }
        });
        // An empty request: no test flag, keywords or location from mediationAdRequest are carried
        // over.
        PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        PublisherAdRequest request = requestBuilder.build();
        adView.loadAd(request);
    }

    /**
     * Pair of interstitial ads plus an index that chooses between them: index 0 selects firstAd,
     * and any other value selects secondAd. Instances live on the hosting activity through
     * AdInterface.
     */
    class SFrontierObj {
        PublisherInterstitialAd firstAd, secondAd;
        int index;

        SFrontierObj(PublisherInterstitialAd firstAd,
                     PublisherInterstitialAd secondAd) {
            this.firstAd = firstAd;
            this.secondAd = secondAd;
            this.index = 0;
        }

        public PublisherInterstitialAd getCurrentAd() {
            if (this.index == 0) {
                return this.firstAd;
            }
            return this.secondAd;
        }

        public void setIndex(int idx) {
            this.index = idx;
        }
    }

    /*
     * serverParameter: "ca-app-pub-xxx/yyy|ca-app-pub-xxx/zzz" requires two ids admob
     */
    @Override
    public void requestInterstitialAd(Context context,
                                      final CustomEventInterstitialListener listener,
                                      String serverParameter,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtras) {

        // Stored first, so showInterstitial has a listener to close even when the validation below
        // fails.
        this.interstitialListener = listener;

        if (!(context instanceof Activity) || !(context instanceof AdInterface)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        final SFrontierObj obj;

        // 'a|b' splits to ['a','b']. The ids are read only when the pair is first created, so a
        // later request with different ids still uses the stored ones. Without '|', reading
        // parts[1] throws ArrayIndexOutOfBoundsException.
        final String[] parts = serverParameter.split("\\|");
        final AdInterface sholder = (AdInterface) context;
        Object tmp = sholder.getHolder();
        // An existing pair is reused and its index toggled: 0 becomes 1, and 1 becomes (1+1)%2 =
        // 0.
        if (tmp instanceof SFrontierObj) {
            final SFrontierObj sobj = (SFrontierObj) tmp;
            // next slot
            sobj.setIndex((sobj.index + 1) % 2);
            obj = sobj;
        } else {
            final PublisherInterstitialAd first = new PublisherInterstitialAd(context);
            first.setAdUnitId(parts[0]);
            final PublisherInterstitialAd second = new PublisherInterstitialAd(context);
            second.setAdUnitId(parts[1]);
            final SFrontierObj sobj = new SFrontierObj(first, second);
            sholder.setHolder(sobj);

            obj = sobj;
        }

        // A slot is taken from the pair only when this instance holds no interstitial. Otherwise
        // the ad it already holds is reloaded, whatever the pair's index now says. Because
        // onAdClosed nulls the field, the next request after a close picks up the current slot.
        if (interstitialAd == null) {
            interstitialAd = obj.getCurrentAd();
        }

        interstitialAd.setImmersiveMode(false);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("GSFrontierV2", "load full ad successfully");
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w("GSFrontierV2", "error when requesting full ad");
                // Every load failure is reported as a network error, whatever errorCode is.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdLeftApplication() {
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                // Dropping the reference here is what lets the next request switch to the pair's
                // current slot.
                destroyInterstitial();
                listener.onAdClosed();
            }
        });

        PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        PublisherAdRequest request = requestBuilder.build();
        interstitialAd.loadAd(request);
    }

    /**
     * Falls back to onAdClosed when no interstitial is held, so the show call still ends with an
     * event.
     */
    @Override
    public void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show();
        } else if (interstitialListener != null) {
            interstitialListener.onAdClosed();
        }
    }
}
