package tw.mivetra.easyreader.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.CustomDownloader;
import com.squareup.picasso.MyNetworkRequestHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.OkHttpClient;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;

public class PicassoHelper {
    private final Picasso picasso;
    /**
     * Application context, so the long-lived singleton does not keep the caller's Activity; it is
     * used for resources and the plugin and cover-drawable lookups.
     */
    private final Context context;

    private static PicassoHelper instance;
    private static final Object lock = new Object();

    private PicassoHelper(Context context) {
        this.context = context.getApplicationContext();

        OkHttpClient base = OkHttpHelper.getInstance().getClient();

        // newBuilder copies the shared client's settings, and by OkHttp's design the copy shares
        // its connection pool and dispatcher.
        OkHttpClient client = createClient(base);

        // This one instance is handed to both the builder and the request handler below, so both
        // fetch through the same client.
        CustomDownloader k3d = new CustomDownloader(client);


        // build a custom Picasso so we can wire in the app's client
        // and the cover request handler for thumbnail URLs
        Picasso p = new Picasso.Builder(context)
                .downloader(k3d)
                .addRequestHandler(new MyNetworkRequestHandler(context, k3d))
                .build();
        picasso = p;

        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
    }

    /**
     * Double-checked lock on a static object: only the first caller's context builds the instance,
     * and contexts passed on later calls are ignored.
     */
    public static PicassoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PicassoHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Any exception while building the copy falls back to the shared client unchanged, so the
     * constructor always gets a client.
     */
    private static OkHttpClient createClient(OkHttpClient base) {
        try {
            // the app's client, with OkHttp's default certificate and host name checks
            return base
                    .newBuilder()
                    .build();

        } catch (Exception e) {
            return base;
        }
    }

    /**
     * Null and directories are ignored; for a file, Picasso drops memory-cache entries loaded from
     * it, so the next loadCover call reads it again.
     */
    public void invalidateFile(File file) {
        if (file == null || file.isDirectory()) {
            return;
        }
        picasso.invalidate(file);
    }

    // invalidate cached image by its URL so the next load re-fetches it
    public void invalidateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        picasso.invalidate(android.net.Uri.parse(url));
    }

    public void showNoCover(ImageView imageView) {
        picasso.load("file:///android_asset/nocover.jpg")
                .resizeDimen(R.dimen.novel_cover_width, R.dimen.novel_cover_height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * A null file goes straight to the bundled no-cover image; otherwise the placeholder shows
     * until Picasso decodes the file, and stays as the error image if decoding fails.
     */
    public void loadCover(File coverFile, ImageView imageView) {
        if (coverFile == null) {
            showNoCover(imageView);
            return;
        }

        int resId = AppUtils.getCurrentLauncherIconRes(context);
        Drawable d = NovelApp.getCoverDrawable(context);
        // A null drawable from NovelApp means no custom cover image is set, so the launcher icon
        // resource id serves as placeholder and error image.
        if (d == null) {
            picasso
                    .load(coverFile)
                    .resizeDimen(R.dimen.novel_cover_width, R.dimen.novel_cover_height)
                    .placeholder(resId)
                    .error(resId)
                    .centerCrop()
                    .into(imageView);
        }
        else {
            picasso
                    .load(coverFile)
                    .resizeDimen(R.dimen.novel_cover_width, R.dimen.novel_cover_height)
                    .placeholder(d)
                    .error(d)
                    .centerCrop()
                    .into(imageView);
        }

    }

    // 把 coverUrl 交給 Picasso（使用自訂 Downloader 的 OkHttp client）
    public void loadRemoteCover(String pid, String coverUrl, String referer, ImageView imageView) {
        // Null or whitespace-only addresses show the no-cover image instead of issuing a request.
        if (coverUrl == null || coverUrl.trim().length() == 0) {
            showNoCover(imageView);
            return;
        }

        int resId = AppUtils.getCurrentLauncherIconRes(context);

        // build cover request with optional useragent/referer params
        StringBuilder sb = new StringBuilder();
        sb.append("cover://weakapp?url=").append(coverUrl);
        String ua = PluginsHelper.getInstance(context).getUserAgent(pid);
        if (ua != null) {
            sb.append("&useragent=").append(ua);
        }
        if (referer != null) {
            sb.append("&referer=").append(referer);
        }

        // This flag is always present, as 1 or 0, taken from the plugin setting for pid.
        sb.append("&http1_1only=").append(PluginsHelper.getInstance(context).isHttp1_1Only(pid) ? 1 : 0);

        android.net.Uri req = android.net.Uri.parse(sb.toString());

        Drawable d = NovelApp.getCoverDrawable(context);
        if (d == null) {
            picasso
                    .load(req)
                    .resizeDimen(R.dimen.novel_cover_width, R.dimen.novel_cover_height)
                    .placeholder(resId)
                    .error(resId)
                    .centerCrop()
                    .into(imageView);
        }
        else {
            picasso
                    .load(req)
                    .resizeDimen(R.dimen.novel_cover_width, R.dimen.novel_cover_height)
                    .placeholder(d)
                    .error(d)
                    .centerCrop()
                    .into(imageView);
        }
    }
}
