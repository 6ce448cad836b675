/*
 * Loads and caches one MoPub native ad view per list position. loadAd marks the position in
 * loadingFlags, reuses or creates a MyNativeAd holder, and starts a MoPubNative request.
 * onNativeLoad builds and fills the view, stores it in the holder, clears the flag and passes the
 * position to NativeAdLoadedLister. destroyAll releases every live loader and ad and empties both
 * maps.
 */
package tw.mivetra.easyreader;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class NativeAdUtil {

	/**
	 * True while a request for that position is in flight. It is cleared on load, on failure, when
	 * a view already exists, and by destroyAll.
	 */
	private final SparseBooleanArray loadingFlags;
	/**
	 * Holders are held only through weak references, so getAd returns null both for a position
	 * never loaded and for one whose holder was collected. Every caller treats either case as
	 * absent.
	 */
	private final WeakHashMap<Integer, WeakReference<MyNativeAd>> ads;
	private NativeAdLoadedLister loadedListener;

	public interface NativeAdLoadedLister {
		void onAdLoaded(int pos);
	}

	public NativeAdUtil(NativeAdLoadedLister listener) {
		super();
		this.ads = new WeakHashMap<Integer, WeakReference<MyNativeAd>>();
		this.loadingFlags = new SparseBooleanArray();
		this.loadedListener = listener;
	}

	/**
	 * Per-position state: the loader making the request and, once loaded, the native ad and its
	 * rendered view.
	 */
	static class MyNativeAd {
		MoPubNative loader;
		NativeAd ad;
		View view;
		boolean pending = false;
		int position;

		MyNativeAd(int position) {
			this.position = position;
		}
	}

	private void putAd(int pos, MyNativeAd ad) {
		this.ads.put(pos, new WeakReference<NativeAdUtil.MyNativeAd>(ad));
	}

	private RequestParameters buildRequestParameters() {
		EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
			RequestParameters.NativeAdAsset.TITLE,
			RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
			RequestParameters.NativeAdAsset.ICON_IMAGE,
			RequestParameters.NativeAdAsset.STAR_RATING);
		return new RequestParameters.Builder()
				.desiredAssets(desiredAssets)
				.build();
	}

	private boolean getLoadingFlag(int pos) {
		return this.loadingFlags.get(pos, false);
	}

	private MyNativeAd getAd(int pos) {
		WeakReference<MyNativeAd> ref = this.ads.get(pos);
		return ref == null ? null : ref.get();
	}

	public void loadAd(final Context context, final int pos) {
		// A second call for the same position while a request runs is ignored; for example,
		// loadAd(ctx, 3) twice in a row starts one request.
		if (getLoadingFlag(pos)) {
			return;
		}
		this.loadingFlags.put(pos, true);

		MyNativeAd ad = getAd(pos);
		if (ad == null) {
			ad = new MyNativeAd(pos);
			putAd(pos, ad);
		} else {
			// A holder that already has a view needs no new request, so the flag set just above is
			// cleared again.
			if (ad.view != null) {
				this.loadingFlags.put(pos, false);
				return;
			}
		}

		ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ads)
				.iconImageId(R.id.native_icon_image).titleId(R.id.native_title)
				.textId(R.id.native_text).callToActionId(R.id.native_cta)
				.privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
				.build();

		if (ad.loader != null) {
			ad.loader.destroy();
		}
		ad.loader = new MoPubNative(context, "YOUR_MOPUB_AD_UNIT_ID",
				new MoPubNative.MoPubNativeNetworkListener() {
					@Override
					public void onNativeFail(NativeErrorCode errorCode) {
						// Clearing the flag lets a later loadAd retry this position.
						loadingFlags.put(pos, false);
					}

					@Override
					public void onNativeLoad(NativeAd nativeAd) {
						if (nativeAd.isDestroyed())
							return;
						// Looked up again by position, because the holder from loadAd may have
						// been collected while the request ran.
						MyNativeAd ad2 = getAd(pos);
						if (ad2 == null) {
							ad2 = new MyNativeAd(pos);
							putAd(pos, ad2);
						}
						View adView = nativeAd.createAdView(context, null);
						nativeAd.prepare(adView);
						nativeAd.renderAdView(adView);

						StaticNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
						TextView ctaText = (TextView) adView.findViewById(R.id.native_text);
						Map<String, Object> extras = baseNativeAd.getExtras();

						// When a social context extra is present, it replaces the bound text in
						// the text view.
						if (!extras.isEmpty()
								&& extras.containsKey("socialContextForAd")) {
							ctaText.setText(extras.get("socialContextForAd").toString());
							ctaText.setVisibility(View.VISIBLE);
						}

						if (TextUtils.isEmpty(baseNativeAd.getCallToAction())) {
							View cta = adView.findViewById(R.id.native_cta);
							cta.setVisibility(View.GONE);
						}

						RatingBar ratingbar = (RatingBar) adView
								.findViewById(R.id.native_rating);
						if (baseNativeAd.getStarRating() == null) {
							ratingbar.setVisibility(View.GONE);
						} else {
							ratingbar.setVisibility(View.VISIBLE);
							ratingbar.setRating(baseNativeAd.getStarRating().floatValue());
						}

						ad2.view = adView;
						ad2.ad = nativeAd;

						// Cleared before the listener runs, so inside onAdLoaded isLoading already
						// returns false and getAdView returns the new view.
						loadingFlags.put(pos, false);
						loadedListener.onAdLoaded(pos);
					}
				});

		MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
				viewBinder);
		ad.loader.registerAdRenderer(adRenderer);

		ad.loader.makeRequest(buildRequestParameters());
	}
	
	public boolean isEmpty() {
		return this.ads.isEmpty();
	}

	public boolean isLoading(int pos) {
		return getLoadingFlag(pos);
	}

	public View getAdView(int pos) {
		MyNativeAd ad = getAd(pos);
		return ad == null ? null : ad.view;
	}

	/**
	 * Only holders still reachable are destroyed. After both maps are cleared, any position can be
	 * loaded again from scratch.
	 */
	public void destroyAll() {
		Set<Integer> poss = this.ads.keySet();
		Integer pos;
		MyNativeAd ad;
		for (Iterator<Integer> it = poss.iterator(); it.hasNext();) {
			pos = it.next();
			ad = getAd(pos);
			if (ad == null) {
				continue;
			}
			if (ad.ad != null && !ad.ad.isDestroyed()) {
				ad.ad.destroy();
				ad.ad = null;
			}
			if (ad.loader != null) {
				ad.loader.destroy();
				ad.loader = null;
			}
		}

		this.ads.clear();
		this.loadingFlags.clear();
	}
}
