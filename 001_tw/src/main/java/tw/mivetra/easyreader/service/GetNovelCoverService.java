package tw.mivetra.easyreader.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.NovelCover;
import tw.mivetra.easyreader.data.NovelCoverDao;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OkHttpHelper;

/**
 * Saves novel covers into the cover folder (IOUtils.getCoverFile, keyed by the novel's url): the
 * covers the lists queued in tbl_novelcover, or the one of a single novel, whose image url the
 * plug-in finds. Each saved cover posts a Result with the novel url on the bus.
 */
public class GetNovelCoverService extends MyJobService {

    private static final int JOB_ID = 7321;
    private static final String EXTRA_HOST = "tw.mivetra.easyreader.EXTRA_HOST";
    private static final String EXTRA_URL = "tw.mivetra.easyreader.EXTRA_URL";
    private static final String EXTRA_COVER = "tw.mivetra.easyreader.EXTRA_COVER";

    public static class Result {
        private final String url;

        public Result(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Saves every queued cover.
     */
    public static void start(Context ctx) {
        enqueueWork(ctx, GetNovelCoverService.class, JOB_ID, new Intent());
    }

    /**
     * Saves the cover of one novel.
     */
    public static void start(Context ctx, String host, String name, String url) {
        start(ctx, host, name, url, null);
    }

    /**
     * Saves the cover of one novel whose image url a list already gave (null: the plug-in finds it).
     */
    public static void start(Context ctx, String host, String name, String url, String cover) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_COVER, cover);
        enqueueWork(ctx, GetNovelCoverService.class, JOB_ID, intent);
    }

    // the names the screens of other generations call
    public static void fetchCover(Context ctx, String host, String name, String url, String cover) { start(ctx, host, name, url, cover); }
    public static void fetchCover(Context ctx, String host, String name, String url) { start(ctx, host, name, url, null); }
    public static void startFetch(Context ctx, String host, String name, String url, String cover) { start(ctx, host, name, url, cover); }
    public static void startFetch(Context ctx, String host, String name, String url) { start(ctx, host, name, url, null); }
    public static void startCoverDownload(Context ctx, String host, String name, String url) { start(ctx, host, name, url, null); }
    public static void downloadCover(Context ctx, String host, String name, String url) { start(ctx, host, name, url, null); }

    @Override
    protected void onHandleWork(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            String host = intent.getStringExtra(EXTRA_HOST);
            String img = intent.getStringExtra(EXTRA_COVER);
            if (TextUtils.isEmpty(img)) {
                img = PluginsHelper.getInstance(this).getCoverUrl(host, url, false);
            }
            save(host, url, img);
            return;
        }
        NovelCoverDao dao = MyDatabase.getCacheInstance(this).novelCoverDao();
        List<NovelCover> covers = dao.getAll();
        for (NovelCover c : covers) {
            save(c.host, c.url, c.cover);
            dao.deleteById(c.coverId);
        }
    }

    /**
     * A cover already saved (not empty) is kept; a failed download leaves no file.
     */
    private void save(String host, String url, String img) {
        if (TextUtils.isEmpty(img) || !img.startsWith("http")) {
            return;
        }
        File out = IOUtils.getCoverFile(this, host, url, true);
        if (out == null || out.length() > 0) {
            return;
        }
        Request req = new Request.Builder().url(img).build();
        try (Response res = OkHttpHelper.getInstance().getClient().newCall(req).execute()) {
            if (!res.isSuccessful() || res.body() == null) {
                return;
            }
            try (InputStream in = res.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            out.delete();
            return;
        }
        BusHelper.getInstance().post(new Result(url));
    }
}
