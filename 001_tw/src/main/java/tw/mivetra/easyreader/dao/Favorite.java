package tw.mivetra.easyreader.dao;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * A favourite as the provider's favourites table rows and the backup/sync files carry it (the
 * pre-Room form; data.Favorite is the Room entity).
 */
public class Favorite {
    public int _id;
    public String host;
    public String name;
    public String alias;
    public String url;
    public String author;
    public String lastchaptername;
    public String lastchapterurl;
    public String tag;
    public String cat_id;
    public boolean updated;
    public boolean subscribed = true;
    public boolean completed;
    public int click_count;
    public long added_time;
    public long recent;
    public long timestamp;
    public String cloudId;

    public transient String noveldir;
    public transient boolean archived;

    /** The alias, or the name when there is none. */
    public String getAlias() {
        return TextUtils.isEmpty(alias) ? name : alias;
    }

    /** Puts the row's columns (tbl_favorites) into cv. */
    public void toCv(ContentValues cv) {
        cv.put("host", host);
        cv.put("name", name);
        cv.put("url", url);
        cv.put("lastchaptername", lastchaptername);
        cv.put("lastchapterurl", lastchapterurl);
        cv.put("tag", tag);
        cv.put("cat_id", cat_id);
        cv.put("updated", updated ? 1 : 0);
        cv.put("subscribed", subscribed ? 1 : 0);
        cv.put("completed", completed ? 1 : 0);
        cv.put("clickcount", click_count);
        cv.put("added_time", added_time);
        cv.put("timestamp", timestamp);
        cv.put("cloudId", cloudId);
    }
}
