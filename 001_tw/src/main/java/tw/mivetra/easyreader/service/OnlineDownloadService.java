/*
 * Runs queued download jobs. enqueue packs a URL and an optional target folder into an Intent, and
 * onHandleWork later does one of two things: it stores a plugin-backed novel entry in the
 * online-novel table, or it downloads a text file and records it in the local-novel table. All
 * three notification helpers post under the same id 4729, so each status replaces the one before
 * it. For sites a plugin supports, PluginsHelper supplies the file name and the real download
 * address. Any exception in the job ends with the failure notification.
 */
package tw.mivetra.easyreader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.GetNovelNameResult;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;

public class OnlineDownloadService extends MyJobService {

    /**
     * Posts an ongoing, non-auto-cancelling notice with the key as body text; it stays until a
     * later post under id 4729 replaces it.
     */
    private void showDownloadingNotification(String key) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        // Cancelling first removes any earlier completed or failed notice under the shared id
        // before the new one is posted.
        compat.cancel(4729);
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.msg_downloading);
        String ticker = getString(R.string.msg_downloading);

        int theme = AppUtils.getAppTheme(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NovelApp.getDownloadChannelId());
        builder.setTicker(title);
        builder.setContentTitle(ticker);
        builder.setContentText(key);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        builder.setContentIntent(pi);

        // A color of -1 from UiUtils means no tint is set, leaving the system default.
        int c = UiUtils.getNotificationColor(this, theme);
        if (c != -1) builder.setColor(c);

        Notification n = builder.build();

        compat.notify(4729, n);
    }

    /**
     * Unlike the downloading notice, this one auto-cancels and is not marked ongoing, so the
     * result can be dismissed.
     */
    private void showDownloadCompleteNotification(String key) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        compat.cancel(4729);
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.msg_download_complete);
        String ticker = getString(R.string.msg_download_complete);

        int theme = AppUtils.getAppTheme(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NovelApp.getDownloadChannelId());
        builder.setTicker(title);
        builder.setContentTitle(ticker);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setContentText(key);

        builder.setAutoCancel(true);

        builder.setContentIntent(pi);

        Notification n = builder.build();

        // The build at the next step is the one posted, so it includes the color set here.
        int c = UiUtils.getNotificationColor(this, theme);
        if (c != -1) builder.setColor(c);

        n = builder.build();

        compat.notify(4729, n);
    }

    /**
     * Uses the same id as the other notices, so a failure replaces a running downloading notice.
     */
    private void showDownloadFailedNotification(String key) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        compat.cancel(4729);
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.msg_failed_to_download);
        String ticker = getString(R.string.msg_failed_to_download);

        int theme = AppUtils.getAppTheme(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NovelApp.getDownloadChannelId());
        builder.setTicker(title);
        builder.setContentTitle(ticker);
        builder.setContentText(key);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        builder.setContentIntent(pi);

        Notification n;

        int c = UiUtils.getNotificationColor(this, theme);
        if (c != -1) builder.setColor(c);

        n = builder.build();

        compat.notify(4729, n);
    }

    /**
     * Resolves name inside folder and returns null when the canonical result lies outside it. For
     * example, folder /sd/txt with name ../a.txt resolves to /sd/a.txt, which lacks the /sd/txt/
     * prefix. Adding the trailing separator stops /sd/txt2/a.txt from matching /sd/txt.
     * Canonicalizing can throw IOException, which onHandleWork turns into a failure notice.
     */
    private static File fileInFolder(String folder, String name) throws IOException {
        File file = new File(folder, name);
        String base = new File(folder).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix) ? file : null;
    }

    /**
     * A null folder makes the job use the default download folder. Both extras are read back under
     * the same keys in onHandleWork.
     */
    public static void enqueue(Context cxt, String url, String folder) {
        Intent i = new Intent();
        i.putExtra("tw.mivetra.easyreader.URL", url);
        i.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", folder);

        enqueueWork(cxt, OnlineDownloadService.class, 4729, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Exits quietly when downloading is not allowed, and shows no notification in that case.
        if (!ToolUtils.canDownload(this)) {
            return ;
        }

        String folder = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_FOLDER");
        long now;

        String url = intent.getStringExtra("tw.mivetra.easyreader.URL");

        try {
            // plugin links with a "weakapp" suffix are stored in the database instead of being downloaded
            if (url.endsWith("weakapp") && !url.endsWith("#weakapp")) {
                String novelUrl = url.replace("weakapp", "");

                // Unsupported links fall through to the ordinary file download below, with the
                // suffix still on the URL.
                if (PluginsHelper.getInstance(this).isSupported(novelUrl)) {
                    showDownloadingNotification(novelUrl);

                    String json = PluginsHelper.getInstance(this).getNovelName(PluginsHelper.getInstance(this).getNovelUrl(novelUrl));
                    if (json == null) {
                        showDownloadFailedNotification(novelUrl);
                        return ;
                    }

                    // The plugin answers with JSON; an err flag or a missing name counts as
                    // failure.
                    GetNovelNameResult rt = JsonUtils.get(json, GetNovelNameResult.class);
                    if (rt.err || rt.name == null) {
                        showDownloadFailedNotification(novelUrl);
                        return ;
                    }

                    // Stores the host, the name prefixed with an asterisk and the plugin's TXT
                    // address; nothing is written to disk on this path.
                    MyDatabase.getInstance(this).onlineNovelDao()
                            .insert(PluginsHelper.getInstance(this).getNovelHost(novelUrl), "*" + rt.name, PluginsHelper.getInstance(this).getDownloadTxtUrl(novelUrl, true));

                    showDownloadCompleteNotification("*" + rt.name);

                    return;
                }
            }

            // tmp records that no folder was passed, which later changes what the saved record
            // points at.
            boolean tmp = false;
            if (folder == null) {
                String dlfolder = PrefsHelper.getInstance(this).dLFolder();
                if (dlfolder == null) {
                    showDownloadFailedNotification(url);
                    return;
                }

                // The default target is the txt subfolder of the user's download folder; if no
                // download folder is set, the job fails above.
                folder = new File(dlfolder, "txt").getAbsolutePath();
                tmp = true;
            }

            Uri uri = Uri.parse(url);

            String u0 = uri.getQueryParameter("u");
            if (u0 != null) {
                uri = Uri.parse(u0);
            }

            String u1 = uri.getQueryParameter("url");
            if (u1 != null) {
                uri = Uri.parse(u1);
            }

            File file = null;

            // The support check uses the unwrapped address, but both plugin lookups below pass the
            // original url.
            if (PluginsHelper.getInstance(this).isSupported(uri.toString())) {
                String json = PluginsHelper.getInstance(this).getNovelName(PluginsHelper.getInstance(this).getNovelUrl(url));
                if (json != null) {
                    GetNovelNameResult rt = JsonUtils.get(json, GetNovelNameResult.class);
                    if (!rt.err && rt.name != null) {
                        file = fileInFolder(folder, rt.name + ".txt");
                    }
                }

                String downloadUrl = PluginsHelper.getInstance(this).getDownloadTxtUrl(url, false);
                if (downloadUrl != null)
                    uri = Uri.parse(downloadUrl);
            }

            // Without a plugin name, a last path segment ending in .txt (in any case) becomes the
            // file name; otherwise file stays null.
            if (file == null) {
                String name = uri.getLastPathSegment();
                if (name != null && name.toLowerCase(Locale.US).endsWith(".txt")) {
                    file = fileInFolder(folder, name);
                }
            }

            showDownloadingNotification(url);

            MyRequest.Builder reqBuilder = new MyRequest.Builder();
            reqBuilder.download(true);
            reqBuilder.url(uri.toString());
            MyRequest req = reqBuilder.build();
            // With no file chosen, the folder itself is handed to downloadToFile, which returns
            // the file it wrote or null on failure.
            File dst = file != null ? file : new File(folder);

            dst = NetResponse.downloadToFile(this, req, dst);
            if (dst == null) {
                showDownloadFailedNotification(url);
            } else {
                LocalNovel novel = new LocalNovel();
                // When the default folder was used, the record describes the folder (dir 1, name
                // txt) rather than the downloaded file, and dst is replaced by that folder.
                if (tmp) {
                    dst = new File(folder);
                    novel.folder = "x";
                    novel.dir = 1;
                    novel.path = dst.getAbsolutePath();
                    novel.name = dst.getName();
                } else {
                    // folder is non-null in this branch, because a null folder either ended the
                    // job or set tmp.
                    novel.folder = folder == null ? "x" : folder;
                    novel.path = dst.getAbsolutePath();
                    novel.name = dst.getName();
                    novel.dir = 0;
                }

                now = TimeUtils.now();
                novel.timestamp = now;

                MyDatabase.getInstance(this).localNovelDao().insert(novel);

                showDownloadCompleteNotification(url);
            }
        } catch (Exception ee) {
            // Any exception lands here, including a null url from the Intent or an IOException
            // from fileInFolder.
            showDownloadFailedNotification(url);
        }
    }
}
