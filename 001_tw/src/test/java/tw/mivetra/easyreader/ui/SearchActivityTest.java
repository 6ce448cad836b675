/*
 * Fills the database with two novels, Dragon Gate and Tiger Hill, in each kind of list. It then
 * opens the search screen once per list, types "drag" into its SearchView and polls the list's
 * view model until one row remains. rows reaches the rows by reflection, since getItems and each
 * fragment's getViewModel are not public. The check runs on the Gson text of the rows, so it needs
 * only the first name present and the second absent.
 */
package tw.mivetra.easyreader.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNote;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;

/** Job 18: each of my lists searched through the search screen: the typed keyword leaves only its hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    static final String HOST = "www.xbiquge.la";
    static final String[] NAMES = {"Dragon Gate", "Tiger Hill"};

    static String url(int i) {
        return "https://www.xbiquge.la/10/" + i + "/";
    }

    /** The rows a list's view model holds (each list keeps them behind its own getter). */
    static List<?> rows(Fragment f) throws Exception {
        Method items = ActionModeViewModel.class.getDeclaredMethod("getItems");
        items.setAccessible(true);
        Class<?> c = f.getClass();
        while (!Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals("getViewModel") && m.getParameterCount() == 0)) c = c.getSuperclass();
        Method vm = c.getDeclaredMethod("getViewModel");
        vm.setAccessible(true);
        return (List<?>) items.invoke(vm.invoke(f));
    }

    @Test
    public void keywordFiltersEachList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        off(() -> {
            for (int i = 0; i < 2; i++) {
                db.recentReadingDao().insertRecent(HOST, NAMES[i], url(i));
                db.favoriteDao().addFavorite(false, HOST, NAMES[i], url(i), null, null);
                Bookmark b = new Bookmark();
                // markId and noteId are i + 1, giving ids 1 and 2, so the two rows in each table
                // carry different ids.
                b.markId = i + 1; b.host = HOST; b.name = NAMES[i]; b.url = url(i); b.chapterName = "c"; b.chapterUrl = url(i) + "1.html";
                db.bookmarkDao().updateBookmarks(false, b);
                ReadNote n = new ReadNote();
                n.noteId = i + 1; n.host = HOST; n.name = NAMES[i]; n.url = url(i); n.note = "n";
                db.readNoteDao().replaceNotes(Arrays.asList(n));
                LocalNovel ln = new LocalNovel();
                // The folder /books matches ARGUMENT_PATH in the shelf bundle below, which is how
                // these files show in list 3.
                ln.folder = "/books"; ln.path = "/books/" + NAMES[i] + ".txt"; ln.name = NAMES[i] + ".txt";
                db.localNovelDao().insertNovels(ln);
                db.dlNovelDao().addNovelNow(NAMES[i], url(i), HOST, "/dl/" + i, null);
            }
            return null;
        });
        Bundle bookmarks = new Bundle(); // as each list's filter menu builds it
        bookmarks.putBoolean("ARGUMENT_IS_SEARCH", true);
        Bundle favs = new Bundle();
        favs.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH", true);
        Bundle shelf = new Bundle();
        shelf.putString("ARGUMENT_PATH", "/books");
        // Each pair holds a list number for newIntent and the arguments bundle that list needs, or
        // null.
        Object[][] lists = {{1, null}, {2, favs}, {3, shelf}, {4, null}, {5, bookmarks}, {8, null}};
        for (Object[] l : lists) {
            ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                    SearchActivity.newIntent(app, (Integer) l[0], (Bundle) l[1])).setup();
            SearchActivity a = c.get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().getItem(0).getActionView();
            // "drag" matches only Dragon Gate. Passing false submits nothing, so the filtering
            // comes from the text-change path.
            sv.setQuery("drag", false); // typed: filters as the text changes
            String shown = null;
            // Polls at most 200 times with 25 ms sleeps, about 5 seconds, idling the main looper
            // each time so posted results land. It stops as soon as exactly one row shows.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                List<?> r = rows(f);
                shown = r == null ? null : new Gson().toJson(r);
                if (r != null && r.size() == 1) break;
                Thread.sleep(25);
            }
            // The message names the list number and the last rows seen, so a failing list can be
            // told apart from the others.
            assertTrue(l[0] + ": " + shown, shown != null && shown.contains(NAMES[0]) && !shown.contains(NAMES[1]));
            c.pause().stop().destroy(); // its bus listeners go with it
        }
    }
}
