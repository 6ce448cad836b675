package tw.mivetra.easyreader.work;

import static org.junit.Assert.assertEquals;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;
import static tw.mivetra.easyreader.work.DownloadWorkTest.params;

import android.content.Context;

import androidx.work.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.siteserver.Catalogue;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 14: a favourite whose site gained a chapter is marked updated, the other one is not. */
@RunWith(RobolectricTestRunner.class)
public class CheckNovelUpdateWorkTest {

    @Test
    public void marksTheFavouriteWhoseSiteGainedAChapter() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            PluginsHelper.reset();
            PluginsHelper.loadJar(ctx, false);
            PluginsHelper.loadAllJsons(ctx, PluginsHelper.getJsonDir(ctx), false);
            PrefsHelper.getInstance(ctx).setDownloadFolder(new File(ctx.getFilesDir(), "dl").getAbsolutePath());
            FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
            int a = (int) (long) off(() -> dao.addFavorite(false, "www.nbiquku.com", "青云剑仙", "https://www.nbiquku.com/493111/", null, null));
            int b = (int) (long) off(() -> dao.addFavorite(false, "www.xbiquge.la", "山海长歌", "https://www.xbiquge.la/10/10482/", null, null));
            Data all = Data.EMPTY;
            // the first run caches the chapter counts, nothing is new yet
            assertEquals(0, off(() -> new CheckNovelUpdateWork(ctx, params(all)).doWork()).getOutputData().getInt("updated", -1));
            Catalogue.addChapter(1);
            assertEquals(1, off(() -> new CheckNovelUpdateWork(ctx, params(all)).doWork()).getOutputData().getInt("updated", -1));
            assertEquals(1, off(() -> dao.findFavoriteById(a)).updated);
            assertEquals(0, off(() -> dao.findFavoriteById(b)).updated);
        } finally {
            Catalogue.reset();
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}
