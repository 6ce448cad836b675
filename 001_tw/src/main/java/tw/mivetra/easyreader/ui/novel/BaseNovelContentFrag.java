/*
 * Shows one chapter in a WebView. The subclass loads the chapter, and onContentLoaded turns it
 * into an HTML page built from the reader's text and color preferences. The WebViewClient's
 * onPageFinished then restores a bookmark, read log, anchor or text-to-speech line before the page
 * is revealed. Taps, double taps and volume-key commands become page scrolls, navigation-help
 * events, menu toggles or auto scroll, chosen by which part of the view was touched. Auto scroll,
 * the delayed action after a page change, position retries and debounced scroll-percent updates
 * all run as callbacks on one main-thread Handler. Preference changes, bus events and view-model
 * events are observed for the view's lifetime and reach the page through evaluateJavascript calls
 * to weakapp_* functions.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPreference;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ContentCacheData;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.LoadContentResult;
import tw.mivetra.easyreader.dao.NovelContentDataResult;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.databinding.FragNovelContentBinding;
import tw.mivetra.easyreader.models.event.NavHelpEvent;
import tw.mivetra.easyreader.models.event.NovelContentLoadedEvent;
import tw.mivetra.easyreader.service.TTSService;
import tw.mivetra.easyreader.ui.ContentFloorsDialog;
import tw.mivetra.easyreader.ui.ContentPosPercentDialog;
import tw.mivetra.easyreader.ui.FontSettingsPickerDialogFrag;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.ui.widget.MyWebView;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.util.observer.SharedPreferencesObserver;

/**
 * The chapter content of novel
 */
public abstract class BaseNovelContentFrag<N extends NovelContentDataResult, T extends BaseNovelContentFragVM<?>> extends
        BaseFrag<T, FragNovelContentBinding> implements View.OnTouchListener, View.OnLongClickListener, MyWebView.OnScrollChangedListener, WebView.FindListener {

    protected static final String TAG = "BaseNovelContentFrag";

    /**
     * Matches URLs carrying a '#post_' target followed by a digit or 'x', such as '#post_12' or
     * '#post_x'. onTouch lets such links through to the WebView, and onPageFinished treats them as
     * in-page jumps rather than a new chapter page.
     */
    private static final Pattern postPattern = Pattern.compile("#post_[\\d+|x]");
    /**
     * One static matcher is kept per pattern and reset with each URL before find(), so every
     * instance of this class shares these matchers.
     */
    private static final Matcher postMatcher = postPattern.matcher("");

    /**
     * Same form for '#rl_' targets, which mark the text lines that text-to-speech jumps to through
     * weakapp_goto_floor.
     */
    private static final Pattern linePattern = Pattern.compile("#rl_[\\d+|x]");
    private static final Matcher lineMatcher = linePattern.matcher("");

    /**
     * Last value passed to setUserVisibleHint. It is only consulted when checkUserVisible is set.
     */
    private boolean userVisibleFlag = false;
    /**
     * Chapter header paddings captured once in saveHeaderPadding. applyWindowInsets always starts
     * from these, so repeated inset updates never add up.
     */
    private int paddingTop, paddingBottom, paddingLeft, paddingRight;
    /**
     * Read from the fragment arguments. When false, getUserVisibleHint reports true for every
     * instance.
     */
    private boolean checkUserVisible = false;
    /**
     * Keeps showVerifyPage from running more than once until the next onResume clears it.
     */
    private boolean verifyOpened = false;
    /**
     * Set by the first scrollDown that finds the page at its bottom. The next call clears it and
     * hands over to handleBottomReached, so the reader gets one extra step at the end.
     */
    private boolean edgeReached = false;

    private GestureDetector tapDetector;
    private GestureDetector longPressDetector;

    /**
     * Content height seen at the previous restore attempt. restorePosition only proceeds once two
     * readings agree, that is, once the page has stopped growing.
     */
    private int lastContentHeight = 0;
    /**
     * Counts restore retries for the current page. onPageStarted resets it, so each page load gets
     * up to ten retries of 500 ms.
     */
    private int retryCount = 0;

    /**
     * Colors are kept as the strings held in preferences, or as '#RRGGBB' after applySwatch, and
     * are parsed with Color.parseColor in applyColors.
     */
    private String textColor;
    private String bgColor;
    private String bgImagePath;
    /**
     * Text settings used by buildHtmlHead for the next page built. loadTextSettings and
     * onPreferenceChanged keep them current.
     */
    private float fontSize;
    private int lineHeight;
    private int letterSpacing;
    private int horizontalPadding;
    /**
     * Display density used to turn the WebView content height into pixels.
     */
    private float density;

    /**
     * When true, onLongClick consumes long clicks on the WebView.
     */
    private boolean longPressDisabled;

    /**
     * autoScrolling is true while the scroll loop runs. autoScrollPending asks onContentShown to
     * schedule the delayed action that starts auto scroll.
     */
    private boolean autoScrolling, autoScrollPending = false;
    /**
     * searchPending holds a search that could not run yet because the page was not shown.
     * onContentShown or startPendingSearch runs it later with searchQuery.
     */
    private boolean searchActive = false, searchPending = false;
    private String searchQuery = null;
    /**
     * contentLoaded is set in onContentLoaded and cleared by onContentReset. contentReset blocks
     * reloadContent until the next content arrives.
     */
    protected boolean contentLoaded = false , contentReset = false;
    /**
     * Set once the saved position has been applied, so a later onPageFinished for the same content
     * does not restore the read log again.
     */
    private boolean positionRestored = false;
    /**
     * Set by onPageFinished. Once it is set, onContentLoaded does not write the page again until
     * onContentReset clears it.
     */
    private boolean pageFinished = false;
    /**
     * Floors display mode last applied. loadTextSettings compares it with the preference to decide
     * whether the page needs a floors script.
     */
    private int floorMode;
    /**
     * Floor entries of the loaded content, handed to the jump-to dialog. The list is emptied when
     * new content has none.
     */
    private ArrayList floors = null;
    private final BusListenerHelper busListener = new BusListenerHelper();
    /**
     * The host context, which onAttach casts to NovelViewerObserver. It supplies the TTS service,
     * the auto scroll mode, search results and menu callbacks.
     */
    private NovelViewerObserver viewerListener = null;
    /**
     * Only set for txt files whose host implements OnBannerListener. applyWindowInsets asks it
     * whether a banner is enabled.
     */
    private OnBannerListener bannerListener = null;
    /**
     * Set before a reload that onContentShown starts during text-to-speech, so the reloaded page
     * is read instead of reloaded again. prepareTts clears it.
     */
    private boolean ttsPending = false;

    /**
     * All delayed work goes through this main-thread Handler, so it can be cancelled by Runnable
     * or by message code. handleMessage only reacts to code 2.
     */
    private final Handler handler = new Handler(this::handleMessage);

    @Override
    protected int getLayoutId() {
        return R.layout.frag_novel_content;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        // A message event resets the content flags. A finish event carries the Boolean passed to
        // onTtsStateChanged.
        getViewModel().getMessageEvent()
                .observe(getViewLifecycleOwner(), sender -> BaseNovelContentFrag.this.onContentReset((Void) sender));

        getViewModel().getFinishEvent()
                .observe(getViewLifecycleOwner(), sender -> BaseNovelContentFrag.this.onTtsStateChanged(sender));
    }

    private class BusListenerHelper {

        @Subscribe
        public void onBusEvent(TTSService.TTSServiceEvent e) {
            // TTS events are handled only by the page the user sees and only while text-to-speech
            // is on, so hidden pages do not scroll.
            boolean active = isTtsActive();
            if (!getUserVisibleHint() || !active) return;
            onTtsServiceEvent(e);
        }

        @Subscribe
        public void onEvent(ChoiceDialog.Result e) {
            // only deal with the view if it's be shown
            if (!getUserVisibleHint()) return;

            // Choices 0 and 1 open the color picker for text and for background, and 3 opens the
            // font settings dialog. Any other choice is ignored here.
            if (BaseNovelActivity.contentSettingsEventTag.equals(e.getEvent())) {
                switch (e.getChoice()) {
                    case 0:
                    case 1: {
                        boolean pickBgColor = (e.getChoice() == 1);
                        showColorPicker(pickBgColor);
                        break;
                    }

                    case 3: {
                        // font settings
                        FontSettingsPickerDialogFrag dlg = new FontSettingsPickerDialogFrag();
                        // The dialog receives the live WebView, so it works on the shown page.
                        dlg.setWebView(getBinding().webView);
                        dlg.show(getParentFragmentManager(), null);
                        break;
                    }
                }
            }
        }

        @Subscribe
        public void onRecvNovelBudCmd(BaseNovelActivity.NovelBusCmd cmd) {
            // Commands can arrive after the view is gone, and they are dropped then.
            if (isDestroyed()) {
                return;
            }
            onNovelBusCmd(cmd);
        }

        @Subscribe
        public void onBusEvent(NovelContentLoadedEvent ev) {
            // Ignores the loaded event once this page already has its content, and ignores events
            // meant for another index.
            if (contentLoaded) {
                return;
            }

            if (!isSameContent(ev.index)) return;

            loadChapter();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement NovelViewerObserver.
        viewerListener = (NovelViewerObserver) context;
        // The banner listener is only taken for txt files, since only they consult it in
        // applyWindowInsets.
        if (context instanceof OnBannerListener && isTxtFile()) {
            bannerListener = (OnBannerListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both listeners are cleared, so the fragment keeps no reference to the host it left.
        viewerListener = null;
        bannerListener = null;
    }

    /**
     * read the argument passed in
     * @param ss Bundle
     */
    @Override
    public void onCreate(Bundle ss) {
        super.onCreate(ss);

        // Only EXTRA_CHECK_USER_VISIBLE is read. Without arguments the fragment treats itself as
        // always visible.
        Bundle args = getArguments();
        if (args != null) {
            checkUserVisible = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        userVisibleFlag = visible;

        // Becoming visible while resumed schedules the content check. onResume does the same when
        // an unloaded page is already visible.
        if (visible && isResumed()) {
            scheduleContentCheck();
        }
    }

    private void scheduleContentCheck() {
        // Removing pending code-2 messages first debounces quick visibility changes into one
        // check, 750 ms after the last change.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 750);
    }

    private boolean handleMessage(Message msg) {
        // Code 2 either shows the loaded content (marquee, search, TTS or auto scroll follow-up)
        // or asks the subclass to load the chapter when nothing is loaded yet. Returning true
        // marks every message as handled.
        if (!isDestroyed() && msg.what == 2) {
            if (contentLoaded) {
                onContentShown();
            } else {
                loadChapter();
            }
        }
        return true;
    }

    /**
     * Hook run when restorePosition uses a bookmark rather than the read log.
     */
    protected void onBookmarkRestored() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Density is read again after a 150 ms delay, and the header insets are recomputed.
        getBinding().getRoot().postDelayed(this::refreshDensity, 150);
        scheduleInsetsUpdate();
    }

    /**
     * react to the change of the preferences
     */
    private void onPreferenceChanged(String key) {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        // Encoding keys carry a per-file suffix, so they are matched by prefix before the switch.
        // The subclass may handle the change itself; otherwise the chapter is reloaded.
        if (key.startsWith("pref_other_txt_or_epub_encoding_prefix_")) {
            if (!handleEncodingChanged()) {
                reloadContent();
            }
            return;
        }

        switch (key) {
            // switch day/night mode
            case "prefs_content_day_mode": {
                // Switching day and night changes both colors, so both are reread and pushed to
                // the page in one script call.
                textColor = prefs.getTextColor();
                bgColor = prefs.getBgColor();
                getBinding().webView.evaluateJavascript("weakapp_text_bgcolor('" + textColor + "', '" + bgColor + "');", null);
                applyColors();
                break;
            }

            // change the size of content's text
            case "prefs_text_line_height":
            case "prefs_text_padding_h":
            case "prefs_text_size":
            case "pref_text_word_padding": {
                // The four values are reread together so that both scripts below get a consistent
                // set.
                float size = PrefsHelper.getInstance(getContext()).getTextSize();
                int lineHeight = PrefsHelper.getInstance(getContext()).getLineHeight();
                int wordPadding = PrefsHelper.getInstance(getContext()).getLetterSpacing();
                int paddingH = PrefsHelper.getInstance(getContext()).getTextPaddingH();
                // kept for the page's style when this chapter is loaded later (as the colours are)
                fontSize = size; this.lineHeight = lineHeight; letterSpacing = wordPadding; horizontalPadding = paddingH;
                // Two scripts are sent: weakapp_text_size with the size plus 0.1, then
                // weakapp_text_settings with all four values.
                getBinding().webView.evaluateJavascript("weakapp_text_size(" + (0.1f + size) + ");", null);
                getBinding().webView.evaluateJavascript("weakapp_text_settings(" + size + "," + lineHeight + "," + wordPadding + "," + paddingH + ");", null);
                break;
            }

            // switch the background color
            case "prefs_content_day_bg_color":
            case "prefs_content_night_bg_color": {
                // The background color changes only the page background and the native views.
                bgColor = prefs.getBgColor();
                getBinding().webView.evaluateJavascript("weakapp_bgcolor('" + bgColor + "');", null);
                applyColors();
                break;
            }

            case "prefs_manipulate_auto_scroll_ts":
            case "prefs_manipulate_auto_scroll_dis": {
                // Restarts the auto scroll timer so a changed interval or step applies at once,
                // then shows the auto scroll panel.
                startAutoScrollRunnable();
                if (viewerListener != null) {
                    viewerListener.showAutoScrollPanel();
                }
                break;
            }

            // change fullscreen
            case "prefs_readings_fullscreen": {
                // Fullscreen changes which header paddings apply; applyWindowInsets recomputes
                // them.
                scheduleInsetsUpdate();
                break;
            }

            // switch the content color
            case "prefs_content_day_text_color":
            case "prefs_content_night_text_color": {
                // Text color changes reach the page and the header views.
                textColor = prefs.getTextColor();
                getBinding().webView.evaluateJavascript("weakapp_textcolor('" + textColor + "');", null);
                applyColors();
                break;
            }

            default:
                break;
        }
    }

    /**
     * retry restoring the position later
     */
    private boolean retryRestorePosition() {
        // retry 10 times at most
        if (retryCount >= 10) {
            // Ten retries reached: the caller goes on with whatever values it has.
            return false;
        }

        // Each retry runs restorePosition again after 500 ms. With the cap of 10, a page gets
        // about five seconds of retries.
        handler.postDelayed(restorePositionRunnable, 500);
        retryCount++;
        return true;
    }

    private void restorePosition() {
        // The delayed runnable can fire after the view is gone.
        if (isDestroyed()) return;

        // A height that differs from the previous reading means the page is still laying out. For
        // example, 5000 followed by 6200 retries, while 6200 twice in a row goes on.
        int newContentHeight = getWebContentHeight();
        if (newContentHeight != lastContentHeight) {
            AppLogger.debug(TAG, "(%s vs %s) is not fully loaded.", newContentHeight, lastContentHeight);
            lastContentHeight = newContentHeight;
            if (retryRestorePosition()) {
                return;
            }
        }

        // A height that is still zero after all retries is clamped to 0, and restoring continues.
        if (newContentHeight <= 0) {
            AppLogger.debug(TAG, "contentheight is not correct. %s", newContentHeight);
            if (retryRestorePosition()) {
                return;
            }

            newContentHeight = 0;
        }

        // A negative max scroll means the page is still shorter than the view. After the retries
        // it is treated as 0.
        int max = getMaxScrollY();
        if (max < 0) {
            AppLogger.debug(TAG, "Maxscrolly is smaller than 0 is not correct. %s", max);
            if (retryRestorePosition()) {
                return;
            }

            max = 0;
        }

        int bmContentHeight = 0, bmHeight = 0, contentLen = 0;
        boolean needJump = false;

        // read bookmark, restore bookmark position
        if (hasBookmark()) {
            // A bookmark wins over the read log. The anchor is only used when neither exists.
            Bookmark bookmark = getBookmark();
            contentLen = bookmark.contentLen;
            bmHeight = bookmark.scrolly;
            bmContentHeight = bookmark.contentHeight;
            AppLogger.info(TAG, "%s (%s) Has bookmark Pos: %s, ContentHeight: %s, Contentlen: %s", getNovelName(true), getChapterName(false),  bmHeight, bmContentHeight, contentLen);
            onBookmarkRestored();
        } else if (hasReadLog()) {
            contentLen = getBookmarkContentLen();
            bmHeight = getBookmarkScrollY();
            bmContentHeight = getBookmarkContentHeight();
        } else {
            needJump = true;
        }

        // The anchor id is given without '#', so one is added for weakapp_goto_floor.
        if (needJump) {
            String anchor = getAnchor();
            if (anchor != null) {
                AppLogger.debug(TAG, "jump to the anchor. %s", anchor);
                String script = "weakapp_goto_floor('#" + anchor + "');";
                getBinding().webView.evaluateJavascript(script, null);
            }
        } else {
            // A negative scroll y and content height with zero length encode a text-to-speech
            // line. For example, -3 and -5 become 3 and 5, so the line is 3 + 5 - 1 = 7 and the
            // page jumps to '#rl_7'.
            if (contentLen == 0 && bmHeight < 0 && bmContentHeight <= 0) {
                // the format is: -<line> -<lines>
                bmHeight *= -1;
                bmContentHeight *= -1;

                int line = bmHeight + bmContentHeight - 1;

                AppLogger.info(TAG, "%s (%s) jump to tts line. %s/%s", getNovelName(true), getChapterName(false), bmHeight, bmContentHeight);
                String script = "weakapp_goto_floor('#rl_" + line + "');";
                getBinding().webView.evaluateJavascript(script, null);
            } else {
                // The same height as saved but a saved scroll y beyond the current max means the
                // scroll range is not ready yet, so one more retry is tried.
                if (bmContentHeight == newContentHeight && bmHeight - 1 > max) {
                    AppLogger.debug(TAG, "Contentheight is the same %s, but oscrolly %s > maxscrolly %s", newContentHeight, bmHeight, max);
                    if (retryRestorePosition()) {
                        return;
                    }
                }

                AppLogger.info(TAG, "%s (%s) Pos: %s, ContentHeight: %s, Max ScrollY: %s", getNovelName(true), getChapterName(false), bmHeight, bmContentHeight, max);
                // A zero scroll y or a zero saved height leaves the page at its top.
                if (bmHeight != 0 && bmContentHeight != 0) {
                    restoreScrollPosition(max, newContentHeight, bmHeight, bmContentHeight, contentLen);
                }
            }
        }

        // The bar shows 95 until onLoadFinished sets 100. positionRestored stops later
        // page-finished callbacks from restoring again.
        getBinding().progressLoading.progressBar.setProgress(95);
        getBinding().progressLoading.progressBar.setVisibility(View.GONE);
        positionRestored = true;
        // Posted so the page is revealed on a later pass of the message loop, after the scroll
        // calls above.
        getBinding().webView.post(this::onLoadFinished);
    }

    private void refreshScrollPercent() {
        if (isDestroyed()) return;

        // Runs 100 ms after the last scroll change.
        updateScrollPercent();
    }

    @Override
    public void onScrollChanged(int l, int t) {
        if (isDestroyed()) {
            return;
        }
        // Scroll changes are debounced: the percent label is updated 100 ms after the last change.
        handler.removeCallbacks(scrollUpdateRunnable);
        handler.postDelayed(scrollUpdateRunnable, 100);
    }

    private void onLoadFinished() {
        if (isDestroyed()) return;

        getBinding().progressLoading.progressBar.setProgress(100);
        getBinding().progressLoading.progressBar.setVisibility(View.GONE);
        showWebView();
        onContentShown();
    }

    private void updateDensity() {
        // Density comes from the default display's metrics.
        Display mdisp = ((WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);
        density = mdispMetrics.density;
    }

    private void refreshDensity() {
        if (isDestroyed()) return;
        updateDensity();
    }

    private void startPendingSearch() {
        // Runs the deferred search only if this page is visible when the posted task runs.
        // Otherwise searchPending stays set for onContentShown.
        if (isDestroyed() || !getUserVisibleHint()) return;
        searchPending = false;
        searchActive = true;

        getBinding().webView.requestFocus();
        getBinding().webView.findAllAsync(searchQuery);
    }

    private void applySwatch(Palette.Swatch swatch) {
        if (swatch == null) return;

        if (isDestroyed()) {
            return;
        }

        // Example: a dominant swatch of 0xFF336699 gives bgColor '#336699', because the alpha byte
        // is masked off.
        int color = swatch.getRgb();
        // set the root layout's background
        bgColor = String.format("#%06X", (0xFFFFFF & color));
        getBinding().rootLayout.setBackgroundColor(color);
        getBinding().rootLayout.invalidate();
        getBinding().webView.setBackgroundColor(color);
        getBinding().webView.invalidate();
    }

    private boolean canChildScrollUp(SwipeRefreshLayout refreshLayout, View target) {
        // Returning true tells the SwipeRefreshLayout that the child can still scroll up, which
        // blocks pull-to-refresh. A refresh can only start when the WebView is visible and at
        // scroll y 0.
        boolean doRefresh = false;

        if (getBinding().webView.getVisibility() != View.VISIBLE) {
            doRefresh = true;
        } else if (getBinding().webView.getScrollY() > 0) {
            doRefresh = true;
        }

        return doRefresh;
    }

    private void onRefresh() {
        // The spinner is stopped at once; the reload shows its own progress bar.
        getBinding().refreshLayout.setRefreshing(false);
        reloadContent();
    }

    /**
     * Load the chapter content
     */
    protected abstract void loadChapter();

    /**
     * @return whether a read log position exists
     */
    protected abstract boolean hasReadLog();

    /**
     * Get the document's height in webview
     * @return the height of the DOM document
     */
    protected final int getWebContentHeight() { return (int)(getBinding().webView.getContentHeight()*density); }

    /**
     * show the web content
     */
    protected final void showWebView() {
        getBinding().webView.setVisibility(View.VISIBLE);
    }

    /**
     * hide the web content
     */
    protected final void hideWebView() {
        getBinding().webView.setVisibility(View.INVISIBLE);
    }

    /**
     * get the scroll of the web
     * @return scroll y
     */
    protected final int getWebScrollY() {
        return getBinding().webView.getScrollY();
    }

    /**
     * get the max scroll y of the document
     * @return max scroll y
     */
    protected final int getMaxScrollY() {
        // Content height in pixels minus the view height. It is negative while the page is shorter
        // than the view.
        return getWebContentHeight() - getBinding().webView.getHeight();
    }

    /**
     * Get the scroll percent, from 0 - 100
     * @return percent
     */
    protected final int getScrollPercent() {
        if (isDestroyed()) return 0;

        int p = 0;
        float sy = getWebScrollY();
        float maxScrollY = getMaxScrollY();
        // Example: scroll y 500 of a max of 2000 gives 25. Scroll y 1990 gives 99 but lies within
        // 25 px of the bottom, so 100 is returned. A negative result yields 0, and any value above
        // 100 yields 100.
        int percent = (int) Math.floor(100 * sy / maxScrollY);

        if (percent >= 0) {
            p = 100;
            if (percent <= 100 && !isNearBottom((int) sy, (int) maxScrollY)) {
                p = percent;
            }
        }

        return p;
    }

    private boolean hasBookmark() {
        return getBookmark() != null;
    }

    /**
     * When encounter the verification request
     */
    protected final void onVerifyRequested() {
        // The verification page opens once per resume.
        if (verifyOpened) {
            return;
        }
        verifyOpened = true;

        showVerifyPage();
    }

    /**
     * Resume auto scroll after the next delayed action
     */
    protected final void markAutoScrollPending() {
        autoScrollPending = true;
    }

    /**
     * Mark tts as pending, so the content is not reloaded when it's shown
     */
    protected void markTtsPending() {
        ttsPending = true;
    }

    @Override
    public void onDestroyView() {
        // The WebView is detached from its listeners and destroyed before the binding goes away.
        // An IllegalArgumentException from this teardown is swallowed.
        try {
            if (getBinding() != null) {
                hideWebView();
                getBinding().webView.setOnScrollChangedListener(null);
                getBinding().webView.setOnTouchListener(null);
                getBinding().webView.destroy();
            }
        } catch (IllegalArgumentException e) {
        }

        BusHelper.getInstance().unregister(busListener);

        // The attach listener may have been added in onViewCreated when the decor view was not
        // attached yet.
        getActivity().getWindow().getDecorView().removeOnAttachStateChangeListener(attachListener);
        super.onDestroyView();
    }

    /**
     * Called when the verification is requested
     */
    protected void showVerifyPage() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the page allows the verification page to open again.
        verifyOpened = false;

        // Pull-to-refresh follows its preference on each resume.
        getBinding().refreshLayout.setEnabled(PrefsHelper.getInstance(getContext()).isPullToRefresh());
        getBinding().webView.onResume();

        // A page still without content shows the loading state and, when visible, schedules the
        // check that loads it.
        if (!contentLoaded) {
            getViewModel().setLoading(true);
            if (getUserVisibleHint()) {
                scheduleContentCheck();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getBinding().webView.onPause();

        // save the last read position
        if (getBinding().webView.getVisibility() == View.VISIBLE) {
            // Only a visible WebView holds a real page to save; it is hidden while loading.
            saveReadPosition();
        }

        // Auto scroll stops on pause, and the viewer is told.
        stopAutoScroll(true);
    }

    /**
     * update last read position
     */
    protected final void saveReadPosition() {
        // Nothing is saved for error pages, a page with zero height or content of zero length, so
        // a failed load cannot overwrite the saved position.
        if (isContentError()) {
            return;
        }

        // get the web document's height
        int h = getWebContentHeight();
        if (h == 0) {
            return;
        }

        int cl = getContentLength();
        if (cl == 0) {
            return;
        }

        // Saves scroll y, the pixel height and the content length. restoreScrollPosition later
        // uses the height and length to rescale the scroll y.
        saveReadLog(getBinding().webView.getScrollY(), h, cl);
    }


    /**
     * update the last read log
     */
    protected abstract void saveReadLog(int sy, int h, int cl);

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long click, so the WebView's own long-press handling does
        // not run.
        return longPressDisabled;
    }

    /**
     * handle the touch action
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isDestroyed()) return false;

        if (!(view instanceof WebView)) {
            return false;
        }

        // Every touch resets the chapter title to a plain ellipsized line, which stops its
        // marquee.
        setChapterTitle(null, false);

        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        // While text-to-speech runs, or while auto scroll runs with touch locking on, the touch is
        // consumed and the WebView never sees it.
        if (autoScrolling && prefs.isLockTouchOnAutoScroll() || isTtsActive()) {
            // don't response when auto scroll is running
            return true;
        }

        try {
            // For links, post jumps, '#weakapp' links, the verification link and '#selectpage'
            // links reach the WebView (false). Any other link, or a link without a URL, is
            // swallowed (true).
            WebView.HitTestResult result = getBinding().webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                String url = result.getExtra();
                if (url != null) {
                    if (postMatcher.reset(url).find()) {
                        return false;
                    }

                    if (url.endsWith("#weakapp")) return false;
                    if (url.equals("weakapp://easyreader_verify")) return false;

                    return !url.endsWith("#selectpage");
                }
                return true;
            }
        } catch (Exception x) {
            // not important
        }

        // Both detectors see every other touch. Returning false lets the WebView scroll and select
        // as usual.
        longPressDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return false;
    }

    private boolean onChapterHeaderTouch(View view, MotionEvent event) {
        if (isDestroyed()) return false;

        // Touching the header starts its marquee for one pass.
        getBinding().textChapterTitle.setMarqueeRepeatLimit(1);
        getBinding().textChapterTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        getBinding().textChapterTitle.setSelected(true);
        return view.performClick();
    }

    /**
     * Set up the gesture detectors of the webview
     */
    private void setupGestureDetectors() {
        // This detector handles long press and confirmed single tap on images, each gated by its
        // own preference.
        longPressDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (isDestroyed()) return;

                View view = getView();
                if (view == null) return;

                if (!PrefsHelper.getInstance(view.getContext()).isLongPressOpenLink()) {
                    return;
                }

                // Long-press results are not reported back; any image hit is opened.
                handleHitTestResult(view.getContext());
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isDestroyed()) return false;

                View view = getView();
                if (view == null) return false;

                if (!PrefsHelper.getInstance(view.getContext()).isTapOpenLink()) {
                    return false;
                }

                return handleHitTestResult(view.getContext());
            }
        });

        // Touch zones: vp is one sixth of the height and hp one sixth of the width. y is shifted
        // by the header height so zones are measured from the top of the fragment. With a 1200 px
        // view, vp is 200, the bottom navigation area starts at y 1050 and the top one ends at y
        // 250.
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isDestroyed()) return false;

                View view = getView();
                if (view == null) return false;

                // if it's the link element
                if (isHitOnLink(view.getContext())) {
                    return false;
                }

                int width = view.getWidth();
                int height = view.getHeight();
                float x = e.getX();
                float y = e.getY();

                int hp = width / 6;
                int vp = height / 6;
                y = y + getBinding().layoutChapterContainer.getHeight();
                float min = getResources().getDimension(R.dimen.touch_area_min_height);

                // at the right bottom while auto scroll is on
                if (y >= (int) (vp * 5.25 - min) && x >= width - min && viewerListener != null && viewerListener.isAutoScrollMode()) {
                    // A double tap in the bottom-right corner opens the auto scroll panel while
                    // auto scroll mode is on.
                    viewerListener.showAutoScrollPanel();
                    return false;
                }

                // navigation area: the middle starts auto scroll
                if (!PrefsHelper.getInstance(getContext()).isNavAreaDisabled() && !isAutoScrolling() && !(
                        PrefsHelper.getInstance(getContext()).isNavAreaOnTop() ? y > (int) (vp * 1.25) : y < (int) (vp * 5.25))) {
                    // A double tap in the middle third of the navigation area, x from 2hp to 4hp,
                    // starts auto scroll. Elsewhere in that area it does nothing.
                    if (x >= hp * 2 && x <= hp * 4 && !autoScrolling) {
                        startAutoScroll(true);
                    }
                    return false;
                }

                // With tap-to-toggle-menu on, a double tap toggles the menu, because a single tap
                // then scrolls on confirmation.
                if (!isAutoScrolling() &&
                        PrefsHelper.getInstance(getContext()).isTapToggleMenu() && viewerListener != null) {
                    viewerListener.toggleMenu();
                    return false;
                }

                // With tap-to-toggle-menu off, onSingleTapUp already scrolled on the first tap,
                // and the double tap scrolls once more.
                postTouchAction(vp, width, x, y);
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isDestroyed()) return false;

                View view = getView();
                if (view == null) return false;

                if (isHitOnLink(view.getContext())) {
                    return false;
                }

                int width = view.getWidth();
                int height = view.getHeight();
                float x = e.getX();
                float y = e.getY();

                int hp = width / 6;
                int vp = height / 6;
                y = y + getBinding().layoutChapterContainer.getHeight();
                float min = getResources().getDimension(R.dimen.touch_area_min_height);

                // at the right bottom while auto scroll is on
                if (y >= (int) (vp * 5.25 - min) && x >= width - min && viewerListener != null && viewerListener.isAutoScrollMode()) {
                    // The auto scroll corner is left to onSingleTapUp and onDoubleTap, which open
                    // the panel.
                    return false;
                }

                // navigation area: show the navigation help
                if (!PrefsHelper.getInstance(getContext()).isNavAreaDisabled() && !isAutoScrolling() && !(
                        PrefsHelper.getInstance(getContext()).isNavAreaOnTop() ? y > (int) (vp * 1.25) : y < (int) (vp * 5.25))) {
                    // In the navigation area a single tap posts a NavHelpEvent for the left third,
                    // the right third or the middle.
                    NavHelpEvent ev = new NavHelpEvent();
                    if (x < hp * 2) {
                        ev.left = true;
                    } else if (x > hp * 4) {
                        ev.right = true;
                    } else {
                        ev.center = true;
                    }

                    getBinding().webView.post(() -> postEvent(ev));
                    return false;
                }

                // With tap-to-toggle-menu on, scrolling waits for this confirmation so it does not
                // fire on a double tap. With it off, onSingleTapUp has already scrolled.
                if (!isAutoScrolling() &&
                        PrefsHelper.getInstance(getContext()).isTapToggleMenu() && viewerListener != null) {
                    postTouchAction(vp, width, x, y);
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isDestroyed()) return false;

                View view = getView();
                if (view == null) return false;

                if (isHitOnLink(view.getContext())) {
                    return false;
                }

                int width = view.getWidth();
                int height = view.getHeight();
                float x = e.getX();
                float y = e.getY();

                int vp = height / 6;
                y = y + getBinding().layoutChapterContainer.getHeight();
                float min = getResources().getDimension(R.dimen.touch_area_min_height);

                // at the right bottom while auto scroll is on
                if (y >= (int) (vp * 5.25 - min) && x >= width - min && viewerListener != null && viewerListener.isAutoScrollMode()) {
                    // Tap up in the auto scroll corner opens the panel at once.
                    viewerListener.showAutoScrollPanel();
                    return false;
                }

                // the navigation area is handled on tap confirmed
                if (!PrefsHelper.getInstance(getContext()).isNavAreaDisabled() && !isAutoScrolling()) {
                    if (PrefsHelper.getInstance(getContext()).isNavAreaOnTop()) {
                        if (y <= (int) (vp * 1.25)) {
                            return false;
                        }
                    } else if (y >= (int) (vp * 5.25)) {
                        return false;
                    }
                }

                // With tap-to-toggle-menu on, the scroll waits for onSingleTapConfirmed. Otherwise
                // it happens at once on tap up.
                if (!isAutoScrolling() &&
                        PrefsHelper.getInstance(getContext()).isTapToggleMenu() && viewerListener != null) {
                    return false;
                }

                postTouchAction(vp, width, x, y);
                return false;
            }

            private void postEvent(NavHelpEvent ev) {
                BusHelper.getInstance().post(ev);
            }

        });

        // The header gets its own touch listener for the marquee.
        getBinding().layoutChapterContainer.setOnTouchListener((view, event) -> onChapterHeaderTouch(view, event));
    }

    private boolean isHitOnLink(Context context) {
        // Only link click mode 1 makes taps on anchors or images skip the tap zones; other modes
        // treat them as plain taps. A failing hit test counts as a link, so that tap is ignored.
        if (PrefsHelper.getInstance(context).getLinkClickMode() != 1) {
            return false;
        }

        try {
            WebView.HitTestResult result = getBinding().webView
                    .getHitTestResult();

            if (result != null) {
                switch (result.getType()) {
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                        return true;
                    }

                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean handleHitTestResult(Context context) {
        try {
            WebView.HitTestResult result = getBinding().webView.getHitTestResult();
            int type = result.getType();
            // Only image hits are opened; plain text anchors return false.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // Opening is posted so it runs after the gesture callback.
                getBinding().webView.post(() -> openHitResult(result, context));
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void openHitResult(WebView.HitTestResult result, Context context) {
        // The posted task checks the fragment state again, since it runs later.
        if (!isDestroyed() && !isDetached()) {
            try {
                String extra = result.getExtra();
                if (extra == null) {
                    return;
                }
                // Opens the image URL in WebContentActivity, passing the current background color
                // only when that preference is on.
                startFragmentActivity(this,
                        WebContentActivity.newIntent(context, getNovelName(true), extra, getChapterName(true),
                        PrefsHelper.getInstance(context).isWebContentBgColor() ? bgColor : null));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scroll the chapter content up by one page
     */
    private void scrollUp() {
        if (isDestroyed()) return;

        // if it's loading, just ignore
        if (getBinding().webView.getVisibility() != View.VISIBLE) return;

        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        // Page-up mode uses the WebView's own paging; otherwise the step is a percentage of the
        // view height.
        if (prefs.usePageUpDown()) {
            getBinding().webView.pageUp(false);
        } else {
            // current position
            int sy = getBinding().webView.getScrollY();
            if (sy == 0) {
                // reach the top
                return;
            } else {
                // Example: an 1800 px view at 90% gives an offset of -1620. From scroll y 1000
                // that would go below 0, so the page scrolls to the top instead.
                int offset = -1 * ((int) Math.ceil(getBinding().webView.getHeight() * (prefs.getPageScrollPercent() / 100.f)));
                if (sy + offset < 0) {
                    getBinding().webView.scrollTo(0, 0);
                } else {
                    getBinding().webView.scrollBy(0, offset);
                }
            }
        }
    }

    /**
     * Scroll the chapter content down by one page
     *
     * @return false if nothing more could be done at the bottom
     */
    private boolean scrollDown() {
        if (isDestroyed()) return false;

        // webview is hided, just ignore it
        if (getBinding().webView.getVisibility() != View.VISIBLE)
            return false;

        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        int sy = getBinding().webView.getScrollY();
        int max = getMaxScrollY();

        // At the bottom, the first call only sets edgeReached and reports success. The second
        // clears it and returns false when handleBottomReached says to stop.
        if (isNearBottom(sy, max)) {
            if (edgeReached) {
                edgeReached = false;
                return !handleBottomReached();
            } else {
                edgeReached = true;
                return true;
            }
        } else {
            if (prefs.usePageUpDown()) {
                getBinding().webView.pageDown(false);
            } else {
                int offset = prefs.getPageScrollPercent();
                // The step is capped at the remaining distance. With an 1800 px view at 90%, max
                // 5000 and scroll y 4000, it scrolls min(1000, 1620) = 1000.
                int speed = Math.min(max - sy, (int) Math.ceil(getBinding().webView.getHeight() * (offset / 100.f)));
                getBinding().webView.scrollBy(0, speed);
            }

            return true;
        }
    }

    private void onBookmarkIconClick(View view) {
        // Bookmark toggling is ignored while text-to-speech or auto scroll mode is on.
        if (isTtsActive() || viewerListener.isAutoScrollMode()) {
            return;
        }
        toggleBookmark();
    }

    private void scheduleInsetsUpdate() {
        if (getBinding() == null) {
            return;
        }
        // Only a visible chapter header needs insets, and the update runs 50 ms later.
        if (!PrefsHelper.getInstance(getContext()).isShowChapterHeader()) {
            return;
        }
        getBinding().getRoot().postDelayed(this::applyWindowInsets, 50);
    }

    /**
     * Used when the decor view is not yet attached in onViewCreated; attaching then triggers the
     * first inset update.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            scheduleInsetsUpdate();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {}
    };

    /**
     * remember the original paddings of the chapter header
     */
    private void saveHeaderPadding() {
        // Captured at view creation as the base for every later inset update.
        paddingTop = getBinding().layoutChapterContainer.getPaddingTop();
        paddingBottom = getBinding().layoutChapterContainer.getPaddingBottom();
        paddingRight = getBinding().layoutChapterContainer.getPaddingRight();
        paddingLeft = getBinding().layoutChapterContainer.getPaddingLeft();
        // Header visibility follows its preference only at view creation.
        getBinding().layoutChapterContainer.setVisibility(PrefsHelper.getInstance(getContext()).isShowChapterHeader() ? View.VISIBLE : View.GONE);
    }

    private void applyWindowInsets() {
        if (isDestroyed()) return;

        WindowInsetsCompat wic = ViewCompat.getRootWindowInsets(getActivity().getWindow().getDecorView());
        boolean addTopPadding = false;
        // Top system-bar inset, or 0 when the root insets are not available.
        int statusBarHeight = wic != null
                ? wic.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()).top : 0;

        int paddingStart = paddingLeft;
        int paddingEnd = paddingRight;
        int paddingTp = paddingTop;
        int paddingBtm = paddingBottom;

        if (PrefsHelper.getInstance(getContext()).isFullscreen()) {
            boolean fitCutout = PrefsHelper.getInstance(getContext()).isFitDisplayCutout();
            // With the status bar shown, the header hides its own clock and battery and ignores
            // the cutout. Without it, they are shown and the clock is set to the current time.
            if (PrefsHelper.getInstance(getContext()).isShowStatusBar()) {
                getBinding().textClock.setVisibility(View.GONE);
                getBinding().textBattery.setVisibility(View.GONE);
                fitCutout = false;
            } else {
                getBinding().textClock.setVisibility(View.VISIBLE);
                getBinding().textBattery.setVisibility(View.VISIBLE);
                getBinding().textClock.setText(TimeUtils.getCurrentTime());
            }

            // A txt file with an enabled banner does not fit the cutout.
            if (fitCutout && isTxtFile()) {
                if (bannerListener != null && bannerListener.isAdEnabled()) {
                    fitCutout = false;
                }
            }

            DisplayCutoutCompat dc = null;
            if (wic != null) {
                dc = wic.getDisplayCutout();
            }

            // Landscape without a status bar, or a cutout to fit, adds 12 dp on both sides.
            if ((UiUtils.isLandscape(getActivity()) && !PrefsHelper.getInstance(getContext()).isShowStatusBar()) || (dc != null && fitCutout)) {
                paddingStart += UiUtils.dpToPx(getContext(), 12);
                paddingEnd += UiUtils.dpToPx(getContext(), 12);
            }

            if (dc != null && fitCutout) {
                // let's take into account the display cutout (notches, etc.)
                Rect rec = UiUtils.getCutoutInsets(UiUtils.getUsableScreenWidth(getActivity()), dc);
                // Each side takes the larger of the padding so far and the cutout inset.
                paddingStart = Math.max(paddingStart, rec.left);
                paddingEnd = Math.max(paddingEnd, rec.right);
            } else {
                // The status bar height is added on top only when addTopPadding and hasStatusBar
                // both end true and the status bar is shown.
                boolean toAddTopPadding = PrefsHelper.getInstance(getContext()).isStatusBarPadding();
                boolean hasStatusBar = true;
                if (isTxtFile() && bannerListener != null && bannerListener.isAdEnabled()) {
                    if (!PrefsHelper.getInstance(getContext()).isBannerStatusBar()) {
                        addTopPadding = toAddTopPadding;
                        hasStatusBar = false;
                    }
                } else {
                    addTopPadding = toAddTopPadding;
                }

                if (addTopPadding && PrefsHelper.getInstance(getContext()).isShowStatusBar() && hasStatusBar) {
                    paddingTp += statusBarHeight;
                }
            }
        } else {
            // Outside fullscreen the header shows neither clock nor battery.
            getBinding().textClock.setVisibility(View.GONE);
            getBinding().textBattery.setVisibility(View.GONE);
        }

        getBinding().layoutChapterContainer.setPadding(paddingStart, paddingTp, paddingEnd, paddingBtm);
    }

    /**
     * Apply the text and background colors to the views
     */
    private void applyColors() {
        // Color.parseColor throws IllegalArgumentException for an unparsable string, so textColor
        // and bgColor must hold valid color strings before this runs.
        getBinding().rootLayout.setBackgroundColor(Color.parseColor(bgColor));
        getBinding().rootLayout.invalidate();
        getBinding().webView.setBackgroundColor(Color.parseColor(bgColor));
        getBinding().webView.invalidate();
        getBinding().textChapterTitle.setTextColor(Color.parseColor(textColor));
        getBinding().textChapterTitle.invalidate();

        ColorStateList csl = ColorStateList.valueOf(Color.parseColor(textColor));
        ImageViewCompat.setImageTintList(getBinding().iconBookmark, csl);
        getBinding().iconBookmark.invalidate();

        getBinding().textClock.setTextColor(Color.parseColor(textColor));
        getBinding().textClock.invalidate();
        getBinding().textBattery.setTextColor(Color.parseColor(textColor));
        getBinding().textBattery.invalidate();

        getBinding().textChapterScrollyPercent.setTextColor(Color.parseColor(textColor));
        getBinding().textChapterScrollyPercent.invalidate();

        // Palette extraction runs off the main thread. applyPalette then replaces the background
        // with the image's dominant color.
        if (PrefsHelper.getInstance(getContext()).isBgColorFromImage() && bgImagePath != null) {
            NovelApp.backgroundExecutor().execute(this::loadBackgroundPalette);
        }
    }

    protected final void showBookmarkIcon(boolean show) {
        // The icon shows only when both the caller and the preference allow it.
        if (PrefsHelper.getInstance(getContext()).isShowBookmarkIcon()) {
            getBinding().iconBookmark.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            getBinding().iconBookmark.setVisibility(View.GONE);
        }
    }

    private void scrollToPercent(float max, int offset) {
        if (isDestroyed()) {
            return;
        }

        // Example: 40% of a max of 3000 scrolls to ceil(1200) = 1200.
        int pos = (int) Math.ceil(offset / 100.f * max);
        getBinding().webView.scrollTo(0, pos);
    }

    private static void saveColor(boolean pickBgColor, PrefsHelper prefs, int color) {
        // Colors are stored as ARGB strings in the background or text preference.
        String value = ColorPickerPreference.convertToARGB(color);
        if (pickBgColor) {
            prefs.setBgColor(value);
        } else {
            prefs.setTextColor(value);
        }
    }

    private void showColorPicker(boolean pickBgColor) {
        Context context = getContext();
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        String bg = prefs.getBgColor();
        String text = prefs.getTextColor();
        int bgValue = ColorPickerPreference.convertToColorInt(bg);
        int textValue = ColorPickerPreference.convertToColorInt(text);
        // The dialog receives both current colors and whether the background is being picked.
        ColorPickerDialog dialog = new ColorPickerDialog(context, textValue, bgValue, pickBgColor);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(color -> saveColor(pickBgColor, prefs, color));
        dialog.show();
    }

    private void onTtsScriptResult(String percent) {
        if (isDestroyed()) return;

        TTSService service = null;
        if (viewerListener != null) {
            service = viewerListener.getTTSService();
        }
        // The script result is only used if the service is still there; otherwise text-to-speech
        // is stopped.
        if (service == null) {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to can't get tts service.");
            }
            stopTts();
        } else {
            startTts(service, percent);
        }
    }

    private void startTts(TTSService service, String percent) {
        if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
            AppLogger.debug(TAG, "%s/%s call ts start", getNovelName(true), getChapterName(false));
        }

        NovelContentDataResult result = getViewModel().getContent();

        // Jumps to the '#rl_x' target before speaking starts.
        String script = "weakapp_goto_floor('#rl_x');";
        getBinding().webView.evaluateJavascript(script, null);

        String novelName = getNovelName(false);
        String chapterName = getChapterName(false);
        ContentCacheData data = result.lcr.data;
        // Speaks the page texts from the view model. The next-page URL and the percent string from
        // weakapp_tts are passed along, and the subclass decides whether to stop at the next
        // chapter.
        service.speak(novelName, chapterName, data != null ? data.nextPageURL : null, percent, getViewModel().getPageTexts(), isStopOnNextChapter());
    }

    protected final void scrollToLine(int line) {
        if (getBinding() == null) {
            return;
        }

        // Posted to the WebView so the jump runs on the UI thread after the current event.
        getBinding().webView.post(() -> scrollToTtsLine(line));
    }

    private void scrollToTtsLine(int line) {
        // A negative line marks the end of the text. Text-to-speech stops only if the app has
        // activities and handleBottomReached asks to stop.
        if (line < 0) {
            if (NovelApp.hasActivities() && handleBottomReached()) {
                if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                    AppLogger.debug(TAG, "stop tts due to bottom reached.");
                }
                stopTts();
            }
            return;
        }
        // Lines that arrive after text-to-speech was turned off are ignored.
        if (!isTtsActive()) return;
        String script = "weakapp_goto_floor('#rl_" + line + "');";
        getBinding().webView.evaluateJavascript(script, null);
    }

    protected final int getContentLength() {
        if (isContentError()) {
            return 0;
        }

        ContentCacheData data = getViewModel().getContent().lcr.data;
        int length = data.content_len;
        // A zero stored length falls back to the content string's length. For example, content_len
        // 0 with 3200 characters gives 3200.
        if (length == 0 && data.content != null) {
            length = data.content.length();
        }

        return length;
    }

    protected final boolean isContentError() {
        // Content counts as an error unless a result exists with data and with none of the err,
        // verify, forbidden or unexpected flags set.
        boolean err = true;
        if (!getViewModel().hasContent()) {
            return err;
        }

        LoadContentResult lcr = getViewModel().getContent().lcr;
        if (lcr != null && !lcr.err && !lcr.verify && !lcr.forbidden && !lcr.unexpected && lcr.data != null) {
            err = false;
        }

        return err;
    }

    private void onContentReset(@SuppressWarnings("unused") Void v) {
        // Clears the load flags so the next content is written to a fresh page and its position is
        // restored again. contentReset also stops reloadContent until onContentLoaded.
        contentLoaded = false;
        contentReset = true;

        positionRestored = false;
        pageFinished = false;
    }

    protected final void reloadContent() {
        // No reload runs while a reset is waiting for its new content.
        if (contentReset) return;

        TTSService service = null;
        if (viewerListener != null) {
            service = viewerListener.getTTSService();
        }
        // The service forgets this chapter and the view model its page texts, so text-to-speech
        // gets them again for the new page.
        if (service != null) {
            service.clearChapter(getChapterName(false));
        }
        getViewModel().setPageTexts(null);

        stopAutoScroll(true);
        clearSearch();
        // The position is saved before the WebView is hidden and its content replaced.
        saveReadPosition();
        hideWebView();
        showLoading();
        onReloadContent();
    }

    protected final void showLoading() {
        getViewModel().setLoading(true);
    }

    protected abstract void onReloadContent();

    /**
     * Called when the encoding of txt or epub file is changed
     * @return true if it's handled, else the content is reloaded
     */
    protected abstract boolean handleEncodingChanged();

    protected final boolean isAutoScrolling() {
        return this.autoScrolling;
    }

    @Override
    protected void onReturnFromPause() {
        // Text settings are reread with force, so a changed floors mode is applied to the current
        // page, and insets are recomputed.
        super.onReturnFromPause();
        loadTextSettings(true);
        scheduleInsetsUpdate();
    }

    protected final void stopAutoScroll(boolean notifyViewer) {
        // The delayed action is cancelled in every case, even when auto scroll was not running.
        handler.removeCallbacks(delayedActionRunnable);

        if (!autoScrolling && !autoScrollPending) {
            return;
        }

        autoScrolling = false;
        autoScrollPending = false;
        stopAutoScrollRunnables();
        // Only the visible page notifies the viewer.
        if (notifyViewer && getUserVisibleHint()) {
            viewerListener.onAutoScrollStopped();
        }
    }

    /**
     * @return true if the content should be reloaded when shown during tts
     */
    protected abstract boolean needsReload();

    /**
     * Called when the bottom of the chapter is reached
     * @return true if auto scroll or tts should stop
     */
    protected abstract boolean handleBottomReached();

    private void loadTextSettings(boolean force) {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        longPressDisabled = prefs.isLongClickDisabled();
        textColor = prefs.getTextColor();
        bgColor = prefs.getBgColor();
        bgImagePath = prefs.getBgImagePath();
        // A background image path whose file no longer exists is dropped, so no image style is
        // built for it.
        if (!TextUtils.isEmpty(bgImagePath) && !new File(bgImagePath).exists()) {
            bgImagePath = null;
        }
        fontSize = PrefsHelper.getInstance(getContext()).getTextSize();
        lineHeight = PrefsHelper.getInstance(getContext()).getLineHeight();
        letterSpacing = PrefsHelper.getInstance(getContext()).getLetterSpacing();
        horizontalPadding = PrefsHelper.getInstance(getContext()).getTextPaddingH();

        // force is true on return from pause: a changed floors mode is applied to the loaded page
        // by script. On first load the mode is only recorded, since buildHtmlHead already builds
        // the page with it.
        if (force) {
            int mode = PrefsHelper.getInstance(getContext()).getFloorsMode();
            if (floorMode != mode) {
                String script;
                if (PrefsHelper.getInstance(getContext()).isHideFloors()) {
                    script = "weakapp_hide_floors();";
                } else {
                    boolean onLeft = PrefsHelper.getInstance(getContext()).isFloorsOnLeft();
                    script = "weakapp_floors(" + (onLeft ? "true" : "false") + ");";
                }

                getBinding()
                        .webView.evaluateJavascript(script, null);
                floorMode = mode;
            }
        } else {
            floorMode = PrefsHelper.getInstance(getContext()).getFloorsMode();
        }
    }

    protected final void clearSearch() {
        // Only the visible page clears matches and tells the viewer that search is off.
        if (!getUserVisibleHint()) return;
        getBinding().webView.clearMatches();
        viewerListener.setSearching(false);
    }

    protected final void setChapterTitle(String text, boolean updateTitle) {
        // The title always returns to a single visible ellipsized line; a null text changes
        // nothing else.
        getBinding().textChapterTitle.setSelected(false);
        getBinding().textChapterTitle.setEllipsize(TextUtils.TruncateAt.END);
        getBinding().textChapterTitle.setSingleLine();
        getBinding().textChapterTitle.setVisibility(View.VISIBLE);

        if (text == null) {
            return;
        }
        // Longer titles are cut to 50 characters, and the activity title is updated only when
        // asked.
        if (text.length() > 50) {
            text = text.substring(0, 50);
        }
        getBinding().textChapterTitle.setText(text);
        if (updateTitle) {
            requireActivity().setTitle(text);
        }
    }

    @Override
    protected void onBindingCreated(FragNovelContentBinding binding) {
        binding.setViewModel(getViewModel());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UiUtils.setupRefreshLayout(getBinding().refreshLayout);
        // Pull-to-refresh is allowed only when canChildScrollUp returns false.
        getBinding().refreshLayout.setOnChildScrollUpCallback((refreshLayout, target) -> BaseNovelContentFrag.this.canChildScrollUp(refreshLayout, target));
        getBinding().refreshLayout.setOnRefreshListener(this::onRefresh);

        // Changes to the default preferences reach onPreferenceChanged for as long as the view
        // lifecycle lasts.
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(PreferenceManager.getDefaultSharedPreferences(requireContext()), key -> BaseNovelContentFrag.this.onPreferenceChanged(key)));
        // The encoding picked for a TXT or EPUB file is kept in the sites preferences.
        getViewLifecycleOwner().getLifecycle().addObserver(new SharedPreferencesObserver(PrefsHelper.getInstance(requireContext()).getSitesPrefs(), key -> BaseNovelContentFrag.this.onPreferenceChanged(key)));

        BusHelper.getInstance().register(busListener);

        // loadTextSettings must run before applyColors, which parses the colors it reads. The
        // paddings are saved before any inset update can use them.
        saveHeaderPadding();
        setupGestureDetectors();

        loadTextSettings(false);
        setupWebView(getBinding().webView, false);

        setupBookmarkIcon();
        updateDensity();
        applyColors();

        View decor = getActivity().getWindow().getDecorView();
        // Insets are only available once the decor view is attached; otherwise the attach listener
        // triggers the update.
        if (decor.isAttachedToWindow()) {
            scheduleInsetsUpdate();
        } else {
            decor.addOnAttachStateChangeListener(attachListener);
        }
    }

    protected void setupWebView(WebView webView, boolean loadImageOnly) {
        // With hardware acceleration the layer type follows a preference; without it no layer is
        // set.
        if (webView.isHardwareAccelerated()) {
            if (PrefsHelper.getInstance(getContext()).isHardwareLayer()) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setJavaScriptEnabled(true);
        // disable the javascript window.open
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(false);
        // loadImageOnly blocks network images, and for such a view none of this fragment's
        // listeners are installed.
        webView.getSettings().setBlockNetworkImage(loadImageOnly);

        // No cache is used. File access stays on for the local fonts, styles, scripts and images
        // loaded through file URLs.
        webView.clearCache(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // enable third party cookies
        CookieHelper.enableThirdPartyCookies(webView);

        if (!loadImageOnly) {
            // The main content view must be a MyWebView for the scroll listener cast below.
            webView.setOnTouchListener(this);
            webView.setOnLongClickListener(this);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
            ((MyWebView)webView).setOnScrollChangedListener(this);
            webView.setFindListener(this);
        }
    }

    private String buildHtmlHead() {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        // A custom font is used only when the path is set, is not 'system-default' and the file
        // exists. It is declared as 'myfont' and applied to .novel.
        String src = prefs.getFontPath();
        String fontFamily = "";
        String fontFace = "";

        if (src!=null && src.trim().length()>0 && !src.equalsIgnoreCase("system-default")) {
            File file = new File(src);
            if (file.exists()) {
                fontFace = "@font-face {font-family: 'myfont'; src: url('" + Uri.fromFile(file) + "');} ";
                fontFamily = "font-family: 'myfont';";
            }
        }

        String bgImageStyle = "";
        // The background image style comes from a string resource filled with the file URI,
        // 'fixed' unless the image scrolls, and 'repeat-y' or 'no-repeat'.
        if (!TextUtils.isEmpty(bgImagePath)) {
            if (bgImagePath != null && new File(bgImagePath).exists()) {
                boolean scrollBg = prefs.isBgImageScroll();
                boolean vrepeat = prefs.isBgImageRepeat();
                bgImageStyle = getString(R.string.web_background, Uri.fromFile(new File(bgImagePath)), (scrollBg ? "" : "fixed"), (vrepeat ? "repeat-y" : "no-repeat"));
            }
        }

        String wordWrap = "";
        if (prefs.isWordBreak()) {
            wordWrap = "word-wrap: break-word; word-break: break-all;";
        }

        // Floor links get display:none when floors are hidden. Floor positions are left-aligned
        // only when they are shown and set to the left.
        boolean hideFloorNumber = prefs.isHideFloors();
        boolean leftAlign = !hideFloorNumber && prefs.isFloorsOnLeft();

        // Colors, font size, line height (as a percentage), letter spacing and horizontal padding
        // come from the fields, so those must be loaded before a page is built.
        String html = "" +
                "<head>" +
                "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" +
                "<meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=0' />" +
                "<title></title>" +
                "<link rel='stylesheet' type='text/css' href='file:///android_asset/html/webview.css'>" +
                "<script type='text/javascript' src='file:///android_asset/html/jquery3.4.1.min.js'></script>" +
                "<style>" +
                fontFace +
                "body {background-color: " + bgColor + "; " + bgImageStyle + "} body > div {font-size: " + fontSize + "rem;} a {color: " + textColor + "} select {width: 150px;height: 45px;color: " + textColor + ";background-color: transparent;border:1px solid " + textColor + ";outline: none;} " +
                "div.selectpage {text-align:center;font-size: 1.5em; } " +
                ".novel {" + fontFamily + "color: " + textColor + "; font-size: 1.5em; line-height: " + lineHeight + "%; letter-spacing: " + letterSpacing + "px; padding-right: " + horizontalPadding + "px; padding-left: " + horizontalPadding + "px;padding-top: 10px; padding-bottom: 10px;" + wordWrap + "} " +
                "a.deco {text-decoration: underline;font-weight: 900;display: " + (hideFloorNumber ? "none" : "inline") + ";} " +
                ".novel .chapterpos {text-align: " + (leftAlign ? "left" : "right") + ";display: block;} " +
                "</style>" +
                "</head>";
        return html;
    }

    private String buildHtmlScripts() {
        // jQuery is kept under the alias jQ. These scripts are placed at the end of the body so
        // they run after the content.
        return "<script>var jQ=jQuery.noConflict(false);</script><script type='text/javascript' src='file:///android_asset/html/jquery.lazyload.js'></script><script type='text/javascript' src='file:///android_asset/html/jquery.scrollstop.min.js'></script><script type='text/javascript' src='file:///android_asset/html/webview.js'></script>";
    }

    /**
     * Called when a link ending with #weakapp is clicked
     */
    protected void onWeakappLinkClicked(WebView view, String url, boolean floorLinkOnly) {
    }

    /**
     * Handle content element click
     */
    private void postTouchAction(int vp, int width, float x, float y) {
        // Posted so the scroll runs after the gesture callback returns.
        getBinding().webView.post(() -> handleTapScroll(y, vp, x, width));
    }

    private void handleTapScroll(float y, int vp, float x, int width) {
        if (isDestroyed() || isDetached()) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Vertical mode: the top part scrolls up when that is enabled, and everything else scrolls
        // down. With vp 200, the up area ends at y 500 when navigation is on top, 450 when
        // navigation is off, and 400 otherwise.
        if (PrefsHelper.getInstance(context).isTapScrollVertical()) {
            // top-bottom
            if (PrefsHelper.getInstance(context).isTapScrollUp()) {
                if (PrefsHelper.getInstance(getContext()).isNavAreaOnTop()) {
                    if (y <= (int) (vp * 2.5)) {
                        scrollUp();
                        return;
                    }
                } else if (y <= (PrefsHelper.getInstance(context).isNavAreaDisabled() ? (int) (vp * 2.25) : vp * 2)) {
                    scrollUp();
                    return;
                }
            }

            scrollDown();
        } else if (PrefsHelper.getInstance(context).isTapScrollHorizontal()) {
            // page up down, using the left/right
            if (x <= width * 1.f / 2 && PrefsHelper.getInstance(context).isTapScrollUp()) {
                scrollUp();
                return;
            }

            scrollDown();
        }
    }

    protected final boolean isTtsActive() {
        // False when no host is attached.
        return viewerListener != null && viewerListener.isTtsOn();
    }

    protected boolean isStopOnNextChapter() {
        return false;
    }

    protected boolean isTxtFile() {
        return false;
    }

    @Override
    public boolean getUserVisibleHint() {
        // When the arguments did not ask for a visibility check, every instance reports itself
        // visible.
        if (!checkUserVisible) return true;
        return userVisibleFlag;
    }

    /**
     * Subclasses return an element id without '#'. restorePosition jumps to it when no bookmark or
     * read log exists.
     */
    protected String getAnchor() { return null; }

    private void onFloorSelected(String postId) {
        // Without a floor, the dialog falls back to choosing a position by percent. Otherwise two
        // jumps run: to the floor, then to '#post_x'.
        if (postId == null) {
            showPosPercentDialog();
        } else {
            String script = "weakapp_goto_floor('#" + postId + "');" + "weakapp_goto_floor('#post_x');";
            getBinding().webView.evaluateJavascript(script, null);
        }
    }

    protected final void showFloorsDialog(List list) {
        // A null or empty floor list opens the percent dialog instead. The dialog is not shown
        // when the fragment is not added, and an IllegalStateException from the fragment manager
        // is ignored.
        if (list != null && !list.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("tw.mivetra.easyreader.args.EXTRA_CONTENT_FLOORS", JsonUtils.toJson(list));
            ContentFloorsDialog frag = new ContentFloorsDialog();
            frag.setArguments(bundle);
            frag.setOnFloorSelectedListener(this::onFloorSelected);
            try {
                if (isAdded()) {
                    frag.show(getParentFragmentManager(), null);
                }
            } catch (IllegalStateException e) {}
        } else {
            showPosPercentDialog();
        }
    }

    private void showPosPercentDialog() {
        float maxScrollY = getMaxScrollY();
        // Example: scroll y 750 of a max of 3000 opens at 25%, and the value is clamped to 0 to
        // 100. The max is captured now and reused when a jump is chosen.
        int offset = (int) Math.floor(getWebScrollY() * 100.f / maxScrollY);

        if (offset > 100) {
            offset = 100;
        }
        if (offset < 0) {
            offset = 0;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("tw.mivetra.easyreader.args.EXTRA_CONTENT_POS_PERCENT", offset);
        ContentPosPercentDialog frag = new ContentPosPercentDialog();
        frag.setArguments(bundle);
        frag.setOnContentJumpToListener(percent -> scrollToPercent(maxScrollY, percent));
        try {
            if (isAdded()) {
                frag.show(getParentFragmentManager(), null);
            }
        } catch (IllegalStateException e) {}
    }

    protected final void stopAutoScrollRunnables() {
        // Stops both scroll loops, lets the scrollbar fade again and refreshes the percent label.
        handler.removeCallbacks(autoScrollRunnable);
        handler.removeCallbacks(idleScrollRunnable);
        getBinding().webView.setScrollbarFadingEnabled(true);
        updateScrollPercent();
    }

    /**
     * Start the auto scroll
     */
    protected final void startAutoScrollRunnable() {
        handler.removeCallbacks(autoScrollRunnable);
        // The first tick waits for the configured interval, and the scrollbar stays visible while
        // scrolling.
        handler.postDelayed(autoScrollRunnable, PrefsHelper.getInstance(getContext()).getAutoScrollInterval());
        getBinding().webView.setScrollbarFadingEnabled(false);
        // start scrolling immediately
        getBinding().webView.scrollBy(0, 1);
    }

    /**
     * Show the percent of the chapter scrolled
     */
    private void updateScrollPercent() {
        int percent = getScrollPercent();

        // A 0 percent shows no label.
        if (percent == 0) {
            getBinding().textChapterScrollyPercent.setText("");
        } else {
            getBinding().textChapterScrollyPercent.setText(getString(R.string.label_chapter_scrolly_percent, percent));
        }
    }

    protected abstract String getNovelName(boolean title);
    protected abstract String getChapterName(boolean title);

    private void onTopScrolled(String value) {
        // The result of weakapp_goto_top is ignored; reading starts once the top was requested.
        runTtsJs();
    }

    /**
     * @return true if the loaded event belongs to this content
     */
    protected abstract boolean isSameContent(int index);

    protected final void stopTts() {
        // Without activities nothing is stopped here.
        if (!NovelApp.hasActivities()) return;
        if (viewerListener != null) {
            viewerListener.stopTts(true);
        }
    }

    @Override
    public void onFindResultReceived(int which, int count, boolean isDone) {
        if (isDestroyed()) return;

        // Only the final find result is forwarded, with the active match index and the match
        // count.
        if (!isDone) {
            return;
        }

        if (viewerListener == null) {
            return;
        }

        viewerListener.onFindResult(which, count);
    }

    protected void onContentShown() {
        if (isDestroyed() || !getUserVisibleHint()) {
            return;
        }

        // The title marquee starts half a second after the page is shown.
        handler.postDelayed(this::startTitleMarquee, 500);
        // A search queued while the page was hidden runs now.
        if (searchPending && searchQuery != null) {
            searchActive = true;
            searchPending = false;
            getBinding().webView.requestFocus();
            getBinding().webView.findAllAsync(searchQuery);
        }

        boolean ttsOn;
        TTSService service;
        if (viewerListener != null) {
            ttsOn = isTtsActive();
            service = viewerListener.getTTSService();
        } else {
            service = null;
            ttsOn = false;
        }

        // Nothing more to do unless auto scroll is pending or text-to-speech is on.
        if (!autoScrollPending && !ttsOn) {
            return;
        }

        if (NovelApp.hasActivities()) {
            if (ttsOn && service != null) {
                // A service reading another chapter means this page is not the one being read, so
                // text-to-speech stops.
                if (!service.isSameChapter(getChapterName(false))) {
                    if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                        AppLogger.debug(TAG, "stop tts due to chapter is not the same.");
                    }
                    handler.removeCallbacks(delayedActionRunnable);
                    stopTts();
                    return;
                }

                // While still speaking, only the view is synced to the current line.
                if (service.isSpeaking()) {
                    if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                        AppLogger.debug(TAG, "%s/%s tts is speaking", getNovelName(true), getChapterName(false));
                    }
                    prepareTts(false, false);
                    return;
                }

                if (!ttsPending && needsReload()) {
                    // once: the reloaded page is then read, not reloaded again
                    markTtsPending();
                    reloadContent();
                    return;
                }
            }

            // Otherwise the delayed action runs after the configured seconds; onAutoScrollTimeout
            // then resumes reading or auto scroll.
            handler.removeCallbacks(delayedActionRunnable);
            int delay = PrefsHelper.getInstance(getContext()).getDelayActionSeconds();
            handler.postDelayed(delayedActionRunnable, delay * 1000L);
        } else if (ttsOn) {
            // Without activities, a running text-to-speech is handed straight to prepareTts from
            // the top.
            prepareTts(true, true);
        }
    }

    private void startTitleMarquee() {
        if (!isDestroyed() && getUserVisibleHint()) {
            getBinding().textChapterTitle.setMarqueeRepeatLimit(1);
            getBinding().textChapterTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            getBinding().textChapterTitle.setSelected(true);
        }
    }

    protected final void showContentSettings() {
        // Day and night modes have their own option arrays. The choice comes back on the bus as a
        // ChoiceDialog.Result tagged with contentSettingsEventTag.
        String[] options = PrefsHelper.getInstance(getContext()).isDayMode() ? getResources().getStringArray(R.array.day_content_settings_options) :
                getResources().getStringArray(R.array.night_content_settings_options);
        ChoiceDialog dlg = ChoiceDialog.newInstance(new ChoiceDialog.Builder(BaseNovelActivity.contentSettingsEventTag, options).build());
        dlg.showWithTag(getParentFragmentManager());
    }

    private void setupBookmarkIcon() {
        // Txt files get no bookmark click handler.
        if (!isTxtFile()) {
            getBinding().iconBookmark.setOnClickListener(this::onBookmarkIconClick);
        }
    }

    /**
     * Within 25 px of the max counts as the bottom. For example, 4980 against 5000 counts, and
     * 4970 does not.
     */
    private boolean isNearBottom(int sy, int max) { return (Math.abs(max - sy) <= 25); }

    private boolean isWebViewVisible() { return !isDestroyed() && getBinding().webView.getVisibility() == View.VISIBLE; }

    private void runTtsJs() {
        // The string result of weakapp_tts is passed on as the percent for startTts.
        getBinding().webView.evaluateJavascript("weakapp_tts();", this::onTtsScriptResult);
    }

    /**
     * Default is no bookmark, so restorePosition falls back to the read log.
     */
    protected Bookmark getBookmark() { return null; }

    /**
     * @return the web content height saved in the read log
     */
    protected abstract int getBookmarkContentHeight();

    /**
     * @return content length saved in the read log
     */
    protected abstract int getBookmarkContentLen();

    /**
     * @return scroll y saved in the read log
     */
    protected abstract int getBookmarkScrollY();

    /**
     * Logs the call through the imported Logger, ignores a null intent, then starts the activity
     * from the fragment.
     */
    public static void startFragmentActivity(Fragment frag, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        frag.startActivity(intent);
    }

    /**
     * Restore the scroll position after the page is loaded
     */
    private final Runnable restorePositionRunnable = this::restorePosition;

    /**
     * Update the scroll percent
     */
    private final Runnable scrollUpdateRunnable = this::refreshScrollPercent;

    /**
     * Delayed action after the page is shown
     */
    private final Runnable delayedActionRunnable = this::onAutoScrollTimeout;

    /**
     * Drives page loading: onPageStarted hides the page, and onPageFinished restores the position
     * or shows the page. Every URL load and resource request also goes through this client.
     */
    final WebViewClient webViewClient = new WebViewClient() {

        // Used for in-page jumps and blank pages: the page is only revealed when the view model
        // already has content.
        private void finishLoadIfHasContent() {
            if (isDestroyed() || !getViewModel().hasContent())
                return;

            getBinding().progressLoading.progressBar.setVisibility(View.GONE);
            showWebView();
            onContentShown();
        }

        private void finishLoad() {
            if (isDestroyed()) return;
            getBinding().progressLoading.progressBar.setVisibility(View.GONE);
            showWebView();
            onContentShown();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (isDestroyed()) return;
            pageFinished = true;
            boolean restorePos = getAnchor() != null;

            // A page counts as the chapter itself when its URL has no '#post_', '#rl_' or
            // '#selectpage' target and, except for txt files, is not about:blank or a base64 data
            // URL. Txt files are written with a null base URL in loadContent.
            if (!postMatcher.reset(url).find()
                    && (isTxtFile() || !url.equals("about:blank") && !url.startsWith("data:text/html;charset=utf-8;base64"))
                    && !lineMatcher.reset(url).find() && !url.endsWith("#selectpage")) {
                if (!NovelApp.hasActivities()) return;

                boolean playTTS = isTtsActive();
                // scroll to the line
                if (playTTS && isWebViewVisible() && getUserVisibleHint()) {
                    int line = viewerListener.getTTSService().getCurrentLine(getChapterName(false));
                    if (line >= 0) {
                        String script = "weakapp_goto_floor('#rl_" + line + "');";
                        getBinding().webView.evaluateJavascript(script, null);
                        return;
                    }
                }

                String logUrl = url.startsWith("file://") ? Uri.parse(url).getLastPathSegment() : url;
                AppLogger.debug(TAG, "%s (%s) onPageFinished. isTxtFile: %s, bm: %s, rl: %s, anchor: %s, ttsing: %s, visible: %s", getNovelName(true), logUrl, isTxtFile(), hasBookmark(), hasReadLog(), restorePos, playTTS, getUserVisibleHint());

                // Otherwise a saved position is restored 500 ms later, after recording the current
                // height for the stability check. The order is a bookmark with a positive scroll
                // y, then a read log with a nonzero scroll y not yet restored, then an anchor.
                if (!playTTS || !getUserVisibleHint()) {
                    if (hasBookmark()) {
                        // A bookmark with a scroll y of 0 or less is shown from the top without a
                        // restore.
                        if (getBookmark().scrolly > 0) {
                            lastContentHeight = getWebContentHeight();
                            handler.postDelayed(restorePositionRunnable, 500);
                            return;
                        }
                    } else if (hasReadLog() && !positionRestored) {
                        if (getBookmarkScrollY() != 0) {
                            lastContentHeight = getWebContentHeight();
                            handler.postDelayed(restorePositionRunnable, 500);
                            return;
                        }
                    } else if (getAnchor() != null) {
                        lastContentHeight = getWebContentHeight();
                        handler.postDelayed(restorePositionRunnable, 500);
                        return;
                    }
                }
                // No saved position: the page is shown at once.
                positionRestored = true;
                getBinding().webView.post(this::finishLoad);
                return;
            }

            // In-page jumps only reveal the page if it is still hidden.
            if (getBinding().webView.getVisibility() != View.VISIBLE) {
                getBinding().webView.post(this::finishLoadIfHasContent);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isDestroyed()) return;

            String logUrl = url;
            if (logUrl != null && logUrl.startsWith("file://")) {
                logUrl = Uri.parse(logUrl).getLastPathSegment();
            }
            AppLogger.debug(TAG, "%s (%s) onPageStarted. isTxtFile: %s", getNovelName(true), logUrl, isTxtFile());

            // A started page clears the view model's loading state and shows the progress bar in
            // place of the hidden WebView. The restore counters start over for this page.
            getViewModel().setLoading(false);
            BaseNovelContentFrag.this.hideWebView();
            getBinding().progressLoading.progressBar.setVisibility(View.VISIBLE);
            getBinding().progressLoading.progressBar.setIndeterminate(true);
            BaseNovelContentFrag.this.lastContentHeight = 0;
            BaseNovelContentFrag.this.retryCount = 0;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Below Android 8.0 false is returned. Otherwise the view is removed from its parent
            // and destroyed, and returning true tells the system the app handled the renderer
            // loss.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false;
            }

            super.onRenderProcessGone(view, detail);

            // The renderer is gone, remove and destroy the WebView
            if (view != null) {
                ((ViewGroup)view.getParent()).removeView(view);
                view.destroy();
            }
            return true; // App will not crash
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return shouldOverrideUrlLoading(webView, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every URL load is cancelled. The verification link opens the verification page,
            // '#weakapp' links go to the subclass hook, and all other navigation is blocked.
            if (isDestroyed()) {
                return true;
            }

            if (url.equals("weakapp://easyreader_verify")) {
                BaseNovelContentFrag.this.onVerifyRequested();
                return true;
            }
            if (url.endsWith("#weakapp")) {
                onWeakappLinkClicked(webView, url, true);
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Every resource request is offered to IOUtils.loadLocalFile, and its response is
            // returned as is.
            return IOUtils.loadLocalFile(view.getContext(), request.getUrl().toString());
        }
    };

    final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isDestroyed()) return;

            getBinding().progressLoading.progressBar.setIndeterminate(false);
            // With a read log the bar stops at 90, so restorePosition can set 95 and
            // onLoadFinished 100.
            int progress = hasReadLog() ? 90 : newProgress;
            getBinding().progressLoading.progressBar.setProgress(progress);
        }

    };

    private void applyPalette(Palette palette) {
        applySwatch(palette.getDominantSwatch());
    }

    private void onTtsStateChanged(Boolean visible) {
        // Only acts while text-to-speech is on. A null value means no text body and stops it;
        // otherwise the value is passed as fromTop.
        if (isTtsActive()) {
            if (visible == null) {
                AppLogger.warn(TAG, "%s - No tts body.", getNovelName(true));
                stopTts();
            } else {
                prepareTts(visible, false);
            }
        }
    }

    private void prepareTts(boolean fromTop, boolean loadIfMissing) {
        // Any call here ends the pending reload-for-TTS state.
        ttsPending = false;
        if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
            AppLogger.debug(TAG, "%s - has activities: %s, visible to user: %s", getNovelName(true), NovelApp.hasActivities(), getUserVisibleHint());
        }
        // Reading is only prepared by the visible page while the app has activities.
        if (!NovelApp.hasActivities() || !getUserVisibleHint()) return;

        if (!getViewModel().hasContent()) {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to no data result.");
            }
            stopTts();
            return;
        }

        TTSService service = null;
        if (viewerListener != null) {
            service = viewerListener.getTTSService();
        }

        if (service == null) {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to no tts service 2.");
            }
            stopTts();
            return;
        }

        // Page texts are taken from the service when the view model has none.
        String[] pageTexts = service.getPageTexts(getChapterName(false));
        if (!getViewModel().hasPageTexts()) {
            getViewModel().setPageTexts(pageTexts);
        }
        if (!getViewModel().hasPageTexts()) {
            // Without texts, loadIfMissing starts loading them through the view model; the log
            // tells a new load from one in progress. Otherwise text-to-speech stops.
            if (loadIfMissing) {
                if (getViewModel().startLoad(fromTop)) {
                    AppLogger.debug(TAG, "%s - Prepare to get tts body", getNovelName(true));
                } else {
                    AppLogger.debug(TAG, "%s - Getting tts body", getNovelName(true));
                }
            } else {
                AppLogger.warn(TAG, "%s - No tts body.", getNovelName(true));
                stopTts();
            }
            return;
        }

        int line = service.getCurrentLine(getChapterName(false));
        // A negative line starts reading anew, from the top when asked, or from the weakapp_tts
        // result otherwise. While speaking, the view follows the line; otherwise weakapp_tts runs
        // again.
        if (line < 0) {
            if (fromTop) {
                getBinding().webView.evaluateJavascript("weakapp_goto_top();", value -> BaseNovelContentFrag.this.onTopScrolled(value));
            } else {
                runTtsJs();
            }
        } else if (service.isSpeaking()) {
            // scroll to the line
            String script = "weakapp_goto_floor('#rl_" + line + "');";
            getBinding().webView.evaluateJavascript(script, null);
        } else {
            runTtsJs();
        }
    }

    /**
     * Scroll to the saved position, adjusted to the current content height
     *
     * @param max              max scroll y
     * @param curContentHeight current content height
     * @param bmScrolly        saved scroll y
     * @param bmContentHeight  saved content height
     * @param contentLen       saved content length
     */
    protected final void restoreScrollPosition(int max, int curContentHeight, int bmScrolly, int bmContentHeight, int contentLen) {
        int length = getContentLength();
        float pos;
        // Content longer than when saved keeps the saved scroll y as is. Otherwise a changed
        // height rescales it.
        if (length > contentLen && contentLen != 0) {
            AppLogger.info(TAG, "Content length is changed. %s -> %s", contentLen, length);
            pos = bmScrolly;
        } else if (curContentHeight != bmContentHeight) {
            float oldHeight = bmContentHeight;
            // Example: saved scroll y 1000 at height 4000, with a current height of 5000. The
            // ratio is 1.25, scaled is 1250 and adjust is floor(40) = 40. The page grew, so pos is
            // 1290, later capped at max.
            float ratio = curContentHeight / oldHeight;
            // A height of 2.5 times the saved one or more is retried first. After the retries the
            // scaling is still applied.
            if (ratio >= 2.5) {
                AppLogger.debug(TAG, "%s (%s, content height from %s -> %s, not make sense.", getNovelName(true), getChapterName(false), bmContentHeight, curContentHeight);
                if (retryRestorePosition()) {
                    return;
                }
            }
            float scaled = bmScrolly * ratio;
            int adjust = (int) Math.floor(oldHeight * 0.01F);
            // The 1% adjustment moves the position up when the page shrank and down when it grew.
            if (bmContentHeight > curContentHeight) {
                pos = scaled - adjust;
            } else {
                pos = scaled + adjust;
            }
        } else {
            pos = bmScrolly;
        }

        float maxPos = max;
        if (pos > maxPos) {
            pos = maxPos;
        }
        // Negative positions retry, then fall back to 0.
        if (pos < 0.0F) {
            AppLogger.debug(TAG, "%s (%s, New Pos is smaller than 0, Current: %s", getNovelName(true), getChapterName(false), pos);
            if (retryRestorePosition()) {
                return;
            }
            pos = 0.0F;
        }

        AppLogger.info(TAG, "%s (%s) New Pos: %s/%s Max: %s", getNovelName(true), getChapterName(false), (int) Math.floor(pos), curContentHeight, max);
        getBinding().webView.scrollTo(0, (int) Math.floor(pos));
    }

    protected void onTtsServiceEvent(TTSService.TTSServiceEvent event) {
        // Immediate line changes jump now. Others go through scrollToLine, which also handles a
        // negative end-of-text line.
        if (event.lineChanged) {
            if (event.immediate) {
                if (isTtsActive() && event.line >= 0) {
                    getBinding().webView.evaluateJavascript("weakapp_goto_floor('#rl_" + event.line + "');", null);
                }
            } else {
                scrollToLine(event.line);
            }
        }
    }

    protected final void onContentLoaded(NovelContentDataResult result) {
        // New content clears the reset guard. It is written to the WebView only when the result
        // asks for it and no page has finished yet.
        contentReset = false;
        contentLoaded = true;
        if (result.loadContent && !pageFinished) {
            LoadContentResult lcr = result.lcr;
            if (hasReadLog()) {
                AppLogger.info(TAG, "%s (%s) Has readlog. scrolly: %s, contentheight: %s, contentlen: %s", getNovelName(true),
                        getChapterName(false), getBookmarkScrollY(), getBookmarkContentHeight(), getBookmarkContentLen());
            }
            loadContent(lcr.data, lcr.err, lcr.verify);
        }
    }

    protected void onNovelBusCmd(BaseNovelActivity.NovelBusCmd cmd) {
        int id = cmd.id;
        if (id == R.id.novel_cmd_find_next || id == R.id.novel_cmd_find_prev) {
            // Find next and previous only act during an active search.
            if (!searchActive) {
                return;
            }
            getBinding().webView.findNext(id == R.id.novel_cmd_find_next);
        } else if (id == R.id.novel_cmd_page_changed) {
            // A page change clears the search. In auto scroll mode or during text-to-speech, the
            // delayed action is scheduled, and auto scroll is marked pending only in auto scroll
            // mode.
            clearSearch();
            if (viewerListener == null) {
                return;
            }
            if (viewerListener.isAutoScrollMode() || isTtsActive()) {
                autoScrollPending = viewerListener.isAutoScrollMode();
                if (isWebViewVisible()) {
                    handler.removeCallbacks(delayedActionRunnable);
                    int delay = PrefsHelper.getInstance(getContext()).getDelayActionSeconds();
                    handler.postDelayed(delayedActionRunnable, delay * 1000L);
                }
            }
        } else if (id == R.id.novel_cmd_update_clock) {
            // Clock and battery updates stop the title marquee.
            getBinding().textChapterTitle.setSelected(false);
            getBinding().textClock.setText(cmd.clock);
        } else if (id == R.id.novel_cmd_update_battery) {
            getBinding().textChapterTitle.setSelected(false);
            getBinding().textBattery.setText(cmd.battery);
        } else if (id == R.id.novel_cmd_volkey) {
            // Volume keys scroll one page only once content is loaded.
            if (contentLoaded) {
                if (cmd.up) {
                    scrollUp();
                } else {
                    scrollDown();
                }
            }
        } else if (id == R.id.nav_menu_search) {
            // The query is stored as pending first. If the page can run it now, the flags switch
            // to active; otherwise onContentShown or startPendingSearch runs it later.
            searchPending = true;
            searchQuery = cmd.query;
            if (isWebViewVisible()) {
                if (getUserVisibleHint()) {
                    searchPending = false;
                    searchActive = true;
                    getBinding().webView.requestFocus();
                    getBinding().webView.findAllAsync(cmd.query);
                } else {
                    getBinding().webView.post(this::startPendingSearch);
                }
            }
        } else if (id == R.id.nav_menu_stop_search) {
            // Stopping search clears both flags and the query, so no deferred search runs later.
            searchActive = false;
            searchPending = false;
            searchQuery = null;
            getBinding().webView.requestFocus();
            getBinding().webView.clearMatches();
        } else if (id == R.id.nav_menu_jump_to) {
            if (contentLoaded) {
                showFloorsDialog(floors);
            }
        } else if (id == R.id.nav_menu_content_settings) {
            if (contentLoaded) {
                showContentSettings();
            }
        } else if (id == R.id.nav_menu_tts) {
            // Enabling text-to-speech needs loaded content and may start loading page texts; any
            // other case stops it.
            if (contentLoaded && cmd.enabled) {
                prepareTts(false, true);
            } else {
                stopTts();
            }
        }
    }

    protected final void loadContent(ContentCacheData data, boolean err, boolean verifying) {
        String url = null;
        // Txt files get a null base URL; other pages use the content URL.
        if (!isTxtFile()) {
            url = data.url;
        }
        String html = "<!DOCTYPE html><html>" + buildHtmlHead();
        String pageBody = buildHtmlScripts();

        if (verifying) {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to verify.");
            }
            stopTts();
            stopAutoScroll(true);

            html += "<body><br/><br/><div>" + data.content + "<p>" +
                    "<div class='novel'><a class='refresh' href='weakapp://easyreader_verify'>" + getString(R.string.label_verify) + "</a></div>" +
                    "<p><p>" + pageBody + "</div></body></html>";
        } else if (err) {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to err.");
            }
            stopTts();
            stopAutoScroll(true);

            html += "<body><br/><br/><div>" + data.content + "<p>" +
                    "<p>" + pageBody + "</div></body></html>";
        } else {
            boolean hideFooter;

            // Normal pages place the page_body block, if any, before and after the content, each
            // time with an optional <hr/>. The end-of-chapter notice follows unless the content
            // hides its footer.
            html += "<body><div>";
            if (data.page_body != null) {
                html += data.page_body;
                if (PrefsHelper.getInstance(getContext()).isShowPageSeparator()) {
                    html += "<hr/>";
                }
            }
            html += data.content;
            hideFooter = getViewModel().hasContent() ? getViewModel().getContent().hideFooter : false;

            if (!hideFooter) {
                html += "<p></p><div class='novel'><div class='notice'>" + getString(R.string.label_end_of_chapter) + "</div></div>";
                // Blank lines give room below the notice when no page_body block follows it.
                if (data.page_body == null) {
                    html += "<br/><br/><br/><br/><br/>";
                }
            }

            if (data.page_body != null) {
                if (PrefsHelper.getInstance(getContext()).isShowPageSeparator()) {
                    html += "<hr/>";
                }
                html += data.page_body + "<br/><br/><br/><br/><br/>";
            }

            html += "<br/><br/>" + pageBody;
            html += "</div>";
            html += "</body></html>";
        }

        // The data's encoding is passed as the page encoding.
        getBinding().webView
                .loadDataWithBaseURL(url, html, "text/html", data.encoding, null);

        // Floors are replaced by the new list, or emptied when the new content has none.
        if (data.floor_count > 0) {
            floors = new ArrayList(data.floor_count);
            floors.addAll(data.floors);
        } else if (floors != null) {
            floors.clear();
        }
    }

    /**
     * Called when the bookmark icon is clicked
     */
    protected void toggleBookmark() {
    }

    private void loadBackgroundPalette() {
        // Runs on the background executor. Decoding with inSampleSize 16 keeps the bitmap small;
        // for example, a 1600x2400 image becomes 100x150. Read failures are ignored and the color
        // stays as it was.
        FileObj imageFile = new FileObj(getContext(), bgImagePath);
        if (imageFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 16;
            try (InputStream in = imageFile.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
                if (bitmap != null) {
                    Palette palette = Palette.from(bitmap).generate();
                    // The palette is applied on the main executor because it touches views.
                    NovelApp.mainExecutor().execute(() -> BaseNovelContentFrag.this.applyPalette(palette));
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs 1500 ms after the main tick reached the bottom. It either hands over to
     * handleBottomReached or resumes the loop.
     */
    private final Runnable idleScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed() || !autoScrolling) {
                return;
            }

            if (getUserVisibleHint()) {
                if (PrefsHelper.getInstance(getContext()).isAutoScrollByPage()) {
                    // reach is read before scrollDown changes edgeReached. If the edge was already
                    // set, this tick runs the bottom handling and ends the loop; otherwise the
                    // page moved and the loop goes on.
                    boolean reach = edgeReached;
                    if (!scrollDown()) {
                        stopAutoScroll(true);
                    }
                    if (reach) {
                        return;
                    }
                } else {
                    int sy = getBinding().webView.getScrollY();
                    int max = getMaxScrollY();
                    // Still at the bottom: handleBottomReached decides whether to stop, and the
                    // loop ends either way.
                    if (sy + PrefsHelper.getInstance(getContext()).getAutoScrollStep() > max) {
                        if (handleBottomReached()) {
                            stopAutoScroll(true);
                        }
                        return;
                    }
                    getBinding().webView.scrollBy(0, PrefsHelper.getInstance(getContext()).getAutoScrollStep());
                }
            }

            // Hands back to the main tick at the normal interval.
            handler.postDelayed(autoScrollRunnable, PrefsHelper.getInstance(getContext()).getAutoScrollInterval());

            updateScrollPercent();
        }

    };

    /**
     * Main auto scroll tick: only the visible page scrolls, while others keep rescheduling without
     * moving. With by-page off and a step of 0, no next tick is scheduled.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // check activity is destroyed, or the autoscroll is canceled
            if (isDestroyed() || !autoScrolling) {
                return;
            }

            if (PrefsHelper.getInstance(getContext()).isAutoScrollByPage() || PrefsHelper.getInstance(getContext()).getAutoScrollStep() > 0) {
                // only let the current visible fragment to do it
                if (getUserVisibleHint()) {
                    if (PrefsHelper.getInstance(getContext()).isAutoScrollByPage()) {
                        // By page, a false scrollDown stops auto scroll, and a first bottom hit
                        // waits 1500 ms for the idle tick.
                        if (!scrollDown()) {
                            stopAutoScroll(true);
                            return;
                        }
                        if (edgeReached) {
                            handler.postDelayed(idleScrollRunnable, 1500);
                            return;
                        }
                    } else {
                        int sy = getBinding().webView.getScrollY();
                        int max = getMaxScrollY();
                        // By step, a step that would pass the bottom scrolls exactly to it and
                        // hands over to the idle tick. For example, step 3 at scroll y 4998 with
                        // max 5000 scrolls 2.
                        if (PrefsHelper.getInstance(getContext()).getAutoScrollStep() + sy > max) {
                            getBinding().webView.scrollBy(0, max - sy);
                            handler.postDelayed(idleScrollRunnable, 1500);
                            return;
                        }
                        getBinding().webView.scrollBy(0, PrefsHelper.getInstance(getContext()).getAutoScrollStep());
                    }
                }
                handler.postDelayed(autoScrollRunnable, PrefsHelper.getInstance(getContext()).getAutoScrollInterval());
            }

            updateScrollPercent();
        }
    };

    private void onAutoScrollTimeout() {
        if (isDestroyed()) {
            return;
        }

        // After the delay, text-to-speech reads from the top and auto scroll mode starts scrolling
        // without notifying the viewer again. Otherwise both are stopped.
        if (isTtsActive()) {
            prepareTts(true, true);
        } else if (viewerListener.isAutoScrollMode()) {
            startAutoScroll(false);
        } else {
            if (PrefsHelper.getInstance(getContext()).isTtsLogEnabled()) {
                AppLogger.debug(TAG, "stop tts due to delay action runnable.");
            }
            stopTts();
            stopAutoScroll(true);
        }
    }

    protected final void startAutoScroll(boolean notifyViewer) {
        // If already running, nothing changes. Starting clears the pending flag and scrolls one
        // pixel at once.
        if (autoScrolling) {
            return;
        }
        autoScrolling = true;
        autoScrollPending = false;
        startAutoScrollRunnable();

        if (viewerListener == null) {
            return;
        }

        // The viewer is told only when the start came from the user, not from the delayed action.
        if (notifyViewer) {
            viewerListener.onAutoScrollStarted();
        }
    }
}
