/*
 * Converts a search reply into SearchNovelsResult. The unexpected flag is required and read first,
 * because a JSON null err later overrides it. verify and nextpageurl are optional, and novels is
 * never null on return.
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

public class SearchNovelsResultDeserialiser implements JsonDeserializer<SearchNovelsResult> {

    @Override
    public SearchNovelsResult deserialize
            (JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jobj = json.getAsJsonObject();

        final SearchNovelsResult data = new SearchNovelsResult();
        if (jobj.has("errmsg")) {
            data.errmsg = jobj.get("errmsg").getAsString();
        }
        // This must come before the err check, since that check may force unexpected to true.
        data.unexpected = jobj.get("unexpected").getAsBoolean();
        if (jobj.has("err")) {
            // Example: {"unexpected":false,"err":null} ends with unexpected true and err unset,
            // while {"unexpected":false,"err":true} sets err and keeps unexpected false.
            if (jobj.get("err").isJsonNull()) data.unexpected = true;
            else data.err = jobj.get("err").getAsBoolean();
        }
        if (jobj.has("verify") && !jobj.get("verify").isJsonNull()) {
            data.verify = jobj.get("verify").getAsBoolean();
        }
        if (jobj.has("nextpageurl")) {
            data.nextpageurl = jobj.get("nextpageurl").getAsString();
        }
        final Type typeNovel = new TypeToken<List<Novel>>() {
        }.getType();
        // An absent or null novels key yields null from the context, which the check below
        // replaces with an empty list.
        data.novels = context.deserialize(jobj.get("novels"), typeNovel);
        if (data.novels == null) {
            data.novels = new ArrayList<>(1);
        }
        return data;
    }
}
