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
import android.widget.Button;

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
        File old = new File(Environment.getExternalStorageDirectory(), "EasyReader");
        File chapter = new File(old, "xbiquge_la_N1/contents/c1");
        assertTrue(chapter.getParentFile().mkdirs());
        Files.write(chapter.toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(old, "N2.archive").toPath(), new byte[]{1, 2});
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        PrefsHelper.getInstance(ctx).setDownloadFolder(old.getAbsolutePath());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button migrate = splash.findViewById(R.id.start_button);
        for (int i = 0; i < 200 && !splash.getString(R.string.act_splash_btn_migrate).contentEquals(migrate.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(splash.getString(R.string.act_splash_btn_migrate), migrate.getText().toString());

        migrate.performClick();
        String app = AppUtils.getAppDirectory(ctx);
        assertEquals(app, PrefsHelper.getInstance(ctx).getDownloadFolder());
        Intent next = null;
        WorkInfo.State state = null;
        for (int i = 0; i < 200 && (next == null || state == null || !state.isFinished()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null) next = shadowOf(splash).getNextStartedActivity();
            List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(MigrateWork.UNIQUE_WORK_NAME).get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
        }
        assertNotNull("the splash did not go on to the main screen", next);
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        assertEquals("第一章", new String(Files.readAllBytes(new File(app, "xbiquge_la_N1/contents/c1").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(app, "N2.archive").isFile());
        assertFalse(new File(old, "xbiquge_la_N1").exists());
    }
}
