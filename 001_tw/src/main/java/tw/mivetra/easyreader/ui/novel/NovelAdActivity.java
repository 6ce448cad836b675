/*
 * Runs a banner ad inside a reading activity. It picks the top or bottom container from
 * preferences, builds the banner view through BannerUtils, and shows or hides it through one
 * Runnable posted on mainHandler. Each show-or-hide decision checks connectivity, UMPHelper
 * consent, the ads-disabled flag and hasNovelsForAds. Billing results arriving in
 * onPurchasesVerified update the novel list and reschedule. Banner errors swap between primary and
 * secondary banner sources, closes back off, and lifecycle callbacks pause, resume and destroy the
 * banner.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.ViewDataBinding;

import java.util.List;

import tw.mivetra.easyreader.BannerUtils;
import tw.mivetra.easyreader.MyBannerAdListener;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UMPHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.billing.BillingManager;
import tw.mivetra.easyreader.util.billing.BillingProvider;

public abstract class NovelAdActivity<T extends BaseNovelActVM, V extends ViewDataBinding> extends BaseNovelActivity<T, V> implements OnBannerListener
		, BillingManager.BillingUpdatesListener, BillingProvider {
	
	private View bannerView = null;

	private BannerUtils bannerUtils = null;
	
	private ViewGroup topAdContainer;
	private ViewGroup bottomAdContainer;
	private ViewGroup currentAdContainer;
	
	private boolean isBottomAd = true;
	
	private MyBannerAdListener bannerListener;

	private BillingManager billingManager;
	private boolean adsDisabled;

	/**
	 * Wall-clock time of the next planned refresh, set by onBannerClosed and read by
	 * scheduleAdRefresh after a resume.
	 */
	private long nextRefreshTime = 0;
	/**
	 * Only incremented, in onBannerClosed, where it lengthens the delay before the banner returns.
	 */
	private int refreshBackoffCount = 0;
	/**
	 * A single Runnable instance, so removeCallbacks can cancel whatever refresh is pending.
	 */
	final Runnable refreshRunnable = this::refreshBanner;
	
	private List novelList = null;
	
	/**
	 * Just remove all banner refresh requests.
	 */
	void cancelRefresh() {
		mainHandler.removeCallbacks(refreshRunnable);
	}
	
	/**
	 * Schedule a runnable to refresh the banner
	 */
	void scheduleRefresh(long delay) {
		// Cancelling first keeps at most one refresh pending.
		cancelRefresh();
		mainHandler.postDelayed(refreshRunnable, delay);
	}
	
	/**
	 * Refresh the banner if it is a success, or try to fetch another banner if it is a failed one
	 */
	void refreshBanner() {
		if (isFinishing()) {
			return;
		}
		// A missing view is handled as an error, which switches the banner source.
		if (bannerView == null) {
			onBannerError(-1);
			return;
		}
		
		BannerUtils bu = getBannerUtils(true);
		
        // The banner is shown only when online, hasNovelsForAds is false, ads are enabled and
        // consent is given.
        if (ToolUtils.isOnline(this) && !hasNovelsForAds(true) && !adsDisabled && UMPHelper.getInstance(this).hasConsent()) {
        	currentAdContainer.setVisibility(View.VISIBLE);
    		bu.showView(bannerView);
        } else {
        	currentAdContainer.setVisibility(View.GONE);
    		bu.hideView(bannerView);
    		
			// When hidden while offline or with ads disabled, it retries in 3 minutes; otherwise
			// it queries inventory and retries in 10 minutes.
			if (!hasNovelsForAds(true) && UMPHelper.getInstance(this).hasConsent()) {
				scheduleRefresh(3 * 60 * 1000); 
			} else {
	    		getBillingManager().queryInventory();
	    		scheduleRefresh(10 * 60 * 1000); // 10 minute
			}
        }
	}
	
	/**
	 * @param respectsSetOption whether the preference decides the result when there are novels
	 * @return whether there are novels, or the preference value if {@code respectsSetOption} is set
	 */
	public boolean hasNovelsForAds(boolean respectsSetOption) {
		int count = getNovelCount();
		boolean and = count > 0;
		// With novels and the option respected, the preference decides; for example, 2 novels and
		// the preference false still allow ads.
		if (and && respectsSetOption) {
			return PrefsHelper.getInstance(this).isNotShowAdsAnyway();
		}
		return and;
	}
	
	@Override
	public void onInventoryUpdated(List novel) {
		
	}
	
	@Override
	public void onPurchasesVerified(List novel) {
		setNovelList(novel);
		
		BannerUtils bu = getBannerUtils(true);
		
		if (!hasNovelsForAds(true) && UMPHelper.getInstance(this).hasConsent()) {
			if (ToolUtils.isOnline(this) && !adsDisabled) {
				// A quick 10 second refresh is scheduled only when the container is already
				// visible.
				if (currentAdContainer.getVisibility() == View.VISIBLE) {
					scheduleRefresh(1 * 10 * 1000);
				}
			} else {
	        	currentAdContainer.setVisibility(View.GONE);
	    		bu.hideView(bannerView);
	    		scheduleRefresh(3 * 60 * 1000);
			}		
		} else {
        	currentAdContainer.setVisibility(View.GONE);
    		bu.hideView(bannerView);
    		scheduleRefresh(10 * 60 * 1000);	// 10 minute
		}
	}
	
	private synchronized void setNovelList(List nl) {
		novelList = nl;
		// The subscribe preference is true exactly when the verified list is non-empty.
		PrefsHelper.getInstance(this).setSubscribe(nl != null && !nl.isEmpty());
	}
	
	@Override
	public boolean isAdEnabled() {
		return !adsDisabled;
	}
	
	public int getNovelCount() {
		return novelList != null ? novelList.size() : 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSPARENT);

		billingManager = new BillingManager(this, this);

		// hide advertisement if it is disabled
		adsDisabled = PrefsHelper.getInstance(this).isAdsBookshelfStyleOne();

    	View root = findViewById(R.id.layout_main);
    	
        topAdContainer = root.findViewById(R.id.include_ads_top);
    	
    	bottomAdContainer = (ViewGroup) root.findViewById(R.id.include_ads_bottom);
    	
    	// isAdPosType1 selects the bottom container; otherwise the top one is used.
    	if (PrefsHelper.getInstance(this).isAdPosType1()) {
    		currentAdContainer = bottomAdContainer;
    	} else {
    		currentAdContainer = topAdContainer;
    	}
    	currentAdContainer.setVisibility(View.VISIBLE);
    	
        BannerUtils bu = getBannerUtils(true);
		
		// Builds the banner view in the chosen container before any refresh is scheduled.
		updateBannerContainer(PrefsHelper.getInstance(this).isAdPosType1());
        
		// Initial schedule: 10 seconds when ads may show and the device is online, 3 minutes when
		// offline, 10 minutes when ads are not to be shown.
		if (!hasNovelsForAds(true) && !adsDisabled && UMPHelper.getInstance(this).hasConsent()) {
			if (ToolUtils.isOnline(this)) {
				scheduleRefresh(1 * 10 * 1000);	// 10s
			} else {
				currentAdContainer.setVisibility(View.GONE);
				bu.hideView(bannerView);
				scheduleRefresh(3 * 60 * 1000);	// 3 min
			}
		} else {
			currentAdContainer.setVisibility(View.GONE);
			bu.hideView(bannerView);
			scheduleRefresh(10 * 60 * 1000); // 10 minute
		}
	}

	/**
	 * Returns the banner helper, creating it first when {@code create} is set.
	 */
	private synchronized BannerUtils getBannerUtils(boolean create) {
		// With create false the result can be null, so callers check it before use.
		if (create) {
	        if (bannerListener == null) {
	        	bannerListener = new MyBannerAdListener(this);
	        }
	        if (bannerUtils == null) {
				bannerUtils = BannerUtils.createBanner(this, true);
	    		bannerUtils.setListener(bannerListener);
	        }
    		return bannerUtils;
		} else {
			return bannerUtils;
		}
	}
	
	/**
	 * Blanks and hides the WebViews inside the banner, detaching leaf views.
	 */
	private void releaseWebViews(View v) {
		if (v == null) {
			return;
		}
		try {
			// A leaf view, or an empty group, is painted black and detached from its parent.
			if (!(v instanceof ViewGroup)) {
				v.setBackgroundColor(ContextCompat.getColor(this, R.color.m_black));
				UiUtils.detachFromParent(v);
				return;
			}
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			if (count == 0) {
				v.setBackgroundColor(ContextCompat.getColor(this, R.color.m_black));
				UiUtils.detachFromParent(v);
				return;
			}
			for (int i = 0; i < count; i++) {
				View child = vg.getChildAt(i);	
				// A WebView already invisible is skipped, so each one is stopped, paused and
				// blanked once; other children are hidden and searched recursively.
				if (child instanceof WebView) {
					WebView wv = (WebView) child;
					if (wv.getVisibility() == View.INVISIBLE) {
						continue;
					}
					wv.setVisibility(View.INVISIBLE);
					wv.stopLoading();
					wv.onPause();
					wv.loadUrl("file:///android_asset/html/blank.html");
					wv.loadUrl("about:blank");
					wv.setBackgroundColor(ContextCompat.getColor(this, R.color.m_black));
				} else {
					child.setBackgroundColor(ContextCompat.getColor(this, R.color.m_black));
					child.setVisibility(View.GONE);
					releaseWebViews(child);
				}
			}
		} catch(Exception ignored) {
		}	
	}
	
	private void updateBannerContainer(boolean posType1) {
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			bu.destroyView(bannerView);
		}

		bu = getBannerUtils(true);
		isBottomAd = posType1;
		
		// The old container's visibility is carried over to the newly chosen container.
		int vis = currentAdContainer.getVisibility();
		
		if (posType1) {
   			topAdContainer.setVisibility(View.GONE);
   			currentAdContainer = bottomAdContainer;
		} else {
			bottomAdContainer.setVisibility(View.GONE);
    		currentAdContainer = topAdContainer;
    		
    		// In fullscreen landscape with the status bar on, the top container is padded by the
    		// status bar height so the banner sits below it.
    		if (PrefsHelper.getInstance(this).isFullscreen() &&
    			PrefsHelper.getInstance(this).isStatusBar() && UiUtils.isLandscape(this)) {
				WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
				int statusBarHeight = windowInsetsCompat != null ?
						windowInsetsCompat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()).top : 0;
      			currentAdContainer.setPadding(0, statusBarHeight, 0, 0);
      		} else {
      			currentAdContainer.setPadding(0, 0, 0, 0);
      		}
		}
		
		currentAdContainer.setVisibility(vis);
		
		// The previous view is destroyed before a new one is created, so only one banner view
		// exists.
		bu.destroyView(bannerView);
		bannerView = bu.createView();

        // A null view retries in 10 seconds; refreshBanner then reports it as an error.
        if (bannerView == null) {
        	scheduleRefresh(10 * 1000); // 10 sec
        } else {
        	currentAdContainer.addView(bannerView);
        	currentAdContainer.forceLayout();
        }
	}

	/**
	 * Rebuilds the banner in its container and reschedules a refresh if it was visible.
	 */
	private void refreshAds() {
		if (isFinishing()) {
			return;
		}
		// Visibility is read before the view is destroyed, since the rebuild replaces bannerView.
		int vis = bannerView != null ? bannerView.getVisibility() : View.GONE;
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			bu.destroyView(bannerView);
		}
		updateBannerContainer(isBottomAd);
		if (bannerView != null && vis == View.VISIBLE) {
			scheduleRefresh(10 * 1000);
		}
	}
	
	@Override
	public void onBannerShown() {

	}
	
	@Override
	public void onBannerPaused() {
		BannerUtils bu = getBannerUtils(true);
		bu.hideView(bannerView);
	}

	@Override
	public void onBannerError(int errCode) {
		final BannerUtils bu = getBannerUtils(false);
		if (bu == null) {
			scheduleRefresh(60 * 1000);
			return;
		}
		// createBanner(this, !inverted) switches the source: after a primary failure the secondary
		// is shown at once, otherwise it retries in a minute.
		final boolean inverted = bu.isPrimary();
		try {
            bu.destroyView(bannerView);
			bannerUtils = BannerUtils.createBanner(this, !inverted);
            bannerUtils.setListener(bannerListener);
			updateBannerContainer(PrefsHelper.getInstance(this).isAdPosType1());
			if (inverted) {
				refreshBanner();
			} else {
				scheduleRefresh(60 * 1000);    // after 1 minute
			}
		} catch(Exception e) {
			scheduleRefresh(60 * 1000);
		}
	}
	
	@Override
	public void onBannerClosed() {
		
		// A hidden container means the close was already handled, so the back-off is not advanced
		// twice.
		if (currentAdContainer.getVisibility() == View.GONE) {
			// already closed
			return;
		}
		
		// the back-off is capped at 8 steps
		int backoff = refreshBackoffCount > 8 ? 8 : refreshBackoffCount;
		// Delay is 20 minutes plus 5 per step: count 0 gives 20 minutes, 3 gives 35, and 8 or more
		// gives 60.
		long refreshTime = (5 * 60 * 1000L) * backoff + (20 * 60 * 1000L);

		currentAdContainer.setVisibility(View.GONE);
		
		BannerUtils bu = getBannerUtils(true);
		bu.hideView(bannerView);
		
		scheduleRefresh(refreshTime);
		
		refreshBackoffCount++;
		nextRefreshTime = TimeUtils.getCurrentTimeMillis() + refreshTime;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			bu.onResume(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			bu.pauseView(bannerView);
			bu.onPause(this);
		}
		cancelRefresh();

		// After pausing, the banner's WebViews are blanked and hidden so they stop working in the
		// background.
		releaseWebViews(bannerView);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			bu.onDestroy(this);
		}
	}

	@Override
	protected boolean isHideNavigation() {
		// Navigation is hidden in immersive mode only when ads are disabled or the banner is at
		// the top.
		return PrefsHelper.getInstance(this).isImmersiveMode() &&
				(!isAdEnabled() || !isBottomAd);
	}

	@Override
	protected void applyCutoutMode(boolean enabled) {
		// The cutout mode is applied only while ads are disabled.
		super.applyCutoutMode(enabled && !isAdEnabled());
	}

	@Override
	protected void onDestroy() {
		BannerUtils bu = getBannerUtils(false);
		if (bu != null) {
			try {
				bu.destroyView(bannerView);
			} catch(IllegalArgumentException ignored) {
			}
		}
		// Dropping the reference makes later getBannerUtils(false) calls return null.
		bannerUtils = null;
		super.onDestroy();
	}


	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The banner is rebuilt 75 ms later on the root view rather than inside the configuration
		// callback.
		getBinding().getRoot().postDelayed(this::refreshAds, 75L);
	}

	@Override
	public void onSetupFinished() {
	}

	@Override
	public BillingManager getBillingManager() {
		return billingManager;
	}

	@Override
	protected void onResumedFromPause() {
		super.onResumedFromPause();

		BillingManager bm = getBillingManager();
		// Refreshes billing data on resume, so onPurchasesVerified can update the ad state.
		bm.queryInventory();

		updateBannerContainer(PrefsHelper.getInstance(this).isAdPosType1());

		scheduleAdRefresh();
	}

	private void scheduleAdRefresh() {
		if (hasNovelsForAds(true) || !UMPHelper.getInstance(this).hasConsent()) {
			return;
		}

		// refresh the ad if needed, waiting between 10 seconds and 65 minutes
		long now = TimeUtils.getCurrentTimeMillis();
		// For example, a refresh due in 2 hours waits 65 minutes, one due in 5 seconds waits 10
		// seconds, and a past time waits 10 seconds and is cleared.
		if (now >= nextRefreshTime) {
			nextRefreshTime = 0;
			scheduleRefresh(10 * 1000L);
		} else {
			long d = nextRefreshTime - now;
			if (d >= 65 * 60 * 1000L) {
				d = 65 * 60 * 1000L;
			} else if (d < 10 * 1000L) {
				d = 10 * 1000L;
			}
			scheduleRefresh(d);
		}
	}
}
