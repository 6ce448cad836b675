/*
 * Drives the novel search screen under Robolectric against a local SiteServer. The server's base
 * URL is published in the "easyreader.server" system property, and the site plug-in is loaded
 * through MySitesTest. Each test opens SearchNovelsActivity, either from an intent built by
 * newIntent or from the one the my-sites tab starts. It then submits a keyword through the
 * SearchView and reads the rendered rows with MySitesTest helpers. A single-site search gives flat
 * title rows, while a search over the favourite sites inserted by addMySites gives one group row
 * per site, failed sites included. The last test follows a hit into favourites and through
 * GetNovelCoverService to its saved cover file.
 */
package tw.mivetra.easyreader.ui.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.work.DownloadWorkTest;

/** Jobs 5 and 6: searching one site by title and by author, and all my sites at once; a hit's cover. */
@RunWith(RobolectricTestRunner.class)
public class SearchNovelsTest {

    /**
     * The two hosts the SiteServer answers for; tests use them as single search targets and as
     * favourite sites.
     */
    private static final String[] HOSTS = {"www.xbiquge.la", "www.nbiquku.com"};
    /** A searchable site the stand-in server doesn't serve: its search answers 404. */
    private static final String UNSERVED = "www.bqg9527.com";
    /**
     * Robolectric's application, used for string resources, the database and the shadows that
     * record started activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, so its base URL is read back from it rather
        // than fixed.
        server = SiteServer.start(0);
        // Set before the plug-in loads and any search runs, so site requests are routed to this
        // server.
        System.setProperty("easyreader.server", server.getBaseUrl());
        MySitesTest.loadPlugin();
    }

    @After
    public void stop() throws Exception {
        // Cleared before stopping, so later tests in the same JVM are not routed to a closed port.
        System.clearProperty("easyreader.server");
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so the fragment in
     * fragment_container has a view before submit reads it.
     */
    private static SearchNovelsFrag open(Intent intent) {
        SearchNovelsActivity act = Robolectric.buildActivity(SearchNovelsActivity.class, intent).setup().get();
        return (SearchNovelsFrag) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Passing true to setQuery both sets and submits the text, so each call runs a search; the
     * names returned come from MySitesTest.shown.
     */
    private static List<String> submit(SearchNovelsFrag f, String keyword) throws InterruptedException {
        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery(keyword, true);
        return MySitesTest.shown(f, "name");
    }

    @Test
    public void oneSiteByTitleAndByAuthorMissAndEmptyKeyword() throws Exception {
        // A host is given and the other two arguments are null, so the search covers only that one
        // site.
        SearchNovelsFrag f = open(SearchNovelsActivity.newIntent(app, "www.nbiquku.com", null, null));
        // Taken from the fragment as ViewModelStoreOwner; the message assertions below rely on
        // this being the instance the fragment itself updates.
        SearchNovelsFragVM vm = new ViewModelProvider(f).get(SearchNovelsFragVM.class);

        assertEquals(Arrays.asList("龙城旧梦"), submit(f, "龙城"));
        // a blank keyword is not searched: the hits stay
        assertEquals(Arrays.asList("龙城旧梦"), submit(f, "  "));

        ((Spinner) f.requireView().findViewById(R.id.search_type_spinner)).setSelection(1);
        // Spinner index 1 switches to search by author: "李白云" gives two titles, in the order
        // checked.
        assertEquals(Arrays.asList("青云剑仙", "龙城旧梦"), submit(f, "李白云"));

        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery("无此书", true);
        String none = app.getString(R.string.frag_search_novels_textview_msg_no_search_result);
        // await polls until getValue is non-null, since the search finishes off the test thread.
        assertEquals(none, await(vm.getMessage()::getValue));
        // No rows are left: a miss clears the earlier author hits, unlike the blank keyword above.
        assertEquals(0, MySitesTest.names(f, "name").size());
        // the miss shows on screen, with a retry button that searches again
        assertEquals(none, MySitesTest.onScreen(f, R.id.msg));
        assertEquals(app.getString(R.string.frag_search_novels_button_retry), MySitesTest.onScreen(f, R.id.btn_retry));
    }

    /**
     * Inserts one FavSite per host; off runs the inserts on a separate thread, away from the main
     * thread where Room normally refuses database access.
     */
    private void addMySites(String... hosts) throws Exception {
        MyDatabase db = MyDatabase.getInstance(app);
        DownloadWorkTest.off(() -> {
            for (String host : hosts) {
                FavSite s = new FavSite();
                s.host = host;
                s.file = host + ".json";
                s.name = host;
                s.url = "https://" + host + "/";
                db.favSiteDao().insertSite(s);
            }
            return null;
        });
    }

    @Test
    public void allMySitesGroupedBySite() throws Exception {
        addMySites(HOSTS);
        // Here the search is reached the way a user does it, through the my-sites tab, so the
        // intent comes from the app instead of newIntent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tool_btn_mysites).performClick();
        // The tab fragment's tag is "tab" plus the button id; await is used because the fragment
        // is added after the click.
        FavSitesFrag mySites = await(() -> (FavSitesFrag) main.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tool_btn_mysites));
        mySites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        SearchNovelsFrag f = open(shadowOf(main).getNextStartedActivity());

        // one collapsed row per site in the order they answer, its hits under it; a tap on the row opens them
        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery("李白云", true);
        // Waits until exactly two group rows exist, since each site's answer arrives separately.
        List<String> groups = await(() -> MySitesTest.names(f, "name").size() == 2 ? MySitesTest.names(f, "name") : null);
        // Compared as sets because the rows follow the order the sites answer in.
        assertEquals(new HashSet<>(Arrays.asList("新筆趣閣 [xbiquge.la]", "筆趣庫")), new HashSet<>(groups));
        for (Object row : MySitesTest.rows(f)) {
            assertTrue(((Novel) row).isGroup);
            assertEquals(2, ((Novel) row).novels.size());
        }
        MySitesTest.shown(f, "name");
        // Opening group 0 inserts its two hits right after it: group0, "青云剑仙", "龙城旧梦", group1.
        MySitesTest.row(f, 0).performClick();
        assertEquals(Arrays.asList(groups.get(0), "青云剑仙", "龙城旧梦", groups.get(1)), MySitesTest.names(f, "name"));
        // the opened row shows it can be closed
        MySitesTest.shown(f, "name");
        android.widget.TextView summary = MySitesTest.row(f, 0).findViewById(R.id.summary_view);
        // The summary reads name, hit count in parentheses, then "-" once opened; it is awaited
        // because the text changes after the click.
        assertEquals(groups.get(0) + " (2) -", await(() -> summary.getText().toString().endsWith("-") ? summary.getText().toString() : null));
    }

    @Test
    public void allSitesOneFailingTheOthersStillGiveTheirGroups() throws Exception {
        // The unserved host sits in the middle, yet its row must come last, after the two sites
        // that answered.
        addMySites(HOSTS[0], UNSERVED, HOSTS[1]);
        // No host is given, so the search covers every favourite site added above.
        SearchNovelsFrag f = open(SearchNovelsActivity.newIntent(app, null, null, false));
        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery("李白云", true);
        List<?> rows = await(() -> MySitesTest.rows(f).size() == 3 ? MySitesTest.rows(f) : null);
        // the failed site's row comes after the ones that answered, with its error and no hits
        for (int i = 0; i < 2; i++) {
            assertEquals(2, ((Novel) rows.get(i)).novels.size());
            assertNull(((Novel) rows.get(i)).errMsg);
        }
        Novel failed = (Novel) rows.get(2);
        assertEquals(UNSERVED, failed.host);
        assertTrue(failed.isGroup && failed.novels.isEmpty());
        // errMsg doubles as the assertion message, so a failure prints the real text; it must end
        // with the HTTP status in parentheses.
        assertTrue(failed.errMsg, failed.errMsg.endsWith("(404)"));
    }

    @Test
    public void allMySitesMissShowsNoResult() throws Exception {
        addMySites(HOSTS);
        SearchNovelsFrag f = open(SearchNovelsActivity.newIntent(app, null, null, false));
        ((SearchView) f.requireView().findViewById(R.id.search_view)).setQuery("无此书", true);
        // every site answers with no hit: the spinner goes and the miss shows
        assertEquals(app.getString(R.string.frag_search_novels_textview_msg_no_search_result), MySitesTest.onScreen(f, R.id.msg));
        // With every site answered, the progress view is GONE rather than left spinning over the
        // no-result message.
        assertEquals(android.view.View.GONE, f.requireView().findViewById(R.id.progress).getVisibility());
        assertEquals(0, MySitesTest.rows(f).size());
    }

    /** A search hit added to favourites: its cover, given by the list, is saved by the cover service. */
    @Test
    public void hitAddedToFavouritesGetsItsListCoverSaved() throws Exception {
        // Single-site search on the first host.
        SearchNovelsFrag f = open(SearchNovelsActivity.newIntent(app, HOSTS[0], null, null));
        assertEquals(Arrays.asList("青云剑仙"), submit(f, "青云"));
        Novel hit = (Novel) MySitesTest.rows(f).get(0);
        // Only the path suffix of the list's cover URL is checked.
        assertTrue(hit.cover, hit.cover.endsWith("/files/article/image/10/10481/10481s.jpg"));

        // the row's sheet: Add to favourite
        new ViewModelProvider(f).get(SearchNovelsFragVM.class).requestAddFavorite(hit);
        // peekNextStartedService leaves the recorded start in place, so getNextStartedService
        // below still receives it.
        await(() -> shadowOf(app).peekNextStartedService());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GetNovelCoverService.class.getName(), start.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so it is built from the
        // captured intent and given start id 1.
        GetNovelCoverService s = Robolectric.buildService(GetNovelCoverService.class, start).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its work, so the cover file is only checked
        // after that.
        await(() -> shadowOf(s).isStoppedBySelf() ? Boolean.TRUE : null);
        File cover = IOUtils.getCoverFile(app, HOSTS[0], hit.url, false);
        assertTrue(cover != null && cover.length() > 0);
    }
}
