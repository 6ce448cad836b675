package tw.mivetra.easyreader.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.DLQueueDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;

/**
 * Works through the download queue (tbl_dlqueues) one row at a time, the WorkManager successor of
 * service.DownloadService. A row is set processing (1) while it is fetched, removed when its
 * chapter is saved into the novel's dl_contents folder, and set failed (-1) with a message
 * otherwise. A group row (chapter url ending in "|G") queues its child chapters instead. Each saved
 * chapter is published as progress (EXTRA_WORK_CHAPTER_URL, EXTRA_WORK_PATH) for the chapter list.
 */
public class DownloadWork extends Worker {

    public static final String UNIQUE_WORK_NAME = "tw.mivetra.easyreader.work.DownloadWork";
    public static final String KEY_CHAPTER_URL = "tw.mivetra.easyreader.args.EXTRA_WORK_CHAPTER_URL";
    public static final String KEY_PATH = "tw.mivetra.easyreader.args.EXTRA_WORK_PATH";
    private static final int NOTIFY_ID = 13123;
    /** The plug-ins report a timeout with this text; three in a row skip the host for this run. */
    private static final String TIMEOUT_TEXT = "\u9023\u7dda\u903e\u6642";

    public DownloadWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * A run already queued or running keeps going: it reads the queue table until no row is left,
     * so it also picks up the rows added now.
     */
    public static void start(Context ctx) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(DownloadWork.class).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, req);
    }

    public static LiveData<List<WorkInfo>> getWorkInfos(Context ctx) {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkLiveData(UNIQUE_WORK_NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        DLQueueDao dao = MyDatabase.getInstance(ctx).dlQueueDao();
        PluginsHelper ph = PluginsHelper.getInstance(ctx);
        PrefsHelper prefs = PrefsHelper.getInstance(ctx);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NovelApp.getDownloadChannelId())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(ctx.getString(R.string.msg_downloading))
                .setOngoing(true);
        Map<String, Integer> timeouts = new HashMap<>();
        int failed = 0;

        DLQueue rec;
        while (!isStopped() && (rec = dao.getFirst()) != null) {
            if (!ToolUtils.isOnline(ctx)) {
                // Without a network every waiting row fails with the same message.
                do {
                    dao.markFailed(rec.id, ctx.getString(R.string.msg_no_avail_network));
                    failed++;
                } while ((rec = dao.getFirst()) != null);
                break;
            }
            Integer t = timeouts.get(rec.host);
            if (t != null && t >= 3) {
                dao.markFailed(rec.id, ctx.getString(R.string.msg_failed_to_download) + " - timeout");
                failed++;
                continue;
            }
            dao.countProcessing(rec.id);
            b.setContentTitle(ctx.getString(R.string.msg_left_download_item_count, dao.getQueueCount() + 1));
            b.setContentText(rec.chapterName + " (" + rec.novelName + ")");
            nm.notify(NOTIFY_ID, b.build());

            String err = download(ctx, dao, ph, prefs, rec);
            if (err == null) {
                timeouts.put(rec.host, 0);
                continue;
            }
            failed++;
            dao.markFailed(rec.id, err);
            timeouts.put(rec.host, err.contains(TIMEOUT_TEXT) ? (t == null ? 1 : t + 1) : 0);
        }

        nm.cancel(NOTIFY_ID);
        NotificationCompat.Builder done = new NotificationCompat.Builder(ctx, NovelApp.getDownloadChannelId())
                .setAutoCancel(true)
                .setSmallIcon(failed > 0 ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.getString(failed > 0 ? R.string.msg_failed_to_download : R.string.msg_download_complete));
        if (failed > 0) {
            done.setContentText(ctx.getString(R.string.msg_download_fail_cnt, failed));
        }
        nm.notify(NOTIFY_ID, done.build());
        return Result.success();
    }

    /**
     * Downloads one row; null means done (the row is removed), otherwise the failure message.
     */
    private String download(Context ctx, DLQueueDao dao, PluginsHelper ph, PrefsHelper prefs, DLQueue rec) {
        String failMsg = ctx.getString(R.string.msg_failed_to_download);
        String novelDir = IOUtils.ensureChapterPath(ctx, prefs.getDownloadFolder(), rec.host, rec.novelName, rec.novelUrl, true);
        String dlDir = novelDir == null ? null : IOUtils.ensureContentsPath(ctx, novelDir, true, true);
        if (dlDir == null) {
            return ctx.getString(R.string.msg_fail_to_create_folder);
        }

        String chapterUrl = rec.chapterUrl;
        if (chapterUrl.endsWith("|G")) {
            chapterUrl = chapterUrl.substring(0, chapterUrl.length() - 2);
            File chaptersFile = new File(novelDir, IOUtils.toCacheKey(chapterUrl, true, false) + ".chapters");
            JsonObject res = parse(ph.getChildChapters(rec.host, rec.novelUrl, chapterUrl, chaptersFile.getAbsolutePath()));
            String err = errorOf(ctx, res);
            if (err != null) {
                return err;
            }
            List<DLQueue> children = new ArrayList<>();
            try {
                for (com.google.gson.JsonElement e : JsonParser.parseString(
                        new String(java.nio.file.Files.readAllBytes(chaptersFile.toPath()), "UTF-8")).getAsJsonArray()) {
                    JsonObject c = e.getAsJsonObject();
                    if (!c.has("url") || c.get("url").isJsonNull()) {
                        continue;
                    }
                    DLQueue child = new DLQueue();
                    child.host = rec.host;
                    child.novelName = rec.novelName;
                    child.novelUrl = rec.novelUrl;
                    child.chapterName = c.has("name") && !c.get("name").isJsonNull() ? c.get("name").getAsString() : null;
                    child.chapterUrl = c.get("url").getAsString();
                    children.add(child);
                }
            } catch (Exception ex) {
                return failMsg + " - " + ex;
            }
            dao.insertAll(children);
            dao.deleteQueueIds(rec.id);
            return null;
        }

        String contentUrl = ph.getContentUrl(rec.host, chapterUrl);
        if (contentUrl == null) {
            // a site the plug-in no longer has
            return failMsg + " - " + rec.host;
        }
        String key = IOUtils.toCacheKey(contentUrl, true, false);
        File out = new File(dlDir, key);
        boolean cacheImgs = prefs.isCacheImgs();
        JsonObject res = parse(ph.getContent(rec.host, rec.novelUrl, chapterUrl, out.getAbsolutePath(), cacheImgs, true));
        String err = errorOf(ctx, res);
        if (err != null) {
            return err;
        }
        // pages 2 .. chapterMaxPageIdx (a top-level key of the result) go each into the file of
        // its own url, where the reader looks for a page
        int maxPage = res.has("chapterMaxPageIdx") && !res.get("chapterMaxPageIdx").isJsonNull() ? res.get("chapterMaxPageIdx").getAsInt() : 0;
        for (int page = 2; page <= maxPage; page++) {
            String next = ph.getContentURLFromPageIdx(rec.host, chapterUrl, page);
            File pageOut = new File(dlDir, IOUtils.toCacheKey(ph.getContentUrl(rec.host, next), true, false));
            err = errorOf(ctx, parse(ph.getContent(rec.host, rec.novelUrl, next, pageOut.getAbsolutePath(), cacheImgs, true)));
            if (err != null) {
                return err;
            }
        }
        // a copy of the same chapter in the temporary contents folder is no longer needed
        ClearCacheWork.delete(new File(IOUtils.getContentsPath(novelDir, false), key));
        dao.deleteQueueIds(rec.id);
        if (MyDatabase.getInstance(ctx).dlNovelDao().countByName(novelDir) == 0) {
            MyDatabase.getInstance(ctx).dlNovelDao().addNovelNow(rec.novelName, rec.novelUrl, rec.host, novelDir, null);
        }
        setProgressAsync(new Data.Builder()
                .putString(KEY_CHAPTER_URL, rec.chapterUrl)
                .putString(KEY_PATH, out.getAbsolutePath())
                .build());
        return null;
    }

    private static JsonObject parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The plug-in's result JSON: err with errmsg, or unexpected; a missing result is unexpected.
     */
    static String errorOf(Context ctx, JsonObject res) {
        if (res == null || (res.has("unexpected") && res.get("unexpected").getAsBoolean())) {
            return ctx.getString(R.string.msg_unexpected_error2);
        }
        if (res.has("err") && res.get("err").getAsBoolean()) {
            String msg = res.has("errmsg") && !res.get("errmsg").isJsonNull() ? res.get("errmsg").getAsString() : "";
            return ctx.getString(R.string.msg_failed_to_download) + " - " + msg;
        }
        return null;
    }
}
