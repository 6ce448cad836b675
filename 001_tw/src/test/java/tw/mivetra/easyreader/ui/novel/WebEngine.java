package tw.mivetra.easyreader.ui.novel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part a device's web engine plays for the readers: a page handed to the WebView is
 * laid out (a fixed content height) and its client hears that it finished, as the engine reports
 * it (a page without a base URL as about:blank); the page's script (html/webview.js) answers
 * weakapp_goto_top() and weakapp_tts() (the first spoken line shown, the page being at its top). Robolectric's WebView
 * does none of these.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    static final int CONTENT_HEIGHT = 3000;

    @RealObject private WebView real;

    @Implementation
    protected int getContentHeight() {
        return getLastLoadDataWithBaseURL() == null ? 0 : CONTENT_HEIGHT;
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        real.post(() -> getWebViewClient().onPageFinished(real, baseUrl == null ? "about:blank" : baseUrl));
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null && script.equals("weakapp_goto_top();")) {
            real.post(() -> callback.onReceiveValue("0"));
        } else if (callback != null && script.equals("weakapp_tts();")) {
            Matcher m = Pattern.compile("class='tts' tl='(\\d+)'").matcher(getLastLoadDataWithBaseURL() == null ? "" : getLastLoadDataWithBaseURL().data);
            String line = m.find() ? m.group(1) : "0";
            real.post(() -> callback.onReceiveValue(line));
        }
    }

    /** Runs the main looper, its clock moving on (the readers post delayed loads), until value gives one. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return value.get();
    }
}
