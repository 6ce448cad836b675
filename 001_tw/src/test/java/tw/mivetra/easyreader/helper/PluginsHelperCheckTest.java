/*
 * Checks the plug-in update check against a local MakerServer. Each test starts the server on a
 * free port, points PluginsHelper at it through the MAKER_SERVER system property and loads the
 * plug-in jar. It then compares the version PluginsHelper.check offers with the loaded one through
 * isNewer. The server's version and failure settings are static, so stop() resets them and clears
 * the property for the next test.
 */
package tw.mivetra.easyreader.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.makerserver.MakerServer;

/** The plug-in update check against the maker's stand-in, reached through the maker server setting. */
@RunWith(RobolectricTestRunner.class)
public class PluginsHelperCheckTest {

    private MakerServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = MakerServer.start(0);
        System.setProperty(PluginsHelper.MAKER_SERVER, server.getBaseUrl());
        // PluginsHelper is reset before loadJar so state loaded by an earlier test does not carry
        // over; a non-null result from loadJar fails the setup.
        PluginsHelper.reset();
        assertNull(PluginsHelper.loadJar(ctx, false));
    }

    @After
    public void stop() {
        System.clearProperty(PluginsHelper.MAKER_SERVER);
        MakerServer.reset();
        server.stop();
    }

    /**
     * Fails with msg as the assertion text when err is set; otherwise msg must be a JSON object,
     * and its "version" string is returned, e.g. {"version":"1.1"} gives "1.1".
     */
    private static String offered(PluginsHelper.GetVersionResult r) {
        assertFalse(r.msg, r.err);
        return JsonParser.parseString(r.msg).getAsJsonObject().get("version").getAsString();
    }

    @Test
    public void newerPluginIsOfferedTheSameIsNot() {
        MakerServer.setPluginsVersion("1.1");
        String v = offered(PluginsHelper.check(ctx));
        assertEquals("1.1", v);
        assertTrue(PluginsHelper.isNewer(ctx, v));

        // Offering the loaded plug-in's own version must make isNewer false.
        MakerServer.setPluginsVersion(PluginsHelper.getInstance(ctx).getVersion().msg);
        assertFalse(PluginsHelper.isNewer(ctx, offered(PluginsHelper.check(ctx))));
    }

    @Test
    public void unavailableServerIsAnError() {
        // With the server failing under /er/, check must set err and start its message with the
        // 503 status.
        MakerServer.setFailing("/er/");
        PluginsHelper.GetVersionResult r = PluginsHelper.check(ctx);
        assertTrue(r.err);
        assertTrue(r.msg, r.msg.startsWith("503"));
    }
}
