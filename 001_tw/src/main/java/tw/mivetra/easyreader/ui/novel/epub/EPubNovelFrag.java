/*
 * Turns one EPUB chapter into the HTML string shown by a reader page, and keeps that page's saved
 * reading position in the local database. A DataLoader runs loadChapter in the background.
 * loadChapter finds the chapter file, picks a charset from the encoding preference, and cleans
 * each file through buildChapterHtml. It then appends any extra cached chapter files, optionally
 * converts between Simplified and Traditional Chinese, and looks up the read log. The fragment
 * gets its book path, chapter URL, name, position and cache paths from its arguments, and reports
 * drawer state, readiness and progress to a host that must implement OnEPubListener.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.mozilla.universalchardet.UniversalDetector;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.EPubContentDataResult;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.ui.novel.BaseNovelActivity;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentFrag;
import tw.mivetra.easyreader.ui.novel.BaseNovelContentVM;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public class EPubNovelFrag extends BaseNovelContentFrag<BaseNovelContentVM,EPubContentDataResult>{
    /**
     * Host callback set in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private OnEPubListener listener = null;

    /**
     * Id passed to the loader manager. It stays 0 until onViewCreated sets it from chapterPos.
     */
    private int loaderId;
    private String bookPath;
    private String chapterName;
    private String chapterUrl;
    /**
     * Further chapter files appended after the main chapter in the same page. Entries whose file
     * is missing are skipped.
     */
    private ArrayList<String> chapterCachePaths;
    private int chapterPos;

    /**
     * Cleans the body of one chapter file into flat text, with <br> as the only paragraph break
     * and an indent after each break. With TTS enabled, it also wraps each non-blank line in a
     * numbered anchor.
     */
    private static String buildChapterHtml(Context context, File csF, String charset, String url) throws IOException {
        Document doc = Jsoup.parse(csF, charset, url);
        // Only the body is kept. Everything outside it, including styles in the head, is dropped.
        Element ele = doc.select("body").first();
        EPubNovelFrag.setupImages(context, ele.select("img"));

        // Unwrapping keeps the text of links and inline styling tags but drops the tags, so the
        // page applies its own styling.
        ele.select("a").unwrap();
        ele.select("span").unwrap();
        ele.select("font").unwrap();
        ele.select("*[style]").removeAttr("style");
        ele.select("*[class]").removeAttr("class");
        ele.removeAttr("class");

        // Headings are flattened to plain text. Any id is kept so in-chapter links that point at
        // it still have a target.
        String[] tags = {"h1", "h2", "h3", "h4"};
        for (String tag : tags) {
            Elements eles = ele.select(tag);
            for (Element e : eles) {
                if (e.hasAttr("id")) {
                    // keep the heading's id as an anchor
                    Element ee = e.prependElement("div");
                    // prependElement places the empty div inside the heading, so it stays in place
                    // once the heading tag is unwrapped.
                    ee.attr("id", e.attr("id"));
                }
                e.unwrap();
            }
        }

        String text = ele.html();

        // Paragraph and div boundaries become line breaks. For example, "<p>A</p><p>B</p>" becomes
        // "<br/>A<br/><br/>B<br/>".
        text = text.replaceAll("<p>|</p>|<div>|</div>", "<br/>");
        text = text.replaceAll("<!--.*?-->", "");

        // Reparsing repairs markup left unbalanced by the regex replacements and gives a
        // normalized string to work on.
        String html = Jsoup.parse(text, url).body().html();

        html = html.replaceAll("&nbsp;", " ").replaceAll("<//br>", "");
        // The copy with spaces, ideographic spaces and &nbsp; stripped is used only to test
        // whether the text already opens with a break.
        String strTmp = html.replaceAll("&nbsp;| |　", "");

        // A leading break makes the first paragraph get the same indent, or TTS anchor, as the
        // rest.
        if (!strTmp.startsWith("<br")) {
            html = "<br>" + html;
        }

        StringBuilder sb = new StringBuilder();

        if (PrefsUtils.isTtsEnabled(context)) {
            // "." does not match line terminators, so each match captures the text from a <br> to
            // the end of its line.
            Pattern p = Pattern.compile("<br>(.*)");
            Matcher m = p.matcher(html);
            int last = 0;
            // i counts every <br> matched, blank lines included, so the numbers can skip. For
            // "<br>A", "<br>", "<br>B", A gets 0 and B gets 2.
            int i = 0;
            while (m.find()) {
                String t = m.group(1);
                String sc = html.substring(last, m.start());
                sb.append(sc);
                sb.append("<br>");
                // A line that is empty after trimming and removing 。 gets its break but no anchor,
                // so punctuation-only lines are not spoken.
                if (ToolUtils.trim(t).replaceAll("。", "").length() > 0) {
                    sb.append(ToolUtils.getIndent(context));
                    sb.append("<a class='tts' tl='");
                    sb.append(i);
                    sb.append("' name='rl_");
                    sb.append(i);
                    sb.append("'>");
                    sb.append(t);
                    sb.append("</a>");
                    sb.append("");
                }
                last = m.end();
                i++;
            }
            // Text after the last matched break still gets appended, with an indent, so trailing
            // content is not lost.
            String sc = html.substring(last);
            sc = ToolUtils.trim(sc);
            sb.append(ToolUtils.getIndent(context));
            sb.append(sc);
            html = sb.toString();

        } else {
            //将<br>及其后的空白统一为<br/>
            html = html.replaceAll("<br/?\\s*>\\s*[\t 　\u2003]*", "<br/>");
            //剔掉<br/>后连续html键码
            html = html.replaceAll("<br/>(&[a-z]{4};)*", "<br/>"); //防止&nbsp;
            // Every normalized break is followed by the indent from ToolUtils, which sets the
            // paragraph indent shown on screen.
            html = html.replaceAll("<br/>", "<br/>" + ToolUtils.getIndent(context));

        }

        return html;
    }

    /**
     * Builds the loader result for one chapter. Failures never throw. They set lcr.err and put a
     * message into the content instead. On success the result also carries the chapter's file URI
     * and any saved read log.
     */
    public static EPubContentDataResult loadChapter(Context context, String bookPath, String url, ArrayList<String> cpaths) {
        EPubContentDataResult rt = new EPubContentDataResult();

        // The anchor is removed and the href is URL-decoded before it is mapped to a file. If
        // decoding throws, the still-encoded href is used.
        String href = EPubUtils.stripAnchor(url);

        try {
            href = URLDecoder.decode(href, "utf8");
        } catch (UnsupportedEncodingException ex) {}

        File csF = EPubUtils.getChapterFile(context, bookPath, href);
        if (csF == null || !csF.exists()) {
            rt.lcr.err = true;
            rt.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_load) + "<br/>Not Found." + "</div>";
        } else {
            // The file URI is both the result's URL and the base URI that Jsoup uses to resolve
            // relative image paths.
            String u = rt.lcr.data.url = Uri.fromFile(csF).toString();
            LangUtils lu = LangUtils.getInstance(context);

            PrefsHelper pref = PrefsHelper.getInstance(context);
            // The encoding preference maps 0 to auto-detection, 1 to utf-8, 2 to big5, 3 to
            // big5-hkscs and 4 to gbk. Any other value leaves charset null.
            int enc = pref.getEPubEncoding();
            boolean c = pref.isChineseConversionEnabled();
            boolean t2s = pref.isToSimplified();

            String charset = null;
            try {
                switch (enc) {
                    case 0: {
                        // universal
                        UniversalDetector detector = new UniversalDetector(null);
                        FileInputStream fis = null;
                        try {
                            // The file is fed to UniversalDetector in 1024-byte blocks. The
                            // finally block closes the stream even if a read fails.
                            fis = new FileInputStream(csF);
                            byte[] buf = new byte[1024];
                            int nread;
                            while ((nread = fis.read(buf)) > 0 && !detector.d()) {
                                detector.handleData(buf, 0, nread);
                            }
                            detector.a();

                            charset = detector.b();
                            if (charset == null) {
                                charset = null;
                            }

                            detector.e();
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                        break;
                    }
                    case 4:
                        charset = "gbk";
                        break;

                    case 3:
                        charset = "big5-hkscs";
                        break;

                    case 2:
                        charset = "big5";
                        break;

                    case 1:
                        charset = "utf-8";
                        break;

                    default: {
                        break;
                    }
                }

                // A null charset, from detection or from an unknown preference value, shows the
                // encoding-failure message instead of content.
                if (charset == null) {
                    rt.lcr.err = true;
                    rt.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_detect_encoding) + "</div>";
                } else {
                    String html = buildChapterHtml(context, csF, charset, u);
                    StringBuilder sb = new StringBuilder(html);

                    // Cached extra chapters are decoded with the charset chosen for the main file
                    // and joined to it with a <br>.
                    if (cpaths != null && !cpaths.isEmpty()) {
                        for (String cpath : cpaths) {
                            csF = EPubUtils.getChapterFile(context, bookPath, cpath);
                            if (csF == null || !csF.exists()) {
                                continue;
                            }

                            sb.append("<br>");
                            // Each extra file gets its own file URI as base, so its relative image
                            // paths resolve against its own folder.
                            u = Uri.fromFile(csF).toString();
                            html = buildChapterHtml(context, csF, charset, u);
                            sb.append(html);
                        }
                    }

                    html = sb.toString();

                    // Chinese conversion runs on the finished HTML, to simplified when t2s is true
                    // and to traditional otherwise.
                    if (c) {
                        rt.lcr.data.content = "<div class='novel'>" + lu.convert(html, t2s) + "</div>";
                    } else {
                        rt.lcr.data.content = "<div class='novel'>" + html + "</div>";
                    }
                }
            } catch (IOException ee) {
                // Any I/O failure while decoding or building becomes an error page that shows the
                // exception text.
                rt.lcr.err = true;
                rt.lcr.data.content = "<div class='novel'>" + context.getString(R.string.msg_fail_to_load) + "<br/>" + ee.toString() + "</div>";
            }

            if (!rt.lcr.err) {
                // The log is looked up with the URL as it was passed in, not the decoded href. A
                // second lookup with the prefixed key runs only when the first finds nothing.
                rt.lrl = MyDatabase.getInstance(context).localReadLogDao().get(bookPath, url);
                if (rt.lrl == null) {
                    // 再用带前缀的键查找
                    rt.lrl = MyDatabase.getInstance(context).localReadLogDao().get(bookPath, bookPath + "~weakapp~" + url);
                }
            }
        }

        return rt;
    }

    /**
     * Returns the read log loaded with the current result, or null when there is no result yet.
     */
    private LocalReadLog getReadLog() {
        if (isResultEmpty()) {
            return null;
        }
        return contentResult.lrl;
    }

    /**
     * Writes a new log row keyed by book path and chapter URL. saveReadPosition runs it on the app
     * executor, off the main thread.
     */
    private void insertReadLog(int pag, int pos, int offset) {
        MyDatabase.getInstance(getContext()).localReadLogDao().insert(bookPath, chapterUrl, chapterPos, pag, pos, offset);
    }

    private void updateReadLog(int pag, int pos, int offset) {
        MyDatabase.getInstance(getContext()).localReadLogDao().update(bookPath, chapterUrl, pag, pos, offset);
    }

    /**
     * Turns each image into a lazily loaded placeholder. The real URL, screen size and density are
     * stored as attributes for the page's scripts, and a tap opens the image.
     */
    private static void setupImages(Context context, Elements imgs) {
        if (imgs.isEmpty()) {
            return;
        }

        // Screen width and height in pixels are read from the default display and attached to
        // every image.
        int[] sz = new int[2];
        Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);

        // 窗口宽度
        sz[0] = metrics.widthPixels;
        // 窗口高度
        sz[1] = metrics.heightPixels;
        float density = metrics.density;


        for (Element img : imgs) {
            // absUrl resolves src against the chapter's file URI. It is read before src is
            // overwritten with the placeholder.
            String url = img.absUrl("src");

            String width = img.attr("width");
            // Images declared with width "0" are left as they are, with no placeholder and no
            // click handler.
            if (width != null && width.equals("0")) {
                continue;
            }

            img.removeAttr("onmouseover");
            img.removeAttr("style");
            img.removeAttr("width");
            img.removeAttr("height");
            img.removeAttr("onload");
            img.removeAttr("zoomfile");
            img.removeAttr("onclick");
            img.removeAttr("id");
            img.attr("src", "file:///android_asset/html/loader.gif");
            img.attr("data-lazysrc", url);
            // Every processed image gets the same id, "mylazy".
            img.attr("id", "mylazy");
            img.attr("device_width", Integer.toString(sz[0]));
            img.attr("device_height", Integer.toString(sz[1]));
            img.attr("density", Float.toString(density));
            // The URL is escaped because it is placed inside a single-quoted JavaScript string
            // that sits inside an HTML attribute.
            img.attr("onclick", "javascript:weakapp_go_url('" + escapeJsString(url) + "');");
        }
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '&': sb.append("\\x26"); break;
                default:
                    if (ch < 0x20 || ch == 0x7f || ch == '\u2028' || ch == '\u2029') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Stops auto-scroll, clears the old state and content, and shows the loading view before the
     * loader is called again for this chapter.
     */
    @Override
    protected void reload() {
        stopAutoScroll(true);
        updateControls();
        resetReadState();
        clearContent();

        showLoading();
        getLoaderManager().f(loaderId, null, this);
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();
        // Other chapter pages receive this event in onNovelContentLoaded, so showing one chapter
        // starts loading the later ones.
        BusHelper.getInstance().post(new NovelContentLoadedEvent(chapterPos));
    }

    @Override
    protected BaseNovelContentVM createViewModel() {
        return new BaseNovelContentVM(requireContext());
    }

    @Override
    protected String getContentTitle() {
        return chapterName;
    }

    /**
     * The name is the last path segment of the chapter URL, for example "ch3.xhtml" for
     * ".../Text/ch3.xhtml".
     */
    @Override
    protected String getContentName(boolean isPage) {
        return Uri.parse(chapterUrl).getLastPathSegment();
    }

    @Override
    protected void loadContent() {
        getLoaderManager().f(loaderId, null, this);
    }

    @Override
    protected int getSavedRange() {
        LocalReadLog rl = getReadLog();
        if (rl == null) {
            return 0;
        }
        return rl.range;
    }

    /**
     * The offset is always 0, so a restore uses only the saved position and range.
     */
    @Override
    protected int getSavedOffset() {
        return 0;
    }

    @Override
    protected int getSavedPosition() {
        LocalReadLog rl = getReadLog();
        if (rl == null) {
            return 0;
        }
        return rl.position;
    }

    /**
     * The TTS lines come from the plugin helper, built from the result's file URL and its HTML
     * content.
     */
    @Override
    protected String[] getTtsLines(EPubContentDataResult rslt) {
        String[] tl = PluginsHelper.getInstance(getContext()).getEPubTTSLines(rslt.lcr.data.url, rslt.lcr.data.content);
        return tl;
    }

    @Override
    protected String getContentKey() {
        String name = EPubUtils.getChapterId(chapterUrl);
        return name;
    }

    @Override
    protected boolean hasReadLog() {
        return getReadLog() != null;
    }

    /**
     * True when the view is gone, no result has loaded, or loading failed. On large screens a
     * usable result also notifies the host that content is ready.
     */
    @Override
    protected boolean isContentUnavailable() {
        if (isViewDestroyed()) {
            return true;
        }
        if (contentResult == null) {
            return true;
        } else if (contentResult.lcr.err) {
            return true;
        } else if (NovelApp.isLargeScreen()) {
            listener.onContentReady();
        }
        return false;
    }

    /**
     * The field is read once into a local, so a detach between the null check and the call cannot
     * clear it.
     */
    @Override
    protected boolean isDrawerOpen() {
        OnEPubListener listener = this.listener;
        return listener != null && listener.isDrawerOpen();
    }

    @Override
    protected void onNovelContentLoaded(NovelContentLoadedEvent e) {
        // Only pages whose chapter comes after the one just shown, and that are not the current
        // page, start loading. This loads chapters in order after the visible one.
        if (chapterPos > e.pos) {
            if (!isCurrentPage) {
                showLoading();
                loadContent();
            }
        }
    }

    /**
     * The loader takes copies of the book path, URL and cache paths, so loading does not go
     * through the fragment.
     */
    @Override
    protected Loader<EPubContentDataResult> createLoader(int id, Bundle args) {
        return new DataLoader(getContext(), bookPath, chapterUrl, chapterCachePaths);
    }

    /**
     * Stores the reading position. The percent is floor(pos * 100 / total), clamped to 0..100. For
     * example, pos 250 of 1000 gives 25.
     */
    @Override
    protected void saveReadPosition(int pos, int range, int offset) {
        float totalPos = getTotalPosition();

        int pag = (int) Math.floor(pos * 100.0F / totalPos);
        if (pag > 100) {
            pag = 100;
        } else if (pag < 0) {
            pag = 0;
        }

        LocalReadLog rl = contentResult.lrl;

        // With no log yet, a new one is created in memory, written on the executor and attached to
        // the result. The next save then goes through the update path.
        if (rl == null) {
            if (pos == 0) {
                // At position 0 with a non-zero total, no log is created, so opening a chapter
                // without scrolling leaves no record.
                if (totalPos > 0 || totalPos < 0) {
                    return;
                }
            }

            File bkF = new File(bookPath);
            rl = new LocalReadLog();
            rl.folder = bkF.getParent();
            rl.path = bookPath;
            rl.chapterUrl = chapterUrl;
            rl.chapterPos = chapterPos;
            rl.percent = pag;
            rl.position = pos;
            rl.range = range;

            int p = pag;
            int pp = pos;
            int r = range;

            // The lambda copies values into locals, so the background insert writes the values
            // from this call.
            NovelApp.getExecutor().execute(() -> {
                insertReadLog(p, pp, r);
            });

            contentResult.lrl = rl;
            // The host is told about progress only when a chapter first gets a log, not on every
            // later update.
            if (listener != null) {
                listener.onChapterProgressChanged(chapterPos);
            }
        } else {
            // 位置未变则不更新
            if (rl.position != pos || rl.range != range) {
                rl.percent = pag;
                rl.position = pos;
                rl.range = range;
                int p = pag;
                int pp = pos;
                int r = range;

                // The database update runs only when position or range has changed, which avoids a
                // write on every identical save.
                NovelApp.getExecutor().execute(() -> {
                    updateReadLog(p, pp, r);
                });
            }
        }

    }

    /**
     * Commands are broadcast to all pages. One sent to all pages, or aimed at another chapter, is
     * used here only for page changes and is otherwise ignored. Clock and battery updates are the
     * exception and fall through to the normal handling.
     */
    @Override
    protected void onBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        boolean curr = false;
        // For example, a refresh aimed at this chapter's URL with all false reaches refresh(), but
        // the same refresh with all true returns early.
        if (cmd.all || !chapterUrl.equals(cmd.url)) {
            int id = cmd.cmdId;

            if (id == R.id.novel_cmd_page_changed) {
                stopAutoScroll(cmd.all);
                updateControls();
                curr = true;
            } else if (id == R.id.novel_cmd_update_clock
                    || id == R.id.novel_cmd_update_battery) {
                // clock and battery updates are handled by every page
            } else {
                curr = true;
            }
        }

        if (curr) {
            return;
        }

        int id = cmd.cmdId;

        // Auto-scroll starts only on the current page. Every other page receiving the command
        // stops its own scroll.
        if (id == R.id.nav_menu_auto_scroll) {
            if (isCurrentPage) {
                startAutoScroll(true);
            } else {
                stopAutoScroll(true);
            }
        } else if (id == R.id.nav_menu_stop_auto_scroll) {
            stopAutoScroll(true);
        } else if (id == R.id.nav_menu_refresh) {
            refresh();
        } else if (id == R.id.nav_menu_jump_to) {
            jumpTo(cmd.target);
        } else {
            super.onBusCmd(cmd);
        }

    }

    @Override
    protected boolean isOnlineNovel() {
        return false;
    }

    /**
     * The host activity must implement OnEPubListener. Otherwise attaching throws, so listener is
     * never set to another type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEPubListener) {
            listener = (OnEPubListener) context;
        } else {
            throw new RuntimeException("Activity is not instance of OnEPubChaptersListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        bookPath = args.getString("tw.mivetra.easyreader.extras.EXTRA_PATH");
        chapterName = args.getString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_NAME");
        chapterUrl = args.getString("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_URL");
        chapterCachePaths = args.getStringArrayList("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_CPATHS");
        // All chapter data comes from the arguments. A missing position reads as 0, the Bundle
        // default.
        chapterPos = args.getInt("tw.mivetra.easyreader.extras.EXTRA_CHAPTER_POS");
    }

    /**
     * Dropping the listener here ensures that code running after detach gets null rather than a
     * stale activity.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setPageTitle(chapterName, false);
        // Each chapter page gets a different loader id, starting at 1 for chapter 0.
        loaderId = chapterPos + 1;
    }

    /**
     * Background loader that holds the chapter inputs, so loading runs without touching the
     * fragment.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<EPubContentDataResult> {
        String path;
        String url;
        ArrayList<String> cpaths;

        public DataLoader(Context context, String path, String url, ArrayList<String> cpaths) {
            super(context);
            this.path = path;
            this.url = url;
            this.cpaths = cpaths;
        }

        /**
         * Runs loadChapter with the stored book path, URL and cache paths.
         */
        @Override
        public EPubContentDataResult F() {
            return loadChapter(i(), path, url, cpaths);
        }
    }

}
