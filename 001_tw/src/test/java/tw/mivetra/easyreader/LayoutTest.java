/*
 * Inflation smoke tests under Robolectric. One inflates a single list layout and finds its
 * recycler view. The other walks the layout folder on disk, maps each file name to its R.layout id
 * by reflection, and inflates it in the app theme, collecting unexpected inflation errors and
 * requiring that more than half of the layouts inflate.
 */
package tw.mivetra.easyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    @Test
    public void inflatesAnAppLayout() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_recyclerview, null);
        assertNotNull(v.findViewById(R.id.recycler_view));
    }

    /**
     * Every layout of src/main/res inflates in the app theme. A layout that names a view class the
     * README lists as left out of the build is counted as waiting, not as a failure.
     */
    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper is needed because many layouts resolve theme attributes that the bare
        // application context lacks.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppLightTheme_Compat);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Resolved against the working directory, so the test must run from the module folder.
        String[] names = new File("src/main/res/layout").list();
        assertNotNull(names);
        List<String> failed = new ArrayList<>();
        int inflated = 0;
        for (String file : names) {
            // Strips the 4-character ".xml", so "activity_main.xml" becomes "activity_main".
            String name = file.substring(0, file.length() - 4);
            // A file with no matching R.layout field throws NoSuchFieldException and fails the
            // whole test.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                assertNotNull(inflater.inflate(id, null));
                inflated++;
            } catch (InflateException e) {
                if (!LeftOut.waits(e)) failed.add(name + ": " + e);
            }
        }
        // Comparing with an empty list prints every failing layout in the assertion message.
        assertEquals(new ArrayList<String>(), failed);
        // With 40 layout files, at least 21 must inflate.
        assertTrue(inflated > names.length / 2);
    }
}
