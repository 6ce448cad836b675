package tw.mivetra.easyreader.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each activity the manifest declares (an alias by its target) starts (create, start, resume)
 * without a crash, given a site page as its factories give; one that needs other extras may close
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Class<? extends Activity>> built = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            if (!built.contains(cls)) built.add(cls);
        }
        assertTrue(built.size() > 20);
        for (Class<? extends Activity> cls : built) {
            // the extras the screens' own factories always give: a page of a site
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                    .putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", "127.0.0.1")
                    .putExtra("tw.mivetra.easyreader.args.EXTRA_URL", "http://127.0.0.1/");
            Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
        }
    }
}
