/*
 * Adapts a Vpon interstitial to MoPub's custom interstitial event. loadInterstitial checks the ad
 * unit and the context, then builds and loads a Vpon interstitial whose listener forwards each
 * Vpon callback to the MoPub listener. showInterstitial displays the ad afterwards. onInvalidate
 * destroys the ad and clears the field, after which showInterstitial does nothing.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.vpadn.ads.VpadnAd;
import com.vpadn.ads.VpadnAdListener;
import com.vpadn.ads.VpadnAdRequest;
import com.vpadn.ads.VpadnInterstitialAd;

import java.util.Map;

public class MopubVponCustomTWIAd extends CustomEventInterstitial {

	private VpadnInterstitialAd interstitialAd = null;
	private CustomEventInterstitialListener listener;
	
	/**
	 * Only checks that the key exists; no size values are needed for an interstitial.
	 */
	private boolean hasAdUnitId(Map<String, String> serverExtras) {
			if (!serverExtras.containsKey("adUnitID")) {
				return false;
			} 
			return true;
	}
	
	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		// Kept for the Vpon callbacks and for showInterstitial, which use it after this call
		// returns.
		this.listener = listener;
		if (!hasAdUnitId(serverExtras)) {
			listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}
		String adUnitId = serverExtras.get("adUnitID");
		if (!(context instanceof Activity)) {
			listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}
	
		interstitialAd = new VpadnInterstitialAd((Activity)context, adUnitId, "TW");
        interstitialAd.setAdListener(new VpadnAdListener() {
        	
			@Override
			public void onVpadnDismissScreen(VpadnAd ad) {
				// interstitial was dismissed
				MopubVponCustomTWIAd.this.listener.onInterstitialDismissed();
			}
			
			@Override
			public void onVpadnFailedToReceiveAd(VpadnAd ad, VpadnAdRequest.VpadnErrorCode errorCode) {
				// ad was failed
				MopubVponCustomTWIAd.this.listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
				
			}
			
			@Override
			public void onVpadnLeaveApplication(VpadnAd ad) {
				// user clicked on the ad, left the application
				MopubVponCustomTWIAd.this.listener.onLeaveApplication();
			}
			
			@Override
			public void onVpadnPresentScreen(VpadnAd ad) {
				// interstitial was shown
				MopubVponCustomTWIAd.this.listener.onInterstitialShown();
			}
			
			@Override
			public void onVpadnReceiveAd(VpadnAd ad) {
				// an ad has been received
				MopubVponCustomTWIAd.this.listener.onInterstitialLoaded();
			}
        });
        interstitialAd.loadAd(new VpadnAdRequest());
	}

	@Override
	protected void onInvalidate() {
		if ( interstitialAd != null ) {
			interstitialAd.destroy();
		}
		interstitialAd = null;
	}

	@Override
	protected void showInterstitial() {
		// Before a load, or after invalidate, there is nothing to show, so the call returns
		// without notifying MoPub.
		if ( interstitialAd == null ) {
			return;
		}
		
		// An ad that is not ready yet is reported to MoPub as dismissed rather than shown. With no
		// listener set, nothing is reported.
		if ( !interstitialAd.isReady()) {
			if ( listener != null ) {
				listener.onInterstitialDismissed();
			}
			
			return;
		}
		
		interstitialAd.show();
	}

}
