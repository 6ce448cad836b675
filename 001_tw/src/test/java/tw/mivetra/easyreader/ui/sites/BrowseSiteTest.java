/*
 * Runs SiteActivity against a local SiteServer stub. The plugin jar and JSON files are loaded
 * through MySitesTest.loadPlugin, and the stub's address is passed in the "easyreader.server"
 * system property, which is cleared in finally. The tests follow the fragments in
 * R.id.fragment_container: categories, a category's NovelListFrag and its next page, then the row
 * menu's bottom sheet and the WebContentActivity it starts. They also cover a 404 category, a site
 * without search, action mode after a return from the back stack, the note mark and sub-category
 * addresses. Rows are read and clicked through MySitesTest's static helpers.
 */
package tw.mivetra.easyreader.ui.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubs.siteserver.Catalogue;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;

/** Job 4: a site's categories, a category's novels and its next page, a novel's intro page, the no-cover placeholder. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSiteTest {

    @Test
    public void categoriesNovelListNextPageIntroAndCovers() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            MySitesTest.loadPlugin();
            // The intent names the site's host and the plugin JSON file that describes its
            // categories.
            Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xbiquge.la", "xbiquge_la.json");
            SiteActivity site = Robolectric.buildActivity(SiteActivity.class, open).setup().get();
            FragmentManager fm = site.getSupportFragmentManager();
            Fragment cats = fm.findFragmentById(R.id.fragment_container);
            assertEquals(Arrays.asList("玄幻", "都市"), MySitesTest.shown(cats, "name"));

            MySitesTest.row(cats, 0).performClick();
            // Clicking a category replaces the container's fragment, so the wait lasts until the
            // container holds a NovelListFrag.
            Fragment list = await(() -> fm.findFragmentById(R.id.fragment_container) instanceof NovelListFrag ? fm.findFragmentById(R.id.fragment_container) : null);
            // The first page holds exactly one page of the stub's catalogue.
            assertEquals(Catalogue.PAGE_SIZE, MySitesTest.shown(list, "name").size());
            // the list page gives no covers: each row gets the placeholder
            ImageView cover = MySitesTest.row(list, 0).findViewById(R.id.icon_view);
            // The cover loads asynchronously. Each round sleeps 25 ms of real time and advances
            // the looper 250 ms, for at most 40 rounds (about 10 s of looper time), and the loop
            // stops as soon as a drawable is set.
            for (int i = 0; i < 40 && cover.getDrawable() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            Drawable placeholder = cover.getDrawable();
            assertNotNull(placeholder);
            // a held novel: its action mode offers to favour, select all, inverse
            MySitesTest.row(list, 0).performLongClick();
            assertEquals(Arrays.asList(R.id.actionbar_menu_add_to_fav, R.id.actionbar_menu_select_all, R.id.actionbar_menu_inverse_select), MySitesTest.offered(list));
            // A second long click on the same row toggles it back, so the list leaves selecting
            // before the scroll.
            MySitesTest.row(list, 0).performLongClick();

            // scrolled to its end, the list loads the next page
            RecyclerView rv = list.requireView().findViewById(R.id.recycler_view);
            // A 300-pixel-high viewport shows only a few rows, so a 200-pixel scroll moves the
            // list toward its end, where the next page is requested.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 300);
            rv.scrollBy(0, 200);
            // The first novel of page two sits at index PAGE_SIZE. The await returns null until
            // the list has grown past one page.
            assertEquals("碧落黄泉", await(() -> MySitesTest.names(list, "name").size() > Catalogue.PAGE_SIZE
                    ? MySitesTest.names(list, "name").get(Catalogue.PAGE_SIZE) : null));

            // a row's menu: its intro page
            rv.scrollToPosition(0);
            // Lays the list out again after scrolling back, so row 0 has a view holder before its
            // menu is clicked.
            MySitesTest.shown(list, "name");
            MySitesTest.row(list, 0).findViewById(R.id.menu_view).performClick();
            // The bottom sheet is added to the list's child fragment manager under BSDialog.TAG,
            // not to the activity's.
            BSDialog sheet = await(() -> (BSDialog) list.getChildFragmentManager().findFragmentByTag(BSDialog.TAG));
            // The sheet's view exists only after it is created, so the wait lasts until getView is
            // no longer null.
            RecyclerView items = await(() -> sheet.getView() != null ? (RecyclerView) sheet.requireView().findViewById(R.id.recycler_view) : null);
            clickText(items, site.getString(R.string.dialog_bs_novel_list_menu_intro));
            // The intro row starts an activity instead of a fragment. Robolectric records it, and
            // it is built here from the same intent.
            Intent intro = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WebContentActivity.class.getName(), intro.getComponent().getClassName());
            WebContentActivity page = Robolectric.buildActivity(WebContentActivity.class, intro).setup().get();
            // the page's web view (Robolectric's loads nothing) is given the site's intro page
            assertEquals("https://m.xbiquge.la/wapbook/10481.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    @Test
    public void categoryPageAnswering404ShowsTheErrorState() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            MySitesTest.loadPlugin();
            Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xbiquge.la", "xbiquge_la.json");
            SiteActivity site = Robolectric.buildActivity(SiteActivity.class, open).setup().get();
            // a category the site doesn't have: its list page answers 404
            NovelListFrag list = NovelListFrag.newInstance("www.xbiquge.la", "無", "https://m.xbiquge.la/wapsort/9_1.html", "無", "9", false, false);
            site.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, list).commitNow();
            // The fragment is the ViewModelProvider owner, so this is the same NovelListFragVM the
            // fragment uses.
            NovelListFragVM vm = new ViewModelProvider(list).get(NovelListFragVM.class);
            String error = await(() -> (String) vm.getErrorMessage().getValue());
            // The error text ends with the HTTP status in parentheses. The full text is the
            // assertion message.
            assertTrue(error, error.endsWith("(404)"));
            assertEquals(Boolean.TRUE, vm.getFailed().getValue());
            // A failed first page leaves the adapter with no rows.
            assertEquals(0, MySitesTest.rows(list).size());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    @Test
    public void searchOnASiteWithoutSearchIsRefused() throws Exception {
        // No server is started, because the refusal must come before any request.
        MySitesTest.loadPlugin();
        Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xswang.com", "xswang.json");
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class, open).setup().get();
        Fragment cats = site.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The menu handler is called directly with a fake item instead of through a real menu.
        cats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Searches the whole window for the refusal text. Exactly one match means the message is
        // shown once.
        site.getWindow().getDecorView().findViewsWithText(found, site.getString(R.string.msg_no_search_function), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // The refusal must not start any activity, such as a search screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A novel list shown again from the back stack (an author's list opened from it, then back): its action mode, closed, leaves selecting. */
    @Test
    public void listShownAgainFromTheBackStackLeavesSelectingWhenItsActionModeCloses() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            MySitesTest.loadPlugin();
            Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xbiquge.la", "xbiquge_la.json");
            FragmentManager fm = Robolectric.buildActivity(SiteActivity.class, open).setup().get().getSupportFragmentManager();
            // Waits for the categories to show, so row 0 exists before it is clicked.
            MySitesTest.shown(fm.findFragmentById(R.id.fragment_container), "name");
            MySitesTest.row(fm.findFragmentById(R.id.fragment_container), 0).performClick();
            NovelListFrag list = await(() -> fm.findFragmentById(R.id.fragment_container) instanceof NovelListFrag ? (NovelListFrag) fm.findFragmentById(R.id.fragment_container) : null);
            MySitesTest.shown(list, "name");
            // an author's row opens the author's list over this one; back shows this one again
            Novel author = new Novel();
            // authoronly marks the novel as an author entry, so openNovel opens the author's list
            // over this one.
            author.authoronly = true;
            author.host = "www.xbiquge.la";
            author.name = "李白云";
            author.url = "https://m.xbiquge.la/wapsort/2_1.html";
            list.openNovel(author);
            // Runs the pending transaction and a second of looper time, so the author's list is
            // fully shown before it is popped.
            fm.executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fm.popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits until the returned list shows rows again, so the long click below hits a
            // laid-out row.
            MySitesTest.shown(list, "name");

            MySitesTest.row(list, 0).performLongClick();
            ((ActionMode) ReflectionHelpers.getField(list, "actionMode")).finish(); // its close button
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the list's own view model to check that closing the action mode also cleared
            // the selection and the mode flag.
            NovelListFragVM vm = new ViewModelProvider(list).get(NovelListFragVM.class);
            assertFalse(vm.isActionMode());
            assertTrue(vm.getSelectedItems().isEmpty());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** A listed novel gets a note (as the note editor saves it): its row shows the note mark. */
    @Test
    public void novelWithANoteShowsItsMark() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        // Taken before the try, so the note DAO is ready once the first row is known.
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        try {
            MySitesTest.loadPlugin();
            Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xbiquge.la", "xbiquge_la.json");
            FragmentManager fm = Robolectric.buildActivity(SiteActivity.class, open).setup().get().getSupportFragmentManager();
            MySitesTest.shown(fm.findFragmentById(R.id.fragment_container), "name");
            MySitesTest.row(fm.findFragmentById(R.id.fragment_container), 0).performClick();
            Fragment list = await(() -> fm.findFragmentById(R.id.fragment_container) instanceof NovelListFrag ? fm.findFragmentById(R.id.fragment_container) : null);
            MySitesTest.shown(list, "name");
            Novel first = (Novel) MySitesTest.rows(list).get(0);
            // The note is inserted through the DAO, as the note editor saves it, using the off
            // helper. The row must then pick the change up by itself.
            off(() -> db.readNoteDao().insertNote(first.host, first.name, first.url, "主角很有趣", false));
            // Returns the novel only as a non-null marker once row 0's status view is visible.
            assertNotNull(await(() -> MySitesTest.row(list, 0).findViewById(R.id.status_view).getVisibility() == View.VISIBLE ? first : null));
            // The second row has no note, so its mark stays gone.
            assertEquals(View.GONE, MySitesTest.row(list, 1).findViewById(R.id.status_view).getVisibility());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** A sub category under a parent with a host opens at the parent url joined with its own, the second time too. */
    @Test
    public void subCategoryOpenedTwiceKeepsItsAddress() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            MySitesTest.loadPlugin();
            // The parent category carries a host and the URL ".../wapsort/", and its sub category
            // only the relative "1_1.html". The two joined give the address asserted below.
            Files.write(new File(PluginsHelper.getJsonDir(RuntimeEnvironment.getApplication()), "xbiquge_sub.json").toPath(),
                    ("[{\"name\": \"分類\", \"url\": \"https://m.xbiquge.la/wapsort/\", \"host\": \"www.xbiquge.la\", \"more\": true,"
                            + " \"subs\": [{\"name\": \"玄幻\", \"url\": \"1_1.html\", \"more\": false}]}]").getBytes("UTF-8"));
            Intent open = SiteActivity.newIntent(RuntimeEnvironment.getApplication(), "www.xbiquge.la", "xbiquge_sub.json");
            FragmentManager fm = Robolectric.buildActivity(SiteActivity.class, open).setup().get().getSupportFragmentManager();
            MySitesTest.shown(fm.findFragmentById(R.id.fragment_container), "name");
            MySitesTest.row(fm.findFragmentById(R.id.fragment_container), 0).performClick();
            // The sub-category list is a CategoriesFrag on top of one back-stack entry. The count
            // tells it apart from the first categories screen.
            Fragment subs = await(() -> fm.findFragmentById(R.id.fragment_container) instanceof CategoriesFrag
                    && fm.getBackStackEntryCount() == 1 ? fm.findFragmentById(R.id.fragment_container) : null);
            // Done twice: the second opening, after the pop, must give the same address as the
            // first.
            for (int i = 0; i < 2; i++) {
                MySitesTest.shown(subs, "name");
                MySitesTest.row(subs, 0).performClick();
                Fragment list = await(() -> fm.findFragmentById(R.id.fragment_container) instanceof NovelListFrag ? fm.findFragmentById(R.id.fragment_container) : null);
                // The list's arguments carry the joined URL under this key.
                assertEquals("https://m.xbiquge.la/wapsort/1_1.html", list.requireArguments().getString("tw.mivetra.easyreader.args.EXTRA_URL"));
                fm.popBackStackImmediate();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** Clicks the row of a bottom sheet's list that shows the text. */
    static void clickText(RecyclerView rv, String text) {
        // Lays the sheet's list out at full screen size first, so its rows exist as children to
        // search.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
                return;
            }
        }
        // No row held the text: the caller's expected menu entry is missing.
        throw new AssertionError("no row " + text);
    }
}
