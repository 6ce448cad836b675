/*
 * Drives the drawer commands of WebNovelActivity against a local SiteServer, whose base URL goes
 * through the "easyreader.server" property. Each command is checked where it takes effect: window
 * attributes, stored preferences, the JavaScript sent to the shown page, or a following chapter's
 * page. dialog() waits for a dialog fragment of a given class, because the commands show theirs
 * after the call returns. One further test opens the brightness dialog on a plain activity to
 * check the saved level, and one checks that a quick interval change does not drop an auto-scroll
 * step change.
 */
package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.open;
import static tw.mivetra.easyreader.ui.novel.WebNovelReadTest.shown;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.ui.BrightnessSettingsDialog;
import tw.mivetra.easyreader.ui.ContentPosPercentDialog;
import tw.mivetra.easyreader.ui.FontSettingsPickerDialogFrag;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 36: the reader's drawer controls reach the chapter shown: brightness (window and settings), font size (page and style), auto-scroll, jump to a percentage, content settings, search. */
@RunWith(RobolectricTestRunner.class)
public class ReadingControlsTest {

    /**
     * Returns the first fragment of the given class in the activity's fragment manager; null until
     * one is added, so await keeps polling.
     */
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
            org.robolectric.android.controller.ActivityController<WebNovelActivity> c = open(app);
            WebNovelActivity a = c.get();
            a.onChapterSelected((Chapter) a.getChapters().get(0));
            assertTrue(shown(a, "一直說到第1天"));

            // brightness: the bar's value previews on the window, OK keeps it in the settings and the window
            a.onNavItemAction(R.id.nav_menu_brightness);
            // The returned fragment wraps an AlertDialog, whose views and buttons the test works
            // directly.
            AlertDialog bd = (AlertDialog) dialog(a, BrightnessSettingsDialog.class).getDialog();
            ((CheckBox) bd.findViewById(R.id.auto_brightness)).setChecked(false);
            ((SeekBar) bd.findViewById(R.id.brightness_seek_bar)).setProgress(50);
            // The add step moves the bar from 50 to 51, and the preview puts 51 / 255, about 0.2,
            // on the window.
            bd.findViewById(R.id.novel_step_add).performClick();
            assertEquals(51 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
            bd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // OK stores the level as 51 and turns automatic brightness off.
            assertEquals(51, PrefsHelper.getInstance(app).getBrightness());
            assertFalse(PrefsHelper.getInstance(app).isBrightnessAuto());
            assertEquals(51 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);

            // Starting then stopping auto scroll, each polled, shows both commands reach the shown
            // chapter.
            a.onNavItemAction(R.id.nav_menu_auto_scroll);
            assertNotNull(await(() -> a.isAutoScrolling() ? true : null));
            a.onNavItemAction(R.id.nav_menu_stop_auto_scroll);
            assertNotNull(await(() -> a.isAutoScrolling() ? null : true));

            // no floors on this site: the percentage dialog
            a.onNavItemAction(R.id.nav_menu_jump_to);
            // This site gives no floors, so the jump command falls back to the percentage dialog.
            assertNotNull(dialog(a, ContentPosPercentDialog.class));

            // content settings, font settings (choice 3): the size picked reaches the page shown
            // and is in the style of the next chapter's page
            a.onNavItemAction(R.id.nav_menu_content_settings);
            // Choice 3 of the content settings opens the font picker.
            shadowOf((AlertDialog) dialog(a, ChoiceDialog.class).getDialog()).clickOnItem(3);
            AlertDialog fd = (AlertDialog) dialog(a, FontSettingsPickerDialogFrag.class).getDialog();
            ((NumberPicker) fd.findViewById(R.id.text_size_picker)).setValue(200);
            fd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The picker's 200 is stored as a text size of 2.0.
            assertEquals(2.0f, PrefsHelper.getInstance(app).getTextSize(), 0f);
            WebView w = a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebNovelFrag && f.getUserVisibleHint())
                    .findFirst().get().getView().findViewById(R.id.webview);
            // The shown page receives the new size through a weakapp_text_settings call whose
            // first argument is 2.0.
            assertTrue(shadowOf(w).getLastEvaluatedJavascript().startsWith("weakapp_text_settings(2.0,"));
            ViewPager vp = a.findViewById(R.id.viewpager);
            // Moving to the next item makes a page that has not been built yet, so its style must
            // carry the stored size.
            vp.setCurrentItem(vp.getCurrentItem() + 1);
            assertTrue(shown(a, "font-size: 2.0rem"));

            a.onNavItemAction(R.id.nav_menu_search);
            // Search opens the toolbar at once, with no dialog.
            assertEquals(View.VISIBLE, a.findViewById(R.id.search_toolbar).getVisibility());
            c.pause().stop().destroy(); // no load still under way reaches the next test
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }

    /** Job 36's brightness: OK with the bar left as shown keeps the saved manual level on the window. */
    @Test
    public void brightnessOkUntouchedKeepsTheSavedLevel() {
        Application app = RuntimeEnvironment.getApplication();
        // A manual level of 80 is saved before the dialog is opened.
        PrefsHelper.getInstance(app).setBrightnessAuto(false);
        PrefsHelper.getInstance(app).setBrightness(80);
        // A plain FragmentActivity hosts the dialog, so only the dialog itself acts on the window.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BrightnessSettingsDialog d = new BrightnessSettingsDialog();
        d.show(a.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The window gets the saved level, 80 / 255, about 0.314.
        assertEquals(80 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** Auto scroll's step changed, then its interval before the step's save: the step is kept. */
    @Test
    public void autoScrollStepKeptWhenTheIntervalFollows() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            org.robolectric.android.controller.ActivityController<WebNovelActivity> c = open(app);
            WebNovelActivity a = c.get();
            a.onChapterSelected((Chapter) a.getChapters().get(0));
            assertTrue(shown(a, "一直說到第1天"));
            a.onNavItemAction(R.id.nav_menu_auto_scroll);
            assertNotNull(await(() -> a.isAutoScrolling() ? true : null));
            int step = PrefsHelper.getInstance(app).getAutoScrollDis();
            // Step then interval, clicked one right after the other, before the step's save has
            // run.
            a.findViewById(R.id.novel_step_add).performClick();
            a.findViewById(R.id.novel_auto_scroll_ts_add).performClick();
            // Three seconds of looper time let every delayed save run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            // The step stored is one above the level read before the clicks.
            assertEquals(step + 1, PrefsHelper.getInstance(app).getAutoScrollDis());
            c.pause().stop().destroy();
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}
