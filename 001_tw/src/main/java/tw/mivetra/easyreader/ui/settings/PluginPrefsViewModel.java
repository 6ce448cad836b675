/*
 * Backs the plugin settings screen. It handles importing a local plugin zip, checking for an
 * online update, resetting plugins and clearing cookies. Each action sets a progress message on
 * the main thread, then runs its work on the disk or network executor. Every background path ends
 * in finishProgress, which clears the progress and optionally shows a toast. Outcomes reach the UI
 * through single-shot events for confirm and choice dialogs, completion and an available update.
 */
package tw.mivetra.easyreader.ui.settings;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class PluginPrefsViewModel extends BaseViewModel{

    private final PrefsHelper prefs;
    private final PluginsHelper plugins;
    private final SingleLiveEvent confirmEvent = new SingleLiveEvent();
    private final SingleLiveEvent choiceEvent = new SingleLiveEvent();
    private final SingleLiveEvent doneEvent = new SingleLiveEvent();
    private final SingleLiveEvent updateAvailableEvent = new SingleLiveEvent();
    /**
     * A non-null value is the progress text to display, and null means no progress is shown; it
     * starts as null.
     */
    private final MutableLiveData progressMessage = new MutableLiveData(null);

    public PluginPrefsViewModel(Application application, PrefsHelper prefs, PluginsHelper plugins) {
        super(application);
        this.prefs = prefs;
        this.plugins = plugins;
    }

    /**
     * Reads the zip twice: a first pass checks that it is a plugin package and reads its required
     * app version, and a second pass installs its entries. The stream is reopened between passes
     * because a ZipInputStream cannot rewind.
     */
    private void importLocalPlugins(String path) {
        String msg;
        boolean compatible = false;
        int code = -1;
        String name = null;
        InputStream in = null;

        try {
            // Matches names such as "manual_package_abc_120", giving name "abc" and version code
            // 120.
            Pattern p = Pattern.compile("manual_package_([^_]+)_(\\d+)");

            String file = FileUtils.getDisplayName(getApplication(), Uri.parse(path));
            // The extension test ignores case, so "Plugins.ZIP" is accepted.
            boolean isZip = file != null && file.toLowerCase(Locale.US).endsWith(".zip");
            if (!isZip) {
                finishProgress(getString(R.string.plugin_pref_toast_msg_fail_to_import_plugins_not_valid_file));
                return;
            }

            // Content URIs are opened through the content resolver, and anything else is treated
            // as a file path.
            if (FileUtils.isContentUri(path, true)) {
                in = getApplication().getContentResolver().openInputStream(Uri.parse(path));
            } else {
                in = new FileObj(getApplication(), path).getInputStream();
            }

            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                try {
                    // The first entry whose name starts with "manual_package" marks the zip as
                    // compatible and ends the scan. If the pattern does not match, code stays -1
                    // and the version check below cannot trigger.
                    if (entry.getName().startsWith("manual_package")) {
                        Matcher m = p.matcher(entry.getName());
                        compatible = true;
                        if (m.find()) {
                            name = m.group(1);
                            String s = m.group(2);
                            code = Integer.parseInt(s);
                        }
                    }
                } finally {
                    zin.closeEntry();
                }

                if (compatible) {
                    break;
                }
            }
            IOUtils.closeInputStream(in);

            if (!compatible) {
                msg = getString(R.string.plugin_pref_toast_msg_fail_to_import_plugins_not_valid_file);
                finishProgress(msg);
                return;
            }

            // the package needs a newer app version
            if (code > AppUtils.getVersionCode(getApplication())) {
                if (name != null) {
                    finishProgress(null);
                    // The progress is cleared without a toast, because the message is shown in a
                    // confirm dialog instead.
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PluginPrefFragment.DIALOG_APP_TOO_OLD);
                    msg = getFormattedString(R.string.plugin_pref_confirm_msg_ap_version_too_old, name);
                    builder.setMessage(msg);
                    confirmEvent.postValue(builder.build());
                    return;
                }
            }

            // clean up current jsons
            PluginsHelper.dropAllJsons(getApplication());

            // update
            if (FileUtils.isContentUri(path, true)) {
                in = getApplication().getContentResolver().openInputStream(Uri.parse(path));
            } else {
                in = new FileObj(getApplication(), path).getInputStream();
            }

            zin = new ZipInputStream(in);
            msg = null;
            // .jar entries go to updateJar and all other entries to updateJson. A non-null return
            // from either is an error message and stops the install at that entry.
            while ((entry = zin.getNextEntry()) != null) {
                try {
                    String filename = entry.getName();
                    if (filename.endsWith(".jar")) {
                        msg = PluginsHelper.updateJar(getApplication(), zin);
                    } else {
                        msg = PluginsHelper.updateJson(getApplication(), filename, zin);
                    }
                } finally {
                    zin.closeEntry();
                }

                if (msg != null) {
                    break;
                }
            }

            IOUtils.closeInputStream(in);

            if (msg != null) {
                finishProgress(msg);
                return;
            }

            // done, reloading json list
            PluginsHelper.reset();
            PluginsHelper.getInstance(getApplication());

            finishProgress(getString(R.string.plugin_pref_toast_msg_plugins_update_done));
            doneEvent.postValue(null);
        } catch (IOException e) {
            finishProgress(getString(R.string.plugin_pref_toast_msg_fail_to_update_plugins) + " - " + e);
        } finally {
            IOUtils.closeInputStream(in);
        }
    }

    /**
     * Runs on the network executor, and the test preference is passed to both check and isNewer.
     * On error, the result's message is shown, or a generic one when it is null. On success, the
     * message is the update JSON. An update is offered only if it is newer and the app's version
     * code is at least ap_version_code; for example, app 120 against 125 gives the already-newest
     * toast. The raw JSON is posted for the UI.
     */
    private void checkUpdate() {
        boolean test = prefs.isPluginsTest();
        PluginsHelper.GetVersionResult result = PluginsHelper.check(getApplication(), test);
        if (result.err) {
            String msg = result.msg;
            if (msg == null) {
                msg = getString(R.string.plugin_pref_toast_msg_unexpected_error);
                finishProgress(msg);
            } else {
                finishProgress(msg);
            }
            return;
        }

        PluginsUpdate pu = JsonUtils.getPluginsUpdate(result.msg);
        boolean newerVersion = PluginsHelper.isNewer(getApplication(), pu.version, test);
        if (newerVersion) {
            newerVersion = AppUtils.getVersionCode(getApplication()) >= pu.ap_version_code;
        }
        if (newerVersion) {
            finishProgress(null);
            updateAvailableEvent.postValue(result.msg);
        } else {
            finishProgress(getString(R.string.toast_msg_already_newest_version));
        }
    }

    /**
     * Clears plugin data first, then loads the bundled jar and all JSONs. A null JSON directory
     * stops the reset after the jar has been loaded. A FileNotFoundException gets its own message,
     * and other IO errors report the exception text.
     */
    private void resetPlugins() {
        PluginsHelper.clearPluginsData(getApplication());

        try {
            PluginsHelper.loadJar(getApplication(), true);

            String path = PluginsHelper.getJsonDir(getApplication());
            if (path == null) {
                String msg = getString(R.string.plugin_pref_toast_msg_fail_to_init_site_db_path);
                finishProgress(msg);
                return;
            }

            PluginsHelper.loadAllJsons(getApplication(), path, true);

            // reloading json list
            PluginsHelper.reset();
            PluginsHelper.getInstance(getApplication());

            finishProgress(getString(R.string.plugin_pref_toast_msg_reset_plugins_done));
            doneEvent.postValue(null);
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                finishProgress(getString(R.string.msg_failed_to_find_plugins_db_path));
            } else {
                finishProgress(getFormattedString(R.string.msg_failed_to_load_site_db, e.toString()));
            }
        }
    }

    /**
     * Uses postValue so worker threads can call it, and a null message only clears the progress.
     */
    private void finishProgress(String msg) {
        progressMessage.postValue(null);
        if (msg != null) {
            showToast(msg);
        }
    }

    private void clearCookies() {
        plugins.clearAllCookies();
        showSnackbar(R.string.plugin_pref_snack_bar_msg_clear_all_cookies_done);
    }

    /**
     * The choices come from the pref_plugins_download_options string array, and setValue requires
     * the main thread.
     */
    public void showChoiceDialog() {
        Resources r = getApplication().getResources();
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(PluginPrefFragment.DIALOG_DOWNLOAD_OPTIONS,
                r.getStringArray(R.array.pref_plugins_download_options));
        choiceEvent.setValue(builder.build());
    }

    /**
     * The progress text is set before the work is queued, so the null posted by finishProgress
     * always arrives after it and clears it.
     */
    void checkPluginsUpdate() {
        progressMessage.setValue(getString(R.string.plugin_pref_progress_dialog_msg_checking_plugins_update));

        runCheckUpdate();
    }

    void resetPluginsWithProgress() {
        progressMessage.setValue(getString(R.string.plugin_pref_progress_dialog_msg_plugins_resetting));

        runReset();
    }

    void confirmReset() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PluginPrefFragment.DIALOG_RESET_PLUGINS);
        builder.setMessage(getString(R.string.plugin_pref_confirm_msg_reset_plugins));
        confirmEvent.setValue(builder.build());
    }

    /**
     * The path may be a content URI or a file path, and importLocalPlugins handles both.
     */
    void updatePlugins(String path) {
        progressMessage.setValue(getString(R.string.plugin_pref_progress_dialog_msg_plugins_updating));

        runUpdate(path);
    }

    private void runCheckUpdate() {
        NovelApp.networkExecutor().execute(this::checkUpdate);
    }

    private void runReset() {
        NovelApp.diskExecutor().execute(this::resetPlugins);
    }

    private void runUpdate(String path) {
        NovelApp.diskExecutor().execute(() -> importLocalPlugins(path));
    }

    LiveData getConfirmEvent() {
        return confirmEvent;
    }

    LiveData getChoiceEvent() {
        return choiceEvent;
    }

    /**
     * Runs on the disk executor, and a snackbar reports completion.
     */
    void clearCookiesAsync() {
        NovelApp.diskExecutor().execute(this::clearCookies);
    }

    LiveData getDoneEvent() {
        return doneEvent;
    }

    LiveData getProgressMessage() {
        return progressMessage;
    }

    LiveData getUpdateAvailableEvent() {
        return updateAvailableEvent;
    }

}
