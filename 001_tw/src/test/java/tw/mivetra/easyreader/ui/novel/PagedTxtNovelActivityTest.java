/*
 * Drives PagedTxtNovelActivity, which reads a TXT file split into chapters with one chapter per
 * page. It checks how a file is split and that the last chapter read is stored and reopened.
 * open() waits for the chapter list, and shownPage() returns the HTML last loaded into the visible
 * chapter fragment's WebView, or null while there is none. Files come from
 * TxtNovelActivityTest.txtFile, and database reads go through its offMain helper.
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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.AppUtils;

/** Job 10, large file: a GBK TXT over the size threshold is split into chapters, one is read, and the list marks it on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class PagedTxtNovelActivityTest {

    private static ActivityController<PagedTxtNovelActivity> open(File f) throws InterruptedException {
        ActivityController<PagedTxtNovelActivity> c = Robolectric.buildActivity(PagedTxtNovelActivity.class,
                PagedTxtNovelActivity.newIntent(RuntimeEnvironment.getApplication(), f.getName(), f.getPath(), false)).setup();
        // The chapter list is built off the main thread; a null result keeps await waiting.
        await(() -> c.get().getChapters());
        return c;
    }

    /**
     * Only the first visible PagedTxtNovelFrag with a view is checked; null until its WebView has
     * loaded a page.
     */
    private static String shownPage(PagedTxtNovelActivity a) {
        for (Fragment frag : a.getSupportFragmentManager().getFragments()) {
            if (frag instanceof PagedTxtNovelFrag && frag.getUserVisibleHint() && frag.getView() != null) {
                var page = shadowOf((WebView) frag.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
                return page == null ? null : page.data;
            }
        }
        return null;
    }

    @Test
    public void gbkFileIsReadByChaptersAndTheLastReadKept() throws Exception {
        StringBuilder text = new StringBuilder();
        String[] numbers = {"一", "二", "三", "四", "五"};
        for (String n : numbers) {
            text.append("第").append(n).append("章 風雨\n");
            // Five chapters, each a heading line followed by 250 copies of one long line, make the
            // file large enough for the size check asserted below.
            text.append(("第" + n + "章的正文，山路漫長，雨一直下個不停，他還是往前走，走到天黑也不回頭，心裡只想著山頂的那座小廟。\n").repeat(250));
        }
        // Written in GBK, so the reader must find that encoding to show the text.
        File f = txtFile("large.txt", text.toString(), "GBK");
        assertTrue(AppUtils.isLargeFile(f));

        ActivityController<PagedTxtNovelActivity> c = open(f);
        List<PagedTxtChapter> chapters = c.get().getChapters();
        assertEquals(5, chapters.size());
        // trim() keeps whitespace kept around the stored name out of the comparison.
        assertEquals("第三章 風雨", chapters.get(2).name.trim());

        // Page 2 is the third chapter.
        c.get().onPageSelected(2);
        String page = await(() -> shownPage(c.get()));
        assertTrue(page.contains("第三章的正文，山路漫長"));
        // The page holds that chapter alone, not the text that follows it.
        assertTrue(!page.contains("第四章的正文"));
        c.pause().stop().destroy();

        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The log row is keyed by the parent folder and the file path twice; lastPagedIdx is
        // polled until the save made on destroy lands.
        assertEquals(2, (int) await(() -> offMain(() -> {
            var log = db.localReadLogDao().getLogByKey(f.getParent(), f.getPath(), f.getPath());
            return log == null ? null : log.lastPagedIdx;
        })));
        // The stored name matches the chapter's untrimmed name.
        assertEquals(chapters.get(2).name, offMain(() -> db.localReadLogDao().getLogByKey(f.getParent(), f.getPath(), f.getPath()).lastPagedName));
        ActivityController<PagedTxtNovelActivity> again = open(f);
        // A fresh reader starts on the saved page 2 once it has restored it.
        assertEquals(2, (int) await(() -> again.get().getCurrentPage() == 2 ? 2 : null));
        again.pause().stop().destroy();
    }

    /** The split: text before the first heading is the preface, a "第…章" line with a full stop is no heading, 300 lines without one are cut. */
    @Test
    public void prefaceFalseHeadingAndLongChapterCut() throws Exception {
        String text = "很久以前，山裡住著一位老人。\n".repeat(2) + "第一章 上山\n" + "他想起書裡的第三章 那段話。\n"
                + "山路很長。\n".repeat(400) + "第二章 下山\n" + "天黑了。\n";
        ActivityController<PagedTxtNovelActivity> reader = open(txtFile("split.txt", text, "UTF-8"));
        List<PagedTxtChapter> chapters = reader.get().getChapters();
        // Only the split is checked, so the reader is torn down before the assertions.
        reader.pause().stop().destroy();
        List<String> names = new java.util.ArrayList<>();
        for (PagedTxtChapter c : chapters) names.add(c.name);
        assertEquals(List.of("前言", "第一章 上山", "第一章 上山 (2)", "第二章 下山"), names);
        assertEquals(304, chapters.get(2).from_line);
    }
}
