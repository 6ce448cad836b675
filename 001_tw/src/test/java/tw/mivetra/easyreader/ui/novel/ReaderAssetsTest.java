package tw.mivetra.easyreader.ui.novel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.novel.WebEngine.await;

import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.mivetra.easyreader.R;

/** Jobs 7/36: the reader's page, as the app builds it, names only files the app's assets hold. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class ReaderAssetsTest {

    @Test
    public void pageNamesOnlyAssetsTheAppHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = TxtNovelActivityTest.txtFile("assets.txt", "第一章\n\n山裡的小屋。\n", "UTF-8");
        ActivityController<TxtNovelActivity> c = Robolectric.buildActivity(TxtNovelActivity.class,
                TxtNovelActivity.newIntent(app, f.getName(), f.getPath(), false)).setup();
        WebView wv = c.get().findViewById(R.id.webview);
        // Waits for the first page the WebView receives.
        String page = await(() -> shadowOf(wv).getLastLoadDataWithBaseURL()).data;

        // Captures the asset path after the prefix, up to the next single or double quote.
        Matcher m = Pattern.compile("file:///android_asset/([^'\"]+)").matcher(page);
        int named = 0;
        while (m.find()) {
            try (InputStream in = app.getAssets().open(m.group(1))) {
                // open() throws for a path the assets lack; read() returning -1 would mean an
                // empty file. The path is the failure message.
                assertTrue(m.group(1), in.read() >= 0);
            }
            named++;
        }
        // the style sheet, jQuery, its two plug-ins and the page script
        assertTrue(page, named >= 5);
        // Destroyed so the reader does not outlive the test.
        c.pause().stop().destroy();
    }
}
