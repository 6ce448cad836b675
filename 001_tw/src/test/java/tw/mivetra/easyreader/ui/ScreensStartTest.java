package tw.mivetra.easyreader.ui;

import static org.junit.Assume.assumeFalse;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen of issue 8 that is in the build starts (create, start, resume) without a crash,
 * given a site page as its factories give; one that needs other extras may close itself. A screen whose class is not built yet is left
 * out until it joins sources.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    private static final String[] SCREENS = {
            "ui.sites.SiteActivity", "ui.sites.SitesActivity", "ui.sites.SearchNovelsActivity",
            "ui.SearchActivity", "ui.novel.WebNovelActivity", "ui.novel.TxtNovelActivity",
            "ui.novel.PagedTxtNovelActivity", "ui.novel.EPubActivity", "ui.WebContentActivity",
            "ui.login.LoginActivity", "ui.settings.SettingsActivity", "ui.PluginsUpdateActivity",
            "ui.NewsActivity", "ui.deeplink.DeepLinkActivity", "ui.deeplink.RestoreActivity",
            "ui.mynovels.NoteEditActivity", "ui.mynovels.BookmarksActivity", "ui.mynovels.FavsActivity",
            "ui.mynovels.BookshelfActivity", "ui.main.DLQueueActivity",
    };

    @Test
    public void everyBuiltScreenStarts() {
        List<Class<? extends Activity>> built = new ArrayList<>();
        for (String name : SCREENS) {
            try {
                built.add(Class.forName("tw.mivetra.easyreader." + name).asSubclass(Activity.class));
            } catch (ClassNotFoundException notBuiltYet) {
                // joins this loop once the class is in sources.txt
            }
        }
        assumeFalse("no screen of issue 8 is in the build yet", built.isEmpty());
        for (Class<? extends Activity> cls : built) {
            // the extras the screens' own factories always give: a page of a site
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                    .putExtra("tw.mivetra.easyreader.args.EXTRA_HOST", "127.0.0.1")
                    .putExtra("tw.mivetra.easyreader.args.EXTRA_URL", "http://127.0.0.1/");
            Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
        }
    }
}
