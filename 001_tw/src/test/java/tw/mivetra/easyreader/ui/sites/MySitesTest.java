/*
 * Shared helpers for the site tests: they read the rows of a fragment's RecyclerView through its
 * BaseRecyclerAdapter, read row fields by reflection, find a row's view, list the visible items of
 * an action mode and wait for text to show. The tests check the site list of SitesActivity, loaded
 * from a MakerServer stub or from an offline file: adding a site to "my sites" from MainActivity
 * and removing it, starting the full plugin test for a held site, a truncated offline sites.json
 * and a failing site list. Tests that start the stub set PluginsHelper.MAKER_SERVER and clear it
 * in finally.
 */
package tw.mivetra.easyreader.ui.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.makerserver.MakerServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 3: the site list from the maker's server shows; a site is added to "my sites" and removed again. */
@RunWith(RobolectricTestRunner.class)
public class MySitesTest {

    /** A field of the rows the fragment's list shows, once it shows some (laid out as on screen). */
    static List<String> shown(Fragment f, String field) throws InterruptedException {
        // Lays the list out on every poll, so the adapter's rows are bound. An empty list is
        // returned as null, which the callers here use as "not ready yet".
        RecyclerView rv = f.requireView().findViewById(R.id.recycler_view);
        return await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            List<String> values = names(f, field);
            return values.isEmpty() ? null : values;
        });
    }

    /** The rows the fragment's list holds now. */
    static List<?> rows(Fragment f) {
        RecyclerView rv = f.requireView().findViewById(R.id.recycler_view);
        // Reads the adapter's data, not the laid-out views, so rows scrolled out of view are
        // included.
        return ((BaseRecyclerAdapter<?, ?>) rv.getAdapter()).getItems();
    }

    /** A field of the rows the fragment's list holds now. */
    static List<String> names(Fragment f, String field) {
        List<String> values = new ArrayList<>();
        for (Object row : rows(f)) {
            // The cast to Object selects String.valueOf(Object), so a null field gives "null"
            // instead of failing.
            values.add(String.valueOf((Object) ReflectionHelpers.getField(row, field)));
        }
        return values;
    }

    static View row(Fragment f, int position) {
        RecyclerView rv = f.requireView().findViewById(R.id.recycler_view);
        // The position must already be laid out, for example by calling shown first. Otherwise no
        // view holder is found and the chain fails.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The items the fragment's action mode shows. */
    static List<Integer> offered(Fragment f) {
        // Reads the fragment's private "actionMode" field by reflection and skips items hidden in
        // the current mode.
        android.view.Menu menu = ((android.view.ActionMode) ReflectionHelpers.getField(f, "actionMode")).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** The text of a view of the fragment once the view shows. */
    public static String onScreen(Fragment f, int id) throws InterruptedException {
        TextView v = f.requireView().findViewById(id);
        // Waits until the view is both visible and non-empty, so a placeholder that is empty or
        // still hidden is never returned.
        return await(() -> v.getVisibility() == View.VISIBLE && v.length() > 0 ? v.getText().toString() : null);
    }

    static void loadPlugin() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Resets first, so each test loads the jar and the JSON files afresh and no earlier test's
        // plugins remain.
        PluginsHelper.reset();
        PluginsHelper.loadJar(app, false);
        PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
    }

    @Test
    public void siteListShowsAndASiteIsAddedToMySitesAndRemoved() throws Exception {
        MakerServer maker = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, maker.getBaseUrl());
        try {
            loadPlugin();
            android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
            PrefsHelper.getInstance(app).updateVersionCode(AppUtils.getVersionCode(app), 0); // a later start: no changelog
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.tool_btn_mysites).performClick();
            // Tab fragments are tagged "tab" plus the id of their toolbar button.
            await(() -> main.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tool_btn_mysites));
            FavSitesFrag mySites = (FavSitesFrag) main.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tool_btn_mysites);
            // no sites yet: the empty message and the add button show
            assertEquals(main.getString(R.string.fav_sites_label_msg_no_my_sites), onScreen(mySites, R.id.msg));
            mySites.requireView().findViewById(R.id.add_button).performClick();

            // The add button started SitesActivity. Robolectric recorded the intent, and the
            // activity is built from it here.
            SitesActivity sitesAct = Robolectric.buildActivity(SitesActivity.class,
                    org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            OnlineSitesFrag online = (OnlineSitesFrag) sitesAct.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // offline sites are on by default and none were imported: the message says so, the button turns them off
            assertEquals(main.getString(R.string.online_sites_label_msg_no_offline_sites), onScreen(online, R.id.text_status));
            assertEquals(View.VISIBLE, online.requireView().findViewById(R.id.button).getVisibility());
            // Turning offline sites off makes the list load from the maker stub instead.
            online.requireView().findViewById(R.id.button).performClick();
            List<String> hosts = shown(online, "host");
            // The host list is the assertion message, so a failure shows what was loaded.
            assertTrue(hosts.toString(), hosts.contains("www.xbiquge.la") && hosts.contains("www.nbiquku.com"));

            row(online, hosts.indexOf("www.nbiquku.com")).performLongClick();
            // the action mode counts the selected site
            assertEquals("1", ((TextView) sitesAct.findViewById(R.id.action_bar_title)).getText().toString());
            // its menu offers only what it does: select all, inverse, add, search (the test off)
            assertEquals(List.of(R.id.actionbar_menu_inverse_select, R.id.menu_new, R.id.menu_search, R.id.actionbar_menu_select_all), offered(online));
            // The add action is called directly with a fake item and no ActionMode.
            online.onActionItemClicked(null, new RoboMenuItem(R.id.menu_new));
            assertFalse(new ViewModelProvider(online).get(OnlineSitesVM.class).isActionMode()); // done with the selection

            // Back in MainActivity's tab, the added site is the only one listed.
            assertEquals(List.of("www.nbiquku.com"), shown(mySites, "host"));

            row(mySites, 0).performLongClick();
            mySites.onActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
            ((AlertDialog) await(ShadowDialog::getLatestDialog)).getButton(Dialog.BUTTON_POSITIVE).performClick();
            RecyclerView rv = mySites.requireView().findViewById(R.id.recycler_view);
            // An empty string serves as the non-null marker once the adapter holds no rows.
            assertEquals("", await(() -> rv.getAdapter().getItemCount() == 0 ? "" : null));
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            maker.stop();
        }
    }

    /** Job 35: with the plug-in test on, a held site's Test offers the tests; the last, the full one, tests that site. */
    @Test
    public void heldSiteTestedInFull() throws Exception {
        MakerServer maker = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, maker.getBaseUrl());
        try {
            loadPlugin();
            PrefsHelper prefs = PrefsHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
            prefs.setPluginsTest(true);
            // With offline sites off, the held site comes from the maker stub's list.
            prefs.setUseOfflineSites(false);
            SitesActivity sitesAct = Robolectric.buildActivity(SitesActivity.class).setup().get();
            OnlineSitesFrag online = (OnlineSitesFrag) sitesAct.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            List<String> hosts = shown(online, "host");
            row(online, hosts.indexOf("www.nbiquku.com")).performLongClick();
            online.onActionItemClicked(null, new RoboMenuItem(R.id.menu_test));
            AlertDialog tests = (AlertDialog) await(ShadowDialog::getLatestDialog);
            // Picks the last entry of the test list: the full test.
            org.robolectric.Shadows.shadowOf(tests).clickOnItem(tests.getListView().getCount() - 1);
            android.content.Intent job = org.robolectric.Shadows.shadowOf(sitesAct.getApplication()).getNextStartedService();
            // The full test is started as a service whose mode extra is 1 and whose hosts extra
            // holds only the held site.
            assertEquals(1, job.getIntExtra("tw.mivetra.easyreader.EXTRA_MODE", -1));
            assertEquals(List.of("www.nbiquku.com"), job.getStringArrayListExtra("tw.mivetra.easyreader.EXTRA_HOSTS"));
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            maker.stop();
        }
    }

    @Test
    public void brokenOfflineSitesFileShowsTheError() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File file = new java.io.File(app.getCacheDir(), "sites.json");
        // The offline file ends in the middle of an object, so parsing it fails.
        java.nio.file.Files.write(file.toPath(), "[{\"host\": \"www.nbiquku.com\",".getBytes());
        try {
            loadPlugin();
            SitesActivity sitesAct = Robolectric.buildActivity(SitesActivity.class).setup().get();
            OnlineSitesFrag online = (OnlineSitesFrag) sitesAct.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // offline sites are on by default: the cut-off file's parse error is shown and the loading ends
            String msg = onScreen(online, R.id.text_status);
            // The status shows the parse exception's text, which starts with the Gson exception
            // class name.
            assertTrue(msg, msg != null && msg.startsWith("com.google.gson.JsonSyntaxException"));
            assertEquals(View.GONE, online.requireView().findViewById(R.id.progress_bar).getVisibility());
        } finally {
            // Deleted in finally, so later tests do not read the cut-off file.
            file.delete();
        }
    }

    @Test
    public void siteListFailingShowsTheErrorAndOffersTheOfflineFaq() throws Exception {
        MakerServer maker = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, maker.getBaseUrl());
        // Set before any load, so every request for the site list fails from the first one.
        MakerServer.setFailing("/");
        try {
            loadPlugin();
            SitesActivity sitesAct = Robolectric.buildActivity(SitesActivity.class).setup().get();
            OnlineSitesFrag online = (OnlineSitesFrag) sitesAct.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            onScreen(online, R.id.text_status); // the offline load is done before the button turns it off (its late empty list read as "No sites")
            online.requireView().findViewById(R.id.button).performClick();
            OnlineSitesVM vm = new ViewModelProvider(online).get(OnlineSitesVM.class);
            // every source answers 503: the last one's status is shown, and a dialog offers the offline-sites FAQ
            String msg = await(() -> (String) vm.getMessage().getValue());
            // The message is the "failed to load" text, formatted with an empty argument, followed
            // by the last status, "(503)".
            assertTrue(msg, msg.startsWith(sitesAct.getString(R.string.msg_failed_to_load, "")) && msg.endsWith("(503)"));
            // The FAQ offer is a ConfirmDialog, found among the activity's fragments.
            assertNotNull(await(() -> sitesAct.getSupportFragmentManager().getFragments().stream()
                    .filter(ConfirmDialog.class::isInstance).findFirst().orElse(null)));
            assertTrue(rows(online).isEmpty());
        } finally {
            // Clears the failing path before the stub stops, so later tests get normal replies.
            MakerServer.reset();
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            maker.stop();
        }
    }
}
