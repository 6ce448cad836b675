/*
 * Runs as unique background work that walks the sub-folders directly under the download folder. It
 * parses each folder's chapters JSON and updates or creates a row through DLNovelDao. Progress is
 * posted before each folder, and cancellation is checked between folders. Folders that fail to
 * parse are skipped silently.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import tw.mivetra.easyreader.data.DLNovelDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Scans the download folder for novel folders (those holding a "chapters" file naming the novel)
 * and lists each in My downloads, with the count of downloaded chapters (files in dl_contents) of
 * the chapter count. With force, the rows are rebuilt from the folders found. Progress:
 * EXTRA_WORK_PROGRESS of EXTRA_WORK_MAX folders.
 */
public class MyDownloadScanWork extends Worker {

    public static final String UNIQUE_WORK_NAME = "tw.mivetra.easyreader.ui.mynovels.MyDownloadScanWork";
    public static final String KEY_MAX = "tw.mivetra.easyreader.args.EXTRA_WORK_MAX";
    public static final String KEY_PROGRESS = "tw.mivetra.easyreader.args.EXTRA_WORK_PROGRESS";
    private static final String KEY_FORCE = "force";

    public MyDownloadScanWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * With KEEP, a call made while an earlier scan is still queued or running changes nothing. Its
     * force flag is dropped with it.
     */
    public static void enqueue(Context ctx, boolean force) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(MyDownloadScanWork.class)
                        .setInputData(new Data.Builder().putBoolean(KEY_FORCE, force).build()).build());
    }

    /**
     * Observers get state and progress of the unique work; the list is empty before anything has
     * been enqueued.
     */
    public static LiveData<List<WorkInfo>> getWorkInfos(Context ctx) {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkLiveData(UNIQUE_WORK_NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        DLNovelDao dao = MyDatabase.getInstance(ctx).dlNovelDao();
        String root = PrefsHelper.getInstance(ctx).getDownloadFolder();
        // Only directories directly under the root count. A null root, or a path that cannot be
        // listed, gives null, and the work then ends successfully with no rows changed.
        File[] dirs = root == null ? null : new File(root).listFiles(File::isDirectory);
        if (dirs == null) {
            return Result.success();
        }
        // The wipe comes after the listing succeeds, so an unreadable root keeps the old rows.
        // Once wiped, rows return only for folders whose chapters file parses.
        if (getInputData().getBoolean(KEY_FORCE, false)) {
            dao.deleteAll();
        }
        for (int i = 0; i < dirs.length && !isStopped(); i++) {
            // The progress value is the zero-based index of the folder about to be scanned. With
            // 10 folders it runs 0 to 9 and never reports 10.
            setProgressAsync(new Data.Builder().putInt(KEY_MAX, dirs.length).putInt(KEY_PROGRESS, i).build());
            File chapters = new File(dirs[i], "chapters");
            if (!chapters.isFile()) {
                continue;
            }
            try (Reader r = new InputStreamReader(new FileInputStream(chapters), "UTF-8")) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                String name = o.get("novelname").getAsString();
                String url = o.get("novelurl").getAsString();
                // The downloaded count is the number of entries in dl_contents. A missing folder
                // lists as null and is counted as 0.
                String[] done = new File(dirs[i], "dl_contents").list();
                // A chapters file without chapters_count stores -1 as the chapter count.
                int max = o.has("chapters_count") ? o.get("chapters_count").getAsInt() : -1;
                // Update comes first, keyed by the folder's absolute path. A row is added only
                // when no row was updated and countByName, also given that path, finds none. That
                // keeps an existing row from being added twice when updateProgress returns 0.
                if (dao.updateProgress(dirs[i].getAbsolutePath(), max, done == null ? 0 : done.length, System.currentTimeMillis()) == 0
                        && dao.countByName(dirs[i].getAbsolutePath()) == 0) {
                    // host is read only on this path, so a file without it fails only when a new
                    // row would be added. The exception then skips just that folder.
                    dao.addNovel(name, url, o.get("host").getAsString(), dirs[i].getAbsolutePath(), max,
                            done == null ? 0 : done.length, null, 0);
                }
            } catch (Exception e) {
                // not a novel folder
            }
        }
        // Success is returned whether the loop ran to the end or stopped on cancellation.
        return Result.success();
    }
}
