/*
 * A locally stored novel or folder whose fields are filled directly by callers. toContentValues
 * writes only the folder, path, name, directory flag and timestamp into localnovel_* columns.
 * Equality depends on path alone.
 */
package tw.mivetra.easyreader.models;

import android.content.ContentValues;

public class LocalNovel {

    public int rowId;

    public String folder;

    public String path;

    public String name;

    public boolean isDir;

    public long timestamp;

    /**
     * transient, so Java serialization skips it; toContentValues does not write it either.
     */
    public transient long lastOpenTime;

    /**
     * chapterCount, readCount and coverPath are also left out of toContentValues.
     */
    public int chapterCount;
    public int readCount;
    public String coverPath;

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("localnovel_folder", folder);
        values.put("localnovel_path", path);
        values.put("localnovel_name", name);
        // The boolean is stored as an integer: 1 for a directory, 0 otherwise.
        values.put("localnovel_dir", isDir ? 1 : 0);
        values.put("localnovel_timestamp", timestamp);
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocalNovel) {
            return path.equals(((LocalNovel) obj).path);
        }
        return false;
    }

}
