package tw.mivetra.easyreader.ui.settings.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.makerserver.MakerServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;

/** Job 23: the app update check offers a newer version from the maker's server, not the same one. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsViewModelTest {

    @Test
    public void newerVersionIsOfferedTheSameIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MakerServer server = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, server.getBaseUrl());
        try {
            assertEquals("1.0", AppUtils.getVersionName(app)); // the manifest's, as "App version" shows it
            int code = AppUtils.getVersionCode(app);
            MakerServer.setAppVersion(code + 1, "9.0");
            AppPrefsViewModel vm = new AppPrefsViewModel(app);
            vm.startCheckForUpdate();
            Bundle offer = await(() -> (Bundle) vm.getDialogEvent().getValue());
            assertEquals(AppPrefFragment.CONFIRM_APP_UPDATE, offer.getString("_request_key"));
            assertEquals(app.getString(R.string.app_pref_confirm_msg_find_app_update, "9.0"), offer.getString("_message"));

            MakerServer.setAppVersion(code, "1.0");
            AppPrefsViewModel same = new AppPrefsViewModel(app);
            same.startCheckForUpdate();
            assertEquals(app.getString(R.string.app_pref_toast_msg_already_newest_version), await(() -> same.getToastMessage().getValue()));
            assertNull(same.getDialogEvent().getValue());
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            MakerServer.reset();
            server.stop();
        }
    }
}
