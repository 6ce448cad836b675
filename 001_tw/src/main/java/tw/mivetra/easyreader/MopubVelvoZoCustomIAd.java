/*
 * Runs a VelvoZo interstitial as a MoPub BaseAd. load builds an AdInterstitialView for the numeric
 * 'zone' extra and reports load success or failure; show displays it and reports shown and
 * impression itself. Dismissal is caught by reading the view's private 'customDialog' field
 * through reflection and attaching a dismiss listener, which reports the dismissal and discards
 * the view. Only one view is held at a time, and dismissal, invalidation or the listener's c()
 * callback clears it.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velvozo.ad.AdInterstitialView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * MoPub custom interstitial backed by a VelvoZo AdInterstitialView, keyed by the zone named in
 * the ad data extras.
 */
public class MopubVelvoZoCustomIAd extends BaseAd {

    private AdInterstitialView interstitialView;
    private String adZone;

    /**
     * Nulls the field even when it was already null, so repeated calls do nothing more.
     */
    private void destroyIAD() {
        if (interstitialView != null) {
            interstitialView.H();
        }
        interstitialView = null;
    }

    /**
     * Relies on AdInterstitialView having a field named 'customDialog' that holds a Dialog. If the
     * field is missing or unreadable, the exception is swallowed and this ad's dismissal is not
     * reported.
     */
    private void hookDialogDismiss() {
        if (interstitialView == null) {
            return;
        }
        try {
            Field clientField = AdInterstitialView.class.getDeclaredField("customDialog");
            if (clientField != null) {
                clientField.setAccessible(true);
                Object dialogObj = clientField.get(interstitialView);
                // Dialog.setOnDismissListener replaces any dismiss listener already set on that
                // dialog.
                if (dialogObj instanceof Dialog) {
                    ((Dialog) dialogObj).setOnDismissListener(di -> onDialogDismissed(di));
                } else {
                    Log.e("MVelvoZo", "not a dialog");
                }
            }
        } catch (Exception e) {
            // do nothing;
        }
    }

    private void onDialogDismissed(final DialogInterface dialog) {
        // The dismissal is reported before the view is discarded.
        if (mInteractionListener != null) {
            mInteractionListener.onAdDismissed();
        }
        destroyIAD();
    }

    @Override
    protected void onInvalidate() {
        destroyIAD();
    }

    @Override
    protected void show() {
        if (interstitialView != null) {
            interstitialView.O();
            hookDialogDismiss();
            if (mInteractionListener != null) {
                // Shown and impression are reported right after the calls return; dismissal is
                // reported when the dialog actually closes.
                mInteractionListener.onAdShown();
                mInteractionListener.onAdImpression();
            }
        } else if (mInteractionListener != null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        return false;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return adZone == null ? "" : adZone;
    }

    @Override
    protected void load(@NonNull Context context, @NonNull AdData adData) throws Exception {

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // Automatic tracking is off because show reports the impression itself and the listener's
        // a() reports clicks.
        setAutomaticImpressionAndClickTracking(false);
        Map<String, String> adapter = adData.getExtras();

        // Cleared before the context check, so a rejected load leaves no stale view for show.
        interstitialView = null;

        if (!(context instanceof Activity)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        Activity activity = (Activity) context;
        // Read only for an Activity context; it may be null, which makes the final parseInt throw.
        adZone = adapter.get("zone");

        interstitialView = new AdInterstitialView(context);
        interstitialView.a = false;
        interstitialView.B(activity);
        interstitialView.setOnAdInterstitialListener(new AdInterstitialListener() {

            @Override
            public void b() {
                Log.d("MVelvoZo", "load full ad successfully");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoaded();
                }
            }

            // Discards the view without notifying MoPub.
            @Override
            public void c() {
                destroyIAD();
            }

            @Override
            public void a() {
                if (mInteractionListener != null) {
                    mInteractionListener.onAdClicked();
                }
            }

            @Override
            public void d() {
                Log.w("MVelvoZo", "error when requesting full ad");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });

        // A missing or non-numeric zone throws NumberFormatException out of load after the view
        // and its listener are already set up.
        interstitialView.y(Integer.parseInt(adZone));
    }
}
