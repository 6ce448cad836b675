/*
 * Measures the disk space used by book data for the general settings screen, with one figure for
 * internal storage and one for the configured storage directory. Each side has a usage LiveData
 * that holds a DiskUsageResult and a pending LiveData that holds the UUID of a job the screen
 * waits on. beginXxxCalc records the job and shows a calculating state. refreshXxxUsage, when
 * allowed through, sums file sizes on the shared executor and posts the total back.
 */
package tw.mivetra.easyreader.ui.settings.general;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.UUID;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class GeneralPrefsViewModel extends BaseViewModel {

    private final MutableLiveData internalUsage;
    private final MutableLiveData pendingInternalJob;

    private final MutableLiveData externalUsage;
    private final MutableLiveData pendingExternalJob;

    private final SingleLiveEvent event;

    /**
     * Starts at -1 until setChoice is called; it is only stored and read back here and plays no
     * part in the size calculations.
     */
    private int choice;

    public GeneralPrefsViewModel(@NonNull Application application) {
        super(application);

        choice = -1;
        event = new SingleLiveEvent();
        internalUsage = new MutableLiveData<>();
        // Starts as null so isInternalPending reports false before any job begins.
        pendingInternalJob = new MutableLiveData(null);
        externalUsage = new MutableLiveData<>();
        pendingExternalJob = new MutableLiveData<>(null);
    }

    void beginInternalCalc(UUID uuid) {
        pendingInternalJob.setValue(uuid);
        internalUsage.setValue(new DiskUsageResult());
    }

    void beginExternalCalc(UUID uuid) {
        pendingExternalJob.setValue(uuid);
        externalUsage.setValue(new DiskUsageResult());
    }

    void refreshInternalUsage(UUID uuid) {
        // If a job is pending, only its own id may trigger a refresh. With job A pending,
        // refresh(B) returns unchanged, while refresh(A) clears the pending id and recalculates.
        // refresh(null) recalculates but leaves A pending.
        if (uuid != null && this.pendingInternalJob.getValue() != null) {
            if (!uuid.equals(this.pendingInternalJob.getValue())) {
                // a different job is pending
                return;
            }

            this.pendingInternalJob.setValue(null);
        }
        // The placeholder is shown through setValue on the main thread until the executor posts
        // the real total with postValue.
        this.internalUsage.setValue(new DiskUsageResult());
        NovelApp.getExecutor().execute(this::calcInternalUsage);
    }

    void refreshExternalUsage(UUID uuid) {
        if (uuid != null && this.pendingExternalJob.getValue() != null) {
            if (!uuid.equals(this.pendingExternalJob.getValue())) {
                // a different job is pending
                return;
            }

            this.pendingExternalJob.setValue(null);
        }
        this.externalUsage.setValue(new DiskUsageResult());
        NovelApp.getExecutor().execute(this::calcExternalUsage);
    }

    private void calcInternalUsage() {
        String root = IOUtils.getFilesRoot(getApplication());
        String dir = null;

        if (root != null) {
            File bookshelfDir = new File(root, "bookshelf");
            // The bookshelf folder is created if missing; if creation fails, dir stays null and
            // computeUsage reports 0 bytes.
            if (bookshelfDir.exists() || bookshelfDir.mkdirs()) {
                dir = bookshelfDir.getAbsolutePath();
            }
        }

        // internal=true counts every non-hidden entry, and no cover directory is added.
        DiskUsageResult result = computeUsage(dir, null, true);
        internalUsage.postValue(result);
    }

    private void calcExternalUsage() {
        PrefsHelper prefs = PrefsHelper.getInstance(this.getApplication());
        // The external root comes from the storage directory preference; the cover directory is
        // then added on top of it in computeUsage.
        String dir = prefs.getStorageDir();

        DiskUsageResult result = computeUsage(dir, IOUtils.getCoverDir(getApplication()), false);
        externalUsage.postValue(result);
    }

    private DiskUsageResult computeUsage(String filesRoot, File coverDir, boolean internal) {
        long totalSize = 0;

        if (filesRoot != null) {
            FileObj root = new FileObj(getApplication(), new File(filesRoot), true);
            // An OutOfMemoryError during listing or summing ends the scan, but the total
            // accumulated up to that point is still returned.
            try {
                if (root.exists()) {
                    // Hidden names are skipped. For external storage, an entry is kept only if it
                    // is a directory or is named with a "chapters" prefix, "contents",
                    // "dl_contents" or "cover", and "txt" is always excluded. For example, a "txt"
                    // folder and a "notes.json" file are skipped, while a "chapters_3" file
                    // counts.
                    FileObj[] files = root.listFiles(ff -> {
                        String name = ff.getName();
                        // skip the hidden files
                        if (name.startsWith(".")) return false;

                        if (internal) return true;

                        return !name.equals("txt") && (ff.isDirectory() || name.startsWith("chapters") || name.equals("contents") || name.equals("dl_contents") || name.equals("cover"));
                    });
                    if (files != null && files.length > 0) {
                        for (FileObj file : files) {
                            totalSize = sumSize(file, totalSize);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
            }
        }

        if (coverDir != null) {
            // The cover directory is added even when filesRoot is null, so the external figure can
            // be non-zero without a storage directory.
            totalSize = sumSize(new FileObj(getApplication(), coverDir, true), totalSize);
        }

        return new DiskUsageResult(totalSize);
    }

    /**
     * Adds sizes depth-first and threads the running total through the argument; directories
     * contribute only their contents. For example, total 0 and a folder holding files of 100 and
     * 50 bytes plus a subfolder with 25 bytes returns 175, while a missing file returns the total
     * unchanged.
     */
    private long sumSize(FileObj file, long totalSize) {
        if (!file.exists()) {
            return  totalSize;
        }

        if (file.isDirectory()) {
            FileObj[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (FileObj child : files) {
                    if (child.isDirectory()) {
                        totalSize = sumSize(child, totalSize);
                    } else {
                        totalSize += child.length();
                    }
                }
            }
        } else {
            totalSize += file.length();
        }

        return totalSize;
    }

    boolean isInternalPending() {
        return this.pendingInternalJob.getValue() != null;
    }

    boolean isExternalPending() {
        return this.pendingExternalJob.getValue() != null;
    }

    void setChoice(int choice) {
        this.choice = choice;
    }

    public LiveData getEvent() {
        return event;
    }

    LiveData getInternalUsage() {
        return internalUsage;
    }

    LiveData getInternalPending() {
        return pendingInternalJob;
    }

    LiveData getExternalUsage() {
        return externalUsage;
    }

    LiveData getExternalPending() {
        return pendingExternalJob;
    }

    int getChoice() {
        return choice;
    }

    /**
     * The no-argument form is the calculating placeholder, with bytes left at 0; the other form is
     * a finished total with calculating false.
     */
    static class DiskUsageResult {
        public long bytes;
        public boolean calculating;

        DiskUsageResult(long bytes) {
            this.bytes = bytes;
            this.calculating = false;
        }

        DiskUsageResult() {
            this.calculating = true;
        }
    }
}
