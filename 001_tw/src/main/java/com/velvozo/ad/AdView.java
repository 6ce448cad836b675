/*
 * Displays one ad inside this layout. loadAd records the requested size and screen density, then
 * starts a server request, and the response reaches setAd. setAd preloads what the item's type
 * code needs and reports success or failure to the listener. The host then calls showAd, which
 * builds the creative view and passes it to setBannerAd to size it in pixels, add click overlays
 * and the info icon, and fire the impression, view, DMP, image and third-party tracking URLs. The
 * result field holds the current response and is read by every later step. Active-view tracking
 * uses view-tree layout and scroll listeners with a one-second delayed runnable.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.AdManage.AdRequest;
import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;
import com.velvozo.ad.WebServiceDO.ItemDO;
import com.velvozo.ad.WebServiceDO.ResultDO;
import com.velvozo.ad.WebServiceDO.thirdPartyItem;
import com.safedk.android.utils.Logger;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AdView extends RelativeLayout {


	/**
	 * Ad size in unscaled units; setBannerAd multiplies it by density to get pixels, and
	 * setBannerSize may replace it from the server's size code.
	 */
	private int adWidth;
	private int adHeight;
	/**
	 * The size the caller asked for; when both are zero, setBannerSize may choose the size from
	 * the response's size code.
	 */
	private int minWidth;
	private int minHeight;
	/**
	 * Zone sent with each ad request, with each feedback task and in error logs.
	 */
	private int zoneId;
	/**
	 * True from resetActiveState until one active-view event is sent; both visibility listeners
	 * stop doing work once it is false.
	 */
	private boolean activeViewTracking;
	/**
	 * GIF URL saved by setAd after its status check, so that showAd can pass it to createGifView.
	 */
	private String gifUrl;
	/**
	 * Turns on debug Log output and WebView content debugging.
	 */
	public boolean debugLog;

	private AdViewListener listener;
	final private String lineAppPackage = "jp.naver.line.android";
	final private String lineChatActivity = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	final private String mapUriPrefix = "geo:0,0?q=";
	/** 行動廣告固定寬度 */
	private int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/** 行動廣告固定高度 */
	private int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	/** 行動廣告更新時間，預設為 0 不更新 */
	private int refreshIntervalMs = 0;
	/** 行動廣告量測寬度 */
	private int measuredWidth = 0;


	/**
	 * Starts as "0" and is replaced by the id delivered with each response; the error handlers
	 * reset an empty value back to "0".
	 */
	private String adId = "0";
	/**
	 * Latest server response; showAd, the click listeners and every tracking builder read
	 * result.item from it.
	 */
	private ResultDO result;
	/**
	 * Images decoded by DownloadTask; showAd only uses the first entry.
	 */
	private List bitmaps;

	/**
	 * Runs the periodic reload; its runnable is removed on each load failure and in destroyAd.
	 */
	private Handler refreshHandler = new Handler();
	private Runnable refreshRunnable;

	AudioManager audioManager;
	/**
	 * Posts the delayed active-view runnable, which waits one second before it checks or sends.
	 */
	private Handler viewHandler = new Handler();
	private Runnable activeViewRunnable;
	/**
	 * Holds the most recent preload task that setAd started.
	 */
	private AsyncTask loadTask;
	/**
	 * Video controller created by each video layout; it supplies the volume button that the layout
	 * adds.
	 */
	private AdVideoView videoView;

	/**
	 * Third-party click URLs gathered by addClickUrls; entries are only ever appended, so each
	 * click fires every URL collected so far.
	 */
	private ArrayList clickUrls = new ArrayList();


	/**
	 * Display density read in loadAd; setBannerAd reads its own local copy instead.
	 */
	private float density = 1.0f;


	public AdView(Context context) {
		super(context);


	}

	/**
	 * Public entry point. It stores the zone and copies the size into both current and minimum
	 * size, so a 0x0 AdSize lets setBannerSize apply the server's size code later. It then reads
	 * the density and starts the request.
	 */
	public void loadAd(int zoneId , AdSize adSize) {
		this.zoneId = zoneId;
		adWidth = adSize.getWidth();
		minWidth = adSize.getWidth();

		adHeight = adSize.getHeight();
		minHeight = adSize.getHeight();

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;

		requestAd();
	}
	/**
	 * Returns the GIF view at once, while the bytes download in the background and the animation
	 * starts when they arrive. A tap opens the click URL only when clickAction is "2"; any other
	 * value, or null, does nothing.
	 */
	private View createGifView(String gif){
		final GifImageView gifImageView = new GifImageView(getContext());
		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startGif();
			}
		}.execute(gif);
		// setBannerAd aligns the info icon to Banner.getId(), so every creative view gets id 1.
		gifImageView.setId(1);
		// The tracking parameter is given with colons turned into commas, the same form that
		// sendDmpTrack sends as "p".
		gifImageView.setP(result.item.trackingParam.replace(":", ","));
		gifImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (result.item.clickAction != null)
				{
					if(result.item.clickAction.equals("2"))	{
						openClickUrl(result.item.clickUrl);
					}
				}
			}
		});
		gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return gifImageView;
	}

	/**
	 * Wraps an already decoded bitmap, stretched to fill the view, with the same clickAction "2"
	 * rule as the GIF view.
	 */
	private View createBitmapView(Bitmap bitmap){
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bitmap);
		imageView.setId(1);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (result.item.clickAction != null)
				{
					if(result.item.clickAction.equals("2"))	{	// 導底頁
						openClickUrl(result.item.clickUrl);
					}
				}
			}
		});
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return imageView;
	}

	/**
	 * Builds a transparent WebView for HTML creatives (type 3) or video iframes (type 7). The
	 * client returns true for every navigation, so the WebView never loads a link itself. For type
	 * 3, linkMode "0" opens the tapped URL and any other mode opens the item's click URL; for
	 * other types a tapped link does nothing.
	 */
	private  View createWebView(final ItemDO item){
		final WebView webView = new WebView(getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Clears the WebView cache so each creative is fetched fresh rather than served from an
		// earlier load.
		webView.clearCache(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// This setting is static, so it applies to all WebViews in the process, not just this one.
		WebView.setWebContentsDebuggingEnabled(debugLog);
		// Wide viewport plus overview mode make the page scale to fit the view width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (item.type == 3)
				{
					if (result.item.linkMode.equals("0"))    // 內頁
					{
						openClickUrl(url);
					}
					else // 導底
					{
						openClickUrl(item.clickUrl);

					}
				}
				return true;
			}
		});

		if (item.type != 7)
		{
			String htmlString = item.creative;
			// Any creative that contains "<meta" is treated as a complete document. Anything else,
			// for example a bare "<div>…</div>", is wrapped in a doctype, a UTF-8 head and a
			// device-width viewport.
			if (htmlString.contains("<meta"))    // 完整html
			{
				webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
			}
			else    //無<html>
			{
				String str = "<!DOCTYPE html> <html lang=\"en\">\n" +
						"<head>\n" +
						"<meta charset=\"UTF-8\">\n" +
						"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
						"<meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
						"</head>\n" +

						htmlString +

						"\n</html>";


				webView.loadDataWithBaseURL(null, str, "text/html", "UTF-8", null);

			}
		}
		else	// 影音廣告
		{
			// For video the creative is a URL, HTML-encoded into the iframe src and sized adWidth
			// by adHeight in unscaled units. MessageFormat groups digits, so a width of 1000 would
			// be written "1,000"; common ad sizes stay below that.
			String videoStr =
					"<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />"+
			"  <style> body{ padding: 0; margin: 0; } </style></head><body>"+
			MessageFormat.format("<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>", adWidth, adHeight, TextUtils.htmlEncode(item.creative))+"</body></html>";

			// Here the charset is set in the MIME type, unlike the other branch, which uses a base
			// URL.
			webView.loadData(videoStr, "text/html; charset=utf-8", "UTF-8");
		}
		// Same id 1 that setBannerAd uses to anchor the info icon.
		webView.setId(1);
		return  webView;
	}

	/**
	 * Re-arms active-view tracking for a new impression; setBannerAd calls it just before
	 * registerViewListeners.
	 */
	private void resetActiveState(){
		activeViewTracking = true;
		offScreen = false;
		onScreen = false;
		fullyVisible = false;
	}


	/**
	 * Builds the DMP query string and sends it; trackStyle 1 reports an impression and any other
	 * value reports a click.
	 */
	private void sendDmpTrack( int trackStyle ) {
		DeviceInfo deviceInfo = new DeviceInfo();

		String DMP_TYPE = "&DMP_TYPE=APP";
		String p = "&p="+result.item.trackingParam.replace(":",",");
		String appid = "&adid="+adId;
		String gl;
		// A null latitude or longitude means no location is available, and "0,0" is sent.
		// Coordinates shorter than five characters also fall back to "0,0"; otherwise each one is
		// sent from index 4 onward.
		if (deviceInfo.collectDeviceInfo(getContext()).latitude == null || deviceInfo.collectDeviceInfo(getContext()).longitude == null)    // 判斷是否有授權 定位
		{
			gl = "&gl="+"0,0";
		}
		else if (deviceInfo.collectDeviceInfo(getContext()).latitude.length() >= 5 && deviceInfo.collectDeviceInfo(getContext()).longitude.length() >= 5)
		{
			gl = "&gl="+deviceInfo.collectDeviceInfo(getContext()).latitude.substring(4)+","+deviceInfo.collectDeviceInfo(getContext()).longitude.substring(4);
		}
		else
		{
			gl = "&gl="+"0,0";
		}
		String os = "&os=Android";
		String idfa = "&"+ deviceInfo.collectDeviceInfo(getContext()).advertisingIdParam;
		String sdk   = "&sdk=3.11.0";
		String brand    = "&brand="+Build.BRAND;
		String release    = "&release="+Build.VERSION.RELEASE;
		String nt = "&nt="+deviceInfo.getNetworkType(getContext());
		String tcn = "&"+deviceInfo.collectDeviceInfo(getContext()).carrierParam;

		// Eleven %s slots, one per fragment in this order; each fragment already carries its own
		// "&" and key.
		String param = String.format("%s%s%s%s%s%s%s%s%s%s%s",DMP_TYPE, p, appid, gl, os, idfa, sdk, brand, release, nt, tcn);

		String feebackURL = null;
		if(trackStyle==1){
			feebackURL = "https://cft.adserver.example/dmp/sdk?track_type=imp"+param;
		}else{
			feebackURL = "https://cft.adserver.example/dmp/sdk?track_type=click"+param;
		}

		sendFeedbackUrl(feebackURL);
	}


	/**
	 * Downloads off the main thread and sets the image only when decoding gives a bitmap. An empty
	 * URL yields null, so the ImageView keeps whatever it showed before.
	 */
	private void loadImageAsync(final String url, final ImageView imageView){
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute(){}
			@Override
			protected Bitmap doInBackground(String... params) {

				if (url.length()!=0 && url.length()>=1){

					return AdView.downloadBitmap(url);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		}.execute();
	}

	/**
	 * The icon image is set only when showInfoIcon is "1": an empty infoIconUrl uses the bundled
	 * icon, and any other URL is loaded remotely. When the flag is not "1", the returned view has
	 * no image but is still clickable. A tap opens a fixed information page, and a failure to
	 * start it uploads an exception log.
	 */
	private View createInfoButton(final ItemDO infoButton, View adView){
		ImageView setting = new ImageView(getContext());
		if (infoButton.showInfoIcon.equals("1"))    // 確定顯示圖標
		{
			if (infoButton.infoIconUrl.equals("")) // 廠商圖標網址為空
			{
				applyBitmap(setting, AdImage.getInfoIcon());   //本地圖
			}
			else
			{
				loadImageAsync(infoButton.infoIconUrl,setting);
			}
		}

		setting.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adprovider.example"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivitySafely(getContext(),intent);

				}catch (ActivityNotFoundException e){
					AdManage manage = new AdManage();

					// The zone and id are normalised before logging, so an empty adId is reported
					// as "0".
					if (String.valueOf(zoneId).length() < 1)
					{
						zoneId = 0;
					}
					if ( adId.length() < 1 )
					{
						adId = "0";
					}
					String device = DeviceInfo.getDeviceName();
					if (device == null || device.length()<0)
					{
						device = "No Data";
					}
					String os = Build.VERSION.RELEASE;
					if (os == null || os.length() < 0)
					{
						os = "No Data";
					}

					// Header block with ad id, tracking parameter, SDK version, device and OS,
					// then a separator line; the stack trace follows it in errorMsg.
					String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId, result.item.trackingParam, "3.11.0", device, os);

					CharArrayWriter trace = new CharArrayWriter();
					PrintWriter p = new PrintWriter(trace);
					e.printStackTrace(p);
					p.close();

					String errorMsg = String.format("%s\n%s", lineOne, trace.toString());

					manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "ActivityNotFoundException");
				}catch(Exception e){
					AdManage manage = new AdManage();
					if (String.valueOf(zoneId).length() < 1)
					{
						zoneId = 0;
					}
					if ( adId.length() < 1 )
					{
						adId = "0";
					}
					String device = DeviceInfo.getDeviceName();
					if (device == null || device.length()<0)
					{
						device = "No Data";
					}
					String os = Build.VERSION.RELEASE;
					if (os == null || os.length() < 0)
					{
						os = "No Data";
					}

					String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId, result.item.trackingParam, "3.11.0", device, os);

					CharArrayWriter trace = new CharArrayWriter();
					PrintWriter p = new PrintWriter(trace);
					e.printStackTrace(p);
					p.close();

					String errorMsg = String.format("%s\n%s", lineOne, trace.toString());

					manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "Exception");
				}
			}
		});
		return setting;
	}



	/**
	 * Copies every non-empty click URL from the third-party response into clickUrls; empty strings
	 * are skipped.
	 */
	private void addClickUrls(thirdPartyItem eventURL) {

		if (eventURL != null && eventURL.getClickUrls().size() >= 1 && eventURL.getClickUrls() != null ) {
			for (int a = 0; a < eventURL.getClickUrls().size(); a++) {
				if (((String) eventURL.getClickUrls().get(a)).length() != 0 && ((String) eventURL.getClickUrls().get(a)).length() >= 1) {

					String url = (String) eventURL.getClickUrls().get(a);
					clickUrls.add(url);
				}
			}
		}
	}

	private void sendThirdPartyUrls( thirdPartyItem eventURL )	{

		if (eventURL != null && eventURL.getImpressionUrls().size() >= 1 && eventURL.getImpressionUrls() != null ) {
			for (int a = 0; a < eventURL.getImpressionUrls().size(); a++) {

				if (((String) eventURL.getImpressionUrls().get(a)).length() != 0 && ((String) eventURL.getImpressionUrls().get(a)).length() >= 1) {
					String url = (String) eventURL.getImpressionUrls().get(a);
					int websiteInt = url.indexOf(".imrworldwide.com");

					if (websiteInt != -1)
					{
						String webSite = url.substring(0, websiteInt);
						if (webSite.equals("https://secure-cert"))
						{
							url = url + buildAudienceParams();
						}
						else if (webSite.equals("https://secure-gl"))
						{
							url = url + buildAudienceParams();

						}
						else
						{
							url = "";
						}
					}

					if (url.length() != 0 && url.length() >= 1) {
						sendFeedbackUrl(url);

					}

				}
			}
		}
	}

	/**
	 * Returns null for an empty URL or on any exception. BitmapFactory also returns null for data
	 * it cannot decode. The finally block disconnects the connection on every path.
	 */
	private static Bitmap downloadBitmap(String url) {

		Bitmap bitmap = null;
		HttpURLConnection connection = null;

		try {
			if (url.length() == 0 || url.length() < 1)
			{
				return null;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();

			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}


	/**
	 * Treats the view as on screen when its global visible rect meets a band of the screen. The
	 * band runs from half the view's height plus 50 down to the screen height minus half the
	 * view's height. For a 100-pixel view on a 1920-pixel screen, the band is 100 to 1870. This
	 * method only sets onScreen to true; it never clears offScreen.
	 */
	private void checkVisibility(boolean activeViewStarted){

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		Rect rect1 = new Rect(0 , (int)(getHeight()/2) + 50 , displaymetrics.widthPixels, displaymetrics.heightPixels-(int)(getHeight()/2) );

		Rect rect2 = new Rect();
		this.getGlobalVisibleRect(rect2);
		if(this.getVisibility() != View.VISIBLE || !this.isShown())// 不可見或被隱藏時視為離開螢幕
		{
			offScreen = true;
			onScreen = false;
		}
		else
		{
			if (Rect.intersects(rect1, rect2)){
				onScreen = true;
			}
			else{
				offScreen = true;
				onScreen = false;
			}

		}
	}
	/**
	 * The runnable re-requests the ad and then posts itself again after refreshIntervalMs, so the
	 * loop runs until refreshHandler.removeCallbacks removes it.
	 */
	private void scheduleRefresh() {
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				requestAd();
				refreshHandler.postDelayed(refreshRunnable,
						refreshIntervalMs);
			}
		};
		refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
	}

	/**
	 * Clears the old creative first, so nothing stale stays visible while the new response loads.
	 */
	private void requestAd() {
		removeAllViews();

		final AdRequest adRequest = new AdManage.AdRequest(getContext());
		adRequest.setZoneId(String.valueOf(zoneId));
		adRequest.setListener(new AdManageListener(){
			@Override
			public void onResult(ResultDO result, String adId) {
				AdView.this.adId = adId;
				setAd(result);
			}
			@Override
			public void onMessage(String message) {
				if (!("".equals(message))){
					sendTrackEvent(5, message);
				}
				refreshHandler.removeCallbacks(refreshRunnable);
				if (listener != null) {
					listener.OnAdViewLoadFail();
				}
			}

			@Override
			public void onThirdPartyItem(thirdPartyItem eventURL) {

			}
		});
		adRequest.execute();
	}
	private boolean offScreen;
	private boolean onScreen;
	private boolean fullyVisible;


	/**
	 * Two paths send the one active-view event. The layout listener handles an ad first laid out
	 * inside the screen band: it sends one second later and removes itself. The scroll listener
	 * handles an ad that starts off screen: when it scrolls into the band, a runnable rechecks one
	 * second later and sends only if the ad is still there. Inside a ListView, the first scroll
	 * marks the ad as off screen so that the scroll path takes over.
	 */
	private void registerViewListeners(){

		// banner 在螢幕可視範圍內，一秒後發 W-ActiveView
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){

				// On the first layout where neither flag is set, this decides whether the ad
				// starts inside the band.
				if (activeViewTracking && !offScreen && !onScreen){
					checkVisibility(true);
				}

				if (activeViewTracking && !offScreen && onScreen){

					activeViewRunnable = new Runnable() {
						@Override
						public void run() {
							if (debugLog)
							{
								Log.d("ActiveViewLog", "W-ActiveView sent");
							}
							// 出現一秒後 上報  W-ActiveView
							sendTrackEvent(4, "");

						}
					};
					// The W path does not recheck visibility when the runnable fires. Clearing the
					// flag right away stops both listeners from posting again.
					viewHandler.postDelayed(activeViewRunnable, 1000);
					activeViewTracking = false;
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		// 判斷 banner 是否在螢幕上以及是否要發 S-ActiveView
		getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				// 判斷  adView 是否在 listView 上
				if (getParent() instanceof ListView && !offScreen)
				{
					offScreen = true;
					onScreen = false;
				}
				else if (activeViewTracking && offScreen && !onScreen)
				{
					checkVisibility(true);

					// offScreen stays true here because checkVisibility never clears it, so
					// onScreen alone shows that the ad has scrolled into the band.
					if (activeViewTracking && offScreen && onScreen) { // 螢幕有滑動

						activeViewRunnable = new Runnable(){
							@Override
							public void run() {

								// Rechecks after the one-second delay; if the ad has left the
								// band, onScreen goes false and a later scroll can post a new
								// check.
								checkVisibility(true);
								if(onScreen) {
									fullyVisible = true;


									if (activeViewTracking && offScreen && onScreen && fullyVisible) {
										if (debugLog)
										{
											Log.d("ActiveViewLog", "S-ActiveView sent");
										}
										// 滑動一秒後 上報 S-ActiveView 然後停止監聽事件
										sendTrackEvent(4, "");
										activeViewTracking = false;
									}
								}
							}};
						viewHandler.postDelayed(activeViewRunnable, 1000);
					}
				}

				// Once the event has been sent by either path, the scroll listener unregisters
				// itself.
				if(!activeViewTracking){
					getViewTreeObserver().removeOnScrollChangedListener(this);
				}



			}
		});
	}



	/**
	 * Maps an event code to a URL and sends it. 1 appends "&d=2" to the given impression URL; 2
	 * and 3 build view and click receiver URLs with a fixed "0,0" location; 4 is active view; 5
	 * appends zone, ad id, advertising id, SDK and extra parameters to an error URL; 6 uses the
	 * SHA-256 of adId as the host prefix. Other codes send url unchanged. A NullPointerException,
	 * for example from a null result, is swallowed, and nothing is sent.
	 */
	private void sendTrackEvent(int eventState , String url) {
		String feebackURL = url;
		DeviceInfo deviceInfo = new DeviceInfo();
		String os = Build.VERSION.RELEASE;
		String brand =  Build.BRAND;
		try {
			if (eventState == 1) { // 曝光事件

				feebackURL = url+"&d=2";

			} else if (eventState == 2) {  // view  event
				feebackURL = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", result.item.trackingParam.replace(":", ","), adId, "0,0", brand, os, deviceInfo.getNetworkType(getContext()), deviceInfo.collectDeviceInfo(getContext()).carrierParam);

			} else if (eventState == 3) {// click
				feebackURL = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", result.item.trackingParam.replace(":", ","), adId, "0,0", brand, os, deviceInfo.getNetworkType(getContext()), deviceInfo.collectDeviceInfo(getContext()).carrierParam);
			}
			else if (eventState == 4) { //  W - ActiveView 、 S - ActiveView
				feebackURL = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", result.item.trackingParam);
			} else if (eventState == 5) { // Error Track 上報

				feebackURL = url + "&z=" + zoneId + "&anid=" + adId + "&"+ deviceInfo.collectDeviceInfo(getContext()).advertisingIdParam +"&sdk=3.11.0&"+deviceInfo.collectDeviceInfo(getContext()).extraParams;

			} else if (eventState == 6) { // ssp.hinet.net Image Tracking

				feebackURL = MessageFormat.format("https://{0}.t.ssp.hinet.net/dot?bd={1}&t={2}", AdManage.hashSha256(adId), adId, "YOUR_SSP_TAG_ID");
			}

			sendFeedbackUrl(feebackURL);
		}
		catch (NullPointerException e)	{
		}
		if (debugLog)
		{
			Log.d("AdSdk","FeebackTrack_Type("+eventState +")");
		}

	}

	/**
	 * Logs the call through the imported Logger and ignores a null intent. Exceptions from
	 * startActivity reach the caller, and each caller in this class catches them.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * The tracking calls come after startActivitySafely, so click tracking runs only when the
	 * viewer actually launched. The order is receiver click event, DMP click, third-party click
	 * URLs, then the listener. On any exception none of these run, and an exception log is
	 * uploaded instead.
	 */
	private void openClickUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivitySafely(getContext(), intent);
			sendTrackEvent(3, "");
			sendDmpTrack(2);
			fireClickUrls();
			if (listener != null) {
				listener.OnAdViewClickToAd();
			}
		} catch (ActivityNotFoundException e) {
			AdManage manage = new AdManage();
			if (String.valueOf(zoneId).length() < 1)
			{
				zoneId = 0;
			}
			if ( adId.length() < 1 )
			{
				adId = "0";
			}
			String device = DeviceInfo.getDeviceName();
			if (device == null || device.length()<0)
			{
				device = "No Data";
			}
			String os = Build.VERSION.RELEASE;
			if (os == null || os.length() < 0)
			{
				os = "No Data";
			}

			String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId, result.item.trackingParam, "3.11.0", device, os);

			CharArrayWriter trace = new CharArrayWriter();
			PrintWriter p = new PrintWriter(trace);
			e.printStackTrace(p);
			p.close();

			String errorMsg = String.format("%s\n%s", lineOne, trace.toString());

			manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "ActivityNotFoundException");
		} catch (Exception e) {
			AdManage manage = new AdManage();
			if (String.valueOf(zoneId).length() < 1)
			{
				zoneId = 0;
			}
			if ( adId.length() < 1 )
			{
				adId = "0";
			}
			String device = DeviceInfo.getDeviceName();
			if (device == null || device.length()<0)
			{
				device = "No Data";
			}
			String os = Build.VERSION.RELEASE;
			if (os == null || os.length() < 0)
			{
				os = "No Data";
			}

			String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId, result.item.trackingParam, "3.11.0", device, os);

			CharArrayWriter trace = new CharArrayWriter();
			PrintWriter p = new PrintWriter(trace);
			e.printStackTrace(p);
			p.close();

			String errorMsg = String.format("%s\n%s", lineOne, trace.toString());

			manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "Exception");
		}
	}

	/**
	 * Zero keeps the default of no refresh; any other value schedules the repeating reload.
	 */
	private void setRefreshTime(int MS){
		if (MS == 0) {
			return;
		}
		this.refreshIntervalMs = MS;

		scheduleRefresh();
	}

	/**
	 * Places the native parts as fractions of the pixel width and height for the unscaled sizes
	 * 300x250, 300x100 and 320x100; other sizes get only the background, the click overlay and the
	 * info icon. For 300x250 at density 1: thumbnail 270x151 at (15,7), title 270x18 at top 158,
	 * body 270x50 at top 176.
	 */
	private void layoutNativeAd(int width, int height, View thumbnail, View title, View body, View advertiser,
								View callToAction) {
		RelativeLayout.LayoutParams params = new LayoutParams(width, height);
		RelativeLayout InfoView = new RelativeLayout(getContext());
		InfoView.setBackgroundColor(Color.parseColor("#ffffff"));
		View info = InfoView;
		addView(info, params);

		LayoutParams param;

		if (adWidth == 300 && adHeight == 250)
		{
			//圖照片

			param = new LayoutParams((int) (width * 0.9), (int) (0.9 * width * 9 / 16));
			param.setMargins((width - ((int) (width * 0.9))) / 2, (int) (height * 0.03), (width - ((int) (width * 0.9))) / 2, 0);
			addView(thumbnail, param);


			//文字
			LayoutParams tp = new LayoutParams((int) (width * 0.9), (int) (((height - (int) (height * 0.03)) - (int) (0.9 * width * 9 / 16)) * 0.2));
			tp.setMargins((width - ((int) (width * 0.9))) / 2, (int) (height * 0.03) + (int) (0.9 * width * 9 / 16), (width - ((int) (width * 0.9))) / 2, 0);
			addView(title, tp);


			//文字

			LayoutParams bp = new LayoutParams((int) (width * 0.9), (int) ((((height - (int) (height * 0.03)) - (int) (0.9 * width * 9 / 16)) * 0.55)));
			bp.setMargins((width - ((int) (width * 0.9))) / 2, (int) (height * 0.03) + (int) (0.9 * width * 9 / 16) + (int) (((height - (int) (height * 0.03)) - (int) (0.9 * width * 9 / 16)) * 0.2), (width - ((int) (width * 0.9))) / 2, 0);
			addView(body, bp);


			//文字
			LayoutParams bp1 = new LayoutParams((int) (width * 0.9 * 0.25), (int) ((((height - (int) (height * 0.03)) - (int) (0.9 * width * 9 / 16)) * 0.15)));
			bp1.setMargins((width - ((int) (width * 0.9))) / 2, height - (int) (width * 0.06), 0, 0);
			addView(advertiser, bp1);

			//按鈕

			LayoutParams bp2 = new LayoutParams((int) (width * 0.9 * 0.35), (int) ((((height - (int) (height * 0.03)) - (int) (0.9 * width * 9 / 16)) * 0.37)));
			bp2.setMargins((width - ((int) (width * 0.9))) / 2 + (int) (width * 0.9 * 0.55), height - (int) (width * 0.06) - (int) (width * 0.04), 0, 0);
			addView(callToAction, bp2);

		}
		else if (adWidth == 300 && adHeight == 100)
		{
			//thumbnail 16:9

			param = new LayoutParams((int) (0.8 * height * 16 / 9),(int) (0.8 * height));
			param.setMargins((int) (width * 0.03),(height - (int) (0.8 * height))/2  , 0, 0);
			addView(thumbnail, param);


			//文字
			LayoutParams tp = new LayoutParams((int)(width - ((int) (0.8 * height * 16 / 9)) - ((int) (width * 0.03))),(int) (height * 0.5));
			tp.setMargins(((int) (width * 0.03)) + ((int) (0.8 * height * 16 / 9)), (height - (int) (0.8 * height))/2, 0, 0);
			addView(title, tp);


			//文字
			LayoutParams bp1 = new LayoutParams((int) (0.4 * ((int) (0.8 * height * 16 / 9))), (int) (height * 0.15));
			bp1.setMargins(((int) (width * 0.03)) + ((int) (0.8 * height * 16 / 9)) + ((int) (0.05 * ((int) (0.8 * height * 16 / 9)))), (int) (0.8 * height), 0, 0);
			addView(advertiser, bp1);

		}
		else if (adWidth == 320 && adHeight == 100)
		{
			//thumbnail 16:9

			param = new LayoutParams((int) (0.85 * height * 16 / 9),(int) (0.85 * height));
			param.setMargins((int) (width * 0.03),(height - (int) (0.85 * height))/2  , 0, (height - (int) (0.85 * height))/2);
			addView(thumbnail, param);


			//文字
			LayoutParams tp = new LayoutParams((int)(width - ((int) (0.85 * height * 16 / 9)) - ((int) (width * 0.03))),(int) (height * 0.5));
			tp.setMargins(((int) (width * 0.03)) + ((int) (0.85 * height * 16 / 9)), (height - (int) (0.85 * height))/2, 0, 0);
			addView(title, tp);


			//文字
			LayoutParams bp1 = new LayoutParams((int) (0.6 * ((int) (0.85 * height * 16 / 9))), (int) (height * 0.15));
			bp1.setMargins(((int) (width * 0.03)) + ((int) (0.85 * height * 16 / 9)) + ((int) (0.05 * ((int) (0.85 * height * 16 / 9)))), (int) (0.85 * height) - (height - (int) (0.85 * height))/2, 0, 0);
			addView(advertiser, bp1);

		}

		//   click event
		LayoutParams infoLayout = new LayoutParams(width, height);
		View  view = new View(getContext());
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (result.item.clickAction != null)
				{
					if(result.item.clickAction.equals("2"))	{	// 導底頁
						openClickUrl(result.item.clickUrl);
					}
				}

			}
		});
		infoLayout.setMargins(0, 0, 0, 0);
		addView(view, infoLayout);

		//info icon
		LayoutParams infoLayout1 = new LayoutParams((int)((float)width*0.06), (int) ((float)width*0.06));
		View  infoView = createInfoButton(result.item, info);
		infoLayout1.setMargins((width - (int) ((float)width*0.06)) ,(height - (int) ((float)width*0.06) ),0,0);
		addView(infoView, infoLayout1);

	}

	/**
	 * Makes a second request carrying the tracking parameter. Only onThirdPartyItem does anything:
	 * it sends impressions and stores click URLs. The request goes out only when useThirdParty is
	 * "1" and thirdPartyUrl is not empty.
	 */
	private void requestThirdPartyTracking(){

		final AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
		adRequest.setZoneId(String.valueOf(zoneId));
		adRequest.setTrackingParam(result.item.trackingParam);
		adRequest.setListener(new AdManageListener(){
			@Override
			public void onResult(ResultDO result, String adId) {

			}
			@Override
			public void onMessage(String message) {

			}

			@Override
			public void onThirdPartyItem(thirdPartyItem eventURL) {
				if (eventURL != null)
				{
					sendThirdPartyUrls(eventURL);
					addClickUrls(eventURL);
				}
			}
		});

		if (result.item.useThirdParty.equals("1"))    // 是否使用第三方網址
		{
			String url = result.item.thirdPartyUrl;
			if (url.length() != 0 && url.length() >= 1)
			{
				adRequest.requestThirdPartyUrl(url, 2);
			}
		}
	}

	/**
	 * Sends every non-empty stored click URL; openClickUrl calls this after a successful launch.
	 */
	private void fireClickUrls(){
		if(clickUrls!=null ||clickUrls.size()>0){
			for(int i=0;i<clickUrls.size();i++){
				if(((String)clickUrls.get(i)).length()!=0&&((String)clickUrls.get(i)).length()>=1){
					sendFeedbackUrl(((String)clickUrls.get(i)));
				}
			}
		}
	}
	/**
	 * Video goes in the top 68% of the height and starts at once from videoUrl. A transparent
	 * overlay over the video catches taps, and the passed view fills the lower part. For a height
	 * of 250, the video is 170 pixels tall and the lower panel is 80 pixels at top 170.
	 */
	private void layoutVideoBanner(int width, int height,View view, VideoView video)
	{
		LayoutParams params = new LayoutParams(width, height);

		RelativeLayout adBackView = new RelativeLayout(getContext());

		adBackView.setBackgroundColor(Color.parseColor("#ffffff"));

		View adBack = adBackView;
		addView(adBack, params);

		LayoutParams param;

		param = new LayoutParams(width, (int)((float)height*0.68));

		param.setMargins(0, 0, 0, 0);
		addView(video, param);

		video.setVideoURI(Uri.parse(result.item.videoUrl));
		video.start();

		videoView = new AdVideoView(getContext());

		videoView.playVideo(video,result);
		//   click event
		LayoutParams videoLayout = new LayoutParams(width, (int) ((float) height * 0.68));
		View v = new View(getContext());
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (result.item.clickAction != null) {
					if (result.item.clickAction.equals("2")) {    // 導底頁
						openClickUrl(result.item.clickUrl);
					}
				}
			}
		});
		videoLayout.setMargins(0, 0, 0, 0);
		addView(v, videoLayout);


		//Volume
		FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(100, 100);
		button.gravity = Gravity.LEFT;
		videoView.getVolumeButton().setLayoutParams(button);
		addView(videoView.getVolumeButton(), button);


		//文字
		LayoutParams param21 = new LayoutParams(width,height - (int)((float)height*0.68));
		param21.setMargins(0, (int)((float)height*0.68), 0, 0);
		addView(view, param21);

		view.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  if (result.item.clickAction != null) {
					  if (result.item.clickAction.equals("2")) {    // 導底頁
						  openClickUrl(result.item.clickUrl);
					  }
				  }

			  }
		  });


		//info icon
		LayoutParams infoLayout1 = new LayoutParams((int)((float)width*0.06), (int) ((float)width*0.06));
		View  infoView = createInfoButton(result.item, adBack);
		infoLayout1.setMargins((width - (int) ((float)width*0.06)) ,(height - (int) ((float)width*0.06) ),0,0);
		addView(infoView, infoLayout1);
	}

	/**
	 * Type 11 preloads the cover image; DownloadTask then reports success or failure, and showAd
	 * later uses that image as the lower panel.
	 */
	private void startDownloadTask(){
		 loadTask = new DownloadTask().execute(result.item.coverImageUrl);
	}
	/**
	 * Full-screen video on a black background, with the video 68% of the height and centred
	 * vertically; a height of 1000 gives a 680-pixel video with a top margin of 160. There is no
	 * lower text panel.
	 */
	private void layoutFullVideo(int width, int height, VideoView video)
	{
		LayoutParams params = new LayoutParams(width, height);

		RelativeLayout adBackView = new RelativeLayout(getContext());

		adBackView.setBackgroundColor(Color.parseColor("#000000"));

		View adBack = adBackView;
		addView(adBack, params);

		LayoutParams param;

		param = new LayoutParams(width, (int)((float)height*0.68));

		param.setMargins(0, (height-(int)((float)height*0.68))/2, 0, 0);   //  影片在中間
		addView(video, param);



		video.setVideoURI(Uri.parse(result.item.videoUrl));
		video.start();

		videoView = new AdVideoView(getContext());

		videoView.playVideo(video,result);

		//   click event
		LayoutParams videoLayout = new LayoutParams(width, (int) ((float) height * 0.68));
		View v = new View(getContext());
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (result.item.clickAction != null) {
					if (result.item.clickAction.equals("2")) {    // 導底頁
						openClickUrl(result.item.clickUrl);
					}
				}
			}
		});
		videoLayout.setMargins(0, 0, 0, 0);
		addView(v, videoLayout);


		//Volume
		FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(100, 100);
		button.gravity = Gravity.LEFT;
		videoView.getVolumeButton().setLayoutParams(button);
		addView(videoView.getVolumeButton(), button);

		//info icon
		LayoutParams infoLayout1 = new LayoutParams((int)((float)width*0.06), (int) ((float)width*0.06));
		View  infoView = createInfoButton(result.item, adBack);
		infoLayout1.setMargins((width - (int) ((float)width*0.06)) ,(height - (int) ((float)width*0.06) ),0,0);
		addView(infoView, infoLayout1);
	}


	/**
	 * A null response sends error type 1, stops refresh and reports failure. A status of "0"
	 * reports failure. Otherwise the size is settled and preloading is chosen by type code. Types
	 * 3 and 12 need no preload and succeed at once. GIF and type 7 URLs are only checked for HTTP
	 * 200 here; unknown types stop refresh and fail.
	 */
	private void setAd( ResultDO resultData)	{	// WebService Response
		if (resultData != null)
		{
			this.result = resultData;
			if (debugLog)
			{
				Log.d("AdSdk", AdManage.AdRequest.responseLog);
			}

			if (this.result.status.equals("0"))    // 錯誤訊息
			{
				if (listener != null) {
					listener.OnAdViewLoadFail();
				}
			}
			else
			{
				setBannerSize(result);
				switch (result.item.type)
				{
					case 1: // 圖片廣告
					{
							// A GIF is detected by a case-insensitive ".gif" substring, so
							// "BANNER.GIF" takes the status-check path; showAd repeats this test
							// to pick the same view.
							if (result.item.creative.toLowerCase().contains(".gif")){
								gifUrl = result.item.creative;
								loadTask = new httpStatusCode().execute(gifUrl);
							}else{
								loadTask = (DownloadTask) new DownloadTask().execute(result.item.creative);
							}

						break;
					}
					case 3:
					{
						if (listener != null) {
							listener.OnAdViewLoadSuccess();
						}
						break;
					}
					case 7: // 影音廣告
					{
						loadTask = new httpStatusCode().execute(result.item.creative);
						break;
					}

					case 9: // 原生廣告
					{
						if (result.item.imageUrl.toLowerCase().contains(".gif")){
							gifUrl = result.item.imageUrl;
							loadTask = new httpStatusCode().execute(gifUrl);
						}else{
							loadTask = (DownloadTask) new DownloadTask().execute(result.item.imageUrl);
						}

						break;
					}
					case 11:   // 影片廣告
					{
						audioManager = (AudioManager) getContext().getSystemService(getContext().AUDIO_SERVICE);

						startDownloadTask();

						break;
					}
					case 12:
					{
						if (listener != null) {
							listener.OnAdViewLoadSuccess();
						}
						break;
					}

					default:    //  錯誤
					{
						refreshHandler.removeCallbacks(refreshRunnable);
						if (listener != null) {
							listener.OnAdViewLoadFail();
						}
						break;
					}
				}
			}
		}
		else
		{
			sendTrackEvent(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));

			refreshHandler.removeCallbacks(refreshRunnable);
			if (listener != null) {
				listener.OnAdViewLoadFail();
			}
		}

	}




	/**
	 * Adds the creative at adWidth and adHeight times density; a 320x50 ad at density 2.625
	 * becomes 840x131 pixels. Impression tracking fires only when impressionUrl is not empty and
	 * trackingParam is set. The order is impression, view, DMP impression, image tracking, then
	 * re-arming active view and the third-party request.
	 */
	private void setBannerAd(View Banner) {

		if (Banner != null) {


			DisplayMetrics dm= new DisplayMetrics();
			WindowManager wn = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wn.getDefaultDisplay().getMetrics(dm);

			float density = dm.density;

			// This log line is written whether or not debugLog is on.
			Log.d("density",  String.valueOf(density));

			switch (result.item.type) {
				case 1: // 圖片廣告
				case 3:
				{


					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (adWidth * density),  (int) (adHeight * density));

					addView(Banner, params);

					View info = createInfoButton(result.item, Banner);
					if (info != null)
					{


						LayoutParams params1 = new LayoutParams(
								(int) ((float) adWidth * density * 0.06), (int) ((float) adWidth * density * 0.06));
						// Right and bottom alignment to the banner's id puts the icon in its
						// bottom-right corner; the icon is 6% of the pixel width.
						params1.addRule(RelativeLayout.ALIGN_RIGHT, Banner.getId());
						params1.addRule(RelativeLayout.ALIGN_BOTTOM, Banner.getId());

						addView(info, params1);

					}
					break;
				}
				case 7: // 影音廣告
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(( int ) (adWidth * density), ( int ) (adHeight * density));
					addView(Banner, params);

					//   click event

					View  infoView = new View(getContext());
					infoView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (result.item.clickAction != null)
							{
								if(result.item.clickAction.equals("2"))	{	// 導底頁
									openClickUrl(result.item.clickUrl);
								}
							}

						}
					});
					params.setMargins(0, 0, 0, 0);
					addView(infoView, params);

					View info = createInfoButton(result.item, Banner);
					if (info != null)
					{

						LayoutParams params1 = new LayoutParams(
								(int) ((float) adWidth * density * 0.06), (int) ((float) adWidth * density * 0.06));

						params1.addRule(RelativeLayout.ALIGN_RIGHT, Banner.getId());
						params1.addRule(RelativeLayout.ALIGN_BOTTOM, Banner.getId());

						addView(info, params1);
					}


					break;
				}
				case 9: // 原生廣告
				{


					//text
					TextView title = new TextView(getContext());

					title.setText(result.item.title);
					// The title is limited to three lines, and longer text ends with an ellipsis.
					title.setLines(3);
					title.setEllipsize(TextUtils.TruncateAt.END);
					title.setTextSize(15);
					title.setTextColor(Color.parseColor("#000000"));

					title.getPaint().setFakeBoldText(true);

					//text
					TextView body = new TextView(getContext());

					body.setText(result.item.body);
					body.setTextSize(12);
					body.setLines(3);
					body.setEllipsize(TextUtils.TruncateAt.END);
					body.setTextColor(Color.parseColor("#000000"));

					//text
					TextView advertiser = new TextView(getContext());
					// The advertiser name is shown after a fixed sponsorship label.
					advertiser.setText("贊助"+result.item.advertiser);
					advertiser.setTextSize(11);


					Button callToAction = new Button(getContext());
					callToAction.setText(result.item.callToAction);
					callToAction.setTextSize(12);
					callToAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (result.item.clickAction != null)
							{
								if(result.item.clickAction.equals("2"))	{	// 導底頁
									openClickUrl(result.item.clickUrl);
								}
							}

						}
					});


					// Pixel sizes are passed in, while the size checks inside layoutNativeAd
					// compare the unscaled adWidth and adHeight.
					layoutNativeAd((int) (adWidth * density), (int) (adHeight * density), Banner, title, body, advertiser, callToAction);

					break;
				}
				case 11: // 影片廣告
				{
					VideoView videoView3 = new VideoView(getContext());
					// The downloaded cover image passed as Banner becomes the lower panel, below a
					// new VideoView.
					layoutVideoBanner((int) (adWidth * density), (int) (adHeight * density), Banner, videoView3);
					break;
				}
				case 12: // 全屏影片廣告
				{

					VideoView videoView3 = new VideoView(getContext());
					// The Banner view is not used for this type; layoutFullVideo works only with
					// its own VideoView.
					layoutFullVideo((int) (adWidth * density), (int) (adHeight * density), videoView3);
					break;
				}


			}



			this.setBackgroundColor(Color.parseColor("#ffffffff"));
			invalidate();

			// 設定 Track Event
			if (!result.item.impressionUrl.equals("")  && result.item.trackingParam != null)
			{
				// Banner 曝光事件
				sendTrackEvent(1, result.item.impressionUrl);

				sendTrackEvent(2, "");
				sendDmpTrack(1);
				sendTrackEvent(6, "");

				resetActiveState();
				registerViewListeners();

				requestThirdPartyTracking();
			}

		}

	}


	/**
	 * Applies only when the caller passed a 0x0 size and the response has a non-empty size code.
	 * Codes "97" and "99" reuse the sizes of "1" and "42"; unlisted codes leave the current size
	 * unchanged.
	 */
	private void setBannerSize(ResultDO resultData)
	{
		if (resultData.item.sizeCode != null && !(resultData.item.sizeCode.equals("")))
		{
			if (minWidth == 0 && minHeight == 0)    //  未指定尺寸時依版位代碼設定
			{
				Map<String, AdSize> adSizeTypes = new HashMap();
				adSizeTypes.put("1", AdSize.SIZE_CODE_1);
				adSizeTypes.put("2", AdSize.SIZE_CODE_2);
				adSizeTypes.put("3", AdSize.SIZE_CODE_3);
				adSizeTypes.put("5", AdSize.SIZE_CODE_5);
				adSizeTypes.put("18", AdSize.SIZE_CODE_18);
				adSizeTypes.put("42", AdSize.SIZE_CODE_42);
				adSizeTypes.put("97", AdSize.SIZE_CODE_1);
				adSizeTypes.put("99", AdSize.SIZE_CODE_42);
				final AdSize adSize = adSizeTypes.get(resultData.item.sizeCode);
				if (adSize != null)
				{
					adWidth = adSize.getWidth();
					adHeight = adSize.getHeight();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}


	/**
	 * After normal measuring, keeps the width taken from the parent's measure spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	}

	private void applyBitmap(ImageView imageview, Bitmap bitmap) {
		imageview.setImageBitmap(bitmap);
	}

	/**
	 * Checks a creative URL with a single connection and returns its HTTP status. A null or empty
	 * URL gives 0, and an exception uploads a log and gives -1. Only 200 counts as success: a 404,
	 * 0 or -1 stops refresh and reports failure.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute(){}

		@Override
		protected Integer doInBackground(String... params) {

			HttpURLConnection httpURLConnection = null;

			try {
				if (params[0] == null || params[0].length()<1)
				{
					return 0;
				}
				String url = params[0];
				httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
				httpURLConnection.setDoInput(true);
				httpURLConnection.connect();
				// Returning from inside try still runs finally, so the connection is disconnected.
				return httpURLConnection.getResponseCode();
			}
			catch (IOException e)   {
				AdManage manage = new AdManage();
				if (String.valueOf(zoneId).length() < 1)
				{
					zoneId = 0;
				}
				if ( adId.length() < 1 )
				{
					adId = "0";
				}
				String device = DeviceInfo.getDeviceName();
				if (device == null || device.length()<0)
				{
					device = "No Data";
				}
				String os = Build.VERSION.RELEASE;
				if (os == null || os.length() < 0)
				{
					os = "No Data";
				}

				String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId,result.item.trackingParam,"3.11.0",device,os);

				CharArrayWriter trace = new CharArrayWriter();
				PrintWriter p = new PrintWriter(trace);
				e.printStackTrace(p);
				p.close();

				String errorMsg = String.format("%s\n%s",lineOne,trace.toString());


				manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "IOException");
			}
			catch (Exception e) {
				AdManage manage = new AdManage();

				if (String.valueOf(zoneId).length() < 1)
				{
					zoneId = 0;
				}
				if ( adId.length() < 1 )
				{
					adId = "0";
				}
				String device = DeviceInfo.getDeviceName();
				if (device == null || device.length()<0)
				{
					device = "No Data";
				}
				String os = Build.VERSION.RELEASE;
				if (os == null || os.length() < 0)
				{
					os = "No Data";
				}

				String tmp = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId,result.item.trackingParam,"3.11.0",device,os);
				CharArrayWriter trace = new CharArrayWriter();
				PrintWriter p = new PrintWriter(trace);
				e.printStackTrace(p);
				p.close();
				String errorMsg = String.format("%s\n%s",tmp,trace.toString());
				manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "Exception");

			}finally {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

			return -1;
		}



		@Override
		protected void onPostExecute(Integer result) {

			if (result == 200){
				if (listener != null) {
					listener.OnAdViewLoadSuccess();
				}
			} else {

				refreshHandler.removeCallbacks(refreshRunnable);
				if (listener != null) {
					listener.OnAdViewLoadFail();
				}
			}
		}

	}

	/**
	 * Downloads each URL in order and keeps the decoded bitmaps. A non-200 response records
	 * errorUrl and moves on to the next URL. A null or empty URL, or an exception, records
	 * errorUrl and returns the bitmaps gathered so far. errorUrl holds the most recent error for
	 * onPostExecute to send.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

		String errorUrl;

		protected void onPreExecute(){

		}
		@Override
		protected List doInBackground(String... params) {
			List<Bitmap> bitmaps1 = new ArrayList<Bitmap>();
			HttpURLConnection connection = null;
			int count = params.length;

			for(int a = 0 ; a<count; a++) {
				try {
					if (params[a] != null && params[a].length() >= 1) {
						connection = (HttpURLConnection) new URL(params[a]).openConnection();
						connection.setDoInput(true);
						connection.connect();

						if (connection.getResponseCode() == 200) {
							Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
							// decodeStream returns null for data it cannot decode, and that null
							// is still added, so the list can have entries without images.
							bitmaps1.add(bitmap);
						} else {
							errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", result.item.trackingParam.replace(":", ","), "2");
						}

					} else {

						errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", result.item.trackingParam.replace(":", ","), "2");
						return bitmaps1;
					}
				} catch (IOException e) {

					errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", result.item.trackingParam.replace(":", ","), "2");

					AdManage manage = new AdManage();
					if (String.valueOf(zoneId).length() < 1)
					{
						zoneId = 0;
					}
					if ( adId.length() < 1 )
					{
						adId = "0";
					}
					String device = DeviceInfo.getDeviceName();
					if (device == null || device.length()<0)
					{
						device = "No Data";
					}
					String os = Build.VERSION.RELEASE;
					if (os == null || os.length() < 0)
					{
						os = "No Data";
					}

					String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId,result.item.trackingParam,"3.11.0",device,os);

					CharArrayWriter trace = new CharArrayWriter();
					PrintWriter p = new PrintWriter(trace);
					e.printStackTrace(p);
					p.close();

					String errorMsg = String.format("%s\n%s",lineOne,trace.toString());


					manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "IOException");
					return bitmaps1;
				} catch (Exception e) {

					errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", result.item.trackingParam.replace(":", ","), "2");

					AdManage manage = new AdManage();

					if (String.valueOf(zoneId).length() < 1)
					{
						zoneId = 0;
					}
					if ( adId.length() < 1 )
					{
						adId = "0";
					}
					String device = DeviceInfo.getDeviceName();
					if (device == null || device.length()<0)
					{
						device = "No Data";
					}
					String os = Build.VERSION.RELEASE;
					if (os == null || os.length() < 0)
					{
						os = "No Data";
					}

					String lineOne = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", adId,result.item.trackingParam,"3.11.0",device,os);

					CharArrayWriter trace = new CharArrayWriter();
					PrintWriter p = new PrintWriter(trace);
					e.printStackTrace(p);
					p.close();

					String errorMsg = String.format("%s\n%s",lineOne,trace.toString());


					manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "Exception");
					return bitmaps1;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			return bitmaps1;
		}

		@Override
		protected void onPostExecute(List listOfBitmaps) {

			try {
				// Success needs a non-null first bitmap, since showAd displays bitmaps.get(0).
				// Failure sends the recorded error URL, stops refresh and notifies the listener.
				if ((listOfBitmaps != null) && (listOfBitmaps.size() >= 1) && listOfBitmaps.get(0) != null && !("").equals(listOfBitmaps.get(0))) {
					bitmaps = listOfBitmaps;

					if (listener != null) {
						listener.OnAdViewLoadSuccess();
					}

				} else {
					sendTrackEvent(5, errorUrl);
					refreshHandler.removeCallbacks(refreshRunnable);
					if (listener != null) {
						listener.OnAdViewLoadFail();
					}
				}

			}catch (NullPointerException e)
			{
				AdManage manage = new AdManage();

				CharArrayWriter trace = new CharArrayWriter();
				PrintWriter p = new PrintWriter(trace);
				e.printStackTrace(p);
				p.close();
				String errorMsg = String.format(trace.toString());
				manage.uploadExceptionLog(String.valueOf(zoneId), adId, errorMsg, "NullPointerException");


				// A NullPointerException here is reported as error type 7 with lineNum=3; showAd
				// uses lineNum=1 for the same error type.
				String errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "7");
				errorUrl =  errorUrl + ("&lineNum=3&exception=NullPointerException");
				sendTrackEvent( 5 , errorUrl );


			}
		}
	}


	/**
	 * Each call makes a new feedback task tagged with the current adId and zoneId; an empty URL
	 * creates the task but never runs it.
	 */
	private void sendFeedbackUrl(String adURL)
	{
		AdManage.feebackURL asyncTask1 = new AdManage.feebackURL();
		asyncTask1.setAdId(adId);
		asyncTask1.setZoneId(String.valueOf(zoneId));
		if (adURL.length()!=0 && adURL.length()>=1){

			asyncTask1.execute(adURL);
		}

	}

	/**
	 * Appends device group "TAB" or "PHN" by screen size, then a device id. A non-null adId is
	 * sent with uoo=0; a null one falls back to ANDROID_ID with uoo=1. The timestamp is in
	 * seconds. The result looks like
	 * "&c7=osgrp,ANDROID&c8=devgrp,PHN&c9=devid,0&c10=plt,MBL&c12=apv,3.11.0&c14=osver,…&uoo=0&r=…".
	 */
	private String buildAudienceParams(){

		String c8 = "&c8=devgrp,";
		Boolean a =  AdManage.isLargeScreen(getContext());
		if (a)
		{
			c8 = c8 + "TAB";
		}
		else
		{
			c8 = c8 + "PHN";
		}
		String androidId = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String c9, uoo ;
		if (adId == null)
		{
			c9 = "&c9=devid,"+androidId;
			uoo = "&uoo=1";
		}
		else
		{
			c9 = "&c9=devid,"+adId;
			uoo = "&uoo=0";
		}



		Long now = (System.currentTimeMillis()/1000);
		String r  = "&r="+now.toString();
		String f = String.format("%s%s%s%s%s%s%s%s","&c7=osgrp,ANDROID",c8,c9,"&c10=plt,MBL","&c12=apv,3.11.0","&c14=osver,"+Build.VERSION.RELEASE,uoo,r);
		return f;
	}


	/**
	 * The listener receives load success, load failure and click callbacks; each call site checks
	 * it for null.
	 */
	public void setOnAdViewLoaded(AdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes all views, the pending refresh and the most recently posted active-view runnable.
	 */
	public void destroyAd(){
		removeAllViews();
		refreshHandler.removeCallbacks(refreshRunnable);
		viewHandler.removeCallbacks(activeViewRunnable);
	}

	/**
	 * Call after a load succeeds; it builds the view from the preloaded data. Types 1 and 9 choose
	 * GIF or bitmap with the same ".gif" test as setAd. Types 3 and 7 become WebViews. Type 11
	 * shows the cover bitmap. For type 12 the VideoView only needs to be non-null. An unknown type
	 * leaves bannerView null, and setBannerAd then does nothing. A NullPointerException, for
	 * example when nothing was loaded, sends error type 7 with lineNum=1.
	 */
	public void showAd(){
		try{
			View bannerView = null;
			switch (result.item.type){
				case 1:{
					if(result.item.creative.toLowerCase().contains(".gif")){
						bannerView = createGifView(gifUrl);
					}else{
						bannerView = createBitmapView((Bitmap) bitmaps.get(0));
					}
					break;
				}
				case 3:
				case 7:{
					bannerView = createWebView(result.item);
					break;
				}
				case 9:{
					if (result.item.imageUrl.toLowerCase().contains(".gif")){
						bannerView = createGifView(gifUrl);
					}else{
						bannerView = createBitmapView((Bitmap) bitmaps.get(0));
					}
					break;
				}

				case 11:{ //video
					bannerView = createBitmapView((Bitmap) bitmaps.get(0));
					break;
				}

				case 12:{
					bannerView = new VideoView(getContext()); //video
					break;
				}
				default:{
					break;
				}
			}
			setBannerAd(bannerView);
		}catch (NullPointerException e){
			String errorUrl  = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "7");
			errorUrl += ("&lineNum=1&exception=NullPointerException");
			sendTrackEvent(5, errorUrl);
		}

	}

}
