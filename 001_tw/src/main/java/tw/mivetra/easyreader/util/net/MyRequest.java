/*
 * Describes an HTTP request as a fixed set of values assembled through the nested Builder, whose
 * build step checks them before the private constructor copies the builder's fields across.
 * NetResponse reads the url, referer, user agent and charset through the getters here, and treats
 * a null referer, user agent or charset as "leave that header out" or "use the default".
 */
package tw.mivetra.easyreader.util.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyRequest {

    private String url;
    // header
    private String referer;
    private String charset;
    private String userAgent;
    private Map headers;

    // others
    private ArrayList keyValues;
    private Map params;

    private boolean followRedirects;
    private boolean ignoreCache;
    private boolean post;

    /**
     * Assigns each builder field by reference, so the headers, keyValues and params collections
     * are the same objects the builder holds.
     */
    private MyRequest(Builder builder) {
        this.url = builder.url;
        this.referer = builder.referer;
        this.charset = builder.charset;
        this.userAgent = builder.userAgent;
        this.headers = builder.headers;
        this.keyValues = builder.keyValues;
        this.params = builder.params;
        this.followRedirects = builder.followRedirects;
        this.ignoreCache = builder.ignoreCache;
        this.post = builder.post;
    }

    public static class Builder {
        private String url;
        // header
        private String referer;
        private String charset;
        private String userAgent;
        private Map headers;

        // others
        private ArrayList keyValues;
        private Map params;

        /**
         * Defaults are: follow redirects, do not ignore the cache, and send a GET rather than a
         * POST.
         */
        private boolean followRedirects = true;
        private boolean ignoreCache = false;
        private boolean post = false;

        /**
         * The collections start empty and non-null, so build can call keyValues.isEmpty() without
         * a null check.
         */
        public Builder() {
            keyValues = new ArrayList();
            headers = new HashMap();
            params = new HashMap();
        }

        public MyRequest build() {
            if(this.url ==null) throw new IllegalArgumentException("url is null");

            // A POST must carry key-values and a non-POST must carry none. For example, post=false
            // with an empty list compares false==true and passes, while post=true with an empty
            // list compares true==true and throws.
            if(this.post==keyValues.isEmpty()) throw new IllegalArgumentException("method and keyvalues are not matched");

            return new MyRequest(this);
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Builder setUrl(String str) {
            this.url = str;
            return this;
        }

    }

    public String getCharset() {
        return this.charset;
    }

    public String getReferer() {
        return this.referer;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return this.userAgent;
    }
}
