/*
 * Stand-in (stubs/) for com.applovin.mediation.ads.MaxAdView of the AppLovin SDK (not served): an
 * empty banner view whose every load fails with no fill.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        NoFill.tell(adUnitId, listener);
    }

    public void destroy() {
        listener = null;
    }
}
