/*
 * Feeds hand-written JSON to the app's dao readers and checks the fields they fill. Types with
 * their own reader get a fresh Gson per call with only that type adapter or deserialiser
 * registered, so the test runs that reader and not Gson's reflection. The other types go through
 * plain Gson or the JsonUtils helpers. The cases cover full payloads, error payloads, a missing
 * required key and defaults for absent keys.
 */
package tw.mivetra.easyreader.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

/** The app's readers on the JSON the plug-in writes (Gson of its dao classes, nulls left out). */
public class PluginJsonTest {

    /**
     * Registers the adapter for exactly class c and parses json as c.
     */
    private static <T> T read(Class<T> c, Object adapter, String json) {
        return new GsonBuilder().registerTypeAdapter(c, adapter).create().fromJson(json, c);
    }

    @Test
    public void novelListAndSearch() {
        LoadNovelListResult l = read(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult(),
                "{\"err\":false,\"verify\":false,\"nextpageurl\":\"p2\",\"novels\":[{\"host\":\"h\",\"name\":\"N\",\"url\":\"u\",\"authoronly\":true}]}");
        assertEquals("p2", l.nextpageurl);
        assertEquals("N", l.novels.get(0).name);
        assertTrue(l.novels.get(0).authoronly);
        // A payload holding only err still yields an empty, non-null novels list, so callers can
        // iterate it without a null check.
        assertTrue(read(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult(), "{\"err\":true}").novels.isEmpty());

        SearchNovelsResult s = read(SearchNovelsResult.class, new TypeAdapterSearchNovelsResult(),
                "{\"err\":false,\"errmsg\":\"v\",\"unexpected\":false,\"verify\":true,\"novels\":[]}");
        assertTrue(s.verify);
        assertEquals("v", s.errmsg);
        // The deserialiser path accepts a null err and still reads unexpected as true.
        assertTrue(read(SearchNovelsResult.class, new SearchNovelsResultDeserialiser(),
                "{\"err\":null,\"unexpected\":false}").unexpected);
    }

    @Test
    public void requiredKeyMissingThrows() {
        // Compared with the full payload above, errmsg, unexpected and verify are left out, and
        // the TypeAdapter reader must throw. Any RuntimeException passes, not only one of Gson's.
        assertThrows(RuntimeException.class, () -> read(SearchNovelsResult.class,
                new TypeAdapterSearchNovelsResult(), "{\"err\":false,\"novels\":[]}"));
    }

    @Test
    public void contentResultAndCacheFile() {
        LoadContentResult r = read(LoadContentResult.class, new TypeAdapterLoadContentResult(),
                "{\"err\":false,\"unexpected\":false,\"forbidden\":false,\"verify\":false,\"hasupdate\":true,\"vip\":false,\"chapterMaxPageIdx\":3}");
        assertTrue(r.hasupdate);
        assertEquals(3, r.chapterMaxPageIdx);
        // cachedata is absent from the JSON and stays null; with err false, hasErr reports no
        // error.
        assertNull(r.cachedata);
        assertFalse(r.hasErr());

        ContentCacheData d = read(ContentCacheData.class, new TypeAdapterContentCacheFile(),
                "{\"utc_timestamp\":5,\"url\":\"u\",\"encoding\":\"gbk\",\"floor_count\":1,\"floors\":[{\"anchor\":\"a\",\"idx\":1,\"name\":\"F\"}],"
                        + "\"image_count\":0,\"content\":\"<p>x</p>\",\"content_len\":8,\"nextPageURL\":\"n\",\"page_body\":\"pb\",\"chapterMaxPageIdx\":2,\"version\":2}");
        assertEquals("<p>x</p>", d.content);
        // getFloor(1) returns the one floor read, whose idx is 1.
        assertEquals("F", d.getFloor(1).name);
        assertEquals("n", d.nextPageURL);
        assertEquals(2, d.version);
    }

    @Test
    public void chaptersNameLoginAndCategories() {
        Gson gson = new Gson();
        // Plain Gson reflection, with no custom reader registered.
        LoadChaptersResult c = gson.fromJson("{\"err\":false,\"unexpected\":false,\"verify\":false,\"forbidden\":false,\"hasupdate\":true,\"chaptersCount\":7}", LoadChaptersResult.class);
        assertEquals(7, c.chaptersCount);
        ChaptersCacheFile f = gson.fromJson("{\"host\":\"h\",\"novelname\":\"N\",\"novelurl\":\"u\",\"utc_timestamp\":1,\"datafile_count\":1,\"chapters_count\":2,\"base_datafile\":\"d\"}", ChaptersCacheFile.class);
        assertEquals("d", f.base_datafile);
        List<Chapter> list = gson.fromJson("[{\"name\":\"G\",\"isGroup\":true,\"hasParent\":false},{\"name\":\"c\",\"url\":\"u1\",\"isGroup\":false,\"hasParent\":true}]",
                new TypeToken<List<Chapter>>() { }.getType());
        assertTrue(list.get(0).isGroup);
        // hasLog is absent from the JSON, so the -1 can only come from Chapter's own default,
        // which the test relies on surviving Gson's construction of the object.
        assertEquals(-1, list.get(1).hasLog);

        // JsonUtils.get is the generic reader, used here for GetNovelNameResult.
        GetNovelNameResult n = JsonUtils.get("{\"name\":\"N\",\"err\":false,\"locked\":true,\"verify\":false,\"needLogin\":false}", GetNovelNameResult.class);
        assertTrue(n.locked);
        assertTrue(gson.fromJson("{\"err\":false,\"loggedIn\":true}", CheckLoggedInResult.class).loggedIn);

        // getCategories reads a top-level array into NovelCategory objects together with their
        // nested subs lists.
        List<NovelCategory> cats = JsonUtils.getCategories("[{\"name\":\"A\",\"more\":true,\"subs\":[{\"name\":\"B\",\"url\":\"u\",\"host\":\"h\",\"catId\":\"2\"}]}]");
        assertEquals("2", cats.get(0).subs.get(0).catId);
        assertEquals("u2", JsonUtils.getPluginsUpdate("{\"version\":\"1\",\"updatefile\":\"u2\"}").updatefile);
    }
}
