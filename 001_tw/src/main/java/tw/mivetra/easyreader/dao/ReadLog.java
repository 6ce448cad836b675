package tw.mivetra.easyreader.dao;

import android.content.ContentValues;

/**
 * A chapter's reading position as the provider's table rows and the backup/sync files carry it
 * (the pre-Room form; data.ReadLog is the Room entity).
 */
public class ReadLog {
    public String url;
    public String chapterurl;
    public int scrolly;
    public int contentheight;
    public int contentlen;
    public long timestamp;
    public String cloudId;

    /** Puts the row's columns (tbl_readlogs) into cv. */
    public void toCv(ContentValues cv) {
        cv.put("url", url);
        cv.put("chapterurl", chapterurl);
        cv.put("scrolly", scrolly);
        cv.put("contentheight", contentheight);
        cv.put("contentlen", contentlen);
        cv.put("timestamp", timestamp);
        cv.put("cloudId", cloudId);
    }
}
