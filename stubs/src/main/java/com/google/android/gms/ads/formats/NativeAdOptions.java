/*
 * Stand-in (stubs/) for com.google.android.gms.ads.formats.NativeAdOptions of play-services-ads (not
 * served).
 */
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
