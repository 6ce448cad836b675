/*
 * Stand-in (stubs/) for com.mopub.nativeads.CustomEventNative of the MoPub SDK (not served). The
 * stand-in SDK never mediates, so it never loads one.
 */
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {
    protected abstract void loadNativeAd(Context context, CustomEventNativeListener listener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(StaticNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }
}
