/*
 * Defines one row of tbl_readlogs: the scroll position, content height and content length saved
 * for a chapter URL, along with sync flags, a timestamp and a cloud id.
 */
package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for tbl_readlogs: the reading position in one web chapter (chapterurl is unique).
 */
@Entity(tableName = ReadLog.TABLE_NAME)
public class ReadLog {

    public static final String TABLE_NAME = "tbl_readlogs";

    @NonNull
    public String url = "";

    /**
     * Primary key, so there is at most one row per chapter URL; it is non-null and starts as an
     * empty string.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "chapterurl")
    public String chapterUrl = "";

    @ColumnInfo(defaultValue = "0")
    public int scrolly;

    @ColumnInfo(name = "contentheight", defaultValue = "0")
    public int contentHeight;

    @ColumnInfo(name = "contentlen", defaultValue = "0")
    public int contentLen;

    @ColumnInfo(name = "readlog_dirty", defaultValue = "0")
    public int dirty;

    @ColumnInfo(name = "readlog_deleted", defaultValue = "0")
    public int deleted;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;

    public String cloudId;
}
