/*
 * Stand-in (stubs/) for com.mobfox.sdk.nativeads.NativeListener of the MobFox SDK (not served).
 */
package com.mobfox.sdk.nativeads;

import com.mobfox.sdk.customevents.CustomEventNative;

public interface NativeListener {
    void onNativeReady(Native ad, CustomEventNative customEvent, NativeAd nativeAd);

    void onNativeError(Exception e);

    void onNativeClick(NativeAd ad);
}
