/*
 * Handles broadcasts from sync plugins. Every non-null intent is first posted to the event bus.
 * The intent is then checked against the sync setup, and for command 9999 with its error flag set,
 * a warning notification describing the error is shown. All notifications share id 19092, so a new
 * error replaces the previous one, and cancelNotification removes whichever is shown.
 * showSyncError respects the user's sync notification preference but always clears the old
 * notification first.
 */
package tw.mivetra.easyreader.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.event.SyncResultEvent;

public class SyncReceiver extends BroadcastReceiver {

    public static void cancelNotification(Context context) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(19092);
    }

    /**
     * Cancelling before the preference check means a stale error is removed even when sync
     * notifications are turned off.
     */
    private void showSyncError(Context context, String error) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        compat.cancel(19092);

        if ( !PrefsUtils.isSyncShowNoti(context) ) {
            return;
        }

        // The request code matches the notification id. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with that code, and newer Android releases require a mutability flag such
        // as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 19092, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int badge = AppUtils.getThemeRes(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NovelApp.getNotificationChannelId());
        builder.setTicker(context.getString(R.string.msg_failed_to_sync));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setContentTitle(context.getString(R.string.msg_failed_to_sync));
        builder.setContentText(error);
        builder.setWhen(TimeUtils.currentTimeMillis());
        builder.setContentIntent(contentIntent);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(error);
        builder.setStyle(style);

        // Auto-cancel removes the notification when tapped, and not being ongoing lets the user
        // swipe it away.
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        int color = UiUtils.getColor(context, badge);
        // A value of -1 is treated as no color, leaving the builder's default.
        if ( color != -1 ) {
            builder.setColor(color);
        }

        compat.notify(19092, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent == null ) {
            return ;
        }

        // post the sync result to bus subscribers
        BusHelper.getInstance().post(new SyncResultEvent.Result(intent));

        // The bus post above runs before these checks, so subscribers receive every non-null
        // intent. When sync is not configured, all sync plugins are woken and nothing else is
        // done.
        if ( !SyncAgent.getInstance(context).isSyncConfigured() ) {
            SyncAgent.getInstance(context).wakeSyncPlugins();
            return;
        }

        int prefsCloud = PrefsUtils.getSyncCloud(context);
        // An intent without a cloud extra counts as cloud 0. For example, with cloud 1 in
        // preferences, such an intent wakes plugin 0 and is otherwise ignored.
        int eventCloud = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cloud", -1);
        if ( eventCloud == -1 ) {
            eventCloud = 0;
        }

        if (prefsCloud != eventCloud) {
            SyncAgent.getInstance(context).wakeSyncPlugin(eventCloud);
            return;
        }

        // Only command 9999 is handled. For it, the extra bundle is read, and when its error flag
        // is set, the error code chooses the message.
        int cmd = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", -1);
        switch (cmd) {
            case 9999:
                Bundle extra = intent.getBundleExtra("tw.mivetra.easyreader.sync.sync_extra");
                boolean has_error = extra.getBoolean(".sync_has_error");
                int err_code = extra.getInt(".sync_err_code", -1);
                String err_msg = extra.getString(".sync_err_msg");
                // Codes 8001 to 8008 each map to a message. Any other code, including -1 when the
                // extra is absent, shows nothing.
                if ( has_error ) {
                    switch (err_code){
                        case 8001:
                            showSyncError(context, context.getString(R.string.sync_error_no_signed_in_account));
                            break;
                        case 8002:
                            showSyncError(context, context.getString(R.string.sync_error_no_content_provider));
                            break;
                        case 8003:
                            showSyncError(context, context.getString(R.string.sync_error_no_easyreader_folder));
                            break;
                        case 8004:
                            showSyncError(context, context.getString(R.string.sync_error_sync_rate_limit_exceeded));
                            break;
                        case 8005:
                            showSyncError(context, context.getString(R.string.sync_error_already_signed_out));
                            break;
                        case 8006: // access revoked
                            showSyncError(context, context.getString(R.string.sync_error_revoked));
                            break;
                        case 8007:
                            showSyncError(context, context.getString(R.string.sync_error_unexpected));
                            break;
                        case 8008:
                            // A non-null detail is appended after a colon, for example the
                            // unexpected-error text followed by :timeout. Without a detail, the
                            // plain text is shown.
                            if ( err_msg != null ) {
                                showSyncError(context, context.getString(R.string.sync_error_unexpected) + ":" + err_msg);
                                break;
                            }
                            showSyncError(context, context.getString(R.string.sync_error_unexpected));
                            break;
                    }
                }
                break;
        }
    }

}
