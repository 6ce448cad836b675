/*
 * Checks for a newer plugins package and reports through notification 9102. checkPluginsUpdate
 * first resolves its flags. It shows a "checking" notice for manual calls and runs
 * PluginsHelper.check. It parses the reply into PluginsUpdate, then posts an update offer, an
 * "already newest" notice, or a failure notice. The viaAutoService flag silences everything except
 * the update offer. The offer opens PluginsUpdateActivity with the update passed as JSON.
 * enqueueCheck and onHandleWork route queued work into the same static method with viaAutoService
 * false.
 */
package tw.mivetra.easyreader.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.ui.PluginsUpdateActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class CheckPluginsUpdateService extends MyJobService {

    /**
     * Resolves the flags as follows. Test mode from preferences survives only when manual is true
     * and viaAutoService is false. viaAutoService forces both manual and test off. So manual=true
     * with viaAutoService=true behaves like a silent automatic check.
     */
    public static void checkPluginsUpdate(Context context, boolean manual, boolean viaAutoService) {
        boolean test = PrefsHelper.getInstance(context).pluginsTest();
        if (!manual) {
            test = false;
        }
        if (viaAutoService) {
            manual = false;
            test = false;
        }
        try {
            NotificationManagerCompat notiMgr = NotificationManagerCompat.from(context);

            // The ongoing "checking" notice appears only for a manual call not made via the auto
            // service.
            if (manual) {
                notiMgr.cancel(9102);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final String title = context.getString(R.string.msg_checking_plugins_update);
                final String text = context.getString(R.string.msg_checking_plugins_update);

                final int appTheme = AppUtils.getAppTheme(context);
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId())
                        .setContentTitle(title)
                        .setTicker(text)
                        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent);

                int i = UiUtils.getThemeColor(context, appTheme);
                if (i != -1) {
                    notiBuilder.setColor(i);
                }

                notiMgr.notify(9102, notiBuilder.build());
            }

            PluginsHelper.GetVersionResult result = PluginsHelper.check(context);
            // An error result shows the failure notice, which replaces the "checking" notice
            // because both use id 9102, unless the call came via the auto service.
            if (result.err) {
                if (!viaAutoService) showCheckFailedNotification(context);
                return;
            }

            // The check succeeded, so any "checking" notice is removed before deciding what to
            // post.
            notiMgr.cancel(9102);

            PluginsUpdate pluginsUpdate = JsonUtils.getPluginsUpdate(result.msg);

            // Test mode skips only the version comparison, not the minimum app requirement. With
            // test on, app code 300 and ap_version_code 310, no offer appears and the flow falls
            // through to "already newest".
            if ((test || PluginsHelper.isNewer(context, pluginsUpdate.version))
                    && AppUtils.getVersionCode(context) >= pluginsUpdate.ap_version_code) {
                showUpdateNotification(context, pluginsUpdate, manual, viaAutoService);
                return;
            }

            // Only viaAutoService silences this notice; a non-manual queued check still posts it.
            // The text shows the installed plugins version from PluginsHelper.getVersion().msg.
            if (!viaAutoService) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final String text = context.getString(R.string.msg_plugins_version, PluginsHelper.getInstance(context).getVersion().msg);

                final int appTheme = AppUtils.getAppTheme(context);
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId())
                        .setContentTitle(context.getString(R.string.msg_no_update_found))
                        .setTicker(text)
                        .setContentText(context.getString(R.string.msg_already_newest_version))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSmallIcon(UiUtils.getNotificationIcon(context))
                        .setContentIntent(pendingIntent);

                int i = UiUtils.getThemeColor(context, appTheme);
                if (i != -1) {
                    notiBuilder.setColor(i);
                }

                notiMgr.notify(9102, notiBuilder.build());
            }

        } catch (Exception e) {
            // Any exception, including a parse failure, shows the failure notice unless the call
            // came via the auto service.
            if (!viaAutoService) { showCheckFailedNotification(context); }
        }
    }

    /**
     * Posts under 9102, so it replaces a "checking" notice still on screen.
     */
    private static void showCheckFailedNotification(Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String title = context.getString(R.string.msg_checking_plugsin_update_failed);
        final String text = context.getString(R.string.msg_checking_plugsin_update_failed);
        final String longText = context.getString(R.string.msg_checking_plugsin_update_failed_content);

        final int appTheme = AppUtils.getAppTheme(context);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId())
                .setContentTitle(title)
                .setTicker(text)
                .setContentText(longText)
                .setSmallIcon(UiUtils.getNotificationIcon(context))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent);

        int i = UiUtils.getThemeColor(context, appTheme);
        if (i != -1) {
            notiBuilder.setColor(i);
        }

        NotificationManagerCompat notiMgr = NotificationManagerCompat.from(context);
        notiMgr.notify(9102, notiBuilder.build());
    }

    public static void enqueueCheck(Context context, boolean manual) {
        Intent intent = new Intent(context, CheckPluginsUpdateService.class);
        intent.putExtra("tw.mivetra.easyreader.MANUAL", manual);
        // The job id 9102 matches the notification id used throughout this class.
        enqueueWork(context, CheckPluginsUpdateService.class, 9102, intent);
    }

    private static void showUpdateNotification(final Context context,
                                               final PluginsUpdate result,
                                               boolean manual,
                                               boolean auto) {
        Intent intent1 = new Intent(context, PluginsUpdateActivity.class);
        // The whole update is serialised to JSON so that PluginsUpdateActivity receives it as a
        // single extra.
        intent1.putExtra("tw.mivetra.easyreader.PLUGINS_UPDATE", JsonUtils.toJson(result));

        PendingIntent pendingIntent;

        // After this line, manual or auto-service callers get a direct activity PendingIntent and
        // the "update found" title. Only a non-manual queued check gets the TaskStackBuilder path
        // with the parent stack and the plain version title.
        manual = auto || manual;

        if (manual) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent1,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(PluginsUpdateActivity.class);
            stackBuilder.addNextIntent(intent1);
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        String title;
        String text = context.getString(R.string.msg_plugins_version, result.version);

        if (manual) {
            title = context.getString(R.string.msg_plugins_update_found, result.version);
        } else {
            title = context.getString(R.string.msg_plugins_version, result.version);
        }

        String longText = context.getString(R.string.msg_tap_to_check_update_changelog);

        NotificationCompat.Builder notiBuilder;
        final int appTheme = AppUtils.getAppTheme(context);
        notiBuilder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId())
                .setContentTitle(title)
                .setTicker(text)
                .setContentText(longText)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(UiUtils.getNotificationIcon(context))
                .setContentIntent(pendingIntent);

        int i = UiUtils.getThemeColor(context, appTheme);
        if (i != -1) {
            notiBuilder.setColor(i);
        }

        NotificationManagerCompat notiMgr = NotificationManagerCompat.from(context);
        notiMgr.notify(9102, notiBuilder.build());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // viaAutoService is always false on this path, so queued checks may post every kind of
        // notification.
        checkPluginsUpdate(this, intent.getBooleanExtra("tw.mivetra.easyreader.MANUAL", false), false);
    }
}
