/*
 * Runs requests described by MyRequest through OkHttp clients obtained from OkHttpHelper. download
 * streams the body into a file, and execute2 buffers it in memory as a NetResponse. Both paths
 * send the same Accept-Language and Accept headers, and add Referer and User-Agent only when the
 * request has them. In execute2, readResponse fills the url, code, message, body bytes and
 * Location from the OkHttp response and then closes it. getText later decodes body with the
 * charset that readResponse stored.
 */
package tw.mivetra.easyreader.util.net;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.util.OkHttpHelper;

public class NetResponse {

    private Uri uri;
    private String url;

    // okhttpResponse values
    private int code = -1;

    /**
     * Holds the raw response bytes filled in by readResponse. It stays null until then, and
     * getText returns an empty string for a null body.
     */
    public byte[] body = null;

    private String message;
    private String location = null;
    private String charset = null;

    // others
    private MyRequest request;

    public NetResponse(MyRequest request) {
           this.request = request;
    }

    /**
     * Returns the written file, or null when the status is not 2xx, when f is still a directory
     * after name resolution, when there is no body, or when FileObj reports a failed copy. Network
     * errors propagate as IOException, and the finally block closes the response on every path.
     */
    public static File download(Context ctx, MyRequest request, File f) throws IOException {
        OkHttpClient client = OkHttpHelper.getInstance().getDownloadClient();

        Request.Builder builder = new Request.Builder();
        builder.url(request.getUrl());
        builder.header("Accept-Language", "zh-tw,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        if(request.getReferer()!=null) {
            builder.header("Referer", request.getReferer());
        }

        if(request.getUserAgent()!=null) {
            builder.header("User-Agent", request.getUserAgent());
        }

        Response resp = null;
        try {
            resp = client.newCall(builder.build()).execute();

            if(!resp.isSuccessful()) {
                return null;
            }

            // For a directory target, the name comes from the last path segment of the final URL,
            // after any redirects the client followed. Only a name ending in .txt, in any letter
            // case, is used; for example, a URL ending in /book.TXT becomes f/book.TXT.
            if(f.isDirectory()) {
                Uri uri = Uri.parse(resp.request().url().toString());
                String name = uri.getLastPathSegment();
                if(name!=null && name.toLowerCase(Locale.US).endsWith(".txt")) {
                    f = new File(f, name);
                }
            }

            // A directory with no usable .txt name from the URL cannot be written to, so the
            // download gives up here.
            if(f.isDirectory()) {
                return null;
            }

            ResponseBody body = resp.body();
            if(body==null) {
                return null;
            }

            FileObj fo = new FileObj(ctx, f);
            if(!fo.copyFrom(body.byteStream())) {
                return null;
            }
            return f;
        } finally {
            if(resp!=null) resp.close();
        }
    }

    /**
     * Derives a client from the shared one with the connect timeout set to connTimeout seconds;
     * newBuilder leaves the shared client's own settings unchanged.
     */
    public static NetResponse execute2(MyRequest request, int connTimeout) throws IOException {
        NetResponse resp = new NetResponse(request);

        OkHttpClient client = OkHttpHelper.getInstance().getClient().newBuilder()
                .connectTimeout(connTimeout, TimeUnit.SECONDS)
                .build();

        Request.Builder builder = new Request.Builder();
        builder.url(request.getUrl());
        builder.header("Accept-Language", "zh-tw,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        if(request.getReferer()!=null) {
            builder.header("Referer", request.getReferer());
        }

        if(request.getUserAgent()!=null) {
            builder.header("User-Agent", request.getUserAgent());
        }

        // Falls back to utf8 when the request names no charset. The chosen name goes to
        // readResponse and is later used by getText to decode the body.
        String charset = "utf8";
        if(request.getCharset()!=null) {
            charset = request.getCharset();
        }

        // Failures from execute propagate; once a response exists, readResponse consumes and
        // closes it, and a failure reading its body propagates too.
        Response okhttpResponse = client.newCall(builder.build()).execute();
        resp.readResponse(okhttpResponse, charset);

        return resp;
    }

    /**
     * Decodes body with the stored charset. An unsupported charset name is swallowed and yields an
     * empty string, just as a null body does.
     */
    public String getText() {
        if(body==null) return "";
        String str = "";
        try {
            str = new String(body, charset);
        } catch (UnsupportedEncodingException ignore) {

        }
        return str;
    }

    /**
     * Read errors are thrown to the caller, e.g. when the connection drops while the body is read.
     * The response is always closed.
     */
    public void readResponse(Response okhttpResponse, String charset) throws IOException {
        this.charset = charset;


        try {
            this.url = okhttpResponse.request().url().toString();
            // Parses the URL string stored on the line above, so that assignment must come first.
            this.uri = Uri.parse(getUrl());
            this.code = okhttpResponse.code();
            this.message = okhttpResponse.message();
            // bytes() reads the entire body into memory. A dropped connection here throws, and the
            // finally block still closes the response.
            this.body = okhttpResponse.body().bytes();
            this.location = okhttpResponse.header("Location");
        } finally {
            okhttpResponse.close();
        }
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only codes 200 through 299 count as success. The initial -1, before readResponse runs,
     * reports false.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String getMessage() {
        return message;
    }
}
