/*
 * Robolectric tests for the download queue, from queueing to reading offline. The first test picks
 * a chapter range in the web reader's table of contents and queues it. It then polls the manager
 * tab's view model through failure, clear-all, retry, pause and resume, and finally reads a
 * downloaded chapter with the stub site server stopped. Its steps depend on order: the server is
 * stopped before the first queueing so those tries fail, then restarted on the same port before
 * retry. The second test inserts two queue rows directly, removes every network and runs
 * DownloadWork synchronously. The shared helpers poll the main looper because each UI step
 * finishes on a later looper pass.
 */
package tw.mivetra.easyreader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.data.DLQueue;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.novel.WebChaptersFrag;
import tw.mivetra.easyreader.ui.novel.WebChaptersFragVM;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelFrag;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.work.DownloadWork;
import tw.mivetra.easyreader.work.DownloadWorkTest;

/** Job 8: a range chosen in the reader's chapter list is queued; the manager tab shows it failed, cleared, paused, done; the copy reads offline. */
@RunWith(RobolectricTestRunner.class)
public class DLQueueFragTest {

    /** Runs the main looper, its clock going (a page loads its content late), until the value is there. */
    static <T> T await(Callable<T> v) throws Exception {
        // Returns the first non-null value, or null once 400 tries pass without one. Each try
        // advances the looper clock 50 ms and also sleeps 25 ms of real time, so background
        // threads (database, network) get to run. That gives up to 20 s of simulated time per
        // wait.
        T t = null;
        for (int i = 0; i < 400 && (t = v.call()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        return t;
    }

    static <F> F frag(FragmentActivity a, Class<F> cls) {
        // Only top-level fragments of the support manager are searched, not child fragments. A
        // fragment without a view yet is skipped, so a caller polling through await waits until it
        // is laid out.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
        return null;
    }

    static View find(View v, String text) { // the view showing the text, or the EditText for null
        if (v instanceof TextView && (text == null ? v instanceof EditText : text.contentEquals(((TextView) v).getText()))) return v;
        // Depth-first in child order, so the first match in layout order wins. contentEquals
        // compares the characters, whatever spans the displayed text carries.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View inDialog(String text) throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Searches the most recent dialog only while it is showing. A dismissed or absent
            // dialog gives null, which keeps await polling.
            return d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        });
    }

    static WebNovelActivity reader(Application app) throws Exception {
        WebNovelActivity a = Robolectric.buildActivity(WebNovelActivity.class,
                WebNovelActivity.newIntent(app, "www.xbiquge.la", "青雲劍仙", "https://www.xbiquge.la/10/10481/", false)).setup().get();
        await(a::getChapters);
        return a;
    }

    /** Chapter 2's menu in the reader's list: "select to" with a count of 2, then download the selection. */
    static void downloadTwo(WebNovelActivity a) throws Exception {
        WebChaptersFrag toc = await(() -> frag(a, WebChaptersFrag.class));
        WebChaptersFragVM vm = new ViewModelProvider(toc).get(WebChaptersFragVM.class);
        // Opens the chapter menu sheet for the second chapter (index 1), the start of the range.
        vm.onShortcutClick((Chapter) a.getChapters().get(1));
        View item = inDialog(a.getString(R.string.dialog_bs_web_chapters_menu_selection_to));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        ((EditText) inDialog(null)).setText("2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the count dialog's result reach the view model's LiveData before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 2 from index 1 selects the chapters at indices 1 and 2; the offline check
        // later opens index 2.
        assertEquals(2, (int) vm.getSelectedCount().getValue());
        // Triggers the download action with no ActionMode, as the contextual bar would.
        toc.onActionItemClicked(null, new RoboMenuItem(R.id.menu_download));
    }

    /** Waits for the manager tab's row to read "queued/paused/failed" ("" for none). */
    static void shows(DLMgrViewModel vm, String row) throws Exception {
        assertEquals(row, await(() -> {
            List<DLQueueData> l = vm.getItems().getValue();
            // Only the first row is formatted, as priority/position/progress; for example "0/2/0"
            // is priority 0, position 2, progress 0. A null list keeps polling, and an empty one
            // gives "". On timeout await returns null and the assertion shows the expected row
            // against null.
            String s = l == null ? null : l.isEmpty() ? "" : l.get(0).priority + "/" + l.get(0).position + "/" + l.get(0).progress;
            return row.equals(s) ? s : null;
        }));
    }

    @Test
    public void downloadRangeManageAndReadOffline() throws Exception {
        // Port 0 picks a free port, which is kept so the server can come back at the same address
        // for the retry.
        SiteServer server = SiteServer.start(0);
        int port = server.getPort();
        System.setProperty("easyreader.server", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Plug-ins are reset and reloaded so the reader can resolve the novel's site against
            // the stub server.
            PluginsHelper.reset();
            PluginsHelper.loadJar(app, false);
            PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
            // The download folder under the app's files directory, whose contents are counted at
            // the end.
            PrefsHelper.getInstance(app).setDownloadFolder(new File(app.getFilesDir(), "dl").getAbsolutePath());
            WebNovelActivity a = reader(app);
            server.stop(); // the first tries fail
            downloadTwo(a);
            // The manager is reached through its tab button in a fresh MainActivity.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.tool_btn_dl_mgr).performClick();
            DLQueueFrag f = await(() -> frag(main, DLQueueFrag.class));
            DLMgrViewModel mgr = new ViewModelProvider(f).get(DLMgrViewModel.class);
            // Both queued chapters have failed with the server down.
            shows(mgr, "0/0/2");
            f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_all));
            // Clear-all empties the queue, so the same range can be queued again.
            shows(mgr, "");
            downloadTwo(a);
            shows(mgr, "0/0/2");

            // Restarted on the saved port so the queued chapter URLs resolve again.
            server = SiteServer.start(port);
            MyDatabase db = MyDatabase.getInstance(app);
            f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_retry_all)); // the work starts on the main looper's next pass
            // Waits up to 200 × 10 ms for the novel's failed count to reach zero, meaning the
            // retry has picked the rows up, before pausing them.
            for (int i = 0; i < 200 && off(() -> db.dlQueueDao().countFailed("https://www.xbiquge.la/10/10481/")) > 0; i++) Thread.sleep(10);
            f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pause_all));
            // After pausing, the first row shows position 2 and progress 0.
            shows(mgr, "0/2/0");
            f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_resume_all));
            shows(mgr, "");
            // After resuming, the queue drains and its rows are deleted rather than kept as done.
            assertEquals(0, (int) off(() -> db.dlQueueDao().getAll().size()));

            server.stop(); // chapter 3 reads from its downloaded copy, which stays
            WebNovelActivity offline = reader(app);
            // Opens the third chapter (index 2), one of the two downloaded.
            offline.onChapterSelected((Chapter) offline.getChapters().get(2));
            assertNotNull(await(() -> {
                WebNovelFrag p = frag(offline, WebNovelFrag.class);
                // Only the page the user sees counts, so a neighbouring page fragment that is not
                // visible is ignored.
                WebView w = p == null || !p.getUserVisibleHint() ? null : p.getView().findViewById(R.id.webview);
                // Waits until the WebView's last loadDataWithBaseURL call carries the chapter's
                // text, served from the downloaded copy.
                return w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null
                        || !shadowOf(w).getLastLoadDataWithBaseURL().data.contains("一直說到第3天") ? null : w;
            }));
            // One file per downloaded chapter in the novel's contents folder.
            assertEquals(2, new File(app.getFilesDir(), "dl/青雲劍仙_10481_www.xbiquge.la/dl_contents").list().length);
        } finally {
            System.clearProperty("easyreader.server");
            // Stops whichever server instance is current, the restarted one if the test got that
            // far.
            server.stop();
        }
    }

    /** Without a network the work fails every waiting row with the no-network message, fetching nothing. */
    @Test
    public void offlineFailsEveryWaitingRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        // Two rows for chapters 1 and 2 of the same novel, with every other field left at its
        // default.
        List<DLQueue> rows = new java.util.ArrayList<>();
        for (int c = 1; c <= 2; c++) {
            DLQueue q = new DLQueue();
            q.host = "www.xbiquge.la";
            q.novelUrl = "https://www.xbiquge.la/10/10481/";
            q.chapterUrl = q.novelUrl + c + ".html";
            rows.add(q);
        }
        off(() -> db.dlQueueDao().insertAll(rows));
        // Clears the shadow ConnectivityManager's networks so the work sees no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();

        // doWork is called directly rather than enqueued, so it finishes before the rows are
        // checked.
        off(() -> new DownloadWork(app, DownloadWorkTest.params(Data.EMPTY)).doWork());
        for (Object o : off(() -> db.dlQueueDao().getAll())) {
            assertEquals(-1, ((DLQueue) o).status);
            assertEquals(app.getString(R.string.msg_no_avail_network), ((DLQueue) o).memo);
        }
        // Both rows stay in the queue. This count also keeps the loop above from passing on an
        // empty list.
        assertEquals(2, off(() -> db.dlQueueDao().getAll().size()).intValue());
    }
}
