/*
 * Drives SplashActivity under Robolectric and waits for it to start its next activity. Each wait
 * sleeps in real time and drains the main looper between polls, because the start does not happen
 * during setup. One test checks what follows the splash's checks: a MainActivity (or subclass)
 * started, the splash finishing, the download folder on disk and a plug-in version present. The
 * other seeds the default preferences with dated good_ keys and checks which ones survive
 * start-up.
 */
package tw.mivetra.easyreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Job 1: the splash's checks pass (plug-in loaded, download folder made) and it opens the main screen. */
    @Test
    public void splashChecksPassAndOpenTheMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        // Polls at most 200 times at 50 ms, about ten seconds. getNextStartedActivity removes the
        // intent it returns, so the loop keeps it in next and stops at once.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("the splash opened nothing", next);
        // isAssignableFrom accepts MainActivity or any subclass the splash picks.
        assertTrue(MainActivity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName())));
        assertTrue(splash.get().isFinishing());
        assertTrue(new File(PrefsHelper.getInstance(splash.get()).getDownloadFolder()).isDirectory());
        assertNotNull(PluginsHelper.getInstance(splash.get()).getVersion());

        // Runs the started main screen through its whole lifecycle with the splash's intent, so it
        // is built and torn down before the test ends.
        Robolectric.buildActivity(MainActivity.class, next).setup().pause().stop().destroy();
    }

    /** Job 1: the start's clean-up of the settings keeps today's "good_" key and drops an older day's. */
    @Test
    public void startKeepsTodaysGoodKey() throws Exception {
        SharedPreferences prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication()).getDefaultPrefs();
        String today = "good_" + TimeUtils.getCurrentCompactDate();
        // commit writes synchronously, so both keys are stored before the splash starts and reads
        // them; 20000101 is a day long before today's compact date.
        prefs.edit().putBoolean(today, true).putBoolean("good_20000101", true).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // peekNextStartedActivity leaves the intent queued; the loop only waits until the splash
        // has moved on, so that its clean-up has run before the checks.
        for (int i = 0; i < 200 && shadowOf(splash.get()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.contains(today));
        assertFalse(prefs.contains("good_20000101"));
    }
}
