/*
 * Stand-in (stubs/) for com.vpadn.ads.VpadnBanner of the Vpon SDK (not served): an empty banner view
 * whose every load fails with no fill.
 */
package com.vpadn.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import stubs.ads.NoFill;

public class VpadnBanner extends FrameLayout implements VpadnAd {
    private VpadnAdListener listener;

    public VpadnBanner(Activity activity, String bannerId, VpadnAdSize size, String platform) {
        super(activity);
    }

    public void setAdListener(VpadnAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(VpadnAdRequest request) {
        VpadnAdListener l = listener;
        NoFill.later(() -> {
            if (l != null) {
                l.onVpadnFailedToReceiveAd(this, VpadnAdRequest.VpadnErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
