/*
 * Shows one web page, or one image wrapped in generated HTML, inside a WebView that sits in a
 * swipe-to-refresh layout. onCreate reads the host, URL and mode flags from the fragment
 * arguments. onBindingCreated configures the WebView (clients, settings, user agent),
 * onViewCreated restores the host's stored cookies and starts the load, and onDestroyView stores
 * the cookies of the last finished URL back under the host. pageClient filters requests and
 * navigation of the main page, and chromeClient opens a single popup WebView over the page for
 * script-opened windows, driven by popupClient. The flags isVerify, isLogin, isIntro and isImage
 * change the user agent, request filtering, visibility and cookie handling.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Map;

import tw.mivetra.easyreader.Const;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragWebContentBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.log.AppLogger;

/**
 * 專門用來處理，用webview顯示1個網頁內容
 */
public class WebContentFrag extends BaseFrag<BaseViewModel, FragWebContentBinding> {

    private static final String LOG_TAG = "WebContentFrag";

    /**
     * Key for PluginsHelper lookups of user agent and cookies; when null, cookies are neither
     * restored nor stored and a fixed desktop user agent is used.
     */
    private String host = null;
    private String pageName = null;
    /**
     * Address loaded by loadContent: the page URL, or in image mode the img src; referer is then
     * the base URL of the generated page.
     */
    private String url = null;
    private String referer = null;

    /**
     * Parsed with Color.parseColor and also inserted verbatim into the page CSS in image mode;
     * null selects light gray.
     */
    private String backgroundColor = null;

    /**
     * Mode flags, read once in onCreate and unset arguments default to false.
     */
    private boolean isVerify = false;
    private boolean isLogin = false;
    private boolean isIntro = false;
    private boolean isImage = false;
    /**
     * At most one popup exists; created in onCreateWindow, destroyed on onCloseWindow, on the next
     * onCreateWindow, or in onDestroyView.
     */
    private WebView popupWebView = null;
    /**
     * Last URL whose load finished in the main WebView; onDestroyView reads cookies for it. Popup
     * pages never update it.
     */
    private String currentUrl = null;

    /**
     * Client of the main WebView: toggles loading UI, blanks unwanted resources and refuses
     * navigation to hosts PluginsHelper does not support.
     */
    final WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isVerify) {
                AppLogger.logInfo(LOG_TAG, "verify url: %s", url);
            }

            currentUrl = url;
            // Re-enables pull-to-refresh, which onPageStarted and onRefresh disable during a load.
            getBinding().refreshLayout.setEnabled(true);
            getBinding().loadingLayout.progressBar.setVisibility(View.GONE);
            getBinding().webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getBinding().overlayView.setVisibility(View.GONE);
            // URLs with this data prefix leave the refresh state and progress bar unchanged; all
            // others show an indeterminate bar until progress arrives.
            if (!url.startsWith("data:text/html;charset=utf-8;")) {
                getBinding().refreshLayout.setEnabled(false);
                getBinding().loadingLayout.progressBar.setVisibility(View.VISIBLE);
                getBinding().loadingLayout.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning false leaves the crash to the system; true reports it handled, after the
            // dead view is detached and destroyed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false;
            }

            super.onRenderProcessGone(view, detail);
            if (view != null) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Checks run in order and the first match decides; null means WebView loads the
            // resource itself. Example: a URL containing "easyreader" loads even if its host is on
            // the block list.
            String url = request.getUrl().toString();

            if (url.contains("easyreader")) {
                return null;
            }

            // serve local file content
            if (url.startsWith("file:")) {
                return IOUtils.loadLocalFile(view.getContext(), url);
            }

            String host = Uri.parse(url).getHost();
            // Hostless URLs, such as about: ones, are loaded normally.
            if (host == null) {
                return null;
            }

            // let common libraries and CDNs through, except ads and googleapis
            if (url.contains("jquery") || url.contains("cloudflare")
                    || host.contains("google") || host.startsWith("cdn.") || host.startsWith("qidian")) {
                // Library and CDN matches return early unless they carry an ad marker or a
                // googleapis host; e.g. host "cdn.x.com" loads at once, while an "adservice" host
                // falls through to the block list.
                if (!url.contains("adsbygoogle") && !host.startsWith("adservice")
                        && !host.contains("googleapis")) {
                    return null;
                }
            }

            // Lowercased with Locale.US so matching does not depend on the device locale;
            // placeholder-image URLs always load.
            if (url.toLowerCase(Locale.US).contains("no_photo")
                    || url.toLowerCase(Locale.US).contains("nocover")) {
                return null;
            }

            // block resources or domains
            for (String h : Const.BLOCKED_HOSTS) {
                // Substring match, so an entry also matches any host that contains it. In verify
                // mode entries containing "baidu" are skipped and the loop moves on to the next
                // entry.
                if (host.contains(h)) {
                    if (isVerify && h.contains("baidu")) {
                        // no break here
                    } else {
                        // An empty text/plain body makes the resource look loaded while
                        // contributing nothing to the page.
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }
            }

            // Intro mode also blanks every remaining host that PluginsHelper does not report as
            // supported.
            if (isIntro && !PluginsHelper.getInstance(getContext()).isSupported(host)) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share one rule, so old and new WebView versions behave alike.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("easyreader")) {
                return false;
            }

            // Returning true cancels the navigation, so only links containing "easyreader" or to
            // supported hosts are followed; a hostless URL passes a null host to isSupported.
            String host = Uri.parse(url).getHost();
            return !PluginsHelper.getInstance(getContext()).isSupported(host);
        }
    };

    /**
     * Client of the popup: same loading UI as pageClient but without recording currentUrl, and its
     * filter matches block-list entries against the whole URL rather than the host, skipping the
     * list entirely for URLs containing "jquery".
     */
    final WebViewClient popupClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            getBinding().refreshLayout.setEnabled(true);
            getBinding().loadingLayout.progressBar.setVisibility(View.GONE);
            getBinding().webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getBinding().refreshLayout.setEnabled(false);
            getBinding().overlayView.setVisibility(View.GONE);
            getBinding().loadingLayout.progressBar.setVisibility(View.VISIBLE);
            getBinding().loadingLayout.progressBar.setIndeterminate(true);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.contains("jquery")) {
                for (String h : Const.BLOCKED_HOSTS) {
                    if (url.contains(h)) {
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }
            }

            return null;
        }

    };

    /**
     * Shared by the main WebView and the popup, so the popup can open and close further windows
     * through the same single slot.
     */
    final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView window) {
            // The window argument is not consulted; whichever popup is current gets closed.
            if (popupWebView == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs while the popup is still attached, since a detached view has no window token to
            // hide the keyboard from.
            imm.hideSoftInputFromWindow(popupWebView.getWindowToken(), 0);

            popupWebView.removeAllViews();
            UiUtils.detachFromParent(popupWebView);
            popupWebView.destroy();
            popupWebView = null;
            getBinding().loadingLayout.progressBar.setVisibility(View.GONE);
            getBinding().loadingLayout.progressBar.setIndeterminate(true);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A second window request replaces the current popup instead of stacking another one.
            if (popupWebView != null) {
                UiUtils.detachFromParent(popupWebView);
                popupWebView.destroy();
            }
            popupWebView = new WebView(view.getContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(popupClient);
            popupWebView.setWebChromeClient(chromeClient);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            popupWebView.setLayoutParams(params);
            // Added to refreshLayout with MATCH_PARENT so it covers the main page, and the overlay
            // is shown above it.
            getBinding().refreshLayout.addView(popupWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            // setWebView must precede sendToTarget so the opener's new window is bound to this
            // popup; returning true reports that a window was created.
            resultMsg.sendToTarget();
            getBinding().overlayView.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress callbacks can still arrive after the binding is gone, so they are dropped
            // then.
            if (getBinding() == null) return;
            // Switches from the indeterminate spinner set in onPageStarted to a 0–100 bar.
            getBinding().loadingLayout.progressBar.setIndeterminate(false);
            getBinding().loadingLayout.progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Long titles are cut to their first 50 characters; an 80-character title shows 50.
            if (title.length() > 50) {
                title = title.substring(0, 50);
            }
            setTitle2(title);
        }
    };

    private void setupWebView(FragWebContentBinding binding) {
		// The preference picks the default layer type or a software layer.
		if (PrefsHelper.getInstance(getActivity()).isHwAcceleration()) {
            binding.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        binding.webView.setHorizontalScrollBarEnabled(false);
        binding.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        binding.webView.getSettings().setSupportMultipleWindows(true);
        binding.webView.getSettings().setBuiltInZoomControls(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setSupportZoom(true);
        binding.webView.getSettings().setBlockNetworkImage(false);
        // Wipes the cache, disk files included, on every setup, so each fragment starts uncached.
        binding.webView.clearCache(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setDisplayZoomControls(false);
        binding.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        binding.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.webView.getSettings().setAllowFileAccess(true);
        binding.webView.setWebViewClient(pageClient);
        binding.webView.setWebChromeClient(chromeClient);

        // clear current cookies first
        CookieHelper.clearSessionCookies();

        // User agent priority: login UA, then verify UA, then the host's normal UA; an empty
        // result falls back to the device default with the "; wv" marker removed.
        String ua;
        if (host != null) {
			if (isLogin) {
				ua = PluginsHelper.getInstance(getContext()).getLoginUserAgent(host);
			} else if (isVerify) {
				ua = PluginsHelper.getInstance(getContext()).getVerifyUserAgent(host);
				// hold the UA for future using
                if (ua.equals("nullnullnull")) {
                    // "nullnullnull" returned for verify is replaced by the stripped device
                    // default, which is stored under the host for later verify pages.
                    ua = binding.webView.getSettings().getUserAgentString().replace("; wv", "");
					PluginsHelper.getInstance(getContext()).setVerifyUserAgent(host, ua);
                }
            } else {
                ua = PluginsHelper.getInstance(getContext()).getUserAgent(host);
            }

            if (TextUtils.isEmpty(ua)) {
                ua = binding.webView.getSettings().getUserAgentString().replace("; wv", "");
            }
        } else {
            ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.193 Safari/537.36";
        }
        // A "nullnullnull" value from the login or normal lookup leaves the WebView's default user
        // agent in place.
        if (!ua.equals("nullnullnull")) {
            binding.webView.getSettings().setUserAgentString(ua.replace("; wv", ""));
        }

        // Lets pages mix secure and plain resources and accept third-party cookies.
        binding.webView.getSettings().setMixedContentMode(WebSettings
                .MIXED_CONTENT_ALWAYS_ALLOW);
        CookieHelper.enableThirdPartyCookies(binding.webView);
    }

    /**
     * Tells SwipeRefreshLayout whether content can still scroll up: a pull starts a refresh only
     * while the WebView is visible and at scrollY 0; when hidden, true blocks refresh. parent and
     * child are ignored.
     */
    private static boolean canChildScrollUp(FragWebContentBinding binding, SwipeRefreshLayout parent, @Nullable View child) {
        if (binding.webView.getVisibility() == View.VISIBLE) {
            return binding.webView.getScrollY() > 0;
        } else {
            return true;
        }
    }

    private void onRefresh(FragWebContentBinding binding) {
        // The swipe spinner is cleared at once because the page progress bar shows the load;
        // refresh stays disabled until onPageFinished.
        binding.refreshLayout.setRefreshing(false);
        binding.refreshLayout.setEnabled(false);
        loadContent();
    }

    /**
     * Image mode wraps url in a generated page and loads it as data; otherwise url is loaded
     * directly.
     */
    private void loadContent() {
        if (isImage) {
            getBinding().refreshLayout.setEnabled(false);

            String pageBg = backgroundColor;
            if (backgroundColor == null) {
                // Only the page CSS uses this string; the views use Color.LTGRAY. A
                // backgroundColor such as "#202020" feeds both CSS and parseColor, and a string
                // parseColor rejects throws IllegalArgumentException.
                pageBg = "0xFFCCCCCC";
                getBinding().contentContainer.setBackgroundColor(Color.LTGRAY);
                getBinding().webView.setBackgroundColor(Color.LTGRAY);
            } else {
                getBinding().contentContainer.setBackgroundColor(Color.parseColor(backgroundColor));
                getBinding().webView.setBackgroundColor(Color.parseColor(backgroundColor));
            }
            // The src attribute is single-quoted, so quotes become %27: "a'b.jpg" turns into
            // "a%27b.jpg". pageName is HTML-encoded, and a null name is written into the title as
            // "null".
            String imageUrl = url.replace("'", "%27");
            String safeName = pageName == null ? null : TextUtils.htmlEncode(pageName);
            String target = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=1' /></head><title>"
                    + safeName + "</title><style>body {background-color: " + pageBg + ";}</style>"
                    + "<body><center><img style='width: 100%; height: auto' src='" + imageUrl + "'/></center></body>"
                    + "</html>";

            // The referer serves as the page's base URL, setting its origin and how relative URLs
            // resolve.
            getBinding().webView.loadDataWithBaseURL(referer, target, "text/html", "utf8", null);
        } else {
            getBinding().webView.loadUrl(url);
        }
    }

    @Override
    protected void onBindingCreated(FragWebContentBinding binding) {
        setupWebView(binding);
        UiUtils.applyRefreshColors(binding.refreshLayout);
        binding.refreshLayout.setOnChildScrollUpCallback((parent, child) -> canChildScrollUp(binding, parent, child));
        binding.refreshLayout.setOnRefreshListener(() -> onRefresh(binding));

        binding.overlayView.setVisibility(View.VISIBLE);

        // keep the page hidden until it has finished loading
        if (this.isVerify || this.isLogin) {
            binding.webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment has no arguments; missing string keys give null.
        final Bundle args = requireArguments();
        this.host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
        this.pageName = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        this.url = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");
        this.referer = args.getString("tw.mivetra.easyreader.args.EXTRA_REFERER");
        this.backgroundColor = args.getString("tw.mivetra.easyreader.args.IMG_BG");
        this.isVerify = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_VERIFY", false);
        this.isLogin = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_LOGIN", false);
        this.isIntro = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_INTRO", false);
        this.isImage = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_IMG", false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Cookies are restored before loadContent so the first request carries them; verify and
        // login pages start without stored cookies.
        super.onViewCreated(view, savedInstanceState);

        // restore the stored cookies of the host
        if (host != null && !isVerify && !isLogin) {
            Map<String, String> cookies = PluginsHelper.getInstance(getContext()).getCookies(host);
            CookieHelper.setCookies(url, cookies);
        }

        if (isVerify) {
            UiUtils.showSnackbarWithFlag(getView(), getString(R.string.frag_web_content_toast_msg_wait_load_complete_to_verfiy), true);
        }

        loadContent();
    }

    @Override
    public void onDestroyView() {
        try {
            if (CookieManager.getInstance().hasCookies() && currentUrl != null) {
                String cookies = CookieManager.getInstance().getCookie(currentUrl);
                if (host != null && !currentUrl.contains(".facebook.")) {
                    PluginsHelper.getInstance(getContext()).setCookie(host, cookies);
                }
            }
        } catch (AndroidRuntimeException e) {
        }

        try {
            // An IllegalArgumentException from destroy is ignored, and the popup is destroyed
            // before super.onDestroyView.
            getBinding().webView.destroy();
        } catch (IllegalArgumentException e) {
        }

        if (popupWebView != null) {
            popupWebView.destroy();
            popupWebView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        getBinding().webView.onPause();
        if (popupWebView != null) {
            popupWebView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        getBinding().webView.onResume();
        if (popupWebView != null) {
            popupWebView.onResume();
        }

        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_web_content;
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new BaseViewModel(requireActivity().getApplication());
    }
}
