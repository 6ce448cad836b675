/*
 * One downloaded-novel record, with public fields that callers fill directly. toContentValues
 * writes every field except rowId into dlnovel_* columns, so the same values can go to an insert
 * or an update. Two records are equal when their path strings are equal.
 */
package tw.mivetra.easyreader.models;

import android.content.ContentValues;

public class DLNovel {

    public int rowId;

    public String path;

    public String host;

    public String name;

    public String url;

    public String aid;

    public int dlCount;

    public int tmpCount;

    public long timestamp;

    /**
     * rowId is left out, so the stored values never name a row id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("dlnovel_path", path);
        values.put("dlnovel_host", host);
        values.put("dlnovel_name", name);
        values.put("dlnovel_url", url);
        values.put("dlnovel_aid", aid);
        values.put("dlnovel_dl_count", dlCount);
        values.put("dlnovel_tmp_count", tmpCount);
        values.put("dlnovel_timestamp", timestamp);
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DLNovel) {
            // Only path is compared, so two records for the same path are equal even when their
            // counts or timestamps differ.
            return path.equals(((DLNovel) obj).path);
        }
        return false;
    }


}
