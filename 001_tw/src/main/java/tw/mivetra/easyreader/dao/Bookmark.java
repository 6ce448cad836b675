package tw.mivetra.easyreader.dao;

import android.content.ContentValues;

/**
 * A bookmark as the provider's table rows and the backup/sync files carry it (the pre-Room form;
 * data.Bookmark is the Room entity); count is the number of bookmarks of a novel or chapter row.
 */
public class Bookmark {
    public long markId;
    public String desc;
    public String host;
    public String name;
    public String url;
    public int chapterIdx = -1;
    public String chaptername;
    public String chapterurl;
    public int scrolly;
    public int contentheight;
    public int contentlen;
    public int percent;
    public long addtime;
    public long timestamp;
    public String cloudId;

    public transient int count;

    /** Puts the row's columns (tbl_bookmarks) into cv. */
    public void toCv(ContentValues cv) {
        cv.put("markId", markId);
        cv.put("desc", desc);
        cv.put("bookmark_host", host);
        cv.put("bookmark_name", name);
        cv.put("url", url);
        cv.put("bookmark_chapteridx", chapterIdx);
        cv.put("chaptername", chaptername);
        cv.put("chapterurl", chapterurl);
        cv.put("scrolly", scrolly);
        cv.put("contentheight", contentheight);
        cv.put("contentlen", contentlen);
        cv.put("percent", percent);
        cv.put("bookmark_addtime", addtime);
        cv.put("timestamp", timestamp);
        cv.put("cloudId", cloudId);
    }
}
