/*
 * Loads a VelvoZo banner as a MoPub BaseAd. load reads the 'zone' extra, builds an AdView, and
 * turns its listener callbacks into MoPub load and interaction events. Only one view is kept at a
 * time; load and onInvalidate discard any previous one. No SDK initialization or lifecycle
 * listener is provided.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.util.Views;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

/**
 * MoPub custom banner that loads a VelvoZo AdView for the zone named in the ad data extras.
 */
public class MopubVelvoZoCustomAd extends BaseAd {

    private AdView adView;
    private String adZone;

    @Override
    protected void onInvalidate() {
        // Removes the view from its parent before the null check, then clears the field so
        // getAdView returns null.
        Views.removeFromParent(adView);
        if (adView != null) {
            adView.U();
        }
        adView = null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        return false;
    }

    @Override
    protected View getAdView() {
        return adView;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Never null: an absent zone gives the empty string.
        return adZone == null ? "" : adZone;
    }

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) throws Exception {

        if (adView != null) {
            adView.U();
            adView = null;
        }

        Map<String, String> adapter = adData.getExtras();
        // The zone may be null here; that case fails below when it is parsed.
        String zone = adapter.get("zone");
        adZone = zone;
        adView = new AdView(context);
        adView.a = false;
        adView.setOnAdViewLoaded(new AdViewListener() {

            private void failLoadFromEmpty() {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }

            private void failLoadFromError() {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }

            // Reported as a click followed by an expansion.
            @Override
            public void a() {
                if (mInteractionListener != null) {
                    mInteractionListener.onAdClicked();
                    mInteractionListener.onAdExpanded();
                }
            }

            @Override
            public void b() {
                Log.d("MVelvoZo", "load banner successfully");
                // A view already discarded by onInvalidate or a newer load is reported as a
                // no-fill failure on the UI thread instead of a success. These callbacks cast the
                // load context to Activity.
                if (adView == null) {
                    ((Activity) context).runOnUiThread(() -> failLoadFromEmpty());
                    return;
                }
                if (mLoadListener != null) {
                    mLoadListener.onAdLoaded();
                }
                adView.e0();
            }

            @Override
            public void c() {
                // Errors are reported as NETWORK_NO_FILL, the same as empty results.
                Log.w("MVelvoZo", "error when requesting banner");
                ((Activity) context).runOnUiThread(() -> failLoadFromError());
            }

        });

        try {
            // The zone must be a decimal integer. A null zone or text such as 'abc' makes parseInt
            // throw NumberFormatException, which is reported as no fill instead of being thrown
            // from load.
            adView.J(Integer.parseInt(zone), AdSize.c);
        } catch (Exception e) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }
}
