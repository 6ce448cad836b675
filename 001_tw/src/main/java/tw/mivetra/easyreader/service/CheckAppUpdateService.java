/*
 * Checks a remote version file for a newer app build and reports the result in notification 1932.
 * enqueueCheck passes a manual flag to onHandleWork, which fetches from one of two source URLs and
 * falls back to the other. It parses the reply into AppVer and compares version_code with the
 * installed code. Manual checks first show an ongoing "checking" notification and also report
 * failure or "already newest". Automatic checks stay silent unless a newer build exists. Every
 * notification here uses id 1932, so each one replaces the one before; openInMarket separately
 * opens this package's store listing.
 */
package tw.mivetra.easyreader.service;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.AppVer;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.OkHttpHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * 檢查新版
 *
 */
public class CheckAppUpdateService extends MyJobService {

    /**
     * The manual extra set here decides in onHandleWork whether progress, failure and no-update
     * notifications appear.
     */
    public static void enqueueCheck(Context context, boolean manual) {
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.MANUAL", manual);
        enqueueWork(context, CheckAppUpdateService.class, 1932, intent);
    }

    /**
     * Tries the market: scheme first and falls back to the https store page. If neither has a
     * handler, nothing happens and no error reaches the caller.
     */
    public static void openInMarket(Context context) {
        // open in google market
        final String viewId = context.getPackageName();
        if (!tryStartActivity(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + viewId)))) {
            tryStartActivity(context, new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + viewId)));
        }
    }

    /**
     * Only ActivityNotFoundException is caught, and it maps to false. Any other exception from
     * startActivity propagates.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // ignore
        }

        return false;
    }

    /**
     * Ongoing and not auto-cancelled, so it stays until showUpdateResult or
     * showCheckFailedNotification cancels or replaces id 1932. Title and ticker use the same
     * string.
     */
    private void showCheckingNotification() {
        final NotificationManagerCompat notiMgr = NotificationManagerCompat.from(this);
        notiMgr.cancel(1932);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String title = getString(R.string.msg_checking_app_update);
        final String text = getString(R.string.msg_checking_app_update);

        final int appTheme = AppUtils.getAppTheme(this);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, NovelApp.getNotificationChannelId())
                .setContentTitle(title)
                .setTicker(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        // A result of -1 means no theme color, and the builder keeps its default.
        int i = UiUtils.getThemeColor(this, appTheme);
        if (i != -1) {
            notiBuilder.setColor(i);
        }

        notiMgr.notify(1932, notiBuilder.build());
    }

    /**
     * Has three outcomes. A newer build gives a notification that opens body.updatefile. No newer
     * build on a manual check gives "already newest" with the installed version name. No newer
     * build on an automatic check posts nothing.
     */
    private void showUpdateResult(final AppVer body, boolean newer, boolean manual) {
        final NotificationManagerCompat notiMgr = NotificationManagerCompat.from(this);
        // The cancel runs before any branch, so even a silent automatic result clears a leftover
        // notification 1932.
        notiMgr.cancel(1932);

        PendingIntent pendingIntent;
        String title, text, longText;

        final int appTheme = AppUtils.getAppTheme(this);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, NovelApp.getNotificationChannelId())
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(UiUtils.getNotificationIcon(this));

        boolean doUpdate = false;

        if (newer) {
            // Tapping this notification views body.updatefile through ACTION_VIEW, and the title
            // and ticker show the remote version string.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(body.updatefile));
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            title = getString(R.string.msg_find_app_update, body.version);
            text = getString(R.string.label_app_ver, body.version);
            longText = getString(R.string.msg_tap_to_check_update_changelog);

            notiBuilder.setContentTitle(title)
                    .setTicker(text)
                    .setContentText(longText)
                    .setContentIntent(pendingIntent);

            doUpdate = true;
        } else if (manual) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            text = getString(R.string.label_app_ver, AppUtils.getVersionName(this));

            notiBuilder.setContentTitle(getString(R.string.msg_no_update_found))
                    .setTicker(text)
                    .setContentText(getString(R.string.msg_already_newest_version))
                    .setContentIntent(pendingIntent);

            doUpdate = true;
        }

        // doUpdate stays false only for an automatic check that found nothing new.
        if (doUpdate) {

            int i = UiUtils.getThemeColor(this, appTheme);
            if (i != -1) {
                notiBuilder.setColor(i);
            }

            notiMgr.notify(1932, notiBuilder.build());
        }
    }

    private void showCheckFailedNotification()  {
        final NotificationManagerCompat notiMgr = NotificationManagerCompat.from(this);
        notiMgr.cancel(1932);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String title = getString(R.string.msg_failed_to_check_app_update);
        final String text = getString(R.string.msg_failed_to_check_app_update);
        final String longText = getString(R.string.msg_failed_to_check_app_update_content);

        final int appTheme = AppUtils.getAppTheme(this);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, NovelApp.getNotificationChannelId())
                .setContentTitle(title)
                .setTicker(text)
                .setContentText(longText)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .setOngoing(false);

        // Big-text style lets the longer failure explanation show in full when expanded.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(longText);
        notiBuilder.setStyle(style)
                .setContentIntent(pendingIntent);

        int i = UiUtils.getThemeColor(this, appTheme);
        if (i != -1) {
            notiBuilder.setColor(i);
        }

        notiMgr.notify(1932, notiBuilder.build());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // With no network the method returns before any notification, even for a manual check.
        if (!ToolUtils.isNetworkAvailable(this)) {
            return;
        }

        final String[] urls = getResources().getStringArray(R.array.app_update_sources);
        final boolean big5 = getResources().getBoolean(R.bool.big5);
        // With big5 set the order is urls[0] then urls[1], otherwise urls[1] then urls[0], so the
        // array needs at least two entries.
        String url = big5 ? urls[0] : urls[1];
        boolean manual = intent.getBooleanExtra("tw.mivetra.easyreader.MANUAL", false);

        if (manual) { showCheckingNotification(); }

        try {
            OkHttpClient client = OkHttpHelper.getInstance().getClient();

            Request request = new Request.Builder().url(PluginsHelper.makerUrl(url)).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // The failed response is closed before the retry so its connection is released.
                response.close();

                url = big5 ? urls[1] : urls[0];
                request = new Request.Builder().url(PluginsHelper.makerUrl(url)).build();
                response = client.newCall(request).execute();
            }

            // Failing both sources shows the failure notice only on a manual check.
            if (!response.isSuccessful()) {
                response.close();
                if (manual) { showCheckFailedNotification(); }
                return;
            }

            AppVer body = JsonUtils.get(response.body().string(), AppVer.class);

            int code = AppUtils.getVersionCode(this);
            // Newer means strictly greater. With installed code 120 and remote code 120, a manual
            // check shows "already newest" and an automatic check shows nothing.
            showUpdateResult(body, (body.version_code > code), manual);

        } catch (Exception e) {
            // Network and parse errors end here. A manual check swaps its "checking" notice for
            // the failure notice, and an automatic check stays silent.
            if (manual) { showCheckFailedNotification(); }
        }
    }
}
