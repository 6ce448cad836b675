package tw.mivetra.easyreader.dao;

import android.content.ContentValues;

import com.google.gson.Gson;

/**
 * A favourites category as the provider's table rows and the sync files carry it (the pre-Room
 * form; data.FavCat is the Room entity).
 */
public class FavCat {
    public String cat_id;
    public String name;
    public long timestamp;
    public String cloudId;

    public transient boolean hasupdate;

    public String toJson() {
        return new Gson().toJson(this);
    }

    /** Puts the row's columns (tbl_fav_cats) into cv. */
    public void toCv(ContentValues cv) {
        cv.put("cat_id", cat_id);
        cv.put("name", name);
        cv.put("timestamp", timestamp);
        cv.put("cloudId", cloudId);
    }
}
