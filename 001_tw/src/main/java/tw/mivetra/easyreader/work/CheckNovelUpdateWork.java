/*
 * Builds the list of favourites to check from the input Data, asks the plug-in for each supported
 * host's chapter list, and marks and saves every favourite it reports as updated, then posts one
 * notification with the count. The static start methods each enqueue a one-time request tagged TAG
 * with at most one input key. doWork reads the input keys in a fixed order: favourite id, then
 * category, then marked, else all favourites. The run always returns success, with the number
 * updated under "updated", even when offline or when some hosts failed.
 */
package tw.mivetra.easyreader.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;

/**
 * Checks favourites for new chapters, the WorkManager successor of CheckNovelUpdateService: all
 * favourites, one category, one novel, or those marked for checking. The plug-in reloads each
 * novel's chapter list into its "chapters" file given the count cached there and answers
 * hasupdate; such a favourite is flagged updated. A host that times out three times is skipped for
 * the rest of the run. The result is shown in a notification.
 */
public class CheckNovelUpdateWork extends Worker {

    /**
     * getWorkInfos finds the runs by this tag, so every request enqueue builds must carry it.
     */
    public static final String TAG = "tw.mivetra.easyreader.work.CheckNovelUpdateWork";
    private static final String KEY_FAV_ID = "fav_id";
    private static final String KEY_CAT_ID = "cat_id";
    private static final String KEY_MARKED = "marked";
    private static final int NOTIFY_ID = 27543;

    public CheckNovelUpdateWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void startAll(Context ctx) {
        enqueue(ctx, new Data.Builder().build());
    }

    public static void startForCategory(Context ctx, String catId) {
        enqueue(ctx, new Data.Builder().putString(KEY_CAT_ID, catId).build());
    }

    public static void startForNovel(Context ctx, int favId) {
        enqueue(ctx, new Data.Builder().putInt(KEY_FAV_ID, favId).build());
    }

    public static void checkNovel(Context ctx, int favId) {
        startForNovel(ctx, favId);
    }

    public static void startForMarked(Context ctx) {
        enqueue(ctx, new Data.Builder().putBoolean(KEY_MARKED, true).build());
    }

    private static void enqueue(Context ctx, Data input) {
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(CheckNovelUpdateWork.class).addTag(TAG)
                .setInputData(input).build());
    }

    /**
     * The checks not finished yet.
     */
    public static LiveData<List<WorkInfo>> getWorkInfos(Context ctx) {
        return WorkManager.getInstance(ctx).getWorkInfosLiveData(WorkQuery.Builder.fromTags(Collections.singletonList(TAG))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build());
    }

    public static LiveData<List<WorkInfo>> getRunningWorks(Context ctx) {
        return getWorkInfos(ctx);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
        PluginsHelper ph = PluginsHelper.getInstance(ctx);
        List<Favorite> favs = new ArrayList<>();
        // -1 is the default for "no favourite id given". It relies on real ids never being -1.
        int favId = getInputData().getInt(KEY_FAV_ID, -1);
        String catId = getInputData().getString(KEY_CAT_ID);
        if (favId != -1) {
            Favorite f = dao.findFavoriteById(favId);
            if (f != null) favs.add(f);
        } else if (catId != null) {
            // "19790320" is the page's Uncategorized header, whose novels have no cat_id
            favs.addAll("19790320".equals(catId) ? dao.getCheckUpdateFavorites() : dao.getFavoritesByCatId(catId));
        } else if (getInputData().getBoolean(KEY_MARKED, false)) {
            // the favourites picked for a check: copies tagged in the cache database (FavsFragVM.markForUpdateCheck)
            FavoriteDao marked = MyDatabase.getCacheInstance(ctx).favoriteDao();
            for (Favorite m : marked.getCheckUpdateTaggedFavorites()) {
                Favorite f = dao.getFavoriteByUrl(m.url);
                if (f != null) favs.add(f);
            }
            // The tags in the cache database are deleted as soon as they are read. A run that then
            // finds no network does not check the marked favourites again. Marked favourites whose
            // url no longer matches a favourite in the main database are dropped.
            marked.deleteCheckUpdate();
        } else {
            favs.addAll(dao.getAllFavorites());
        }

        String text;
        boolean fail = false;
        int updated = 0;
        // An empty list is not checked when offline, so "no network" takes priority over "no
        // favourites".
        if (!ToolUtils.isOnline(ctx)) {
            text = ctx.getString(R.string.msg_no_avail_network);
            fail = true;
        } else if (favs.isEmpty()) {
            text = ctx.getString(R.string.msg_no_fav_novels);
        } else {
            String root = PrefsHelper.getInstance(ctx).getDownloadFolder();
            // This counts consecutive timeouts for each host and lives only for this run. A host
            // with three timeouts in a row is skipped for the rest of the run, and its skipped
            // favourites do not set fail.
            java.util.Map<String, Integer> timeouts = new java.util.HashMap<>();
            // isStopped is checked only between favourites. A stopped run still posts the
            // notification, showing the count reached so far.
            for (int i = 0; i < favs.size() && !isStopped(); i++) {
                Favorite fav = favs.get(i);
                Integer t = timeouts.get(fav.host);
                // A favourite with a null host, or a host the plug-in does not support, is skipped
                // silently rather than counted as a failure.
                if (fav.host == null || !ph.isSupported(fav.host) || (t != null && t >= 3)) {
                    continue;
                }
                String dir = IOUtils.ensureChapterPath(ctx, root, fav.host, fav.name, fav.url, true);
                // A chapter folder that cannot be made also skips the favourite without setting
                // fail.
                if (dir == null) {
                    continue;
                }
                File chapters = new File(dir, "chapters");
                JsonObject res = parse(ph.getChapters(fav.host, fav.name, fav.url, chapters.getAbsolutePath(), cachedCount(chapters)));
                // A null res, from no answer or JSON that is not an object, counts as a failure,
                // just like the err, verify or unexpected flags.
                if (res == null || bool(res, "err") || bool(res, "verify") || bool(res, "unexpected")) {
                    String msg = res != null && res.has("errmsg") && !res.get("errmsg").isJsonNull() ? res.get("errmsg").getAsString() : "";
                    // Only an errmsg containing the timeout text raises the count, for example
                    // from nothing to 1 to 2 to 3. Any other failure keeps the host's current
                    // count, so its earlier timeouts still count.
                    timeouts.put(fav.host, msg.contains("\u9023\u7dda\u903e\u6642") ? (t == null ? 1 : t + 1) : (t == null ? 0 : t));
                    fail = true;
                    continue;
                }
                // Any successful answer resets the host's count to 0, so only unbroken runs of
                // timeouts reach 3.
                timeouts.put(fav.host, 0);
                if (bool(res, "hasupdate")) {
                    updated++;
                    fav.updated = 1;
                    dao.updateFavorite(fav);
                }
            }
            text = ctx.getString(R.string.msg_checking_novel_update_compelte);
        }

        // The failure title shows only when something failed and nothing was updated. If one host
        // timed out but two novels updated, the completion title shows with "(2)". Offline gives
        // the failure title with the no-network text and "(0)".
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NovelApp.getNotificationChannelId())
                .setSmallIcon(fail ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_notify_sync_noanim)
                .setAutoCancel(true)
                .setContentTitle(ctx.getString(fail && updated == 0 ? R.string.msg_fail_to_checking_novel_update
                        : R.string.msg_checking_novel_update_compelte))
                .setContentText(text + " (" + updated + ")");
        NotificationManagerCompat.from(ctx).notify(NOTIFY_ID, b.build());
        return Result.success(new Data.Builder().putInt("updated", updated).build());
    }

    /** The chapter count cached in the chapters file, 0 without one. */
    private static int cachedCount(File chapters) {
        // Without a cached file the plug-in is given 0.
        if (!chapters.isFile()) {
            return 0;
        }
        // Any read or parse problem also yields 0, including a file that holds JSON other than an
        // object.
        try (Reader r = new InputStreamReader(new FileInputStream(chapters), "UTF-8")) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            return o.has("chapters_count") ? o.get("chapters_count").getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing key or a JSON null reads as false.
     */
    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /**
     * A null or malformed answer becomes null, which doWork treats as a failure.
     */
    private static JsonObject parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
