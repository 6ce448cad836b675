package tw.mivetra.easyreader.ui.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.util.IOUtils;

/** A search hit added to favourites: its cover, given by the list, is saved by the cover service. */
@RunWith(RobolectricTestRunner.class)
public class NovelCoverTest {

    private static final String HOST = "www.xbiquge.la";
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer server;

    @Before
    public void start() throws Exception {
        server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        MySitesTest.loadPlugin();
    }

    @After
    public void stop() throws Exception {
        // the database outlives the test's application
        off(() -> {
            MyDatabase.getInstance(app).favoriteDao().purgeFavorites(false);
            MyDatabase.getCacheInstance(app).novelCoverDao().deleteAll();
            return null;
        });
        System.clearProperty("easyreader.server");
        server.stop();
    }

    @Test
    public void searchHitAddedToFavouritesGetsItsListCoverSaved() throws Exception {
        Intent intent = SearchNovelsActivity.newIntent(app, HOST, null, null);
        SearchNovelsActivity act = Robolectric.buildActivity(SearchNovelsActivity.class, intent).setup().get();
        SearchNovelsFrag f = (SearchNovelsFrag) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery("青云", true);
        assertEquals(Arrays.asList("青云剑仙"), MySitesTest.shown(f, "name"));
        Novel hit = (Novel) MySitesTest.rows(f).get(0);
        assertTrue(hit.cover, hit.cover.endsWith("/files/article/image/10/10481/10481s.jpg"));

        // the row's sheet: Add to favourite
        new ViewModelProvider(f).get(SearchNovelsFragVM.class).requestNoteEdit(hit);
        await(() -> shadowOf(app).peekNextStartedService());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GetNovelCoverService.class.getName(), start.getComponent().getClassName());

        GetNovelCoverService s = Robolectric.buildService(GetNovelCoverService.class, start).create().startCommand(0, 1).get();
        await(() -> shadowOf(s).isStoppedBySelf() ? Boolean.TRUE : null);
        File cover = IOUtils.getCoverFile(app, HOST, hit.url, false);
        assertTrue(cover != null && cover.length() > 0);
    }
}
