package tw.mivetra.easyreader.util;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp clients: one for pages and API calls, one with long reads for downloads.
 * Like the plug-in's NetClient, when the system property easyreader.server is set (off by default)
 * a request to any host but 127.0.0.1/localhost goes to that stand-in site server, with the original
 * host in the Host header and the same path and query.
 */
public class OkHttpHelper {

    private static volatile OkHttpHelper instance;

    private final OkHttpClient client;
    private final OkHttpClient downloadClient;

    private OkHttpHelper() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    HttpUrl url = chain.request().url();
                    String server = System.getProperty("easyreader.server");
                    if (server == null || server.isEmpty() || url.host().equals("127.0.0.1") || url.host().equals("localhost")) {
                        return chain.proceed(chain.request());
                    }
                    HttpUrl to = HttpUrl.get(server.trim());
                    String host = url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();
                    return chain.proceed(chain.request().newBuilder().header("Host", host)
                            .url(url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build());
                })
                .build();
        downloadClient = client.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpHelper getInstance() {
        if (instance == null) {
            synchronized (OkHttpHelper.class) {
                if (instance == null) {
                    instance = new OkHttpHelper();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public OkHttpClient getDownloadClient() {
        return downloadClient;
    }

    /** Cancels the queued and running calls made with this tag. */
    public void cancelByTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
