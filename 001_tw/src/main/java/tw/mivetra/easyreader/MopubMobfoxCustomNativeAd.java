/*
 * Adapts MobFox native ads to MoPub's static native ad format. loadNativeAd requires a non-empty
 * "invh" server extra. It wraps a new Native SDK object in MobFoxMopubStaticNativeAd and calls
 * load, which registers the wrapper as the SDK listener and requests an ad for that inventory
 * hash. onNativeReady copies the link, texts and image URLs by their type tags, loads the images,
 * then reports the ad loaded. onNativeError turns the error message into a MoPub code, reporting
 * at most once. prepare relies on onNativeReady having stored the ad and custom event, and it
 * registers the view and fires trackers.
 */
package tw.mivetra.easyreader;

import android.content.Context;
import android.view.View;

import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeAd;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;

import java.util.Map;

// MoPub custom event class for the MobFox mobile ad network.


public class MopubMobfoxCustomNativeAd extends CustomEventNative {

    /**
     * True only for a present value of at least one character.
     */
    private boolean hasInvh(final Map<String, String> serverExtras) {
        String invh = serverExtras.get("invh");
        return (invh != null && invh.length() > 0);
    }

    @Override
    protected void loadNativeAd(final Context context,
                                final CustomEventNative.CustomEventNativeListener customEventNativeListener,
                                final Map<String, Object> localExtras,
                                final Map<String, String> serverExtras) {
        if (!hasInvh(serverExtras)) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        String invh = serverExtras.get("invh");
        // Every load builds a fresh Native SDK object that belongs to this wrapper.
        MobFoxMopubStaticNativeAd _staticNativeAd = new MobFoxMopubStaticNativeAd(context, new Native(context), invh, customEventNativeListener);
        _staticNativeAd.load();
    }

    /*
     * MobFox-specific static native ad
     */
    private static class MobFoxMopubStaticNativeAd extends StaticNativeAd implements NativeListener {

        /**
         * customEvent and nativeAd stay null until onNativeReady fills them, and destroy sets them
         * back to null.
         */
        private com.mobfox.sdk.customevents.CustomEventNative customEvent = null;
        private NativeAd nativeAd = null;
        /**
         * Set by a failed load or by onNativeError; once set, later errors are not reported again.
         */
        boolean failed = false;
        boolean impressionTracked;
        boolean viewRegistered;
        private final Context context;
        private final Native nativeSdk;
        private final String inventoryHash;
        private final CustomEventNativeListener listener;

        MobFoxMopubStaticNativeAd(Context context, Native nativeSdk, String inventoryHash, CustomEventNativeListener listener) {
            this.context = context;
            this.nativeSdk = nativeSdk;
            this.inventoryHash = inventoryHash;
            this.listener = listener;
            impressionTracked = false;
            viewRegistered = false;
        }

        void load() {
            try {
                // The listener is set before load so that the SDK callbacks reach this object.
                nativeSdk.setListener(this);
                nativeSdk.load(inventoryHash);
            } catch (Exception e) {
                // An exception from the SDK becomes UNSPECIFIED, and failed is set so a later
                // onNativeError stays silent.
                listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                failed = true;
            }
        }

        @Override
        public void destroy() {
            nativeAd = null;
            customEvent = null;
        }

        @Override
        public void prepare(View view) {
            // The view is registered with the custom event only on the first prepare call.
            if (!viewRegistered) {
                customEvent.registerViewForInteraction(view);
                viewRegistered = true;
            }

            // impressionTracked is set only inside onComplete, after notifyAdImpressed, so the
            // impression is counted once the trackers have fired.
            if (!impressionTracked) {
                nativeAd.fireTrackers(context, new NativeAd.FireTrackersCallback() {
                    @Override
                    public void onComplete() {
                        MobFoxMopubStaticNativeAd.super.notifyAdImpressed();
                        impressionTracked = true;
                    }
                });
            }
        }

        @Override
        public void onNativeError(final Exception e) {
            if (!failed) {
                // The message decides the code: null gives UNSPECIFIED, exactly "no ad" gives
                // NETWORK_NO_FILL, and any other text gives UNSPECIFIED.
                if (e.getMessage() == null) {
                    listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                    failed = true;
                } else if (e.getMessage().equals("no ad")) {
                    listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    failed = true;
                } else {
                    listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                    failed = true;
                }
            }
        }

        @Override
        public void onNativeReady(com.mobfox.sdk.nativeads.Native ad, com.mobfox.sdk.customevents.CustomEventNative customEvent, final NativeAd nativeAd) {
            this.nativeAd = nativeAd;
            this.customEvent = customEvent;

            setClickDestinationUrl(nativeAd.getLink());

            // Unknown text types are ignored, and each item's exception is swallowed; a rating of
            // "4.5" sets 4.5, while a non-numeric rating is skipped without stopping the other
            // items.
            for (TextItem item : nativeAd.getTexts()) {
                try {
                    if (item.getType().equals("title")) {
                        setTitle(item.getText());
                    } else if (item.getType().equals("desc")) {
                        setText(item.getText());
                    } else if (item.getType().equals("ctatext")) {
                        setCallToAction(item.getText());
                    } else if (item.getType().equals("rating")) {
                        setStarRating(Double.parseDouble(item.getText()));
                    }
                } catch (Exception e) {

                }
            }

            // Only the "icon" and "main" image types are used; others are skipped.
            for (ImageItem item : nativeAd.getImages()) {
                try {
                    if (item.getType().equals("icon")) {
                        setIconImageUrl(item.getUrl());
                    } else if (item.getType().equals("main")) {
                        setMainImageUrl(item.getUrl());
                    }
                } catch (Exception e) {

                }
            }

            // triggers downloading of the images
            nativeAd.loadImages(context, new NativeAd.ImagesLoadedListener() {
                @Override
                public void onImagesLoaded(NativeAd nativeAd) {
                    // MoPub receives the loaded ad only after the images finish loading, and this
                    // path has no failure callback.
                    listener.onNativeAdLoaded(MobFoxMopubStaticNativeAd.this);
                }
            });
        }

        /**
         * Clicks reported by MobFox are not forwarded to MoPub.
         */
        @Override
        public void onNativeClick(NativeAd ad) {
        }

    }

}
