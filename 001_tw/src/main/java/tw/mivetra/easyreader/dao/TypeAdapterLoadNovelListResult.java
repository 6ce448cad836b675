/*
 * Gson type adapter that parses its input into a tree and hands it to a private Gson carrying
 * LoadNovelListResultDeserialiser; writing uses a plain reflective Gson instead.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads PluginsHelper's novel list result by LoadNovelListResultDeserialiser's rules.
 */
public class TypeAdapterLoadNovelListResult extends TypeAdapter<LoadNovelListResult> {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LoadNovelListResult.class, new LoadNovelListResultDeserialiser()).create();

    @Override
    public void write(JsonWriter out, LoadNovelListResult value) throws IOException {
        new Gson().toJson(value, LoadNovelListResult.class, out);
    }

    @Override
    public LoadNovelListResult read(JsonReader in) throws IOException {
        final JsonElement json = JsonParser.parseReader(in);
        // A JSON null is answered with null before the deserialiser is reached, so the
        // deserialiser only ever sees a non-null element.
        return json.isJsonNull() ? null : GSON.fromJson(json, LoadNovelListResult.class);
    }
}
