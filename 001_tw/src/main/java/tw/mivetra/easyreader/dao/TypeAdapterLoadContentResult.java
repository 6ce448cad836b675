/*
 * Gson type adapter for a load content result. A private Gson applies
 * LoadContentResultDeserialiser to the whole tree and has TypeAdapterContentCacheFile registered
 * for ContentCacheData. Then read sets chapterMaxPageIdx when that key is present and not JSON
 * null. Writing serialises by plain reflection.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads PluginsHelper's content result by LoadContentResultDeserialiser's rules, the nested cache
 * file by TypeAdapterContentCacheFile, plus chapterMaxPageIdx (-1 when absent).
 */
public class TypeAdapterLoadContentResult extends TypeAdapter<LoadContentResult> {

    /**
     * Both adapters are registered so that a nested ContentCacheData this Gson is asked to read
     * goes through TypeAdapterContentCacheFile and picks up its page and version keys.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LoadContentResult.class, new LoadContentResultDeserialiser())
            .registerTypeAdapter(ContentCacheData.class, new TypeAdapterContentCacheFile()).create();

    @Override
    public void write(JsonWriter out, LoadContentResult value) throws IOException {
        new Gson().toJson(value, LoadContentResult.class, out);
    }

    @Override
    public LoadContentResult read(JsonReader in) throws IOException {
        final JsonElement json = JsonParser.parseReader(in);
        if (json.isJsonNull()) {
            return null;
        }
        final LoadContentResult data = GSON.fromJson(json, LoadContentResult.class);
        final JsonObject jobj = json.getAsJsonObject();
        // An absent or JSON-null key leaves chapterMaxPageIdx as the deserialiser left it.
        if (jobj.has("chapterMaxPageIdx") && !jobj.get("chapterMaxPageIdx").isJsonNull()) {
            data.chapterMaxPageIdx = jobj.get("chapterMaxPageIdx").getAsInt();
        }
        return data;
    }
}
