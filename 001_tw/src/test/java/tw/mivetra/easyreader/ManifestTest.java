/*
 * Checks through Robolectric's PackageManager that the merged manifest declares what the app needs
 * at launch. A main/launcher intent limited to the app's package must resolve to exactly one
 * activity, an alias whose target is the splash activity. The file provider and the
 * search-suggestion provider must both resolve by their authorities.
 */
package tw.mivetra.easyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest parses: the launcher resolves to the one enabled splash alias, and the providers are there. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void launcherIsTheRoundSplashAlias() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("tw.mivetra.easyreader");
        // Flags 0 apply no extra filtering, so every matching component would be listed.
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        // Exactly one match: a second launcher entry left enabled, such as another alias, fails
        // here.
        assertEquals(1, found.size());
        assertEquals("tw.mivetra.easyreader.SplashActivityRound", found.get(0).activityInfo.name);
        // For an alias, activityInfo.name is the alias and targetActivity is the real class behind
        // it.
        assertEquals("tw.mivetra.easyreader.SplashActivity", found.get(0).activityInfo.targetActivity);
    }

    @Test
    public void fileProviderAndSuggestionsAreDeclared() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ProviderInfo files = pm.resolveContentProvider("tw.mivetra.easyreader.fileProvider", 0);
        assertNotNull(files);
        // The resolved name is the provider class, here AndroidX's FileProvider itself rather than
        // an app subclass.
        assertEquals("androidx.core.content.FileProvider", files.name);
        assertNotNull(pm.resolveContentProvider("tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 0));
    }
}
