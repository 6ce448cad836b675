/*
 * Robolectric tests for the recent-reading page of MainActivity. The first test inserts a web
 * entry and a local TXT entry, then checks that the list is ordered newest first and reorders when
 * an entry is touched. It also checks that each entry opens its reader, and that removing one and
 * then clearing all empties the list and shows the empty message. The second test marks a recent
 * entry as read and checks that the matching favourite becomes completed. Both tests poll the view
 * model's LiveData through a local await that idles the main looper.
 */
package tw.mivetra.easyreader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;

/** Job 16: recent reading in reading order, each entry reopens its reader, one and then all are deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecentReadingFragTest {

    static String names(List<RecentReadingData> l) {
        // Names joined by commas in list order. A null list gives null, so await keeps polling,
        // and an empty list gives "".
        return l == null ? null : l.stream().map(d -> d.name).collect(Collectors.joining(","));
    }

    /**
     * Unlike a null-returning wait, this returns the last value seen, so a failed assertEquals
     * shows the actual order. It only idles the looper and does not advance its clock.
     */
    static String await(Supplier<String> v, String expected) throws InterruptedException {
        for (int i = 0; i < 400 && !expected.equals(v.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return v.get();
    }

    @Test
    public void listedNewestFirstReopenedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File txt = new File(app.getFilesDir(), "story.txt");
        // A real file, so the local entry points at an existing path when it is opened.
        Files.write(txt.toPath(), "第一章\n正文".getBytes(StandardCharsets.UTF_8));
        MyDatabase db = MyDatabase.getInstance(app);
        int webId = off(() -> (int) db.recentReadingDao().insertRecent("www.xbiquge.la", "Web", "https://www.xbiquge.la/10/1/"));
        // Separates the two insert times so the newest-first order is well defined.
        Thread.sleep(5);
        off(() -> db.recentReadingDao().insertLocal("story.txt", txt.getAbsolutePath()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tool_btn_recent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecentReadingFrag f = (RecentReadingFrag) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecentReadingFragVM vm = new ViewModelProvider(f).get(RecentReadingFragVM.class);
        // The local entry was inserted last, so it is listed first.
        assertEquals("story.txt,Web", await(() -> names(vm.getResults().getValue()), "story.txt,Web"));
        Thread.sleep(5);
        // The short sleep before this gives the touched web entry a strictly newer time.
        off(() -> db.recentReadingDao().touchRecent(webId)); // read again: first
        assertEquals("Web,story.txt", await(() -> names(vm.getResults().getValue()), "Web,story.txt"));

        List<RecentReadingData> items = vm.getResults().getValue();
        // The first item is now the web entry and opens WebNovelActivity with its URL. The second
        // is the local file and opens TxtNovelActivity.
        vm.onItemClick(items.get(0));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebNovelActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.xbiquge.la/10/1/", web.getStringExtra("tw.mivetra.easyreader.args.EXTRA_URL"));
        vm.onItemClick(items.get(1));
        Intent local = shadowOf(app).getNextStartedActivity();
        assertEquals(TxtNovelActivity.class.getName(), local.getComponent().getClassName());

        vm.toggleSelection(items.get(1)); // action mode: remove the selected entries
        // Removes only the selected local entry, leaving "Web".
        vm.requestRemoveRecentReadings();
        assertEquals("Web", await(() -> names(vm.getResults().getValue()), "Web"));

        // Clear-all asks for confirmation; the looper is idled so the dialog exists before its
        // positive button is pressed.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_all));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", await(() -> names(vm.getResults().getValue()), ""));
        // the emptied list says so on screen
        assertEquals(app.getString(R.string.frag_recent_reading_textview_msg_no_recent_readings), tw.mivetra.easyreader.ui.sites.MySitesTest.onScreen(f, R.id.msg));
        main.findViewById(R.id.menu_filter).performClick(); // the toolbar's search: my lists' search screen
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readDoneMarksTheFavouriteCompleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        String url = "https://www.xbiquge.la/10/1/";
        off(() -> { db.recentReadingDao().insertRecent("www.xbiquge.la", "Web", url);
            // The recent entry and the favourite share the URL, which links them; the block
            // returns addFavorite's result only to satisfy off.
            return db.favoriteDao().addFavorite(false, "www.xbiquge.la", "Web", url, null, null); });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tool_btn_recent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecentReadingFrag f = (RecentReadingFrag) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecentReadingFragVM vm = new ViewModelProvider(f).get(RecentReadingFragVM.class);
        assertEquals("Web", await(() -> names(vm.getResults().getValue()), "Web"));
        vm.selectItem(vm.getResults().getValue().get(0)); // a hold: action mode
        f.onOtherActionItemClicked(null, new RoboMenuItem(R.id.menu_read_done));
        // Exceptions become their text, so polling continues. For example, a missing favourite
        // yields a NullPointerException string, which never equals "1". The completed value is
        // read as a number, 1 once marked.
        Supplier<String> completed = () -> { try { return "" + off(() -> db.favoriteDao().getFavoriteByUrl(url).completed); } catch (Exception e) { return e.toString(); } };
        assertEquals("1", await(completed, "1"));
    }
}
