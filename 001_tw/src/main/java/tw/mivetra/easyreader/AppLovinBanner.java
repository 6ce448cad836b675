/*
 * Supplies an AppLovin MAX banner view for the reader's banner slot. createView builds a hidden
 * 320x50 dp MaxAdView. showView makes it visible, attaches a listener that passes load, click,
 * collapse and failure events to the shared MyBannerAdListener, and starts loading. hideView and
 * pauseView stop auto refresh, and destroyView detaches and destroys the view. Each method that
 * takes a view acts only when that view is a MaxAdView.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.internal.special.SpecialsBridge;

import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

public class AppLovinBanner extends BannerUtils {
    /**
     * Holds the view from the last createView and is cleared by destroyView; the other methods act
     * on the view passed to them.
     */
    private MaxAdView adView;

    @Override
    public View createView() {
        // No view is made for a finished or collected activity, so callers must handle null.
        if (!this.isActivityAlive()) {
            return null;
        } else {
            Context context = this.getActivity();
            if (context == null) {
                return null;
            } else {
                Resources r = context.getResources();
                float metrics = 50.0F;
                // The unit is dip, so the banner is 320x50 dp. At density 2.0 that is 640x100 px,
                // with fractions truncated by the cast.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics, r.getDisplayMetrics());
                metrics = 320.0F;
                int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics, r.getDisplayMetrics());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                this.adView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", context);
                // Starts hidden with auto refresh on; showView later makes it visible and loads
                // the first ad.
                this.adView.setVisibility(View.GONE);
                this.adView.startAutoRefresh();
                this.adView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
                this.adView.setLayoutParams(lp);
                return this.adView;
            }
        }
    }

    @Override
    public void destroyView(View view) {
        // The base method does nothing; the field is cleared below even when the view is not a
        // MaxAdView.
        super.destroyView(view);
        if (this.isMaxAdView(view)) {
            UiUtils.detachFromParent(view);
            view.setVisibility(View.GONE);
            MaxAdView adView = (MaxAdView)view;
            // Refresh stops and the listener is removed before the view is destroyed through
            // SpecialsBridge.
            adView.stopAutoRefresh();
            adView.setListener(null);
            SpecialsBridge.maxAdViewDestroy(adView);
        }

        this.adView = null;
    }

    @Override
    public void hideView(View view) {
        if (this.isMaxAdView(view)) {
            // Stops auto refresh before hiding, so a hidden banner does not keep refreshing.
            this.pauseView(view);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void pauseView(View view) {
        if (this.isMaxAdView(view)) {
            ((MaxAdView)view).stopAutoRefresh();
        }

    }

    @Override
    public void showView(View view) {
        if (this.isActivityAlive()) {
            if (this.isMaxAdView(view)) {
                view.setVisibility(View.VISIBLE);
                MaxAdView adView = (MaxAdView)view;
                // Each showView call replaces any earlier listener with a new one.
                adView.setListener(new MaxAdViewAdListener() {
                    public void onAdLoaded(MaxAd maxAd) {
                        AppLogger.logInfo("EasyUtils", "banner from applovin. '%s/%s'", maxAd.getNetworkName(), maxAd.getCreativeId());
                        // The outer listener is read when the event arrives, so setListener calls
                        // made after showView still receive events; with a null listener the event
                        // is dropped.
                        MyBannerAdListener listener = AppLovinBanner.this.listener;
                        if (listener != null) {
                            listener.onLoaded();
                        }

                    }

                    public void onAdLoadFailed(String s, MaxError maxError) {
                        AppLogger.logInfo("EasyUtils", "on applovin banner load failed. error: " + maxError.getMessage());
                        MyBannerAdListener listener = AppLovinBanner.this.listener;
                        if (listener != null) {
                            // Load failures and display failures both report only the MaxError
                            // code.
                            listener.onFailed(maxError.getCode());
                        }

                    }

                    public void onAdClicked(MaxAd maxAd) {
                        MyBannerAdListener listener = AppLovinBanner.this.listener;
                        if (listener != null) {
                            listener.onClicked();
                        }

                    }

                    public void onAdExpanded(MaxAd maxAd) {
                    }

                    public void onAdCollapsed(MaxAd maxAd) {
                        // A collapse reaches the app as onClosed; expand, display and hide events
                        // are ignored.
                        MyBannerAdListener listener = AppLovinBanner.this.listener;
                        if (listener != null) {
                            listener.onClosed();
                        }

                    }

                    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                        AppLogger.logInfo("EasyUtils", "on applovin banner display failed. error: " + maxError.getMessage());
                        MyBannerAdListener listener = AppLovinBanner.this.listener;
                        if (listener != null) {
                            listener.onFailed(maxError.getCode());
                        }

                    }

                    public void onAdDisplayed(MaxAd maxAd) {
                    }

                    public void onAdHidden(MaxAd maxAd) {
                    }
                });
                adView.startAutoRefresh();
                // Sets a 90 second refresh interval through the SDK's extra parameter before
                // loadAd.
                adView.setExtraParameter("ad_refresh_seconds", "90");
                adView.loadAd();
            }
        }
    }

    /**
     * Package-private; BannerUtils.createBanner chooses between this class and GpsBanner.
     */
    AppLovinBanner(Activity activity, boolean isPrimary) {
        super(activity, isPrimary);
    }

    private boolean isMaxAdView(View view) {
        return view instanceof MaxAdView;
    }
}
