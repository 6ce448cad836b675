/*
 * Fetches image bytes for Picasso through OkHttp and turns Picasso's network-policy flags into
 * OkHttp cache directives. A URI with the scheme "cover" acts as an envelope: its query parameters
 * give the real URL, plus an optional referer, user agent and HTTP/1.1-only flag, and these are
 * unpacked before the request is built. A code of 300 or more, or a 200 whose last path segment
 * contains "404.", becomes a ResponseException. Non-IO failures inside the call become a 404
 * ResponseException. The cache read from the client at construction is the one closed by shutdown.
 */
package com.squareup.picasso;

import android.net.Uri;

import com.safedk.android.internal.partials.PicassoNetworkBridge;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public final class CustomDownloader implements Downloader {
    /**
     * Taken from the client once in the constructor; null when the client was built without a
     * cache.
     */
    private final okhttp3.Cache cache;
    private final OkHttpClient client;

    /** Create a new downloader that uses the specified {@link OkHttpClient} instance. */
    public CustomDownloader(OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }


    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {

        String scheme = uri.getScheme();
        // A local copy, so the HTTP/1.1-only branch can swap in a derived client without touching
        // the shared field.
        OkHttpClient client = this.client;

        boolean http1_1only = false;
        String useragent = null;
        String referer = null;



        if (scheme.equals("cover")) {
            referer = uri.getQueryParameter("referer");
            useragent = uri.getQueryParameter("useragent");
            Uri url = Uri.parse(uri.getQueryParameter("url"));
            http1_1only = uri.getQueryParameter("http1_1only").equals("1");
            uri = url;
        }

        CacheControl cacheControl = null;
        // A policy of 0 sets no flags, so no CacheControl is attached and OkHttp uses its default
        // caching. Offline-only forces the cache; otherwise noCache skips reading the disk cache
        // and noStore skips writing to it.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());
        if (useragent!=null) {
            builder.header("User-Agent", useragent);
        }
        if (referer!=null) {
            builder.header("Referer", referer);
        }

        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        okhttp3.Response response;
        try {
            if(http1_1only)
            {

                // The protocol limit applies to this request only, because newBuilder produces a
                // separate client.
                client =client.newBuilder().protocols(Util.immutableList(Protocol.HTTP_1_1)).build();

            }
            response = PicassoNetworkBridge.okhttp3CallExecute(client.newCall(builder.build()));

            int responseCode = response.code();
            // The body is closed before throwing so that the connection is released.
            if (responseCode >= 300) {
                PicassoNetworkBridge.okhttp3Response_body(response).close();
                throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
                        responseCode);
            } else {
                if (responseCode==200) {
                    // response.request() is the request that produced this response after any
                    // redirects. A 200 from a URL ending in /errors/404.html is therefore reported
                    // as a 404.
                    List<String> segments = response.request().url().pathSegments();
                    if (!segments.isEmpty() && segments.get(segments.size()- 1).toLowerCase(Locale.US).contains("404.")) {
                        PicassoNetworkBridge.okhttp3Response_body(response).close();
                        throw new ResponseException("404.html", networkPolicy, 404);
                    }
                }

            }

            // True when OkHttp used a cached response, including after a conditional revalidation.
            boolean fromCache = response.cacheResponse() != null;

            ResponseBody responseBody = PicassoNetworkBridge.okhttp3Response_body(response);
            return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());

        } catch (Exception e) {
            // IOExceptions, including ResponseException, pass through unchanged. Any other
            // exception is reported as 404, which callers can treat as "no image".
            if(e instanceof IOException)
                throw e;
            else {
                throw new ResponseException("404.html", networkPolicy, 404);
            }
        }
    }

    @Override
    public void shutdown() {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
