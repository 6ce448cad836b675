/*
 * Runs CheckAppUpdateService's work directly against a local MakerServer and reads the title of
 * the notification it posts. A version code one above the app's own must be offered, and an equal
 * one must not. A second test fakes an upgrade by storing a lower version code and expects the
 * changelog dialog on the first main screen only.
 */
package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.makerserver.MakerServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.dialog.ChangeLogDialog;
import tw.mivetra.easyreader.ui.main.MainActivityLight;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.work.DownloadWorkTest;

/** Job 23 as the App settings' "version" item and the app push message run it: a newer version is offered, the same is not; the changelog shows once after an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CheckAppUpdateServiceTest {

    /**
     * Runs onHandleWork with the MANUAL extra inside DownloadWorkTest.off, then returns the
     * EXTRA_TITLE of the notification with id 1932.
     */
    private static String check(CheckAppUpdateService s) throws Exception {
        DownloadWorkTest.off(() -> {
            s.onHandleWork(new Intent().putExtra("tw.mivetra.easyreader.MANUAL", true));
            return null;
        });
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1932).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newerVersionIsOfferedTheSameIsNot() throws Exception {
        MakerServer server = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, server.getBaseUrl());
        try {
            CheckAppUpdateService s = Robolectric.buildService(CheckAppUpdateService.class).create().get();
            int code = AppUtils.getVersionCode(s);
            // The code plus one makes the server's app newer, e.g. code 10 offers 11 named "9.0",
            // so the title is msg_find_app_update filled with "9.0".
            MakerServer.setAppVersion(code + 1, "9.0");
            assertEquals(s.getString(R.string.msg_find_app_update, "9.0"), check(s));
            // An equal code must report no update even with a different version name.
            MakerServer.setAppVersion(code, "1.0");
            assertEquals(s.getString(R.string.msg_no_update_found), check(s));
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            MakerServer.reset();
            server.stop();
        }
    }

    /**
     * Builds a fresh MainActivityLight each call and idles the main looper so posted work, such as
     * showing a dialog, runs. It then looks up the fragment tagged "changelog".
     */
    private static boolean changelogShown() {
        MainActivityLight main = Robolectric.buildActivity(MainActivityLight.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("changelog") instanceof ChangeLogDialog;
    }

    @Test
    public void changelogShowsOnceAfterAnUpgrade() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Storing one below the current code makes this launch look like the first run after an
        // upgrade; the second launch must not show the changelog again.
        PrefsHelper.getInstance(ctx).updateVersionCode(AppUtils.getVersionCode(ctx) - 1, 0); // the version run before
        assertTrue(changelogShown());
        assertFalse(changelogShown());
    }
}
