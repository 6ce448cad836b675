package tw.mivetra.easyreader;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    @Test
    public void inflatesAnAppLayout() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_recyclerview, null);
        assertNotNull(v.findViewById(R.id.recyclerview));
    }
}
