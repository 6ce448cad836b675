/*
 * Builds a NovelCategory in two passes: a fresh Gson fills its plain fields by reflection, then,
 * only when more is true, subs is replaced from the calling context so each nested entry is
 * converted with the outer Gson's adapters.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class NovelCategoryDeserialiser implements JsonDeserializer<NovelCategory> {

    /**
     * Built once and shared by every call, since the generic type it captures does not change.
     */
    private static final Type TYPE_SUB_CATEGORY = new TypeToken<List<NovelCategory>>() {
    }.getType();

    @Override
    public NovelCategory deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();
        final NovelCategory data = new Gson().fromJson(json, NovelCategory.class);
        // When more is false, subs keeps whatever the first pass assigned.
        if (data.more) {
            data.subs = context.deserialize(jobj.get("subs"), TYPE_SUB_CATEGORY);
        }
        return data;
    }
}
