/*
 * Exercises PrefsHelper against Robolectric's shared preferences. It covers typed setters and
 * getters, restoring settings from SettingKeyValue pairs, and the default-page migration when
 * updating from an old version code. It also checks ToolUtils.detectCharset on Chinese text
 * encoded two ways.
 */
package tw.mivetra.easyreader.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import tw.mivetra.easyreader.dao.SettingKeyValue;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    @Test
    public void settingsAreWrittenReadBackAndRestoredTyped() {
        PrefsHelper ph = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        ph.dLFolder("/sdcard/er");
        // The sort field and its order are stored together but read back through separate getters.
        ph.fav_sort(2, 1);
        assertEquals("/sdcard/er", ph.dLFolder());
        assertEquals(2, ph.getFavSort());
        assertEquals(1, ph.fav_sort_order());

        // a restored int setting is parsed as a float and truncated; "SITES_" entries are skipped
        ph.restoreSettings(Arrays.asList(new SettingKeyValue("pref_day_switch", "7.9"),
                new SettingKeyValue("SITES_pref_night_switch", "1")));
        // "7.9" parsed as a float and cut to int gives 7.
        assertEquals(7, ph.getDaySwitch());
        // The night switch keeps 18, the value it had before restore, because the key carried the
        // "SITES_" prefix.
        assertEquals(18, ph.getNightSwitch());
    }

    @Test
    public void upgradeFromAnOldVersionKeepsTheDefaultPageAsTheMyNovelsTab() {
        PrefsHelper ph = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        // a version before 95 stored the my novels tab as the default page
        ph.getDefaultPrefs().edit().putString("prefs_general_default_page", "3")
                .putInt("my_novels_prev_selected", 0).commit();
        // The new version code is 200 and the old one 90, below 95, so the old default page "3"
        // becomes "1" and the my novels tab index becomes 3.
        ph.updateVersionCode(200, 90);
        assertEquals("1", ph.getDefaultPrefs().getString("prefs_general_default_page", null));
        assertEquals(3, ph.getMyNovelsPrevSelected());
    }

    @Test
    public void localTextEncodingIsDetected() throws Exception {
        assertEquals("BIG5", detect("第一章 風起雲湧，少年踏上了修仙之路。他望著遠方的山峰，心中充滿了期待與不安。", "Big5"));
        assertEquals("GB18030", detect("第一章 风起云涌，少年踏上了修仙之路。他望着远方的山峰，心中充满了期待与不安。", "GBK"));
    }

    private static String detect(String line, String charset) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The same line repeated twenty times gives the detector enough bytes; Big5 bytes come
        // back as "BIG5", GBK bytes as "GB18030".
        for (int i = 0; i < 20; i++) sb.append(line).append('\n');
        return ToolUtils.detectCharset(new ByteArrayInputStream(sb.toString().getBytes(charset)));
    }
}
