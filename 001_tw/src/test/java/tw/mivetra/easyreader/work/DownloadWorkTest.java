/*
 * Runs DownloadWork directly on DLQueue rows against the local SiteServer and checks the files
 * under the novel's dl_contents folder, the queue left behind and the failure notification. It
 * also holds two helpers the other work tests import. off runs a callable on a fresh single thread
 * and blocks for its result. params builds WorkerParameters whose executors run tasks at once on
 * the calling thread.
 */
package tw.mivetra.easyreader.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SerialExecutorImpl;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

/** DownloadWork fetches queued chapters of a paged site through the plug-in into dl_contents. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkTest {

    /**
     * Static because one server is started for the whole class by startServer and stopped by
     * stopServer.
     */
    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("easyreader.server");
        server.stop();
    }

    /**
     * get() blocks until the callable ends and rethrows its failure wrapped in an
     * ExecutionException, so test failures still surface.
     */
    public static <T> T off(Callable<T> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    /** Worker parameters as WorkManager would hand them, with every executor running at once. */
    public static WorkerParameters params(Data input) {
        // A direct executor: each task runs on the thread that submits it, so a worker's
        // background work happens inside doWork's caller.
        Executor now = Runnable::run;
        SerialExecutor serial = new SerialExecutorImpl(now);
        TaskExecutor tasks = new TaskExecutor() {
            @Override
            public Executor getMainThreadExecutor() {
                return now;
            }

            @Override
            public SerialExecutor getSerialTaskExecutor() {
                return serial;
            }
        };
        // No tags and default runtime extras; the progress and foreground updaters both return an
        // already completed future, so calls to them return at once.
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, now, tasks, WorkerFactory.getDefaultWorkerFactory(),
                (ctx, id, data) -> done(), (ctx, id, info) -> done());
    }

    /**
     * A future completed with null, handed back as the updaters' result.
     */
    private static SettableFuture<Void> done() {
        SettableFuture<Void> f = SettableFuture.create();
        f.set(null);
        return f;
    }

    @Test
    public void downloadsAChapterRangeWithItsSecondPages() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PluginsHelper.reset();
        PluginsHelper.loadJar(ctx, false);
        PluginsHelper.loadAllJsons(ctx, PluginsHelper.getJsonDir(ctx), false);
        File root = new File(ctx.getFilesDir(), "dl");
        PrefsHelper.getInstance(ctx).setDownloadFolder(root.getAbsolutePath());
        MyDatabase db = MyDatabase.getInstance(ctx);
        String novelUrl = "https://www.nbiquku.com/493111/";
        List<DLQueue> rows = new ArrayList<>();
        // Two chapters, C1 and C2, of one novel; chapter c's URL is the novel URL plus "c.html".
        for (int c = 1; c <= 2; c++) {
            DLQueue q = new DLQueue();
            q.host = "www.nbiquku.com";
            q.novelName = "N1";
            q.novelUrl = novelUrl;
            q.chapterName = "C" + c;
            q.chapterUrl = novelUrl + c + ".html";
            rows.add(q);
        }
        // A row for a host the plug-in has no site for, with only host and chapter URL set.
        DLQueue gone = new DLQueue();
        gone.host = "gone.example";
        gone.chapterUrl = "https://gone.example/1/1.html";
        rows.add(gone);
        off(() -> db.dlQueueDao().insertAll(rows));

        // doWork is called directly rather than through WorkManager, on a thread away from the
        // main one.
        ListenableWorker.Result r = off(() -> new DownloadWork(ctx, params(Data.EMPTY)).doWork());

        // The run succeeds even though one row fails.
        assertEquals(ListenableWorker.Result.success(), r);
        // only the row of a site the plug-in does not have is left, failed
        List<?> left = off(() -> db.dlQueueDao().getAll());
        assertEquals(1, left.size());
        assertEquals(-1, ((DLQueue) left.get(0)).status);
        // The novel's folder is found by its name ending in "_" plus the host.
        File novelDir = root.listFiles((d, n) -> n.endsWith("_www.nbiquku.com"))[0];
        assertNotEquals(0, (int) off(() -> db.dlNovelDao().countByName(novelDir.getAbsolutePath())));
        // each chapter's two pages, each in the file of its own url
        Set<String> urls = new HashSet<>();
        // Each content file is JSON with a "url" key; chapter 1 gives "1.html" and "1_2.html",
        // chapter 2 the same pattern.
        for (File f : new File(novelDir, "dl_contents").listFiles()) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            urls.add(JsonParser.parseString(json).getAsJsonObject().get("url").getAsString());
        }
        assertEquals(new HashSet<>(Arrays.asList(novelUrl + "1.html", novelUrl + "1_2.html", novelUrl + "2.html",
                novelUrl + "2_2.html")), urls);
    }

    /** A chapter the site does not have (404) fails; the failed row and the final notification read as words. */
    @Test
    public void aMissingChapterFailsWithItsTitle() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PluginsHelper.reset();
        PluginsHelper.loadJar(ctx, false);
        PluginsHelper.loadAllJsons(ctx, PluginsHelper.getJsonDir(ctx), false);
        PrefsHelper.getInstance(ctx).setDownloadFolder(new File(ctx.getFilesDir(), "dl").getAbsolutePath());
        MyDatabase db = MyDatabase.getInstance(ctx);
        DLQueue q = new DLQueue();
        q.host = "www.xbiquge.la";
        q.novelName = "N";
        q.novelUrl = "https://www.xbiquge.la/10/10481/";
        // Chapter 9 is not served, so its request answers 404.
        q.chapterUrl = q.novelUrl + "9.html";
        off(() -> db.dlQueueDao().insertAll(Collections.singletonList(q)));

        off(() -> new DownloadWork(ctx, params(Data.EMPTY)).doWork());

        DLQueue failed = (DLQueue) off(() -> db.dlQueueDao().getAll()).get(0);
        assertEquals(-1, failed.status);
        // The memo joins the failure message with the HTTP reason and status.
        assertEquals("Failed to download - Not Found (404)", failed.memo);
        // get(0) is the only notification checked; its title repeats the failure message.
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Failed to download", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
