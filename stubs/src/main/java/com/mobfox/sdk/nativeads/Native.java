/*
 * Stand-in (stubs/) for com.mobfox.sdk.nativeads.Native of the MobFox SDK (not served): a native-ad
 * loader whose every load fails with "no ad" (told on the main looper).
 */
package com.mobfox.sdk.nativeads;

import android.content.Context;

import stubs.ads.NoFill;

public class Native {
    private NativeListener listener;

    public Native(Context context) {
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public void load(String inventoryHash) {
        NativeListener l = listener;
        NoFill.later(() -> {
            if (l != null) {
                l.onNativeError(new Exception("no ad"));
            }
        });
    }
}
