package tw.mivetra.easyreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.BaseFragment;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Shows a page in a WebView and, when the verify flag is set, passes the cookie left after each
 * finished page load to PluginsHelper for the given site.
 */
public class WebContentFrag extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(WebContentFrag.class
            .getSimpleName());

    @Bind(R.id.webview_container)
    RelativeLayout mContainer;
    @Bind(R.id.webview)
    WebView mWebView;
    @Bind(R.id.progress)
    View mProgress;
    @Bind(R.id.horizontal_progress)
    ProgressBar mWebProgress;

    private boolean verifyRequired = false;
    private String site = null;
    private String url = null;

    private WebView popupWebView = null;

    // Block the url contains the hosts
    final String[] blockedHosts = new String[]{"127.0.0.1", "baidu"};

    final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Callbacks can still arrive after the activity is finishing or the fragment is
            // detached; without this check getActivity() could be null.
            if (!isFragmentActive()) {
                return;
            }

            mWebProgress.setVisibility(View.GONE);
            // In verify mode the page stays hidden until its first load finishes, and only then is
            // the cookie captured.
            if (verifyRequired) {
                mProgress.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);

                if (CookieManager.getInstance().hasCookies()) {
                    String cookie = CookieManager.getInstance().getCookie(url);
                    // The cookie may be null even when hasCookies() is true, since it is looked up
                    // for this URL only. Pages whose URL contains the excluded domain fragment are
                    // never stored.
                    if (site != null && !url.contains(".facebook.")) {
                        PluginsHelper.getInstance(getActivity())
                                .setCookie(site, cookie);
                    }
                }
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isFragmentActive()) {
                return;
            }

            mProgress.setVisibility(View.GONE);
            mWebProgress.setVisibility(View.VISIBLE);
            mWebProgress.setIndeterminate(true);
        }

        // WebView calls this off the UI thread, so it touches no views. A request is answered
        // locally only when its URL contains any blockedHosts entry and not "jquery". The
        // empty text/plain body means it never reaches the network.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse resource = null;
            for (String host : blockedHosts) {
                if (url.contains(host)) {
                    if (!url.contains("jquery")) {
                        String message = "";
                        logger.debug("--> Block {} <--", url);
                        resource = new WebResourceResponse("text/plain", "utf-8",
                                new ByteArrayInputStream(
                                        message.getBytes()));
                        break;
                    }
                }
            }

            if (resource == null) {
                resource = super.shouldInterceptRequest(view, url);
            }

            return resource;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isFragmentActive()) {
                return false;
            }

            view.loadUrl(url);
            return true;
        }
    };

    final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView window) {
            if (!isFragmentActive()) {
                return;
            }

            if (popupWebView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(popupWebView.getWindowToken(), 0);
                popupWebView.removeAllViews();
                UiUtils.detachFromParent(popupWebView);
                popupWebView.destroy();
                popupWebView = null;
                // The bar is hidden because closing the popup starts no page load on the main page.
                mWebProgress.setVisibility(View.GONE);
                mWebProgress.setIndeterminate(true);
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {
            if (!isFragmentActive()) {
                return false;
            }

            if (popupWebView != null) {
                UiUtils.detachFromParent(popupWebView);
                popupWebView.destroy();
            }

            popupWebView = new WebView(getActivity());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(popupClient);
            popupWebView.setWebChromeClient(chromeClient);
            popupWebView.getSettings().setJavaScriptEnabled(true);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            popupWebView.setLayoutParams(params);
            mContainer.addView(popupWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            mProgress.setVisibility(View.VISIBLE);
            return true;
        }

        public void onProgressChanged(WebView view, int progress) {
            if (!isFragmentActive()) {
                return;
            }

            mWebProgress.setIndeterminate(false);
            mWebProgress.setProgress(progress);
        }

        public void onReceivedTitle(WebView view, String title) {
            if (!isFragmentActive()) {
                return;
            }

            // Titles are cut to 50 characters, so an 80-character title shows only its first 50.
            String shortTitle = title.length() > 50 ? title.substring(0, 50) : title;
            getActivity().setTitle(shortTitle);
        }
    };

    final WebViewClient popupClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isFragmentActive()) {
                return;
            }

            mWebProgress.setVisibility(View.GONE);

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isFragmentActive()) {
                return;
            }

            mProgress.setVisibility(View.GONE);
            mWebProgress.setVisibility(View.VISIBLE);
            mWebProgress.setIndeterminate(true);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse resource = null;
            for (String host : blockedHosts) {
                if (url.contains(host)) {
                    if (!url.contains("jquery")) {
                        String message = "";
                        logger.debug("--> Block {} <--", url);
                        resource = new WebResourceResponse("text/plain", "utf-8",
                                new ByteArrayInputStream(
                                        message.getBytes()));
                        break;
                    }
                }
            }

            if (resource == null) {
                resource = super.shouldInterceptRequest(view, url);
            }

            return resource;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isFragmentActive()) {
                return false;
            }

            view.loadUrl(url);
            return true;
        }
    };

    /**
     * True only while the activity exists and is not finishing, and the fragment is neither
     * detached nor being removed.
     */
    private boolean isFragmentActive() {
        Activity activity = getActivity();
        return (activity != null && !activity.isFinishing() && !isDetached() && !isRemoving());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.web_content;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // LAYER_TYPE_NONE keeps the window's default, which is hardware when enabled. If the
        // preference is off, the view falls back to software rendering.
        if (PrefsHelper.getInstance(getActivity()).hwAcceleration()) {
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);

        // images
        mWebView.getSettings().setBlockNetworkImage(false);
        // true also clears disk files, so each view setup starts without cached pages.
        mWebView.clearCache(true);

        // Pinch zoom stays enabled; only the on-screen zoom buttons are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);

        mWebView.setWebViewClient(pageClient);
        mWebView.setWebChromeClient(chromeClient);

        // use chrome ua
        String ua = "Mozilla/5.0 (Linux; Android 4.4.2) AppleWebKit/537.36" +
                " (KHTML, like Gecko) Chrome/39.0.2171.93 Mobile Safari/537.36";
        // A fixed user agent makes sites serve the same mobile page whatever WebView version the
        // device has.
        mWebView.getSettings().setUserAgentString(ua);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives configuration changes instead of being recreated.
        this.setRetainInstance(true);

        // Arguments must be set, and the URL extra is expected. A missing verify flag means false.
        Bundle args = getArguments();
        url = args.getString("tw.mivetra.easyreader.URL");
        verifyRequired = args.getBoolean("tw.mivetra.easyreader.EXTRA_VERIFY", false);
        site = args.getString("tw.mivetra.easyreader.SITE");

        // mProgress stays visible until the first onPageStarted hides it.
        mProgress.setVisibility(View.VISIBLE);
        if (verifyRequired) {
            mWebView.setVisibility(View.INVISIBLE);
        }

        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        try {
            if (mWebView != null) {
                mWebView.destroy();
            }

            mWebView = null;
        } catch (IllegalArgumentException e) {
            // destroying the web view may fail; ignore it
            mWebView = null;
        }

        if (popupWebView != null) {
            popupWebView.destroy();

        }

        popupWebView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Fields may already be null after unbinding, so both views are checked before being
        // paused or resumed.
        if (mWebView != null) {
            mWebView.onPause();
        }

        if (popupWebView != null) {
            popupWebView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }

        if (popupWebView != null) {
            popupWebView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView();
    }
}
