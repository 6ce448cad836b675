/*
 * Implements the BannerUtils hooks for MoPub: it creates a hidden, auto-refreshing MoPubView
 * inside a given root layout, then shows, pauses, hides or destroys it. Each hook ignores views
 * that are not MoPubView instances, and creation and show do nothing unless canShowAd allows it.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.mopub.mobileads.MoPubView;

import tw.mivetra.easyreader.util.UiUtils;

public class MoPubBanner extends BannerUtils {

    MoPubBanner(Activity context, boolean useSmartbanner) {
        super(context, useSmartbanner);
    }

    @Override
    public View createAdView(View refView, ViewGroup rootview) {
        if (!canShowAd() || rootview == null) {
            return null;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // The height is 50dp converted to pixels; at density 2.0 that is 100 px. The same params
        // object goes to refView and to the new view, so both are full width and centred.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams relativeparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, px);
        relativeparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        refView.setLayoutParams(relativeparams);

        MoPubView mopubView;
        // Any exception while building or attaching the view is swallowed, and the method then
        // returns null, as it does for the checks above.
        try {
            mopubView = new MoPubView(activity);
            mopubView.setVisibility(View.GONE);
            mopubView.setAutorefreshEnabled(true);
            mopubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
            mopubView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black));
            mopubView.setLayoutParams(relativeparams);
            rootview.addView(mopubView);
            return mopubView;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void destroy(View adview) {
        // The base class's destroy runs first for any view; the MoPub teardown follows only for a
        // MoPubView.
        super.destroy(adview);
        if (!isMoPubView(adview)) {
            return;
        }
        UiUtils.detachFromParent(adview);
        adview.setVisibility(View.GONE);
        MoPubView mopubView = (MoPubView) adview;
        mopubView.setAutorefreshEnabled(false);
        mopubView.setBannerAdListener(null);
        mopubView.destroy();
    }


    @Override
    public void hide(View adview) {
        if (!isMoPubView(adview)) {
            return;
        }
        // Hiding turns off auto-refresh through pause before the view disappears.
        pause(adview);

        adview.setVisibility(View.GONE);
    }

    @Override
    public void pause(View adview) {
        if (!isMoPubView(adview)) {
            return;
        }
        ((MoPubView) adview).setAutorefreshEnabled(false);
    }

    @Override
    public void show(View adview) {
        if (!canShowAd() || !isMoPubView(adview)) {
            return;
        }
        adview.setVisibility(View.VISIBLE);
        MoPubView mopubView = (MoPubView) adview;
        // The ad unit and listener are set again on each show, then a fresh load starts with
        // auto-refresh turned back on.
        mopubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
        mopubView.setBannerAdListener(bannerAdListener);
        mopubView.setAutorefreshEnabled(true);
        mopubView.loadAd();
    }

    private boolean isMoPubView(View adview) {
        return adview instanceof MoPubView;
    }
}
