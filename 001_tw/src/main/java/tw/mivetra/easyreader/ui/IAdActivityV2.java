/*
 * Preloads an ad through IAdUtils and shows it only when the reading counters kept in PrefsUtils
 * allow it. loadAd creates loadingAd with an IadListener and starts a five-minute expiry timer.
 * The listener callbacks retry, replace or complete that ad. updateAdState runs once per book
 * read, decides whether to show the loaded ad, and moves it into shownAd. timerHandler carries the
 * delayed message that calls loadAd plus the expiry runnable, while mainHandler carries the
 * 60-second retry and the 2.5-second dismiss polling. The dismissed flag is shared with the Otto
 * subscriber and decides when the ad-screen prompt is refreshed.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.databinding.ViewDataBinding;

import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.AdInterface;
import tw.mivetra.easyreader.IAdUtils;
import tw.mivetra.easyreader.MyIAdListener;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.models.event.IadEvent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public abstract class IAdActivityV2 <T extends ViewDataBinding> extends BillingActivityV2<T> implements OnIAdListener, AdInterface {

	private static final String TAG = IAdActivityV2.class.getSimpleName();
	protected static final Logger LOG = LoggerFactory.getLogger(TAG);

	/**
	 * Static, so every instance of every subclass shares it; it makes loadAd's check-then-set of
	 * loading atomic across them.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Created on the first loadAd and reused for every later load.
	 */
	private IadListener adListener;

	/**
	 * Ad that is loading, or loaded but not yet shown; it is handed to shownAd when shown.
	 */
	private IAdUtils loadingAd = null;

	/**
	 * Ad after show(); released on the next updateAdState, on retry, on expiry or in onDestroy.
	 */
	private IAdUtils shownAd = null;

	/**
	 * Opaque value kept only for getHolder/setHolder; this class never reads it itself.
	 */
	private Object adTag = null;

	// 讀取廣告中,標記成true
	private boolean loading = false;

	// 一旦在顯示了,標記成false
	private boolean dismissed = true;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final IadEventSubscriber eventSubscriber = new IadEventSubscriber();

	// 讀書次數達到此值時顯示廣告
	private int maxShows = 4;

	/**
	 * Built without a Looper, so it uses the looper of the thread creating the activity; every
	 * message it receives, whatever its what, ends in loadAd.
	 */
	private final Handler timerHandler = new Handler( message -> handleWelcomeMessage(message) );

	// check whether to show ad
	protected boolean isAdDisabled() {
		// Subclass hook; it blocks loadAd only when the bookshelf ad style is also the default.
		return false;
	}

	/**
	 * Milliseconds between scheduleTimeout(false) and the loadAd it triggers.
	 */
	protected int getRetryDelay() {
		return 1500;
	}

	/**
	 * Clears the listener before destroy so no further callbacks reach IadListener for this ad.
	 */
	private void releaseLoadingAd() {
		if ( loadingAd != null ) {
			loadingAd.setListener(null);
			loadingAd.destroy();
		}

		loadingAd = null;
	}

	private void releaseShownAd() {
		if ( shownAd != null ) {
			shownAd.setListener(null);
			shownAd.destroy();
		}

		shownAd = null;
	}

	private int getMaxShows() {
		return maxShows;
	}

	private class IadListener extends MyIAdListener {

		IadListener(Activity owner) {
			super(owner);
		}

		/**
		 * Called from onAdFailed. ret is true when no ad is pending or the failed ad reports
		 * hasFallback; the failed ad is released either way. When ret is false, loading is retried
		 * in 60 seconds. When ret is true, a replacement created with false is loaded right away.
		 */
		private void onAdReceived() {
			boolean ret;

			// be careful of NPE
			if ( loadingAd == null ) {
				ret = true;
			} else {
				ret = loadingAd.hasFallback();
				releaseLoadingAd();
			}

			if ( !ret ) {
				Log.d(TAG, "iad receive failed.");

				cancelExpiryTimer();

				mainHandler.removeCallbacks(retryLoad);
				mainHandler.postDelayed(retryLoad, 60000);
				return;
			}

			// Purchasers get no replacement, and no expiry timer is left running.
			if ( hasPurchase() ) {
				cancelExpiryTimer();
				return;
			}

			try {
				Activity context = getActivity();
				if (context != null) {
					if ( !ToolUtils.isNetworkAvailable(context) )
						return;

					loadingAd = IAdUtils.create(context, false);
					// A replacement that itself reports hasFallback is dropped unloaded, and
					// loading stays false.
					if ( loadingAd.hasFallback() ) {
						loadingAd.destroy();
						loadingAd = null;
						return;
					}

					loadingAd.setListener(IadListener.this);
					loadingAd.load(context);

					// Blocks loadAd's guard while this replacement loads.
					loading = true;

					// start a timer, if timeout, new a ad again
					startExpiryTimer();
				}
			} catch ( Exception ex ) {}
		}

		@Override
		public void onAdFailed() {
			loading = false;
			onAdReceived();
		}

		@Override
		public void onAdDismissed() {

			// The subscriber reads true as dismissed.
			BusHelper.getInstance().post(new IadEvent(true));

			dismissed = true;

			cancelDismissCheck();

			showPromptIfAllowed();

			// Keeps an unshown preloaded ad; otherwise it queues a new load 1.5 seconds later.
			if ( loadingAd == null || loadingAd.isShown() ) {
				scheduleTimeout(false);
			}
		}

		@Override
		public void onAdDisplayed() {
			BusHelper.getInstance().post(new IadEvent(false));
		}

		@Override
		public void onAdClosed() {
			// The ad finished its cycle, so the expiry and loading flags are cleared before
			// complete().
			cancelExpiryTimer();

			loading = false;

			if ( loadingAd == null )
				return;

			loadingAd.complete();
		}
	}

	private void cancelDismissCheck() {
		mainHandler.removeCallbacks(dismissCheck);
	}

	/**
	 * Always removes the pending message 0; true only cancels, false reschedules it after
	 * getRetryDelay().
	 */
	private void scheduleTimeout(boolean tryAgain) {
		timerHandler.removeMessages(0);

		if ( tryAgain ) {
			return;
		}

		timerHandler.sendEmptyMessageDelayed(0, getRetryDelay());
	}

	/**
	 * Replaces any pending check and re-posts it in 2.5 seconds, but only while the ad screen is
	 * active.
	 */
	private void scheduleDismissCheck() {
		cancelDismissCheck();

		if ( !NovelApp.isAdScreenActive(false) ) {
			return;
		}

		mainHandler.postDelayed(dismissCheck, 2500);
	}

	private void setMaxShows(int val) {
		maxShows = val;
	}

	/**
	 * 300000 ms, so an ad not closed within five minutes triggers onLoadExpired.
	 */
	private void startExpiryTimer() {
		cancelExpiryTimer();
		timerHandler.postDelayed(expiryCheck, 300000);
	}

	private void cancelExpiryTimer() {
		timerHandler.removeCallbacks(expiryCheck);
	}

	private void showPromptIfAllowed() {
		if ( NovelApp.isAdScreenActive(true) && NovelApp.isAdScreenEnabled() ) {
			ToolUtils.updateAdScreen(this, false);
		}
	}

	/**
	 * Polls every 2.5 seconds while dismissed is false; once it is true, refreshes the prompt and
	 * stops.
	 */
	private void checkDismissed() {
		if ( isFinishing() ) { // return if finish
			return;
		}

		LOG.debug("{} - runnable check dismissed: {}.", getClass().getSimpleName(), dismissed);

		if ( !dismissed ) {
			scheduleDismissCheck();
		} else {
			showPromptIfAllowed();
		}
	}

	private final Runnable dismissCheck = this::checkDismissed;

	/**
	 * Runs 60 seconds after a failure without fallback: drops both ads and queues loadAd through
	 * the timer.
	 */
	private void retryLoadAd() {
		try {
			releaseShownAd();

			releaseLoadingAd();

			scheduleTimeout(false);
		} catch ( Exception e ) {
		}
	}

	private final Runnable retryLoad = this::retryLoadAd;

	/**
	 * Clears loading so that loadAd's guard passes and a fresh load starts immediately, not after
	 * the retry delay.
	 */
	private void onLoadExpired() {
		try {
			LOG.warn("Load expired. try again");

			releaseShownAd();

			scheduleTimeout(true);

			releaseLoadingAd();

			loading = false;
			loadAd();
		} catch ( Exception e ) {
		}
	}

	// The expiry timer
	private final Runnable expiryCheck = this::onLoadExpired;

	/**
	 * Load an ad, but not show it. it will be shown by updateAdState()
	 */
	public void loadAd() {
		// Checked outside the lock because it reads no shared state.
		if ( isAdDisabled() && PrefsUtils.isBookshelfAdStyleDefault(this) ) {
			return;
		}

		synchronized (LOCK) {

			if ( hasPurchase() || PrefsUtils.isDisabled(this) ) {
				return;
			}

			if ( !ToolUtils.isNetworkAvailable(this) ) {
				return;
			}

			// Allows one load in flight; loading is cleared by onAdFailed, onAdClosed, expiry,
			// onDestroy or updateAdState's disabled path.
			if ( loading ) { // 已經在讀取中,不再讀取
				return;
			}

			loading = true;
			if ( adListener == null )
				adListener = new IadListener(this);

			// Passes true here, whereas the replacement in IadListener passes false.
			loadingAd = IAdUtils.create(this, true);
			loadingAd.setListener(adListener);
			loadingAd.load(this);

			// start a timer, if timeout, new a ad again
			startExpiryTimer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		BusHelper.getInstance().register(eventSubscriber);

		// Restarts dismiss polling; onPause cancels it and unregisters the subscriber.
		scheduleDismissCheck();
	}

	@Override
	protected void onReturnedFromPause(boolean someFaseLeft) {
		super.onReturnedFromPause(someFaseLeft);

		if ( !someFaseLeft ) {
			return;
		}

		try {
			mainHandler.removeCallbacks(retryLoad);

			// Keeps a loaded, unshown ad; otherwise it replaces it with a new load in 1.5 seconds.
			if ( loadingAd == null || loadingAd.isShown() ) {
				releaseLoadingAd();
				scheduleTimeout(false);
			}
		} catch ( Exception e ) { }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The first load is queued 1.5 seconds after creation.
		scheduleTimeout(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		cancelDismissCheck();

		BusHelper.getInstance().unregister(eventSubscriber);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancels a queued load once the whole app is hidden; a load already running continues.
		if ( !NovelApp.isAppVisible() ) {
			scheduleTimeout(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the queued load message and the 60-second retry before the ads are destroyed.
		scheduleTimeout(true);

		mainHandler.removeCallbacks(retryLoad);

		if ( loadingAd != null ) {
			loadingAd.setListener(null);
			loadingAd.destroy();
		}

		loadingAd = null;
		loading = false;

		releaseShownAd();
	}

	/**
	 * 記錄讀書的次數,達到條件時顯示已讀入的廣告
	 */
	@Override
	public void updateAdState() {

		// Purchase or disabled: drops both ads and resets the counter and the last-read time, so
		// nothing is counted or shown.
		if ( hasPurchase() || PrefsUtils.isDisabled(this) ) {
			releaseLoadingAd();
			loading = false;
			PrefsUtils.setLastReadBook(this, 0L);
			PrefsUtils.resetBookNumber(this);
			dismissed = true;
			releaseShownAd();
			return;
		}

		// true when no new ad needs to be scheduled
		boolean f = false;

		// A previously shown ad is released on every counted read.
		releaseShownAd();

		// 加一,將一集視為一本書
		PrefsUtils.incrementBookNumber(this);

		try {
			long now = TimeUtils.currentTimeMillis();

			// 540000 ms; v1 and v2 only feed the log line, and the if below recomputes them.
			long ms = 9*60*1000;
			boolean v1 = PrefsUtils.getLastReadBook(this) != 0 && now - PrefsUtils.getLastReadBook(this) - ms >= 0;
			boolean v2 = PrefsUtils.getLastReadBook(this) == 0 && PrefsUtils.getBookNumber(this) > 1;

			Log.d("EasyUtils", "time: " + (v1 ? true : TimeUtils.formatTime(PrefsUtils.getLastReadBook(this)+ ms)) + ", 2nd: "
					+ v2 + ", max: " + PrefsUtils.getBookNumber(this) + "/" + getMaxShows());

			// 與上次相隔超過 9 分鐘、第二本書、或已達上限時,顯示廣告
			if ( (PrefsUtils.getLastReadBook(this) != 0 && now - PrefsUtils.getLastReadBook(this) >= 9 * 60 * 1000)
					|| (PrefsUtils.getLastReadBook(this) == 0 && PrefsUtils.getBookNumber(this) > 1)
					|| PrefsUtils.getBookNumber(this) >=  getMaxShows() ) {

				// Example: a stored time t and now = t + 570000 gives 570000 ≥ 540000. With no
				// stored time, the branch also fires once the count is above 1, or whenever the
				// count reaches maxShows. The count goes up a second time here.
				PrefsUtils.incrementBookNumber(this);

				// Only a fully loaded, unshown ad is shown; otherwise f stays false and a fresh
				// load is queued below.
				if ( loadingAd != null && loadingAd.isLoaded() && !loadingAd.isShown() ) {

					loadingAd.show();

					setMaxShows(4);

					// Resetting the count and stamping the time means the next show needs nine
					// minutes or maxShows reads.
					PrefsUtils.resetBookNumber(this);
					PrefsUtils.setLastReadBook(this, TimeUtils.currentTimeMillis());

					// 可以畫廣告版了
					dismissed = false;

					// Without an ad pass the ad screen is switched on, and NovelApp is told which
					// case applies.
					boolean haspass = ToolUtils.hasAdPass(this);

					if ( !haspass ) {
						ToolUtils.updateAdScreen(this, true);
					}

					NovelApp.setAdPass(haspass);

					// Hands the ad over; loading is not cleared here, so it stays set until
					// onAdClosed or expiry.
					shownAd = loadingAd;
					loadingAd = null;
					shownAd.onShown();

					// A ad is shown !!!
					f = true;
				}
			} else {
				// Conditions not met: the preloaded ad is kept and no new load is queued.
				f = true;
			}
		} catch ( Exception e ) {
			// On any error both ads are dropped, and f stays false so a load is queued.
			releaseShownAd();
			if ( loadingAd != null ) {
				loadingAd.setListener(null);
				loadingAd.destroy();
				loadingAd = null;
			}
		}

		if ( !f ) {
			scheduleTimeout(false);
		}

		// then reset the last read time
		if ( PrefsUtils.getBookNumber(this) > 0 && PrefsUtils.getLastReadBook(this) != 0 ) {
			// Moves the stored time to now whenever a count and a time exist, so the nine-minute
			// test measures the gap since the previous counted read.
			PrefsUtils.setLastReadBook(this, TimeUtils.currentTimeMillis());
		}
	}

	@Override
	public Object getHolder() {
		return adTag;
	}

	@Override
	public void setHolder(Object holder) {
		this.adTag = holder;
	}

	/**
	 * Registered only between onResume and onPause.
	 */
	private class IadEventSubscriber {

		@Subscribe
		public void onEvent(IadEvent event) {
			// This local shadows the field; its value comes from event.getLoaded().
			boolean dismissed = event.getLoaded();

			// Events can only change dismissed while it is false; once true, only updateAdState
			// sets it back to false.
			if ( !IAdActivityV2.this.dismissed ) {
				IAdActivityV2.this.dismissed = dismissed;
			}

			if ( IAdActivityV2.this.dismissed ) {
				cancelDismissCheck();
				showPromptIfAllowed();
			}
		}
	}

	/**
	 * Returning true tells Handler the message is consumed, so handleMessage is not called.
	 */
	private boolean handleWelcomeMessage(Message msg) {
		loadAd();
		return true;
	}

}
