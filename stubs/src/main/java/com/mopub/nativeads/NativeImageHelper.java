/*
 * Stand-in (stubs/) for com.mopub.nativeads.NativeImageHelper of the MoPub SDK (not served): nothing
 * is fetched here, so caching fails (told on the main looper).
 */
package com.mopub.nativeads;

import android.content.Context;

import java.util.List;

import stubs.ads.NoFill;

public final class NativeImageHelper {
    private NativeImageHelper() {
    }

    public static void preCacheImages(Context context, List<String> imageUrls, ImageListener listener) {
        NoFill.later(() -> listener.onImagesFailedToCache(NativeErrorCode.CONNECTION_ERROR));
    }

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }
}
