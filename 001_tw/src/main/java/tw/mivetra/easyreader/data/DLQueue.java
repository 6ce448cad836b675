package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Room entity for tbl_dlqueues: one chapter waiting to be downloaded. status: 0 queued,
 * 1 processing, 2 paused, -1 failed (memo holds the message).
 */
@Entity(tableName = DLQueue.TABLE_NAME, indices = {@Index(value = {"chapterurl"}, unique = true)})
public class DLQueue {

    public static final String TABLE_NAME = "tbl_dlqueues";

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @NonNull
    public String host = "";

    @NonNull
    @ColumnInfo(name = "novelname")
    public String novelName = "";

    @NonNull
    @ColumnInfo(name = "novelurl")
    public String novelUrl = "";

    @NonNull
    @ColumnInfo(name = "chaptername")
    public String chapterName = "";

    @NonNull
    @ColumnInfo(name = "chapterurl")
    public String chapterUrl = "";

    @ColumnInfo(defaultValue = "0")
    public int status;

    public String memo;

    /** Waiting in the queue (status 0). */
    public boolean isReady() {
        return status == 0;
    }
}
