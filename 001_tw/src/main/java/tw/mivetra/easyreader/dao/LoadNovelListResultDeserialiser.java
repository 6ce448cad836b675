/*
 * Turns a novel-list page reply into LoadNovelListResult: an optional error message, a required
 * err flag, optional verify and nextpageurl values, and a novels list that is never null on
 * return.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LoadNovelListResultDeserialiser implements JsonDeserializer<LoadNovelListResult> {

    @Override
    public LoadNovelListResult deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();

        final LoadNovelListResult data = new LoadNovelListResult();
        if (jobj.has("errmsg")) {
            data.errmsg = jobj.get("errmsg").getAsString();
        }
        // err is required: a missing key makes get return null and the call throw.
        data.err = jobj.get("err").getAsBoolean();
        if (jobj.has("verify") && !jobj.get("verify").isJsonNull()) {
            data.verify = jobj.get("verify").getAsBoolean();
        }
        if (jobj.has("nextpageurl")) {
            data.nextpageurl = jobj.get("nextpageurl").getAsString();
        }
        final Type type = new TypeToken<List<Novel>>() {
        }.getType();
        // When novels is absent or JSON null, the context returns null instead of throwing, which
        // the next check handles.
        data.novels = context.deserialize(jobj.get("novels"), type);
        if (data.novels == null) {
            // Callers receive an empty list rather than null and can iterate without a null check.
            data.novels = new ArrayList<>(1);
        }
        return data;
    }
}
