/*
 * Converts a cached-content JSON object into ContentCacheData field by field. Scalar values are
 * copied only when their key is present, and both counts start at zero. The floors array is read
 * only when the count says there are floors.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ContentCacheDataDeserialiser implements JsonDeserializer<ContentCacheData> {

    @Override
    public ContentCacheData deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();
        final ContentCacheData data = new ContentCacheData();
        // These three keys are checked only for presence; the later keys are also skipped when
        // their value is JSON null.
        if (jobj.has("utc_timestamp")) {
            data.utc_timestamp = jobj.get("utc_timestamp").getAsLong();
        }
        if (jobj.has("url")) {
            data.url = jobj.get("url").getAsString();
        }
        if (jobj.has("encoding")) {
            data.encoding = jobj.get("encoding").getAsString();
        }
        // Zero is set first so that a missing or null floor_count yields 0, which then stops the
        // floors array from being read below.
        data.floor_count = 0;
        if (jobj.has("floor_count") && !jobj.get("floor_count").isJsonNull()) {
            data.floor_count = jobj.get("floor_count").getAsInt();
        }
        final Type type = new TypeToken<List<ContentFloor>>() {
        }.getType();
        // Floors depend on the count, not on the array: with floor_count 0 and a three-element
        // floors array, floors stays unset.
        if (data.floor_count > 0 && jobj.has("floors") && jobj.get("floors").isJsonArray()) {
            data.floors = context.deserialize(jobj.get("floors"), type);
        }
        // Same rule as floor_count: absent or JSON null becomes 0.
        data.image_count = 0;
        if (jobj.has("image_count") && !jobj.get("image_count").isJsonNull()) {
            data.image_count = jobj.get("image_count").getAsInt();
        }
        if (jobj.has("content") && !jobj.get("content").isJsonNull()) {
            data.content = jobj.get("content").getAsString();
        }
        if (jobj.has("content_file") && !jobj.get("content_file").isJsonNull()) {
            data.content_file = jobj.get("content_file").getAsString();
        }
        if (jobj.has("content_len") && !jobj.get("content_len").isJsonNull()) {
            data.content_len = jobj.get("content_len").getAsInt();
        }
        return data;
    }
}
