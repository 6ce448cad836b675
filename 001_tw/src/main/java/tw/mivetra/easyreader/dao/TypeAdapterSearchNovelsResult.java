/*
 * Gson type adapter that parses its input into a tree and hands it to a private Gson carrying
 * SearchNovelsResultDeserialiser; writing uses a plain reflective Gson instead.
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
 * Reads PluginsHelper's search result by SearchNovelsResultDeserialiser's rules.
 */
public class TypeAdapterSearchNovelsResult extends TypeAdapter<SearchNovelsResult> {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(SearchNovelsResult.class, new SearchNovelsResultDeserialiser()).create();

    @Override
    public void write(JsonWriter out, SearchNovelsResult value) throws IOException {
        new Gson().toJson(value, SearchNovelsResult.class, out);
    }

    @Override
    public SearchNovelsResult read(JsonReader in) throws IOException {
        final JsonElement json = JsonParser.parseReader(in);
        // A JSON null becomes a null result before the deserialiser runs, so it only ever receives
        // a non-null element.
        return json.isJsonNull() ? null : GSON.fromJson(json, SearchNovelsResult.class);
    }
}
