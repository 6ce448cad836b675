/*
 * Builds a BackupData from a JSON object by copying up to five list-valued keys (favs, readlogs,
 * localreadlogs, sites, bookmarks), handing each array to the Gson context so its elements are
 * converted by whatever adapters the outer Gson has. A key that is missing, or whose value is not
 * a JSON array (including JSON null), is skipped and that field keeps whatever value the
 * BackupData constructor gave it. Unknown keys are ignored.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class BackupDataDeserialiser implements JsonDeserializer<BackupData> {

    @Override
    public BackupData deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsJsonObject throws IllegalStateException when the root is not a JSON object, such as
        // an array or a bare string.
        final JsonObject jobj = json.getAsJsonObject();

        final BackupData data = new BackupData();
        if (jobj.has("favs") && jobj.get("favs").isJsonArray()) {
            // The anonymous TypeToken subclass keeps the full generic type List<Favorite>, which
            // erasure would otherwise lose, so the context knows what class to build for each
            // element.
            final Type type = new TypeToken<List<Favorite>>() {
            }.getType();
            data.favs = context.deserialize(jobj.get("favs"), type);
        }
        if (jobj.has("readlogs") && jobj.get("readlogs").isJsonArray()) {
            final Type type = new TypeToken<List<ReadLog>>() {
            }.getType();
            data.readlogs = context.deserialize(jobj.get("readlogs"), type);
        }
        if (jobj.has("localreadlogs") && jobj.get("localreadlogs").isJsonArray()) {
            final Type type = new TypeToken<List<LocalReadLog>>() {
            }.getType();
            data.localreadlogs = context.deserialize(jobj.get("localreadlogs"), type);
        }
        if (jobj.has("sites") && jobj.get("sites").isJsonArray()) {
            final Type type = new TypeToken<List<NovelSite>>() {
            }.getType();
            data.sites = context.deserialize(jobj.get("sites"), type);
        }
        if (jobj.has("bookmarks") && jobj.get("bookmarks").isJsonArray()) {
            final Type type = new TypeToken<List<Bookmark>>() {
            }.getType();
            data.bookmarks = context.deserialize(jobj.get("bookmarks"), type);
        }
        return data;
    }
}
