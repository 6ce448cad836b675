/*
 * Decides when an ad is loaded and shown before a target Intent is handed on, for activities built
 * on the billing base. All timing runs through one Handler, and each message code keeps at most
 * one pending entry: load requests, load and loaded-ad timeouts, delayed dismiss handling, a
 * progress timeout and a cooldown-end notice. The gating state lives in preferences and is shared
 * with other screens: the time of the last show or last attempt, and a read-books counter, checked
 * against a nine-minute cooldown and a maximum count. tryShowAd is the entry point, and the
 * IadListener callbacks then drive dismiss, retry and provider switching.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.IAdUtils;
import tw.mivetra.easyreader.MyIAdListener;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.event.IAdDismissEvent;
import tw.mivetra.easyreader.ui.share.event.IAdEvent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UMPHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public abstract class IAdActivity<T extends IAdActVM, V extends ViewDataBinding> extends BillingActivity<T, V>
        implements OnIAdListener {

    private static final String TAG2 = "IAdActivity";

    /**
     * Static, so the check-and-set of adLoading in loadAd is serialized across every instance of
     * this class, not just this one.
     */
    private static final Object LOCK = new Object();

    /**
     * cooldown time in millis
     */
    private static final long COOLDOWN_TIME;
    static {
        // 90000 * 6 = 540000 ms, which is nine minutes between ads unless the read-books count
        // lets one through sooner.
        COOLDOWN_TIME = 90000L * 6;
    }

    /**
     * Handler message codes. They must stay contiguous from MSG_LOAD_AD to MSG_UPDATE_AD_ENABLED
     * because cancelAllMessages loops over that range.
     */
    private static final int MSG_LOAD_AD = 0;
    private static final int MSG_DISMISS_IAD = 1;
    private static final int MSG_AD_EXPIRED = 2;
    private static final int MSG_SHOW_PROGRESS = 3;
    private static final int MSG_LOAD_AD_EXPIRED = 4;
    private static final int MSG_LOADED_AD_EXPIRED = 5;
    private static final int MSG_UPDATE_AD_ENABLED = 6;

    private ProgressDialog progressDialog;
    /**
     * Set by loadAd and retryLoad, and cleared by onLoaded, onFailed, the load timeout and
     * onDestroy. While it is true, loadAd ignores new requests.
     */
    private boolean adLoading = false;
    /**
     * The current ad instance, or null. It is dropped through releaseAdUtils and rebuilt by
     * createAd, including when switching between the preferred and the other provider.
     */
    private IAdUtils adUtils = null;
    /**
     * Created lazily once and then reused for each new ad instance that loadAd builds.
     */
    private IadListener listener;

    private final Handler handler;

    public IAdActivity() {
        super();
        // Messages are routed to handleMessage. The Handler uses the looper of the thread that
        // constructs the activity.
        handler = new Handler(this::handleMessage);
    }

    /**
     * @return true for disabling ad
     */
    protected boolean isAdDisabled() {
        // Subclasses override this to opt out. loadAd checks it before taking the lock.
        return false;
    }

    @Override
    protected Bundle getFactoryArgs() {
        Bundle args = new Bundle();
        // Arguments handed up through the base class. Here the click-ads flag is always false.
        args.putBoolean("tw.mivetra.easyreader.args.BUNDLE_CLICK_ADS", false);
        return args;
    }

    /**
     * check whether the moment is right to show the iad
     * @return true if the cooldown has passed or the book count is reached
     */
    private boolean shouldShowAd() {
        long currentTime = TimeUtils.getCurrentTimeMillis();
        int readBooks = PrefsHelper.getInstance(this).getReadBooks();
        long lastShowAdMs = PrefsHelper.getInstance(this).getAdStartReadBook();
        // With no stored start time, the elapsed time counts as zero, so the cooldown alone never
        // passes.
        if (lastShowAdMs == 0) {
            lastShowAdMs = currentTime;
        }

        // quickly show the next ad
        long diff = (currentTime - lastShowAdMs) - COOLDOWN_TIME;
        // A load is still allowed two books before the limit. With a max of 5 and 3 books read, 3
        // + 2 = 5 is not below 5, so the load goes ahead even inside the cooldown.
        if (diff < 0 && (readBooks + 2) < getMaxShowCount()) {
            return false;
        }
        return true;
    }

    private int getMaxShowCount() {
        return PrefsHelper.getInstance(this).getAdMaxBooks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the Otto subscriber through a lifecycle observer keyed to ON_CREATE, so
        // IAdEvent posts reach BusEventListener.
        getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_CREATE, new BusEventListener()));

        // Either preloads an ad after getRetryDelay() ms, or waits for the cooldown to end.
        if (shouldShowAd()) {
            postMessage(MSG_LOAD_AD, getRetryDelay(), 0);
        } else {
            scheduleCooldownCheck();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message first, so no delayed step touches the destroyed activity.
        cancelAllMessages();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        releaseAdUtils();
        adLoading = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adUtils != null) {
            adUtils.onPause(this);
        }
        // The cooldown-end notice is not kept while paused. onResumedFromPause reschedules it.
        cancelMessage(MSG_UPDATE_AD_ENABLED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adUtils != null) {
            adUtils.onResume(this);
        }
    }

    protected int getRetryDelay() {
        return 1000;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adUtils != null) {
            adUtils.onStop(this);
        }

        // Pending loads, the reload after a failure and dismiss handling are kept across a stop,
        // unless ads are currently not allowed.
        if (!NovelApp.isAdAllowed()) {
            cancelMessage(MSG_LOAD_AD);
            cancelMessage(MSG_AD_EXPIRED);
            cancelMessage(MSG_DISMISS_IAD);
        }
    }

    @Override
    protected void onResumedFromPause() {
        super.onResumedFromPause();
        cancelMessage(MSG_AD_EXPIRED);
        cancelMessage(MSG_UPDATE_AD_ENABLED);
        // An existing instance that is neither ready nor active is left alone, and no new load is
        // requested.
        if (adUtils != null && !adUtils.getReady() && !adUtils.isActive()) {
            return;
        }
        if (shouldShowAd()) {
            postMessage(MSG_LOAD_AD, getRetryDelay(), 0);
        } else {
            scheduleCooldownCheck();
        }
    }

    private void scheduleCooldownCheck() {
        long now = TimeUtils.getCurrentTimeMillis();
        long startMs = PrefsHelper.getInstance(this).getAdStartReadBook();
        // No recorded start means there is nothing to count down from, so no notice is posted.
        if (startMs == 0) {
            return;
        }
        // Example: a start of 1,000,000 and now = 1,240,000 gives 540000 - 240000 = 300000 ms
        // until the notice. A cooldown that has already elapsed posts nothing.
        long remaining = COOLDOWN_TIME - (now - startMs);
        if (remaining > 0) {
            postMessage(MSG_UPDATE_AD_ENABLED, remaining, 0);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // The progress LiveData drives the loading dialog that tryShowAd turns on before an ad
        // displays.
        obtainViewModel().getProgressVisible().observe(this, this::updateProgress);
    }

    /**
     * Requests an ad load. preferred selects the provider passed to IAdUtils.createAd, and the
     * outcome arrives later through IadListener.onLoaded or onFailed.
     */
    public final void loadAd(boolean preferred) {
        if (isAdDisabled()) {
            return;
        }

        synchronized (LOCK) {
            // Skips when a purchase exists, consent is missing, the device is offline or a load is
            // already pending. Each of these leaves adLoading unchanged.
            if (hasPurchase(true) || !UMPHelper.getInstance(this).hasConsent()
                    || !ToolUtils.isNetworkConnected(this, false) || adLoading) {
                return;
            }

            adLoading = true;

            if (listener == null) {
                listener = new IadListener(this);
            }

            // Only a non-preferred instance is dropped, and only when the preferred provider is
            // now requested. A preferred instance is kept whatever is asked.
            if (adUtils != null && !adUtils.getPreferred( )&& adUtils.getPreferred() != preferred) {
                releaseAdUtils(); // force release the iad for switching the provider
            }

            if (adUtils == null) {
                adUtils = IAdUtils.createAd(this, preferred);
                adUtils.setListener2(listener);
            }
            // attach is called on reused instances as well as new ones.
            adUtils.attach(this);

            // give up the pending load after a while and retry
            postMessage(MSG_LOAD_AD_EXPIRED, 180000L, 0);
        }
    }

    private void cancelAllMessages() {
        for (int i = MSG_LOAD_AD; i <= MSG_UPDATE_AD_ENABLED; i++) {
            handler.removeMessages(i);
        }
    }

    private void cancelMessage(int what) {
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }

    /**
     * arg1 carries a flag read by handleMessage: for MSG_LOAD_AD, 0 means preferred; for
     * MSG_DISMISS_IAD, 1 means a retry. A zero delay sends the message immediately.
     */
    private void postMessage(int what, long delayInMillis, int arg1) {
        // there's always only one message of specific type remain in message queue
        cancelMessage(what);

        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        if (delayInMillis == 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delayInMillis);
        }
    }

    /**
     * Dispatches every message code and always returns true, so the Handler does no further
     * handling.
     */
    private boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what == MSG_DISMISS_IAD) {
            handleDismiss(msg.arg1 == 1);
        } else if (what == MSG_LOAD_AD) {
            // arg1 0 asks for the preferred provider, and any other value asks for the other one.
            boolean preferred = msg.arg1 == 0;
            loadAd(preferred);
        } else if (what == MSG_AD_EXPIRED) {
            // Posted 60 s after the non-preferred provider failed. It drops that instance and, if
            // the screen is resumed or the app visible, loads the preferred one (arg1 0) at once.
            releaseAdUtils();

            // check if is resumed state
            Lifecycle.State state = getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED) || NovelApp.isAppVisible()) {
                postMessage(MSG_LOAD_AD, 0, 0);
            }
        } else if (what == MSG_SHOW_PROGRESS) {
            // Fires 750 ms after the progress dialog appeared unless onDisplayed cancelled it.
            // This way the target is still handed on when the ad never displays.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                obtainViewModel().setProgressVisible(false);
                Intent intent = obtainViewModel().getTargetIntent();
                if (intent == null) {
                    UiUtils.showToastText(this, getString(R.string.act_iad_toast_msg_failed_to_launch_activity));
                } else {
                    BusHelper.getInstance().post(new IAdDismissEvent(intent));
                }
            }
        } else if (what == MSG_LOAD_AD_EXPIRED) {
            // When no instance is left, the default is treated as preferred, so the retry goes to
            // the other provider.
            boolean preferred = true;
            if (adUtils != null) {
                preferred = adUtils.getPreferred();
            }

            adLoading = false;
            releaseAdUtils(); // force release for switching the preferred provider

            // check if is paused
            Lifecycle.State state = getLifecycle().getCurrentState();
            if (NovelApp.isAdAllowed() && (state.isAtLeast(Lifecycle.State.RESUMED) || NovelApp.isAppVisible())) {
                AppLogger.logWarn(TAG2, "load iad expired. try again with preferred: %s", !preferred);
                // Flips the provider. A timed-out preferred load posts arg1 1 (non-preferred), and
                // a timed-out non-preferred load posts arg1 0.
                postMessage(MSG_LOAD_AD, 0, preferred ? 1 : 0);
            }
        } else if (what == MSG_LOADED_AD_EXPIRED) {
            // A loaded ad that is an hour old is replaced by a fresh preferred load, if ads are
            // allowed and the app is in view.
            releaseAdUtils();

            Lifecycle.State state = getLifecycle().getCurrentState();
            if (NovelApp.isAdAllowed() && (state.isAtLeast(Lifecycle.State.RESUMED) || NovelApp.isAppVisible())) {
                AppLogger.logWarn(TAG2, "iad expired. request new one");
                postMessage(MSG_LOAD_AD, 0, 0);
            }
        } else if (what == MSG_UPDATE_AD_ENABLED) {
            // Turns the cooldown end into an IAdEvent whose flag is true when ads are not allowed.
            // BusEventListener then cancels or requests loads.
            BusHelper.getInstance().post(new IAdEvent(!NovelApp.isAdAllowed()));
        }

        return true;
    }

    private void releaseAdUtils() {
        if (adUtils != null) {
            // Detaching the listener before destroy keeps callbacks from a destroyed instance out
            // of this activity.
            adUtils.setListener2(null);
            adUtils.destroy();
        }
        adUtils = null;
    }

    private void savePreferredProvider(boolean preferred) {
        PrefsHelper.getInstance(this).setIAdPreferred(preferred);
    }

    private void updateProgress(Boolean showProgress) {
        // Each true creates a new dialog and restarts the 750 ms timeout.
        if (showProgress) {
            showProgressDialog();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    protected final boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.act_iad_progress_dialog_msg_loading));
        progressDialog.show();

        // force dismiss after 750ms
        postMessage(MSG_SHOW_PROGRESS, 750L, 0);

    }

    /**
     * Once the activity is resumed, hands the stored target Intent on through IAdDismissEvent.
     * Between CREATED and RESUMED, it retries once after 350 ms with arg1 1, and a second failure
     * hides the progress and shows an error toast. Below CREATED, it only logs.
     */
    private void handleDismiss(boolean retried) {
        Lifecycle.State state = getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            obtainViewModel().setProgressVisible(false);
            Intent intent = obtainViewModel().getTargetIntent();
            if (intent == null) {
                UiUtils.showToastText(this, getString(R.string.act_iad_toast_msg_failed_to_launch_activity));
            } else {
                BusHelper.getInstance().post(new IAdDismissEvent(intent));
            }
        } else {
            AppLogger.logError(TAG2, "wrong state: %s, isRetry: %s", state, retried);
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                if (retried) {
                    obtainViewModel().setProgressVisible(false);
                    UiUtils.showToastText(this, getString(R.string.act_iad_toast_msg_unexpected_state));
                } else {
                    postMessage(MSG_DISMISS_IAD, 350L, 1);
                }
            }
        }
    }

    /**
     * Returns the view model's progress flag. This method sets that flag true when it starts
     * showing an ad, and the Intent is then handed on later from handleDismiss or the progress
     * timeout.
     */
    @Override
    public final boolean tryShowAd(Intent intent) {
        // A purchase or missing consent resets both counters and drops any ad instance.
        if (hasPurchase(true) || !UMPHelper.getInstance(this).hasConsent()) {
            adLoading = false;
            PrefsHelper.getInstance(this).setAdStartReadBook(0);
            PrefsHelper.getInstance(this).setReadBooks(0);

            releaseAdUtils();
            return false;
        }

        long currentTime = TimeUtils.getCurrentTimeMillis();

        int readBooks = PrefsHelper.getInstance(this).getReadBooks();
        long lastShowAdMs = PrefsHelper.getInstance(this).getAdStartReadBook(); // milliseconds
        if (lastShowAdMs == 0) {
            lastShowAdMs = currentTime;
        }

        boolean reloadAd = true;
        boolean shown = false;

        try {
            long diff = (currentTime - lastShowAdMs) - COOLDOWN_TIME;
            AppLogger.logInfo("EasyUtils", "time: " + (diff >= 0 ? true : TimeUtils.formatMonthDayTimeSeconds(lastShowAdMs + COOLDOWN_TIME)) + ", max: " + readBooks + "/" + getMaxShowCount());

            // Passes when the cooldown has elapsed or the counter has reached the max. With max 5,
            // readBooks 5 passes even one minute after the last ad.
            boolean pass = diff >= 0 || readBooks >= getMaxShowCount();
            if (pass) {
                if (adUtils != null && adUtils.isAvailable()) {
                    // Stores the instance's isLoading() value as the preferred-provider setting.
                    savePreferredProvider(adUtils.isLoading());

                    lastShowAdMs = TimeUtils.getCurrentTimeMillis();
                    PrefsHelper.getInstance(this).setAdStartReadBook(lastShowAdMs);

                    PrefsHelper.getInstance(this).setReadBooks(-1);

                    obtainViewModel().setTargetIntent(intent);

                    obtainViewModel().setProgressVisible(true);

                    // Called only after the counters, the Intent and the progress flag are in
                    // place. The listener callbacks then drive the dismiss steps.
                    adUtils.resume();

                    shown = true;
                    reloadAd = false;
                } else {
                    // No ad is ready, so the counter jumps to max. The next call then passes
                    // immediately, and reloadAd stays true so a load is requested.
                    PrefsHelper.getInstance(this).setReadBooks(getMaxShowCount());
                }
            } else {
                reloadAd = false;
            }
        } catch (Exception ex) {
            releaseAdUtils();
        }

        if (reloadAd) {
            postMessage(MSG_LOAD_AD, getRetryDelay(), 0);
        }

        // Every call that did not show an ad restamps the start time to now, which restarts the
        // nine-minute cooldown.
        if (!shown) {
            PrefsHelper.getInstance(this).setAdStartReadBook(TimeUtils.getCurrentTimeMillis());
        }

        return obtainViewModel().isProgressVisible();
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(IAdEvent event) {
            // A true flag cancels pending load and reload messages. A false flag requests an
            // immediate preferred load, unless an instance exists that is neither ready nor
            // active.
            boolean removed = (Boolean)event.getUserObj();
            if (removed) {
                cancelMessage(MSG_LOAD_AD);
                cancelMessage(MSG_AD_EXPIRED);
            } else {
                if (adUtils != null && !adUtils.getReady() && !adUtils.isActive()) {
                    return;
                }
                postMessage(MSG_LOAD_AD, 0, 0);
            }
        }
    }

    /**
     * Receives the ad instance callbacks. One listener is shared by every instance that loadAd
     * creates, and retryLoad reattaches it to the fallback instance.
     */
    private class IadListener extends MyIAdListener {

        IadListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onHidden() {
            AppLogger.logDebug(TAG2, "dismiss iad");
            // Returns early when the instance reports that it has started.
            if (adUtils.getStarted()) {
                return;
            }
            // A failed instance is dismissed at once. Otherwise the dismiss handling waits 350 ms.
            if (adUtils.isFailed()) {
                postMessage(MSG_DISMISS_IAD, 0, 0);
            } else {
                postMessage(MSG_DISMISS_IAD, 350L, 0);
            }

            // switch the iad provider when ads are filtered
            Activity activity = getActivity();
            if (activity != null) {
                // Drops a non-preferred instance when the filter setting is on and the plugin
                // prefers AdMob, so the next load builds a new instance.
                if (!adUtils.getPreferred() && PrefsHelper.getInstance(activity).isFilterAds()
                        && PluginsHelper.getInstance(activity).preferredAdmob()) {
                    AppLogger.logDebug(TAG2, "filtered. switch iad provider.");
                    releaseAdUtils();
                }
            }

            // check if has the chances to continue to show ad
            if (shouldShowAd()) {
                postMessage(MSG_LOAD_AD, getRetryDelay(), 0);
            }
        }

        @Override
        public void onDisplayFailed() {
            AppLogger.logWarn(TAG2, "failed to show iad");
            // Forcing the counter to max lets the next tryShowAd pass without waiting for the
            // cooldown.
            PrefsHelper.getInstance(IAdActivity.this).setReadBooks(getMaxShowCount());
            postMessage(MSG_LOAD_AD, getRetryDelay(), 0);
        }

        @Override
        public void onDisplayed() {
            AppLogger.logDebug(TAG2, "show iad");
            // A displayed ad needs neither the hourly expiry nor the 750 ms progress timeout.
            cancelMessage(MSG_LOADED_AD_EXPIRED);
            cancelMessage(MSG_SHOW_PROGRESS);
            // For a failed instance, the progress dialog becomes dismissible. Cancelling it calls
            // start() and hides the progress.
            if (adUtils.isFailed() && progressDialog != null) {
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setOnCancelListener(this::onProgressCancelled);
            }
        }

        private void onProgressCancelled(DialogInterface dialog) {
            adUtils.start();

            obtainViewModel().setProgressVisible(false);
        }

        @Override
        public void onLoaded() {
            adLoading = false;
            // An instance released in the meantime means the callback is ignored.
            if (adUtils == null) {
                return;
            }
            adUtils.resume();
            cancelMessage(MSG_LOAD_AD_EXPIRED);

            // release the iad in 60 minutes to make sure the ad may show up when user paused
            // the app over 60 minutes
            postMessage(MSG_LOADED_AD_EXPIRED, 1000L * 60 * 60, 0);
        }

        @Override
        public void onFailed() {
            // Clears the loading flag and the 180 s timeout before retryLoad may start another
            // load.
            adLoading = false;
            cancelMessage(MSG_LOAD_AD_EXPIRED);

            retryLoad();
        }

        /**
         * Fallback order: a failed preferred load is retried at once with the non-preferred
         * provider. A failed non-preferred load waits 60 s through MSG_AD_EXPIRED before going
         * back to the preferred one.
         */
        private void retryLoad() {
            boolean preferred = adUtils.getPreferred();
            releaseAdUtils();

            if (hasPurchase(true) || !UMPHelper.getInstance(IAdActivity.this).hasConsent()) {
                return;
            }

            if (!preferred) {
                AppLogger.logDebug(TAG2, "iad receive failed.");
                postMessage(MSG_AD_EXPIRED, 60000L, 0);
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!ToolUtils.isNetworkConnected(activity, false)) {
                return;
            }

            // Bypasses loadAd and its lock, sets adLoading itself and arms the same 180 s timeout.
            adLoading = true;
            adUtils = IAdUtils.createAd(activity, false);
            adUtils.setListener2(this);
            adUtils.attach(activity);

            postMessage(MSG_LOAD_AD_EXPIRED, 180000L, 0);
        }

    }

}
