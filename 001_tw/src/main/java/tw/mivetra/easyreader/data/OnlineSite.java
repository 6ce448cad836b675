package tw.mivetra.easyreader.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Room entity for onlinesites: one entry of the site list (sites_v2.json) the app downloads.
 */
@Entity(tableName = "onlinesites", indices = {@Index(value = "host", unique = true)})
public class OnlineSite extends GenericSite {

    @Expose
    @ColumnInfo(name = "not_recommend", defaultValue = "0")
    public int notRecommend;

    @Expose
    @ColumnInfo(name = "pin_bottom", defaultValue = "0")
    public int pinBottom;

    @Expose
    @ColumnInfo(defaultValue = "0")
    public int offline;

    public boolean isOffline() {
        return offline != 0;
    }

    /**
     * Reads the site list, a JSON array of sites. Throws JsonSyntaxException on bad JSON.
     */
    public static List<OnlineSite> getList(String json) {
        return new Gson().fromJson(json, new TypeToken<List<OnlineSite>>() {}.getType());
    }
}
