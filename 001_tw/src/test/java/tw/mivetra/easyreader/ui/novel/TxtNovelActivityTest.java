/*
 * Opens TXT files in TxtNovelActivity and checks the page shown, the scroll position saved and
 * restored, the reading reminder, and the encoding menu. It also holds two helpers the other
 * reader tests import: txtFile, which writes a file in a given charset into the app's download
 * folder, and offMain, which runs a database query on another thread. open() keeps the controller
 * it built in the static reader field, so each test destroys the reader it last opened.
 */
package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;

import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 10, small file: a Big5 TXT in the download folder is read in TxtNovelActivity, its position kept and restored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class TxtNovelActivityTest {

    /**
     * Loads the plugins and points the download folder at the app directory, then writes the text
     * encoded in charset at txt/name, creating the folder when needed. A file already at that path
     * is overwritten.
     */
    static File txtFile(String name, String text, String charset) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginsHelper.loadJar(app, false);
        // the folder the splash sets on a first start
        PrefsHelper.getInstance(app).setDownloadFolder(AppUtils.getAppDirectory(app));
        File f = new File(PrefsHelper.getInstance(app).getDownloadFolder(), "txt/" + name);
        f.getParentFile().mkdirs();
        // An empty text gives an empty file, which the EPUB tests then overwrite with a zip.
        Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
        return f;
    }

    /**
     * Replaced by every open(), so only the most recent reader can be torn down through it.
     */
    private static ActivityController<TxtNovelActivity> reader;

    /** Room refuses the main thread, which the test runs on. */
    static <T> T offMain(java.util.function.Supplier<T> query) {
        // Runs the query on the common pool and blocks for its result; a failure in the query
        // comes back from join() wrapped in a CompletionException.
        return java.util.concurrent.CompletableFuture.supplyAsync(query).join();
    }

    private static WebView open(File f) throws InterruptedException {
        ActivityController<TxtNovelActivity> c = reader = Robolectric.buildActivity(TxtNovelActivity.class,
                TxtNovelActivity.newIntent(RuntimeEnvironment.getApplication(), f.getName(), f.getPath(), false)).setup();
        WebView wv = c.get().findViewById(R.id.webview);
        // Waits for the first page, then runs a second of main-looper tasks so the reader has
        // settled before the test scrolls or reads.
        await(() -> shadowOf(wv).getLastLoadDataWithBaseURL());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return wv;
    }

    /** The reading reminder (every 30 minutes by default) shows how long the novel has been read (by the wall clock, which this host does not move). */
    @Test
    public void readReminderShowsTheReadTime() throws Exception {
        open(txtFile("remind.txt", "第一章 上山\n他走進了山裡的小屋。\n", "UTF-8"));
        // Thirty minutes of looper time fire the reminder, while the wall clock the message uses
        // barely moves, so it reads 0 hours.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(shown, "Read for 0 h ", android.view.View.FIND_VIEWS_WITH_TEXT);
        reader.pause().stop().destroy();
        // Asserted after teardown so the reader is destroyed even when this fails.
        assertEquals(1, shown.size());
    }

    @Test
    public void big5TextIsShownAndItsPositionKept() throws Exception {
        // Twenty copies of a heading, a blank line and a body line, written in Big5.
        File f = txtFile("small.txt", "第一章 上山\n\n他走進了山裡的小屋，外面下著大雨。\n".repeat(20), "Big5");
        WebView wv = open(f);
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The body line is wrapped in an anchor named rl_1.
        assertTrue(page, page.contains("name='rl_1'>他走進了山裡的小屋，外面下著大雨。</a>"));

        wv.scrollTo(0, 600);
        // Teardown stores the scroll position in the read log.
        reader.pause().stop().destroy();
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The row is polled off the main thread until the save lands.
        assertEquals(600, (int) await(() -> {
            var log = offMain(() -> db.localReadLogDao().getLogByKey(f.getParent(), f.getPath(), f.getPath()));
            return log == null ? null : log.scrollY;
        }));

        WebView again = open(f);
        // The new reader scrolls back to 600 once its page is ready.
        assertEquals(600, (int) await(() -> again.getScrollY() == 600 ? 600 : null));
        reader.pause().stop().destroy();
    }

    /** Plain ASCII gives the detector nothing: the reader says so; the encoding menu's Big5 re-reads the file in it. */
    @Test
    public void undetectedEncodingThenChosenInTheMenu() throws Exception {
        // ASCII text encodes the same in Big5, so the detector has no Big5 bytes to find.
        File f = txtFile("ascii.txt", "Up the hill.\n", "Big5");
        WebView wv = open(f);
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.msg_fail_to_detect_encoding)));

        reader.get().onNavItemAction(R.id.nav_menu_text_encoding);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Item 2 is Big5; the choice is stored for this path as "big5".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("big5", PrefsHelper.getInstance(reader.get()).getCharsetName(f.getPath()));
        // The reader reloads the same WebView with the text read in the chosen charset.
        assertTrue(await(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Up the hill.") ? true : null));
        reader.pause().stop().destroy();
    }
}
