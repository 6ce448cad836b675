/*
 * Prepares the app on the splash screen and reports through LiveData and bound observable fields
 * whether it is ready or why it failed. startLoading installs the security provider, then runs two
 * cleanup jobs once and two startup checks (download folder, plugins) on NovelApp's executor. Each
 * successful check sets a bit in completedTasks through markTaskDone, which restarts a short timer
 * on the handler; readyLiveData becomes true only when both bits are set. A failed check clears
 * its guard flag so a later startLoading runs it again. handleIntent picks one launch event from
 * the intent extras, and it fires no event once the app is ready.
 */
package tw.mivetra.easyreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.ConsentUtil;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class SplashViewModel extends BaseViewModel {

    protected static final Logger log = LoggerFactory.getLogger(SplashViewModel.class.getSimpleName());

    /**
     * Observable fields read by data binding, so changing them updates the splash layout directly.
     */
    public final ObservableBoolean loading = new ObservableBoolean(true);
    public final ObservableBoolean confirmVisible = new ObservableBoolean(false);
    public final ObservableBoolean hasError = new ObservableBoolean(false);
    public final ObservableBoolean retryVisible = new ObservableBoolean(false);
    public final ObservableField<String> errorMessage = new ObservableField<>();

    private SingleLiveEvent<Boolean> newsEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Boolean> pluginsEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Boolean> appEvent = new SingleLiveEvent<>();
    private SingleLiveEvent<Boolean> defaultEvent = new SingleLiveEvent<>();
    private ConfirmResultEvent confirmEvent = new ConfirmResultEvent();

    private MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private MutableLiveData<GooglePlayServicesRepairableException> repairErrorLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> readyLiveData = new MutableLiveData<>();

    private SingleLiveEvent<Void> finishEvent = new SingleLiveEvent<>();

    private PermissionEvent permissionEvent;

    /**
     * Set by showError and read through shouldQuit, so the screen knows whether the last error
     * should close it.
     */
    private boolean quitOnError = false;

    private int completedTasks = 0; // bit flags: 0x01 dl folder checked, 0x02 plugins loaded

    /**
     * Guards set before a job is queued. The two cleanup guards are never reset, so cleanup runs
     * once per view model. The two check guards are reset when their check fails, which lets a
     * retry queue it again.
     */
    private boolean unusedPrefsCleared = false;
    private boolean deletedDataCleared = false;
    private boolean dlFolderChecked = false;
    private boolean pluginsChecked = false;
    private boolean permissionPending = false; // a permission request awaits its answer

    /**
     * Carries message 1, the debounced signal to re-test completedTasks for readiness.
     */
    private final Handler handler = new Handler(msg -> onReadyMessage(msg));

    private final Runnable clearPrefsTask = () -> clearStalePrefs();
    private final Runnable clearDbTask = () -> clearDeletedData();
    private final Runnable checkDlFolderTask = () -> checkDownloadFolder();
    private final Runnable checkPluginsTask = () -> checkPlugins();

    public SplashViewModel(Context context) {
        super(context);
    }

    /**
     * True only after handleIntent has fired defaultEvent; a null value, meaning no event yet,
     * counts as false.
     */
    private boolean isStartPending() {
        Boolean value = defaultEvent.getValue();
        return value != null ? value : false;
    }

    /**
     * Returns true to mark the message handled. A message that finds only one bit set does
     * nothing; the later markTaskDone queues another.
     */
    private boolean onReadyMessage(Message msg) {
        if (msg.what == 1 && completedTasks == 0x03) {
            readyLiveData.postValue(true);
        }
        return true;
    }

    /**
     * Moves preference values to newer keys, drops dated "good_" keys from earlier days, and
     * writes only if something changed.
     */
    private void clearStalePrefs() {
        SharedPreferences prefs = PrefsHelper.getInstance(getContext()).getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;

        // The old boolean becomes a string flag under a new key, "1" for true and "0" for false. A
        // missing value reads as true.
        if (prefs.contains("prefs_manipulate_click_to_scroll")) {
            if (prefs.getBoolean("prefs_manipulate_click_to_scroll", true)) {
                editor.putString("prefs_manipulate_click_to_scroll_t", "1");
            } else {
                editor.putString("prefs_manipulate_click_to_scroll_t", "0");
            }
            editor.remove("prefs_manipulate_click_to_scroll");
            changed = true;

        }

        if (prefs.contains("pref_general_nav_menu_text_size")) {
            editor.putString("pref_general_menu_text_size", prefs.getString("pref_general_nav_menu_text_size", "0"));
            editor.remove("pref_general_nav_menu_text_size");
            changed = true;
        }

        String today = TimeUtils.today();
        // Keeps only "good_" keys that end with today's string from TimeUtils.today(). Any other
        // "good_" key is removed.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().endsWith(today) && entry.getKey().startsWith("good_")) {
                editor.remove(entry.getKey());
                changed = true;
            }
        }

        if (changed) {
            editor.apply();
        }
    }

    /**
     * For each kind of record whose sync item is not selected, the deleted records are purged.
     * When an item is selected, its deleted records are kept.
     */
    private void clearDeletedData() {
        Context context = getContext();
        if (!PrefsUtils.isSyncItem11Selected(context)) {
            MyDatabase.getInstance(getContext()).favoriteDao().deleteDeletedFavorites();
            MyDatabase.getInstance(getContext()).favCatDao().purgeDeleted();
        }
        if (!PrefsUtils.isSyncItem12Selected(context)) {
            MyDatabase.getInstance(getContext()).bookmarkDao().clearAllDeleted();
        }
        if (!PrefsUtils.isSyncItemSelected(context, 15)) {
            MyDatabase.getInstance(getContext()).readNoteDao().purgeDeletedNotes();
        }
        if (!PrefsUtils.isSyncItem13Selected(context)) {
            MyDatabase.getInstance(getContext()).readLogDao().deleteAllDeleted();
        }
    }

    /**
     * Runs on the executor thread, so the error goes through showError's threaded path. Only the
     * first error is shown, and this one offers retry.
     */
    private void onCheckDownloadFolderFinished(String err) {
        log.debug("Run check dl folder task finished. errMsg: {}", err);
        if (err == null) {
            markTaskDone(0x01);
        } else {
            // Clearing the guard lets the next runStartupTasks queue the check again.
            dlFolderChecked = false;
            if (!hasError.get()) {
                showError(err, false, true, true);
            }
        }
    }

    /**
     * Builds an error message, or leaves it null when the download folder is usable. The finally
     * block reports the result whichever branch is taken.
     */
    private void checkDownloadFolder() {
        String err = null;
        log.debug("Run check dl folder task");
        Context context = getContext();
        PrefsHelper helper = PrefsHelper.getInstance(context);
        String dlFolder = helper.dLFolder();

        try {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                File cover = new File(cacheDir, "cover");
                if (!cover.exists()) {
                    cover.mkdirs();
                }
            }

            // With no folder stored, the app directory is used and saved, so later launches skip
            // this step.
            if (dlFolder == null) {
                dlFolder = AppUtils.getAppDirectory(getContext());
                helper.dLFolder(dlFolder);
            }

            // The folder passes only if it exists, is not a file, reports documents, and has a
            // ".nomedia" entry. That entry may be seen through File or through FileObj. On API 29
            // and above the message includes the folder path.
            if (dlFolder == null) {
                err = context.getString(R.string.msg_failed_to_create_dl_folder);
            } else {
                log.info("dl folder: {}", dlFolder);
                FileObj folder = new FileObj(getContext(), dlFolder, true, true);
                if (!folder.exists()) {
                    err = context.getString(R.string.msg_failed_to_create_dl_folder);
                } else if (folder.isFile()) {
                    err = context.getString(R.string.msg_invalid_dl_folder);
                } else if (folder.hasNoDocument()) {
                    err = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? context.getString(R.string.msg_dl_folder_not_accessible_q, dlFolder) : context.getString(R.string.msg_dl_folder_not_accessible);
                } else {
                    File nomedia = new File(dlFolder, ".nomedia");
                    if (!nomedia.exists() && !new FileObj(getContext(), nomedia, false, true).exists()) {
                        err = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? context.getString(R.string.msg_dl_folder_not_accessible_q, dlFolder) : context.getString(R.string.msg_dl_folder_not_accessible);
                    }
                }
            }
        } finally {
            onCheckDownloadFolderFinished(err);
        }
    }

    /**
     * Same flow as the download-folder result, but this error offers no retry.
     */
    private void onCheckPluginsFinished(String err) {
        log.debug("Run check plugins task finished. errMsg: {}", err);
        if (err == null) {
            markTaskDone(0x02);
        } else {
            pluginsChecked = false;
            if (!hasError.get()) {
                showError(err, false, true, false);
            }
        }
    }

    /**
     * When the installed version code differs from the stored one, update is true and is passed to
     * both loaders. Each stage stops at its first error, and finally reports it.
     */
    private void checkPlugins() {
        String err = null;
        Context context = getContext();
        PrefsHelper helper = PrefsHelper.getInstance(context);
        boolean update = AppUtils.getVersionCode(context) != helper.version_code();
        log.debug("Run check plugins task. update: {}", update);

        try {
            err = PluginsHelper.loadJar(context, update);
            if (err != null) {
                return;
            }
            String siteJsonDir = PluginsHelper.getJsonDir(context);
            if (siteJsonDir == null) {
                err = context.getString(R.string.msg_fail_to_init_site_db_path);
                return;
            }
            err = PluginsHelper.loadAllJsons(context, siteJsonDir, update);
            if (err != null) {
                return;
            }

            // The PluginsHelper singleton is reset and built again so that getVersion reads the
            // files just loaded.
            PluginsHelper.reset();
            PluginsHelper.getInstance(context);
            PluginsHelper.GetVersionResult ret = PluginsHelper.getInstance(context).getVersion();
            if (ret.err) {
                err = context.getString(R.string.msg_failed_to_load_site_db, ret.msg + "\n" + context.getString(R.string.msg_faq_reset_plugins));
                return;
            }
        } catch (IOException e) {
            // An I/O failure in any stage becomes the error text.
            err = e.toString();
        } finally {
            onCheckPluginsFinished(err);
        }
    }

    /**
     * LiveData setValue must be called on the main thread, so callers on background threads pass
     * threaded=true to use postValue. Any error also forces readyLiveData to false.
     */
    private void showError(String msg, boolean quit, boolean threaded, boolean retry) {
        if (threaded) {
            errorLiveData.postValue(msg);
            readyLiveData.postValue(false);
        } else {
            errorLiveData.setValue(msg);
            readyLiveData.setValue(false);
        }

        this.quitOnError = quit;
        errorMessage.set(msg);
        // A null message clears the error state instead of showing it.
        hasError.set(msg != null);
        retryVisible.set(retry);
    }

    /**
     * Once readyLiveData holds true, launch events are no longer fired.
     */
    private void postEvent(SingleLiveEvent<Boolean> event) {
        if (readyLiveData.getValue() != null && readyLiveData.getValue()) {
            return;
        }
        event.setValue(true);
    }

    /**
     * Synchronized because both checks can finish at once on executor threads. Each call cancels
     * the pending message and queues a new one 250 ms later. Example: the folder check finishes at
     * 0 ms (0x01) and plugins at 100 ms (0x03); the first message is dropped and the one at 350 ms
     * sees 0x03 and posts ready.
     */
    private synchronized void markTaskDone(int flag) {
        completedTasks |= flag;
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 250);
    }

    private void runCleanup() {
        if (!unusedPrefsCleared) {
            unusedPrefsCleared = true;
            log.debug("Clear unused prefs");
            NovelApp.executor().execute(clearPrefsTask);
        }
        if (!deletedDataCleared) {
            deletedDataCleared = true;
            log.debug("Clear DB deleted data");
            NovelApp.executor().execute(clearDbTask);
        }
    }

    /**
     * Guards are set before submitting so repeated calls queue no duplicate job. If both bits were
     * already set by an earlier run, ready is set at once.
     */
    private void runStartupTasks() {
        if (!dlFolderChecked) {
            dlFolderChecked = true;
            NovelApp.executor().execute(checkDlFolderTask);
        }
        if (!pluginsChecked) {
            pluginsChecked = true;
            NovelApp.executor().execute(checkPluginsTask);
        }
        if (completedTasks == 0x03) {
            readyLiveData.setValue(true);
        }
    }

    /**
     * Runs on the calling thread. A repairable Play Services error is passed to observers so they
     * can offer a repair. If Play Services is absent, the error is ignored and loading goes on.
     */
    private void updateSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
            repairErrorLiveData.setValue(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play Services not available.
        }
    }

    public ConfirmResultEvent getConfirmEvent() {
        return confirmEvent;
    }

    public boolean shouldQuit() {
        return quitOnError;
    }

    /**
     * Acts only on a granted result while a default start is pending. Permissions are checked
     * again, and a refusal shows an error that closes the screen.
     */
    public void onPermissionsChecked(boolean pass) {
        if (pass && isStartPending()) {
            if (PermissionUtils.hasPermissions(getContext(), AppUtils.PERMISSIONS)) {
                startLoading();
            } else {
                showNonFatalError(AppUtils.getPermissionMsg(getContext(), true).toString(), true);
            }
        }
    }

    public void setPermissionPending(boolean pending) {
        permissionPending = pending;
    }

    public void showNonFatalError(String errMsg, boolean quit) {
        showError(errMsg, quit, false, false);
    }

    public void setConfirmVisible(boolean show) {
        confirmVisible.set(show);
    }

    /**
     * Shows the confirm view and fires finishEvent for its observers.
     */
    public void showConfirm() {
        setConfirmVisible(true);
        finishEvent.call();
    }

    /**
     * Clears any earlier error before the steps run again. Completed checks keep their bits, so a
     * retry only re-runs checks whose guard was reset.
     */
    public void startLoading() {
        hasError.set(false);
        errorMessage.set(null);
        loading.set(true);

        updateSecurityProvider();
        runCleanup();
        runStartupTasks();
    }

    @Override
    public void onLoad() {
        // permissionEvent is created here, so getPermissionEvent returns null before onLoad.
        ConsentUtil.requestConsent(getContext());
        SyncAgent.getInstance(getContext()).requestSyncCheck();
        permissionEvent = new PermissionEvent(this);
    }

    /**
     * A null intent, or one with none of the three extras, fires defaultEvent. When several extras
     * are present, news wins over plugins, and plugins over app.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            postEvent(defaultEvent);
        } else {
            if (intent.hasExtra("tw.mivetra.easyreader.MSG_news") || intent.hasExtra("tw.mivetra.easyreader.MSG_plugins") || intent.hasExtra("tw.mivetra.easyreader.MSG_app")) {
                if (intent.hasExtra("tw.mivetra.easyreader.MSG_news")) {
                    postEvent(newsEvent);
                } else if (intent.hasExtra("tw.mivetra.easyreader.MSG_plugins")) {
                    postEvent(pluginsEvent);
                } else if (intent.hasExtra("tw.mivetra.easyreader.MSG_app")) {
                    postEvent(appEvent);
                }
            } else {
                postEvent(defaultEvent);
            }
        }
    }

    public SingleLiveEvent<Boolean> getAppEvent() {
        return appEvent;
    }

    public MutableLiveData<Boolean> getReadyLiveData() {
        return readyLiveData;
    }

    public MutableLiveData<GooglePlayServicesRepairableException> getRepairErrorLiveData() {
        return repairErrorLiveData;
    }

    public SingleLiveEvent<Boolean> getDefaultEvent() {
        return defaultEvent;
    }

    public SingleLiveEvent<Boolean> getNewsEvent() {
        return newsEvent;
    }

    /**
     * Null until onLoad has run.
     */
    public PermissionEvent getPermissionEvent() {
        return permissionEvent;
    }

    public SingleLiveEvent<Boolean> getPluginsEvent() {
        return pluginsEvent;
    }

    /**
     * Fired by showConfirm, with no value.
     */
    public SingleLiveEvent<Void> getFinishEvent() {
        return finishEvent;
    }
}
