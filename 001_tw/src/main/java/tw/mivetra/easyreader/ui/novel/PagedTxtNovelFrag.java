/*
 * Displays one page of a plain-text book that is split into line ranges. A PagedTxtChapter parsed
 * from the arguments supplies the page index, name and starting line, and toLine bounds the end of
 * the page. The static loadContent reads that slice of the file, turns each line into a numbered
 * HTML anchor and looks up any saved reading log for the page; the view model reaches it through
 * loadPageAsync. Bus commands aimed at other pages are mostly ignored. Scroll positions are
 * written to the database on a background executor, keyed by the file path plus the page index.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.dao.TxtContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * shows one page of a paged text file
 */
public class PagedTxtNovelFrag extends BaseTxtNovelFrag {

    /**
     * Parsed from the JSON argument in onCreate, and most later methods dereference it, so they
     * depend on onCreate having run first.
     */
    private PagedTxtChapter chapter;
    /**
     * Last 1-based line of the page, or -1 (the default when the argument is absent) to read to
     * the end of the file.
     */
    private int toLine = -1;
    /**
     * Set in onAttach and cleared in onDetach, so the callers that use it depend on the fragment
     * being attached.
     */
    private OnTxtListener listener = null;

    public PagedTxtNovelFrag() {
    }

    /* parse the text file content */
    public static TxtContentDataResult loadContent(Context context, String path, int page_idx, int fromLine, int toLine) {
        TxtContentDataResult contentResult = new TxtContentDataResult();

        contentResult.lcr.data.url = path;

        LangUtils langUtils = LangUtils.getInstance(context);
        final boolean convert = PrefsHelper.getInstance(context).isBookshelfDisplay();
        final boolean zeroOrTwo = PrefsHelper.getInstance(context).isDisplayZeroOrTwo();

        // convert to html
        StringBuilder sb = new StringBuilder(4096);

        BufferedReader fr = null;
        String charset = null;

        try {
            if (PrefsHelper.getInstance(context).isEncodingAuto(path)) {
                // Auto mode opens a separate stream only to detect the charset; the file is opened
                // again below for the actual reading.
                charset = ToolUtils.detectCharset(IOUtils.openInputStream2(context, path));
            } else {
                charset = PrefsHelper.getInstance(context).getCharsetName(path);
            }

            // With err set, the read-log lookup at the end is skipped.
            if (charset == null) {
                // something wrong
                contentResult.lcr.err = true;
                contentResult.lcr.data.content = "<div class='novel'>" +
                        context.getString(R.string.msg_fail_to_detect_encoding) +
                        "</div>";
                return contentResult;
            }

            // checked before the file is opened, so an unknown charset leaves no stream open
            if (!java.nio.charset.Charset.isSupported(charset)) throw new java.io.UnsupportedEncodingException(charset);
            fr = new BufferedReader(new InputStreamReader(IOUtils.openInputStream2(context, path), charset));

            int count = 0;
            /* line number started from non blank lines */
            int pos = 0;
            String line;

            while ((line = fr.readLine()) != null) {
                count++;

                // The upper bound is tested before the lower one, so reading stops at the first
                // line past the range instead of scanning the rest of the file.
                if (count > toLine && toLine >= 0) {
                    break;
                }

                if (count < fromLine + 1) {
                    // skip the line
                    continue;
                }

                // reformat the line and append to the html buffer
                line = TextUtils.htmlEncode(line);
                // Recorded before the marker is replaced, so a line that contained it gets one
                // extra break after it.
                boolean space = line.contains("\ufe5b");
                line = line.replaceAll("\ufe5b", "&nbsp;&nbsp;").trim();

                // pos counts only emitted paragraphs, so pos==0 means nothing has been written
                // yet; blank lines before the first paragraph therefore produce no breaks.
                if (line.length() == 0 && pos == 0) {
                    // skip leading blank lines
                    continue;
                }

                line = ToolUtils.trimWhitespace(normalizePunctuation(line));

                // A line that only becomes empty after normalising and trimming still yields a
                // break, even before the first paragraph.
                if (line.length() == 0) {
                    sb.append("<br/>");
                } else {
                    // The paragraph index goes into both the tl attribute and the rl_ anchor name,
                    // so the nth non-blank line, counting from 0, can be located by either.
                    sb.append("<a class='tts' tl='");
                    sb.append(pos);
                    sb.append("' name='rl_");
                    sb.append(pos);
                    sb.append("'>");
                    sb.append(UiUtils.getIndentString(context));
                    sb.append(line);
                    sb.append("</a><br/>");
                    pos++;
                }

                if (space) {
                    sb.append("<br/>");
                }
            }

            String result = sb.toString();
            // Every run of breaks, including whitespace between them, becomes exactly two:
            // "</a><br/><br/><br/>" turns into "</a><br/><br/>", so paragraphs are separated by
            // one blank line however many the file had.
            result = result.replaceAll("(<br/>\\s*)+", "<br/><br/>");

            StringBuilder bsb = new StringBuilder();
            // These leading breaks are added after the collapse, so the configured count survives
            // unchanged.
            for (int i = 0; i < PrefsHelper.getInstance(context).getBlankLinesBeforeFirstParagraph(); i++) {
                bsb.append("<br/>");
            }
            if (convert) {
                // The conversion runs once over the whole assembled HTML, not line by line.
                contentResult.lcr.data.content = "<div class='novel'>" + bsb +
                        langUtils.convert(result, zeroOrTwo, PrefsHelper.getInstance(context).isDisplayBelowTwo()) +
                        "</div>";
            } else {
                contentResult.lcr.data.content = "<div class='novel'>" + bsb + result + "</div>";
            }
        } catch (IOException e) {
            contentResult.lcr.err = true;
            contentResult.lcr.data.content = "<div class='novel'>" +
                    context.getString(R.string.msg_fail_to_load) +
                    "<br/>" + TextUtils.htmlEncode(e.toString()) +
                    "</div>";
        } finally {
            // Also runs after the early return for an undetected charset, when fr is still null.
            IOUtils.closeReader(fr);
        }

        if (!contentResult.lcr.err) {
            // The folder key is "x" for paired URIs and otherwise the parent directory;
            // saveReadLog builds the same folder and page key, so a log it writes is found here.
            String dir_path = IOUtils.isPairedUri(path) ? "x" : new File(path).getParent();
            String book_url = path + "_" + page_idx;

            // A bare file name has no parent directory, so the lookup uses only the path and the
            // page key.
            if (dir_path == null) {
                contentResult.lrl = MyDatabase.getInstance(context).localReadLogDao().getLog(path, book_url);
            } else {
                // find the reading log if any
                contentResult.lrl = MyDatabase.getInstance(context).localReadLogDao().getLogByKey(dir_path, path, book_url);
            }
        }

        return contentResult;
    }

    @Override
    protected boolean handleBottomReached() {
        // nothing to check if destroyed or no content yet
        if (isDestroyed() || !getViewModel().hasContent()) {
            // Reports true when there is no content or loading failed; only successfully loaded
            // content can lead to false.
            return true;
        }

        TxtContentDataResult result = getViewModel().getContent();

        if (result.lcr.err) {
            return true;
        }

        if (NovelApp.isDebugBuild()) {
            listener.onTxtStart();
        }

        return false;
    }

    @Override
    protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        boolean consumed = cmd.consumed;
        // A command counts as belonging to another page when it was already consumed or its count
        // names a different page index.
        if (consumed || cmd.count != chapter.page_idx) {
            if (cmd.action == R.id.novel_cmd_page_changed) {
                // page changed
                stopAutoScroll(consumed);
                clearSearch();
                // Only consumed page changes also stop speech and save the current position.
                if (cmd.consumed) {
                    stopTts();
                    saveReadPosition();
                }
                return;
            }

            // only clock and battery updates are handled for other pages
            if (cmd.action != R.id.novel_cmd_update_clock && cmd.action != R.id.novel_cmd_update_battery) {
                return;
            }
        }

        if (cmd.action == R.id.nav_menu_auto_scroll) {
            // auto-scroll
            if (contentLoaded) {
                startAutoScroll(true);
            } else {
                stopAutoScroll(true);
            }
            return;
        }

        if (cmd.action == R.id.nav_menu_stop_auto_scroll) {
            stopAutoScroll(true);
            return;
        }

        if (cmd.action == R.id.nav_menu_refresh) {
            reloadContent();
            return;
        }

        super.onNovelBusCmd(cmd);
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // Only the page the user currently sees announces that its content has loaded.
        if (getUserVisibleHint()) {
            BusHelper.getInstance().post(new NovelContentLoadedEvent(chapter.page_idx));
        }
    }

    /* save the current reading position */
    @Override protected void saveReadLog(int y, int tl, int sp) {
        // Floored share of the maximum scroll, clamped to 0..100: y=450 with a maximum of 1800
        // gives 25. A maximum of 0 yields infinity, clamped to 100, or NaN for y=0, which casts to
        // 0.
        int pct = (int) Math.floor( y * 100.0f / getMaxScrollY());

        if (pct > 100) {
            pct = 100;
        } else if (pct < 0) {
            pct = 0;
        }

        LocalReadLog rl = getViewModel().getContent().lrl;

        if (rl == null) {
            // With no log yet, being at the top of a scrollable page writes nothing; a record is
            // created only once the reader has moved.
            if (y == 0 && getMaxScrollY() != 0) {
                return;
            }

            // first insert
            rl = new LocalReadLog();
            rl.folder = IOUtils.isPairedUri(filePath) ? "x" : new File(filePath).getParent();
            rl.file = filePath;
            rl.chapterFile = filePath + "_" + chapter.page_idx;
            rl.pagedIdx = chapter.page_idx;
            rl.progress = pct;
            rl.scrollY = y;
            rl.contentHeight = tl;

            final int fpc = pct;

            // The insert runs on the executor, while the in-memory record is stored on the view
            // model at once so the next call takes the update branch.
            NovelApp.getExecutor().execute(() -> insertReadLog(fpc, y, tl));

            getViewModel().getContent().lrl = rl;
        } else {
            // update the reading progression
            if (rl.scrollY == y && rl.contentHeight == tl) {
                return;
            }

            rl.progress = pct;
            rl.scrollY = y;
            rl.contentHeight = tl;

            final int fpc = pct;

            NovelApp.getExecutor().execute(() -> updateReadLog(fpc, y, tl));
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host does not implement OnTxtListener.
        if (context instanceof OnTxtListener) {
            listener = (OnTxtListener)context;
        } else {
            throw new RuntimeException("Activity is not instance of OnTxtChaptersListener");
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();

        toLine = args.getInt("tw.mivetra.easyreader.args.EXTRA_PAGED_TXT_TO_LINE", -1);
        String s = args.getString("tw.mivetra.easyreader.args.EXTRA_PAGED_TXT_CHAPTER");
        chapter = JsonUtils.getPagedChapter(s);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();

    }

    @Override protected String getNovelName(boolean forTts) {
        return chapter.name;
    }

    @Override protected String getChapterName(boolean forTts) {
        return Integer.toString(chapter.page_idx);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setChapterTitle(chapter.name, false);
    }

    private void insertReadLog(int pc, int y, int tl) {
        MyDatabase.getInstance(getContext()).localReadLogDao().addPagedReadLog(filePath, chapter.page_idx, pc, y, tl);
    }

    private void updateReadLog(int pc, int y, int tl) {
        MyDatabase.getInstance(getContext()).localReadLogDao().saveChapterLog(filePath, chapter.page_idx, pc, y, tl);

    }

    @Override protected void onReloadContent() {
        // Same line range as loadChapter; only the final flag differs, true here and false there.
        getViewModel().loadPageAsync(chapter.page_idx, chapter.from_line, toLine, true);
    }

    @Override protected boolean isSameContent(int pos) {
        return chapter.page_idx > pos;
    }

    @Override protected boolean needsReload() {
        return listener.hasNext();
    }

    @Override
    protected void loadChapter() {
        getViewModel().loadPageAsync(chapter.page_idx, chapter.from_line, toLine, false);
    }

    @Override
    protected boolean handleEncodingChanged() {
        return false;
    }

}
