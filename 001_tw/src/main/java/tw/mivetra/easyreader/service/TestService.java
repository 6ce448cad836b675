/*
 * Tests plug-in sites and reports how many pass. Each site is a host paired by index with its
 * category file. Sites come from the start intent, or from the favourite-site table when the
 * intent lists none. testSite runs the steps in order and stops at the first failure, logging each
 * step through report. The steps are: find a category url, fetch its novel list, and in mode 1
 * also fetch the first novel's chapters and search for its title. One notification at the end
 * shows passed sites against hosts.size().
 */
package tw.mivetra.easyreader.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.log.AppLogger;

/**
 * The plug-in site tester. For each site (host with its category file) it runs the steps through
 * PluginsHelper and logs each step's result: the novel list of the site's first category; in the
 * full mode (1) also the chapters of the first novel listed and a search for its title. A
 * notification tells how many sites passed every step.
 */
public class TestService extends MyJobService {

    private static final String TAG = "TestService";
    private static final int JOB_ID = 7323;
    private static final int NOTIFY_ID = 7323;
    private static final String EXTRA_MODE = "tw.mivetra.easyreader.EXTRA_MODE";
    private static final String EXTRA_HOSTS = "tw.mivetra.easyreader.EXTRA_HOSTS";
    private static final String EXTRA_FILES = "tw.mivetra.easyreader.EXTRA_FILES";

    /**
     * @param mode  0 quick (novel list), 1 full (also chapters and search)
     * @param hosts the sites' hosts
     * @param files their category files, by index
     */
    public static void start(Context ctx, int mode, List<String> hosts, List<String> files) {
        // The lists are copied into ArrayLists because putStringArrayListExtra takes only that
        // type.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MODE, mode);
        intent.putStringArrayListExtra(EXTRA_HOSTS, new ArrayList<>(hosts));
        intent.putStringArrayListExtra(EXTRA_FILES, new ArrayList<>(files));
        enqueueWork(ctx, TestService.class, JOB_ID, intent);
    }

    /** The App settings' test (pref_app_test): every site of My sites, listed in the job. */
    public static void start(Context ctx, int mode) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MODE, mode);
        enqueueWork(ctx, TestService.class, JOB_ID, intent);
    }

    /** The older sites screen's one test: the full one. */
    public static void startTest(Context ctx, List<String> hosts, List<String> files) {
        start(ctx, 1, hosts, files);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int mode = intent.getIntExtra(EXTRA_MODE, 0);
        List<String> hosts = intent.getStringArrayListExtra(EXTRA_HOSTS);
        List<String> files = intent.getStringArrayListExtra(EXTRA_FILES);
        // Only when both extras are missing, as from start(ctx, mode), are the sites read from the
        // table; host and file are added together so index i pairs them.
        if (hosts == null && files == null) {
            hosts = new ArrayList<>();
            files = new ArrayList<>();
            for (FavSite site : MyDatabase.getInstance(this).favSiteDao().getAllSites()) {
                hosts.add(site.host);
                files.add(site.file);
            }
        }
        // One list given without the other tests nothing and posts no notification.
        if (hosts == null || files == null) {
            return;
        }
        int passed = 0;
        // The loop runs to the shorter list: with 3 hosts and 2 files it tests two sites, while
        // the notification's total stays hosts.size(), 3.
        for (int i = 0; i < hosts.size() && i < files.size(); i++) {
            if (testSite(mode, hosts.get(i), files.get(i))) {
                passed++;
            }
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NovelApp.getNotificationChannelId())
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.noti_title_site_test))
                .setContentText(getString(R.string.noti_msg_site_test_result, passed, hosts.size()));
        // The fixed NOTIFY_ID makes a later run's notification replace the earlier one.
        NotificationManagerCompat.from(this).notify(NOTIFY_ID, b.build());
    }

    /**
     * True when every step of the mode passed; the first failing step ends the site's test.
     */
    boolean testSite(int mode, String host, String file) {
        PluginsHelper plugins = PluginsHelper.getInstance(this);
        String url = firstCategoryUrl(file);
        // A null err makes report log ok and return true, so the test goes on.
        if (!report(host, "category", url == null ? "no category url in " + file : null)) {
            return false;
        }
        JsonObject list = parse(plugins.getNovelList(host, url, 0));
        String err = errorOf(list);
        // novels is taken only when there is no error and "novels" is a JSON array; otherwise it
        // stays null and becomes "no novels".
        JsonArray novels = err == null && list.has("novels") && list.get("novels").isJsonArray() ? list.getAsJsonArray("novels") : null;
        if (err == null && (novels == null || novels.size() == 0)) {
            err = "no novels";
        }
        // Mode 0 returns here with the list step's outcome; past this line the list passed, so
        // novels is non-null and non-empty.
        if (!report(host, "list", err) || mode == 0) {
            return err == null;
        }
        JsonObject novel = novels.get(0).getAsJsonObject();
        String name = novel.get("name").getAsString();
        // The plug-in writes the chapters to a per-host file in the cache dir, which is deleted
        // right after the call whether the step passed or not.
        File chapters = new File(getCacheDir(), "test_" + Math.abs(host.hashCode()) + ".chapters");
        JsonObject ch = parse(plugins.getChapters(host, name, novel.get("url").getAsString(), chapters.getAbsolutePath()));
        err = errorOf(ch);
        if (err == null && (!ch.has("chaptersCount") || ch.get("chaptersCount").getAsInt() <= 0)) {
            err = "no chapters";
        }
        chapters.delete();
        if (!report(host, "chapters", err)) {
            return false;
        }
        // A site without search support passes once its chapters step has passed.
        if (!plugins.isSearchSupported(host)) {
            return true;
        }
        JsonObject found = parse(plugins.searchNovelsByTitle(host, name, false));
        err = errorOf(found);
        // The search passes only with a non-empty "novels" array; otherwise the error names the
        // title searched.
        if (err == null && (!found.has("novels") || found.getAsJsonArray("novels").size() == 0)) {
            err = "nothing found for " + name;
        }
        return report(host, "search", err);
    }

    /**
     * Logs info on success or a warning with the reason, and returns whether err was null so
     * callers can stop at the first failure.
     */
    private boolean report(String host, String step, String err) {
        if (err == null) {
            AppLogger.logInfo(TAG, "%s %s: ok", host, step);
        } else {
            AppLogger.logWarn(TAG, "%s %s: %s", host, step, err);
        }
        return err == null;
    }

    /**
     * The url of the first category (or its first sub-category) that has one.
     */
    private String firstCategoryUrl(String file) {
        // The category file is read from the plug-in JSON dir as UTF-8; any failure, such as a
        // missing file or bad JSON, gives null.
        String dir = PluginsHelper.getJsonDir(this);
        try {
            String json = new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
            return firstUrl(JsonUtils.getCategories(json));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first: a category's own url wins, and its subs are searched only when more is set;
     * e.g. [A (no url, more, subs [B with url]), C with url] gives B's url.
     */
    private static String firstUrl(List<NovelCategory> cats) {
        if (cats == null) {
            return null;
        }
        for (NovelCategory c : cats) {
            if (c.url != null) {
                return c.url;
            }
            String sub = c.more ? firstUrl(c.subs) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Null input, or text that is not a JSON object, gives null, which errorOf reports as "no
     * result".
     */
    private static JsonObject parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns a failure reason or null for success: err true gives errmsg when present and not
     * JSON null, else "error"; a true verify gives "verify".
     */
    private static String errorOf(JsonObject res) {
        if (res == null) {
            return "no result";
        }
        if (res.has("err") && res.get("err").getAsBoolean()) {
            return res.has("errmsg") && !res.get("errmsg").isJsonNull() ? res.get("errmsg").getAsString() : "error";
        }
        if (res.has("verify") && res.get("verify").getAsBoolean()) {
            return "verify";
        }
        return null;
    }
}
