/*
 * Tests plug-in update checks, applying, import and reset against a local maker server. Each test
 * sets the server's advertised package version and minimum app version through MakerServer's
 * static setters. @Before reloads the shipped plug-ins, records their version and builds the view
 * model, and @After clears the property, the server's static state, the server and the registry.
 * check starts an update check and waits for either an update-available event, which yields its
 * JSON, or a toast, which yields null. await idles the main looper between short real sleeps, so
 * background work can post its values.
 */
package tw.mivetra.easyreader.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import stubs.makerserver.MakerServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.PluginsUpdateFragVM;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsHelper;

/** Job 22: plug-in update check, apply, import and reset, as the plug-in settings and update screen run them. */
@RunWith(RobolectricTestRunner.class)
public class PluginPrefsViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MakerServer server;
    private PluginPrefsViewModel vm;
    /**
     * The version of the plug-ins as loaded before any update, which reset must bring back.
     */
    private String shipped;

    @Before
    public void start() throws Exception {
        server = MakerServer.start(0);
        // The property routes the plug-in helper to this server; it is set before the registry is
        // reloaded.
        System.setProperty(PluginsHelper.MAKER_SERVER, server.getBaseUrl());
        PluginsHelper.reset();
        PluginsHelper.loadJar(app, false);
        PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
        shipped = version();
        vm = new PluginPrefsViewModel(app, PrefsHelper.getInstance(app), PluginsHelper.getInstance(app));
    }

    @After
    public void stop() {
        System.clearProperty(PluginsHelper.MAKER_SERVER);
        MakerServer.reset();
        server.stop();
        PluginsHelper.reset();
    }

    private String version() {
        // The version is read from the registry's current state, so it reflects the last update,
        // import or reset.
        return PluginsHelper.getInstance(app).getVersion().msg;
    }

    /** Runs the main looper until the background work has posted a value. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 400 rounds of about 25 ms real time each; the value may still be null when the
        // loop ends.
        for (int i = 0; i < 400 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return value.get();
    }

    private String check() throws InterruptedException {
        ((MutableLiveData<String>) vm.getToastMessage()).setValue(null);
        vm.checkPluginsUpdate();
        Object offer = await(() -> vm.getUpdateAvailableEvent().getValue() != null
                ? vm.getUpdateAvailableEvent().getValue() : vm.getToastMessage().getValue());
        // Compares by reference: if what arrived is the toast, no update was offered and null is
        // returned; after a timeout both are null, so null is returned then too.
        return offer == vm.getToastMessage().getValue() ? null : (String) offer;
    }

    @Test
    public void newerPackageIsOfferedAppliedAndInUseAfterReset() throws Exception {
        MakerServer.setPluginsVersion("9.9");
        String json = check();
        PluginsUpdateFragVM update = new PluginsUpdateFragVM(app, json);
        // Applies the offered package; the wait ends once the update message equals the done
        // string.
        update.onUpdateClick(null);
        String done = app.getString(R.string.msg_plugins_update_done);
        await(() -> done.equals(String.valueOf(update.getUpdateMessage().getValue())) ? "" : null);
        assertEquals("9.9", version());

        // Resetting must undo the update, bringing the version back to the shipped one.
        vm.resetPluginsWithProgress();
        await(() -> vm.getToastMessage().getValue());
        assertEquals(shipped, version());
    }

    @Test
    public void olderAndTooNewPackagesAreNotOffered() throws Exception {
        MakerServer.setPluginsVersion("0.1");
        assertNull(check());
        assertEquals(app.getString(R.string.toast_msg_already_newest_version), vm.getToastMessage().getValue());
        MakerServer.setPluginsVersion("9.9");
        // Version 9.9 is newer, but a minimum app version one above the running app's must keep it
        // from being offered.
        MakerServer.setPluginsMinAppVersion(AppUtils.getVersionCode(app) + 1, "99");
        assertNull(check());
    }

    private String manualPackage() throws Exception {
        // The manual package is downloaded from the maker server into the cache directory, and its
        // file URI is handed to updatePlugins.
        File zip = new File(app.getCacheDir(), "plugins_manual.zip");
        try (InputStream in = new URL(server.getBaseUrl() + "/er/plugins_manual.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return zip.toURI().toString();
    }

    @Test
    public void importedPackageIsRefusedWhenTheAppIsTooOldElseUsed() throws Exception {
        MakerServer.setPluginsVersion("9.9");
        MakerServer.setPluginsMinAppVersion(AppUtils.getVersionCode(app) + 1, "99");
        vm.updatePlugins(manualPackage());
        // A too-old app must produce a confirm event whose request key names the app-too-old
        // dialog, and the shipped version must stay in use.
        Bundle dialog = await(() -> (Bundle) vm.getConfirmEvent().getValue());
        assertEquals(PluginPrefFragment.DIALOG_APP_TOO_OLD, dialog.getString("_request_key"));
        assertEquals(shipped, version());

        // With a minimum app version of 0, the same import must be applied, ending with a toast
        // and version 9.9.
        MakerServer.setPluginsMinAppVersion(0, "1.0");
        vm.updatePlugins(manualPackage());
        await(() -> vm.getToastMessage().getValue());
        assertEquals("9.9", version());
    }
}
