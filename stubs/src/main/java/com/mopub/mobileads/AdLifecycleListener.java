/*
 * Stand-in (stubs/) for com.mopub.mobileads.AdLifecycleListener of the MoPub SDK (not served): what
 * a BaseAd reports back to the SDK.
 */
package com.mopub.mobileads;

public interface AdLifecycleListener {
    interface LoadListener {
        void onAdLoaded();

        void onAdLoadFailed(MoPubErrorCode errorCode);
    }

    interface InteractionListener {
        void onAdClicked();

        void onAdExpanded();

        void onAdShown();

        void onAdImpression();

        void onAdDismissed();

        void onAdFailed(MoPubErrorCode errorCode);
    }
}
