/*
 * Stand-in (stubs/) for com.google.android.gms.ads.formats.NativeAd of play-services-ads (not
 * served): the base of the native formats and their image type. No native ad is ever loaded here.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
