/*
 * Stand-in (stubs/) for com.mopub.mobileads.MoPubView of the MoPub SDK (not served): an empty banner
 * view whose every load fails with no fill.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.ads.NoFill;

public class MoPubView extends FrameLayout {
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
    }

    public void setKeywords(String keywords) {
    }

    public void setUserDataKeywords(String keywords) {
    }

    public void loadAd() {
        // Read now, so a destroy() after loadAd() still gets NO_FILL here; the MoPub SDK requests
        // an ad instead.
        BannerAdListener l = bannerAdListener;
        NoFill.later(() -> {
            if (l != null) {
                l.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        bannerAdListener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
