/*
 * Runs the app's startup work behind a splash screen and turns any failure into an error state
 * with matching buttons. startLoading hands runStartupTasks to the app executor, which runs these
 * steps in order: preference key upgrades, database cleanup, download folder checks, plugin
 * loading, app init, and finally posting ready. A failing check calls postState with a message and
 * the needsMigration, canSkip and showFeedback flags. The button labels are mapped from
 * needsMigration, and the click handlers read all three flags to choose which event or dialog to
 * emit. Per-task booleans keep finished tasks from running again, while the folder and plugin
 * checks are retried by a later startLoading after a failure.
 */
package tw.mivetra.easyreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.migrate.MigrateWork;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class SplashActVM extends BaseViewModel {

    private static final String TAG = SplashActVM.class.getSimpleName();

    private final MyDatabase database;
    private final SyncHelper syncHelper;
    private final PrefsHelper prefsHelper;

    /**
     * UI state, written from the executor thread with postValue and from the main thread with
     * setValue; errorMessage stays null while startup has no error to show.
     */
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> canSkip = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showFeedback = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> needsMigration = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>(false);

    /**
     * One-shot signals for the activity; each holds no payload except dialogEvent, which carries a
     * built ConfirmDialog.
     */
    private final SingleLiveEvent dialogEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent settingsEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent infoEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent feedbackEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent migrateEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent exitEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent reloadEvent = new SingleLiveEvent<>();

    /**
     * Derived from needsMigration in onInit; they stay null until onInit has run.
     */
    private LiveData primaryBtnText;
    private LiveData secondaryBtnText;
    private LiveData tertiaryBtnText;

    /**
     * The first two flags are set before their task runs, so a throwing task is not repeated. The
     * last two are cleared again when their check returns false, so the next startLoading retries
     * it.
     */
    private boolean prefsCleaned = false;
    private boolean dbCleaned = false;
    private boolean dlFolderChecked = false;
    private boolean pluginsChecked = false;

    /**
     * Set in startLoading on the caller's thread and cleared in runStartupTasks' finally on the
     * executor thread, so a second startLoading during a run does not queue a second run.
     */
    private boolean running = false;

    public SplashActVM(Application application, MyDatabase database, SyncHelper syncHelper, PrefsHelper prefsHelper) {
        super(application);
        this.database = database;
        this.syncHelper = syncHelper;
        this.prefsHelper = prefsHelper;
    }

    /**
     * Runs on the executor thread. A failed check returns early without posting ready, leaving the
     * error already posted by that check; the finally clears running on every exit, including
     * exceptions.
     */
    private void runStartupTasks(final Context context) {
        final long startFrom = System.currentTimeMillis();

        try {
            // Database init comes first because clearDeletedData and checkDlFolder both use the
            // database.
            MyDatabase.init(getApplication());

            if (!prefsCleaned) {
                prefsCleaned = true;
                clearUnusedPrefs();
            }

            if (!dbCleaned) {
                dbCleaned = true;
                clearDeletedData();
            }

            if (!dlFolderChecked) {
                dlFolderChecked = true;
                if (!checkDlFolder()) {
                    dlFolderChecked = false;
                    return;
                }
            }

            if (!pluginsChecked) {
                pluginsChecked = true;
                if (!checkPlugins()) {
                    pluginsChecked = false;
                    return;
                }
            }

            NovelApp.init(context);
            // keep the splash visible for at least 350 ms
            long diff = System.currentTimeMillis() - startFrom;
            // For example, if the tasks took 120 ms, the thread sleeps 230 ms; at 350 ms or more
            // there is no sleep.
            if (diff < 350) {
                SystemClock.sleep(350 - diff);
            }

            // Posted only when every check has passed in this run or an earlier one.
            ready.postValue(true);
        } finally {
            running = false;
        }
    }

    /**
     * Uses postValue so it can be called off the main thread; it also forces ready back to false
     * whenever an error is shown.
     */
    private void postState(String msg, boolean migrate, boolean skip, boolean fb) {
        errorMessage.postValue(msg);
        ready.postValue(false);
        needsMigration.postValue(migrate);
        canSkip.postValue(skip);
        showFeedback.postValue(fb);
    }

    /**
     * Returns true only when every folder step passes. Each failing branch sets err before
     * returning false, and the finally block logs and posts it with the migrate flag. An exception
     * leaves err null, so nothing is posted and the exception reaches runStartupTasks.
     */
    private boolean checkDlFolder() {
        AppLogger.logInfo(TAG, "Run check dl folder task");

        final Context context = getApplication();
        String dlFolder = PrefsHelper.getInstance(context).getDownloadFolder();
        String err = null;
        boolean migrate = false;

        try {
            String cacheRoot = IOUtils.getCacheRoot(context);
            // The cover cache directory is created when missing; a null cache root just skips it,
            // and the mkdirs result is not checked.
            if (cacheRoot != null) {
                File cache = new File(cacheRoot, "cover");
                if (!cache.exists()) {
                    cache.mkdirs();
                }
            }

            // With no stored folder, the app directory becomes the default and is saved. If that
            // is also null, the check fails with err set.
            if (dlFolder== null) {
                dlFolder = AppUtils.getAppDirectory(getApplication());
                if(dlFolder == null) {
                    err = context.getString(R.string.act_splash_textview_msg_failed_to_set_default_folder);
                    return false;
                } else {
                    PrefsHelper.getInstance(context).setDownloadFolder(dlFolder);
                }
            }

            // Only on API 30 (R) and later: a folder whose FileObj does not report internal is not
            // a plain failure but sets migrate, which switches the buttons to migration mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !new FileObj(getApplication(), dlFolder).isInternal()) {
                err = context.getString(R.string.act_splash_textview_msg_data_need_to_migrate, dlFolder);
                migrate = true;
                return false;
            }

            AppLogger.logVerboseRelease(TAG, "dl folder: %s", dlFolder);
            FileObj dlObj = new FileObj(getApplication(), dlFolder, true, true);
            // The folder must exist and must not be a plain file.
            if (!dlObj.exists() || dlObj.isFile()) {
                err = context.getString(R.string.act_splash_textview_msg_failed_to_create_dl_folder);
                return false;
            }

            if (dlObj.hasNoDocument()) {
                err = context.getString(R.string.act_splash_textview_msg_dl_folder_not_accessible);
                return false;
            }

            // If .nomedia is present it must have a document; if absent, a FileObj built with a
            // different final flag must report it as existing. Otherwise the folder is treated as
            // inaccessible.
            File file = new File(dlFolder, ".nomedia");
            if (file.exists()) {
                FileObj nomediaObj = new FileObj(getApplication(), file, false, false);
                if (nomediaObj.hasNoDocument()) {
                    err = context.getString(R.string.act_splash_textview_msg_dl_folder_not_accessible, dlFolder);
                    return false;
                }
            } else if (!(new FileObj(getApplication(), file, false, true)).exists()) {
                err = context.getString(R.string.act_splash_textview_msg_dl_folder_not_accessible, dlFolder);
                return false;
            }

            // Keeps the local novel table in step with the txt subfolder: the entry for its path
            // is deleted when the folder is missing or countOnlyOneFile gives zero or less, and
            // added when files exist but no entry is found.
            final FileObj txtObj = new FileObj(getApplication(), new File(dlFolder, "txt"), true);
            if (!txtObj.exists() ||  txtObj.countOnlyOneFile(null) <= 0) {
                MyDatabase.getInstance(getApplication()).localNovelDao().deleteByPath(txtObj.getAbsolutePath());
            } else {
                if (MyDatabase.getInstance(getApplication()).localNovelDao().getNovelByPath(txtObj.getAbsolutePath()) == null) {
                    AppUtils.addLocalNovel(getApplication(), txtObj.getFile());
                }
            }

            return true;
        } finally {
            if (err == null) {
                AppLogger.logInfo(TAG, "Run check dl folder task finished.");
            } else {
                AppLogger.logErrorRelease(TAG, "Run check dl folder task finished. errMsg: %s", err);
            }
            if (err != null) {
                postState(err, migrate, false, false);
            }
        }
    }

    /**
     * update is true when the installed version code differs from the one stored in preferences,
     * and is passed to both load calls.
     */
    private boolean checkPlugins() {
        final Context context = getApplication();
        final boolean update = (AppUtils.getVersionCode(context) != PrefsHelper.getInstance(context).getVersionCode());

        AppLogger.logInfo(TAG, "Run check plugins task. update: %s", update);

        String dbLoadErr = null;
        String jsonsErr = null;
        PluginsHelper.GetVersionResult version = null;

        // Returns true only when getVersion reports no error. The finally still runs then, but
        // with both error strings null it only logs success. Every other path falls through to
        // return false.
        try {
            PluginsHelper.loadJar(context, update);

            String json = PluginsHelper.getJsonDir(context);
            if (json != null) {
                PluginsHelper.loadAllJsons(context, json, update);
                PluginsHelper.reset();
                PluginsHelper.getInstance(context);
                version = PluginsHelper.getInstance(context).getVersion();
                if (!version.err) {
                    return true;
                }
            } else {
                jsonsErr = context.getString(R.string.act_splash_textview_msg_failed_to_init_plugins_db_path);
            }
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                dbLoadErr = context.getString(R.string.act_splash_textview_msg_failed_to_find_plugins_db);
            } else {
                dbLoadErr = context.getString(R.string.act_splash_textview_msg_failed_to_load_plugins_db, e.toString());
            }
        } finally {
            // A version that came back with err replaces jsonsErr with its own msg.
            if (version == null || version.err) {
                if (version != null) {
                    jsonsErr = version.msg;
                }
            }
            if (jsonsErr == null && dbLoadErr == null) {
                AppLogger.logInfo(TAG, "Run check plugins task finished.");
            } else {
                AppLogger.logErrorRelease(TAG, "Run check plugins task finished. errMsg: %s", (jsonsErr != null) ? jsonsErr: dbLoadErr);
            }
            // Both posts append the reset-plugins hint and set showFeedback. If both errors were
            // set, the dbLoadErr state is posted second.
            if (jsonsErr != null) {
                postState(jsonsErr + "\n" + context.getString(R.string.act_splash_textview_msg_faq_reset_plugins), false, false, true);
            }
            if (dbLoadErr != null) {
                postState(dbLoadErr + "\n" + context.getString(R.string.act_splash_textview_msg_faq_reset_plugins), false, false, true);
            }
        }

        return false;
    }

    /**
     * For each sync category whose id is not in the stored sync items, the local cleanup DAO calls
     * run. For the read log, a synced category instead gets resetDirty followed by clearDirty.
     */
    private void clearDeletedData() {
        AppLogger.logInfo(TAG, "Clear DB deleted data");
        Set<String> set = prefsHelper.getSyncItems();
        if (!syncHelper.hasSyncedId11(set)) {
            database.favoriteDao().deleteDeletedFavorites();
            database.favoriteDao().deleteCheckUpdate();

            database.favCatDao().purgeDeleted();
            database.favCatDao().clearOrphans();

        }

        if (!syncHelper.hasSyncedId12(set)) {
            database.bookmarkDao().clearAllDeleted();

            database.bookmarkDao().deleteOrphans();
        }

        if (!syncHelper.hasSyncedId13(set)) {
            database.readLogDao().deleteAllDeleted();
            database.readLogDao().purge();
        }
        else {
            database.readLogDao().resetDirty();

            database.readLogDao().clearDirty();

        }

        if (!syncHelper.hasSyncedId14(set)) {
            database.favSiteDao().purgeDeletedSites();
            database.favSiteDao().clearAllDirty();

        }

        if (!syncHelper.hasSyncedId15(set)) {
            database.readNoteDao().purgeDeletedNotes();
            database.readNoteDao().clearDirty();

        }
    }

    /**
     * Upgrades old preference keys to their current form and removes obsolete ones; the editor is
     * applied only when at least one change was queued.
     */
    private void clearUnusedPrefs() {
        AppLogger.logInfo(TAG, "Clear unused preferences");
        SharedPreferences prefs = PrefsHelper.getInstance(getApplication()).getDefaultPrefs();
        boolean save = false;
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.contains("prefs_manipulate_click_to_scroll")) {
            save = true;
            // The old boolean becomes the string "1" or "0" under the new key, and then the old
            // key is removed.
            boolean b = prefs.getBoolean("prefs_manipulate_click_to_scroll", true);
            if (b) {
                editor.putString("prefs_manipulate_click_to_scroll_t", "1");
            } else {
                editor.putString("prefs_manipulate_click_to_scroll_t", "0");
            }
            editor.remove("prefs_manipulate_click_to_scroll");
        }

        if (prefs.contains("pref_general_nav_menu_text_size")) {
            save = true;
            String s = prefs.getString("pref_general_nav_menu_text_size", "0");
            editor.putString("pref_general_menu_text_size", s);
            editor.remove("pref_general_nav_menu_text_size");
        }

        // 移除這 2 個設定
        if (prefs.contains("pref_manipulate_tts_lower_brightness")) {
            save = true;
            editor.remove("pref_manipulate_tts_lower_brightness");
        }

        if (prefs.contains("pref_manipulate_tts_switch_page")) {
            save = true;
            editor.remove("pref_manipulate_tts_switch_page");
        }

        String date = TimeUtils.getCurrentCompactDate();
        // getAll reflects stored values before this editor is applied, so queued removals do not
        // affect this loop. A key such as "good_x" whose suffix is not today's compact date is
        // removed; one ending in today's date is kept.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!entry.getKey().endsWith(date) && entry.getKey().startsWith("good_")) {
                save = true;
                editor.remove(key);
            }
        }

        if (save) {
            // apply writes asynchronously, so later reads in this run see the in-memory result.
            editor.apply();
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread. It clears the error, skip and
     * migrate flags before starting, but showFeedback and ready are left as they are.
     */
    void startLoading(final Context context) {
        errorMessage.setValue(null);
        canSkip.setValue(false);
        needsMigration.setValue(false);
        if (!running) {
            running = true;
            NovelApp.getExecutor().execute(() -> runStartupTasks(context));
        }
    }

    /**
     * Emits a reload only when no error is currently shown.
     */
    void onResume() {
        if (errorMessage.getValue() == null) {
            reloadEvent.sendEmpty();
        }
    }

    /**
     * A skippable error sets canSkip, which onContinueClick turns into the settings event.
     */
    void showSkippableError(String msg) {
        postState(msg, false, true, false);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // All three labels follow needsMigration only. For example, with migrate true they read
        // migrate, skip and info; with false they read settings, info and feedback.
        primaryBtnText = Transformations.map(needsMigration, (Function1<Boolean, String>) this::primaryBtnLabel);
        secondaryBtnText = Transformations.map(needsMigration, (Function1<Boolean, String>) this::secondaryBtnLabel);
        tertiaryBtnText = Transformations.map(needsMigration, (Function1<Boolean, String>) this::tertiaryBtnLabel);
    }

    private String primaryBtnLabel(Boolean migrate) {
        return getString(migrate ? R.string.act_splash_btn_migrate : R.string.act_splash_btn_settings);
    }

    private String secondaryBtnLabel(Boolean migrate) {
        return getString(migrate ? R.string.act_splash_btn_skip : R.string.act_splash_btn_info);
    }

    private String tertiaryBtnLabel(Boolean migrate) {
        return getString(migrate ? R.string.act_splash_btn_info : R.string.act_splash_btn_feedback);
    }

    // events
    public void onPrimaryClick(final View v) {
        // A null LiveData value counts as false.
        final boolean migrate = needsMigration.getValue() != null && needsMigration.getValue();
        final boolean canSkip = this.canSkip.getValue() != null && this.canSkip.getValue();
        final boolean fb = this.showFeedback.getValue() != null && this.showFeedback.getValue();
        if (migrate) {
            // Queues the migration work, resets the stored folder to the app directory, and
            // restarts loading so the folder check runs again.
            MigrateWork.enqueue(v.getContext());
            final String dlFolder = AppUtils.getAppDirectory(getApplication());
            PrefsHelper.getInstance(getApplication()).setDownloadFolder(dlFolder);
            startLoading(v.getContext());
        } else if (!canSkip && !fb) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(SplashActivity.DIALOG_LEAVE_APP);
            builder.setMessage(v.getContext().getString(R.string.act_splash_confirm_msg_leave_app));
            dialogEvent.setValue(builder.build());
        }
    }

    /**
     * Priority is migrate, then canSkip, then feedback; with no flag set, the info event is sent.
     */
    public void onContinueClick() {
        final boolean migrate = needsMigration.getValue() != null && needsMigration.getValue();
        final boolean canSkip = this.canSkip.getValue() != null && this.canSkip.getValue();
        final boolean fb = this.showFeedback.getValue() != null && this.showFeedback.getValue();
        if (migrate) {
            migrateEvent.sendEmpty();
        } else if (canSkip) {
            settingsEvent.sendEmpty();
        } else if (fb) {
            feedbackEvent.sendEmpty();
        } else {
            infoEvent.sendEmpty();
        }
    }

    public void onBackPressed() {
        final boolean migrate = needsMigration.getValue() != null && needsMigration.getValue();
        // In migration mode, back asks for confirmation using a separate dialog id; otherwise it
        // exits right away.
        if (migrate) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(SplashActivity.DIALOG_LEAVE_APP_MIGRATE);
            builder.setMessage(getString(R.string.act_splash_confirm_msg_leave_app));
            dialogEvent.setValue(builder.build());
        } else {
            exitEvent.sendEmpty();
        }
    }

    // getters

    public LiveData getPrimaryBtnText() {
        return primaryBtnText;
    }

    public LiveData getSecondaryBtnText() {
        return secondaryBtnText;
    }

    public LiveData getTertiaryBtnText() {
        return tertiaryBtnText;
    }

    /**
     * The package-private event getters are read by code in this package; the public state getters
     * also serve other callers.
     */
    LiveData getDialogEvent() {
        return dialogEvent;
    }

    LiveData getSettingsEvent() {
        return settingsEvent;
    }

    public LiveData getErrorMessage() {
        return errorMessage;
    }

    LiveData getExitEvent() {
        return exitEvent;
    }

    public LiveData getReady() {
        return ready;
    }

    public LiveData getCanSkip() {
        return canSkip;
    }

    LiveData getMigrateEvent() {
        return migrateEvent;
    }

    public LiveData getShowFeedback() {
        return showFeedback;
    }

    LiveData getInfoEvent() {
        return infoEvent;
    }

    LiveData getFeedbackEvent() {
        return feedbackEvent;
    }

    LiveData getReloadEvent() {
        return reloadEvent;
    }
}
