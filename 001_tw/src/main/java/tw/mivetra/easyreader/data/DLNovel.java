package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Room entity for tbl_dlnovels (a novel downloaded for offline reading), in the schema of the
 * provider's createDlnovelsTable plus the pending flag the DAO sets.
 */
@Entity(tableName = DLNovel.TABLE_NAME, indices = {@Index(value = {"dlnovel_path"}, unique = true)})
public class DLNovel {

    public static final String TABLE_NAME = "tbl_dlnovels";

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @NonNull
    @ColumnInfo(name = "dlnovel_path")
    public String path = "";

    @NonNull
    @ColumnInfo(name = "dlnovel_host")
    public String host = "";

    @NonNull
    @ColumnInfo(name = "dlnovel_name")
    public String name = "";

    @NonNull
    @ColumnInfo(name = "dlnovel_url")
    public String url = "";

    @ColumnInfo(name = "dlnovel_aid")
    public String aid;

    @ColumnInfo(name = "dlnovel_dl_count", defaultValue = "0")
    public int totalCount;

    @ColumnInfo(name = "dlnovel_tmp_count", defaultValue = "0")
    public int downloadedCount;

    @ColumnInfo(name = "dlnovel_timestamp", defaultValue = "0")
    public long timestamp;

    @ColumnInfo(defaultValue = "0")
    public int pending;

    /** Shown in the list when known; not stored. */
    @Ignore
    public String coverUrl;

    public String getName() {
        return name;
    }
}
