/*
 * Tests SyncAgent, which broadcasts sync requests to a separate agent app, and SyncReceiver, which
 * handles its replies. Each test starts with the singleton cleared, sync account 0 set and items
 * 11 and 13 chosen. installAgent puts an agent package of a given version into the package
 * manager, and requests are checked through the broadcasts Robolectric records.
 */
package tw.mivetra.easyreader.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.mivetra.easyreader.receiver.SyncReceiver;
import tw.mivetra.easyreader.util.PrefsUtils;

/** Job 20: the app asks the sync-agent app to sync the items chosen in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SyncAgentTest {

    /**
     * The Robolectric application, fetched again in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = SyncAgent.class.getDeclaredField("instance"); // the singleton keeps the first test's app
        f.setAccessible(true);
        f.set(null, null);
        PrefsUtils.setSyncAccount(app, 0, "reader@mail.example");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("pref_sync_items_v2", new HashSet<>(Arrays.asList("11", "13"))).commit();
    }

    /**
     * The package name comes from getPackageName(0), the same 0 that setUp passes to
     * setSyncAccount.
     */
    private void installAgent(int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = SyncAgent.getPackageName(0);
        pi.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Test
    public void chosenItemsAreSentToTheAgentApp() {
        installAgent(4);
        SyncAgent agent = SyncAgent.getInstance(app);
        agent.requestSyncFavorites();
        agent.requestSyncSettings(); // item 14 not chosen: nothing sent
        agent.requestSyncHistory();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Three requests give two broadcasts because settings is not a chosen item; the other two
        // go out in call order, favorites then history, each addressed to the agent package.
        assertEquals(2, sent.size());
        assertEquals(SyncAgent.getPackageName(0), sent.get(0).getPackage());
        assertEquals(1004, sent.get(0).getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", 0));
        assertEquals(1003, sent.get(1).getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", 0));
    }

    @Test
    public void anAgentAppBelowItsMinimumVersionGetsNothing() {
        // Version 4 is served in the test above and version 3 is refused here, so the minimum the
        // agent needs is 4.
        installAgent(3);
        assertTrue(SyncAgent.getInstance(app).isPluginTooOld(false));
        // The request is dropped rather than sent, so no broadcast is recorded at all.
        SyncAgent.getInstance(app).requestSyncFavorites();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** A sync error the agent reports is shown as a notification; its tap intent is immutable, as
     * Android 12+ requires of an app targeting it (else the receiver throws on a device). */
    @Test
    public void anAgentErrorIsNotifiedWithAnImmutableIntent() {
        Bundle extra = new Bundle();
        extra.putBoolean(".sync_has_error", true);
        extra.putInt(".sync_err_code", 8001);
        // The reply carries cloud 0, command 9999 and an extra bundle flagged with an error code;
        // the receiver turns it into exactly one notification.
        new SyncReceiver().onReceive(app, new Intent().putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0)
                .putExtra("tw.mivetra.easyreader.sync.sync_cmd", 9999).putExtra("tw.mivetra.easyreader.sync.sync_extra", extra));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable());
    }
}
