/*
 * Runs the site tester's handler directly against a local site server with the plug-ins loaded. It
 * then compares the per-step log lines written under the TestService tag and the text of the
 * summary notification. Hosts and plug-in files are paired by index, and the third pair names a
 * file that does not exist.
 */
package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.siteserver.SiteServer;
import timber.log.Timber;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.work.DownloadWorkTest;

/** Job 35: the site tester runs each step per site and reports which passed. */
@RunWith(RobolectricTestRunner.class)
public class TestServiceTest {

    @Test
    public void reportsEachStepOfEachSite() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        // A DebugTree must be planted for the Timber lines to reach ShadowLog, where the steps are
        // read back.
        Timber.plant(new Timber.DebugTree());
        try {
            TestService s = Robolectric.buildService(TestService.class).create().get();
            // Reloads the plug-ins from scratch so that the site files for the hosts below are
            // present in this run.
            PluginsHelper.reset();
            PluginsHelper.loadJar(s, false);
            PluginsHelper.loadAllJsons(s, PluginsHelper.getJsonDir(s), false);
            Intent job = new Intent().putExtra("tw.mivetra.easyreader.EXTRA_MODE", 1)
                    .putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_HOSTS",
                            new ArrayList<>(Arrays.asList("www.nbiquku.com", "www.xbiquge.la", "www.xbiquge.la")))
                    .putStringArrayListExtra("tw.mivetra.easyreader.EXTRA_FILES",
                            new ArrayList<>(Arrays.asList("nbiquku.json", "xbiquge_la.json", "missing.json")));
            DownloadWorkTest.off(() -> {
                s.onHandleWork(job);
                return null;
            });

            List<String> steps = ShadowLog.getLogsForTag("TestService").stream().map(l -> l.msg).collect(Collectors.toList());
            // The first two pairs pass all four steps (category, list, chapters, search). The
            // third stops at its first step because missing.json gives no category URL, so 2 of 3
            // sites pass; these are the two numbers in the expected notification text.
            assertEquals(Arrays.asList("www.nbiquku.com category: ok", "www.nbiquku.com list: ok", "www.nbiquku.com chapters: ok",
                    "www.nbiquku.com search: ok", "www.xbiquge.la category: ok", "www.xbiquge.la list: ok",
                    "www.xbiquge.la chapters: ok", "www.xbiquge.la search: ok",
                    "www.xbiquge.la category: no category url in missing.json"), steps);
            NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(s.getString(R.string.noti_msg_site_test_result, 2, 3), shadowOf(nm).getNotification(7323).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            Timber.uprootAll();
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}
