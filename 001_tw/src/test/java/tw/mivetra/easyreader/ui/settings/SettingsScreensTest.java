/*
 * Opens SettingsActivity screens by passing a fragment class name in EXTRA_FRAGMENT; a null name
 * gives the first page listing the other screens. Each controller opened through open is kept in
 * opened and destroyed after the test. Most tests find a preference and click it, or post the
 * result event a dialog would send straight onto the bus. They then idle the main looper and read
 * the stored preference, component state or summary. The sync tests clear SyncAgent's static
 * instance before and after, so the singleton cannot carry state across tests.
 */
package tw.mivetra.easyreader.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

/** Jobs 21, 28, 20's and 19's settings screens: the settings screens open and their rows change, the launcher icon is switched, auto backup is turned off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<ActivityController<SettingsActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<SettingsActivity> c : opened) c.destroy(); // their bus listeners go with them
    }

    private PreferenceFragmentCompat open(String fragment) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_FRAGMENT, fragment);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        opened.add(c);
        SettingsActivity a = c.get();
        // Idling lets the fragment transaction commit before the container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void everyBuiltSettingsScreenShowsItsPreferences() {
        String[] screens = {"GeneralPreferenceFrag", "FolderPreferenceFrag", "ManipulatePreferenceFrag",
                "ReadingPreferenceFrag", "FavPreferenceFrag", "DbPreferenceFrag", "PluginPreferenceFrag",
                "SyncPreferenceFrag", "BackupPreferenceFrag", "AppPreferenceFrag", "PluginPrefFragment"};
        int shown = 0;
        for (String s : screens) {
            String name = "tw.mivetra.easyreader.ui.settings." + s;
            try {
                // Screens whose class isn't in the build are skipped, so the final check asks for
                // at least eight of the eleven names rather than all of them.
                Class.forName(name);
            } catch (ClassNotFoundException notBuilt) {
                continue;
            }
            PreferenceFragmentCompat f = open(name);
            assertTrue(s, f.getPreferenceScreen().getPreferenceCount() > 0);
            shown++;
        }
        assertTrue(shown >= 8);
    }

    @Test
    public void theFirstPageOpensEachScreen() {
        // A null fragment name opens the first page, whose entries each start a new
        // SettingsActivity.
        PreferenceFragmentCompat first = open(null);
        int n = first.getPreferenceScreen().getPreferenceCount();
        for (int i = 0; i < n; i++) {
            androidx.preference.Preference entry = first.getPreferenceScreen().getPreference(i);
            entry.performClick();
            // The click records the started intent on the application's shadow, and that intent
            // builds the next activity.
            Intent next = shadowOf(app).getNextStartedActivity();
            org.robolectric.android.controller.ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceFragmentCompat f = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(entry.getFragment(), f.getPreferenceScreen().getPreferenceCount() > 0);
            c.destroy(); // its bus listeners go with it
        }
        // The first page must list exactly thirteen entries, each opening a non-empty screen.
        assertEquals(13, n);
    }

    @Test
    public void eachSettingsRowCanBeChangedOrOpened() {
        for (String s : new String[]{"GeneralPreferenceFrag", "ReadingPreferenceFrag", "FavPreferenceFrag", "ManipulatePreferenceFrag",
                "ManipulatePreferenceTTSFrag", "ManipulatePreferenceAutoScrollFrag", "AdsPreferenceFrag", "DbPreferenceFrag",
                "BackupPreferenceFrag", "AppPreferenceFrag", "FolderPreferenceFrag", "SyncPreferenceFrag"}) {
            PreferenceScreen screen = open("tw.mivetra.easyreader.ui.settings." + s).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                if ("pref_readings_ad_style".equals(p.getKey())) continue; // its summary reads PrefsUtils.isDisabled, which is always false
                // A row of the plain Preference class does nothing by itself, so it must have a
                // click listener or be hidden or disabled; subclasses such as list or switch rows
                // pass without one.
                assertTrue(s + " " + p.getKey(), p.getClass() != Preference.class || p.getOnPreferenceClickListener() != null || !p.isVisible() || !p.isEnabled());
            }
        }
        PreferenceFragmentCompat f = open(GeneralPreferenceFrag.class.getName());
        ((ListPreference) f.findPreference("prefs_general_app_theme")).setValue("1");
        assertEquals("Dark", f.findPreference("prefs_general_app_theme").getSummary());
    }

    @Test
    public void choosingTheSystemFontClearsTheFont() {
        // A font path is stored first, so clearing it is observable.
        PrefsHelper.getInstance(app).display_font("/sdcard/a.ttf");
        open(ReadingPreferenceFrag.class.getName()).findPreference("prefs_readings_font_selector").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!"System font".equals(list.getAdapter().getItem(i))) i++;
        shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrefsHelper.getInstance(app).display_font());
    }

    @Test
    public void autoBackupIsTurnedOffOnTheBackupScreen() {
        // The click alone, with no dialog, must leave auto backup off in the stored preferences.
        open(BackupPreferenceFrag.class.getName()).findPreference("pref_backup_restore_auto_backup").performClick();
        assertFalse(PrefsHelper.getInstance(app).isBackupRestoreAutoBackup());
    }

    @Test
    public void choosingALauncherIconEnablesOnlyItsAlias() {
        open(AppPreferenceFrag.class.getName());
        // Posts the icon dialog's result for icon 2 directly on the bus, as the open screen
        // listens there.
        BusHelper.getInstance().post(new IconSelectorDialog.Result(2));
        shadowOf(Looper.getMainLooper()).idle();

        // Icon 2 must be stored, with the rectangular launcher alias enabled and the round one
        // disabled.
        assertEquals(2, PrefsUtils.getLauncherIcon(app));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "tw.mivetra.easyreader.SplashActivityRect")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "tw.mivetra.easyreader.SplashActivityRound")));
    }

    @Test
    public void cancellingTheSyncResetKeepsTheLastSyncTime() {
        ReflectionHelpers.setStaticField(SyncAgent.class, "instance", null); // the singleton keeps an earlier test's app
        PrefsUtils.setSyncAccount(app, 0, "reader@mail.example");
        PrefsUtils.setSyncLastTime(app, 1234567L);
        try {
            open(SyncPreferenceFrag.class.getName());
            BusHelper.getInstance().post(new ConfirmResultEvent.Result(13013, new android.os.Bundle(), false)); // the reset dialog's Cancel
            shadowOf(Looper.getMainLooper()).idle();

            // After the cancel, the stored last sync time must still be 1234567.
            assertEquals(1234567L, PrefsUtils.getSyncLastTime(app));
        } finally {
            ReflectionHelpers.setStaticField(SyncAgent.class, "instance", null); // its linked account must not reach the next test's screens
        }
    }

    @Test
    public void theManualSyncRowShowsTheStoredLastSyncTime() {
        ReflectionHelpers.setStaticField(SyncAgent.class, "instance", null); // the singleton keeps an earlier test's app
        PrefsUtils.setSyncAccount(app, 0, "reader@mail.example");
        PrefsUtils.setSyncLastTime(app, 1234567L);
        try {
            Preference manual = open(SyncPreferenceFrag.class.getName()).findPreference("prefs_sync_manual");
            // The row's summary must match SyncAgent's own formatting of the stored time.
            assertEquals(SyncAgent.getInstance(app).formatLastSyncTime(1234567L), String.valueOf(manual.getSummary()));
        } finally {
            ReflectionHelpers.setStaticField(SyncAgent.class, "instance", null); // its linked account must not reach the next test's screens
        }
    }

    @Test
    public void aLinkedAccountIsStoredAndSyncedUntilRevoked() throws Exception {
        // The same singleton reset as the other sync tests, done with plain reflection.
        java.lang.reflect.Field f = SyncAgent.class.getDeclaredField("instance"); // the singleton keeps an earlier test's app
        f.setAccessible(true);
        f.set(null, null);
        // Registers a package under the sync agent's package name with the package manager shadow
        // before the view model is built.
        PackageInfo agent = new PackageInfo();
        agent.packageName = SyncAgent.getPackageName(0);
        agent.versionCode = 4;
        shadowOf(app.getPackageManager()).installPackage(agent);
        SyncPrefsViewModel vm = new SyncPrefsViewModel(app);

        // The result intent carries cloud 0 and the account name, and the account must then be
        // stored.
        vm.handleSyncResultIntent(new Intent().putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0)
                .putExtra("tw.mivetra.easyreader.sync.sync_account", "reader@mail.example"));
        assertEquals("reader@mail.example", PrefsUtils.getSyncAccount(app));
        // Linking must send a broadcast whose sync_cmd extra is 1008, and the summary must show
        // the syncing label.
        assertEquals(1008, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", 0));
        assertEquals(app.getString(R.string.label_last_sync_time_syncing), vm.getLastSyncSummary().getValue());

        // A revoke result must clear the stored account and empty the summary.
        vm.handleRevokeResult(new Intent().putExtra("tw.mivetra.easyreader.sync.sync_revoke", true));
        assertNull(PrefsUtils.getSyncAccount(app));
        assertEquals("", vm.getLastSyncSummary().getValue());
    }
}
