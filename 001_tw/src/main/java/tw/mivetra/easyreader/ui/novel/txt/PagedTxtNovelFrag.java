/*
 * Shows one page-sized slice of a plain-text novel and records how far the reader has scrolled in
 * it. onCreate reads the chapter (page index and starting line) and the optional end line from the
 * arguments. After the view exists the loader id is derived from the page index, and startLoading
 * resets the view before starting the loader. The nested DataLoader runs loadContent in the
 * background, which picks a charset, reads the line range, wraps it in HTML and fetches any saved
 * read log. Scroll changes then create or update that log through the app executor, sharing the
 * log object kept in contentResult.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.mozilla.universalchardet.UniversalDetector;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public class PagedTxtNovelFrag extends BaseTxtNovelFrag {

    /**
     * Set in onCreate; its page_idx keys the loader id, the read log name and the loaded event.
     */
    private PagedTxtChapter chapter;
    private int loaderId;
    /**
     * A negative value means no upper limit: loadContent applies toLine only when it is 0 or more.
     */
    private int toLine = -1;

    private OnTxtListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnTxtListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnTxtListener) {
            listener = (OnTxtListener) context;
        } else {
            throw new RuntimeException("Activity is not instance of OnTxtChaptersListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getArguments();
        // Defaults to -1 when the extra is absent, so the page runs to the end of the file.
        toLine = b.getInt("tw.mivetra.easyreader.extras.EXTRA_PAGED_TXT_TO_LINE", -1);
        final String json = b.getString("tw.mivetra.easyreader.extras.EXTRA_PAGED_TXT_CHAPTER");
        chapter = JsonUtils.getPagedChapter(json);
    }

    @Override
    public void onDetach() {
        // hasNextChapter and onReadPositionChanged test for null after this; shouldShowError does
        // not.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFragmentTitle(chapter.name, false);

        // One loader id per page: page 0 maps to id 1, page 4 to id 5.
        loaderId = chapter.page_idx + 1;
    }

    @Override
    protected void startLoading() {
        // Auto-scroll, visibility, page state and scroll position are all reset before the loader
        // starts, so stale content is not shown while loading.
        resetAutoScroll(true);
        hideContent();
        resetPageState();
        resetScroll();
        updatePageState();

        getLoaderManager().f(loaderId, null, this);
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();

        // Lets other paged fragments react in onNovelContentLoaded once this page is loaded.
        BusHelper.getInstance().post(new NovelContentLoadedEvent(chapter.page_idx));
    }

    @Override
    protected String getChapterName() {
        return chapter.name;
    }

    @Override
    protected String getPageIndexText(boolean before) {
        // The before flag is ignored; the page index text is the same either way.
        return Integer.toString(chapter.page_idx);
    }

    @Override
    protected void reloadContent() {
        getLoaderManager().f(loaderId, null, this);
    }

    @Override
    protected String[] paginateContent(TxtContentDataResult data) {
        String[] nts = BaseTxtNovelFrag.getTtsLines(getContext(), data.lcr.data.url,
                data.lcr.data.content);
        return nts;
    }

    @Override
    protected boolean shouldShowError() {
        // An error is reported while the loader is still active or before any result exists. A
        // successful result returns false and, if TTS is running, also asks the activity to
        // advance to the next page.
        if (!isLoaderActive() && contentResult != null) {
            if (((TxtContentDataResult) contentResult).lcr.err) {
                return true;
            } else {
                if (NovelApp.isTtsRunning()) {
                    listener.goToNextPage();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean hasNextChapter() {
        return listener != null && listener.isAtTocPage();
    }

    @Override
    protected void onNovelContentLoaded(NovelContentLoadedEvent event) {
        // Only a fragment for a later page reloads, and not during auto-scroll; for example page 3
        // reloads when page 2 posts its event.
        if (chapter.page_idx > event.pageIdx && !isScrolling) {
            updatePageState();
            reloadContent();
        }
    }

    @Override
    protected Loader<TxtContentDataResult> createDataLoader(int id, Bundle args) {
        return new DataLoader(getContext(), novelPath, chapter.page_idx,
                chapter.from_line, toLine);
    }

    @Override
    protected void onReadPositionChanged(int yPercent, int scrollY, int chapterIdx) {
        // For example yPercent 500 with a total size of 2000 gives 25. If the total size is 0, the
        // float division gives infinity or NaN, which the cast and clamp turn into 100 or 0.
        int percent = (int) Math.floor(yPercent * 100f / getTotalSize());
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        LocalReadLog log = ((TxtContentDataResult) contentResult).lrl;
        final boolean create = log == null;
        if (create) {
            // Being at the top of a page that has content writes no log, so merely opening a page
            // leaves no record.
            if (yPercent == 0 && getTotalSize() != 0) {
                return;
            }

            // create new log
            log = new LocalReadLog();
            // Uses the same folder rule ("x" for virtual paths, else the parent directory) and the
            // same url_page name as the lookup in loadContent.
            log.folder = IOUtils.isVirtualPath(novelPath) ? "x" : new File(novelPath).getParent();
            log.url = novelPath;
            log.name = novelPath + "_" + chapter.page_idx;
            log.pageIdx = chapter.page_idx;
            log.percent = percent;
            log.position = yPercent;
            log.offset = scrollY;

            final int p = percent;
            // The database write runs on the executor, off the calling thread; percent is copied
            // into a final local for the lambda.
            NovelApp.getExecutor().execute(() -> saveReadLog(p, yPercent, scrollY));
            ((TxtContentDataResult) contentResult).lrl = log;

            if (listener != null) {
                listener.markChapterLogged(chapter.page_idx);
            }
        } else {
            // An unchanged position and offset skip the database update.
            if (log.position == yPercent && log.offset == scrollY) {
                return;
            }

            log.percent = percent;
            log.position = yPercent;
            log.offset = scrollY;

            final int p = percent;
            NovelApp.getExecutor().execute(() -> updateReadLog(p, yPercent, scrollY));
        }
    }

    @Override
    protected void handleBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        // Forced commands, or commands for another page, never reach the menu handling below. A
        // page change stops auto-scroll and hides content. Clock and battery updates fall through
        // to normal handling, and any other such command is dropped.
        if (cmd.force || cmd.pageIdx != chapter.page_idx) {
            boolean handle = false;
            if (cmd.cmdId == R.id.novel_cmd_page_changed) {
                resetAutoScroll(cmd.force);
                hideContent();
                handle = true;
            } else if (cmd.cmdId == R.id.novel_cmd_update_clock
                    || cmd.cmdId == R.id.novel_cmd_update_battery) {
                handle = false;
            } else {
                handle = true;
            }

            if (handle) {
                return;
            }
        }

        // The auto-scroll menu item toggles: it stops scrolling if running, otherwise starts it.
        if (cmd.cmdId == R.id.nav_menu_auto_scroll) {
            if (isScrolling) {
                resetAutoScroll(true);
            } else {
                startAutoScroll(true);
            }
        } else if (cmd.cmdId == R.id.nav_menu_stop_auto_scroll) {
            resetAutoScroll(true);
        } else if (cmd.cmdId == R.id.nav_menu_refresh) {
            refreshContent();
        } else {
            super.handleBusCmd(cmd);
        }
    }

    /**
     * Runs on the executor thread and keys the row by novel path and page index.
     */
    private void saveReadLog(final int percent, final int yPercent, final int scrollY) {
        MyDatabase db = MyDatabase.getInstance(getContext());
        db.readLogDao().saveLog(novelPath, chapter.page_idx, percent, yPercent, scrollY);
    }

    private void updateReadLog(final int percent,final int yPercent, final int scrollY) {
        MyDatabase db = MyDatabase.getInstance(getContext());
        db.readLogDao().updateLog(novelPath, chapter.page_idx, percent, yPercent, scrollY);
    }

    /**
     * Being static, the loader holds no reference to the fragment; it keeps only copies of the
     * values loadContent needs.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<TxtContentDataResult> {

        String url;
        int page;
        int fromLine;
        int toLine;

        DataLoader(Context context, String url, int page, int fromLine, int toLine) {
            super(context);

            this.url = url;
            this.page = page;
            this.fromLine = fromLine;
            this.toLine = toLine;
        }

        @Override
        public TxtContentDataResult loadInBackground() {
            return loadContent(getContext(), url, page, fromLine, toLine);
        }
    }

    /**
     * Failures do not throw: they set lcr.err and put an HTML error message in the content. The
     * read log is looked up only on success.
     */
    public static TxtContentDataResult loadContent(Context context, String url, int page, int fromLine, int toLine) {
        TxtContentDataResult data = new TxtContentDataResult();
        data.lcr.data.url = url;

        LangUtils u = LangUtils.getInstance(context);
        PrefsHelper ph = PrefsHelper.getInstance(context);
        final int enc = ph.getEncodingType();
        final boolean conv = ph.isConvertEnabled();
        final boolean convText = ph.getConvertVariant();

        StringBuilder sb = new StringBuilder(4096);

        BufferedReader br = null;
        try {
            String chrst = null;

            // 0: auto detect, 1: utf-8, 2: big5, 3: big5-hkscs, 4: gbk
            switch (enc) {
                case 0:
                    // Chunks of up to 1 KB are fed to the detector until it reports done or the
                    // stream ends. The stream is then closed and the file opened again for
                    // reading.
                    UniversalDetector det = new UniversalDetector(null);
                    InputStream is = null;
                    try {
                        is = IOUtils.openStream(context, url);
                        byte[] buf = new byte[1024];
                        int nread = 0;
                        while ((nread = is.read(buf)) > 0 && !det.isDone()) {
                            det.handleData(buf, 0, nread);
                        }
                        det.a();
                        chrst = det.getDetectedCharset();
                        chrst = chrst == null ? null : chrst;
                        det.e();
                    } finally {
                        IOUtils.close(is);
                    }
                    break;
                case 1: chrst = "utf-8"; break;
                case 2: chrst = "big5"; break;
                case 3: chrst = "big5-hkscs"; break;
                case 4: chrst = "gbk"; break;
            }

            // Encoding values outside 0 to 4 match no case and also end here with the
            // detection-failure message.
            if (chrst == null) {
                data.lcr.err = true;
                data.lcr.data.content = "<div class='novel'>"
                        + context.getString(R.string.msg_fail_to_detect_encoding) + "</div>";
                return data;
            }

            InputStream in = IOUtils.openStream(context, url);
            try {
                // If the charset name is unsupported, InputStreamReader throws an IOException; the
                // raw stream is closed before rethrowing.
                br = new BufferedReader(new InputStreamReader(in, chrst));
            } catch (IOException e) {
                IOUtils.close(in);
                throw e;
            }

            String s = null;
            int pnum = 0;
            int ln = 0;
            while ((s = br.readLine()) != null) {
                ln++;
                if (ln > toLine && toLine >= 0) {
                    break;
                }
                if (ln < fromLine + 1) {
                    continue;
                } else {
                    // A U+FE5B marker becomes two non-breaking spaces and adds an extra break
                    // after the line.
                    boolean linebreak = s.contains("\uFE5B") ? true : false;
                    s = s.replaceAll("\uFE5B", "&nbsp;&nbsp;");
                    s = s.trim();

                    // Blank lines before the first kept paragraph are dropped; later blank lines
                    // are kept.
                    if (s.length() == 0 && pnum == 0) {
                        continue;
                    }

                    s = normalizePunctuation(s);
                    s = ToolUtils.formatLine(s);

                    if (PrefsUtils.isTtsEnabled(context)) {
                        // With TTS on, each paragraph is wrapped in an anchor whose tl attribute
                        // and rl_ name carry pnum. pnum counts kept paragraphs from 0, not file
                        // lines.
                        sb.append("<a class='tts' tl='").append(pnum).append("' name='rl_").append(pnum).append("'>");
                        if (s.length() == 0) {
                            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                        } else {
                            sb.append(ToolUtils.getParagraphIndent(context)).append(s);
                        }
                        sb.append("</a><br/>");
                    } else {
                        sb.append(ToolUtils.getParagraphIndent(context)).append(s).append("<br/>");
                    }

                    if (linebreak) {
                        sb.append("<br/>");
                    }
                    pnum++;
                }
            }

            s = sb.toString();
            // Script conversion is applied once, to the whole assembled text.
            if (conv) {
                data.lcr.data.content = "<div class='novel'>" + u.convert(s, convText) + "</div>";
            } else {
                data.lcr.data.content = "<div class='novel'>" + s + "</div>";
            }
        } catch (IOException e) {
            data.lcr.err = true;
            data.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_load)
                    + "<br/>" + e.toString() + "</div>";
        } finally {
            IOUtils.close(br);
        }

        // The read log is looked up only after a successful load; a path without a parent
        // directory uses the lookup that takes no folder.
        if (!data.lcr.err) {
            String folder = null;
            if (IOUtils.isVirtualPath(url)) {
                folder = "x";
            } else {
                folder = new File(url).getParent();
            }

            // Must match the url_page name that onReadPositionChanged gives new logs.
            String logName = url + "_" + page;
            if (folder == null) {
                data.lrl = MyDatabase.getInstance(context).readLogDao().loadReadLog(url, logName);
            } else {
                data.lrl = MyDatabase.getInstance(context).readLogDao().loadReadLog(folder, url, logName);
            }
        }

        return data;
    }
}
