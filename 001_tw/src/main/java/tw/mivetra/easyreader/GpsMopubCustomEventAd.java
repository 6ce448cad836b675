/*
 * Adapts MoPub banners and interstitials to Google Mobile Ads custom-event mediation. Each
 * mediation request becomes a MoPub load, and MoPub callbacks are forwarded to the Google
 * listener. Each request starts MoPub initialization if needed, replaces any view this instance
 * already holds, and fails non-Activity contexts with an internal error. The instance keeps at
 * most one banner and one interstitial; onDestroy and the failure or dismiss callbacks tear them
 * down. An interstitial load sets an '_interstitialad' flag on the hosting activity's intent, and
 * showInterstitial removes it again before it shows the ad or reports a close.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.util.UiUtils;

public class GpsMopubCustomEventAd implements CustomEventBanner, CustomEventInterstitial {

    /**
     * Logs under the name 'EasyUtils' rather than this class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger("EasyUtils");

    /**
     * Current MoPub banner; null when none has been created, after a failed load, or after
     * destroyBanner.
     */
    private MoPubView bannerView = null;
    private MoPubInterstitial interstitialView = null;
    /**
     * Listener from the latest accepted interstitial request, kept so showInterstitial can report
     * a close when nothing is ready; nothing in this class clears it.
     */
    private CustomEventInterstitialListener interstitialListener;

    /**
     * Detaches the banner from its parent, hides it, drops its listener and destroys it; the field
     * is nulled even when it was already null, so repeated calls do nothing more.
     */
    private void destroyBanner() {
        if (bannerView != null) {
            UiUtils.detachFromParent(bannerView);
            bannerView.setVisibility(View.GONE);
            bannerView.setBannerAdListener(null);
            bannerView.destroy();
        }
        bannerView = null;
    }

    /**
     * The listener is removed before destroy so this interstitial's callbacks no longer reach the
     * Google listener; the field is then cleared.
     */
    private void destroyInterstitial() {
        if (interstitialView != null) {
            interstitialView.setInterstitialAdListener(null);
            interstitialView.destroy();
        }
        interstitialView = null;
    }

    /**
     * Returns 'gmext' for exactly one of the two keyword sets, chosen by whether the request
     * carries a location. With a location, only the user-data set (userdata true) gets it; without
     * one, only the plain set does. For example, a request whose getLocation() is null gives
     * setKeywords('gmext') and setUserDataKeywords('').
     */
    private String buildKeywords(MediationAdRequest request, boolean userdata) {
        StringBuilder keywords = new StringBuilder();
        keywords.append("gmext");
        if (userdata) {
            if (hasLocation(request)) {
                return keywords.toString();
            }
            return "";
        } else {
            if (!hasLocation(request)) {
                return keywords.toString();
            }
            return "";
        }
    }

    private SdkInitializationListener createSdkInitListener() {
        return new SdkInitializationListener() {

            @Override
            public void onInitializationFinished() {
                MoPubLog.d("MoPub SDK initialized.");
            }
        };
    }

    /**
     * Starts MoPub initialization with this request's ad unit id unless MoPub already reports
     * itself initialized; the listener only logs completion, and the caller goes on loading
     * without waiting for it.
     */
    private void initSdk(Context context, String adUnitId) {
        if (!MoPub.isSdkInitialized()) {
            MoPub.initializeSdk(context,
                    new SdkConfiguration.Builder(adUnitId).build(), createSdkInitListener());
        }
    }

    private boolean hasLocation(MediationAdRequest request) {
        return request.getLocation() != null;
    }

    // ////////////////////////////////////////////////////////////////
    //
    // Abstract implementation
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        destroyBanner();
        destroyInterstitial();
    }

    @Override
    public void onPause() {
    }

    /**
     * onPause above has no body, so resume is the only lifecycle hook that touches the banner, and
     * it starts a fresh load.
     */
    @Override
    public void onResume() {
        if (bannerView != null) {
            bannerView.loadAd();
        }
    }

    @Override
    public void requestBannerAd(Context context,
                                final CustomEventBannerListener bannerListener,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {

        // The mediation server parameter is used unchanged as the MoPub ad unit id.
        String adUnitId = serverParameter;
        initSdk(context, adUnitId);

        // A banner left from an earlier request is destroyed before the new one is built; unlike
        // destroyBanner, this path does not detach it or remove its listener first.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }

        // MoPubView is built from an Activity here; any other context fails the request with an
        // internal error and leaves bannerView null.
        if (!(context instanceof Activity)) {
            bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        Activity activity = (Activity) context;
        bannerView = new MoPubView(activity);
        bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.d("GMopub", "load banner successfully");
                // The MoPub view itself is handed to the mediation layer as the banner to display.
                bannerListener.onAdLoaded(banner);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // The failed view is torn down before the error is reported, so bannerView is null
                // and a later onResume does not reload it.
                destroyBanner();
                Log.w("GMopub", "error when requesting banner");
                // mapped by MoPubErrorCode ordinal
                switch (errorCode.ordinal()) {
                    // Ordinals follow MoPubErrorCode's declaration order: 1, 2 and 7 become no
                    // fill, invalid request and network error, and any other ordinal becomes an
                    // internal error.
                    case 1:
                        bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        break;
                    case 2:
                        bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;
                    case 7:
                        bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;
                    default:
                        bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                // A click is forwarded as a click followed by an open.
                bannerListener.onAdClicked();
                bannerListener.onAdOpened();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                bannerListener.onAdOpened();
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                bannerListener.onAdClosed();
            }
        });
        bannerView.setAdUnitId(adUnitId);
        if (mediationAdRequest.isTesting()) {
            bannerView.setTesting(true);
        }
        // Exactly one of these two calls receives 'gmext'; see buildKeywords.
        bannerView.setKeywords(buildKeywords(mediationAdRequest, false));
        bannerView.setUserDataKeywords(buildKeywords(mediationAdRequest, true));
        bannerView.loadAd();
    }


    @Override
    public void requestInterstitialAd(Context context,
                                      final CustomEventInterstitialListener listener,
                                      String serverParameter,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtras) {

        // As with banners, the server parameter is the MoPub ad unit id.
        String adUnitId = serverParameter;
        initSdk(context, adUnitId);

        if (interstitialView != null) {
            interstitialView.destroy();
            interstitialView = null;
        }

        if (!(context instanceof Activity)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        final Activity activity = (Activity) context;

        // Stored only after the Activity check, so a rejected request leaves the previous listener
        // for showInterstitial to use.
        interstitialListener = listener;

        interstitialView = new MoPubInterstitial(activity, adUnitId);
        interstitialView.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // Records on the activity's intent whether the loaded interstitial is a video ad,
                // and creates an intent if the activity has none. The extra stays there until
                // showInterstitial removes it.
                if (interstitial != null) {
                    Intent intent = activity.getIntent();
                    if (intent == null) {
                        intent = new Intent();
                        activity.setIntent(intent);
                    }

                    intent.putExtra("_interstitialad", MopubIAd.isVideoAd(interstitial));
                    logger.debug("IAD from admob. 'mopub/{}'", MopubIAd.getCreativeId(interstitial));
                }
                listener.onAdLoaded();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.w("GMopub", "error when requesting full ad");
                // Matched by constant name, not by ordinal: NO_FILL becomes no fill,
                // NETWORK_TIMEOUT becomes network error, SERVER_ERROR becomes invalid request, and
                // everything else becomes an internal error.
                switch (errorCode) {
                    case NO_FILL:
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        break;
                    case NETWORK_TIMEOUT:
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;
                    case SERVER_ERROR:
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;
                    default:
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                listener.onAdOpened();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                // The interstitial is destroyed before onAdClosed, so a show after dismissal finds
                // interstitialView null and reports a close instead.
                destroyInterstitial();
                listener.onAdClosed();
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                listener.onAdClicked();
            }


        });

        if (mediationAdRequest.isTesting()) {
            interstitialView.setTesting(true);
        }
        interstitialView.setKeywords(buildKeywords(mediationAdRequest, false));
        interstitialView.setUserDataKeywords(buildKeywords(mediationAdRequest, true));
        interstitialView.load();

    }

    @Override
    public void showInterstitial() {
        // Removes the '_interstitialad' extra set on load before any branch below runs; with no
        // interstitial view there is no activity to clear.
        Activity activity = interstitialView != null ? interstitialView.getActivity() : null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                intent.removeExtra("_interstitialad");
            }
        }

        // With no interstitial, or one that is not ready, nothing is shown and the stored listener
        // gets onAdClosed, so the show call still ends with an event.
        if (interstitialView == null) {
            if (interstitialListener != null) {
                interstitialListener.onAdClosed();
            }
        } else if (!interstitialView.isReady()) {
            if (interstitialListener != null) {
                interstitialListener.onAdClosed();
            }
        } else {
            logger.debug("show IAD from admob. 'mopub/{}'", MopubIAd.getCreativeId(interstitialView));
            interstitialView.show();
        }
    }
}
