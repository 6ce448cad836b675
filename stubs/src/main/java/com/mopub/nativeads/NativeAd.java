/*
 * Stand-in (stubs/) for com.mopub.nativeads.NativeAd of the MoPub SDK (not served): a loaded native
 * ad. MoPubNative never loads one here.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class NativeAd {
    public abstract boolean isDestroyed();

    public abstract View createAdView(Context context, ViewGroup parent);

    public abstract void prepare(View view);

    public abstract void renderAdView(View view);

    public abstract StaticNativeAd getBaseNativeAd();

    public abstract void destroy();
}
