/*
 * Maps a content-load reply to LoadContentResult. The err, hasupdate, vip and unexpected flags are
 * read unconditionally; errmsg, forbidden, verify and cachefile are optional. The nested cachefile
 * object is handed to the context as ContentCacheData, so a deserializer registered for that type
 * on the same Gson handles it.
 */
package tw.mivetra.easyreader.dao;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class LoadContentResultDeserialiser implements JsonDeserializer<LoadContentResult> {

    @Override
    public LoadContentResult deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();
        final LoadContentResult data = new LoadContentResult();
        if (jobj.has("errmsg")) {
            data.errmsg = jobj.get("errmsg").getAsString();
        }
        if (jobj.has("forbidden") && !jobj.get("forbidden").isJsonNull()) {
            data.forbidden = jobj.get("forbidden").getAsBoolean();
        }
        // There is no has() check here: when err is missing, get returns null and getAsBoolean
        // throws NullPointerException, so the key must be present.
        data.err = jobj.get("err").getAsBoolean();
        if (jobj.has("verify") && !jobj.get("verify").isJsonNull()) {
            data.verify = jobj.get("verify").getAsBoolean();
        }
        data.hasupdate = jobj.get("hasupdate").getAsBoolean();
        data.vip = jobj.get("vip").getAsBoolean();
        data.unexpected = jobj.get("unexpected").getAsBoolean();
        if (jobj.has("cachefile") && !jobj.get("cachefile").isJsonNull()) {
            // The JSON key is cachefile but the field filled is cachedata.
            data.cachedata = context.deserialize(
                    jobj.get("cachefile"), ContentCacheData.class);
        }
        return data;
    }
}
