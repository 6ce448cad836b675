/*
 * Drives the web-novel reader in Robolectric against a local site server, with the WebEngine
 * shadow standing in for the page engine. Each test starts the server and sets the
 * easyreader.server property. It then opens the reader through open and polls with await until the
 * awaited state appears: the chapter list, a page's text, a database row or a dialog. shown reads
 * the HTML last loaded into the visible reader page, and call runs a DAO query through
 * DownloadWorkTest.off, rethrowing checked exceptions as IllegalStateException. Every test
 * destroys its activity inside try, and the finally block clears the property and stops the server
 * even after a failure.
 */
package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 7: a web novel's chapters, a chapter's text, next/previous, favourite and bookmark from the reader, the last chapter reopened. */
@RunWith(RobolectricTestRunner.class)
public class WebNovelReadTest {

    /**
     * The novel's address: favourites and recent-reading rows are looked up by it, and the
     * feedback mail must contain it.
     */
    static final String URL = "https://www.xbiquge.la/10/10481/";

    /** Runs the main looper, its clock going forward, until the value is there. */
    static ActivityController<WebNovelActivity> open(Application app) throws Exception {
        // The plug-in registry is reset before loading, so the jar and JSON site definitions are
        // loaded into a fresh state on every open, not on top of an earlier test's.
        PluginsHelper.reset();
        PluginsHelper.loadJar(app, false);
        PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
        // The download folder is set under the app's own files directory before the activity
        // exists.
        PrefsHelper.getInstance(app).setDownloadFolder(new File(app.getFilesDir(), "dl").getAbsolutePath());
        // setup() takes the activity through create, start and resume in one call.
        ActivityController<WebNovelActivity> c = Robolectric.buildActivity(WebNovelActivity.class,
                WebNovelActivity.newIntent(app, "www.xbiquge.la", "青雲劍仙", URL, false)).setup();
        // Waits until getChapters is non-null, i.e. the table of contents has arrived; await gives
        // up after 200 rounds and open does not check, so a failed fetch surfaces later as a null
        // list.
        await(() -> c.get().getChapters());
        return c;
    }

    /** Whether the page the reader shows comes to hold the text. */
    static boolean shown(WebNovelActivity a, String text) throws InterruptedException {
        // Every fragment is searched, but only the one with the user-visible hint counts, because
        // the pager also keeps neighbouring chapters loaded; the lambda returns null until a
        // match, so the result is false only after await's 200 rounds.
        return null != await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebNovelFrag && f.getUserVisibleHint() && f.getView() != null) {
                    WebView w = f.getView().findViewById(R.id.webview);
                    // The page text is whatever the shadow last received through
                    // loadDataWithBaseURL, and it is null before any load.
                    String html = shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
                    if (html != null && html.contains(text)) return html;
                }
            }
            return null;
        });
    }

    @Test
    public void readChaptersKeepFavouriteBookmarkAndPosition() throws Exception {
        // Port 0 lets the server choose a free port; the base URL is read back from it.
        SiteServer server = SiteServer.start(0);
        // Set before the activity opens and cleared in finally, so the setting never outlives this
        // test.
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            MyDatabase db = MyDatabase.getInstance(app);
            ActivityController<WebNovelActivity> c = open(app);
            WebNovelActivity a = c.get();
            List chapters = a.getChapters();
            // The served book has four chapters, so valid indices are 0 to 3.
            assertEquals(4, chapters.size());
            ViewPager vp = a.findViewById(R.id.viewpager);

            // Opening index 1 and then paging forward and back checks that each page change
            // reloads the matching chapter's text.
            a.onChapterSelected((Chapter) chapters.get(1));
            assertTrue(shown(a, "後來他們說話，一直說到第2天"));
            vp.setCurrentItem(vp.getCurrentItem() + 1);
            assertTrue(shown(a, "一直說到第3天"));
            vp.setCurrentItem(vp.getCurrentItem() - 1);
            assertTrue(shown(a, "一直說到第2天"));

            a.onNavItemAction(R.id.nav_menu_add_to_fav);
            // The favourite is written off the main thread, so the DAO is polled until it returns
            // a row for the novel's address.
            assertNotNull(await(() -> call(() -> db.favoriteDao().getFavoriteByUrl(URL))));

            a.onNavItemAction(R.id.nav_menu_add_bookmark);
            // The bookmark dialog is a child fragment, so the child managers of the activity's
            // fragments are searched; only added fragments are asked for their child manager.
            DialogFragment d = await(() -> {
                for (Fragment f : a.getSupportFragmentManager().getFragments())
                    for (Fragment g : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of())
                        if (g instanceof DialogFragment) return (DialogFragment) g;
                return null;
            });
            ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls until the bookmark table has a row and takes the first one.
            Bookmark bm = await(() -> call(() -> db.bookmarkDao().getAll().isEmpty() ? null : (Bookmark) db.bookmarkDao().getAll().get(0)));
            // The bookmark must name chapter 1, the chapter the pager was returned to before the
            // bookmark was made.
            assertEquals(((Chapter) chapters.get(1)).name, bm.chapterName);

            // Reading the novel must also have left a recent-reading row keyed by site and
            // address.
            assertNotNull(call(() -> db.recentReadingDao().findRecent("www.xbiquge.la", URL)));
            c.pause().stop().destroy();

            // commit() writes the go-to-last-chapter preference synchronously, so the reopened
            // reader sees it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_fav_go_to_lastchapter", true).commit();
            ActivityController<WebNovelActivity> c2 = open(app);
            WebNovelActivity again = c2.get();
            // Reopening must move the pager off item 0 on its own and show chapter 1's text again,
            // the chapter last read.
            await(() -> ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem() > 0 ? true : null);
            assertTrue(shown(again, "一直說到第2天"));
            // Destroying the second controller stops its pending loads from running into the next
            // test.
            c2.pause().stop().destroy(); // no load still under way reaches the next test
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** A chapter the site can't serve shows the failure and refresh fetches it again; at the last chapter speech's end stops there; back from the first chapter is the table of contents. */
    @Test
    public void failedChapterRetriesAndTheEndsOfTheList() throws Exception {
        SiteServer server = SiteServer.start(0);
        // The port is kept so the server can be restarted on the same address, and the app's
        // chapter URLs stay valid.
        int port = server.getPort();
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<WebNovelActivity> c = open(app);
            WebNovelActivity a = c.get();
            ViewPager vp = a.findViewById(R.id.viewpager);
            a.onChapterSelected((Chapter) a.getChapters().get(2));
            assertTrue(shown(a, "一直說到第3天"));

            // With the server down, the end-of-speech call advances past chapter 2, and the next
            // chapter's load must fail and show the failure message.
            server.stop();
            a.onWebNovelPause();
            assertTrue(shown(a, app.getString(R.string.msg_fail_to_load)));
            // Refresh must fetch the failed chapter again from the restarted server, giving
            // chapter 3's text.
            server = SiteServer.start(port);
            a.onNavItemAction(R.id.nav_menu_refresh);
            assertTrue(shown(a, "一直說到第4天"));

            // Chapter 3 is the last of four, so hasNext is false and a further end-of-speech call
            // must leave the pager at item 2.
            assertFalse(a.hasNext());
            a.onWebNovelPause();
            assertEquals(2, vp.getCurrentItem());

            // Paging back from the first chapter has nowhere to go, so the bus command built there
            // must be the table-of-contents one.
            a.onChapterSelected((Chapter) a.getChapters().get(0));
            vp.setCurrentItem(vp.getCurrentItem() - 1);
            assertTrue(a.createBusCmd().isToc);
            c.pause().stop().destroy(); // no load still under way reaches the next test
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** The drawer's chapters order turns the table of contents new to old; its all bookmarks opens the novel's bookmarks; feedback's mail names the novel; author only shows for a site that has it. */
    @Test
    public void drawerSortsChaptersAndOpensBookmarks() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            ActivityController<WebNovelActivity> c = open(RuntimeEnvironment.getApplication());
            WebNovelActivity a = c.get();
            // This site has no author filter, so the author-only item stays hidden.
            assertFalse(((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_menu_author_only).isVisible());
            a.onNavItemAction(R.id.nav_menu_chapters_order);
            android.widget.ListView list = a.findViewById(R.id.list);
            // After reversing the order, the list's first row must be the fourth chapter.
            assertNotNull(await(() -> "第四章 後來的事4".equals(((Chapter) list.getItemAtPosition(0)).name) ? true : null));
            a.onNavItemAction(R.id.nav_menu_all_bookmarks);
            assertEquals(tw.mivetra.easyreader.ui.mynovels.BookmarksActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            a.onNavItemAction(R.id.nav_menu_feedback);
            // The feedback action starts an intent carrying the mail intent in EXTRA_INTENT, and
            // the mail's text must include the novel's address.
            android.content.Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT).contains(URL));
            c.pause().stop().destroy();
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** A chapter held: the action bar counts it, each of its items acts (download left out: it queues the work). */
    @Test
    public void chapterSelectionMenuActs() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            ActivityController<WebNovelActivity> c = open(RuntimeEnvironment.getApplication());
            WebNovelActivity a = c.get();
            WebChaptersFrag toc = null;
            // Keeps the last chapter-list fragment found among the activity's fragments.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof WebChaptersFrag) toc = (WebChaptersFrag) f;
            // A long click through the list's view model selects chapter 1 and starts the action
            // mode.
            new androidx.lifecycle.ViewModelProvider(toc).get(WebChaptersFragVM.class).onChapterLongClick((Chapter) a.getChapters().get(1));
            shadowOf(Looper.getMainLooper()).idle();
            // The action mode is read by reflection from the AppCompat delegate's field.
            androidx.appcompat.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(a.getDelegate(), "mActionMode");
            assertEquals("1", String.valueOf(mode.getTitle())); // the count of the one held
            // Each item except download must report itself handled by returning true from
            // onActionItemClicked, with the item's title as the failure message.
            for (int i = 0; i < mode.getMenu().size(); i++) {
                android.view.MenuItem item = mode.getMenu().getItem(i);
                if (item.getItemId() != R.id.menu_download) assertTrue(String.valueOf(item.getTitle()), toc.onActionItemClicked(null, item));
            }
            c.pause().stop().destroy();
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /**
     * Runs a database query through DownloadWorkTest.off and wraps any checked exception in
     * IllegalStateException, so it can be used inside await's Supplier lambdas.
     */
    static <T> T call(java.util.concurrent.Callable<T> c) {
        try {
            return off(c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
