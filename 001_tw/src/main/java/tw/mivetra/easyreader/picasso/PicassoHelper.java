/*
 * Builds one process-wide Picasso loader on the shared OkHttp client and uses it to put cover
 * images into ImageViews. The constructor, run by the first getInstance call, fills the static
 * picasso field that every load method reads, so getInstance must be called before any other
 * method. Local cover files and plugin cover URLs follow the same pattern. A null file or blank
 * URL shows the bundled no-cover image. Otherwise the request gets either the theme resource id or
 * the app's cover drawable, is sized to the cover dimensions, and is loaded into the view.
 */
package tw.mivetra.easyreader.picasso;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.CustomDownloader;
import com.squareup.picasso.MyNetworkRequestHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import okhttp3.OkHttpClient;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.OkHttpHelper;

public class PicassoHelper {

    /**
     * Static, so it is shared by every caller. It is assigned only in the constructor.
     */
    private static Picasso picasso;
    private static final Object lock = new Object();
    private static PicassoHelper instance;

    /**
     * Always an application context, because getInstance passes getApplicationContext.
     */
    private Context context;

    private PicassoHelper(Context context) {
        this.context = context;
        OkHttpClient client = OkHttpHelper.getInstance().getClient();
        client = createClient(client);
        // One downloader is given both to Picasso and to the added request handler.
        CustomDownloader downloader = new CustomDownloader(client);
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(downloader);
        builder.addRequestHandler(new MyNetworkRequestHandler(context, downloader));
        picasso = builder.build();
        picasso.p(false);
        picasso.q(false);
    }

    public static PicassoHelper getInstance(Context context){
        if ( instance == null ){
            synchronized (lock) {
                if ( instance == null ) {
                    // Only the first caller's application context is kept. Contexts passed on
                    // later calls are ignored once the instance exists.
                    instance = new PicassoHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns a client built from the given client's builder. If building throws, the given client
     * is returned unchanged.
     */
    private static OkHttpClient createClient(OkHttpClient client) {
        try {
                return client.newBuilder()
                        .build();
        } catch (Exception e) {
            return client;
        }
    }

    public void loadFile(File file) {
        // Null files and directories are skipped. A path that does not exist is still passed on.
        if ( file != null && !file.isDirectory() ) {
            picasso.j(file);
        }
    }

    public void loadUrl(String url) {
        if ( TextUtils.isEmpty(url) ) {
            return;
        }
        picasso.i(Uri.parse(url));
    }

    /**
     * Loads the cover image bundled in the app's assets, sized to the cover dimensions.
     */
    public void showNoCover(ImageView view) {
        RequestCreator creator = picasso.m("file:///android_asset/nocover.jpg");
        creator.k(R.dimen.novel_cover_width, R.dimen.novel_cover_height);
        creator.a();
        creator.into(view);
    }

    public void loadCoverFile(File file, ImageView view) {
        if ( file == null ) {
            showNoCover(view);
            return;
        }
        // When the app supplies no cover drawable, the theme resource id is passed to the request
        // in two calls. Otherwise the drawable takes its place in those two calls.
        int badge = AppUtils.getThemeRes(context);
        Drawable drawable = NovelApp.getCoverDrawable(context);
        if ( drawable == null ) {
            RequestCreator creator = picasso.l(file);
            creator.k(R.dimen.novel_cover_width, R.dimen.novel_cover_height);
            creator.c(badge);
            creator.h(badge);
            creator.a();
            creator.into(view);
        } else {
            RequestCreator creator = picasso.l(file);
            creator.k(R.dimen.novel_cover_width, R.dimen.novel_cover_height);
            creator.d(drawable);
            creator.i(drawable);
            creator.a();
            creator.into(view);
        }
    }


    public void loadPluginCover(String plugin, String coverUrl, String referer, ImageView view) {
        // A null, empty or whitespace-only URL shows the no-cover image instead.
        if ( coverUrl == null || coverUrl.trim().length() == 0 ) {
            showNoCover(view);
        } else {
            int badge = AppUtils.getThemeRes(context);

            String url = "cover://weakapp?url=" + coverUrl;

            String useragent = PluginsHelper.getInstance(context).getUserAgent(plugin);
            if ( useragent != null ) {
                url += "&useragent=" + useragent;
            }

            if ( referer != null ) {
                url += "&referer=" + referer;
            }
            // This flag is always present, as 1 or 0. The user agent and referer are left out when
            // null.
            url += "&http1_1only=" + (PluginsHelper.getInstance(context).isHttp1_1Only(plugin) ? 1 : 0);
            Uri uri = Uri.parse(url);
            Drawable drawable = NovelApp.getCoverDrawable(context);
            if ( drawable == null ) {
                RequestCreator creator = picasso.k(uri);
                creator.k(R.dimen.novel_cover_width, R.dimen.novel_cover_height);
                creator.c(badge);
                creator.h(badge);
                creator.a();
                creator.into(view);
            } else {
                RequestCreator creator = picasso.k(uri);
                creator.k(R.dimen.novel_cover_width, R.dimen.novel_cover_height);
                creator.d(drawable);
                creator.i(drawable);
                creator.a();
                creator.into(view);
            }
        }
    }

}
