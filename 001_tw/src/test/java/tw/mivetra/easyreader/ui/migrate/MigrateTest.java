/*
 * Robolectric tests for moving a download folder that lies in external storage outside the app's
 * directory. Both tests first create that folder with a chapter file and a top-level archive file,
 * then wait for the splash to offer Migrate. The first test presses Migrate and checks the
 * following. The preference switches at once, the splash moves on, the unique MigrateWork
 * succeeds, and the files end up in the app directory with the old folder gone. The second test
 * opens the migrate screen instead, where the scan finds nothing without a folder grant, and
 * closing it leaves folder and preference unchanged.
 */
package tw.mivetra.easyreader.ui.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.SplashActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 31: a download folder outside the app's storage stops the splash, which moves it into the app's. */
@RunWith(RobolectricTestRunner.class)
public class MigrateTest {

    @Test
    public void theSplashMovesAnOutsideDownloadFolderIntoTheAppDirectory() throws Exception {
        File old = outsideDownloadFolder();
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        SplashActivity splash = splashAskingToMigrate();
        Button migrate = splash.findViewById(R.id.start_button);
        migrate.performClick();
        String app = AppUtils.getAppDirectory(ctx);
        // The preference points at the app directory as soon as the button is clicked, before the
        // work has finished.
        assertEquals(app, PrefsHelper.getInstance(ctx).getDownloadFolder());
        Intent next = null;
        WorkInfo.State state = null;
        // Stops once both the next activity has been seen and the work has reached a finished
        // state, or after 200 × 50 ms.
        for (int i = 0; i < 200 && (next == null || state == null || !state.isFinished()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent, so it is only fetched until one is
            // found.
            if (next == null) next = shadowOf(splash).getNextStartedActivity();
            List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(MigrateWork.UNIQUE_WORK_NAME).get();
            // No work info yet leaves the state null, which keeps the loop going.
            state = infos.isEmpty() ? null : infos.get(0).getState();
        }
        assertNotNull("the splash did not go on to the main screen", next);
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        // The chapter file is expected under the same relative path in the app directory, with its
        // text intact.
        assertEquals("第一章", new String(Files.readAllBytes(new File(app, "xbiquge_la_N1/contents/c1").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(app, "N2.archive").isFile());
        // The moved sub-folder no longer exists in the old location.
        assertFalse(new File(old, "xbiquge_la_N1").exists());
    }

    /**
     * The splash's second button opens the migrate screen. Its scan reads the outside folder as a
     * document of a granted folder (FileObj); with no grant it finds nothing, offers no start, and
     * Close leaves with the folder untouched.
     */
    @Test
    public void theMigrateScreenFindsNothingToMoveWithoutAFolderGrant() throws Exception {
        File old = outsideDownloadFolder();
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        SplashActivity splash = splashAskingToMigrate();
        splash.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment shown in the content area; its root's children are read by index: 0 the
        // message TextView, 3 the Close button, and 1 and 2 checked only for visibility.
        ViewGroup screen = (ViewGroup) splash.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        // Waits up to 200 × 50 ms for child 1 to stop being visible, which ends the scan.
        for (int i = 0; i < 200 && screen.getChildAt(1).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, screen.getChildAt(1).getVisibility());
        // The analyzing message formatted with an empty argument is what remains when nothing was
        // found.
        assertEquals(splash.getString(R.string.frag_migrate_textview_msg_analyzing, ""), ((TextView) screen.getChildAt(0)).getText().toString());
        // Child 2 hidden: no start is offered.
        assertEquals(View.GONE, screen.getChildAt(2).getVisibility());
        Button close = (Button) screen.getChildAt(3);
        assertEquals(splash.getString(R.string.frag_migrate_btn_close), close.getText().toString());

        close.performClick();
        assertTrue(splash.isFinishing());
        assertTrue(new File(old, "xbiquge_la_N1/contents/c1").isFile());
        assertEquals(old.getAbsolutePath(), PrefsHelper.getInstance(ctx).getDownloadFolder());
    }

    private static File outsideDownloadFolder() throws Exception {
        // A folder in external storage, outside AppUtils' app directory, which the splash check
        // stops on.
        File old = new File(Environment.getExternalStorageDirectory(), "EasyReader");
        File chapter = new File(old, "xbiquge_la_N1/contents/c1");
        // mkdirs returns false when the directories already exist, so this requires the folder not
        // to exist yet.
        assertTrue(chapter.getParentFile().mkdirs());
        Files.write(chapter.toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
        // A plain file at the top level, to check that files as well as folders are moved.
        Files.write(new File(old, "N2.archive").toPath(), new byte[]{1, 2});
        PrefsHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setDownloadFolder(old.getAbsolutePath());
        return old;
    }

    /** The splash once its check has stopped on the outside folder and offers Migrate. */
    private static SplashActivity splashAskingToMigrate() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button migrate = splash.findViewById(R.id.start_button);
        // Polls up to 200 × 50 ms until the start button's text becomes the Migrate label.
        for (int i = 0; i < 200 && !splash.getString(R.string.act_splash_btn_migrate).contentEquals(migrate.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(splash.getString(R.string.act_splash_btn_migrate), migrate.getText().toString());
        return splash;
    }
}
