/*
 * Provides the shared reading screen for novel viewers: a navigation drawer, a search bar, an
 * auto-scroll and text-to-speech control panel, a tap-zone help overlay, and window handling for
 * fullscreen, display cutouts and screen timeout. Subclasses supply createBusCmd(), onTtsReady()
 * and isFullscreenSupported(). Requests for the content side are NovelBusCmd objects filled in
 * here and posted on the shared bus, and answers come back through the overridden viewer callbacks
 * and the subscriptions in BusEventListener. A drawer selection is stored and acted on only after
 * the drawer has finished closing. Timed work runs as Runnables on mainHandler, and busHandler
 * turns numbered messages into bus posts; receivers, the TTS binding and pending timers are
 * started in onCreate/onResume and released in onPause/onDestroy.
 */
package tw.mivetra.easyreader.ui.novel;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.BrightnessSettingsDialog;
import tw.mivetra.easyreader.ui.dialog.ReadNotificationDialog;
import tw.mivetra.easyreader.ui.dialog.ReminderDialog;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.event.IAdEvent;
import tw.mivetra.easyreader.ui.widget.SearchEditText;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileManagerUtil;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

public abstract class BaseNovelActivity<T extends BaseNovelActVM, V extends ViewDataBinding> extends BaseActivity<T, V> implements
		NavigationView.OnNavigationItemSelectedListener, NovelViewerObserver, View.OnClickListener {

	protected static final String logTag = "BaseNovelActivity";
	/**
	 * Event tags let BusEventListener tell which ChoiceDialog a result came from: rotation,
	 * background or content settings. The content-settings tag is package-visible, while the other
	 * tags are private to this class.
	 */
	private static final String readReminderTag = BaseNovelActivity.class.getSimpleName() + "DIALOG_READ_REMINDER";
	private static final String rotateEventTag = BaseNovelActivity.class.getSimpleName() + "EV_ROTATE";
	private static final String backgroundEventTag = BaseNovelActivity.class.getSimpleName() + "EV_BACKGROUND";
	static final String contentSettingsEventTag = BaseNovelActivity.class.getSimpleName() + "EV_CONTENT_SETTINGS";

	/**
	 * Command posted on the shared bus. Each sender gets a fresh instance from createBusCmd(),
	 * writes the same resource id into both action and id, fills the payload fields the command
	 * needs, and posts it. Because two names are set for one value, a change to a command here
	 * must keep both in step.
	 */
	public static class NovelBusCmd {
		public int action;

		public String label;

		public List items;
		public boolean consumed = false;

		public String clockText;

		public String batteryText;

		public boolean volumeEnabled;

		public String searchText;

		public int count;

		public boolean ttsActive;

		public String tag;

		// The fragments read these names: id (and cmdId, menuId, cmd) is the action; clock,
		// battery, query, up and enabled are clockText, batteryText, searchText, volumeEnabled
		// and ttsActive. The reader's createBusCmd() sets url, the chapter shown.
		public int id, cmdId, menuId, cmd, pageIdx, chapterIdx;
		public String clock, battery, query, url, chapterUrl;
		public boolean up, enabled, active, all, flag, force, forVisible;
		public boolean toc, isToc, inToc, toToc, chapterFinished, paragraphChanged;
		public List value;
		public Object target;
	}

	TextView autoScrollStepText;
	SeekBar autoScrollStepSeekBar;
	View stepAddButton;
	View stepMinusButton;
	View opTopContainer;
	TextView autoScrollTsText;
	SeekBar autoScrollTsSeekBar;
	View tsAddButton;
	View tsMinusButton;
	View ttsPlusButton;
	View ttsMinusButton;
	TextView ttsSpeedText;
	View ttsPlayButton;

	/**
	 * Menu text size currently applied to the drawer. onResumedFromPause compares it with the
	 * preference and restyles the drawer only when the value differs.
	 */
	private int appearanceMode;

	DrawerLayout drawerLayout;
	protected NavigationView navView;
	Toolbar searchToolbar;
	SearchEditText searchField;

	/**
	 * Read from isDrawerPositionLeft() in onCreate. When it is false, the drawer's gravity becomes
	 * END. The value is also handed to MyDrawerToggle.
	 */
	private boolean navDrawerOnStart;
	TextView searchResultText;
	View mainLayout;

	View navHelpLayout;
	View navHelpMenu;
	View navHelpToc;
	View navHelpJump;
	TextView navPrevText;
	TextView navNextText;
	View navSepPage;
	View navSepBorder;
	View navSepLeft;
	View navSepRight;

	View opPanel;
	View opAdjust;
	View opStop;
	View opBottomContainer;

	/**
	 * Main-looper handler for delayed UI work: panel hiding, reminders, debounced saves, TTS rate
	 * updates and the screen timeout. Each task has its own Runnable field, so it can be cancelled
	 * on its own.
	 */
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Changed only by onAutoScrollStart (true) and onAutoScrollPause (false). The key handling,
	 * the op panel buttons and the menu state read it.
	 */
	private boolean autoScrolling = false;
	/**
	 * Background image path that was last saved. handleBackgroundPicked compares against it so it
	 * can skip writing a path that was already stored.
	 */
	private String backgroundPath = null;
	private TimeReceiver timeReceiver = null;
	private BatteryReceiver batteryReceiver = null;
	private MyDrawerToggle drawerToggle = null;
	private final BusEventListener busListener = new BusEventListener(this);
	/**
	 * Drawer item waiting to run; -1 means none. onNavigationItemSelected sets it, and the
	 * drawer's onDrawerClosed runs the item and then resets it to -1.
	 */
	protected int pendingNavItemId = -1;
	/**
	 * Becomes true after system UI flags have first been applied in fullscreen. Later applications
	 * pass !fullscreenApplied, so the fullscreen reminder dialog appears at most on the first
	 * application.
	 */
	private boolean fullscreenApplied = false;
	// key press state, used to ignore repeated presses
	private boolean volumeDownHeld = false;
	private long volumeDownTime = 0;
	private boolean volumeUpHeld = false;
	private long volumeUpTime = 0;

	/**
	 * ttsBound is true from onServiceConnected until unbindTts, onServiceDisconnected or an
	 * unavailable-TTS error, and ttsService is non-null over the same span. ttsPlaying is set true
	 * only in onTtsStarted and false in onTTSStateChanged.
	 */
	private TTSService ttsService = null;
	private boolean ttsBound = false;
	private boolean ttsPlaying = false;

	/**
	 * Set when the screen-timeout task fires. updateScreenTimeout and onResume clear it, and
	 * onPause reads it to decide whether running speech must stop.
	 */
	private boolean screenTimedOut = false;
	// reading reminder timing
	private long readStartTime = -1;
	/**
	 * Starts at 0, so the first onResumedFromPause sees a gap far above 120000 ms and resets
	 * readStartTime to the current time.
	 */
	private long pauseTime = 0;
	/**
	 * Both launchers are registered in field initializers. registerForActivityResult has to be
	 * called before the activity is started, and these initializers run during construction.
	 */
	private final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onFileChosen
	);
	private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), this::onPermissionResult
	);
	/**
	 * Callback for busHandler. Message 0 posts the battery text, 1 posts a page change, 2 reports
	 * that TTS is ready, and 3 posts an ad event; see handleBusMessage.
	 */
	private final Handler busHandler = new Handler(msg -> BaseNovelActivity.this.handleBusMessage(msg));
	/**
	 * The tasks are kept as fields so that removeCallbacks can cancel exactly the instance that
	 * was posted. A new lambda at each call could not be removed later.
	 */
	private final Runnable hideOpPanelTask = () -> BaseNovelActivity.this.hideOpPanel();
	private final Runnable reminderTask = () -> BaseNovelActivity.this.runReminderTask();
	private final Runnable stepSaveTask = () -> BaseNovelActivity.this.saveStepProgress();
	private final Runnable tsSaveTask = () -> BaseNovelActivity.this.saveTsProgress();
	private final Runnable ttsUpdateTask = () -> BaseNovelActivity.this.updateTtsProgress();
	private final Runnable screenTimeoutTask = () -> BaseNovelActivity.this.onScreenTimeout();

	/**
	 * A cancelled or failed pick leaves the background unchanged.
	 */
	private void onFileChosen(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			this.handleBackgroundPicked(result.getData());
		}
	}

	/**
	 * Denying storage permission closes the reader after a toast. requestStoragePermission
	 * launches this request only when the permission is missing.
	 */
	private void onPermissionResult(Boolean granted) {
		if (!granted) {
			UiUtils.showToastText(this, this.getString(R.string.msg_permission_not_fullfilled));
			this.finish();
		}
	}

	/**
	 * Resolves the picked document to a file path. If the path is null, it shows an error and
	 * stops before taking the URI grant. Otherwise it keeps read permission on the URI across
	 * restarts, then saves and announces the path only when it differs from backgroundPath.
	 * File.equals compares the two path strings as given.
	 */
	private void handleBackgroundPicked(Intent intent) {
		Uri data = intent.getData();
		String path = FileUtils.getPath(this, DocumentFile.fromSingleUri(this, data).getUri(), false, false);
		if (path == null) {
			UiUtils.showToast(this, R.string.toast_msg_unexpected_error);
			return;
		}
		this.getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (this.backgroundPath == null || !new File(path).equals(new File(this.backgroundPath))) {
			this.backgroundPath = path;
			PrefsHelper.getInstance(this).setBgImage(path);
			UiUtils.showToast(this, R.string.msg_exit_novel_to_change_background);
		}
	}

	/**
	 * Runs 1000 ms after the last +/- press on the interval bar. It restarts the 5000 ms hide
	 * timer, saves the bar position, and redraws the label from the interval stored in the
	 * preferences.
	 */
	private void saveTsProgress() {
		if (this.isFinishing()) {
			return;
		}
		this.scheduleHideOpPanel(true);
		PrefsHelper ph = PrefsHelper.getInstance(this);
		ph.setAutoScrollTs(this.autoScrollTsSeekBar.getProgress());
		this.autoScrollTsText.setText(String.format(Locale.US, "%04d", ph.getAutoScrollInterval()));
	}

	/**
	 * Runs 750 ms after the last speed button press, so a quick run of presses makes the service
	 * apply the rate once. A null service, when nothing is bound, is skipped.
	 */
	private void updateTtsProgress() {
		if (this.isFinishing()) {
			return;
		}
		TTSService svc = this.getTTSService();
		if (svc != null) {
			svc.applySpeechRate();
		}
	}

	/**
	 * Once the timed delay has passed, dropping FLAG_KEEP_SCREEN_ON lets the system's own timeout
	 * turn the screen off. screenTimedOut then makes onPause stop TTS.
	 */
	private void onScreenTimeout() {
		if (this.isFinishing()) {
			return;
		}
		AppLogger.logDebugRelease(logTag, "Screen timeout. clear keep screen on flag.");
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.screenTimedOut = true;
	}

	/**
	 * Search toolbar menu. Close ends search mode and notifies the viewer. Previous and next post
	 * find commands. Unknown items return false so the toolbar handles them.
	 */
	private boolean onSearchMenuItem(MenuItem item) {
		if (item.getItemId() == R.id.menu_close) {
			this.closeSearch(true);
			return true;
		} else if (item.getItemId() == R.id.menu_find_prev) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return true;
			}
			cmd.action = cmd.id = R.id.novel_cmd_find_prev;
			BusHelper.getInstance().post(cmd);
			return true;
		} else if (item.getItemId() == R.id.menu_find_next) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return true;
			}
			cmd.action = cmd.id = R.id.novel_cmd_find_next;
			BusHelper.getInstance().post(cmd);
			return true;
		}
		return false;
	}

	/**
	 * IME search action. Empty text returns false so the editor keeps its default behaviour.
	 * Otherwise the keyboard is hidden and a search command carrying the text is posted. The
	 * action counts as handled even when createBusCmd() returns null.
	 */
	private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String text = v.getText().toString();
			if (TextUtils.isEmpty(text)) {
				return false;
			}
			this.hideKeyboard();
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return true;
			}
			cmd.action = cmd.id = R.id.nav_menu_search;
			cmd.searchText = cmd.query = text;
			BusHelper.getInstance().post(cmd);
			return true;
		}
		return false;
	}

	@Override
	public void onSearchProgress(int index, int total) {
		this.searchResultText.setVisibility(View.VISIBLE);
		if (total == 0) {
			this.searchResultText.setText(this.getString(R.string.label_web_content_search_result, 0, 0));
		} else {
			this.searchResultText.setText(this.getString(R.string.label_web_content_search_result, index + 1, total));
		}
	}

	@Override
	public void onSearchStateChanged(boolean on) {
		if (!on) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return;
			}
			String text = this.searchField.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			cmd.action = cmd.id = R.id.nav_menu_search;
			cmd.searchText = cmd.query = text;
			BusHelper.getInstance().post(cmd);
		} else {
			this.closeSearch(true);
		}
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE only when PermissionUtils reports it missing; the result
	 * goes to onPermissionResult.
	 */
	private void requestStoragePermission() {
		if (!PermissionUtils.hasStoragePermission(this)) {
			this.permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	private void cancelReminder() {
		this.mainHandler.removeCallbacks(this.reminderTask);
	}

	/**
	 * Posts reminderTask after one notification interval; an interval of 0 schedules nothing. With
	 * keepPhase, time already read counts toward the wait. For example, an interval of 1800000 ms
	 * and 4000000 ms elapsed give 4000000 % 1800000 = 400000, so the next reminder comes after
	 * 1400000 ms. A negative elapsed time keeps the full interval.
	 */
	private void scheduleReminder(boolean keepPhase) {
		long intervalMillis = PrefsHelper.getInstance(this).getNotificationIntervalMillis();
		if (intervalMillis == 0) {
			return;
		}

		long time = 0L ;
		if(keepPhase) {
			long elapsed = TimeUtils.getCurrentTimeMillis() - this.readStartTime;
			if (elapsed >= 0) {// shouldn't be negative value
				time = elapsed % intervalMillis;
			}
		}
		this.mainHandler.postDelayed(this.reminderTask, intervalMillis - time);
	}

	/**
	 * Every call cancels a pending hide. Passing true starts a fresh 5000 ms countdown, and
	 * passing false keeps the panel up until someone reschedules.
	 */
	private void scheduleHideOpPanel(boolean reschedule) {
		this.mainHandler.removeCallbacks(this.hideOpPanelTask);
		if (reschedule) {
			this.mainHandler.postDelayed(this.hideOpPanelTask, 5000);
		}
	}

	/**
	 * createBusCmd() is called before the switch. Messages 0 and 1 need the command and report
	 * unhandled when it is null, while 2 and 3 do not use it. Message 1 tells the TTS service
	 * about the page change before the viewer hears of it. Message 2 is ignored if the service was
	 * unbound during the 250 ms delay.
	 */
	private boolean handleBusMessage(Message msg) {
		if (this.isFinishing()) {
			return false;
		}

		NovelBusCmd cmd = this.createBusCmd();
		switch (msg.what) {
			case 0: { // battery update
				if (cmd == null) {
					return false;
				}
				cmd.action = cmd.id = R.id.novel_cmd_update_battery;
				cmd.batteryText = cmd.battery = this.obtainViewModel().getBatteryInfo();
				BusHelper.getInstance().post(cmd);
				break;
			}
			case 1: { // page changed
				if (cmd == null) {
					return false;
				}
				TTSService svc = this.getTTSService();
				if (svc != null) {
					svc.onPageChanged();
				}
				cmd.action = cmd.id = R.id.novel_cmd_page_changed;
				BusHelper.getInstance().post(cmd);
				break;
			}
			case 2: { // TTS service ready
				if (this.ttsBound) {
					this.onTtsReady(this.getTTSService());
				}
				break;
			}
			case 3: { // ad
				BusHelper.getInstance().post(new IAdEvent(false));
				break;
			}
		}
		return true;
	}

	/**
	 * Fades opAdjust to alpha 0 with an accelerating curve and marks it INVISIBLE when the fade
	 * ends. showAutoScrollAdjust restores the alpha to 1, because the fade leaves it at 0.
	 */
	private void hideOpPanel() {
		if (this.isFinishing()) {
			return;
		}
		this.opAdjust.animate()
				.alpha(0.0f)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						BaseNovelActivity.this.opAdjust.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.setInterpolator(new AccelerateInterpolator(1.0f));
	}

	/**
	 * Shows a reminder and queues the next one a full interval later, so reminders repeat until
	 * onPause cancels them.
	 */
	private void runReminderTask() {
		if (this.isFinishing()) {
			return;
		}
		this.showReadReminder();
		this.scheduleReminder(false);
	}

	// dismiss a previous reminder before showing a new one
	private void showReadReminder() {
		FragmentManager mgr = this.getSupportFragmentManager();
		ReadNotificationDialog d = (ReadNotificationDialog) mgr.findFragmentByTag(readReminderTag);
		if (d != null) {
			d.dismissAllowingStateLoss();
			// Runs the dismissal now, so the old dialog is removed before a new one is added under
			// the same tag.
			this.getSupportFragmentManager().executePendingTransactions();
		}
		// The dialog gets the start time of the current reading session.
		d = ReadNotificationDialog.newInstance(this.readStartTime);
		d.show(this.getSupportFragmentManager(), readReminderTag);
	}

	/**
	 * Asynchronous: ttsConnection.onServiceConnected finishes the setup. BIND_AUTO_CREATE starts
	 * the service if it is not running.
	 */
	private void bindTts() {
		if (!this.ttsBound) {
			Intent intent = new Intent(this, TTSService.class);
			this.bindService(intent, this.ttsConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Runs 2000 ms after the last step +/- press. It saves the bar value and restarts the 5000 ms
	 * hide timer.
	 */
	private void saveStepProgress() {
		if (this.isFinishing()) {
			return;
		}
		this.scheduleHideOpPanel(true);
		PrefsHelper ph = PrefsHelper.getInstance(this);
		ph.setAutoScrollDis(this.autoScrollStepSeekBar.getProgress());
	}

	/**
	 * On connect, the service is stored and marked bound. Any speech already running is stopped,
	 * and requestTts() is called again, which now takes the bound path and schedules message 2. On
	 * disconnect, the references are cleared so later calls see no service.
	 */
	private final ServiceConnection ttsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TTSService.TTSBinder binder = (TTSService.TTSBinder) service;
			BaseNovelActivity.this.ttsService = binder.getService();
			BaseNovelActivity.this.ttsBound = true;
			if (PrefsHelper.getInstance(BaseNovelActivity.this).isTtsDebug()) {
				AppLogger.logDebugRelease(logTag, "stop tts due to on service connected");
			}
			BaseNovelActivity.this.ttsService.stop(true, false, true);
			BaseNovelActivity.this.requestTts();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (!BaseNovelActivity.this.ttsBound) {
				UiUtils.showToastText(BaseNovelActivity.this, BaseNovelActivity.this.getString(R.string.toast_msg_unexpected_error));
			}
			BaseNovelActivity.this.ttsService = null;
			BaseNovelActivity.this.ttsBound = false;
		}
	};

	/**
	 * Marks the service inactive before unbinding it. Only acts while bound, so calling it twice
	 * is harmless.
	 */
	private void unbindTts() {
		if (this.ttsBound) {
			this.getTTSService().setActive(false);
			this.unbindService(this.ttsConnection);
			this.ttsBound = false;
			this.ttsService = null;
		}
	}

	/**
	 * With the never-timeout preference, the screen stays on and nothing is scheduled. Otherwise
	 * the screen-off time is computed. With a preference of 600000 ms and a device timeout of
	 * 30000 ms, scheduleAfter is 570000: the flag keeps the screen on for that span, then the task
	 * clears it. A preference of -1, or one not above the device timeout, gives device timeout -
	 * 1000 without the flag. A device value of 1000 or below gives a result of 0 or less, which is
	 * logged and leaves no timer.
	 */
	private void updateScreenTimeout(boolean start) {
		this.screenTimedOut = false;
		PrefsHelper ph = PrefsHelper.getInstance(this);
		if (ph.isScreenTimeoutNever()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			return;
		}
		int deviceTimeout = this.readScreenTimeout();
		int scheduleAfter = -1;
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int timeoutPref = ph.getScreenTimeoutMillis();
		// When timeoutPref is -1, the || short-circuits, so the assignment inside the condition
		// never runs and scheduleAfter is set on the next line.
		if (timeoutPref == -1 || ((scheduleAfter = timeoutPref - deviceTimeout) <= 0)) {
			scheduleAfter = deviceTimeout - 1000;
		}
		if (scheduleAfter <= 0) {
			AppLogger.logWarnRelease(logTag, "Failed to set screen timeout. %s/%s", timeoutPref, deviceTimeout);
			return;
		}
		if (timeoutPref != -1) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (start) {
			AppLogger.logDebugRelease(logTag, "Set screen timeout at %s",
					TimeUtils.formatMonthDayTimeSeconds(TimeUtils.getCurrentTimeMillis() + scheduleAfter));
		}
		// Removing first keeps a single pending timeout, since onUserInteraction calls this on
		// each touch.
		this.mainHandler.removeCallbacks(this.screenTimeoutTask);
		this.mainHandler.postDelayed(this.screenTimeoutTask, scheduleAfter);
	}

	/**
	 * Reads the system screen-off timeout in ms. If the setting is absent, the default of
	 * Integer.MAX_VALUE - 2 is used. If the read throws, the result is 0, which makes
	 * updateScreenTimeout log a warning and skip scheduling.
	 */
	private int readScreenTimeout() {
		int time = 0;
		try {
			time = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE - 2);
		} catch (Exception e) {
			// no-op
		}
		return time;
	}

	/**
	 * Moves both bars and labels to the stored values. The step label shows the raw distance
	 * padded to four digits, so 7 shows "0007". The interval bar is placed at ts - 1, and its
	 * label shows the stored interval instead of the bar position.
	 */
	private void updateSeekBarsFromPrefs() {
		PrefsHelper ph = PrefsHelper.getInstance(this);

		int dis = ph.getAutoScrollDis();
		this.autoScrollStepSeekBar.setProgress(dis);
		this.autoScrollStepText.setText(String.format(Locale.US, "%04d", dis));

		int ts = ph.getAutoScrollTs();
		this.autoScrollTsSeekBar.setProgress(ts - 1);
		this.autoScrollTsText.setText(String.format(Locale.US, "%04d", ph.getAutoScrollInterval()));
	}

	/**
	 * The item names the mode to switch to. In day mode it offers night, otherwise it offers day.
	 * A menu without this item is left alone.
	 */
	private void updateDayNightMenu() {
		MenuItem item = this.navView.getMenu().findItem(R.id.nav_menu_day_and_night_mode);
		if (item == null) {
			return;
		}
		PrefsHelper ph = PrefsHelper.getInstance(this);
		if (ph.isContentDayMode()) {
			item.setIcon(R.drawable.menu_night_mode_24);
			item.setTitle(this.getString(R.string.nav_menu_night_mode));
		} else {
			item.setIcon(R.drawable.menu_day_mode_24);
			item.setTitle(this.getString(R.string.nav_menu_day_mode));
		}
	}

	/**
	 * The item offers the opposite of the current fullscreen state, with a matching icon.
	 */
	private void updateFullscreenMenu() {
		MenuItem item = this.navView.getMenu().findItem(R.id.nav_menu_fullscreen);
		if (item == null) {
			return;
		}
		if (this.isFullscreen()) {
			item.setIcon(R.drawable.menu_fullscreen_exit_24);
			item.setTitle(this.getString(R.string.nav_menu_fullscreen_exit));
		} else {
			item.setIcon(R.drawable.menu_fullscreen_24);
			item.setTitle(this.getString(R.string.nav_menu_fullscreen));
		}
	}

	/**
	 * Leaves fullscreen: it clears all system UI flags, removes the main layout's padding, shows
	 * the action bar and sets the cutout mode to NEVER.
	 */
	private void showSystemUi() {
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		this.mainLayout.setPadding(0, 0, 0, 0);
		if (!this.getSupportActionBar().isShowing()) {
			this.getSupportActionBar().show();
		}
		this.applyCutoutMode(false);
	}

	/**
	 * Display cutouts exist only on API 28 and later. SHORT_EDGES is chosen only in fullscreen,
	 * and only when the cutout-misc and cutout preferences are on and the status bar preference is
	 * off; otherwise NEVER. The window attributes are written only when the mode changes, which
	 * avoids relayout when it does not.
	 */
	protected void applyCutoutMode(boolean fullscreen) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}
		WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
		int mode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
		if (fullscreen && PrefsHelper.getInstance(this).hasDisplayCutOffMisc()
				&& PrefsHelper.getInstance(this).isDisplayCutOff()
				&& !PrefsHelper.getInstance(this).isStatusBar()) {
			mode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		if (mode != attrs.layoutInDisplayCutoutMode) {
			attrs.layoutInDisplayCutoutMode = mode;
			this.getWindow().setAttributes(attrs);
		}
	}

	private void updateNavTextAppearance(int mode) {
		// 0=small 1=normal 2=large 3=very large
		switch (mode) {
			case 0:
				this.navView.setItemTextAppearance(R.style.nav_list_item_small);
				break;
			case 1:
				this.navView.setItemTextAppearance(R.style.nav_list_item);
				break;
			case 2:
				this.navView.setItemTextAppearance(R.style.nav_list_item_large);
				break;
			case 3:
				this.navView.setItemTextAppearance(R.style.nav_list_item_very_large);
				break;
			default:
				break;
		}
	}

	/**
	 * The title comes from the read-direction options array. Stored 999 maps to entry 0, and any
	 * other value v maps to entry v + 1, so a stored 2 shows entry 3. The icon groups 999/0, 1,
	 * 3–5 and 2/6/7 into auto, locked, landscape and portrait. Other values keep the old icon.
	 */
	private void updateRotationMenu() {
		PrefsHelper ph = PrefsHelper.getInstance(this);
		Menu menu = this.navView.getMenu();
		int readDirection = ph.getReadDirection();
		String[] readDirectionItems = this.getResources().getStringArray(R.array.prefs_general_read_direction_options);
		MenuItem rotationItem = menu.findItem(R.id.nav_menu_screen_rotation);
		if (readDirection == 999) {
			rotationItem.setTitle(readDirectionItems[0]);
		} else {
			rotationItem.setTitle(readDirectionItems[readDirection + 1]);
		}
		switch (readDirection) {
			case 999:
			case 0:
				rotationItem.setIcon(R.drawable.menu_rotation_auto_24);
				break;
			case 1:
				rotationItem.setIcon(R.drawable.menu_lock_rotation_24);
				break;
			case 3:
			case 4:
			case 5:
				rotationItem.setIcon(R.drawable.menu_lock_landscape_24);
				break;
			case 2:
			case 6:
			case 7:
				rotationItem.setIcon(R.drawable.menu_lock_portrait_24);
				break;
			default:
				break;
		}
	}

	/**
	 * Sizes the tap-zone help overlay from the main layout's current size and the tap and hot-key
	 * preferences. onWindowFocusChanged, onPrefChanged, closeSearch, showNavHelp and the delayed
	 * refresh after a configuration change call it again.
	 */
	private void layoutNavHelp() {
		// Skipped while the overlay is hidden; showNavHelp makes it visible before calling here.
		if (this.navHelpLayout.getVisibility() != View.VISIBLE) {
			return;
		}
		boolean clickToBack = PrefsHelper.getInstance(this).isClickToBack();
		boolean hotKeyOn = PrefsHelper.getInstance(this).isHotKeyOn();
		int w = this.mainLayout.getWidth();
		int h = this.mainLayout.getHeight();

		// Worked on a 1080x1920 view: sixthW 180, sixthH 320,
		// and midH 400 with hot keys on top, else 240. The help menu is then 360 wide.
		int sixthW = w / 6;
		int sixthH = h / 6;
		int midH = hotKeyOn ? (int) (sixthH * 1.25) : (int) (sixthH * .75);

		// help menu bar
		RelativeLayout.LayoutParams menuLp = (RelativeLayout.LayoutParams) this.navHelpMenu.getLayoutParams();
		menuLp.width = sixthW * 2;
		menuLp.height = midH;
		// Hot keys on put the menu bar at the top and detach it from the bottom; otherwise it sits
		// at the bottom. Passing 0 for a rule removes any rule left from an earlier layout.
		if (hotKeyOn) {
			menuLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			menuLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			menuLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			menuLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		this.navHelpMenu.setLayoutParams(menuLp);

		RelativeLayout.LayoutParams hotkeyLp = (RelativeLayout.LayoutParams) this.navHelpToc.getLayoutParams();
		hotkeyLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		hotkeyLp.height = midH;
		this.navHelpToc.setLayoutParams(hotkeyLp);

		hotkeyLp = (RelativeLayout.LayoutParams) this.navHelpJump.getLayoutParams();
		hotkeyLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		hotkeyLp.height = midH;
		this.navHelpJump.setLayoutParams(hotkeyLp);

		// separator between previous and next page areas
		RelativeLayout.LayoutParams middleLp = (RelativeLayout.LayoutParams) this.navSepPage.getLayoutParams();
		// The separator starts as a 2x2 dot and is stretched to a line by the chosen tap type. In
		// type 2 it is a full-height vertical line on the side of the menu away from the menu.
		middleLp.width = 2;
		middleLp.height = 2;
		if (PrefsHelper.getInstance(this).isClickToScrollType2()) {
			middleLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			middleLp.topMargin = 0;
			if (hotKeyOn) {
				middleLp.addRule(RelativeLayout.ABOVE, 0);
				middleLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_help_menu);
			} else {
				middleLp.addRule(RelativeLayout.ABOVE, R.id.novel_nav_help_menu);
				middleLp.addRule(RelativeLayout.BELOW, 0);
			}
		} else if (PrefsHelper.getInstance(this).isClickToScrollType1()) {
			middleLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// The margin puts the separator on the prev/next boundary. 2.5 * sixthH is the 400
			// menu plus the 400 prev area. 2.25 * sixthH equals the prev area when there is no
			// menu. 2 * sixthH equals the prev area above a bottom menu.
			if (hotKeyOn)
				middleLp.topMargin = (int) (sixthH * 2.5);
			else {
				if (PrefsHelper.getInstance(this).isHotKeyOff())
					middleLp.topMargin = (int) (sixthH * 2.25);
				else
					middleLp.topMargin = (sixthH * 2);
			}
			middleLp.addRule(RelativeLayout.BELOW, 0);
		}
		// Centred horizontally in every tap type.
		middleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.navSepPage.setLayoutParams(middleLp);

		// separator between help menu and page areas
		RelativeLayout.LayoutParams borderLp = (RelativeLayout.LayoutParams) this.navSepBorder.getLayoutParams();
		borderLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		if (hotKeyOn) {
			borderLp.addRule(RelativeLayout.ABOVE, 0);
			borderLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_help_menu);
		} else {
			borderLp.addRule(RelativeLayout.ABOVE, R.id.novel_nav_help_menu);
			borderLp.addRule(RelativeLayout.BELOW, 0);
		}
		this.navSepBorder.setLayoutParams(borderLp);

		RelativeLayout.LayoutParams hotkeyTL = (RelativeLayout.LayoutParams) this.navSepLeft.getLayoutParams();
		hotkeyTL.height = midH;
		this.navSepLeft.setLayoutParams(hotkeyTL);

		hotkeyTL = (RelativeLayout.LayoutParams) this.navSepRight.getLayoutParams();
		hotkeyTL.height = midH;
		this.navSepRight.setLayoutParams(hotkeyTL);

		// type 2: left/right areas, type 1: top/bottom areas, otherwise hidden
		int prevNextVisibility;
		int prevSepVisibility;
		if (PrefsHelper.getInstance(this).isClickToScrollType2()) {
			// In type 2 each side zone is half the width (540 of 1080) when tapping back is
			// enabled; otherwise the next zone covers the full width. The zones are anchored away
			// from the menu bar unless hot keys are off.
			int clickW = clickToBack ? sixthW * 3 : ViewGroup.LayoutParams.MATCH_PARENT;
			int helpMenuAnchor = hotKeyOn ? RelativeLayout.BELOW : RelativeLayout.ABOVE;

			RelativeLayout.LayoutParams prevLp = new RelativeLayout.LayoutParams(clickW,
					ViewGroup.LayoutParams.MATCH_PARENT);
			prevLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (PrefsHelper.getInstance(this).isHotKeyOff()) {
				prevLp.addRule(helpMenuAnchor, 0);
			} else {
				prevLp.addRule(helpMenuAnchor, R.id.novel_nav_help_menu);
			}
			this.navPrevText.setLayoutParams(prevLp);

			RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(clickW,
					ViewGroup.LayoutParams.MATCH_PARENT);
			nextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			if (PrefsHelper.getInstance(this).isHotKeyOff()) {
				nextLp.addRule(helpMenuAnchor, 0);
			} else {
				nextLp.addRule(helpMenuAnchor, R.id.novel_nav_help_menu);
			}
			this.navNextText.setLayoutParams(nextLp);

			prevNextVisibility = View.VISIBLE;
			prevSepVisibility = View.VISIBLE;

		} else if (PrefsHelper.getInstance(this).isClickToScrollType1()) {
			// Type 1 with hot keys off: previous takes the top 720 of 1920 px. Next gets 1200
			// below it when tapping back is enabled, or all 1920 otherwise.
			if (PrefsHelper.getInstance(this).isHotKeyOff()) {
				RelativeLayout.LayoutParams prevLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, (int) (sixthH * 2.25));
				this.navPrevText.setLayoutParams(prevLp);
				if (clickToBack) {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (int) (sixthH * 3.75));
					nextLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_text_prev);
					this.navNextText.setLayoutParams(nextLp);
				} else {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (6 * sixthH));
					this.navNextText.setLayoutParams(nextLp);
				}
			} else if (hotKeyOn) {
				RelativeLayout.LayoutParams prevLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, (int) (sixthH * 1.25));
				prevLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_help_menu);
				this.navPrevText.setLayoutParams(prevLp);
				if (clickToBack) {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (int) (sixthH * 3.5));
					nextLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_text_prev);
					this.navNextText.setLayoutParams(nextLp);
				} else {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (5 * sixthH));
					nextLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_help_menu);
					this.navNextText.setLayoutParams(nextLp);
				}
			} else {
				// Hot keys at the bottom: previous takes the top 640, next takes 1040, and the 240
				// px menu ends the column, 1920 in total. Without tapping back, next takes 1600.
				RelativeLayout.LayoutParams prevLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, (2 * sixthH));
				this.navPrevText.setLayoutParams(prevLp);
				if (clickToBack) {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (int) (sixthH * 3.25));
					nextLp.addRule(RelativeLayout.BELOW, R.id.novel_nav_text_prev);
					this.navNextText.setLayoutParams(nextLp);
				} else {
					RelativeLayout.LayoutParams nextLp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, (5 * sixthH));
					this.navNextText.setLayoutParams(nextLp);
				}
			}

			prevNextVisibility = View.VISIBLE;
			prevSepVisibility = View.VISIBLE;

		} else {
			prevNextVisibility = View.GONE;
			prevSepVisibility = View.GONE;
		}

		// Hot keys off hides the menu bar, both hot-key zones and their separators.
		if (PrefsHelper.getInstance(this).isHotKeyOff()) {
			this.navHelpMenu.setVisibility(View.GONE);
			this.navHelpJump.setVisibility(View.GONE);
			this.navHelpToc.setVisibility(View.GONE);
			this.navSepLeft.setVisibility(View.GONE);
			this.navSepRight.setVisibility(View.GONE);
			this.navSepBorder.setVisibility(View.GONE);
		} else {
			this.navHelpMenu.setVisibility(View.VISIBLE);
			this.navHelpJump.setVisibility(View.VISIBLE);
			this.navHelpToc.setVisibility(View.VISIBLE);
			this.navSepLeft.setVisibility(View.VISIBLE);
			this.navSepRight.setVisibility(View.VISIBLE);
			this.navSepBorder.setVisibility(View.VISIBLE);
		}

		this.navPrevText.setVisibility(prevNextVisibility);
		this.navNextText.setVisibility(prevNextVisibility);
		this.navSepPage.setVisibility(prevSepVisibility);
		// Without tapping back there is no previous zone, so it and the page separator are hidden
		// whatever the tap type set.
		if (!PrefsHelper.getInstance(this).isClickToBack()) {
			this.navPrevText.setVisibility(View.GONE);
			this.navSepPage.setVisibility(View.GONE);
		}
		this.navHelpLayout.requestLayout();
	}

	/**
	 * Help overlay taps. Jump posts the jump-to command to the viewer. Contents opens the drawer,
	 * but not while the search toolbar is showing.
	 */
	protected void onNavHelpEvent(NavHelpEvent evt) {
		if (this.isFinishing()) {
			return;
		}
		if (evt.jump) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return;
			}
			cmd.action = cmd.id = R.id.nav_menu_jump_to;
			BusHelper.getInstance().post(cmd);
		} else {// toc
			if (evt.toc && this.drawerLayout != null) {
				if (this.searchToolbar.getVisibility() != View.VISIBLE) {
					this.drawerLayout.openDrawer(this.navView);
				}
			}
		}
	}

	/**
	 * Unregisters the previous receiver first, so repeated calls do not stack registrations. It
	 * listens only in fullscreen with the status bar preference off. Because
	 * ACTION_BATTERY_CHANGED is sticky, registerReceiver returns the last broadcast, so the level
	 * can be shown at once. For example, level 57 of scale 100 gives "B:57%". A zero level or
	 * scale leaves the text as it was.
	 */
	protected final void registerBatteryReceiver() {
		if (this.batteryReceiver != null) {
			this.unregisterReceiver(this.batteryReceiver);
		}
		if (this.isFullscreen()) {
			if (!PrefsHelper.getInstance(this).isStatusBar()) {
				this.batteryReceiver = new BatteryReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				Intent intent = this.registerReceiver(this.batteryReceiver, filter);
				if (intent != null) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					if (level != 0 && scale != 0) {
						this.obtainViewModel().setBatteryInfo("B:" + (level * 100 / scale) + "%");
						this.postBatteryUpdate();
					}
				}
			}
		} else {
			this.batteryReceiver = null;
		}
	}

	/**
	 * Both helpers go through busHandler, so the post runs later as a message on the handler's
	 * thread instead of inside the caller.
	 */
	protected final void postBatteryUpdate() {
		this.busHandler.sendEmptyMessage(0);
	}

	protected final void postPageChanged() {
		this.busHandler.sendEmptyMessage(1);
	}

	/**
	 * Wires the toolbar menu, the search listener that reports search state changes, and the IME
	 * search action, and clears the result text.
	 */
	private void setupSearchBar() {
		this.searchToolbar.inflateMenu(R.menu.actionbar_web_content_search);
		this.searchToolbar.setOnMenuItemClickListener(this::onSearchMenuItem);
		this.searchField.setOnWebSearchListener(this);
		this.searchField.setOnEditorActionListener(this::onSearchEditorAction);
		this.searchResultText.setText("");
	}

	private void setupTtsButtons() {
		this.ttsPlusButton.setOnClickListener(this);
		this.ttsMinusButton.setOnClickListener(this);
		this.ttsPlayButton.setOnClickListener(this);
	}

	/**
	 * Same pattern as the battery receiver. ACTION_TIME_TICK arrives once a minute and can only be
	 * received through a receiver registered at runtime, so this receiver is registered and
	 * unregistered around the resumed state.
	 */
	private void updateTimeReceiver() {
		if (this.timeReceiver != null) {
			this.unregisterReceiver(this.timeReceiver);
		}
		if (this.isFullscreen()) {// clock updates are only needed in fullscreen
			if (!PrefsHelper.getInstance(this).isStatusBar()) {
				this.timeReceiver = new TimeReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				this.registerReceiver(this.timeReceiver, filter);
			}
		} else {
			this.timeReceiver = null;
		}
	}

	/**
	 * Shows or hides the drawer indicator on the toolbar.
	 */
	private void syncDrawerToggle(boolean enableIndicator) {
		this.drawerToggle.setIndicatorEnabled(enableIndicator);
	}

	private void showKeyboard() {
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.searchField,
				InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboard() {
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
	}

	/**
	 * The drawer item chosen is run only from onDrawerClosed, so the action starts after the close
	 * animation has ended. Resetting the pending id afterwards means an ordinary close with no
	 * selection does nothing.
	 */
	private void setupDrawer() {
		this.drawerToggle = new MyDrawerToggle(this, this.drawerLayout, this.getToolbar(), //
				R.string.navigation_drawer_open, //
				R.string.navigation_drawer_close, this.navDrawerOnStart) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				BaseNovelActivity.this.onNavItemAction(BaseNovelActivity.this.pendingNavItemId);
				BaseNovelActivity.this.pendingNavItemId = -1;
			}
		};
		this.drawerLayout.addDrawerListener(this.drawerToggle);
		this.drawerToggle.syncState();
	}

	/**
	 * Refreshes the drawer menu from the current state. Exactly one of start and stop auto-scroll
	 * is visible.
	 */
	protected void updateMenuState() {
		Menu menu = this.navView.getMenu();
		this.updateDayNightMenu();
		this.updateFullscreenMenu();
		boolean isScrolling = this.isAutoScrolling();
		UiUtils.setMenuItemVisible(menu, R.id.nav_menu_auto_scroll, !isScrolling);
		UiUtils.setMenuItemVisible(menu, R.id.nav_menu_stop_auto_scroll, isScrolling);
		UiUtils.setMenuItemVisible(menu, R.id.nav_menu_tts, true);
		this.updateRotationMenu();
	}

	/**
	 * Asks the viewer to stop auto-scrolling. The viewer answers by calling onAutoScrollPause.
	 */
	protected final void requestStopAutoScroll() {
		NovelBusCmd cmd = this.createBusCmd();
		if (cmd == null) {
			return;
		}
		cmd.action = cmd.id = R.id.nav_menu_stop_auto_scroll;
		BusHelper.getInstance().post(cmd);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		PrefsHelper ph = PrefsHelper.getInstance(this);

		switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_PAGE_UP: {
				if (!ph.isUseVolKey()) {
					return super.dispatchKeyEvent(keyEvent);
				}
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					// The previous held state and time are read before the new ones are stored.
					// The new time is stored even when the press is ignored, so each press moves
					// the 500 ms window forward.
					boolean ogHeld = this.volumeUpHeld;
					long ogUpTime = this.volumeUpTime;
					this.volumeUpHeld = true;
					this.volumeUpTime = TimeUtils.getCurrentTimeMillis();

					if ((this.isAutoScrolling() && ph.isAutoScrollLock()) || this.isTTSPlaying()) {
						return true;
					}

					if (!this.drawerLayout.isDrawerOpen(this.navView)) {
						// ignore held keys and presses within 500 ms
						if(PrefsHelper.getInstance(this).isVolKeyLongPressOff()) {
							if (ogHeld) {
								return true;
							}
							// For example, a previous press at 1000 ms and this one at 1400 ms
							// differ by 400, which is within 500, so the press is dropped. A press
							// at 1600 ms differs by 600 and goes through.
							if (this.volumeUpTime - ogUpTime <= 500) {
								return true;
							}
						}
						this.sendVolumeKeyCommandChecked();
					}
				} else {
					this.volumeUpHeld = false;
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_PAGE_DOWN: {
				if (!ph.isUseVolKey()) {
					return super.dispatchKeyEvent(keyEvent);
				}
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					boolean ogHeld = this.volumeDownHeld;
					long ogDownTime = this.volumeDownTime;
					this.volumeDownHeld = true;
					this.volumeDownTime = TimeUtils.getCurrentTimeMillis();

					if ((this.isAutoScrolling() && ph.isAutoScrollLock()) || this.isTTSPlaying()) {
						return true;
					}

					if (!this.drawerLayout.isDrawerOpen(this.navView)) {
						// ignore held keys and presses within 500 ms
						if(PrefsHelper.getInstance(this).isVolKeyLongPressOff()) {
							if (ogHeld) {
								return true;
							}
							if (this.volumeDownTime - ogDownTime <= 500) {
								return true;
							}
						}
						this.sendVolumeKeyCommand();
					}
				} else {
					this.volumeDownHeld = false;
				}
				return true;
			}
			case KeyEvent.KEYCODE_MENU: {
				if (this.drawerLayout.isDrawerOpen(this.navView)) {
					this.drawerLayout.closeDrawer(this.navView);
				} else {
					this.drawerLayout.openDrawer(this.navView);
				}
				return true;
			}
			default: {
				return super.dispatchKeyEvent(keyEvent);
			}
		}
	}

	/**
	 * Down-type keys send the volume-key command with up and volumeEnabled false.
	 */
	protected final void sendVolumeKeyCommand() {
		NovelBusCmd cmd = this.createBusCmd();
		if (cmd == null) {
			return;
		}
		cmd.action = cmd.id = R.id.novel_cmd_volkey;
		cmd.volumeEnabled = cmd.up = false;
		BusHelper.getInstance().post(cmd);
	}

	/**
	 * Up-type keys send the same command, with up and volumeEnabled taken from the tap-back
	 * preference.
	 */
	protected final void sendVolumeKeyCommandChecked() {
		NovelBusCmd cmd = this.createBusCmd();
		if (cmd == null) {
			return;
		}
		cmd.action = cmd.id = R.id.novel_cmd_volkey;
		cmd.volumeEnabled = cmd.up = PrefsHelper.getInstance(this).isClickToBack() ;
		BusHelper.getInstance().post(cmd);
	}

	/**
	 * Runs a drawer item after the drawer has closed; -1 means nothing was chosen. Search opens
	 * the search bar with the keyboard and locks the drawer. The display items change preferences
	 * or open dialogs. Fullscreen only stores the preference, and onPrefChanged applies it. Jump,
	 * auto-scroll, stop, refresh and content settings are passed to the viewer as commands
	 * carrying the item id.
	 */
	protected void onNavItemAction(int itemId) {
		if (itemId == -1) {
			return;
		}
		if (itemId == R.id.nav_menu_search) {
			this.searchField.requestFocus();
			this.showKeyboard();
			this.searchToolbar.setVisibility(View.VISIBLE);
			this.showSystemUi();
			this.updateFullscreenMenu();
			this.setDrawerLocked(true, false);
			this.onSearchModeChanged(true);
		} else if (itemId == R.id.nav_menu_tts) {
			this.requestTts();
		} else if (itemId == R.id.nav_menu_day_and_night_mode) {
			boolean day = PrefsHelper.getInstance(this).isContentDayMode();
			PrefsHelper.getInstance(this).setContentDayMode(!day);
			this.updateDayNightMenu();
		} else if (itemId == R.id.nav_menu_brightness) {
			this.showBrightnessDialog();
		} else if (itemId == R.id.nav_menu_screen_rotation) {
			String[] options = this.getResources().getStringArray(R.array.prefs_general_read_direction_options);
			int selection = PrefsHelper.getInstance(this).getReadDirection();
			// The dialog lists "auto" first, so stored 999 opens on option 0 and any other value v
			// opens on v + 1. BusEventListener reverses this mapping.
			int initOption = selection != 999 ? selection + 1 : 0;
			ChoiceDialog.Builder builder = new ChoiceDialog.Builder(rotateEventTag, options);
			builder.setInitOption(initOption);
			ChoiceDialog.newInstance(builder.build()).showWithTag(this.getSupportFragmentManager());
		} else if (itemId == R.id.nav_menu_fullscreen) {
			boolean fullscreen = !this.isFullscreen();
			this.applyCutoutMode(fullscreen);
			PrefsHelper.getInstance(this).setFullscreen(fullscreen);
		} else if (itemId == R.id.nav_menu_settings) {
			startActivityWithLog(this, new Intent(this, SettingsActivity.class));
		} else if (itemId == R.id.nav_menu_faq) {
			if (this.navHelpLayout != null) {
				if (this.navHelpLayout.getVisibility() == View.VISIBLE) {
					this.navHelpLayout.setVisibility(View.GONE);
				} else {
					this.showNavHelp(true);
				}
			}
		} else if (itemId == R.id.nav_menu_jump_to || itemId == R.id.nav_menu_auto_scroll
				|| itemId == R.id.nav_menu_stop_auto_scroll //
				|| itemId == R.id.nav_menu_refresh || itemId == R.id.nav_menu_content_settings) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return;
			}
			cmd.action = cmd.id = itemId;
			BusHelper.getInstance().post(cmd);
		}
	}

	@Override
	protected void onResumedFromPause() {
		super.onResumedFromPause();

		this.updateScreenTimeout(true);

		if (this.isAutoScrolling()) {
			this.setDrawerLocked(true, false);
		} else {
			boolean ttsPlaying = this.ttsBound && this.getTTSService().isActive();
			this.setDrawerLocked(ttsPlaying, !ttsPlaying);
			TTSService.syncState(this);
			// An active service that is not speaking is paused, so the play button is shown to
			// resume it.
			if (ttsPlaying && !this.getTTSService().isPlaying()) {
				this.ttsPlayButton.setVisibility(View.VISIBLE);
			}
		}

		// update navigation text style only when it changed
		int textSize = PrefsHelper.getInstance(this).getCurMenuTextSize();
		if (textSize != this.appearanceMode) {
			this.appearanceMode = textSize;
			this.updateNavTextAppearance(textSize);
		}

		// restart the reading timer after a long pause
		long now = TimeUtils.getCurrentTimeMillis();
		if ((now - this.pauseTime) > 120000) {
			this.readStartTime = now;
		}
		this.scheduleReminder(true);

		// The ad message waits until 540000 ms after the stored start time. With 200000 ms gone,
		// it is sent after 340000 ms; once the time has passed, it is sent after 750 ms. onPause
		// removes it.
		long adStart  = PrefsHelper.getInstance(this).getAdStartReadBook();
		long delta= TimeUtils.getCurrentTimeMillis() - adStart;
		if(delta >= 540000) {
			this.busHandler.sendEmptyMessageDelayed(3, 750);
		}else {
			this.busHandler.sendEmptyMessageDelayed(3, 540000 - delta);
		}
	}

	/**
	 * Reacts only to the fullscreen preference. It applies or removes system UI, updates the menu
	 * item, re-registers or drops the clock and battery receivers, and redoes the help layout.
	 */
	private void onPrefChanged(String key) {
		if ("prefs_readings_fullscreen".equals(key)) {
			if (this.isFullscreen()) {
				this.fullscreenApplied = true;
				this.applySystemUiFlags(true);
			} else {
				this.showSystemUi();
			}
			this.updateFullscreenMenu();
			this.updateTimeReceiver();
			this.registerBatteryReceiver();
			this.layoutNavHelp();
		}
	}

	@Override
	public final boolean onNavigationItemSelected(MenuItem item) {
		this.drawerLayout.closeDrawer(this.navView);
		this.pendingNavItemId = item.getItemId();
		return true;
	}

	/**
	 * With the status bar preference off, the status bar is hidden and content is laid out under
	 * it. With immersive mode, the navigation bar is also hidden with sticky immersive behaviour.
	 * The action bar is hidden and the cutout mode is updated for fullscreen.
	 */
	protected final void applySystemUiFlags(boolean showReminder) {
		if (showReminder) {
			this.showFullscreenReminder();
		}
		View decor = this.getWindow().getDecorView();
		int flags;
		if (!PrefsHelper.getInstance(this).isStatusBar()) {
			flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			flags = 0;
		}
		decor.setSystemUiVisibility(this.isHideNavigation()
				? flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				: flags);

		if (this.getSupportActionBar().isShowing()) {
			this.getSupportActionBar().hide();
		}
		this.applyCutoutMode(true);
	}

	protected boolean isHideNavigation() {
		return PrefsHelper.getInstance(this).isImmersiveMode();
	}

	protected boolean isFullscreen() {
		return PrefsHelper.getInstance(this).isFullscreen();
	}

	/**
	 * Lets a subclass block closing the activity with back; onBackPressed checks it last.
	 */
	protected boolean canPopBack() {
		return true;
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			if (this.isFullscreen()) {
				this.applySystemUiFlags(!this.fullscreenApplied);
				this.fullscreenApplied = true;
			}
			this.layoutNavHelp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PrefsHelper ph = PrefsHelper.getInstance(this);

		if(savedInstanceState == null) {
			this.busHandler.sendEmptyMessageDelayed(3, 540000);
		}

		// automatic day/night switching by hour
		if(PrefsHelper.getInstance(this).isReadingsAutoSwitchMode()) {
			// The day check includes daySwitch and excludes nightSwitch. With 7 and 19, hour 18 is
			// day and hour 19 is night.
			int hourOfDay = TimeUtils.getCurrentHour();
			int daySwitch = PrefsHelper.getInstance(this).getDaySwitch();
			int nightSwitch = PrefsHelper.getInstance(this).getNightSwitch();
			PrefsHelper.getInstance(this).setContentModeAuto( (hourOfDay >= daySwitch && hourOfDay < nightSwitch));
		} else {
			PrefsHelper.getInstance(this).clearContentModeAuto();
		}

		this.navDrawerOnStart = ph.isDrawerPositionLeft();

		this.drawerLayout = this.findViewById(R.id.drawer_layout);
		this.navView = this.findViewById(R.id.nav_view);

		if (!this.navDrawerOnStart) {
			DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) this.navView.getLayoutParams();
			lp.gravity = Gravity.END;
			this.navView.setLayoutParams(lp);
		}

		this.searchToolbar = this.findViewById(R.id.search_toolbar);
		this.searchField = this.findViewById(R.id.search_field);
		this.searchResultText = this.findViewById(R.id.search_result);

		this.mainLayout = this.findViewById(R.id.layout_main);

		this.navHelpLayout = this.mainLayout.findViewById(R.id.include_novel_nav_help);
		this.navHelpMenu = this.navHelpLayout.findViewById(R.id.novel_nav_help_menu);
		this.navHelpToc = this.navHelpLayout.findViewById(R.id.novel_nav_help_toc);
		this.navHelpJump = this.navHelpLayout.findViewById(R.id.novel_nav_help_jump);
		this.navPrevText = this.navHelpLayout.findViewById(R.id.novel_nav_text_prev);
		this.navNextText = this.navHelpLayout.findViewById(R.id.novel_nav_text_next);
		this.navSepPage = this.navHelpLayout.findViewById(R.id.novel_nav_sep_page);
		this.navSepBorder = this.navHelpLayout.findViewById(R.id.novel_nav_sep_border);
		this.navSepLeft = this.navHelpLayout.findViewById(R.id.novel_nav_sep_left);
		this.navSepRight = this.navHelpLayout.findViewById(R.id.novel_nav_sep_right);

		this.opPanel = this.mainLayout.findViewById(R.id.include_novel_op_panel);
		this.opAdjust = this.opPanel.findViewById(R.id.novel_op_adjust);
		this.opStop = this.opPanel.findViewById(R.id.novel_op_stop);
		this.opBottomContainer = this.opPanel.findViewById(R.id.novel_op_bottom_container);
		this.autoScrollStepText = this.opPanel.findViewById(R.id.novel_auto_scroll_step);
		this.autoScrollStepSeekBar = this.opPanel.findViewById(R.id.novel_auto_scroll_step_seekbar);
		this.stepAddButton = this.opPanel.findViewById(R.id.novel_step_add);
		this.stepMinusButton = this.opPanel.findViewById(R.id.novel_step_minus);
		this.opAdjust = this.opPanel.findViewById(R.id.novel_op_adjust);
		this.opTopContainer = this.opPanel.findViewById(R.id.novel_op_top_container);
		this.autoScrollTsText = this.opPanel.findViewById(R.id.novel_auto_scroll_ts);
		this.autoScrollTsSeekBar = this.opPanel.findViewById(R.id.novel_auto_scroll_ts_seekbar);
		this.tsAddButton = this.opPanel.findViewById(R.id.novel_auto_scroll_ts_add);
		this.tsMinusButton = this.opPanel.findViewById(R.id.novel_auto_scroll_ts_minus);
		this.ttsPlusButton = this.opPanel.findViewById(R.id.novel_tts_plus);
		this.ttsMinusButton = this.opPanel.findViewById(R.id.novel_tts_minus);
		this.ttsSpeedText = this.opPanel.findViewById(R.id.novel_tts_speed);
		this.ttsPlayButton = this.opPanel.findViewById(R.id.novel_tts_play);

		this.updateScreenTimeout(true);

		this.setupSearchBar();

		this.navHelpLayout.setOnClickListener(this);
		this.initOpPanel();

		this.setupTtsButtons();

		this.navView.setNavigationItemSelectedListener(this);
		this.setupDrawer();

		this.appearanceMode = PrefsHelper.getInstance(this).getCurMenuTextSize();
		this.updateNavTextAppearance(this.appearanceMode);

		this.backgroundPath = ph.getBgImage();

		// Registered here and unregistered in onDestroy, so bus events reach the activity for its
		// whole life.
		BusHelper.getInstance().register(this.busListener);

		// The observer is bound to the lifecycle, so preference changes call onPrefChanged only
		// while the observer is active.
		this.getLifecycle().addObserver(new SharedPreferencesObserver(
				PreferenceManager.getDefaultSharedPreferences(this),
				key -> BaseNovelActivity.this.onPrefChanged(key)));

		this.updateMenuState();

		if (savedInstanceState == null) {
			this.readStartTime = TimeUtils.getCurrentTimeMillis();
		} else {
			long now = TimeUtils.getCurrentTimeMillis();
			this.readStartTime = savedInstanceState
					.getLong(this.getClass().getSimpleName() + "_tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL", -1);
			if (this.readStartTime < 0) {
				this.readStartTime = now;
			}
			this.pauseTime = savedInstanceState
					.getLong(this.getClass().getSimpleName() + "_tw.mivetra.easyreader.args.EXTRA_PAUSE_TO_READ_NOVEL", -1);
			if ((now - this.pauseTime) >= 120000) {
				this.readStartTime = now;
			}
		}
		this.scheduleReminder(false);

		this.requestStoragePermission();
	}

	@Override
	protected void onDestroy() {
		this.onTTSStateChanged(true);
		this.unbindTts();
		BusHelper.getInstance().unregister(this.busListener);
		super.onDestroy();
	}

	/**
	 * Unlocks the drawer and tells the subclass that search mode has ended, even if the toolbar is
	 * already hidden. If the toolbar is showing, it also restores the menu items, clears the field
	 * and result, applies fullscreen again and redoes the help layout. The viewer is notified only
	 * when notifyChild is true.
	 */
	protected final void closeSearch(boolean notifyChild) {
		this.setDrawerLocked(false, true);
		this.onSearchModeChanged(false);
		if (this.searchToolbar.getVisibility() == View.GONE) {
			return;
		}
		Menu menu = this.navView.getMenu();
		UiUtils.setMenuItemVisible(menu, R.id.nav_menu_search, true);
		UiUtils.setMenuItemVisible(menu, R.id.nav_menu_stop_search, false);
		this.hideKeyboard();
		this.searchToolbar.setVisibility(View.GONE);
		this.searchField.clearFocus();
		this.searchField.setText("");
		this.searchResultText.setText("");
		this.searchResultText.setVisibility(View.GONE);
		if (this.isFullscreen()) {
			this.applySystemUiFlags(!this.fullscreenApplied);
			this.fullscreenApplied = true;
		}
		this.layoutNavHelp();
		if (!notifyChild) {
			return;
		}
		NovelBusCmd cmd = this.createBusCmd();
		if (cmd == null) {
			return;
		}
		cmd.action = cmd.id = R.id.nav_menu_stop_search;
		BusHelper.getInstance().post(cmd);
	}

	/**
	 * Returns a fresh command for a bus post; null means no command can be built now, and every
	 * caller then skips its post.
	 */
	protected abstract NovelBusCmd createBusCmd();

	/**
	 * Hook for subclasses; called when search opens from the drawer and each time closeSearch
	 * runs.
	 */
	protected void onSearchModeChanged(boolean on) {
	}

	/**
	 * Sets up the op panel's buttons, tints both bars grey, and loads their values. While a bar is
	 * being dragged, the label follows it and the hide timer is paused. On release, the value is
	 * saved and the 5000 ms hide countdown starts again.
	 */
	private void initOpPanel() {
		this.opStop.setOnClickListener(this);

		this.stepAddButton.setOnClickListener(this);
		this.stepMinusButton.setOnClickListener(this);
		this.tsAddButton.setOnClickListener(this);
		this.tsMinusButton.setOnClickListener(this);

		PorterDuffColorFilter theFilter = new PorterDuffColorFilter(
				ContextCompat.getColor(this, R.color.m_grey_300), PorterDuff.Mode.SRC_IN);

		this.autoScrollStepSeekBar.getProgressDrawable().setColorFilter(theFilter);
		this.autoScrollStepSeekBar.getThumb().setColorFilter(theFilter);

		this.autoScrollTsSeekBar.getProgressDrawable().setColorFilter(theFilter);
		this.autoScrollTsSeekBar.getThumb().setColorFilter(theFilter);

		this.updateSeekBarsFromPrefs();

		this.autoScrollStepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				BaseNovelActivity.this.autoScrollStepText.setText(String.format(Locale.US, "%04d", progress));
				BaseNovelActivity.this.scheduleHideOpPanel(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				BaseNovelActivity.this.scheduleHideOpPanel(true);
				int progress = seekBar.getProgress();
				BaseNovelActivity.this.autoScrollStepText.setText(String.format(Locale.US, "%04d", progress));
				PrefsHelper.getInstance(BaseNovelActivity.this).setAutoScrollDis(progress);
			}
		});

		this.autoScrollTsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows (progress + 1) * 10 while dragging, so progress 4 shows "0050".
				// On release, the label shows the interval stored in the preferences.
				BaseNovelActivity.this.autoScrollTsText.setText(String.format(Locale.US, "%04d", (progress + 1) * 10));
				BaseNovelActivity.this.scheduleHideOpPanel(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				BaseNovelActivity.this.scheduleHideOpPanel(true);
				PrefsHelper ph = PrefsHelper.getInstance(BaseNovelActivity.this);
				ph.setAutoScrollTs(seekBar.getProgress());
				BaseNovelActivity.this.autoScrollTsText
						.setText(String.format(Locale.US, "%04d", ph.getAutoScrollInterval()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == this.navHelpLayout.getId()) {
			if (this.navHelpLayout.getVisibility() == View.VISIBLE) {
				this.navHelpLayout.setVisibility(View.GONE);
			}
		} else if (v.getId() == this.opPanel.getId()) {
			this.showAutoScrollAdjust();
		} else if (v.getId() == this.opStop.getId()) {
			if (this.isTTSPlaying()) {
				this.onTTSStateChanged(true);
			} else if (this.isAutoScrolling()) {
				this.requestStopAutoScroll();
			}
		} else if (v.getId() == this.stepAddButton.getId() || v.getId() == this.stepMinusButton.getId()) {
			if (!this.isAutoScrolling()) {
				return;
			}
			boolean add = (v.getId() == this.stepAddButton.getId());
			int now = this.autoScrollStepSeekBar.getProgress() + (add ? 1 : -1);
			if (now > this.autoScrollStepSeekBar.getMax()) {
				now = this.autoScrollStepSeekBar.getMax();
			} else if (now < 0) {
				now = 0;
			}
			this.autoScrollStepSeekBar.setProgress(now);
			// Each bar keeps its own pending save. Each press restarts the 2000 ms delay, so rapid
			// presses write once.
			this.mainHandler.removeCallbacks(this.stepSaveTask);
			this.mainHandler.postDelayed(this.stepSaveTask, 2000);
			this.scheduleHideOpPanel(false);
		} else if (v.getId() == this.tsAddButton.getId() || v.getId() == this.tsMinusButton.getId()) {
			boolean add = (v.getId() == this.tsAddButton.getId());
			int now = this.autoScrollTsSeekBar.getProgress() + (add ? 1 : -1);
			if (now > this.autoScrollTsSeekBar.getMax()) {
				now = this.autoScrollTsSeekBar.getMax();
			} else if (now < 0) {
				now = 0;
			}
			this.autoScrollTsSeekBar.setProgress(now);
			this.mainHandler.removeCallbacks(this.tsSaveTask);
			this.mainHandler.postDelayed(this.tsSaveTask, 1000);
			this.scheduleHideOpPanel(false);
		} else if (v.getId() == this.ttsPlusButton.getId() || v.getId() == this.ttsMinusButton.getId()) {
			int now = PrefsHelper.getInstance(BaseNovelActivity.this).getTtsSpeed();
			// The speed is kept in 0..15. A press that would go to 16 or -1 is ignored, so nothing
			// is saved or sent.
			now = (v.getId() == R.id.novel_tts_plus) ? ++now : --now;
			if ((now >= 0) && (now <= 15)) {// speed range 0-15
				PrefsHelper.getInstance(BaseNovelActivity.this).setTtsSpeed(now);
				this.ttsSpeedText.setText(String.format("x %2s", UiUtils.getBrightnessText(this)));
				TTSService svc = this.getTTSService();
				if (svc != null) {
					svc.onSpeechRateChanged();
				}
				this.mainHandler.removeCallbacks(this.ttsUpdateTask);
				this.mainHandler.postDelayed(this.ttsUpdateTask, 750);
			}
		} else if (v.getId() == this.ttsPlayButton.getId()) {
			if (this.isTTSPlaying()) {
				this.getTTSService().resume();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.applyCutoutMode(this.isFullscreen());

		this.updateTimeReceiver();
		this.registerBatteryReceiver();

		this.screenTimedOut = false;
	}

	@Override
	public void onTTSStateChanged(boolean checkServiceState) {
		this.setDrawerLocked(false, true);
		this.mainHandler.removeCallbacks(this.ttsUpdateTask);
		this.opPanel.setVisibility(View.GONE);
		this.ttsPlusButton.setVisibility(View.GONE);
		this.ttsMinusButton.setVisibility(View.GONE);
		this.ttsSpeedText.setVisibility(View.GONE);
		this.ttsPlayButton.setVisibility(View.GONE);

		boolean tts = this.isTTSPlaying();
		if (this.ttsBound) {
			if (checkServiceState && tts) {
				if (PrefsHelper.getInstance(this).isTtsDebug()) {
					AppLogger.logDebugRelease(logTag, "stop tts due to on tts stopped. stopservice: %s",
							checkServiceState);
				}
				this.getTTSService().stop(true, true, false);
			}
		}
		this.ttsPlaying = false;
		if (tts) {
			NovelBusCmd cmd = this.createBusCmd();
			if (cmd == null) {
				return;
			}
			cmd.action = cmd.id = R.id.nav_menu_tts;
			cmd.ttsActive = cmd.enabled = false;
			BusHelper.getInstance().post(cmd);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.busHandler.removeMessages(3);

		if (this.isTTSPlaying()) {
			// stop TTS on screen timeout or when background playback is off
			if (this.screenTimedOut || PrefsHelper.getInstance(this).isBackgroundOff()) {
				if (PrefsHelper.getInstance(this).isTtsDebug()) {
					AppLogger.logDebugRelease(logTag, "stop tts due to screen timeout: %s, or not background: %s",
							this.screenTimedOut, PrefsHelper.getInstance(this).isBackgroundOff());
				}
				this.onTTSStateChanged(true);
				this.unbindTts();
			}
		} else {
			this.unbindTts();
		}

		if (this.timeReceiver != null) {
			this.unregisterReceiver(this.timeReceiver);
		}
		this.timeReceiver = null;

		if (this.batteryReceiver != null) {
			this.unregisterReceiver(this.batteryReceiver);
		}
		this.batteryReceiver = null;

		this.pauseTime = TimeUtils.getCurrentTimeMillis();
		this.cancelReminder();
		this.mainHandler.removeCallbacks(this.screenTimeoutTask);
	}

	@Override
	public final void onBackPressed() {
		try {
			if (this.drawerLayout.isDrawerOpen(this.navView)) {
				this.drawerLayout.closeDrawer(this.navView);
			} else if (this.searchToolbar.getVisibility() == View.VISIBLE) {
				this.closeSearch(true);
			} else if (PrefsHelper.getInstance(this).isTtsBackKeyToStop() && this.isTTSPlaying()) {
				if (PrefsHelper.getInstance(this).isTtsDebug()) {
					AppLogger.logDebugRelease(logTag, "stop tts due to backkey pressed");
				}
				this.onTTSStateChanged(true);
			} else if (this.canPopBack()) {
				super.onBackPressed();
			}
		} catch (IllegalStateException e) {
		}

	}

	/**
	 * Locking keeps the drawer closed against swipes; the indicator setting is applied either way.
	 */
	protected final void setDrawerLocked(boolean lock, boolean enableIndicator) {
		if (lock) {
			this.syncDrawerToggle(enableIndicator);
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else {
			this.syncDrawerToggle(enableIndicator);
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void onAutoScrollStart() {
		this.setDrawerLocked(true, false);
		UiUtils.setMenuItemVisible(this.navView.getMenu(), R.id.nav_menu_auto_scroll, false);
		UiUtils.setMenuItemVisible(this.navView.getMenu(), R.id.nav_menu_stop_auto_scroll, true);
		this.autoScrolling = true;

		this.updateSeekBarsFromPrefs();

		this.opPanel.setVisibility(View.VISIBLE);

		this.opTopContainer.setVisibility(PrefsHelper.getInstance(this).isDisplayBelowTwo() ? View.GONE : View.VISIBLE);

		this.opBottomContainer.setVisibility(View.VISIBLE);
		this.autoScrollStepSeekBar.setVisibility(View.VISIBLE);
		this.autoScrollStepText.setVisibility(View.VISIBLE);

		this.showAutoScrollAdjust();
	}

	/**
	 * The preference or force decides whether the overlay is shown, and it is laid out right after
	 * it becomes visible.
	 */
	protected final void showNavHelp(boolean force) {
		if (PrefsHelper.getInstance(this).isShowNavHelp() || force) {
			this.navHelpLayout.setVisibility(View.VISIBLE);
			this.layoutNavHelp();
		}
	}

	@Override
	public void showAutoScrollAdjust() {
		if (!this.isAutoScrolling()) {
			return;
		}
		this.opAdjust.setVisibility(View.VISIBLE);
		this.opAdjust.setAlpha(1.0f);
		this.scheduleHideOpPanel(true);
	}

	@Override
	public void onAutoScrollPause() {
		this.setDrawerLocked(false, true);
		this.opPanel.setVisibility(View.GONE);
		UiUtils.setMenuItemVisible(this.navView.getMenu(), R.id.nav_menu_auto_scroll, true);
		UiUtils.setMenuItemVisible(this.navView.getMenu(), R.id.nav_menu_stop_auto_scroll, false);
		this.autoScrolling = false;
		this.scheduleHideOpPanel(false);
	}

	@Override
	public TTSService getTTSService() {
		return this.ttsService;
	}

	protected final void hideNavHelp() {
		this.navHelpLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean isTTSPlaying() {
		return this.ttsPlaying;
	}

	@Override
	public boolean isAutoScrolling() {
		return this.autoScrolling;
	}

	@Override
	public boolean isAutoScrollMode() {
		return this.isAutoScrolling();
	}

	@Override
	public void showAutoScrollPanel() {
		this.showAutoScrollAdjust();
	}

	@Override
	public void onAutoScrollStarted() {
		this.onAutoScrollStart();
	}

	@Override
	public void onAutoScrollStopped() {
		this.onAutoScrollStop();
	}

	@Override
	public void toggleMenu() {
		if (this.drawerLayout.isDrawerOpen(this.navView)) {
			this.drawerLayout.closeDrawer(this.navView);
		} else {
			this.drawerLayout.openDrawer(this.navView);
		}
	}

	@Override
	public void setSearching(boolean searching) {
		// Cleared matches leave no result count on the search bar.
		if (!searching) {
			this.searchResultText.setText("");
			this.searchResultText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFindResult(int which, int count) {
		this.onSearchProgress(which, count);
	}

	@Override
	public boolean isTtsOn() {
		return this.isTTSPlaying();
	}

	@Override
	public void stopTts(boolean stopService) {
		this.onTTSStateChanged(stopService);
	}

	/**
	 * Decides whether applying fullscreen may show the fullscreen reminder dialog; the dialog is
	 * shown only when this returns false.
	 */
	protected abstract boolean isFullscreenSupported();

	/**
	 * Called from message 2, about 250 ms after requestTts() finds the service bound.
	 */
	protected abstract void onTtsReady(TTSService service);

	@Override
	public void onUserInteraction() {
		this.updateScreenTimeout(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(this.getClass().getSimpleName() + "_tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL",
				this.readStartTime);
		outState.putLong(this.getClass().getSimpleName() + "_tw.mivetra.easyreader.args.EXTRA_PAUSE_TO_READ_NOVEL",
				this.pauseTime);
	}

	private void showBrightnessDialog() {
		(new BrightnessSettingsDialog()).show(this.getSupportFragmentManager(), null);
	}

	/**
	 * Writes one fixed line through the imported Logger and then starts the intent. A null intent
	 * does nothing after the log line.
	 */
	public static void startActivityWithLog(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * Otto subscriber held apart from the activity. It turns dialog results and TTS and
	 * help-overlay events into calls on the owning activity, which it casts to BaseNovelActivity.
	 */
	private static class BusEventListener {
		AppCompatActivity activity;

		BusEventListener(AppCompatActivity activity) {
			this.activity = activity;
		}

		@Subscribe
		public void onEvent(ChoiceDialog.Result result) {
			if (rotateEventTag.equals(result.getEvent())) {
				PrefsHelper ph = PrefsHelper.getInstance(this.activity);
				int currentRotation = ph.getReadDirection();
				// Reverses the dialog mapping: choice 0 is stored as 999, and choice c is stored
				// as c - 1. Choosing the direction already stored does nothing.
				int pendingRotation = result.getChoice() == 0 ? 999 : result.getChoice() - 1;
				if (currentRotation == pendingRotation) {
					return;
				}
				// If applying the orientation throws, the old direction is stored again and the
				// menu is redrawn, so the preference and the screen stay in step.
				try {
					ph.setReadDirection(pendingRotation);
					((BaseNovelActivity) this.activity).updateRotationMenu();
					UiUtils.setOrientationMode(this.activity, pendingRotation);
				} catch (Exception e) {
					ph.setReadDirection(currentRotation);
					((BaseNovelActivity) this.activity).updateRotationMenu();
				}
			} else if (backgroundEventTag.equals(result.getEvent())) {
				// Choice 0 opens the image picker, whose result goes to onFileChosen. Any other
				// choice clears a stored background; with none stored, nothing happens.
				if (result.getChoice() == 0) {
					Intent intent = FileManagerUtil.openImage();
					((BaseNovelActivity) this.activity).fileChooserLauncher.launch(intent);
				} else if (!TextUtils.isEmpty(((BaseNovelActivity) this.activity).backgroundPath)) {
					PrefsHelper.getInstance(this.activity).setBgImage(null);
					((BaseNovelActivity) this.activity).backgroundPath = null;
					UiUtils.showToast(this.activity, R.string.msg_exit_novel_to_change_background);
				}
			} else if (contentSettingsEventTag.equals(result.getEvent())) {
				// Only choice 2 of the content settings dialog is handled here; it opens the
				// background dialog with the select and reset options.
				if (result.getChoice() == 2) {// background
					String[] options = {((BaseNovelActivity) this.activity).getString(R.string.menu_select_file),
							((BaseNovelActivity) this.activity).getString(R.string.menu_reset)};
					ChoiceDialog.newInstance(new ChoiceDialog.Builder(backgroundEventTag, options).build())
							.showWithTag(((BaseNovelActivity) this.activity).getSupportFragmentManager());
				}
			}
		}

		@Subscribe
		public void onBusEvent(TTSService.TTSServiceEvent evt) {
			((BaseNovelActivity) this.activity).onTtsServiceEvent(evt);
		}

		@Subscribe
		public void onRecvNavHelpEvent(NavHelpEvent evt) {
			((BaseNovelActivity) this.activity).onNavHelpEvent(evt);
		}
	}

	@Override
	public void requestTts() {
		if (!this.ttsBound) {
			this.bindTts();
			return;
		}
		this.setDrawerLocked(true, false);
		this.busHandler.removeMessages(2);
		this.busHandler.sendEmptyMessageDelayed(2, 250);
	}

	/**
	 * Errors reset the TTS UI without stopping the service. If TTS is available, the error message
	 * is shown; otherwise the service is unbound. A started event shows the controls, and pause or
	 * resume shows or hides the play button while speech is active.
	 */
	protected void onTtsServiceEvent(TTSService.TTSServiceEvent event) {
		if (event.error) {
			if (PrefsHelper.getInstance(this).isTtsDebug()) {
				AppLogger.logDebugRelease(logTag, "stop tts due to tts service event. err: %s, errmsg: %s", event.errorCode,
						event.errorMessage);
			}
			this.onTTSStateChanged(false);
			if (NovelApp.isTtsAvailable()) {
				if (event.errorMessage != null) {
					UiUtils.showToastText(this, event.errorMessage);
				}
			} else {
				if (this.ttsBound) {
					this.unbindService(this.ttsConnection);
					this.ttsBound = false;
					this.ttsService = null;
				}
			}
		} else if (event.started) {
			this.onTtsStarted();
		} else if (event.paused || event.resumed) {
			// show the play button while paused
			if (NovelApp.isTtsAvailable() && this.isTTSPlaying()) {
				this.ttsPlayButton.setVisibility(event.paused ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Does nothing when no command can be built. Otherwise it shows the panel with only the TTS
	 * controls visible, marks speech as playing, and tells the viewer that TTS is on.
	 */
	public void onTtsStarted() {
		NovelBusCmd cmd = this.createBusCmd();
		if (cmd == null) {
			return;
		}
		this.opPanel.setVisibility(View.VISIBLE);
		this.opAdjust.setVisibility(View.INVISIBLE);
		this.opBottomContainer.setVisibility(View.INVISIBLE);
		this.ttsPlusButton.setVisibility(View.VISIBLE);
		this.ttsMinusButton.setVisibility(View.VISIBLE);
		this.ttsSpeedText.setVisibility(View.VISIBLE);

		this.ttsSpeedText.setText(String.format("x %2s", UiUtils.getBrightnessText(this)));
		this.ttsPlaying = true;

		cmd.action = cmd.id = R.id.nav_menu_tts;
		cmd.ttsActive = cmd.enabled = true;
		BusHelper.getInstance().post(cmd);
	}

	// forwards clock ticks to the viewer
	private class TimeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores any action except ACTION_TIME_TICK, then posts the current time text to the
			// viewer.
			if (intent.getAction() == null || intent.getAction().compareTo(Intent.ACTION_TIME_TICK) != 0) {
				return;
			}
			NovelBusCmd cmd = BaseNovelActivity.this.createBusCmd();
			if (cmd == null) {
				return;
			}
			cmd.action = cmd.id = R.id.novel_cmd_update_clock;
			cmd.clockText = cmd.clock = TimeUtils.getCurrentTimeText();
			BusHelper.getInstance().post(cmd);
		}
	}

	// forwards battery level changes to the viewer
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null || intent.getAction().compareTo(Intent.ACTION_BATTERY_CHANGED) != 0) {
				return;
			}
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// A zero level or scale would give a meaningless percentage or divide by zero, so that
			// broadcast is skipped.
			if (level == 0 || scale == 0) {
				return;
			}
			BaseNovelActivity.this.obtainViewModel().setBatteryInfo(
					"B:" + ((level * 100) / scale) + "%");
			BaseNovelActivity.this.postBatteryUpdate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// relayout after the window has settled
		this.getBinding().getRoot().postDelayed(() -> {
			BaseNovelActivity.this.refreshAfterConfigChange();
		}, 150);
	}

	/**
	 * Uses false for the reminder argument, so a configuration change never shows the fullscreen
	 * reminder dialog.
	 */
	private void refreshAfterConfigChange() {
		if (this.isFinishing()) {
			return;
		}
		if (this.isFullscreen()) {
			this.applySystemUiFlags(false);
		}
		this.layoutNavHelp();
	}

	/**
	 * Shown only when the preference allows it and the subclass reports no fullscreen support.
	 */
	private void showFullscreenReminder() {
		if (PrefsHelper.getInstance(this).isShowFullscreenReminder() && !this.isFullscreenSupported()) {
			ReminderDialog.newInstance(this.getString(R.string.label_fullscreen_reminder))
					.showWithTag(this.getSupportFragmentManager());
		}
	}

}
