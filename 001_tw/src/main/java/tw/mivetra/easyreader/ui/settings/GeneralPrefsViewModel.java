/*
 * Holds the state behind the general settings screen: disk usage for the bookshelf folder and the
 * download folder, the pending clear operation, and one-shot events for dialogs, toasts and cache
 * tasks. Usage is computed on NovelApp's executor: a load first publishes a calculating
 * placeholder on the main thread, then the worker posts the final total and resets its scanning
 * flag. Clear requests check the folder and build an argument bundle that the fragment passes to
 * CacheTaskFragmentNew, and they return early while the matching scan is running. Confirmation
 * dialogs carry request codes 13008 and 13021, which the fragment routes back in
 * handleConfirmResult.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.tasks.CacheTaskFragmentNew;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ClearCacheEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class GeneralPrefsViewModel extends BaseViewModel {

    /**
     * Either a finished total or a calculating marker; the no-argument constructor leaves
     * sizeBytes at 0, and setDiskUsageSummary ignores it in that state.
     */
    static class DiskUsageResult {
        public long sizeBytes;
        public boolean calculating;

        DiskUsageResult(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            this.calculating = false;
        }

        DiskUsageResult() {
            this.calculating = true;
        }
    }

    private final MutableLiveData<DiskUsageResult> bookshelfUsage = new MutableLiveData<>();
    private final MutableLiveData<DiskUsageResult> dlFolderUsage = new MutableLiveData<>();
    private final SingleLiveEvent<tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent> confirmDialogEvent = new SingleLiveEvent<>();
    private final ConfirmResultEvent confirmResultEvent = new ConfirmResultEvent();
    private final ClearCacheEvent clearCacheEvent = new ClearCacheEvent();
    private final SingleLiveEvent<String> toastEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Bundle> cacheTaskEvent = new SingleLiveEvent<>();
    private final PermissionEvent permissionEvent = new PermissionEvent();

    /**
     * Set on the main thread by the load methods and reset on the executor thread, hence volatile;
     * while true, new loads and clear requests for that folder return early.
     */
    private volatile boolean dlFolderScanning = false;
    private volatile boolean bookshelfScanning = false;
    /**
     * Operation picked in the clear-cache list, kept here so it survives the permission request;
     * -1 until one is set.
     */
    private int pendingClearOp = -1;

    public GeneralPrefsViewModel(Context context) {
        super(context);
    }

    // ---------- Bookshelf ----------

    public void loadBookshelfUsage() {
        if (bookshelfScanning) return;
        bookshelfScanning = true;
        // setValue must run on the main thread, so the placeholder goes out before the worker
        // starts; the worker itself uses postValue.
        bookshelfUsage.setValue(new DiskUsageResult()); // show calculating state
        NovelApp.getExecutor().execute(this::computeBookshelfUsage);
    }

    private void computeBookshelfUsage() {
        String s = ToolUtils.getFolderPath(getContext(), "bookshelf");
        // includeBackup true makes the filter skip only hidden names, so nearly everything in the
        // bookshelf folder counts.
        DiskUsageResult result = computeDiskUsage(s, null, true);
        bookshelfUsage.postValue(result);
        // The flag is reset only after the result is posted, so a load requested while the scan
        // runs is dropped rather than run twice.
        bookshelfScanning = false;
    }

    public LiveData<DiskUsageResult> getBookshelfUsage() {
        return bookshelfUsage;
    }

    public void startClearBookshelfCache() {
        if (bookshelfScanning) return;

        String s = ToolUtils.getFolderPath(getContext(), "bookshelf");
        if (s == null) return;
        File f = new File(s);
        // A null path or a missing folder returns without any event, so the screen shows no
        // feedback.
        if (!f.exists()) return;
        // The entries are counted only to set SHOW_DIALOG: more than 5, e.g. 6, turns it on, while
        // a null listing counts as none.
        File[] files = f.listFiles();

        // Reset usage to calculating
        bookshelfUsage.setValue(new DiskUsageResult());

        Bundle args = new Bundle();
        // 13008 is the value the fragment matches in handleClearCacheResult to reload bookshelf
        // usage.
        args.putInt(CacheTaskFragmentNew.TYPE, 13008);
        args.putString("_done_msg", getString(R.string.msg_clear_bookshelf_caches_done));
        args.putBoolean(CacheTaskFragmentNew.SHOW_DIALOG, files != null && files.length > 5);
        cacheTaskEvent.setValue(args);
    }

    // ---------- DL Folder ----------

    public void loadDlFolderUsage() {
        if (dlFolderScanning) return;
        dlFolderScanning = true;
        dlFolderUsage.setValue(new DiskUsageResult()); // show calculating state
        NovelApp.getExecutor().execute(this::computeDlFolderUsage);
    }

    private void computeDlFolderUsage() {
        String dl = PrefsHelper.getInstance(getContext()).dLFolder();
        File df = IOUtils.getCoverDir(getContext());
        DiskUsageResult result = computeDiskUsage(dl, df, false);
        dlFolderUsage.postValue(result);
        dlFolderScanning = false;
    }

    public LiveData<DiskUsageResult> getDlFolderUsage() {
        return dlFolderUsage;
    }

    public void startClearCache(int op) {
        if (dlFolderScanning) return;

        int msgId;
        // Operations 0 to 5 each have a completion message; any other value returns before
        // anything is touched.
        switch (op) {
            case 0: msgId = R.string.msg_clear_only_cover_done; break;
            case 1: msgId = R.string.msg_clear_only_tmp_caches_done; break;
            case 2: msgId = R.string.msg_clear_only_dl_caches_done; break;
            case 3: msgId = R.string.msg_remove_archive_done; break;
            case 4: msgId = R.string.msg_clear_empty_dirs_done; break;
            case 5: msgId = R.string.msg_clear_all_caches_done; break;
            default: msgId = -1; break;
        }
        if (msgId == -1) return;

        String dl = PrefsHelper.getInstance(getContext()).dLFolder();
        // A null download folder yields the invalid-folder toast instead of a task.
        if (dl == null) {
            toastEvent.setValue(getString(R.string.msg_invalid_dl_folder));
            return;
        }
        File f = new File(dl);
        FileObj df = new FileObj(getContext(), f, true);

        // A missing or empty folder needs no task: the completion message appears at once and the
        // usage summary is left unchanged.
        if (!df.exists()) {
            toastEvent.setValue(getString(msgId));
            return;
        }

        int fileCount = df.countFiles();
        if (fileCount == 0) {
            toastEvent.setValue(getString(msgId));
            return;
        }

        // The summary shows calculating while the task runs; the fragment reloads the real figure
        // when a ClearCacheEvent result arrives with code 13009.
        dlFolderUsage.setValue(new DiskUsageResult());

        Bundle args = new Bundle();
        args.putBoolean(CacheTaskFragmentNew.SHOW_DIALOG, fileCount > 5);
        args.putInt(CacheTaskFragmentNew.OP, op);
        args.putInt(CacheTaskFragmentNew.TYPE, 13009);
        args.putString("_done_msg", getString(msgId));
        cacheTaskEvent.setValue(args);
    }

    // ---------- Shared computation ----------

    private DiskUsageResult computeDiskUsage(String primaryPath, File extraDir, boolean includeBackup) {
        long sum = 0L;
        // A null primary path adds nothing, but extraDir is still counted.
        if (primaryPath != null) {
            FileObj df = new FileObj(getContext(), new File(primaryPath), true);
            // If listing runs out of memory, the catch keeps whatever sum was reached and extraDir
            // is still added.
            try {
                if (df.exists()) {
                    // With includeBackup false, hidden names, ___backup___ and txt are skipped,
                    // other directories are kept, and plain files count only if named chapters*,
                    // contents, dl_contents, cover or *.archive. For example, chapters_01 and
                    // x.archive count and notes.log does not.
                    FileObj[] files = df.listFiles(f -> {
                        String fName = f.getName();
                        if (fName.startsWith(".")) return false;
                        if (!includeBackup) {
                            if (fName.equals("___backup___")) return false;
                            if (fName.equals("txt")) return false;
                            if (!f.isDirectory()) {
                                if (!fName.startsWith("chapters")
                                        && !fName.equals("contents")
                                        && !fName.equals("dl_contents")
                                        && !fName.equals("cover")
                                        && !fName.endsWith(".archive")) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    });
                    if (files != null && files.length > 0) {
                        for (FileObj f : files) {
                            sum = sumFileSize(f, sum);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // ignore
            }
        }
        if (extraDir != null) {
            // The extra directory is summed in full, without the name filter.
            sum = sumFileSize(new FileObj(getContext(), extraDir, true), sum);
        }
        return new DiskUsageResult(sum);
    }

    /**
     * Returns the running total plus this entry. A file adds its own length; a directory adds its
     * own length, each plain child's length and, recursively, the totals of its subdirectories.
     * For example, a folder holding 100- and 200-byte files adds 300 plus the folder's own length.
     */
    private long sumFileSize(FileObj df, long sum) {
        if (!df.exists()) {
            return sum;
        }

        if (df.isDirectory()) {
            FileObj[] files = df.listFiles();
            if (files != null && files.length > 0) {
                for (FileObj f : files) {
                    if (f.isDirectory()) {
                        sum = sumFileSize(f, sum);
                    } else {
                        sum += f.length();
                    }
                }
            }
        }

        return sum + df.length();
    }

    // ---------- LiveData getters ----------

    public LiveData<tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent> getConfirmDialogEvent() {
        return confirmDialogEvent;
    }

    public LiveData<String> getToastEvent() {
        return toastEvent;
    }

    public LiveData<Bundle> getCacheTaskEvent() {
        return cacheTaskEvent;
    }

    public ClearCacheEvent getClearCacheEvent() {
        return clearCacheEvent;
    }

    public void postToast(String msg) {
        // Uses setValue, so callers must be on the main thread, as the fragment's handlers are.
        toastEvent.setValue(msg);
    }

    public tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent getConfirmResultEvent() {
        return confirmResultEvent;
    }

    public void requestClearBookshelfCache() {
        // Returns early while a bookshelf scan runs; otherwise request code 13008 comes back to
        // the fragment's handleConfirmResult, which calls startClearBookshelfCache on
        // confirmation.
        if (bookshelfScanning) return;
        tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent event =
                new tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent(
                        13008,
                        getString(R.string.msg_clear_bookshelf_caches));
        confirmDialogEvent.setValue(event);
    }

    public void requestLeaveApp() {
        // Request code 13021 makes the fragment open the system settings screen once the user
        // confirms.
        tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent event =
                new ConfirmDialogEvent(
                        13021,
                        getString(R.string.confirm_leave_app));
        confirmDialogEvent.setValue(event);
    }

    public void setPendingClearOp(int op) {
        this.pendingClearOp = op;
    }

    public int getPendingClearOp() {
        return pendingClearOp;
    }

    public PermissionEvent getPermissionEvent() {
        return permissionEvent;
    }
}
