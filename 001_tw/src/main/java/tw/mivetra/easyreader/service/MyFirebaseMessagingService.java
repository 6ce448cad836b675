/*
 * Turns incoming Firebase messages into local notifications. onMessageReceived chooses a tap
 * target from the known data key the message carries, and showNotification posts the notification
 * on the message channel.
 */
package tw.mivetra.easyreader.service;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.ui.NewsActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String text, PendingIntent pi) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NovelApp.getMessageChannelId());

        int color = AppUtils.getAppTheme(this);

        int icon = UiUtils.getNotificationIcon(this);

        b.setSmallIcon(icon);
        b.setContentTitle(title);
        b.setContentText(text);
        b.setAutoCancel(true);
        b.setOngoing(false);
        b.setContentIntent(pi);

        color = UiUtils.getNotificationColor(this, color);
        if ( color != -1 ) b.setColor(color);

        NotificationManagerCompat compact = NotificationManagerCompat.from(this);
        // The fixed id 0 means each new message replaces the previous one.
        compact.notify(0, b.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> rec = msg.getData();

        if ( rec != null ) {

            PendingIntent pi = null;
            // Keys are checked in order news, plugins, app, so the first one present wins. With no
            // match pi stays null and the notification has no tap action.
            if ( rec.containsKey("tw.mivetra.easyreader.MSG_news") ) {
                pi = PendingIntent.getActivity(this, 0, new Intent(this, NewsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else if ( rec.containsKey("tw.mivetra.easyreader.MSG_plugins") ) {
                pi = PendingIntent.getService(this, 0, new Intent(this, CheckPluginsUpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else if ( rec.containsKey("tw.mivetra.easyreader.MSG_app") ) {
                pi = PendingIntent.getService(this, 0, new Intent(this, CheckAppUpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            RemoteMessage.Notification notification = msg.getNotification();
            // Messages without a notification payload show nothing, even when a data key matched.
            if ( notification != null ) {
                showNotification(notification.getTitle(), notification.getBody(), pi);
            }
        }
    }
}
