/*
 * Stand-in (stubs/) for com.mopub.nativeads.MoPubNative of the MoPub SDK (not served): a native-ad
 * loader whose every request fails with no fill.
 */
package com.mopub.nativeads;

import android.content.Context;

import stubs.ads.NoFill;

public class MoPubNative {
    private MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest(RequestParameters requestParameters) {
        MoPubNativeNetworkListener l = listener;
        NoFill.later(() -> {
            if (l != null) {
                l.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
