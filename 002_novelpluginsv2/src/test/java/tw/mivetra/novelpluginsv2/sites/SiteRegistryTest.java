/*
 * Each test builds a fresh registry against a newly started SiteServer, whose base URL reaches
 * NetClient through a system property set before the registry is made and cleared in tearDown.
 * Registry methods are found by name and argument count, and the returned strings are parsed as
 * JSON objects. The site helper runs one site's whole flow in order: list and next page, search,
 * novel name, chapter list written to disk, update check, then chapter content. It changes the
 * shared Catalogue along the way, so tearDown resets it for the next test.
 */
package tw.mivetra.novelpluginsv2.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.siteserver.Catalogue;
import stubs.siteserver.SiteServer;
import tw.mivetra.novelpluginsv2.net.NetClient;

/** The registry as the app calls it (by reflection, JSON back) against the stand-in site server. */
@RunWith(RobolectricTestRunner.class)
public class SiteRegistryTest {

    private SiteServer server;
    private Object registry;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The server is started with port 0 and its real address is read back from getBaseUrl, so
        // the tests never depend on a fixed port.
        server = SiteServer.start(0);
        System.setProperty(NetClient.STANDIN_SERVER, server.getBaseUrl());
        Context app = RuntimeEnvironment.getApplication();
        // the reader shows Traditional Chinese
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_readings_display", "0").commit();
        // The registry is loaded by name, so these tests reach it only through the call and json
        // helpers below.
        registry = Class.forName("tw.mivetra.novelpluginsv2.sites.SiteRegistry").getConstructor(Context.class).newInstance(app);
        // A fresh temp directory per test holds the chapter and content files, one subfolder per
        // site key.
        dir = Files.createTempDirectory("plugin").toFile();
    }

    @After
    public void tearDown() {
        // Teardown undoes setUp's process-wide state and the Catalogue change made by addChapter,
        // so the next test sees four chapters again.
        System.clearProperty(NetClient.STANDIN_SERVER);
        server.stop();
        Catalogue.reset();
    }

    /**
     * The first public method matching both name and argument count is invoked, so overloads with
     * equal counts cannot be told apart. Null arguments pass through unchanged, and primitives are
     * boxed and unboxed by Method.invoke.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : registry.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(registry, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private JsonObject json(String name, Object... args) throws Exception {
        // The called method must return a String holding a JSON object, otherwise the cast or
        // getAsJsonObject throws.
        return JsonParser.parseString((String) call(name, args)).getAsJsonObject();
    }

    /** list + next page, search hit (Traditional keyword, all sites) and miss, name, chapters, content. */
    private void site(String key, String listUrl, String novelUrl, String chapter1) throws Exception {
        JsonObject list = json("getNovelList", key, listUrl, 0);
        assertEquals(4, list.getAsJsonArray("novels").size());
        JsonObject first = list.getAsJsonArray("novels").get(0).getAsJsonObject();
        assertEquals("青云剑仙", first.get("name").getAsString());
        // the app marks favourites by this id, made from its favourites' URLs by getNovelId
        assertEquals(call("getNovelId", key, novelUrl), first.get("novelid").getAsString());
        // The next page is fetched from the URL the first page returned, not from one built here.
        JsonObject next = json("getNovelList", key, list.get("nextpageurl").getAsString(), 0);
        assertEquals("碧落黄泉", next.getAsJsonArray("novels").get(0).getAsJsonObject().get("name").getAsString());

        JsonObject hit = json("searchNovels", key, 1, null, "龍城", true);
        assertEquals(novelUrl.replace("1/", "3/"), hit.getAsJsonArray("novels").get(0).getAsJsonObject().get("url").getAsString());
        assertEquals(2, json("searchNovels", key, 2, null, "李白云", false).getAsJsonArray("novels").size());
        JsonObject miss = json("searchNovels", key, 1, null, "無此書", true);
        // A search with no hits is not an error: err is false and the novels array is empty.
        assertFalse(miss.get("err").getAsBoolean());
        assertEquals(0, miss.getAsJsonArray("novels").size());

        assertEquals(key, call("getNovelHost", novelUrl));
        assertEquals("青云剑仙", json("getNovelName", novelUrl, null).get("name").getAsString());
        File chapters = new File(dir, key + "/chapters");
        // The chapters path need not exist yet, because getChapters writes it.
        JsonObject cl = json("getChapters", key, "青云剑仙", novelUrl, chapters.getPath(), 0);
        assertEquals(4, cl.get("chaptersCount").getAsInt());
        String head = new String(Files.readAllBytes(chapters.toPath()), StandardCharsets.UTF_8);
        // The chapters file is a JSON header whose base_datafile names a sibling file in the same
        // folder that holds the chapter data.
        String base = JsonParser.parseString(head).getAsJsonObject().get("base_datafile").getAsString();
        String data = new String(Files.readAllBytes(new File(chapters.getParentFile(), base).toPath()), StandardCharsets.UTF_8);
        assertTrue(data, data.contains("第四章 後來的事4") && data.contains(chapter1));
        // Passing 4, the count just returned, reports no update until Catalogue.addChapter(1)
        // makes the server list one more chapter.
        assertFalse(json("getChapters", key, "青云剑仙", novelUrl, chapters.getPath(), 4).get("hasupdate").getAsBoolean());
        Catalogue.addChapter(1);
        assertTrue(json("getChapters", key, "青云剑仙", novelUrl, chapters.getPath(), 4).get("hasupdate").getAsBoolean());

        File content = new File(dir, key + "/c1");
        JsonObject cr = json("getContent", key, novelUrl, chapter1, content.getPath(), false, false);
        assertFalse(cr.toString(), cr.get("err").getAsBoolean());
        String text = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
        // The expected text is in Traditional characters, matching the display setting stored in
        // setUp.
        assertTrue(text, text.contains("這裡發現了一本書籍，他的頭髮很長。"));
    }

    @Test
    public void plainSite() throws Exception {
        site("www.xbiquge.la", "https://m.xbiquge.la/wapsort/1_1.html", "https://www.xbiquge.la/10/10481/",
                "https://www.xbiquge.la/10/10481/1.html");
    }

    @Test
    public void pagedSite() throws Exception {
        site("www.nbiquku.com", "https://www.nbiquku.com/fenlei/1_1/", "https://www.nbiquku.com/493111/",
                "https://www.nbiquku.com/493111/1.html");
        JsonObject cr = json("getContent", "www.nbiquku.com", "https://www.nbiquku.com/493111/",
                "https://www.nbiquku.com/493111/1.html", new File(dir, "p").getPath(), false, false);
        // The same first chapter, written to another file, comes back with chapterMaxPageIdx 2 on
        // this paged site.
        assertEquals(2, cr.get("chapterMaxPageIdx").getAsInt());
    }

    @Test
    public void missingPage() throws Exception {
        // A novel id the server does not serve gives an err result whose errmsg carries the 404,
        // not an exception.
        JsonObject r = json("getNovelName", "https://www.nbiquku.com/493119/", null);
        assertTrue(r.get("err").getAsBoolean());
        assertTrue(r.get("errmsg").getAsString(), r.get("errmsg").getAsString().contains("404"));
        // A host with no registered site gives null rather than an error.
        assertNull(call("getNovelHost", "https://www.example.org/1/"));
    }
}
