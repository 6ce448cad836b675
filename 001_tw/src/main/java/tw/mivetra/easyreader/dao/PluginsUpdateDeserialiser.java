/*
 * Reads a plugin-update descriptor into PluginsUpdate: version strings, an integer app version
 * code, a changelog, an update file name and a dropjsons list of strings. Each scalar key is
 * copied only when present, and dropjsons is replaced with an empty list whenever it would
 * otherwise be null.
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

public class PluginsUpdateDeserialiser implements JsonDeserializer<PluginsUpdate> {

    /**
     * Shared List<String> type for dropjsons, built once.
     */
    private static final Type TYPE = new TypeToken<List<String>>() {
    }.getType();

    @Override
    public PluginsUpdate deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();
        final PluginsUpdate data = new PluginsUpdate();
        // The scalar keys below check only for presence, so a missing key leaves the field at its
        // default value.
        if (jobj.has("version")) {
            data.version = jobj.get("version").getAsString();
        }
        if (jobj.has("ap_version")) {
            data.ap_version = jobj.get("ap_version").getAsString();
        }
        if (jobj.has("ap_version_code")) {
            data.ap_version_code = jobj.get("ap_version_code").getAsInt();
        }
        if (jobj.has("changelog")) {
            data.changelog = jobj.get("changelog").getAsString();
        }
        if (jobj.has("updatefile")) {
            data.updatefile = jobj.get("updatefile").getAsString();
        }
        if (jobj.has("dropjsons") && !jobj.get("dropjsons").isJsonNull()) {
            data.dropjsons = context.deserialize(jobj.get("dropjsons"), TYPE);
        }
        // This covers a missing key, a JSON null value and a null from the context alike, so
        // callers never receive a null list.
        if (data.dropjsons == null) {
            data.dropjsons = new ArrayList<>();
        }
        return data;
    }
}
