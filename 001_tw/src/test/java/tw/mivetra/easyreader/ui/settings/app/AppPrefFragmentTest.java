/*
 * Drives the app settings screen under Robolectric: a plain AppCompatActivity hosts
 * AppPrefFragment, a click on the launcher icon preference opens an IconSelectorDialog, and its
 * third entry is picked and confirmed. Afterwards the package manager reports the enabled state of
 * five SplashActivity aliases. The main looper is drained after the click and again after the
 * confirm, because the dialog fragment and the component changes only take effect once posted work
 * has run.
 */
package tw.mivetra.easyreader.ui.settings.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.mivetra.easyreader.R;

/** Job 28: picking a launcher icon in the app settings enables its alias and disables the others. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefFragmentTest {

    @Test
    public void chosenLauncherAliasIsTheOnlyOneEnabled() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the controller's activity before setup creates it, so the preference
        // screen inflates under the settings theme.
        c.get().setTheme(R.style.AppLightTheme_Settings);
        AppCompatActivity act = c.setup().get();
        AppPrefFragment frag = new AppPrefFragment();
        // commitNow attaches the fragment at once, so findPreference works on the very next step.
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();

        frag.findPreference("pref_app_launcher_icon").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IconSelectorDialog picker = (IconSelectorDialog) act.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IconSelectorDialog).findFirst().get();
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView list = dialog.findViewById(R.id.list_view);
        // Position 2 is the third entry, and it matches index 2 ("Rect") in the alias array
        // checked below.
        list.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PackageManager pm = act.getPackageManager();
        String[] aliases = {"Round", "RoundCN", "Rect", "RectCN", "OLD"};
        for (int i = 0; i < aliases.length; i++) {
            ComponentName alias = new ComponentName(act, "tw.mivetra.easyreader.SplashActivity" + aliases[i]);
            // Only index 2 must be enabled: for "Rect" the expected state is ENABLED, and for
            // "Round", "RoundCN", "RectCN" and "OLD" it is DISABLED. The alias name is the
            // assertion message, so a failure names the wrong one.
            assertEquals(aliases[i], i == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        }
    }
}
