/*
 * Static wrappers around the WebView CookieManager. They write or blank cookies for a URL, drop
 * session cookies, and allow third-party cookies on a WebView. Each method catches its exceptions
 * and returns normally, so callers get no signal when a step fails.
 */
package tw.mivetra.easyreader.util;

import android.util.AndroidRuntimeException;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;
import java.util.Set;

public abstract class CookieHelper {
    public static void setCookies(String url, Map<String, String> params) {
        try {
            CookieManager cm = CookieManager.getInstance();
            if (params == null || params.isEmpty()) {
                // no values given: blank out every cookie currently stored for the url
                String existingCookies = url == null ? null : cm.getCookie(url);
                if (existingCookies != null) {
                    String[] cookies = existingCookies.split(";");
                    for (String cookie : cookies) {
                        // Only the part before the first '=' is kept. For a stored string "a=1;
                        // b=2" this sets "a=" and " b=", the second keeping the space left by the
                        // split.
                        String name = cookie.split("=")[0] + "=";
                        cm.setCookie(url, name);
                    }
                }
            } else {
                Set<String> cnames = params.keySet();
                for (String cname : cnames) {
                    // Each entry is written as "name=value"; a null value becomes the text "null"
                    // through string concatenation.
                    String cookie = cname + "=" + params.get(cname);
                    cm.setCookie(url, cookie);
                }
            }
            // Writes the changes to persistent storage instead of waiting for the periodic sync.
            cm.flush();
        } catch (Exception e) {
        }
    }

    public static void clearSessionCookies() {
        try {
            final CookieManager cm = CookieManager.getInstance();
            // Passing a null callback means no notification when the removal finishes.
            cm.removeSessionCookies(null);
        } catch (Exception e) {
        }
    }

    /**
     * @param view
     */
    public static void enableThirdPartyCookies(WebView view) {
        try {
            CookieManager m = CookieManager.getInstance();
            // Enables the WebView to accept cookies from domains other than the page's own.
            m.setAcceptThirdPartyCookies(view, true);
        } catch (AndroidRuntimeException e) {
        }
    }
}
