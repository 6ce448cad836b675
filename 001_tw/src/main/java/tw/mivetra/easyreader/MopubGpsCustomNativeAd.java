/*
 * Wraps a Google native ad request in a MoPub static native ad so that MoPub can fill a native
 * slot from Google. loadNativeAd reads a non-empty "adUnitID" from the server extras, builds a
 * GpsStaticNativeAd around it and starts the request. The constructor builds an AdLoader that
 * accepts app-install and content ads. Whichever format arrives copies its headline, body, image
 * URLs and call to action into the inherited StaticNativeAd fields. It then pre-caches the images
 * and reports success or failure to the MoPub listener. Google load errors are translated into
 * MoPub native error codes.
 */
package tw.mivetra.easyreader;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MopubGpsCustomNativeAd extends CustomEventNative {

    @Override
    protected void loadNativeAd(final Context context,
                                final CustomEventNativeListener customEventNativeListener,
                                final Map<String, Object> localExtras,
                                final Map<String, String> serverExtras) {

        // Set up a GpsStaticNativeAd to hold the mapped Google native ad values.
        if (hasAdUnitId(serverExtras)) {
            String adUnitId = serverExtras.get("adUnitID");
            // loadNativeAd returns at once, and the result reaches MoPub later through the
            // listener that this object holds.
            GpsStaticNativeAd gpsStaticNativeAd = new GpsStaticNativeAd(context, adUnitId, customEventNativeListener);
            gpsStaticNativeAd.load();
        } else {
            // Missing required server extras.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * True only when the key is present with at least one character; a missing key or "" leads to
     * NATIVE_ADAPTER_CONFIGURATION_ERROR.
     */
    private boolean hasAdUnitId(final Map<String, String> serverExtras) {
        String adUnitId = serverExtras.get("adUnitID");
        return adUnitId != null && adUnitId.length() > 0;
    }

    static class GpsStaticNativeAd extends StaticNativeAd {

        private final Context context;
        private final String adUnitId;
        private final CustomEventNativeListener listener;
        private final AdLoader adLoader;

        GpsStaticNativeAd(Context context, String adUnitId, CustomEventNativeListener customEventNativeListener) {
            // The application context is kept for the later image pre-cache call, while the
            // builder below still receives the context that was passed in.
            this.context = context.getApplicationContext();
            this.adUnitId = adUnitId;
            this.listener = customEventNativeListener;

            // Both ad formats are registered on one loader, so the request can return either kind,
            // and each callback ends in the same listener calls.
            adLoader = new AdLoader.Builder(context, this.adUnitId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {

                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            setTitle(nativeAppInstallAd.getHeadline().toString());
                            setText(nativeAppInstallAd.getBody().toString());
                            // Only the first image becomes the main image; a null first entry
                            // leaves the main URL null, so it is left out of the pre-cache list.
                            setMainImageUrl(nativeAppInstallAd.getImages().get(0) == null ? null : nativeAppInstallAd.getImages().get(0).getUri().toString());
                            setIconImageUrl(nativeAppInstallAd.getIcon().getUri().toString());
                            setCallToAction(nativeAppInstallAd.getCallToAction().toString());
                            setStarRating(nativeAppInstallAd.getStarRating());

                            // The list is rebuilt from the values just set, so only non-null URLs
                            // are cached, giving zero, one or two entries.
                            List<String> imageUrls = new ArrayList<String>();

                            if (getMainImageUrl() != null) {
                                imageUrls.add(getMainImageUrl());
                            }
                            if (getIconImageUrl() != null) {
                                imageUrls.add(getIconImageUrl());
                            }

                            // MoPub is told the ad loaded only after pre-caching finishes, so an
                            // ad whose text arrived but whose images failed to cache is reported
                            // as failed with the cache error code.
                            NativeImageHelper.preCacheImages(GpsStaticNativeAd.this.context, imageUrls, new NativeImageHelper.ImageListener() {

                                @Override
                                public void onImagesCached() {
                                    listener.onNativeAdLoaded(GpsStaticNativeAd.this);
                                }

                                @Override
                                public void onImagesFailedToCache(NativeErrorCode errorCode) {
                                    listener.onNativeAdFailed(errorCode);
                                }
                            });
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {

                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            setTitle(nativeContentAd.getHeadline().toString());
                            setText(nativeContentAd.getBody().toString());
                            setMainImageUrl(nativeContentAd.getImages().get(0) == null ? null : nativeContentAd.getImages().get(0).getUri().toString());
                            // Content ads supply a logo rather than an icon, so the logo URL fills
                            // the icon slot.
                            setIconImageUrl(nativeContentAd.getLogo().getUri().toString());
                            setCallToAction(nativeContentAd.getCallToAction().toString());

                            List<String> imageUrls = new ArrayList<String>();

                            if (getMainImageUrl() != null) {
                                imageUrls.add(getMainImageUrl());
                            }
                            if (getIconImageUrl() != null) {
                                imageUrls.add(getIconImageUrl());
                            }

                            // The extra "socialContextForAd" carries the same body text that
                            // setText received.
                            addExtra("socialContextForAd", nativeContentAd.getBody().toString());

                            NativeImageHelper.preCacheImages(GpsStaticNativeAd.this.context, imageUrls, new NativeImageHelper.ImageListener() {

                                @Override
                                public void onImagesCached() {
                                    listener.onNativeAdLoaded(GpsStaticNativeAd.this);
                                }

                                @Override
                                public void onImagesFailedToCache(NativeErrorCode errorCode) {
                                    listener.onNativeAdFailed(errorCode);
                                }
                            });
                        }
                    })
                    .withAdListener(new AdListener() {

                        @Override
                        public void onAdFailedToLoad(int error) {
                            // Google integer codes map to MoPub codes; for example
                            // ERROR_CODE_NO_FILL becomes NETWORK_NO_FILL and
                            // ERROR_CODE_NETWORK_ERROR becomes CONNECTION_ERROR.
                            if (error == AdRequest.ERROR_CODE_NO_FILL) {
                                listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                            } else if (error == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                                listener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                            } else if (error == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                                listener.onNativeAdFailed(NativeErrorCode.INVALID_REQUEST_URL);
                            } else {
                                // Any other code, such as an internal error, is reported as
                                // UNSPECIFIED.
                                listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                            }
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
        }

        void load() {
            // While a request is in flight, a further load call is ignored rather than starting a
            // second, overlapping request.
            if (!adLoader.isLoading()) {
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }

        /**
         * prepare, clear and destroy do nothing, so no view is registered with the Google ad and
         * nothing is released here.
         */
        @Override
        public void prepare(View view) {

        }

        @Override
        public void clear(View view) {

        }

        @Override
        public void destroy() {

        }
    }

}
