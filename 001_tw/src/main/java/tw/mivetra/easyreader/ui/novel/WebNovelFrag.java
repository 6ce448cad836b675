/*
 * Displays one chapter of a web novel and gets its HTML in one of two ways: through the view
 * model, which reads cached files or fetches through PluginsHelper, or by loading the page in the
 * hidden webViewFake, scraping its body with injected JavaScript and handing that HTML back to the
 * view model. The static loaders work out page indexes and read logs, pick a cache file in the
 * temp or download contents folder, parse the plugin's JSON, and turn failures into placeholder
 * HTML and snackbar text. Long chapters are cut into "weakpage" pages, whose links come back
 * through onWeakappLinkClicked. Most methods read and rewrite the shared chapter field, and the
 * host activity must implement OnWebNovelListener.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.Const;
import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.dao.ContentCacheData;
import tw.mivetra.easyreader.dao.ContentFloor;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.NovelContentDataResult;
import tw.mivetra.easyreader.dao.TypeAdapterContentCacheFile;
import tw.mivetra.easyreader.dao.TypeAdapterLoadContentResult;
import tw.mivetra.easyreader.dao.WebContentDataResult;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadLog;
import tw.mivetra.easyreader.databinding.FragNovelContentBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.mynovels.BookmarkEditDialog;
import tw.mivetra.easyreader.ui.mynovels.BookmarksActivity;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

public class WebNovelFrag extends BaseNovelContentFrag<WebContentDataResult, WebNovelFragVM> {

    private static final String TAG4 = "WebNovelFrag";

    /**
     * Read from the fragment arguments in onCreate and not reassigned later. site keys every
     * PluginsHelper query, and novelName and novelUrl locate the chapter folder and the read logs.
     */
    private String site;
    private String novelName;
    private String novelUrl;
    /**
     * The chapter on screen. Navigation rewrites url and chapterPage in place, while ourl keeps
     * the url set in onCreate. getChapterName and the cache-update event posted from
     * onContentLoaded therefore read ourl when they need the chapter as it was opened.
     */
    private Chapter chapter;
    private int chapterPos;
    /**
     * A bookmark whose position still waits to be restored. It is set from the arguments in
     * onCreate, or in onBookmarkResult when the bookmark points to another page, and
     * onBookmarkRestored clears it.
     */
    private Bookmark bookmark;
    /**
     * Set when the hidden WebView is sent to a URL other than the current chapter. The next
     * onPageFinished consumes the flag and skips extraction unless the finished URL still equals
     * chapter, so a page reached by redirect or link is not parsed as chapter content.
     */
    private boolean pendingNavigation;
    /**
     * Passed to every view-model load. It starts true, and it turns false when a bookmark is
     * supplied in the arguments, when a bookmark jump needs another page, and after any successful
     * load, so only the first content shown restores the saved read position.
     */
    private boolean restorePosition;
    /**
     * Chosen per site in onCreate. When true, online loads of uncached pages go through
     * webViewFake and JavaScript extraction. When false, every load goes straight to the view
     * model.
     */
    private boolean usingHtmlExtract;
    private String extractedHtml;
    /**
     * The delay used by the pending or most recent extraction. handleExtractMessage retries
     * invalid HTML with 500 ms more while the new delay stays at or under 2500. Starting at 1500,
     * an invalid page is retried at 2000 and again at 2500. A third invalid result would need
     * 3000, so it is accepted, and the value is reset to 1500.
     */
    private int extractDelayMs;
    private OnWebNovelListener listener;
    /**
     * Registered in the constructor because AndroidX requires result launchers to be registered
     * before the fragment reaches the created state. The bookmark screen's result arrives in
     * onBookmarkResult.
     */
    private final ActivityResultLauncher bookmarkLauncher;
    /**
     * Receives message 1 from onLoadTimeout to stop the hidden page, and message 2 from the
     * JavaScript bridge carrying extracted HTML. The bridge is called off the UI thread, so the
     * handler moves that work onto the looper of the thread that built the fragment.
     */
    private final Handler extractHandler;
    /**
     * Posted on webViewFake by scheduleExtract. The earlier copy is removed each time it is
     * posted, so at most one extraction is waiting.
     */
    private final Runnable extractRunnable;
    /**
     * Attached to webViewFake in onViewCreated. It drives the timeout, the extraction schedule and
     * request blocking for the hidden page.
     */
    final WebViewClient webViewClient;
    final WebChromeClient webChromeClient;
    /**
     * Assigned after the two clients even though they refer to it. This works because they read
     * the field only when WebView calls them, which is after construction. It is posted with a
     * 30-second delay and cancelled when the page finishes or the fragment pauses.
     */
    private final Runnable loadTimeoutRunnable;

    public WebNovelFrag() {
        this.bookmark = null;
        this.pendingNavigation = false;
        this.restorePosition = true;
        this.extractedHtml = null;
        this.extractDelayMs = 1500;
        this.listener = null;
        this.bookmarkLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onBookmarkResult(result);
        });
        this.extractHandler = new Handler(message -> {
            return handleExtractMessage(message);
        });
        this.extractRunnable = () -> {
            runExtractScript();
        };
        this.webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String loadedUrl) {
                if (isDestroyed()) {
                    return;
                }
                // A flagged navigation is let through only when the finished URL equals the
                // chapter, as judged by Chapter.equals on a Chapter holding just that URL. The
                // flag is cleared in both cases, so only one finished page is checked.
                if (WebNovelFrag.this.pendingNavigation) {
                    WebNovelFrag.this.pendingNavigation = false;
                    Chapter c = new Chapter();
                    c.url = loadedUrl;
                    if (!c.equals(WebNovelFrag.this.chapter)) {
                        return;
                    }
                }
                if (WebNovelFrag.this.getBinding() == null) {
                    return;
                }
                // A finished page cancels the timeout, hides the hidden view and waits 1500 ms
                // before scraping, which gives page scripts time to fill the body. The delay also
                // resets the retry ladder in handleExtractMessage to its first step.
                WebNovelFrag.this.getBinding().webViewFake.removeCallbacks(WebNovelFrag.this.loadTimeoutRunnable);
                WebNovelFrag.this.getBinding().webViewFake.setVisibility(View.GONE);
                WebNovelFrag.this.scheduleExtract(1500);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (isDestroyed()) {
                    return;
                }
                if (WebNovelFrag.this.getBinding() == null) {
                    return;
                }
                WebNovelFrag.this.getBinding().webViewFake.removeCallbacks(WebNovelFrag.this.loadTimeoutRunnable);
                // Each page start restarts the 30-second countdown rather than adding another one.
                WebNovelFrag.this.getBinding().webViewFake.postDelayed(WebNovelFrag.this.loadTimeoutRunnable, 30000);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The callback and RenderProcessGoneDetail exist only from API 26. Returning true
                // there tells WebView that the crash was handled, so the app process is not
                // killed. A WebView whose renderer died cannot be reused, so it is detached from
                // its parent and destroyed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false;
                }
                super.onRenderProcessGone(view, detail);
                if (view != null) {
                    ViewGroup vg = (ViewGroup) view.getParent();
                    vg.removeView(view);
                    view.destroy();
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Any request whose URL contains one of the blocked host strings gets an empty
                // text/plain body instead of a network load. URLs containing "jquery" are never
                // blocked, even when they also match a host. Returning null lets WebView load the
                // request normally.
                if (!url.contains("jquery")) {
                    for (String s : Const.BLOCKED_HOSTS) {
                        if (url.contains(s)) {
                            ByteArrayInputStream input = new ByteArrayInputStream("".getBytes());
                            return new WebResourceResponse("text/plain", "utf-8", input);
                        }
                    }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routes the request-based overload into the string overload, so both API levels
                // share one rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true after destruction cancels the navigation, so nothing loads into a
                // torn-down fragment.
                if (isDestroyed()) {
                    return true;
                }

                // Any navigation is first marked pending. When the target equals the current
                // chapter, the mark is dropped and the queued extraction is cancelled, because the
                // reload will call onPageFinished again and schedule a new one. Returning false
                // lets the WebView load the URL itself.
                WebNovelFrag.this.pendingNavigation = true;
                Chapter c = new Chapter();
                c.url = url;

                if (c.equals(WebNovelFrag.this.chapter)) {
                    WebNovelFrag.this.pendingNavigation = false;
                    WebNovelFrag.this.getBinding().webViewFake.removeCallbacks(WebNovelFrag.this.extractRunnable);
                }

                return false;
            }
        };
        this.webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (isDestroyed()) {
                    return;
                }
                if (WebNovelFrag.this.getBinding() == null) {
                    return;
                }
                // Each progress tick below 100 restarts the 30-second timer, so the timeout
                // measures time without progress rather than total load time. At 100 the timer is
                // only cancelled.
                WebNovelFrag.this.getBinding().webViewFake.removeCallbacks(WebNovelFrag.this.loadTimeoutRunnable);
                if (view.getProgress() < 100) {
                    WebNovelFrag.this.getBinding().webViewFake.postDelayed(WebNovelFrag.this.loadTimeoutRunnable, 30000);
                }
            }
        };
        this.loadTimeoutRunnable = () -> {
            onLoadTimeout();
        };
    }

    @Override
    protected boolean handleBottomReached() {

        // Returns true when there is no content or the loaded result carries err, verify,
        // unexpected or forbidden, and false for normal content.
        if (isDestroyed() || !getViewModel().hasContent()) {
            return true;
        }

        WebContentDataResult lc = getViewModel().getContent();
        LoadContentResult lcr = lc.lcr;

        if (!lcr.err && !lcr.verify && !lcr.unexpected && !lcr.forbidden) {
            if (NovelApp.isTtsRunning()) {
                // While text-to-speech is running, reaching the bottom of a page with a
                // nextPageURL marks speech as pending and follows that URL as a non-link, so
                // reading continues on the next weakpage. Without a next page, the listener is
                // told to pause.
                if (getViewModel().getContent().lcr.data != null && !TextUtils.isEmpty(lc.lcr.data.nextPageURL)) {
                    markTtsPending();
                    onWeakappLinkClicked(getBinding().webView, lc.lcr.data.nextPageURL, false);
                    return false;
                } else {
                    listener.onWebNovelPause();
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onTtsServiceEvent(TTSService.TTSServiceEvent e) {

        // A speech-service request to open a URL is handled like a page change, with isLink false
        // so no "#weakapp" suffix is required. Any other event goes to the base class.
        if (e.openUrl) {
            markTtsPending();
            onWeakappLinkClicked(getBinding().webView, e.url, false);
        } else {
            super.onTtsServiceEvent(e);
        }
    }

    @Override
    protected void toggleBookmark() {
        // The bookmark list is opened for the chapter URL that the listener maps from the current
        // page URL. The chosen bookmark returns through bookmarkLauncher to onBookmarkResult.
        String chapterUrl = listener.getChapterUrl(chapter.url);
        bookmarkLauncher.launch(BookmarksActivity.newIntent(getContext(), site, novelName, novelUrl, chapterUrl, true));
    }

    @Override
    protected void setupWebView(WebView webView, boolean cookies) {
        super.setupWebView(webView, cookies);

        // Each site can need its own user agent for its pages to be served as the plugin expects.
        // It is applied to whichever WebView is being set up, including webViewFake from
        // onViewCreated.
        String userAgent = PluginsHelper.getInstance(getContext()).getContentFromHtmlUserAgent(site);

        webView.getSettings().setUserAgentString(userAgent);

        // Session cookies are wiped at each setup. loadCurrentUrl sets the site's cookies again
        // before every hidden load.
        CookieHelper.clearSessionCookies();
    }


    @Override
    protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd cmd) {

        String currentUrl = null;
        String currentBareUrl = null;
        String currentPath = null;
        String cmdUrl = null;
        String cmdPath = null;
        if (chapter.url != null) {
            currentUrl = PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url) ?
                    listener.getChapterUrl(chapter.url) :
                    PluginsHelper.getInstance(getContext()).getRealContentUrl(site, chapter.url);
            currentBareUrl = currentUrl.replaceAll("\\.html|weakpage=?\\d+|&|\\?|#weakapp", "");
            currentPath = Uri.parse(currentBareUrl).getPath();
        }

        if (cmd.label != null) {
            String url = PluginsHelper.getInstance(getContext()).contentHasPages(site, cmd.label) ?
                    listener.getChapterUrl(cmd.label) :
                    PluginsHelper.getInstance(getContext()).getRealContentUrl(site, cmd.label);
            cmdUrl = url.replaceAll("\\.html|weakpage=?\\d+|&|\\?|#weakapp", "");
            cmdPath = Uri.parse(cmdUrl).getPath();
        }

        // different chapter
        if (cmd.consumed || ((cmdUrl == null && currentBareUrl != null ||
                cmdUrl != null && currentBareUrl == null) || cmdPath != null && currentPath != null && !cmdPath.equals(currentPath))) {
            boolean skip = true;
            // changing page
            if (cmd.action == R.id.novel_cmd_page_changed) {
                stopAutoScroll(cmd.consumed);
                clearSearch();
                if (cmd.consumed) {
                    stopTts();
                    saveReadPosition();
                }
            } else if (cmd.action == R.id.novel_cmd_update_clock || cmd.action == R.id.novel_cmd_update_battery) {
                skip = false;
            }
            if (skip) {
                return;
            }
        }

        if (cmd.action == R.id.nav_menu_auto_scroll) {
            // Auto scroll can start only after content is loaded. Before that, the request is
            // turned into a stop so no scroll state is left pending.
            if (contentLoaded) {
                startAutoScroll(true);
            } else {
                stopAutoScroll(true);
            }
        } else if (cmd.action == R.id.nav_menu_stop_auto_scroll) {
            stopAutoScroll(true);
        } else if (cmd.action == R.id.nav_menu_refresh) {
            // A refresh is refused with a snackbar when the plugin no longer supports the site, so
            // no load is started.
            if (!PluginsHelper.getInstance(getContext()).isSupported(site)) {
                UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_web_novel_snack_bar_msg_no_more_support));
                return;
            }
            reloadContent();
        } else if (cmd.action == R.id.nav_menu_open_in_browser) {
            if (!TextUtils.isEmpty(chapter.url)) {
                String url = PluginsHelper.getInstance(getContext()).getRealContentUrl(site, chapter.url);
                if (!ToolUtils.openUrl(getContext(), url)) {
                    UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
                }
            }
        } else if (cmd.action == R.id.nav_menu_add_bookmark) {
            // For a bookmark, the position is captured as scroll offset, content height, content
            // length and percent. The name gets a page prefix beyond page 1, so page 3 of "Name"
            // becomes "3/Name". onCreate later reads that prefix with its "(\d+)/" regex, and
            // onBookmarkResult reads it with parseLeadingNumber.
            if (contentLoaded && !TextUtils.isEmpty(chapter.url)) {
                int scrollY = getWebScrollY();
                int contentHeight = getWebContentHeight();
                int contentLen = getContentLength();
                int percent = getScrollPercent();
                String chapterName = chapter.chapterPage <= 1 ? chapter.name : chapter.chapterPage + "/" + chapter.name;

                Bundle args = new Bundle();
                args.putInt("BUNDLE_CHAPTER_POS", chapterPos);
                args.putInt("BUNDLE_PERCENT", percent);
                args.putInt("BUNDLE_SCROLLY", scrollY);
                args.putInt("BUNDLE_CONTENT_HEIGHT", contentHeight);
                args.putInt("BUNDLE_CONTENT_LENGTH", contentLen);
                args.putString("BUNDLE_CHAPTER_NAME", chapterName);
                args.putString("BUNDLE_CHAPTER_URL", listener.getChapterUrl(chapter.url));

                getViewModel().showBookmarkDialog(chapterName, percent, args);
            }
        } else {
            super.onNovelBusCmd(cmd);
        }
    }

    @Override
    protected void onReloadContent() {
        // A reload starts the extraction delay over at 1500 ms. When online with the extract path,
        // the hidden page is reloaded from the network with a cleared cache and session cookies.
        // Otherwise the visible WebView's cache is cleared and the view model reloads, with true
        // in the fifth argument where other loads pass false.
        extractDelayMs = 1500;
        if (usingHtmlExtract && chapter.url != null && ToolUtils.isOnline(getContext())) {
            getBinding().webViewFake.clearCache(true);
            CookieHelper.clearSessionCookies();
            loadCurrentUrl();
        } else {
            getBinding().webView.clearCache(true);
            getViewModel().loadChapterAsync(chapter.name, chapter.url, chapter.chapterPage, chapter.isGroup, true, restorePosition);
        }
    }

    @Override
    protected WebNovelFragVM createViewModel() {
        return new WebNovelFragVM(requireActivity().getApplication(), MyDatabase.getInstance(getContext()), PrefsHelper.getInstance(getContext()), PluginsHelper.getInstance(getContext()), requireArguments());
    }

    @Override
    protected void onContentShown() {
        super.onContentShown();

        // The loaded event is posted only from the fragment the user can see, so neighbouring
        // preloaded fragments do not announce themselves.
        if (getUserVisibleHint()) {
            BusHelper.getInstance().post(new NovelContentLoadedEvent(chapterPos));
        }

        // reset the chapter page index if site has pages
        int pageIdx = -1;
        // pageIdx stays -1 unless the site pages its content. For real pages, the plugin reads the
        // index from the loaded URL. For fake pages, the "weakpage" query value is used, so
        // "...?weakpage=2" yields 2. The listener learns the index only when this fragment is
        // visible.
        NovelContentDataResult lc = getViewModel().getContent();
        if (lc != null) {
            if (PluginsHelper.getInstance(getContext()).contentHasPages(site, lc.lcr.data.url)) {
                pageIdx = PluginsHelper.getInstance(getContext()).getContentURLPageIdx(site, lc.lcr.data.url);
                chapter.chapterPage = pageIdx;
            } else if (PluginsHelper.getInstance(getContext()).contentHasFakePages(site)) {
                if (lc.lcr.data.url != null) {
                    Uri uri = Uri.parse(lc.lcr.data.url);
                    String p = uri.getQueryParameter("weakpage");
                    if (p != null) {
                        pageIdx = ToolUtils.parseIntOrDefault(p);
                        chapter.chapterPage = pageIdx;
                    }
                }
            }
            // update title
            updateTitle(listener.getChapters());

            if (getUserVisibleHint()) {
                listener.onChapterPageChanged(pageIdx);
            }
        }
    }

    private void updateTitle(List chapters) {
        // A page below 0 is shown as page 1, and page 1 gets no prefix. With chapterPos 4 in a
        // list of 20, page 3 and name "X", the title is "5/20 - 3/X". Without a list, it is "3/X".
        int pg = chapter.chapterPage < 0 ? 1 : chapter.chapterPage;
        if (chapters != null) {
            setChapterTitle((chapterPos + 1) + "/" + chapters.size() + " - " + (pg == 1 ? "" : pg + "/") + chapter.name, false);
        } else {
            setChapterTitle((pg == 1 ? "" : pg + "/") + chapter.name, false);
        }
    }

    @Override
    protected void saveReadLog(int scrollY, int contentHeight, int contentLen) {

        // save current read position
        if (!chapter.isGroup && chapter.url != null) {
            ReadLog rl = getViewModel().getContent().rl;
            // keep is true when the loaded content has no read log yet, in which case a new log is
            // inserted and cached on the content. A top-of-page position is not saved when the
            // site has neither real nor fake pages, or when the listener places the URL at index 1
            // or below.
            boolean keep = rl == null;
            String url;
            if (keep) {
                url = chapter.url;
                if (scrollY == 0 && (!PluginsHelper.getInstance(getContext()).contentHasPages(site, url) && !PluginsHelper.getInstance(getContext()).contentHasFakePages(site) ||
                        listener.indexOfChapter(url) <= 1)) {
                    return;
                }
                rl = new ReadLog();
                rl.url = novelUrl;
                rl.chapterUrl = chapter.url;
                rl.scrolly = scrollY;
                rl.contentHeight = contentHeight;
                rl.contentLen = contentLen;
                saveReadLogAsync(getContext(), false, novelUrl, chapter.url, scrollY, contentHeight, contentLen);
                getViewModel().getContent().rl = rl;
            } else {
                // An existing log is rewritten only when scroll offset, height or length changed,
                // except on fake-page sites, which save on every call. For example, a log at
                // 1200/5000/800 saved again at 1200/5000/800 is skipped on other sites. The cached
                // ReadLog is updated in place before the asynchronous upsert.
                url = rl.chapterUrl;
                if (rl.scrolly == scrollY && rl.contentHeight == contentHeight && rl.contentLen == contentLen && !PluginsHelper.getInstance(getContext()).contentHasFakePages(site)) {
                    return;
                }
                rl.scrolly = scrollY;
                rl.contentHeight = contentHeight;
                rl.contentLen = contentLen;
                saveReadLogAsync(getContext(), true, rl.url, rl.chapterUrl, scrollY, contentHeight, contentLen);
            }

            AppLogger.logVerboseRelease(TAG4, "%s - %s/%s - Keep: %s, scrollY: %s, contentHeight: %s, contentLen: %s", novelName, chapter.name, url, keep, scrollY, contentHeight, contentLen);
        }
    }

    @Override
    protected void onWeakappLinkClicked(WebView view, String url, boolean isLink) {

        if (isLink) {
            int pos = url.indexOf("#weakapp");
            if (pos < 0) {
                return;
            }
            url = url.substring(0, pos);
        }

        Uri uri = Uri.parse(url);
        String last = uri.getLastPathSegment();
        int pageIdx;
        // A last segment of "weakpage" plus a number names a fake page directly. Any other URL is
        // located through listener.indexOfChapter.
        if (last.startsWith("weakpage")) {
            pageIdx = Integer.parseInt(last.replace("weakpage", ""));
        } else {
            pageIdx = listener.indexOfChapter(url);
        }

        Chapter c = chapter;

        // target describes the new page only so needsReload can tell whether a cached copy exists.
        Chapter target = new Chapter();
        target.c_url = c.c_url;
        target.r_url = c.r_url;
        target.url = listener.getPageUrl(c.url, pageIdx);
        target.chapterPage = pageIdx;

        // needsReload(target) tells whether a cached copy of the target page exists. The
        // auto-scroll state is read before stopAutoScroll changes it, so scrolling can be re-armed
        // after the load.
        boolean reload = needsReload(target);
        boolean autoScroll = isAutoScrolling();

        stopAutoScroll(false);

        clearSearch();

        // When the page is not cached and the site is no longer supported, navigation is
        // abandoned. The snackbar is shown only when neither speech nor auto scroll is running,
        // and both are stopped.
        if (reload && !PluginsHelper.getInstance(getContext()).isSupported(site)) {
            if (!isTtsActive() && !autoScroll) {
                UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_web_novel_snack_bar_msg_no_more_support));
            }

            if (isTtsActive() && PrefsHelper.getInstance(getContext()).isTtsDebug()) {
                AppLogger.logDebugRelease(TAG4, "stop tts due to site not support.");
            }

            stopTts();
            stopAutoScroll(true);
            return;
        }

        // reset the chapter page to go to
        if (this.listener != null) {
            this.listener.onChapterPageChanged(pageIdx);
            updateTitle(this.listener.getChapters());
        }

        if (NovelApp.isTtsRunning()) {
            saveReadPosition();
        }

        hideWebView();
        showLoading();
        getBinding().textChapterScrollyPercent.setText("");
        // Whether content existed is read before it is cleared on the next line. The value decides
        // whether the hidden WebView's cache is cleared on the extract path.
        boolean clearCache = getViewModel().hasContent();
        getViewModel().setContent(null);

        if (autoScroll) {
            markAutoScrollPending();
        }

        // The chapter is rewritten only after all early returns, so an abandoned navigation leaves
        // url and chapterPage unchanged. An uncached page loads in the hidden WebView when online
        // with the extract path. Otherwise the view model loads it, from cache where it exists.
        chapter.chapterPage = pageIdx;
        chapter.url = listener.getPageUrl(this.chapter.url, pageIdx);
        if (usingHtmlExtract && ToolUtils.isOnline(getContext()) && reload) {
            if (getBinding() != null) {
                getBinding().webViewFake.clearCache(clearCache);
            }
            loadCurrentUrl();
        } else {
            getBinding().webView.clearCache(true);
            getViewModel().loadChapterAsync(chapter.name, chapter.url, chapter.chapterPage, chapter.isGroup, false, restorePosition);
        }
    }

    @Override
    protected void loadChapter() {
        // When online on the extract path with no cached copy, only the read log is requested from
        // the view model at this point. In every other case the chapter itself is loaded.
        if (ToolUtils.isOnline(getContext()) && usingHtmlExtract && chapter.url != null && needsReload(chapter)) {
            getViewModel().loadReadLogAsync(chapter.url);
        } else {
            getViewModel().loadChapterAsync(chapter.name, chapter.url, chapter.chapterPage, chapter.isGroup, false, restorePosition);
        }
    }

    @Override
    protected boolean handleEncodingChanged() {
        // A changed encoding on page 2 or later sends the chapter back to its page-less URL at
        // page 1. The return value reports whether that happened.
        boolean usePages = chapter.chapterPage > 1;
        if (usePages) {
            // change the url to contain no page no.
            chapter.url = listener.getChapterUrl(chapter.url);
            chapter.chapterPage = 1;
        }
        return usePages;
    }

    @Override
    protected boolean isSameContent(int chapterPos) {
        return this.chapterPos > chapterPos;
    }

    @Override
    protected boolean hasReadLog() {
        return currentReadLog() != null;
    }

    @Override
    protected boolean needsReload() {
        return listener != null && listener.hasNext();
    }

    @Override
    protected void onBookmarkRestored() {
        bookmark = null;
    }

    @Override
    protected void showVerifyPage() {
        // getChapterName(true) returns the real content URL rather than a name, and that URL is
        // what WebContentActivity is opened with for verification.
        String cname = getChapterName(true);
        startActivity(WebContentActivity.newIntent(getContext(), site, cname));
    }

    @Override
    protected Bookmark getBookmark() {
        return bookmark;
    }

    @Override
    protected WebNovelFragVM getViewModel() {
        // Every call pushes the listener's current chapter list into the view model. It
        // dereferences listener, so it must only be called between onAttach and onDetach.
        WebNovelFragVM vm = super.getViewModel();
        List chapters = listener.getChapters();
        vm.setChapters(chapters);
        return vm;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnWebNovelListener. Any other host makes attachment fail with a
        // RuntimeException.
        if (context instanceof OnWebNovelListener) {
            listener = (OnWebNovelListener) context;
        } else {
            throw new RuntimeException("Activity is not instance of OnChaptersListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        site = args.getString("tw.mivetra.easyreader.args.EXTRA_SITE");
        novelName = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        novelUrl = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");

        // ourl keeps the URL as passed in, before any page rewriting. c_url and r_url come from
        // the plugin before updateUrls.
        chapter = JsonUtils.getChapter(args.getString("tw.mivetra.easyreader.args.EXTRA_CHAPTER"));
        chapter.ourl = chapter.url;
        chapter.c_url = PluginsHelper.getInstance(getContext()).getContentUrl(site, chapter.url);
        chapter.r_url = PluginsHelper.getInstance(getContext()).getRealContentUrl(site, chapter.url);
        chapter.updateUrls();

        chapterPos = args.getInt("tw.mivetra.easyreader.args.EXTRA_CHAPTER_POS");

        String json = args.getString("tw.mivetra.easyreader.args.EXTRA_BOOKMARK");
        // Opening from a bookmark disables the read-log restore and may move the chapter to the
        // bookmark's page. On fake-page sites, the page comes from the bookmark URL's "weakpage"
        // query or from a "N/" name prefix, so "3/Title" gives 3. When the site supports fake
        // pages but does not currently have them, such a bookmark is dropped. Real-page sites read
        // the name prefix only.
        if (json != null) {
            restorePosition = false;
            bookmark = Bookmark.get(json);
            // reset the chapter page to read
            if (PluginsHelper.getInstance(getContext()).contentSupportFakePages(site)) {
                if (bookmark.chapterUrl.contains("weakpage=")) {
                    if (PluginsHelper.getInstance(getContext()).contentHasFakePages(site)) {
                        Uri uri = Uri.parse(bookmark.chapterUrl);
                        chapter.chapterPage = ToolUtils.parseIntOrDefault(uri.getQueryParameter("weakpage"));
                        chapter.url = listener.getChapterUrl(bookmark.chapterUrl);
                    } else {
                        bookmark = null;
                    }
                } else {
                    Pattern p = Pattern.compile("(\\d+)/[^\\/]+");
                    Matcher m = p.matcher(bookmark.chapterName);
                    if (m.find()) {
                        if (PluginsHelper.getInstance(getContext()).contentHasFakePages(site)) {
                            chapter.chapterPage = Integer.parseInt(m.group(1));
                            chapter.url = listener.getChapterUrl(bookmark.chapterUrl);
                        } else {
                            bookmark = null;
                        }
                    }
                }
            } else if (PluginsHelper.getInstance(getContext()).contentHasPages(site, bookmark.chapterUrl)) {
                Pattern p = Pattern.compile("(\\d+)/[^\\/]+");
                Matcher m = p.matcher(bookmark.chapterName);
                if (m.find()) {
                    chapter.chapterPage = Integer.parseInt(m.group(1));
                    chapter.url = listener.getChapterUrl(bookmark.chapterUrl);
                }
            }
        }

        // Decided last, after the chapter is prepared. It is read by loadChapter, reloads,
        // navigation and the lifecycle callbacks.
        usingHtmlExtract = PluginsHelper.getInstance(getContext()).usingHtmlExtract(site);
    }

    @Override
    public void onDestroyView() {
        getBinding().webViewFake.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hidden WebView is paused and its timeout cancelled only on the extract path, since
        // only that path loads it. Bus registration is paired with onResume, so commands reach
        // only a resumed fragment.
        if (usingHtmlExtract) {
            getBinding().webViewFake.onPause();
            getBinding().webViewFake.removeCallbacks(loadTimeoutRunnable);
        }
        BusHelper.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (usingHtmlExtract) {
            getBinding().webViewFake.onResume();
        }
        BusHelper.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hidden WebView gets the page clients and a bridge object named "ExtractHtml".
        // runExtractScript calls that bridge by name, so the two names must match.
        setupWebView(getBinding().webViewFake, true);

        getBinding().webViewFake.setWebViewClient(webViewClient);
        getBinding().webViewFake.setWebChromeClient(webChromeClient);
        getBinding().webViewFake.addJavascriptInterface(new MyJavaScriptInterface(), "ExtractHtml");

        List chapters = listener.getChapters();
        updateTitle(chapters);
    }

    @Override
    protected String getNovelName(boolean withPage) {
        // The page is added as a suffix only when asked for, on real-page sites and beyond page 1,
        // so page 3 of "X" gives "X/3". That is the reverse order of the "3/X" title prefix.
        if (chapter != null) {
            if (withPage) {
                if (PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url)) {
                    if (chapter.chapterPage > 1) {
                        return chapter.name + "/" + chapter.chapterPage;
                    } else {
                        return chapter.name;
                    }
                } else {
                    return chapter.name;
                }
            } else {
                return chapter.name;
            }
        }
        return "";
    }

    @Override
    protected String getChapterName(boolean isReal) {
        if (chapter == null) {
            return null;
        }

        // Despite its name, every branch returns a URL. The real form is the plugin's page URL on
        // real-page sites, and otherwise the real content URL of the current URL, or of ourl on
        // fake-page sites. The other form is the current URL on paged or fake-paged sites and ourl
        // elsewhere.
        if (isReal) {
            if (PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url)) {
                return PluginsHelper.getInstance(getContext()).getContentURLFromPageIdx(site, chapter.url, chapter.chapterPage);
            } else {
                String url = chapter.url;
                url = PluginsHelper.getInstance(getContext()).contentHasFakePages(site) ? chapter.ourl : url;
                return PluginsHelper.getInstance(getContext()).getRealContentUrl(site, url);
            }
        } else {
            if (PluginsHelper.getInstance(getContext()).contentHasFakePages(site) || PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url)) {
                return chapter.url;
            } else {
                return chapter.ourl;
            }
        }

    }

    @Override
    protected int getBookmarkContentHeight() {
        // The three bookmark getters return 0 when the content is an error or has no read log.
        ReadLog rl = currentReadLog();
        return rl != null ? rl.contentHeight : 0;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // The view model feeds content results, bookmark dialog requests, bookmark counts and
        // selected chapter URLs through LiveData tied to the view lifecycle, so none of them fire
        // after the view is destroyed.
        getViewModel().getResultData().observe(getViewLifecycleOwner(), result -> {
            onContentLoaded(result);
        });

        getViewModel().getBookmarkEvent().observe(getViewLifecycleOwner(), extra -> {
            showBookmarkEditDialog(extra);
        });

        getViewModel().getOffsets().observe(getViewLifecycleOwner(), count -> {
            onHasBookmarkChanged(count);
        });

        getViewModel().getChapterUrlEvent().observe(getViewLifecycleOwner(), url -> {
            onChapterUrlSelected(url);
        });
    }

    @Override
    protected int getBookmarkContentLen() {
        ReadLog rl = currentReadLog();
        return rl != null ? rl.contentLen : 0;
    }

    @Override
    protected int getBookmarkScrollY() {
        ReadLog rl = currentReadLog();
        return rl != null ? rl.scrolly : 0;
    }

    private void saveReadLogAsync(Context appContext, boolean exist, String novelUrl, String chapterUrl, int scrollY, int contentHeight, int contentLen) {
        // getContext() is null once the fragment is detached, and then nothing is saved. Otherwise
        // the database write runs on NovelApp's executor, off the calling thread.
        if (appContext == null) {
            return;
        }
        NovelApp.getExecutor().execute(() -> {
            saveReadLog(appContext, exist, novelUrl, chapterUrl, scrollY, contentHeight, contentLen);
        });
    }

    private ReadLog currentReadLog() {
        if (isContentError()) {
            return null;
        }
        return getViewModel().getContent().rl;
    }

    private void onVerifyClick(View view) {
        onVerifyRequested();
    }

    private void showBookmarkEditDialog(Bundle extra) {
        BookmarkEditDialog f = BookmarkEditDialog.newInstance(extra);
        f.show(getChildFragmentManager(), null);
    }

    private void onHasBookmarkChanged(Integer count) {
        // A null or zero count hides the bookmark icon, and any positive count shows it.
        boolean visible = count != null && count > 0;
        showBookmarkIcon(visible);
    }

    private void onBookmarkResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            // On paged sites, the bookmark's page comes from the leading number of its name. When
            // that differs from the current page, the bookmark is stored, position restore is
            // disabled, and navigation to that page begins. Its scroll position is applied after
            // that page loads.
            Bookmark b = Bookmark.get(data.getStringExtra("tw.mivetra.easyreader.args.EXTRA_BOOKMARK"));

            if (PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url) || PluginsHelper.getInstance(getContext()).contentHasFakePages(site)) {
                int chapterPage = ToolUtils.parseLeadingNumber(b.chapterName);
                if (chapterPage != chapter.chapterPage) {
                    // go to bookmark's chapter
                    restorePosition = false;

                    bookmark = b;
                    String url = listener.getPageUrl(b.chapterUrl, chapterPage);
                    onWeakappLinkClicked(getBinding().webView, url, false);
                    return;
                }
            }

            // On the same page, the saved offset, height and length are handed to
            // restoreScrollPosition together with the current maximum scroll and content height,
            // so it can rescale the offset when the layout has changed.
            int contentLen = b.contentLen;
            int scrollPos = b.scrolly;
            int contentHeight = b.contentHeight;
            AppLogger.logVerboseRelease(TAG4, "%s (%s) select bookmark Pos: %s, ContentHeight: %s, Contentlen: %s", getNovelName(true), getChapterName(false), scrollPos, contentHeight, contentLen);
            restoreScrollPosition(getMaxScrollY(), getWebContentHeight(), scrollPos, contentHeight, contentLen);
        }
    }

    private boolean handleExtractMessage(Message message) {
        if (isDestroyed()) {
            return false;
        }

        // Message 1 comes from onLoadTimeout and just stops the hidden load. Its partial page
        // still finishes through onPageFinished.
        if (message.what == 1) {
            if (getBinding() != null) {
                getBinding().webViewFake.stopLoading();
            }
            return true;
        }

        if (message.what == 2) {
            String html = (String) message.obj;
            // HTML that the plugin rejects is retried later, so pages that fill their body slowly
            // can complete. After the retry ladder runs out, the last HTML is accepted as it is,
            // and the delay is reset for the next page.
            if (!PluginsHelper.getInstance(getContext()).checkValidExtractHtml(site, html) && extractDelayMs + 500 <= 2500) {
                // to wait for a valid extracted html.
                scheduleExtract(extractDelayMs + 500);
                return true;
            }
            extractDelayMs = 1500;
            this.extractedHtml = (String) message.obj;

            getViewModel().loadFromHtmlAsync(chapter.name, chapter.url, chapter.chapterPage, extractedHtml, restorePosition);
            return true;
        }

        return true;
    }

    private void runExtractScript() {
        if (getBinding() == null) {
            return;
        }
        // The body's inner HTML is wrapped in an html element and passed to the ExtractHtml
        // bridge. The result arrives as handler message 2, which is why no evaluation callback is
        // given.
        getBinding().webViewFake.evaluateJavascript("ExtractHtml.extract('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');", null);
    }

    private void onLoadTimeout() {
        // A timeout acts only when the page is still below 100 percent, so a load that just
        // completed is not stopped.
        if (!isDestroyed() && getBinding() != null && getBinding().webViewFake.getProgress() < 100) {
            extractHandler.sendEmptyMessage(1);
        }
    }

    private void onContentLoaded(WebContentDataResult result) {
        if (result == null) {
            return;
        }

        // The loaded URL becomes the chapter's URL, and the listener's index for it becomes the
        // page.
        if (result.lcr.data.url != null) {
            chapter.url = result.lcr.data.url;
            chapter.chapterPage = listener.indexOfChapter(result.lcr.data.url);
        }

        // The view model keeps a failed load out of its content; the page still shows the failure
        // (its message, or the verify link), unless valid content is kept below.
        result.loadContent |= result.lcr.hasErr();

        // When a snackbar is due and the page already shows valid content, that content is kept
        // and the failure appears only as a snackbar. A verify request gets a button that opens
        // verification. Loading is switched off and the existing web view is shown again.
        if (result.showSnackMsg) {
            NovelContentDataResult lc = getViewModel().getContent();

            if (lc != null && !lc.lcr.hasErr()) {
                result.loadContent = false;

                if (getUserVisibleHint()) {
                    if (result.showSnackMsgBtn) {
                        UiUtils.showSnackbarWithAction(getView(), result.snackMsg, getString(R.string.btn_verify), view -> {
                            onVerifyClick(view);
                        });

                    } else {
                        UiUtils.showSnackbarWithFlag(getView(), result.snackMsg, true);
                    }
                }
                getViewModel().setLoading(false);

                showWebView();
            }
        }

        super.onContentLoaded(result);

        // After a successful load, old cache copies of the chapter are removed in the background.
        // When this load created a new cached file, a Chapter carrying ourl and that file is
        // posted on the bus so other screens can update their cache state.
        if (!result.lcr.hasErr() && result.loadContent) {
            restorePosition = false;

            if (result.chapterurl != null) {

                // clear other content file.
                NovelApp.runInBackground(new ClearUnusedCacheFilesRunnable(requireContext(), result.dlDir, result.tmpDir, site, result.chapterurl, result.hasChapterPage, result.fo));

                if (result.updateCached && listener != null) {
                    if (chapter.url != null) {
                        Chapter c = new Chapter();
                        c.url = chapter.ourl;
                        c.foFile[0] = result.fo;
                        BusHelper.getInstance().post(c);
                    }
                }
            }
        }
    }

    private void onChapterUrlSelected(String url) {

        if (url != null) {
            // The "#weakapp" suffix is cut off, and the page is taken from a "weakpage" segment or
            // from the listener's index, as in onWeakappLinkClicked. A null URL skips this step
            // and reloads the current chapter as it stands.
            if (url.contains("#weakapp")) {
                int pos = url.indexOf("#weakapp");
                if (pos < 0) {
                    return;
                }
                url = url.substring(0, pos);
            }

            int page;
            Uri uri = Uri.parse(url);
            String last = uri.getLastPathSegment();
            if (last.startsWith("weakpage")) {
                page = Integer.parseInt(last.replace("weakpage", ""));
            } else {
                page = listener.indexOfChapter(url);
            }

            chapter.chapterPage = page;
            chapter.url = listener.getPageUrl(chapter.url, chapter.chapterPage);
        }

        loadCurrentUrl();
    }

    private static void applyTtsConversion(Context context, WebContentDataResult result) {
        // Error content and content with data version 2 are left untouched. Anything else is
        // rewritten into the plugin's form for speech.
        if (result.lcr.hasErr()) return;
        if (result.lcr.data.version == 2) return;
        result.lcr.data.content = PluginsHelper.getInstance(context).convertToTTSBody(result.lcr.data.url, result.lcr.data.content);
    }

    private void loadCurrentUrl() {

        if (getBinding() == null) {
            return;
        }

        String url = null;
        // Real-page sites load the plugin's URL for the current page index, and others load the
        // real content URL.
        if (PluginsHelper.getInstance(getContext()).contentHasPages(site, chapter.url)) {
            url = PluginsHelper.getInstance(getContext()).getContentURLFromPageIdx(site, chapter.url, chapter.chapterPage);
        } else {
            url = PluginsHelper.getInstance(getContext()).getRealContentUrl(site, chapter.url);
        }

        // The site's stored cookies are set for the target URL before loading, since setupWebView
        // clears session cookies.
        if (!TextUtils.isEmpty(site)) {
            CookieHelper.setCookies(url, PluginsHelper.getInstance(getContext()).getCookies(site));
        }

        hideWebView();
        showLoading();
        // The hidden view stays INVISIBLE while it loads, and onPageFinished sets it GONE.
        // stopLoading cancels any earlier load before the new one starts.
        getBinding().webViewFake.setVisibility(View.INVISIBLE);
        getBinding().webViewFake.stopLoading();
        getBinding().webViewFake.loadUrl(url);
    }

    private void scheduleExtract(int delay) {
        if (getBinding() == null) {
            return;
        }
        // The delay is recorded so that a later retry can build on it. The earlier pending
        // runnable is removed so that only one extraction runs.
        extractDelayMs = delay;
        getBinding().webViewFake.removeCallbacks(extractRunnable);
        getBinding().webViewFake.postDelayed(extractRunnable, delay);
    }

    @Override
    protected boolean isStopOnNextChapter() {
        return chapter != null && chapter.isGroup;
    }


    /**
     * Builds content from HTML that was already scraped, and does not fetch from the network. The
     * pipeline matches loadChapterContent, except that the plugin parses the given HTML and any
     * read log only changes fake-page positions. It returns a result with either content or error
     * placeholders.
     */
    public static WebContentDataResult loadContentFromHtml(Context appContext, String site, String novelName, String novelUrl, String novelTitle, String url, int chapterPage, String html, boolean useReadLog) {
        String cUrl = url;
        WebContentDataResult result = new WebContentDataResult();
        PrefsHelper pa = PrefsHelper.getInstance(appContext);

        boolean hasPages = PluginsHelper.getInstance(appContext).contentHasPages(site, url);
        boolean hasFakePages = PluginsHelper.getInstance(appContext).contentHasFakePages(site);

        String pageUrl = cUrl;
        if (hasPages) {
            cUrl = PluginsHelper.getInstance(appContext).getContentURLFromPageIdx(site, url, chapterPage);
            pageUrl = PluginsHelper.getInstance(appContext).getContentURLWithoutPageIdx(site, url);
        } else if (hasFakePages) {
            Uri uri = Uri.parse(url);
            String weakPage = uri.getQueryParameter("weakpage");
            if (weakPage != null) {
                chapterPage = Integer.parseInt(weakPage);
                pageUrl = url.replaceAll("\\??&?weakpage=\\d+", "");
            }
        }

        Chapter bc = new Chapter();
        bc.url = pageUrl;
        bc.c_url = PluginsHelper.getInstance(appContext).getContentUrl(site, bc.url);
        bc.r_url = PluginsHelper.getInstance(appContext).getRealContentUrl(site, bc.url);
        bc.updateUrls();
        String c_url = bc.c_url;
        String r_url = bc.r_url;
        // With useReadLog on a fake-page site, the logged chapter URL replaces cUrl, and its
        // "weakpage" query replaces the page, so the reader reopens where it stopped.
        loadReadLog(appContext, site, novelUrl, cUrl, useReadLog, result);
        if (useReadLog && result.rl != null) {
            if (hasFakePages) {
                cUrl = result.rl.chapterUrl;
                Uri uri = Uri.parse(cUrl);
                String p = uri.getQueryParameter("weakpage");
                if (p != null) {
                    chapterPage = Integer.parseInt(p);
                }
            }
        }

        String dir = pa.getDownloadFolder();
        String chapterPath = null;
        FileObj existing = null;
        String dlDir = null;
        String tmpDir = null;
        boolean fileExist = false;
        boolean stampUpdate = false;

        FileObj fo = null;
        FileObj pf = null;
        boolean cacheToDownload = PrefsHelper.getInstance(appContext).isCacheNovels();

        // With novel caching on, the chapter and contents folders are created. Otherwise their
        // paths are only computed. A null at any step becomes a folder-creation error.
        chapterPath = IOUtils.ensureChapterPath(appContext, dir, site, novelName, novelUrl, cacheToDownload);
        if (chapterPath == null) {
            result.lcr.err = true;
            result.lcr.errmsg = appContext.getString(R.string.msg_fail_to_create_folder);
        } else {
            if (cacheToDownload) {
                tmpDir = IOUtils.ensureContentsPath(appContext, chapterPath, false, true);
                dlDir = IOUtils.ensureContentsPath(appContext, chapterPath, true, true);
            } else {
                tmpDir = IOUtils.getContentsPath(chapterPath, false);
                dlDir = IOUtils.getContentsPath(chapterPath, true);
            }

            if (tmpDir == null || dlDir == null) {
                result.lcr.err = true;
                result.lcr.errmsg = appContext.getString(R.string.msg_fail_to_create_folder);
            } else {

                // fetch content

                String c_key = c_url == null ? IOUtils.toCacheKey(pageUrl, true, false) : IOUtils.toCacheKey(c_url, true, false);
                // A copy already held outside the temp folder keeps the new file in the download
                // folder. Any other case writes to the temp folder, under the key from c_url, or
                // from pageUrl when c_url is null.
                existing = findContentFile(appContext, dlDir, tmpDir, url, c_url, r_url);
                if (existing != null && !existing.getParent().equals(tmpDir)) {
                    fo = new FileObj(appContext, new File(dlDir, c_key));
                } else {
                    fo = new FileObj(appContext, new File(tmpDir, c_key));
                }

                // Real-page chapters are stored as a folder with one file per page number. A plain
                // file with the chapter's key, a "_" sibling, and a folder standing where the page
                // file belongs are all removed first.
                if (hasPages) {
                    if (fo.exists() && fo.isFile()) {
                        fo.delete();
                    }
                    pf = new FileObj(appContext, new File(fo.getFile(), Integer.toString(chapterPage)));
                    FileObj sibling = new FileObj(appContext, new File(fo.getAbsolutePath() + "_"));
                    if (sibling.exists()) {
                        sibling.deleteFileOrDirectory();
                    }
                    if (pf.exists() && pf.isDirectory()) {
                        pf.deleteFileOrDirectory();
                    }
                }

                // fileExist is read before the plugin writes, so the result can report a newly
                // cached file. Images are cached only for files in the download folder. Fake-page
                // sites fetch the whole chapter by pageUrl and split it afterwards.
                fileExist = fo.exists();
                boolean download = fo.getParent().equals(dlDir);
                boolean cached = download ? pa.isCacheImgs() : false;
                url = hasFakePages ? pageUrl : cUrl;
                // stampUpdate records whether a copy of this page existed before the fetch. On
                // error it becomes showSnackMsg, so an existing page is kept and the failure is
                // shown only as a snackbar.
                stampUpdate = hasPages ? pf.exists() : fo.exists();

                String json = PluginsHelper.getInstance(appContext).getContentFromHtml(site, novelUrl, url, html, fo.getAbsolutePath(), cached, download);
                if (json != null) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(LoadContentResult.class, new TypeAdapterLoadContentResult());
                    Gson gson = builder.create();

                    // The plugin's JSON becomes the result. Forbidden content is turned into an
                    // error, and a successful first write to the download cache sets updateCached.
                    result.lcr = gson.fromJson(json, LoadContentResult.class);

                    // more checking
                    if (result.lcr.forbidden) {
                        result.lcr.err = true;
                        result.lcr.errmsg = appContext.getString(R.string.msg_forbidden);
                    } else if (!result.lcr.hasErr() && !fileExist && cacheToDownload) {
                        result.updateCached = true;
                    }
                } else {
                    result.lcr.err = true;
                    result.lcr.errmsg = appContext.getString(R.string.msg_unexpected_error_content);
                }
            }
        }

        // Every error result gets an empty data object carrying the requested URL, so later code
        // can fill in the placeholder text.
        if (result.lcr.hasErr()) {
            result.lcr.data = new ContentCacheData();
            result.lcr.data.url = cUrl;
            result.showSnackMsg = stampUpdate;
        }

        // The placeholder is chosen in this order: unexpected, vip, verify, then plain error. The
        // verify branch adds the verify button and does not set err itself.
        if (result.lcr.unexpected) {
            result.snackMsg = appContext.getString(R.string.msg_unexpected_error_report_to_us);
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_unexpected_error_content) + "</div>";
            result.lcr.err = true;
        } else if (result.lcr.vip) {
            result.snackMsg = appContext.getString(R.string.msg_vip_chapters);
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_vip_chapters) + "</div>";
            result.lcr.err = true;
        } else if (result.lcr.verify) {
            result.showSnackMsgBtn = true;
            result.snackMsg = appContext.getString(R.string.msg_need_verify_content);
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_need_verify_content) + "</div>";
        } else if (result.lcr.err) {
            result.snackMsg = appContext.getString(R.string.msg_fail_to_load) + "\n" + result.lcr.errmsg;
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load) + "<br/>" + result.lcr.errmsg + "</div>";
        } else {
            result.fo = fo;
            result.dlDir = dlDir;
            result.tmpDir = tmpDir;
            result.hasChapterPage = hasPages;
            result.chapterurl = pageUrl;

            // When the plugin's JSON has no cachedata, the content is read back from the file it
            // wrote: the page file on real-page sites, and the chapter file otherwise. An
            // unreadable, empty or missing file becomes an error placeholder.
            if (result.lcr.cachedata == null) {
                FileObj source = hasPages ? pf : fo;

                if (source != null && source.exists()) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(source.getReader());
                        GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(ContentCacheData.class, new TypeAdapterContentCacheFile());
                        Gson gson = builder.create();
                        result.lcr.data = gson.fromJson(br, ContentCacheData.class);
                    } catch (Exception ex) {
                        result.lcr.err = true;
                        result.lcr.data = new ContentCacheData();
                        result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load) + "<br/>" + ex + "</div>";
                    } finally {
                        IOUtils.closeReader(br);
                    }
                    if (result.lcr.data == null) {
                        result.lcr.data = new ContentCacheData();
                        result.lcr.err = true;
                        result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load_no_data) + "</div>";
                    }
                } else {
                    result.lcr.err = true;
                    result.lcr.data = new ContentCacheData();
                    result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_unexpected_error_file_not_found) + "</div>";
                }
            } else {
                result.lcr.data = result.lcr.cachedata;
            }

            // split content of a chapter into pages
            if (!result.lcr.hasErr() && PluginsHelper.getInstance(appContext).contentHasFakePages(site)) {
                splitIntoPages(appContext, result.lcr.data, site, chapterPage);
            }
        }

        // An error drops the read log, so no saved position is applied to placeholder text. On
        // fake-page sites, the content URL is set back to cUrl, which still carries the page
        // query.
        if (result.lcr.hasErr()) {
            result.rl = null;
        } else {
            if (hasFakePages) {
                result.lcr.data.url = cUrl;
            }
        }

        applyTtsConversion(appContext, result);

        return result;
    }

    /**
     * Loads a chapter page from the cache or through the plugin's network fetch. A blank URL or
     * nocontentmsg returns a footerless page showing no_content_msg. toCacheStorage while online
     * forces a fresh fetch, and otherwise the chapter is fetched only when no cached copy exists.
     */
    public static WebContentDataResult loadChapterContent(Context appContext, String site, String novelName, String novelUrl, String no_content_msg, String url, int chapterPage, boolean nocontentmsg, boolean toCacheStorage, boolean useReadLog) {

        String cUrl = url;
        String c_url = null;
        String r_url = null;
        WebContentDataResult result = new WebContentDataResult();
        PrefsHelper pa = PrefsHelper.getInstance(appContext);

        boolean hasPages = PluginsHelper.getInstance(appContext).contentHasPages(site, url);
        boolean hasFakePages = PluginsHelper.getInstance(appContext).contentHasFakePages(site);

        String pageUrl = cUrl;
        if (cUrl == null || cUrl.trim().length() == 0 || nocontentmsg) {
            result.hideFooter = true;
            result.lcr.data = new ContentCacheData();
            result.lcr.data.content = "<div class='novel'><center>" + no_content_msg + "</center></div>";
            return result;
        }

        // Works out the page exactly as loadContentFromHtml does.
        if (hasPages) {
            cUrl = PluginsHelper.getInstance(appContext).getContentURLFromPageIdx(site, url, chapterPage);
            pageUrl = PluginsHelper.getInstance(appContext).getContentURLWithoutPageIdx(site, url);
        } else if (hasFakePages) {
            Uri uri = Uri.parse(url);
            String weakPage = uri.getQueryParameter("weakpage");
            if (weakPage != null) {
                chapterPage = Integer.parseInt(weakPage);
                pageUrl = url.replaceAll("\\??&?weakpage=\\d+", "");
            }
        }

        Chapter bc = new Chapter();
        bc.url = pageUrl;
        bc.c_url = PluginsHelper.getInstance(appContext).getContentUrl(site, bc.url);
        bc.r_url = PluginsHelper.getInstance(appContext).getRealContentUrl(site, bc.url);
        bc.updateUrls();
        c_url = bc.c_url;
        r_url = bc.r_url;
        // A read log found with useReadLog moves real-page sites to the logged URL and its page
        // index, and fake-page sites to the logged URL and its "weakpage" value.
        loadReadLog(appContext, site, novelUrl, cUrl, useReadLog, result);
        if (useReadLog && result.rl != null) {
            if (hasPages) {
                cUrl = result.rl.chapterUrl;
                chapterPage = PluginsHelper.getInstance(appContext).getContentURLPageIdx(site, cUrl);
            } else if (hasFakePages) {
                cUrl = result.rl.chapterUrl;
                Uri uri = Uri.parse(cUrl);
                String p = uri.getQueryParameter("weakpage");
                if (p != null) {
                    chapterPage = Integer.parseInt(p);
                }
            }
        }

        String dir = pa.getDownloadFolder();
        String chapterPath = null;
        FileObj existing = null;
        FileObj fo = null;
        FileObj pf = null;
        String dlDir = null;
        String tmpDir = null;
        boolean fileExist = false;
        boolean stampUpdate = false;
        boolean fc = false;
        boolean cacheToDownload = PrefsHelper.getInstance(appContext).isCacheNovels();

        chapterPath = IOUtils.ensureChapterPath(appContext, dir, site, novelName, novelUrl, cacheToDownload);
        if (chapterPath == null) {
            result.lcr.err = true;
            result.lcr.errmsg = appContext.getString(R.string.msg_fail_to_create_folder);
        } else {

            if (cacheToDownload) {
                tmpDir = IOUtils.ensureContentsPath(appContext, chapterPath, false, true);
                dlDir = IOUtils.ensureContentsPath(appContext, chapterPath, true, true);
            } else {
                tmpDir = IOUtils.getContentsPath(chapterPath, false);
                dlDir = IOUtils.getContentsPath(chapterPath, true);
            }

            if (tmpDir == null || dlDir == null) {
                result.lcr.err = true;
                result.lcr.errmsg = appContext.getString(R.string.msg_fail_to_create_folder);
            } else {

                // fetch content
                String c_key = c_url == null ? IOUtils.toCacheKey(pageUrl, true, false) : IOUtils.toCacheKey(c_url, true, false);
                existing = findContentFile(appContext, dlDir, tmpDir, pageUrl, c_url, r_url);
                // A forced fetch keeps an existing non-temp copy in the download folder and writes
                // everything else to the temp folder. Without a forced fetch, an existing copy is
                // reused wherever it is, and toCacheStorage is turned off for the rest of the
                // load.
                if (toCacheStorage && ToolUtils.isOnline(appContext)) {
                    if (existing != null && !existing.getParent().equals(tmpDir)) {
                        fo = new FileObj(appContext, new File(dlDir, c_key));
                    } else {
                        fo = new FileObj(appContext, new File(tmpDir, c_key));
                    }
                } else {
                    fo = existing == null ? new FileObj(appContext, new File(tmpDir, c_key)) : existing;
                    toCacheStorage = false;
                }

                if (hasPages) {
                    if (fo.exists() && fo.isFile()) {
                        fo.delete();
                    }
                    pf = new FileObj(appContext, new File(fo.getFile(), Integer.toString(chapterPage)));
                    FileObj sibling = new FileObj(appContext, new File(fo.getAbsolutePath() + "_"));
                    if (sibling.exists()) {
                        sibling.deleteFileOrDirectory();
                    }
                    if (pf.exists() && pf.isDirectory()) {
                        pf.deleteFileOrDirectory();
                    }
                }

                // fc decides whether to fetch. It is true for a forced online fetch. Otherwise it
                // is true only when the page file, on real-page sites, or the chapter file is
                // missing.
                if (toCacheStorage && ToolUtils.isOnline(appContext)) {
                    fc = true;
                } else {
                    fc = !(hasPages ? pf.exists() : fo.exists());
                }

                IOUtils.deleteHiddenCopies(appContext, fo.getFile(), tmpDir, dlDir);

                if (fc) {
                    if (ToolUtils.isOnline(appContext)) {
                        // stampUpdate is true only when a forced refresh overwrites an existing
                        // copy, so a failure then keeps the old page on screen.
                        stampUpdate = toCacheStorage && (hasPages ? pf.exists() : fo.exists());

                        // Unsupported sites and offline devices produce errors here, before the
                        // plugin is asked for anything.
                        if (!PluginsHelper.getInstance(appContext).isSupported(site)) {
                            result.lcr.err = true;
                            result.lcr.errmsg = appContext.getString(R.string.frag_web_novel_msg_no_more_support);
                        } else {

                            // delete cached font files
                            if (toCacheStorage) {
                                FileObj fontFile = new FileObj(appContext, new File(chapterPath, fo.getName() + ".woff"));
                                fontFile.delete();
                                fontFile = new FileObj(appContext, new File(chapterPath, "font.woff"));
                                fontFile.delete();
                            }

                            url = hasFakePages ? pageUrl : cUrl;
                            fileExist = fo.exists();
                            boolean download = fo.getParent().equals(dlDir);
                            boolean cached = download ? pa.isCacheImgs() : false;
                            String json = PluginsHelper.getInstance(appContext).getContent(site, novelUrl, url, fo.getAbsolutePath(), cached, download);
                            if (json != null) {
                                GsonBuilder builder = new GsonBuilder();
                                builder.registerTypeAdapter(LoadContentResult.class, new TypeAdapterLoadContentResult());
                                Gson gson = builder.create();

                                result.lcr = gson.fromJson(json, LoadContentResult.class);

                                // more checking
                                if (result.lcr.forbidden) {
                                    result.lcr.err = true;
                                    result.lcr.errmsg = appContext.getString(R.string.msg_forbidden);
                                } else if (!result.lcr.hasErr() && !fileExist && cacheToDownload) {
                                    result.updateCached = true;
                                }
                            } else {
                                result.lcr.err = true;
                                result.lcr.errmsg = appContext.getString(R.string.msg_unexpected_error_content);
                            }
                        }
                    } else {
                        result.lcr.err = true;
                        result.lcr.errmsg = appContext.getString(R.string.msg_no_avail_network);
                    }
                }
            }
        }

        if (result.lcr.hasErr()) {
            result.lcr.data = new ContentCacheData();
            result.lcr.data.url = cUrl;
            result.showSnackMsg = stampUpdate;
        }

        if (result.lcr.unexpected) {
            result.snackMsg = appContext.getString(R.string.msg_unexpected_error_report_to_us);
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_unexpected_error_content) + "</div>";
            result.lcr.err = true;
        } else if (result.lcr.vip) {
            result.snackMsg = appContext.getString(R.string.msg_vip_chapters);
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_vip_chapters) + "</div>";
            result.lcr.err = true;
        } else if (result.lcr.verify) {
            result.snackMsg = appContext.getString(R.string.msg_need_verify_content);
            result.showSnackMsgBtn = true;
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_need_verify_content) + "</div>";
        } else if (result.lcr.err) {
            result.snackMsg = appContext.getString(R.string.msg_fail_to_load) + "\n" + result.lcr.errmsg;
            result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load) + "<br/>" + result.lcr.errmsg + "</div>";
        } else {
            // ok content loaded
            result.fo = fo;
            result.dlDir = dlDir;
            result.tmpDir = tmpDir;
            result.hasChapterPage = hasPages;
            result.chapterurl = pageUrl;

            if (result.lcr.cachedata == null) {
                FileObj source = fo;
                String name = fo.getName();

                if (hasPages) {
                    name = fo.getName() + "/" + pf.getName();
                    source = pf;
                }
                if (source.exists()) {
                    AppLogger.logDebugRelease(TAG4, "%s. can read: %s, directory: %s", name, source.canRead(), source.isDirectory());
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(source.getReader());
                        GsonBuilder gb = new GsonBuilder();
                        gb.registerTypeAdapter(ContentCacheData.class, new TypeAdapterContentCacheFile());
                        Gson gson = gb.create();
                        result.lcr.data = gson.fromJson(br, ContentCacheData.class);
                    } catch (Exception ex) {
                        AppLogger.logError(TAG4, "", ex);
                        result.lcr.err = true;
                        result.lcr.data = new ContentCacheData();
                        result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load) + "<br/>" + ex.toString() + "</div>";
                    } finally {
                        IOUtils.closeReader(br);
                    }
                    if (result.lcr.data == null) {
                        result.lcr.data = new ContentCacheData();
                        result.lcr.err = true;
                        result.lcr.data.content = "<div class='novel'>" + appContext.getString(R.string.msg_fail_to_load_no_data) + "</div>";
                    } else {
                        // handle scheme path if download folder has changed.
                        if (!fc) {
                            Pattern fileUrlPattern = Pattern.compile("file:///[^'\"]+_" + site + "/");
                            Pattern pathPattern = Pattern.compile("/[^'\"]+_" + site + "/");
                            Matcher m = fileUrlPattern.matcher(result.lcr.data.content);
                            if (m.find()) {
                                result.lcr.data.content = m.replaceAll("file://" + chapterPath + "/");
                            }
                            if (!TextUtils.isEmpty(result.lcr.data.content_file) &&
                                    m.usePattern(pathPattern).reset(result.lcr.data.content_file).find()) {
                                result.lcr.data.content_file = m.replaceAll("file://" + chapterPath + "/");
                            }
                        }
                    }
                } else {
                    result.lcr.err = true;
                    result.lcr.errmsg = appContext.getString(R.string.msg_unexpected_error_file_not_found);
                    result.lcr.data = new ContentCacheData();
                    result.lcr.data.content = "<div class='novel'>" + result.lcr.errmsg + "</div>";
                }
            } else {
                result.lcr.data = result.lcr.cachedata;
            }

            // split content of a chapter into pages
            if (!result.lcr.hasErr() && hasFakePages) {
                splitIntoPages(appContext, result.lcr.data, site, chapterPage);
            }
        }

        if (result.lcr.hasErr()) {
            result.rl = null;
        } else {
            if (hasFakePages) {
                result.lcr.data.url = cUrl;
            }
        }

        applyTtsConversion(appContext, result);

        return result;
    }

    /**
     * Finds the saved position for cUrl. With tts true, keys are built from the URL with any
     * "?weakpage=N" removed and looked up by key. Otherwise lookups try the normalized URL, then
     * the URL as given, then r_url, and finally the latest log matching the log keys. The first
     * match wins.
     */
    private static void loadReadLog(Context context, String site, String novelUrl, String cUrl, boolean tts, WebContentDataResult result) {

        PluginsHelper.getInstance(context).contentSupportFakePages(site);
        boolean hasPages = PluginsHelper.getInstance(context).contentHasPages(site, cUrl);

        ReadLog readlog = null;
        Chapter lc = new Chapter();
        if (tts) {
            String r_url = hasPages ? PluginsHelper.getInstance(context).getContentURLWithoutPageIdx(site, cUrl) : PluginsHelper.getInstance(context).getRealContentUrl(site, cUrl.replaceAll("\\?weakpage=\\d+", ""));
            String c_url = PluginsHelper.getInstance(context).getContentUrl(site, cUrl.replaceAll("\\?weakpage=\\d+", ""));
            lc.url = cUrl;
            lc.c_url = c_url;
            lc.r_url = r_url;
            lc.updateUrls();
            lc.updateLogKeys(true);
            readlog = MyDatabase.getInstance(context).readLogDao().findByKey(novelUrl, lc.log_key1, lc.log_key2, lc.log_key3);
        } else {
            lc.url = cUrl;
            lc.c_url = PluginsHelper.getInstance(context).getContentUrl(site, lc.url);
            lc.r_url = PluginsHelper.getInstance(context).getRealContentUrl(site, lc.url);
            lc.updateUrls();
            readlog = MyDatabase.getInstance(context).readLogDao().findLog(novelUrl, lc.url);
            if (readlog == null && lc.c_url != null) {
                // try loading read log with the original url
                readlog = MyDatabase.getInstance(context).readLogDao().findLog(novelUrl, cUrl);
            }
            if (readlog == null && lc.r_url != null) {
                readlog = MyDatabase.getInstance(context).readLogDao().findLog(novelUrl, lc.r_url);
            }
            if (readlog == null) {
                lc.updateLogKeys(false);
                readlog = MyDatabase.getInstance(context).readLogDao().findLatest(novelUrl, lc.log_key1, lc.log_key2, lc.log_key3);
            }
        }

        result.rl = readlog;
    }

    /**
     * Searches the four cache-key variants in the order (true,false), (true,true), (false,false),
     * (false,true). Within each variant it tries c_url, r_url, then the input URL, making up to
     * twelve lookups. The first hit is returned, and a null URL skips its lookups.
     */
    private static FileObj findContentFile(Context appContext, String dlDir, String tmpDir, String inputUrl, String cUrl, String rUrl) {
        FileObj found = null;

        if (cUrl != null) {
            found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(cUrl, true, false));
        }
        if (found == null) {
            if (rUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(rUrl, true, false));
            }
        }
        if (found == null) {
            found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(inputUrl, true, false));
        }
        if (found == null) {
            if (cUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(cUrl, true, true));
            }
        }
        if (found == null) {
            if (rUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(rUrl, true, true));
            }
        }
        if (found == null) {
            found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(inputUrl, true, true));
        }
        if (found == null) {
            if (cUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(cUrl, false, false));
            }
        }
        if (found == null) {
            if (rUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(rUrl, false, false));
            }
        }
        if (found == null) {
            found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(inputUrl, false, false));
        }
        if (found == null) {
            if (cUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(cUrl, false, true));
            }
        }
        if (found == null) {
            if (rUrl != null) {
                found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(rUrl, false, true));
            }
        }
        if (found == null) {
            found = findFileIn(appContext, dlDir, tmpDir, IOUtils.toCacheKey(inputUrl, false, true));
        }

        return found;
    }

    private static FileObj findFileIn(Context appContext, String dlDir, String tmpDir, String fName) {

        if (fName == null) {
            return null;
        }
        FileObj fo = null;

        FileObj dl = new FileObj(appContext, new File(dlDir, fName));
        // An empty directory does not count as a copy. The download folder is checked before the
        // temp folder, so a downloaded copy wins when both exist.
        if (dl.exists() && (!dl.isDirectory() || dl.countFiles() > 0)) {
            fo = dl;
        }
        if (fo == null) {
            FileObj tmp = new FileObj(appContext, new File(tmpDir, fName));
            if (tmp.exists() && (!tmp.isDirectory() || tmp.countFiles() > 0)) {
                fo = tmp;
            }
        }

        return fo;
    }

    /**
     * Returns true when no cached copy of target's page can be found. A missing chapter folder, or
     * both contents folders missing, means reload. The key search follows findContentFile's order
     * but checks the temp folder before the download folder, and the page index comes from the
     * plugin's reading of target.url.
     */
    private boolean needsReload(Chapter target) {

        String tmpPath = null;
        String dlPath = null;

        Context appContext = getContext();

        // check file
        String dir = PrefsHelper.getInstance(appContext).getDownloadFolder();
        String chapterPath = IOUtils.getChapterPath(appContext, dir, site, novelName, novelUrl);
        if (chapterPath == null) {
            return true;
        }

        File cp = new File(chapterPath);
        if (!cp.exists()) {
            return true;
        }

        dlPath = IOUtils.getContentsPath(chapterPath, false);
        tmpPath = IOUtils.getContentsPath(chapterPath, true);

        if (dlPath == null && tmpPath == null) {
            return true;
        }

        File dlFile = new File(dlPath);
        File tmpFile = new File(tmpPath);

        if (!dlFile.exists() && !tmpFile.exists()) {
            return true;
        }

        // check url
        String url = PluginsHelper.getInstance(getContext()).getContentURLWithoutPageIdx(site, target.url);
        int page = PluginsHelper.getInstance(getContext()).getContentURLPageIdx(site, target.url);

        String key = null;
        if (target.c_url != null) {
            key = IOUtils.toCacheKey(target.c_url, true, false);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }
        if (target.r_url != null) {
            key = IOUtils.toCacheKey(target.r_url, true, false);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        key = IOUtils.toCacheKey(url, true, false);
        if (key != null) {
            if (hasPageFile(new File(tmpPath, key), page)) {
                return false;
            }
            if (hasPageFile(new File(dlPath, key), page)) {
                return false;
            }
        }

        if (target.c_url != null) {
            key = IOUtils.toCacheKey(target.c_url, true, true);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        if (target.r_url != null) {
            key = IOUtils.toCacheKey(target.r_url, true, true);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        key = IOUtils.toCacheKey(url, true, true);
        if (key != null) {
            if (hasPageFile(new File(tmpPath, key), page)) {
                return false;
            }
            if (hasPageFile(new File(dlPath, key), page)) {
                return false;
            }
        }

        if (target.c_url != null) {
            key = IOUtils.toCacheKey(target.c_url, false, false);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        if (target.r_url != null) {
            key = IOUtils.toCacheKey(target.r_url, false, false);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        key = IOUtils.toCacheKey(url, false, false);
        if (key != null) {
            if (hasPageFile(new File(tmpPath, key), page)) {
                return false;
            }
            if (hasPageFile(new File(dlPath, key), page)) {
                return false;
            }
        }

        if (target.c_url != null) {
            key = IOUtils.toCacheKey(target.c_url, false, true);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        if (target.r_url != null) {
            key = IOUtils.toCacheKey(target.r_url, false, true);
            if (key != null) {
                if (hasPageFile(new File(tmpPath, key), page)) {
                    return false;
                }
                if (hasPageFile(new File(dlPath, key), page)) {
                    return false;
                }
            }
        }

        key = IOUtils.toCacheKey(url, false, true);
        if (key != null) {
            if (hasPageFile(new File(tmpPath, key), page)) {
                return false;
            }
            if (hasPageFile(new File(dlPath, key), page)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A folder counts only when it holds a file named after the page, so a folder with files "1"
     * and "2" has no page 3. A plain file counts for every page.
     */
    private boolean hasPageFile(File file, int page) {
        if (file.exists()) {
            if (file.isDirectory()) {
                return (new File(file, Integer.toString(page))).exists();
            } else {
                return true;
            }
        }
        return false;
    }

    private static void saveReadLog(Context appContext, boolean exist, String novelUrl, String url, int scrollY, int contentHeight, int contentLen) {
        // The sync flag is stored with the log. An existing log is upserted, and a missing one is
        // inserted.
        boolean synced = SyncHelper.getInstance(appContext).hasSyncedId13(PrefsHelper.getInstance(appContext).getSyncItems());
        if (exist) {
            // update
            MyDatabase.getInstance(appContext).readLogDao().upsertLog(synced, novelUrl, url, scrollY, contentHeight, contentLen);
        } else {
            // insert
            MyDatabase.getInstance(appContext).readLogDao().saveLog(synced, novelUrl, url, scrollY, contentHeight, contentLen);
        }
    }

    /**
     * Splits the content of a chapter into pages and builds the page selector.
     */
    public static void splitIntoPages(Context appContext, ContentCacheData data, String site, int pageIdx) {
        // Cuts the content into pages by counting lines. A page closes after 750 counted lines, or
        // earlier at the next chapterpos line once it has passed 650, so breaks fall between
        // floors where possible. Only lines of page pageIdx are kept. nextPageURL is set when the
        // page after the kept one closes. Chapters that fit on one page are left unchanged.
        StringBuilder content = new StringBuilder(1024 * 4);
        StringBuilder htmls = new StringBuilder();
        if (PrefsHelper.getInstance(appContext).isPagedChapterType1()) {
            htmls.append("<div class='novel' style='text-align:center'>");
        } else {
            htmls.append("<div class='novel selectpage'>");
        }
        boolean pick = pageIdx == 1;
        boolean chapterPos = false;
        List<ContentFloor> pageFloors = new ArrayList<ContentFloor>();
        int floor = -1;
        int n = 0;
        int elements = 0; // lines of the current page
        LineNumberReader reader = null;
        boolean first = true;
        // the next page url is set once the page after the current one is closed
        boolean nextPending = false;
        int page = 1;
        try {
            reader = new LineNumberReader(new StringReader(data.content));
            String line;
            while ((line = reader.readLine()) != null) {
                n++;

                // The first four lines are skipped unless they carry the speech marker.
                if (n <= 4 && !line.contains("class='tts'")) {
                    continue;
                }
                String trimmed = line.trim();

                // ignore tags
                if (trimmed.equals("</body>") || trimmed.equals("</html>")) {
                    continue;
                } else if (trimmed.startsWith("</div>")) {
                    if (!chapterPos) continue;
                    chapterPos = false;
                }

                // Each chapterpos line starts a new floor, and floor is its zero-based index into
                // data's floors. Only floors that start on the kept page go into pageFloors.
                if (trimmed.contains("chapterpos")) {
                    ++floor;
                    if (elements > 650) {
                        appendPageLink(appContext, htmls, site, pageIdx, page, first, false);
                        if (pageIdx == page) {
                            nextPending = true;
                        } else if (nextPending) {
                            data.nextPageURL = "https://" + site + "/weakpage" + page + "#weakapp";
                            nextPending = false;
                        }
                        ++page;
                        pick = pageIdx == page;
                        chapterPos = true;
                        first = false;
                        // The floor that opens the new page belongs to it, so a kept page starts
                        // with that line and a count of 1.
                        if (pick) {
                            content.append(line);
                            ContentFloor cf = data.getFloor(floor);
                            if (cf != null) {
                                pageFloors.add(cf);
                            }
                            elements = 1;
                        } else {
                            elements = 0;
                        }
                        continue;
                    }
                    if (pick) {
                        ContentFloor cf = data.getFloor(floor);
                        if (cf != null) {
                            pageFloors.add(cf);
                        }
                    }
                    chapterPos = true;
                }

                if (pick) {
                    content.append(line);
                }

                // split every 750 lines
                if (++elements < 750) {
                    continue;
                }
                appendPageLink(appContext, htmls, site, pageIdx, page, first, false);
                if (pageIdx == page) {
                    nextPending = true;
                } else if (nextPending) {
                    data.nextPageURL = "https://" + site + "/weakpage" + page + "#weakapp";
                    nextPending = false;
                }
                ++page;
                pick = pageIdx == page;
                elements = 0;
                first = false;
            }

            // A trailing partial page is added as the last link, which also closes the selector
            // container.
            if (elements > 0) {
                appendPageLink(appContext, htmls, site, pageIdx, page, false, true);
                if (nextPending) {
                    data.nextPageURL = "https://" + site + "/weakpage" + page + "#weakapp";
                }
            }
            htmls.append("</div>");
            // Only a split chapter is rewritten. Its floors are cut down to those on the kept
            // page. A closing div is added when the kept lines already contain the novel div's
            // opening tag, and the lines are wrapped in one otherwise. page_body receives the
            // selector.
            if (page > 1) {
                data.floor_count = pageFloors.size();
                data.resetFloors(pageFloors);
                String ct = content.toString();
                data.content = ct.contains("class='novel'") ? ct + "</div>" : "<div class='novel'>" + ct + "</div>";
                data.page_body = htmls.toString();
            }
        } catch (IOException e) {
            // leave the content unsplit
        } finally {
            IOUtils.closeReader(reader);
        }
    }

    /**
     * Adds one page entry to the selector. Type 1 prints two-digit numbers (7 becomes "07"), shows
     * the current page as plain text and the others as links, and breaks the line after every
     * sixth number. The other style is a select whose current option carries no value. Links have
     * the form "weakpage3#weakapp", which onWebUrlClicked follows only because of the "#weakapp"
     * suffix. first opens the container and last closes it.
     */
    private static void appendPageLink(Context appContext, StringBuilder sb, String site, int pageIdx, int page, boolean first, boolean last) {
        if (PrefsHelper.getInstance(appContext).isPagedChapterType1()) {
            if (first) {
                sb.append("<span>");
            }
            if (pageIdx == page) {
                sb.append(String.format(Locale.US, "%02d", page));
            } else {
                sb.append("<a href='").append("weakpage").append(page).append("#weakapp").append("'>");
                sb.append(String.format(Locale.US, "%02d", page));
                sb.append("</a>");
            }
            if (last) {
                sb.append("</span>");
            } else if (page % 6 == 0) {
                sb.append("<br/>");
            } else {
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
        } else {
            if (first) {
                // The select passes the chosen option's value to weakapp_go_url. The current
                // page's option has no value, so choosing it again gives no page URL.
                sb.append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
            }
            if (pageIdx == page) {
                sb.append("<option selected='selected'>");
                sb.append(page);
                sb.append("</option>");
            } else {
                String url = "weakpage" + page + "#weakapp";
                sb.append("<option value='");
                sb.append(url);
                sb.append("'>");
                sb.append(page);
                sb.append("</option>");
            }

            if (last) {
                sb.append("</select>");
            }
        }
    }
    /**
     * Methods on a JavaScript bridge run on a WebView thread, not the UI thread, so extract only
     * posts message 2 to extractHandler.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void extract(String html) {
            Message m = extractHandler.obtainMessage(2, html);
            extractHandler.sendMessage(m);
        }
    }
    /**
     * Removes stale cached copies of a chapter in the background. It holds the application context
     * rather than the fragment's, so the work does not keep the fragment alive.
     */
    private static class ClearUnusedCacheFilesRunnable implements Runnable {

        Context appContext;
        String dlDir;
        String tmpDir;
        String site;
        String chapterUrl;
        boolean hasChapterPage;
        FileObj fo;

        ClearUnusedCacheFilesRunnable(Context appContext, String dlDir, String tmpDir, String site, String chapterUrl, boolean hasChapterPage, FileObj fo) {
            this.appContext = appContext.getApplicationContext();
            this.dlDir = dlDir;
            this.tmpDir = tmpDir;
            this.site = site;
            this.chapterUrl = chapterUrl;
            this.hasChapterPage = hasChapterPage;
            this.fo = fo;
        }

        // delete the cached copies of this chapter except the current file
        private void deleteCacheFiles(String key1, String key2, String key3, String key4) {
            FileObj files[] = new FileObj[10];
            if (key2 != null) {
                files[0] = new FileObj(appContext, new File(dlDir, key2));
                files[5] = new FileObj(appContext, new File(tmpDir, key2));
            }
            if (key1 != null) {
                files[1] = new FileObj(appContext, new File(dlDir, key1));
                files[6] = new FileObj(appContext, new File(tmpDir, key1));
            }
            if (key3 != null) {
                files[2] = new FileObj(appContext, new File(dlDir, key3));
                files[7] = new FileObj(appContext, new File(tmpDir, key3));
            }
            if (key4 != null) {
                files[3] = new FileObj(appContext, new File(dlDir, key4));
                files[8] = new FileObj(appContext, new File(tmpDir, key4));
            }
            for (FileObj copy : files) {
                if (copy != null && copy.exists() && !copy.equals(fo)) {
                    if (hasChapterPage && copy.isDirectory()) {
                        copy.deleteFileOrDirectory();
                    } else {
                        copy.delete();
                        new FileObj(appContext, copy.getAbsolutePath() + "_").delete();
                    }
                }
            }
        }

        @Override
        public void run() {

            // Nothing is deleted unless both folders and the chapter URL are known.
            if (dlDir == null || tmpDir == null || chapterUrl == null) {
                return;
            }

            Chapter bc = new Chapter();
            bc.url = chapterUrl;
            bc.c_url = PluginsHelper.getInstance(appContext).getContentUrl(site, chapterUrl);
            bc.r_url = PluginsHelper.getInstance(appContext).getRealContentUrl(site, chapterUrl);
            bc.updateUrls();
            String c_url = bc.c_url;
            String r_url = bc.r_url;

            // The chapter URL, its c_url and its r_url are each tried with all four key variants,
            // which covers every name that findContentFile could have matched.
            deleteCacheFiles(IOUtils.toCacheKey(chapterUrl, false, false), IOUtils.toCacheKey(chapterUrl, true, false),
                    IOUtils.toCacheKey(chapterUrl, false, true), IOUtils.toCacheKey(chapterUrl, true, true));
            if (c_url != null) {
                deleteCacheFiles(IOUtils.toCacheKey(c_url, false, false), IOUtils.toCacheKey(c_url, true, false),
                        IOUtils.toCacheKey(c_url, false, true), IOUtils.toCacheKey(c_url, true, true));
            }
            if (r_url != null) {
                deleteCacheFiles(IOUtils.toCacheKey(r_url, false, false), IOUtils.toCacheKey(r_url, true, false),
                        IOUtils.toCacheKey(r_url, false, true), IOUtils.toCacheKey(r_url, true, true));
            }
        }
    }
}
