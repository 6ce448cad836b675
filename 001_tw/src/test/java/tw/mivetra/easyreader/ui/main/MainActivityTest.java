/*
 * Checks the home screen's tab buttons. Each click must put the matching page class into
 * fragment_container, and after a recreate the last chosen tab (the download manager) must still
 * be shown.
 */
package tw.mivetra.easyreader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.MyNovelsFrag;
import tw.mivetra.easyreader.ui.sites.FavSitesFrag;

/** Job 2: the home screen's tabs each show their page, and the chosen tab survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity main) {
        // Whatever fragment occupies the container, or null if none.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachTabShowsItsPageAndTheChoiceIsKept() {
        // The light-themed subclass is built, but the test uses it only through MainActivity.
        ActivityController<MainActivityLight> c = Robolectric.buildActivity(MainActivityLight.class).setup();
        MainActivity main = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof FavSitesFrag); // the settings' default page
        int[] tabs = {R.id.tool_btn_recent, R.id.tool_btn_novels, R.id.tool_btn_dl_mgr};
        Class<?>[] pages = {RecentReadingFrag.class, MyNovelsFrag.class, DLQueueFrag.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], shown(main).getClass());
        }
        // Recreating swaps in a new activity instance, so the check goes through c.get() rather
        // than the old reference.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(c.get()) instanceof DLQueueFrag);
    }
}
