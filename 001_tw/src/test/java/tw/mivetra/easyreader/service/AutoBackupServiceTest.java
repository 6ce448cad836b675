/*
 * Builds a download folder holding three backup files a day apart, with the next-check time
 * already past. It starts AutoBackupService through enqueue and waits until the service stops
 * itself. The oldest file must then be gone, three files must remain, and the next check must lie
 * in the future.
 */
package tw.mivetra.easyreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

/** Job 19: the daily backup, at three backups kept, removes the oldest and writes a new one. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupServiceTest {

    @Test
    public void dueBackupReplacesTheOldestOfThree() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dl = new File(app.getFilesDir(), "dl");
        File folder = new File(dl, "___backup___");
        folder.mkdirs();
        // The backup folder is ___backup___ inside the download folder set here.
        PrefsHelper.getInstance(app).setDownloadFolder(dl.getAbsolutePath());
        String[] old = {"er_20240101001500.bkp", "er_20240102001500.bkp", "er_20240103001500.bkp"};
        for (int i = 0; i < old.length; i++) {
            File f = new File(folder, old[i]);
            f.createNewFile();
            // Modification times step by one day (86400000 ms), so old[0] is the oldest by time as
            // well as by name.
            f.setLastModified(1704068100000L + i * 86400000L);
        }
        app.getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", 0).edit()
                .putLong("next_check_v2", TimeUtils.currentTimeMillis() - 1).commit(); // its time has come

        AutoBackupService.enqueue(app);
        // enqueue records a started-service intent, which is taken from the shadow and handed to a
        // built service with start id 1.
        AutoBackupService s = Robolectric.buildService(AutoBackupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Polls every 50 ms for at most 100 rounds, about five seconds, until the service calls
        // stopSelf.
        for (int i = 0; i < 100 && !shadowOf(s).isStoppedBySelf(); i++) Thread.sleep(50);

        assertFalse(new File(folder, old[0]).exists());
        // Three: the two newer old files plus the one just written.
        assertEquals(3, folder.list().length);
        assertTrue(app.getSharedPreferences("tw.mivetra.easyreader.AutoBackupService", 0)
                .getLong("next_check_v2", 0) > TimeUtils.currentTimeMillis());
    }
}
