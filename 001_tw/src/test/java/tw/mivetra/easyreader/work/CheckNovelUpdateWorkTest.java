/*
 * Runs CheckNovelUpdateWork against the local SiteServer, both directly and through WorkManager,
 * and reads the "updated" count from its output. Catalogue.addChapter grows a site's chapter list
 * between runs. The first run only caches counts, so a later run must find the novel that grew.
 * startSites and stopSites bracket every server test and undo the property and catalogue changes.
 * The last test drives the favourites settings screen and follows the scheduled alarm to the
 * started CheckNovelUpdateService.
 */
package tw.mivetra.easyreader.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;
import static tw.mivetra.easyreader.work.DownloadWorkTest.params;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.siteserver.Catalogue;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.service.CheckNovelUpdateService;
import tw.mivetra.easyreader.ui.settings.FavPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/** Job 14: a favourite whose site gained a chapter is marked updated, the other one is not; the schedule setting starts the check. */
@RunWith(RobolectricTestRunner.class)
public class CheckNovelUpdateWorkTest {

    private SiteServer server;

    /** The stand-in sites, the plug-in and a download folder, where the checks keep the chapter counts. */
    private void startSites(Context ctx) throws Exception {
        server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        // Reset first so plug-ins loaded by other tests in the same JVM are dropped before the jar
        // and JSON site files load.
        PluginsHelper.reset();
        PluginsHelper.loadJar(ctx, false);
        PluginsHelper.loadAllJsons(ctx, PluginsHelper.getJsonDir(ctx), false);
        PrefsHelper.getInstance(ctx).setDownloadFolder(new File(ctx.getFilesDir(), "dl").getAbsolutePath());
    }

    private void stopSites() throws Exception {
        // Undoes addChapter so later tests see the original chapter lists.
        Catalogue.reset();
        System.clearProperty("easyreader.server");
        server.stop();
    }

    @Test
    public void marksTheFavouriteWhoseSiteGainedAChapter() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        startSites(ctx);
        try {
            FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
            // addFavorite returns a long id; it is narrowed to int for findFavoriteById.
            int a = (int) (long) off(() -> dao.addFavorite(false, "www.nbiquku.com", "青云剑仙", "https://www.nbiquku.com/493111/", null, null));
            int b = (int) (long) off(() -> dao.addFavorite(false, "www.xbiquge.la", "山海长歌", "https://www.xbiquge.la/10/10482/", null, null));
            Data all = Data.EMPTY;
            // the first run caches the chapter counts, nothing is new yet
            assertEquals(0, off(() -> new CheckNovelUpdateWork(ctx, params(all)).doWork()).getOutputData().getInt("updated", -1));
            Catalogue.addChapter(1);
            assertEquals(1, off(() -> new CheckNovelUpdateWork(ctx, params(all)).doWork()).getOutputData().getInt("updated", -1));
            assertEquals(1, off(() -> dao.findFavoriteById(a)).updated);
            assertEquals(0, off(() -> dao.findFavoriteById(b)).updated);
        } finally {
            stopSites();
        }
    }

    @Test
    public void checksTheUncategorizedHeadersAndTheSelectedNovels() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        startSites(ctx);
        try {
            FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
            String url = "https://www.nbiquku.com/493111/";
            off(() -> dao.addFavorite(false, "www.nbiquku.com", "青云剑仙", url, null, null)); // no category, as the next
            off(() -> dao.addFavorite(false, "www.xbiquge.la", "青云剑仙", "https://www.xbiquge.la/10/10481/", null, null));
            // A direct run caches the counts so the next check has something to compare against.
            off(() -> new CheckNovelUpdateWork(ctx, params(Data.EMPTY)).doWork());
            Catalogue.addChapter(1);
            // This enqueues through WorkManager instead of running here, so the result is read via
            // lastUpdated; both favourites count, giving 2.
            CheckNovelUpdateWork.startForCategory(ctx, "19790320"); // the page's Uncategorized header: its check item
            assertEquals(2, lastUpdated(ctx));
            // a selection's check, of the first only: the favourites picked are copied, tagged, into the cache database
            Catalogue.addChapter(1);
            off(() -> {
                // Only the first favourite is copied into the cache database, so the marked check
                // below reports 1.
                MyDatabase.getCacheInstance(ctx).favoriteDao().markCheckUpdate(Arrays.asList(dao.getFavoriteByUrl(url).getFavToCheckUpdate()));
                return null;
            });
            CheckNovelUpdateWork.startForMarked(ctx);
            assertEquals(1, lastUpdated(ctx));
        } finally {
            stopSites();
        }
    }

    /** Waits for the checks enqueued to finish: the count of updated novels the last one found. */
    private static int lastUpdated(Context ctx) throws Exception {
        List<WorkInfo> infos = null;
        // Polls up to 200 times 50 ms apart, about 10 seconds. Each pass idles the main looper so
        // WorkManager's main-thread callbacks run, and the loop stops once all work tagged TAG has
        // finished.
        for (int i = 0; i < 200 && (infos == null || !infos.stream().allMatch(w -> w.getState().isFinished())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            infos = WorkManager.getInstance(ctx).getWorkInfosByTag(CheckNovelUpdateWork.TAG).get();
        }
        // Pruning deletes finished work, so the next call sees only newly enqueued checks and
        // get(0) is the latest.
        WorkManager.getInstance(ctx).pruneWork().getResult().get();
        return infos.get(0).getOutputData().getInt("updated", -1);
    }

    @Test
    public void theScheduleSettingArmsTheRoutineCheck() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent open = new Intent(ctx, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_FRAGMENT, FavPreferenceFrag.class.getName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // Idles the main looper so the settings fragment transaction is committed before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // callChangeListener returns true only if the listener accepts the new value "1".
        assertTrue(f.findPreference("prefs_fav_auto_check_update_interval").callChangeListener("1")); // every 30 minutes
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The next alarm must fire within 1800000 ms, that is 30 minutes, from now.
        assertTrue(alarm.getTriggerAtMs() - TimeUtils.now() <= 1800000L);
        alarm.operation.send(); // the alarm fires: its broadcast goes to the manifest's receiver
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckNovelUpdateService.class.getName(), started.getComponent().getClassName());
        // The started service must carry the routine extra set to true.
        assertTrue(started.getBooleanExtra("tw.mivetra.easyreader.EXTRA_ROUTINE", false));
    }
}
