/*
 * Adapts a Vpon banner to MoPub's custom banner event. loadBanner reads the ad unit and size from
 * the server extras, checks them and the context, and maps the size to a Vpon size. It then
 * creates and loads a Vpon banner whose listener forwards each Vpon callback to the MoPub
 * listener. onInvalidate detaches and destroys the banner.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.vpadn.ads.VpadnAd;
import com.vpadn.ads.VpadnAdListener;
import com.vpadn.ads.VpadnAdRequest;
import com.vpadn.ads.VpadnAdSize;
import com.vpadn.ads.VpadnBanner;

import java.util.Map;

import tw.mivetra.easyreader.util.UiUtils;

public class MopubVponCustomTWAd extends CustomEventBanner {
	private CustomEventBannerListener listener;
	private VpadnBanner banner = null;

	/**
	 * Tests the named sizes first, then the auto-height and full-width flags. For example, 320x50
	 * equals BANNER and gives VpadnAdSize.BANNER, 300x250 equals MEDIUM_RECTANGLE and gives
	 * IAB_MRECT, and an unlisted fixed size such as 200x40 falls through to SMART_BANNER.
	 */
	private VpadnAdSize convertSize(AdSize mopubsize) {
		VpadnAdSize s = null;
		// we have a predefined size
		if (mopubsize.equals(AdSize.BANNER)) {
			s = VpadnAdSize.BANNER;
		} else if (mopubsize.equals(AdSize.FULL_BANNER)) {
			s = VpadnAdSize.IAB_BANNER;
		} else if (mopubsize.equals(AdSize.LEADERBOARD)) {
			s = VpadnAdSize.IAB_LEADERBOARD;
		} else if (mopubsize.equals(AdSize.MEDIUM_RECTANGLE)) {
			s = VpadnAdSize.IAB_MRECT;
		} else if (mopubsize.equals(AdSize.SMART_BANNER)) {
			s = VpadnAdSize.SMART_BANNER;
		} else if (mopubsize.isAutoHeight() && mopubsize.isFullWidth()) {
			s = VpadnAdSize.SMART_BANNER;
		} else if (mopubsize.isAutoHeight()) {
			s = new VpadnAdSize(mopubsize.getWidth(), -2);
		} else if (mopubsize.isFullWidth()) {
			s = new VpadnAdSize(-1, mopubsize.getHeight());
		} else {
			s = VpadnAdSize.SMART_BANNER;
		}
		return s;
	}

	/**
	 * Both size values must parse as integers. A missing key yields null, which parseInt also
	 * rejects with NumberFormatException. The ad unit only has to be present as a key; its value
	 * is not checked.
	 */
	private boolean hasValidParams(Map<String, String> serverExtras) {
		try {
			Integer.parseInt(serverExtras.get("adWidth"));
			Integer.parseInt(serverExtras.get("adHeight"));
		} catch (NumberFormatException e) {
			return false;
		}

		if (!serverExtras.containsKey("adUnitID")) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	protected void loadBanner(Context context,
			CustomEventBannerListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		// Stored before validation so that the failure calls below and the Vpon callbacks all
		// report to the current MoPub listener.
		this.listener = listener;
		if (!hasValidParams(serverExtras)) {
			listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}
		String adUnitId = serverExtras.get("adUnitID");
		int width = Integer.parseInt(serverExtras.get("adWidth"));
		int height = Integer.parseInt(serverExtras.get("adHeight"));
		
		// VpadnBanner takes an Activity, so any other context is reported as a configuration
		// error.
		if (!(context instanceof Activity)) {
			this.listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}
		AdSize mopubsize = new AdSize(width, height);
		VpadnAdRequest adRequest = new VpadnAdRequest();
		adRequest.setEnableAutoRefresh(false);
		adRequest.setAutoRefresh(false);
		
		banner = new VpadnBanner((Activity) context, adUnitId, convertSize(mopubsize), "TW");
		banner.setAdListener(new VpadnAdListener() {

			@Override
			public void onVpadnDismissScreen(VpadnAd ad) {
				MopubVponCustomTWAd.this.listener.onBannerCollapsed();
			}

			@Override
			public void onVpadnFailedToReceiveAd(VpadnAd ad, VpadnAdRequest.VpadnErrorCode errorCode) {
				// ad was failed
				MopubVponCustomTWAd.this.listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);

			}

			@Override
			public void onVpadnLeaveApplication(VpadnAd ad) {
				MopubVponCustomTWAd.this.listener.onLeaveApplication();
			}

			@Override
			public void onVpadnPresentScreen(VpadnAd ad) {
				MopubVponCustomTWAd.this.listener.onBannerExpanded();
			}

			@Override
			public void onVpadnReceiveAd(VpadnAd ad) {
				// an ad has been received
				MopubVponCustomTWAd.this.listener.onBannerLoaded(banner);
			}
		});
		banner.loadAd(adRequest);
	}

	@Override
	protected void onInvalidate() {
		// Detaches before destroying, and clears the field so that a second invalidate skips
		// destroy.
		UiUtils.detachFromParent(banner);
		if ( banner != null) {
			banner.destroy();	
		}
		
		banner = null;
	}

}
