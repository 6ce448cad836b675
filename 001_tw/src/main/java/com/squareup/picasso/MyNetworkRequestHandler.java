/*
 * A Picasso request handler that accepts only "cover" URIs and loads them through the supplied
 * Downloader. When the download fails with a 404 ResponseException, it returns the bundled asset
 * nocover.jpg instead; other response codes are rethrown. A cached response is reported as loaded
 * from DISK and a fresh one from NETWORK. One retry is allowed, and only when network info is
 * absent or shows a connection.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class MyNetworkRequestHandler extends RequestHandler {
    private static final int assetPrefixLength = "file:///android_asset/".length();

    static class ContentLengthException extends IOException {
        public ContentLengthException(String message) {
            super(message);
        }
    }

    private final Downloader downloader;
    private final AssetManager assets;

    public MyNetworkRequestHandler(Context assetManager, Downloader downloader) {
        this.assets=assetManager.getAssets();
        this.downloader = downloader;
    }

    @Override public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return "cover".equals(scheme);

    }

    @Override public Result load(Request request, int networkPolicy) throws IOException {
        Downloader.Response response;
        try {
            response = this.downloader.load(request.uri, networkPolicy);
            if (response == null) {
                return null;
            }
        } catch(Downloader.ResponseException exception) {
            exception.printStackTrace();

            // With CustomDownloader, this 404 also covers pages named like "404." that returned
            // 200, and unexpected non-IO failures.
            if (exception.responseCode != 404) {
                throw exception;
            }
            // The placeholder is read from the app's assets and reported as DISK, since it never
            // touches the network.
            request = request.buildUpon().setUri(Uri.parse("file:///android_asset/nocover.jpg")).build();
            String path = request.uri.toString().substring(assetPrefixLength);
            InputStream is = this.assets.open(path);

            return new Result(is, Picasso.LoadedFrom.DISK);

        }

        // The zero-length check below applies only to DISK, so a fresh response with zero content
        // length still passes.
        Picasso.LoadedFrom loadedFrom = response.cached? Picasso.LoadedFrom.DISK : Picasso.LoadedFrom.NETWORK;

        InputStream is = response.getInputStream();
        if (is == null) {
            return null;
        }
        // A cached response with zero content length is treated as an error.
        if (loadedFrom == Picasso.LoadedFrom.DISK && response.getContentLength() == 0) {
            Utils.closeQuietly(is);
            throw new ContentLengthException("Received response with 0 content-length header.");
        }
        return new Result(is, loadedFrom);

    }

    /**
     * Picasso makes at most one retry for requests handled here.
     */
    @Override int getRetryCount() {
        return 1;
    }

    /**
     * Retries when there is no network info or the network is connected, whatever the
     * airplane-mode flag says.
     */
    @Override boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        return info == null || info.isConnected();
    }

    @Override boolean supportsReplay() {
        return true;
    }
}
