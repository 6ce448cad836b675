/*
 * Turns JSON strings into the app's model objects and objects back into JSON, all through Gson.
 * Most types go through one shared plain Gson instance. Categories use a second instance with a
 * registered NovelCategoryDeserialiser, and plug-in update notices get a fresh instance with their
 * own deserialiser on each call. Callers get whatever Gson produces, so malformed input surfaces
 * as Gson's exceptions.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson in and out for the app's JSON: intent extras, the site and category files, the update
 * notices and the sync files.
 */
public class JsonUtils {

    /**
     * Gson instances are thread-safe, so one shared instance serves all plain conversions.
     */
    private static final Gson GSON = new Gson();

    /**
     * The registered deserialiser also handles every element of a parsed category list.
     */
    private static final Gson CATEGORIES = new GsonBuilder()
            .registerTypeAdapter(NovelCategory.class, new NovelCategoryDeserialiser()).create();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T get(String json, Class<T> clz) {
        return GSON.fromJson(json, clz);
    }

    public static Chapter getChapter(String json) {
        return get(json, Chapter.class);
    }

    public static PagedTxtChapter getPagedChapter(String json) {
        return get(json, PagedTxtChapter.class);
    }

    /**
     * A TypeToken keeps the element type that erasure would lose, so the list holds ContentFloor
     * objects rather than maps.
     */
    public static List<ContentFloor> getContentFloors(String json) {
        return GSON.fromJson(json, new TypeToken<List<ContentFloor>>() {
        }.getType());
    }

    public static NovelCategory getCategory(String json) {
        return CATEGORIES.fromJson(json, NovelCategory.class);
    }

    public static List<NovelCategory> getCategories(String json) {
        return CATEGORIES.fromJson(json, new TypeToken<List<NovelCategory>>() {
        }.getType());
    }

    public static NovelSite getSite(String json) {
        return get(json, NovelSite.class);
    }

    public static List<NovelSite> getSites(String json) {
        return GSON.fromJson(json, new TypeToken<List<NovelSite>>() {
        }.getType());
    }

    /**
     * Built on each call, unlike the shared instances.
     */
    public static PluginsUpdate getPluginsUpdate(String json) {
        return new GsonBuilder().registerTypeAdapter(PluginsUpdate.class, new PluginsUpdateDeserialiser())
                .create().fromJson(json, PluginsUpdate.class);
    }

    public static AppVer getAppVer(String json) {
        return get(json, AppVer.class);
    }

    public static FavCat getFavCat(String json) {
        return get(json, FavCat.class);
    }

    public static Favorite getFav(String json) {
        return get(json, Favorite.class);
    }

    public static Bookmark getBookmark(String json) {
        return get(json, Bookmark.class);
    }

    public static ReadLog getReadLog(String json) {
        return get(json, ReadLog.class);
    }
}
