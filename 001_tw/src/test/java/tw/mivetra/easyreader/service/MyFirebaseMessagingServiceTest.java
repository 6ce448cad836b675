/*
 * Robolectric tests for push handling and the news screen. Each push kind, marked by its flag key,
 * is fed to the messaging service, and the tap intent of the notification it posts is checked for
 * the screen or service it opens. A JSON file named by a system property supplies two news items,
 * and the news list is checked for newest-first order.
 */
package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.nio.file.Files;

import tw.mivetra.easyreader.R;

import tw.mivetra.easyreader.ui.NewsActivity;

/** Job 26: the news list from the Firebase stand-in; a push message of each kind leads where the code says: news screen, plug-in check, app check. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Builds the bundle that RemoteMessage is made from: the flag key picks the message kind and
     * the gcm.n. entries give it a notification title and body. It then reads the notification
     * posted under id 0, so the checks hold only if every kind posts or replaces that id.
     */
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
        // The plug-in check is started as a service rather than an activity; for the app check
        // only the target class is compared.
        assertTrue(plugins.isService());
        assertEquals(CheckPluginsUpdateService.class.getName(), plugins.getSavedIntent().getComponent().getClassName());
        ShadowPendingIntent app = tapOf(s, "MSG_app");
        assertEquals(CheckAppUpdateService.class.getName(), app.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newsScreenListsTheDatabaseNewsNewestFirst() throws Exception {
        File db = File.createTempFile("firebase", ".json");
        Files.write(db.toPath(), ("{\"news\":{\"n1\":{\"key\":1,\"title\":\"Old\",\"timestamp\":1},"
                + "\"n2\":{\"key\":2,\"title\":\"New\",\"timestamp\":2}}}").getBytes("UTF-8"));
        // Set before the activity is built so the screen loads this file, and cleared in finally
        // so later tests do not see it.
        System.setProperty("easyreader.firebase", db.getPath());
        try {
            NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            RecyclerView list = a.findViewById(R.id.recycler_view);
            // 1 << 30 is MeasureSpec.EXACTLY, so these are exact sizes of 480 by 800. Measuring
            // and laying out makes the RecyclerView create its rows; without it getChildAt(0)
            // would return null.
            list.measure(1 << 30 | 480, 1 << 30 | 800);
            list.layout(0, 0, 480, 800);
            assertEquals(3, list.getAdapter().getItemCount()); // two news and the footer
            TextView first = list.getChildAt(0).findViewById(R.id.title);
            // The item with timestamp 2 ("New") must come before the one with timestamp 1 ("Old").
            assertEquals("New", first.getText().toString());
        } finally {
            System.clearProperty("easyreader.firebase");
        }
    }
}
