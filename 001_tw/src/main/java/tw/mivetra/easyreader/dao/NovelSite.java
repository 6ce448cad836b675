package tw.mivetra.easyreader.dao;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * A site of the site list (sites_v2.json and the sites tables); query, isFaved and dynamic are the
 * list's state.
 */
public class NovelSite {
    public int _id;
    public String host;
    public String name;
    public String file;
    public String url;
    public boolean hidden;
    public boolean offline;
    public String cloudId;

    public transient String query;
    public transient boolean isFaved;
    public transient boolean dynamic;

    /** The row of the sites tables (host, name, file, url). */
    public ContentValues toCv() {
        ContentValues cv = new ContentValues();
        cv.put("host", host);
        cv.put("name", name);
        cv.put("file", file);
        cv.put("url", url);
        return cv;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NovelSite)) {
            return false;
        }
        NovelSite s = (NovelSite) obj;
        return TextUtils.equals(host, s.host) && TextUtils.equals(name, s.name)
                && TextUtils.equals(file, s.file) && TextUtils.equals(url, s.url) && offline == s.offline;
    }

    @Override
    public int hashCode() {
        return host == null ? 0 : host.hashCode();
    }
}
