package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import tw.mivetra.easyreader.ui.NewsActivity;

/** Job 26: a push message of each kind leads where the code says: news screen, plug-in check, app check. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static ShadowPendingIntent tapOf(MyFirebaseMessagingService s, String key) {
        Bundle b = new Bundle();
        b.putString("tw.mivetra.easyreader." + key, "1");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "title " + key);
        b.putString("gcm.n.body", "body");
        s.onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pi = shadowOf(nm).getNotification(0).contentIntent;
        return shadowOf(pi);
    }

    @Test
    public void eachMessageKindLeadsToItsTarget() {
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowPendingIntent news = tapOf(s, "MSG_news");
        assertTrue(news.isActivity());
        assertEquals(NewsActivity.class.getName(), news.getSavedIntent().getComponent().getClassName());
        ShadowPendingIntent plugins = tapOf(s, "MSG_plugins");
        assertTrue(plugins.isService());
        assertEquals(CheckPluginsUpdateService.class.getName(), plugins.getSavedIntent().getComponent().getClassName());
        ShadowPendingIntent app = tapOf(s, "MSG_app");
        assertEquals(CheckAppUpdateService.class.getName(), app.getSavedIntent().getComponent().getClassName());
    }
}
