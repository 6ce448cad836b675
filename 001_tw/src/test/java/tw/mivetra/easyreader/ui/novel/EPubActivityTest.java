/*
 * Builds a small two-chapter EPUB as a zip in the download folder and drives EPubActivity under
 * Robolectric, with the WebEngine shadow in place. Each test builds a book with book() and opens
 * it with open(), which waits for the parsed chapter list. It then selects a page and waits on
 * shownPage() until the visible chapter fragment's WebView has loaded HTML. The tests check the
 * contents list, the page built for a chapter, the scroll position saved per chapter and restored,
 * the error pages, and the encoding menu. Database reads go through offMain because the test runs
 * on the main thread.
 */
package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.TxtNovelActivityTest.offMain;
import static tw.mivetra.easyreader.ui.novel.TxtNovelActivityTest.txtFile;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 11: a small EPUB's table of contents, a chapter with its image, and the place read in it kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class EPubActivityTest {

    /**
     * Each row is a zip entry name and its text. container.xml points at OEBPS/content.opf, whose
     * spine orders c1 before c2 and whose NCX names both, so the contents list has two entries in
     * that order. Only the second chapter refers to img/p.png, and it does so with an inline
     * onclick handler. The image entry only needs to exist as a file for the tests.
     */
    private static final String[][] BOOK = {
            {"mimetype", "application/epub+zip"},
            {"META-INF/container.xml", "<?xml version='1.0'?><container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                    + "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>"},
            {"OEBPS/content.opf", "<?xml version='1.0'?><package xmlns='http://www.idpf.org/2007/opf' version='2.0' unique-identifier='id'>"
                    + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>山行</dc:title><dc:identifier id='id'>b1</dc:identifier></metadata>"
                    + "<manifest><item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
                    + "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/><item id='c2' href='c2.xhtml' media-type='application/xhtml+xml'/>"
                    + "<item id='p' href='img/p.png' media-type='image/png'/></manifest>"
                    + "<spine toc='ncx'><itemref idref='c1'/><itemref idref='c2'/></spine></package>"},
            {"OEBPS/toc.ncx", "<?xml version='1.0'?><ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'><head/><docTitle><text>山行</text></docTitle><navMap>"
                    + "<navPoint id='n1' playOrder='1'><navLabel><text>第一章 出發</text></navLabel><content src='c1.xhtml'/></navPoint>"
                    + "<navPoint id='n2' playOrder='2'><navLabel><text>第二章 山頂</text></navLabel><content src='c2.xhtml'/></navPoint></navMap></ncx>"},
            {"OEBPS/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta charset='utf-8'/></head><body><h1>第一章 出發</h1>"
                    + "<p>天還沒亮，他就背起行囊出門了。</p>".repeat(30) + "</body></html>"},
            {"OEBPS/c2.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta charset='utf-8'/></head><body><h1>第二章 山頂</h1>"
                    + "<p>山頂上的風很大，雲就在腳下。</p><p><img src='img/p.png' onclick='alert(1)'/></p>" + "<p>他坐下來，看著遠方的城市。</p>".repeat(30) + "</body></html>"},
            {"OEBPS/img/p.png", "\u0089PNG"},
    };

    /** The book above without the entry named skip, its chapters' text replaced by text when given. */
    private static File book(String name, String skip, String text) throws Exception {
        // txtFile prepares the download folder and writes an empty file at txt/name; the
        // FileOutputStream below truncates it and writes the zip in its place.
        File f = txtFile(name, "", "UTF-8");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String[] entry : BOOK) {
                // A null skip matches no entry, since equals(null) is false. A name such as
                // "OEBPS/c2.xhtml" drops that file while the manifest and NCX still list it.
                if (entry[0].equals(skip)) continue;
                zip.putNextEntry(new ZipEntry(entry[0]));
                // With text given, every .xhtml entry becomes the same one-paragraph page and the
                // other entries keep their BOOK content. The text is inserted as is, so any markup
                // inside it, such as a closing tag or a comment opener, reaches the chapter
                // unchanged.
                zip.write((text != null && entry[0].endsWith(".xhtml") ? "<html><body><p>" + text + "</p></body></html>" : entry[1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The zip stream is closed by the try block before the file is handed back, so the archive
        // is complete on disk.
        return f;
    }

    /**
     * setup() takes the activity to resumed; the wait on getChapters() lets the book's parsing
     * finish before any page is selected.
     */
    private static ActivityController<EPubActivity> open(File f) throws InterruptedException {
        ActivityController<EPubActivity> c = Robolectric.buildActivity(EPubActivity.class,
                EPubActivity.newIntent(RuntimeEnvironment.getApplication(), f.getName(), f.getPath(), false)).setup();
        await(() -> c.get().getChapters());
        return c;
    }

    /**
     * Returns null until the visible EPubNovelFrag has a view and its WebView has received
     * loadDataWithBaseURL, so await keeps polling. Only the first visible fragment found is
     * checked.
     */
    private static WebView shownPage(EPubActivity a) {
        for (Fragment frag : a.getSupportFragmentManager().getFragments()) {
            if (frag instanceof EPubNovelFrag && frag.getUserVisibleHint() && frag.getView() != null) {
                WebView wv = frag.getView().findViewById(R.id.webview);
                return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : wv;
            }
        }
        return null;
    }

    @Test
    public void tocChapterWithImageAndPositionKept() throws Exception {
        File f = book("book.epub", null, null);
        ActivityController<EPubActivity> c = open(f);
        List<EPubChapter> toc = c.get().getChapters();
        // Two navPoints give two entries; index 1 is the second chapter, the one with the image.
        assertEquals(2, toc.size());
        assertEquals("第二章 山頂", toc.get(1).name);

        // Page 1 shows the second chapter, whose page must hold the image.
        c.get().onPageSelected(1);
        WebView wv = await(() -> shownPage(c.get()));
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("山頂上的風很大，雲就在腳下。"));
        // the image waits behind a placeholder for the page's lazy loader, pointing at the extracted file
        Matcher img = Pattern.compile("data-lazysrc=\"file:(/[^\"]+)\"").matcher(page);
        // On failure the whole page is the assertion message, so the HTML shows in the report.
        assertTrue(page, img.find());
        // The captured path must already exist on disk, so the image was extracted before the page
        // was loaded.
        assertTrue(new File(img.group(1)).isFile());
        // The image's inline onclick handler must not survive into the page.
        assertTrue(!page.contains("alert(1)"));

        // Runs the main-looper tasks due within the first second after the load, so the scroll
        // below comes after them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        wv.scrollTo(0, 700);
        // Tearing the activity down is what stores the position read.
        c.pause().stop().destroy();
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The log is kept per chapter: the book path, "~weakapp~" and the chapter's path inside
        // the book, joined.
        String key = f.getPath() + "~weakapp~" + toc.get(1).path;
        // Polled off the main thread until the row exists, because the save may finish after
        // destroy() returns.
        assertEquals(700, (int) await(() -> offMain(() -> {
            var log = db.localReadLogDao().getLog(f.getPath(), key);
            return log == null ? null : log.scrollY;
        })));

        // Opening the book also recorded a recent-reading entry under "LOCAL" for this path, named
        // by the file name.
        assertEquals("book.epub", await(() -> offMain(() -> db.recentReadingDao().findRecent("LOCAL", f.getPath()))).name);
        ActivityController<EPubActivity> again = open(f);
        again.get().onPageSelected(1);
        WebView wv2 = await(() -> shownPage(again.get()));
        // Reopening and selecting the same chapter scrolls its WebView back to 700 once the page
        // is ready.
        assertEquals(700, (int) await(() -> wv2.getScrollY() == 700 ? 700 : null));
        again.pause().stop().destroy(); // a reader left on the bus would take the next test's encoding choice
    }

    /** A drawer command (auto scroll) reaches the chapter shown, the book's first one too. */
    @Test
    public void commandReachesTheFirstChapterShown() throws Exception {
        ActivityController<EPubActivity> c = open(book("cmd.epub", null, null));
        // Page 0 is the first chapter; the command must reach it as well.
        c.get().onPageSelected(0);
        await(() -> shownPage(c.get()));
        c.get().onNavItemAction(R.id.nav_menu_auto_scroll);
        // isAutoScrolling is polled, since the command reaches the page after the call returns.
        assertTrue(null != await(() -> c.get().isAutoScrolling() ? true : null));
        c.pause().stop().destroy();
    }

    /** Words after a chapter's last paragraph keep their full stops. */
    @Test
    public void lastWordsKeepTheirFullStops() throws Exception {
        // The text closes its paragraph early and ends with an unclosed comment opener, so the
        // last sentence sits outside any paragraph and the page's closing tags fall inside the
        // comment. That sentence, full stop included, must still reach the page.
        ActivityController<EPubActivity> c = open(book("tail.epub", null, "山頂上的風很大，雲就在腳下。".repeat(20) + "</p>他坐下來，看著遠方的城市。<!--"));
        c.get().onPageSelected(0);
        String page = shadowOf(await(() -> shownPage(c.get()))).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("看著遠方的城市。"));
        c.pause().stop().destroy();
    }

    /** A chapter the table of contents names but the book lacks: the reader shows it is not found. */
    @Test
    public void missingChapterNotFound() throws Exception {
        // The second chapter's file is left out while the manifest and NCX still name it.
        ActivityController<EPubActivity> c = open(book("gap.epub", "OEBPS/c2.xhtml", null));
        c.get().onPageSelected(1);
        String page = shadowOf(await(() -> shownPage(c.get()))).getLastLoadDataWithBaseURL().data;
        // The page holds the app's fail-to-load text followed by "<br/>Not Found.".
        assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.msg_fail_to_load) + "<br/>Not Found."));
        c.pause().stop().destroy();
    }

    /** A file that is no EPUB: its contents page says why (the failed load's null result stopped the reader). */
    @Test
    public void brokenBookShowsItsError() throws Exception {
        // Plain text under an .epub name, so the zip reader rejects it.
        File f = txtFile("broken.epub", "not a zip", "UTF-8");
        // Built directly rather than through open(), because open() waits for a chapter list that
        // this file does not yield.
        ActivityController<EPubActivity> c = Robolectric.buildActivity(EPubActivity.class,
                EPubActivity.newIntent(RuntimeEnvironment.getApplication(), f.getName(), f.getPath(), false)).setup();
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        assertTrue(null != await(() -> {
            // Searches every view in the window for text containing "ZipException"; an empty list
            // returns null, so await tries again.
            c.get().getWindow().getDecorView().findViewsWithText(shown, "ZipException", android.view.View.FIND_VIEWS_WITH_TEXT);
            return shown.isEmpty() ? null : shown;
        }));
        c.pause().stop().destroy();
    }

    /** English chapters (ASCII only) give the detector nothing; UTF-8 from the encoding menu, kept for the book, re-reads the chapter shown. */
    @Test
    public void undetectedEncodingThenChosenInTheMenu() throws Exception {
        // Every chapter becomes ASCII-only text, which leaves the encoding detector nothing to go
        // on.
        File f = book("en.epub", null, "Up the hill.");
        ActivityController<EPubActivity> c = open(f);
        c.get().onPageSelected(0);
        WebView wv = await(() -> shownPage(c.get()));
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.msg_fail_to_detect_encoding)));

        c.get().onNavItemAction(R.id.nav_menu_text_encoding);
        // Idling lets the encoding dialog show before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Item 1 is the menu's UTF-8 entry; the choice is stored against the book's path as prefix
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, PrefsHelper.getInstance(c.get()).getEncodingPrefix(f.getPath()));
        // The same WebView receives a new page, now holding the text read as UTF-8.
        assertTrue(await(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Up the hill.") ? true : null));
        c.pause().stop().destroy();
    }
}
