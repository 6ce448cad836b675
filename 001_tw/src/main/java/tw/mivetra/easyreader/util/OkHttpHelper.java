package tw.mivetra.easyreader.util;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/** The app's shared OkHttp clients: one for pages and API calls, one with long reads for downloads. */
public class OkHttpHelper {

    private static volatile OkHttpHelper instance;

    private final OkHttpClient client;
    private final OkHttpClient downloadClient;

    private OkHttpHelper() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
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
