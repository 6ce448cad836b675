/*
 * Stand-in (stubs/) for com.safedk.android.internal.special.SpecialsBridge, a bridge class that the
 * SafeDK build-time instrumentation adds (not served): forwards the instrumented call unchanged.
 */
package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;

public class SpecialsBridge {
    private SpecialsBridge() {
    }

    public static void maxAdViewDestroy(MaxAdView adView) {
        adView.destroy();
    }
}
