/*
 * Turns plugin-settings requests from PluginPrefFragment into events that the fragment observes:
 * dialog arguments, toast text, task bundles and the update JSON for PluginsUpdateActivity. Task
 * bundles carry request code 1 for reset, 2 for import with a file URL and 3 for an update check,
 * and the fragment starts PluginTaskFragmentNew from them. The check result comes back through
 * checkUpdate, which decides between opening the update screen and reporting that the plugins are
 * current.
 */
package tw.mivetra.easyreader.ui.settings.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.base.BaseViewModelOld;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.PluginTaskResultEvent;

public class PluginPrefsViewModel extends BaseViewModelOld {
    private final SingleLiveEvent<Bundle> confirmDialogEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> choiceDialogEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> taskBundleEvent = new SingleLiveEvent<>();
    /**
     * The fragment observes this for finished task results; this class only exposes it.
     */
    private final PluginTaskResultEvent taskResultEvent = new PluginTaskResultEvent();
    private final SingleLiveEvent<String> updateActivityEvent = new SingleLiveEvent<>();

    public PluginPrefsViewModel(Context context) {
        super(context);
    }

    public LiveData<Bundle> getConfirmDialogEvent() {
        return confirmDialogEvent;
    }

    public LiveData<Bundle> getChoiceDialogEvent() {
        return choiceDialogEvent;
    }

    public LiveData<String> getMessageEvent() {
        return messageEvent;
    }

    public void showMessage(String msg) {
        messageEvent.setValue(msg);
    }

    public LiveData<Bundle> getTaskBundleEvent() {
        return taskBundleEvent;
    }

    public PluginTaskResultEvent getTaskResultEvent() {
        return taskResultEvent;
    }

    public LiveData<String> getUpdateActivityEvent() {
        return updateActivityEvent;
    }

    /**
     * The dialog carries EVENT_RESET so the fragment's bus listener recognises its answer; nothing
     * is reset until startReset is called.
     */
    void requestResetConfirm() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(PluginPrefFragment.EVENT_RESET);
        builder.setMessage(getString(R.string.msg_reset_plugins));

        confirmDialogEvent.setValue(builder.build());
    }

    /**
     * A null intent is ignored. The picked URI is wrapped in a DocumentFile to check that it
     * resolves; on null an error toast is posted and no task starts.
     */
    public void handleImportIntent(Intent data) {
        if (data == null) {
            return;
        }

        // Get the URI of the selected file
        final Uri uri = data.getData();

        // Wrap the Uri as a DocumentFile
        DocumentFile file = DocumentFile.fromSingleUri(getContext(), uri);
        if (file == null) {
            messageEvent.setValue(getString(R.string.msg_unexpected_error2));
            return;
        }

        // The import task receives the URI as a string under the file-URL extra.
        requestImport(file.getUri().toString());
    }

    public void checkUpdate(String json) {
        boolean isForceUpdate = PrefsHelper.getInstance(getContext()).isUpdateForced();

        PluginsUpdate update = JsonUtils.getPluginsUpdate(json);

        // Worked example: forcing off, isNewer true, app version code 50, ap_version_code 45 opens
        // the update screen with the JSON. With app code 40 the second test fails, and the
        // already-newest toast is shown even though a newer plugin exists. Forcing only skips the
        // version comparison, never the app-version requirement.
        if ((isForceUpdate || PluginsHelper.isNewer(getContext(), update.version))
                && (AppUtils.getVersionCode(getContext()) >= update.ap_version_code)) {
            updateActivityEvent.setValue(json);
        } else {
            messageEvent.setValue(getString(R.string.toast_msg_already_newest_version));
        }
    }

    public void requestImport(String url) {
        Bundle bundle = new Bundle();
        // Code 2 marks an import, using the same numbering as the task-type comment in the
        // fragment's onTaskResult.
        bundle.putInt("tw.mivetra.easyreader.extras.REQUST_CODE", 2);
        bundle.putString("tw.mivetra.easyreader.extras.EXTRA_FILE_URL", url);
        taskBundleEvent.setValue(bundle);
    }

    public void requestManualDownload() {
        // The option labels come from pref_plugins_download_options, and the fragment maps the
        // picked position into pref_plugins_download_values.
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder(PluginPrefFragment.EVENT_MANUAL_DOWNLOAD, getStringArray2(R.array.pref_plugins_download_options));
        choiceDialogEvent.setValue(builder.build());
    }

    public void requestUpdate() {
        Bundle bundle = new Bundle();
        // Only the request code is needed; the task result's message later carries the update
        // JSON.
        bundle.putInt("tw.mivetra.easyreader.extras.REQUST_CODE", 3);
        taskBundleEvent.setValue(bundle);
    }

    /**
     * Called only after the reset confirm dialog returns a positive answer.
     */
    void startReset() {
        Bundle bundle = new Bundle();
        bundle.putInt("tw.mivetra.easyreader.extras.REQUST_CODE", 1);
        taskBundleEvent.setValue(bundle);
    }
}
