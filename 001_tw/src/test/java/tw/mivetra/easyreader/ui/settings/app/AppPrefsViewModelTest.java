/*
 * Checks the update check of AppPrefsViewModel in two ways: against a MakerServer stub whose
 * announced version code and name are set for each case, and against a raw socket that cuts its
 * reply short. The server address reaches the code through the PluginsHelper.MAKER_SERVER system
 * property, which each test clears in finally. The first test also resets MakerServer's static
 * version state there. Results are read from the view model's LiveData through the shared await
 * helper.
 */
package tw.mivetra.easyreader.ui.settings.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.Application;
import android.os.Bundle;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.makerserver.MakerServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;

/**
 * Job 23: the app update check offers a newer version from the maker's server, not the same one,
 * and reports a failure when the connection drops in the middle of the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsViewModelTest {

    @Test
    public void newerVersionIsOfferedTheSameIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and the chosen address is read back through
        // getBaseUrl.
        MakerServer server = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, server.getBaseUrl());
        try {
            assertEquals("1.0", AppUtils.getVersionName(app)); // the manifest's, as "App version" shows it
            int code = AppUtils.getVersionCode(app);
            // One above the installed code makes the server's version newer. "9.0" is only the
            // name, and it shows up in the offer's message.
            MakerServer.setAppVersion(code + 1, "9.0");
            AppPrefsViewModel vm = new AppPrefsViewModel(app);
            vm.startCheckForUpdate();
            // The offer arrives as a Bundle that carries the request key and the message under
            // "_request_key" and "_message".
            Bundle offer = await(() -> (Bundle) vm.getDialogEvent().getValue());
            assertEquals(AppPrefFragment.CONFIRM_APP_UPDATE, offer.getString("_request_key"));
            assertEquals(app.getString(R.string.app_pref_confirm_msg_find_app_update, "9.0"), offer.getString("_message"));

            // The same code as installed must produce no offer, only the "already newest" toast.
            MakerServer.setAppVersion(code, "1.0");
            // A fresh view model is used, so the dialog event from the first check cannot satisfy
            // the null check below.
            AppPrefsViewModel same = new AppPrefsViewModel(app);
            same.startCheckForUpdate();
            assertEquals(app.getString(R.string.app_pref_toast_msg_already_newest_version), await(() -> same.getToastMessage().getValue()));
            assertNull(same.getDialogEvent().getValue());
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
            // The static version is reset before the server stops, so later tests do not inherit
            // the announced version.
            MakerServer.reset();
            server.stop();
        }
    }

    @Test
    public void droppedReplyIsReportedAsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server socket at the end. That makes accept throw, and the
        // thread then returns from its catch.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                // each request gets a reply that announces 100 bytes, sends a few and closes
                while (true) {
                    try (Socket s = server.accept()) {
                        // One read takes the request (up to 8192 bytes) before the reply is
                        // written, so the client sees an answer to its request.
                        s.getInputStream().read(new byte[8192]);
                        OutputStream out = s.getOutputStream();
                        // The header promises 100 bytes, but only the 16 bytes of the unfinished
                        // JSON follow before the socket closes, so the client's read ends early.
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"version_code\":".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            // Daemon, so the endless accept loop cannot keep the test JVM alive.
            t.setDaemon(true);
            t.start();
            System.setProperty(PluginsHelper.MAKER_SERVER, "http://127.0.0.1:" + server.getLocalPort());
            AppPrefsViewModel vm = new AppPrefsViewModel(app);
            vm.startCheckForUpdate();
            // A body cut off mid-reply must end as the "failed to check" toast, not as an offer or
            // the "newest" toast.
            assertEquals(app.getString(R.string.app_pref_toast_msg_failed_to_check_app_update), await(() -> vm.getToastMessage().getValue()));
        } finally {
            System.clearProperty(PluginsHelper.MAKER_SERVER);
        }
    }
}
