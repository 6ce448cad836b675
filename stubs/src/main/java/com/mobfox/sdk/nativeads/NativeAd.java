/*
 * Stand-in (stubs/) for com.mobfox.sdk.nativeads.NativeAd of the MobFox SDK (not served): a loaded
 * native ad. Native never loads one here.
 */
package com.mobfox.sdk.nativeads;

import android.content.Context;

import java.util.List;

public interface NativeAd {
    String getLink();

    List<TextItem> getTexts();

    List<ImageItem> getImages();

    void loadImages(Context context, ImagesLoadedListener listener);

    void fireTrackers(Context context, FireTrackersCallback callback);

    interface ImagesLoadedListener {
        void onImagesLoaded(NativeAd nativeAd);
    }

    interface FireTrackersCallback {
        void onComplete();
    }
}
