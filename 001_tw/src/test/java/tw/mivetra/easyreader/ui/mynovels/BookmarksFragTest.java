/*
 * Robolectric tests for bookmarks on the My novels page and in a single novel's screen, built on
 * the shared Lists helpers. The first test saves one bookmark as the reader would. It then finds
 * its novel on the page and opens the novel's own list, which starts folded with one header per
 * chapter. After unfolding, it edits the note through the detail sheet, opens the reader at the
 * bookmark, and deletes it through action mode. The second test opens the novel's list directly
 * and unfolds it with the expand-all menu item. Each step waits on the view model's LiveData or on
 * the database.
 */
package tw.mivetra.easyreader.ui.mynovels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.mynovels.Lists.*;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;

/** Job 15: a bookmark listed by novel, then in the novel's list, its note edited, opened in the reader, deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragTest {

    @After
    public void close() {
        closeAll();
    }

    /**
     * The chapter URL lies under the novel URL, so the bookmark belongs to that novel.
     */
    static final String HOST = "www.xbiquge.la", URL = "https://www.xbiquge.la/10/1/", CH = "https://www.xbiquge.la/10/1/2.html";

    /**
     * Waits until the list holds exactly size entries, since folding and unfolding change the
     * count. The cast is unchecked, so the caller picks the type; null comes back on timeout.
     */
    static <T> T listOf(BookmarksFragVM vm, int size) throws InterruptedException {
        return (T) await(() -> {
            List<BookmarkData> l = vm.getBookmarks().getValue();
            return l != null && l.size() == size ? l : null;
        });
    }

    @Test
    public void listedByNovelEditedOpenedDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        Bookmark b = new Bookmark(); // as the reader saves one
        // markId 1234 tells the bookmark apart from chapter headers, which carry 0.
        b.markId = 1234L; b.host = HOST; b.name = "Novel"; b.url = URL;
        b.chapterIdx = 2; b.chapterName = "第二章"; b.chapterUrl = CH; b.percent = 40; b.scrolly = 800; b.contentHeight = 2000;
        // The false flag is passed as the reader would pass it; the block returns null only to
        // satisfy off.
        off(() -> { db.bookmarkDao().updateBookmarks(false, b); return null; });

        // Page index 1 of My novels, which must host BookmarksFrag.
        BookmarksFrag page = myNovelsPage(1, BookmarksFrag.class);
        BookmarksFragVM pageVm = new ViewModelProvider(page).get(BookmarksFragVM.class);
        List<BookmarkData> novels = listOf(pageVm, 1);
        // The page lists one entry per novel, named after the novel.
        assertEquals("Novel", novels.get(0).name);
        pageVm.openBookmark(novels.get(0)); // the novel's own list
        Intent perNovel = shadowOf(app).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), perNovel.getComponent().getClassName());

        BookmarksActivity a = Robolectric.buildActivity(BookmarksActivity.class, perNovel).setup().get();
        BookmarksFrag f = shown(a, BookmarksFrag.class);
        BookmarksFragVM vm = new ViewModelProvider(f).get(BookmarksFragVM.class);
        List<BookmarkData> chapters = listOf(vm, 1); // one header per chapter, folded
        assertEquals(CH, chapters.get(0).chapterUrl);
        assertEquals(0L, chapters.get(0).markId);
        vm.toggleSelect(chapters.get(0)); // unfolds the chapter's bookmarks
        // After unfolding, index 0 is still the header and index 1 is the bookmark under it.
        BookmarkData mark = ((List<BookmarkData>) listOf(vm, 2)).get(1);
        assertEquals(1234L, mark.markId);

        vm.showDetail(mark); // its sheet: edit the note
        // Taps the sheet's edit-note entry, then types and confirms the text in the dialog that
        // follows.
        tapText(app.getString(R.string.dialog_bs_bookmarks_menu_edit_desc));
        typeOk("a fine scene");
        // Polls the stored bookmark until its note matches, since the update is written off the
        // main thread.
        assertEquals("a fine scene", awaitDb(() -> {
            String d = ((Bookmark) db.bookmarkDao().getAll().get(0)).desc;
            return "a fine scene".equals(d) ? d : null;
        }));

        vm.onItemClick(mark); // opens the reader at the bookmark
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(WebNovelActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(URL, reader.getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL"));
        // The bookmark travels as a string extra and is parsed back by Bookmark.get, keeping the
        // chapter URL and the saved scroll position.
        Bookmark at = Bookmark.get(reader.getStringExtra("tw.mivetra.easyreader.args.EXTRA_BOOKMARK"));
        assertEquals(CH, at.chapterUrl);
        assertEquals(800, at.scrolly);

        vm.toggleSelection(mark); // action mode: remove the selected bookmarks
        f.onOtherActionItemClicked(null, new RoboMenuItem(R.id.menu_remove_bookmarks));
        // Confirms the removal dialog.
        ok();
        // Both the stored row and the shown list must be gone.
        assertTrue(awaitDb(() -> db.bookmarkDao().countAll() == 0));
        assertTrue(await(() -> { List<?> l = vm.getBookmarks().getValue(); return l != null && l.isEmpty(); }));
        // the empty list says so on screen
        assertEquals(String.valueOf(vm.getEmptyMessage().getValue()), tw.mivetra.easyreader.ui.sites.MySitesTest.onScreen(f, R.id.msg));
    }

    /** The novel's list, nothing selected: the options menu's "expand all" unfolds every chapter's bookmarks. */
    @Test
    public void expandAllUnfoldsTheChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        Bookmark b = new Bookmark();
        b.markId = 1234L; b.host = HOST; b.name = "Novel"; b.url = URL; b.chapterIdx = 2; b.chapterName = "第二章"; b.chapterUrl = CH;
        off(() -> { db.bookmarkDao().updateBookmarks(false, b); return null; });
        // Opened straight from newIntent, without passing through the My novels page.
        BookmarksActivity a = open(BookmarksActivity.class, BookmarksActivity.newIntent(app, HOST, "Novel", URL, null, false));
        BookmarksFrag f = shown(a, BookmarksFrag.class);
        BookmarksFragVM vm = new ViewModelProvider(f).get(BookmarksFragVM.class);
        listOf(vm, 1); // one header, folded
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_expand_all));
        List<BookmarkData> l = listOf(vm, 2);
        // The guard avoids a NullPointerException if the wait timed out; the assertion then fails
        // on 0.
        assertEquals(1234L, l == null ? 0L : l.get(1).markId);
    }
}
