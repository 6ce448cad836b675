/*
 * Holds the state of the backup settings screen and turns picker results into task requests. The
 * fragment forwards a picker's Intent to handleImportResult or handleExportResult, which resolve
 * the chosen document or folder and then call postImportTask or postExportTask. Those two build a
 * Bundle and post it to taskEvent when the boolean flag is true, or to settingsEvent otherwise;
 * the fragment observes both streams to start the matching task fragment. pendingRequestCode
 * carries the chosen action across the storage-permission prompt, so it is set before the prompt
 * and read after it.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.BkpTaskResultEvent;
import tw.mivetra.easyreader.viewmodel.event.FileChooseEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

/**
 * ViewModel for BackupPreferenceFrag.
 *
 * Exposes:
 *   - taskEvent:     bundle to be handed to BkpTaskFragment
 *   - settingsEvent: bundle to be handed to BkpSettingsTaskFragment
 *   - messageEvent:  toast string to display
 */
public class BackupPefsViewModel extends BaseViewModel {

    private final SingleLiveEvent<String>     messageEvent     = new SingleLiveEvent<>();
    private final PermissionEvent             permissionEvent  = new PermissionEvent();
    private final FileChooseEvent             fileChooseEvent  = new FileChooseEvent();
    private final SingleLiveEvent<Bundle>     taskEvent        = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle>     settingsEvent    = new SingleLiveEvent<>();
    private final BkpTaskResultEvent          taskResultEvent  = new BkpTaskResultEvent();

    /**
     * -1 means no action has been chosen yet; the fragment's dispatch switch has no case for it,
     * so a permission grant that arrives before any click opens nothing.
     */
    private int pendingRequestCode = -1;

    public BackupPefsViewModel(Context context) {
        super(context);
    }

    // ─── Observable streams ───────────────────────────────────────────────────

    public PermissionEvent            getPermissionEvent()  { return permissionEvent; }
    public FileChooseEvent            getFileChooseEvent()  { return fileChooseEvent; }

    /** Fires when BkpTaskFragment should be launched. */
    public LiveData<Bundle> getTaskEvent()           { return taskEvent; }

    public BkpTaskResultEvent   getTaskResultEvent() { return taskResultEvent; }

    /** Fires when BkpSettingsTaskFragment should be launched.
     *  Observed by BackupPreferenceFrag to start the settings restore/backup task. */
    public LiveData<Bundle> getSettingsEvent() { return settingsEvent; }
    public LiveData<String>           getMessageEvent()       { return messageEvent; }
    /** The action requested before the storage permission was asked for. */
    public int getPendingRequestCode() { return pendingRequestCode; }

    // ─── File/tree picker results ─────────────────────────────────────────────

    public void handleImportResult(int requestCode, Intent data, boolean isBkpRestore) {
        if (data == null) return;
        Uri          uri     = data.getData();
        // Import passes the document's URI on as a string rather than a filesystem path, so the
        // task reading EXTRA_PATH gets a content URI here but a resolved path after an export.
        DocumentFile docFile = DocumentFile.fromSingleUri(getContext(), uri);
        Uri resolvedUri = docFile.getUri();
        postImportTask(requestCode, resolvedUri.toString(), isBkpRestore);
    }

    public void handleExportResult(int requestCode, Intent data, boolean isBkpBackup) {
        if (data == null) return;
        Uri          uri     = data.getData();
        DocumentFile docFile = DocumentFile.fromTreeUri(getContext(), uri);
        // The tree URI is turned into a filesystem path; if that fails, the user gets an error
        // toast and no persistable permission is taken.
        String path = FileUtils.getPathFromUri(getContext(), docFile.getUri(), true, false);

        if (path == null) {
            messageEvent.setValue(getString(R.string.toast_msg_unexpected_error));
            return;
        }
        // Persisting read and write access lets the folder be used later without a new picker
        // grant; this happens only once the path has resolved.
        getContext().getContentResolver().takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        postExportTask(requestCode, path, isBkpBackup);
    }

    // ─── Task requests ────────────────────────────────────────────────────────

    public void postImportTask(int requestCode, String path, boolean isBkpRestore) {
        Bundle extras = new Bundle();
        // The task fragments read these three keys, and EXTRA_IS_IMPORT is the only value that
        // differs from postExportTask; the flag argument only picks the stream. Example:
        // requestCode 1002 with isBkpRestore false posts to settingsEvent.
        extras.putInt("tw.mivetra.easyreader.REQUST_CODE", requestCode);
        extras.putString("tw.mivetra.easyreader.EXTRA_PATH", path);
        extras.putBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", true);
        if (isBkpRestore) taskEvent.setValue(extras);
        else              settingsEvent.setValue(extras);
    }

    public void postExportTask(int requestCode, String path, boolean isBkpBackup) {
        Bundle extras = new Bundle();
        extras.putInt("tw.mivetra.easyreader.REQUST_CODE", requestCode);
        extras.putString("tw.mivetra.easyreader.EXTRA_PATH", path);
        extras.putBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", false);
        if (isBkpBackup) taskEvent.setValue(extras);
        else             settingsEvent.setValue(extras);
    }

    public void setPendingRequestCode(int code) { this.pendingRequestCode = code; }

    public void postMessage(String msg)         { messageEvent.setValue(msg); }
}
