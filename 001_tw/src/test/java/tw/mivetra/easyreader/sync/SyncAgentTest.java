package tw.mivetra.easyreader.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.mivetra.easyreader.util.PrefsUtils;

/** Job 20: the app asks the sync-agent app to sync the items chosen in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SyncAgentTest {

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
        assertEquals(2, sent.size());
        assertEquals(SyncAgent.getPackageName(0), sent.get(0).getPackage());
        assertEquals(1004, sent.get(0).getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", 0));
        assertEquals(1003, sent.get(1).getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", 0));
    }

    @Test
    public void anAgentAppBelowItsMinimumVersionGetsNothing() {
        installAgent(3);
        assertTrue(SyncAgent.getInstance(app).isPluginTooOld(false));
        SyncAgent.getInstance(app).requestSyncFavorites();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
