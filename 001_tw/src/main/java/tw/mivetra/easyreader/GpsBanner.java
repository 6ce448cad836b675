/*
 * Creates, shows, hides and tears down an AdMob banner view for BannerUtils, and passes ad events
 * on to the inherited listener. createView builds a hidden 320x50 dp AdView and stores it in the
 * adView field. showView makes the view visible, attaches an AdListener and starts a load.
 * hideView and pauseView pause the view, and destroyView detaches and destroys it and clears the
 * field. The load callback reads that field to log mediation details, so the field should refer to
 * the view being shown.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import tw.mivetra.easyreader.util.UMPHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

/**
 * load AdMob fail: onFailed
 * click: onClicked
 * close: onClosed
 * loaded: onLoaded
 *
 */
public class GpsBanner extends BannerUtils {

	private AdView adView;

	/**
	 * Returns the text after the last dot of the mediation adapter class name, e.g.
	 * "a.b.FooAdapter" gives "FooAdapter"; a name with no dot is returned whole, and a null name
	 * gives "".
	 */
	private String getAdapterSimpleName(ResponseInfo responseInfo) {
		String fullName = responseInfo.getMediationAdapterClassName();
		if (fullName != null) {
			int index = fullName.lastIndexOf(".");
			if (index >= 0) {
				fullName = fullName.substring(index + 1);
			}
		}
		return fullName == null ? "" : fullName;
	}

	/**
	 * Returns null when the activity is gone or not alive, so callers must handle a null view.
	 */
	@Override
	public View createView() {
		AdView adView = null;

		if (!isActivityAlive()) {
			return null;
		}

		Activity a = getActivity();
		if (a == null) {
			return null;
		}

		Resources r = a.getResources();
		// Converts dp to pixels with the display density, e.g. at density 2.0, 50 dp gives 100 px
		// and 320 dp gives 640 px; the cast drops any fraction.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());

		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

		String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
		adView = new AdView(a);
		// Starts as GONE so nothing is drawn until showView makes it visible.
		adView.setVisibility(View.GONE);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(bannerAdUnitId);
		adView.setBackgroundColor(ContextCompat.getColor(a, android.R.color.black));
		adView.setLayoutParams(lp);

		// Kept so onAdLoaded can read the response info; each createView call replaces the
		// previous reference.
		this.adView  = adView;
		return adView;
	}

	/**
	 * Calls super first, and clears the field even when the view is not an AdView. For an AdView
	 * it detaches, hides, pauses and then destroys the view.
	 */
	@Override
	public void destroyView(View view) {
		super.destroyView(view);
		if (!isAdView(view)) {
			adView = null;
			return;
		}
		UiUtils.detachFromParent(view);
		((AdView) view).setVisibility(View.GONE);
		((AdView) view).pause();
		((AdView) view).destroy();
		adView = null;
	}

	/**
	 * Pauses before hiding; a view that is not an AdView is ignored.
	 */
	@Override
	public void hideView(View view) {
		if (!isAdView(view)) return;
		pauseView(view);
		((AdView) view).setVisibility(View.GONE);
	}

	@Override
	public void pauseView(View view) {
		if (!isAdView(view)) return;
		((AdView) view).pause();
	}

	/**
	 * Each call sets a fresh AdListener and sends a new load request, so repeated calls reload the
	 * banner; every callback null-checks the inherited listener.
	 */
	@Override
	public void showView(View view) {
		if (!isActivityAlive() || !isAdView(view)) {
			return;
		}

		Activity a = getActivity();
		if (a == null) {
			return;
		}

		((AdView) view).setVisibility(View.VISIBLE);
		((AdView) view).setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				AppLogger.logInfo("EasyUtils", "on admob banner failed. error: " + adError.getMessage());

				// Passes the LoadAdError code on as the failure value.
				if (listener != null) {
					listener.onFailed(adError.getCode());
				}
			}

			@Override
			public void onAdLoaded() {

				// Without the stored view or its response info, only a plain log line is written,
				// with no adapter name or response id.
				if (adView == null) {
					AppLogger.logInfo("EasyUtils", "banner from admob.");
				} else {
					ResponseInfo responseInfo = adView.getResponseInfo();
					if (responseInfo == null) {
						AppLogger.logInfo("EasyUtils", "banner from admob.");
					} else {
						String adapterSimpleName = getAdapterSimpleName(responseInfo);
						String responseId = responseInfo.getResponseId();
						AppLogger.logInfo("EasyUtils", "banner from admob. '%s/%s'", adapterSimpleName,
								responseId);
					}
				}

				if (listener != null) {
					listener.onLoaded();
				}
			}

			@Override
			public void onAdClicked() {
				if (listener != null) {
					listener.onClicked();
				}
			}

			@Override
			public void onAdClosed() {
				if (listener != null) {
					listener.onClosed();
				}
			}
		});

		// The extras bundle is always attached, and it stays empty unless the consent check adds
		// the non-personalized flag.
		Bundle extras = new Bundle();
		// non-personalized ads when GDPR applies without full consent
		if (UMPHelper.getInstance(a).isGdprApplicable() && !UMPHelper.getInstance(a).hasFullConsent()) {
			extras.putString("npa", "1");
		}
		((AdView) view).loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
	}

	GpsBanner(Activity activity, boolean preferred) {
		super(activity, preferred);
	}

	private boolean isAdView(View view) {
		return view instanceof AdView;
	}

}
