/*
 * Checks the intents AppUtils hands out from an activity, read back through Robolectric shadows
 * instead of being launched. The feedback mail is nested in the started intent's EXTRA_INTENT and
 * attaches the app log through the FileProvider, and the share intent carries the novel name and
 * link.
 */
package tw.mivetra.easyreader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tw.mivetra.easyreader.R;

/** Jobs 33 (feedback mail with the log) and 34 (share a novel link): the intents the app hands on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens call these from an activity. */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void feedbackMailCarriesTheLogThroughTheFileProvider() throws Exception {
        // Written under getFilesDir()/log so it falls in the provider's files path, which maps to
        // the URI path "/files/log/app.log".
        File log = new File(app.getFilesDir(), "log/app.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "E/boom".getBytes(StandardCharsets.UTF_8));

        AppUtils.sendFeedbackEmail(screen, "subject", "body");

        // The started activity is an outer intent; the mail itself is the one carried in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tw.mivetra.easyreader.fileProvider", uri.getAuthority());
        assertEquals("/files/log/app.log", uri.getPath()); // the files-path of the provider's paths
    }

    @Test
    public void shareTextSendsTheNovelNameAndLink() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo app1 = new ResolveInfo();
        app1.activityInfo = new android.content.pm.ActivityInfo();
        app1.activityInfo.packageName = "share.example";
        app1.activityInfo.name = "Share";
        // Gives the package manager one app that handles plain-text ACTION_SEND, so the share has
        // a target to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, app1);

        AppUtils.shareNovel(screen, "青云剑仙", "https://www.nbiquku.com/493111/");

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.label_good_novel), started.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the name, a newline, the link, a blank line, a "--" line and then the app
        // name; only this prefix is checked.
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith("青云剑仙\nhttps://www.nbiquku.com/493111/\n\n--\n"
                + app.getString(R.string.app_name)));
    }
}
