/*
 * Loads the plug-in jar and the site JSON files in Robolectric and checks site names and novel
 * lists against a local SiteServer. The server's address goes into the easyreader.server property
 * once for the whole class. fresh() resets PluginsHelper before each test, so each test loads the
 * jar itself. A null result from loadJar and loadAllJsons is taken as success.
 */
package tw.mivetra.easyreader.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;

@RunWith(RobolectricTestRunner.class)
public class PluginsHelperTest {

    private static SiteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("easyreader.server");
        server.stop();
    }

    @Before
    public void fresh() {
        PluginsHelper.reset();
    }

    /**
     * Parses a whole file as one JSON array; try-with-resources closes the reader even when
     * parsing throws.
     */
    private static JsonArray read(File f) throws Exception {
        try (Reader r = new FileReader(f)) {
            return JsonParser.parseReader(r).getAsJsonArray();
        }
    }

    /** The jar and the shipped site files are loaded; each listed site's first category lists novels. */
    @Test
    public void loadsThePlugInAndEachShippedSiteListsNovels() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(PluginsHelper.loadJar(ctx, false));
        String dir = PluginsHelper.getJsonDir(ctx);
        assertNull(PluginsHelper.loadAllJsons(ctx, dir, false));
        PluginsHelper ph = PluginsHelper.getInstance(ctx);
        assertFalse(ph.getVersion().err);
        // Each entry in sites_v2.json gives a host, its display name and the file of its
        // categories. The first category's url is listed from page 0, and the result must report
        // no error and at least one novel.
        for (JsonElement e : read(new File(dir, "sites_v2.json"))) {
            JsonObject site = e.getAsJsonObject();
            String host = site.get("host").getAsString();
            assertEquals(site.get("name").getAsString(), ph.getNovelSiteName(host));
            JsonObject cat = read(new File(dir, site.get("file").getAsString())).get(0).getAsJsonObject();
            // getNovelList returns a JSON string holding an "err" flag and a "novels" array.
            JsonObject list = JsonParser.parseString(ph.getNovelList(host, cat.get("url").getAsString(), 0)).getAsJsonObject();
            assertFalse(host + ": " + list, list.get("err").getAsBoolean());
            assertTrue(host, list.getAsJsonArray("novels").size() > 0);
        }
    }

    @Test
    public void unknownSiteHasNoNameOrTheUnsupportedLabel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(PluginsHelper.loadJar(ctx, false));
        PluginsHelper ph = PluginsHelper.getInstance(ctx);
        // An unknown host gets null from the static getSiteName, but the instance's
        // getNovelSiteName falls back to the label_unsupported_site text.
        assertNull(PluginsHelper.getSiteName(ctx, "no.such.site"));
        assertEquals(ctx.getString(R.string.label_unsupported_site), ph.getNovelSiteName("no.such.site"));
    }
}
