/*
 * Gson type adapter that reads a content cache object in two passes over one parsed tree. The
 * private Gson applies ContentCacheDataDeserialiser to build the object, then read copies
 * nextPageURL, page_body and version onto it when each key is present and not JSON null. Writing
 * does not use the deserialiser; it serialises the object with a plain reflective Gson.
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
 * Reads a content cache file the plug-in wrote: ContentCacheDataDeserialiser's keys plus the page
 * keys (nextPageURL, page_body) and version the readers use.
 */
public class TypeAdapterContentCacheFile extends TypeAdapter<ContentCacheData> {

    /**
     * Built once and shared by every read, since the registered deserialiser holds no per-call
     * state here.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ContentCacheData.class, new ContentCacheDataDeserialiser()).create();

    @Override
    public void write(JsonWriter out, ContentCacheData value) throws IOException {
        new Gson().toJson(value, ContentCacheData.class, out);
    }

    @Override
    public ContentCacheData read(JsonReader in) throws IOException {
        final JsonElement json = JsonParser.parseReader(in);
        if (json.isJsonNull()) {
            return null;
        }
        // The input is parsed to a tree first so the deserialiser and the key checks below read
        // the same data without consuming the reader twice.
        final ContentCacheData data = GSON.fromJson(json, ContentCacheData.class);
        final JsonObject jobj = json.getAsJsonObject();
        // A missing or JSON-null key leaves the field as the deserialiser set it; for example
        // {"version":null} keeps that value.
        if (jobj.has("nextPageURL") && !jobj.get("nextPageURL").isJsonNull()) {
            data.nextPageURL = jobj.get("nextPageURL").getAsString();
        }
        if (jobj.has("page_body") && !jobj.get("page_body").isJsonNull()) {
            data.page_body = jobj.get("page_body").getAsString();
        }
        if (jobj.has("version") && !jobj.get("version").isJsonNull()) {
            data.version = jobj.get("version").getAsInt();
        }
        return data;
    }
}
