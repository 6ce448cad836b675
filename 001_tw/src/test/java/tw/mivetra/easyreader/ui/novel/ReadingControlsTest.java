package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.await;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.open;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.shown;

import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.ui.BrightnessSettingsDialog;
import tw.mivetra.easyreader.ui.ContentPosPercentDialog;

/** Job 36: the reader's drawer controls reach the chapter shown: brightness, auto-scroll, jump to a percentage, content settings, search. */
@RunWith(RobolectricTestRunner.class)
public class ReadingControlsTest {

    static <T extends Fragment> T dialog(WebNovelActivity a, Class<T> cls) throws InterruptedException {
        return await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
            return null;
        });
    }

    @Test
    public void drawerControlsReachTheChapterShown() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            WebNovelActivity a = open(app).get();
            a.onChapterSelected((Chapter) a.getChapters().get(0));
            assertTrue(shown(a, "一直說到第1天"));

            a.onNavItemAction(R.id.nav_menu_brightness);
            assertNotNull(dialog(a, BrightnessSettingsDialog.class));

            a.onNavItemAction(R.id.nav_menu_auto_scroll);
            assertNotNull(await(() -> a.isAutoScrolling() ? true : null));
            a.onNavItemAction(R.id.nav_menu_stop_auto_scroll);
            assertNotNull(await(() -> a.isAutoScrolling() ? null : true));

            // no floors on this site: the percentage dialog
            a.onNavItemAction(R.id.nav_menu_jump_to);
            assertNotNull(dialog(a, ContentPosPercentDialog.class));

            a.onNavItemAction(R.id.nav_menu_content_settings);
            assertNotNull(dialog(a, tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog.class));

            a.onNavItemAction(R.id.nav_menu_search);
            assertEquals(View.VISIBLE, a.findViewById(R.id.search_toolbar).getVisibility());
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}
