/*
 * Checks backup and restore at two levels. Directly, BackupHelper exports favourites to a file,
 * the table is then changed, and an import returns it to the exported state. A file that is not a
 * backup raises IOException and leaves the table alone. End to end, AutoBackupService is started
 * and its daily alarm fired with the due time forced into the past, and the resulting file is
 * opened through DeepLinkActivity and restored with RestoreActivity's button.
 */
package tw.mivetra.easyreader.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.service.AutoBackupService;
import tw.mivetra.easyreader.ui.deeplink.DeepLinkActivity;
import tw.mivetra.easyreader.ui.deeplink.RestoreActivity;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/** Job 19: a backup restores the favourites as they were when it was made; a file of another kind is refused; the automatic backup runs when scheduled and an opened backup file is restored. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    /**
     * Unwraps the ExecutionException so that a checked IOException thrown inside reaches the
     * caller's catch as itself.
     */
    private static <T> T off(Callable<T> c) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(c).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Builds an unsaved favourite whose url comes from its name, so each name gives a distinct
     * url.
     */
    private static Favorite fav(String name) {
        Favorite f = new Favorite();
        f.host = "site.test";
        f.name = name;
        f.url = "http://site.test/" + name;
        return f;
    }

    @Test
    public void backupThenRestore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FavoriteDao dao = MyDatabase.getInstance(ctx).favoriteDao();
        File bkp = new File(ctx.getCacheDir(), "er.bkp");
        off(() -> {
            dao.saveFavorite(fav("Kept"));
            BackupHelper.exportToFile(ctx, bkp);
            // The table is emptied and a different favourite added, so the import must both bring
            // back Kept and drop Later.
            dao.purgeFavorites(false);
            dao.saveFavorite(fav("Later"));
            BackupHelper.importFromFile(ctx, bkp);
            return null;
        });
        List<Favorite> all = off(dao::getAllFavorites);
        assertEquals(1, all.size());
        assertEquals("Kept", all.get(0).name);

        File txt = new File(ctx.getCacheDir(), "note.bkp");
        // Plain text under a .bkp name: the extension alone must not make a file importable.
        Files.write(txt.toPath(), "not a backup".getBytes());
        try {
            off(() -> {
                BackupHelper.importFromFile(ctx, txt);
                return null;
            });
            // Reached only if the import did not throw.
            fail();
        } catch (IOException expected) {
            // The refused import must leave the single Kept favourite in place.
            assertEquals(1, off(dao::getAllFavorites).size());
        }
    }

    /** Runs the AutoBackupService start the app asked for until the service stops itself. */
    private static void runStartedBackup(Application app) throws Exception {
        // Skips started-service intents until the one for AutoBackupService is found; if none is
        // queued, getNextStartedService gives null and the loop throws.
        Intent start;
        do { // past the others the app started (a saved favourite's cover fetch)
            start = shadowOf(app).getNextStartedService();
        } while (!AutoBackupService.class.getName().equals(start.getComponent().getClassName()));
        // Robolectric does not run started services on its own, so the service is built with that
        // intent and given one onStartCommand with flags 0 and startId 1.
        AutoBackupService s = Robolectric.buildService(AutoBackupService.class, start).create().startCommand(0, 1).get();
        // Waits until the shadow reports that the service stopped itself.
        await(() -> shadowOf(s).isStoppedBySelf() ? Boolean.TRUE : null);
    }

    @Test
    public void autoBackupRunsWhenScheduledAndAnOpenedBackupIsRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dl = new File(app.getFilesDir(), "dl");
        dl.mkdirs();
        // Sends the backup into a folder under the app's files dir, where the test can list its
        // ___backup___ subfolder.
        PrefsHelper.getInstance(app).setDownloadFolder(dl.getAbsolutePath());
        FavoriteDao dao = MyDatabase.getInstance(app).favoriteDao();
        off(() -> dao.saveFavorite(fav("Kept")));
        AutoBackupService.enqueue(app); // as the main screen does at start: the first run arms the daily alarm
        runStartedBackup(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Writes straight into the service's own preferences file; the file name and the key must
        // match what the service reads.
        app.getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", 0).edit()
                .putLong("next_check_v2", TimeUtils.currentTimeMillis() - 1).commit(); // its time has come
        // Fires the alarm's PendingIntent by hand; idling the main looper then lets the service
        // start it sends join the queue that runStartedBackup reads.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedBackup(app);
        File[] made = new File(dl, "___backup___").listFiles();
        // After both runs there is exactly one file; made[0] is the one restored below.
        assertEquals(1, made.length);

        off(() -> {
            // Empties the favourites so that only a restore can bring Kept back.
            dao.purgeFavorites(false);
            return null;
        });
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(made[0]));
        Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        restore.findViewById(R.id.restore_button).performClick();
        String done = app.getString(R.string.msg_import_done, made[0].getName());
        TextView status = restore.findViewById(R.id.status_text);
        // Waits until the status shows the done message with the file name filled in, and only
        // then checks the favourites.
        assertEquals(done, await(() -> done.contentEquals(status.getText()) ? done : null));
        assertEquals("Kept", off(dao::getAllFavorites).get(0).name);
    }
}
