/*
 * Runs cache clearing as a WorkManager job. The static enqueue methods pack an optional host, name
 * and url into the input data and tag each request, so getWorkInfos can find the unfinished ones.
 * doWork reads those keys back and uses the url to choose between clearing one novel and clearing
 * all of them. The recursive delete helper is shared, since DownloadWork calls it too.
 */
package tw.mivetra.easyreader.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.List;
import java.util.UUID;

import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/**
 * Clears the temporary chapter cache (the "contents" folder of a novel; the downloaded chapters in
 * "dl_contents" stay). With a novel given, only that novel's cache is cleared and each removed
 * file is published as progress (EXTRA_WORK_URL = the novel url); without one, the cache of every
 * novel in the download folder and the app's cache folder of novels are cleared.
 */
public class ClearCacheWork extends Worker {

    /**
     * Serves as both the tag added to every request and the tag that getWorkInfos queries by.
     */
    public static final String TAG = "tw.mivetra.easyreader.work.ClearCacheWork";
    /**
     * Is read as input by doWork and also put into each progress update, so an observer can tell
     * which novel is being cleared.
     */
    public static final String KEY_URL = "tw.mivetra.easyreader.args.EXTRA_WORK_URL";
    public static final String KEY_CHAPTER_URL = "tw.mivetra.easyreader.args.EXTRA_WORK_CHAPTER_URL";
    private static final String KEY_HOST = "tw.mivetra.easyreader.args.EXTRA_WORK_HOST";
    private static final String KEY_NAME = "tw.mivetra.easyreader.args.EXTRA_WORK_NAME";

    public ClearCacheWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues with empty input, so doWork finds no url and clears every novel.
     */
    public static UUID start(Context ctx) {
        return enqueue(ctx);
    }

    public static UUID enqueue(Context ctx) {
        return enqueue(ctx, new Data.Builder().build());
    }

    /**
     * The host may be null; doWork then asks PluginsHelper for the host of novelUrl.
     */
    public static UUID enqueue(Context ctx, String host, String novelName, String novelUrl) {
        return enqueue(ctx, new Data.Builder().putString(KEY_HOST, host).putString(KEY_NAME, novelName)
                .putString(KEY_URL, novelUrl).build());
    }

    private static UUID enqueue(Context ctx, Data input) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ClearCacheWork.class).addTag(TAG).setInputData(input).build();
        WorkManager.getInstance(ctx).enqueue(req);
        // The id is what getWorkInfoById takes to observe this one request.
        return req.getId();
    }

    public static LiveData<WorkInfo> getWorkInfoById(Context ctx, UUID id) {
        return WorkManager.getInstance(ctx).getWorkInfoByIdLiveData(id);
    }

    /**
     * The works of this kind not finished yet.
     */
    public static LiveData<List<WorkInfo>> getWorkInfos(Context ctx) {
        // Finished states are left out, so the list is empty once every clearing job has
        // succeeded, failed or been cancelled.
        return WorkManager.getInstance(ctx).getWorkInfosLiveData(androidx.work.WorkQuery.Builder.fromTags(java.util.Collections.singletonList(TAG))
                .addStates(java.util.Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // A null download folder still lets the all-novels branch clear the app's novel cache,
        // because only the listing of root is skipped.
        String root = PrefsHelper.getInstance(ctx).getDownloadFolder();
        String url = getInputData().getString(KEY_URL);
        if (url != null) {
            String host = getInputData().getString(KEY_HOST);
            String novelDir = IOUtils.ensureChapterPath(ctx, root, host != null ? host : PluginsHelper.getInstance(ctx).getNovelHost(url),
                    getInputData().getString(KEY_NAME), url, false);
            // A missing folder makes listFiles return null, so nothing is deleted and the job
            // still reports success.
            File[] files = novelDir == null ? null : new File(IOUtils.getContentsPath(novelDir, false)).listFiles();
            if (files != null) {
                for (File f : files) {
                    // Checked between files, so a stopped job leaves the rest of the files in
                    // place.
                    if (isStopped()) break;
                    delete(f);
                    // One update is sent per removed entry, and the chapter url is always null
                    // here.
                    setProgressAsync(new Data.Builder().putString(KEY_URL, url).putString(KEY_CHAPTER_URL, null).build());
                }
            }
            return Result.success();
        }
        File[] novels = root == null ? null : new File(root).listFiles();
        if (novels != null) {
            for (File n : novels) {
                if (isStopped()) break;
                // Plain files in the download folder are skipped; only the "contents" folders
                // inside novel folders are removed.
                if (n.isDirectory()) {
                    delete(new File(n, "contents"));
                }
            }
        }
        File cache = IOUtils.getNovelsDir(ctx);
        if (cache != null) {
            delete(cache);
        }
        return Result.success();
    }

    /**
     * Deletes a file or a folder with all it holds; true if nothing is left of it.
     */
    static boolean delete(File f) {
        // listFiles returns null for a plain file, which ends the recursion. For a folder holding
        // two files, both files go first, then the now empty folder.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // Also counts as true when the entry was already gone.
        return f.delete() || !f.exists();
    }
}
