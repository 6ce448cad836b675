/*
 * Stand-in (stubs/) for com.mopub.mobileads.BaseAd of the MoPub SDK (not served): the base of a
 * custom banner or interstitial. The stand-in SDK never mediates, so it never loads one.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mopub.common.LifecycleListener;

public abstract class BaseAd {
    protected AdLifecycleListener.LoadListener mLoadListener;
    protected AdLifecycleListener.InteractionListener mInteractionListener;

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) throws Exception;

    protected abstract void load(Context context, AdData adData) throws Exception;

    protected abstract void onInvalidate();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract String getAdNetworkId();

    protected View getAdView() {
        return null;
    }

    protected void show() {
    }

    protected void setAutomaticImpressionAndClickTracking(boolean autoTracking) {
    }
}
