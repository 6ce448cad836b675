package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Room entity for tbl_local_readlogs (reading position in a local txt/epub file), in the schema of
 * the provider's createLocalReadlogsTableWithFiles: one row per chapter file (key) of a file.
 */
@Entity(tableName = LocalReadLog.TABLE_NAME, indices = {@Index("file"), @Index("paged_idx")})
public class LocalReadLog {

    public static final String TABLE_NAME = "tbl_local_readlogs";

    public String folder;

    @NonNull
    public String file = "";

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "chapterfile")
    public String chapterFile = "";

    @ColumnInfo(name = "paged_idx", defaultValue = "-1")
    public int pagedIdx = -1;

    @ColumnInfo(name = "last_paged_name")
    public String lastPagedName;

    @ColumnInfo(name = "last_paged_idx", defaultValue = "0")
    public int lastPagedIdx;

    @ColumnInfo(defaultValue = "0")
    public int progress;

    @ColumnInfo(name = "scrolly", defaultValue = "0")
    public int scrollY;

    @ColumnInfo(name = "contentheight", defaultValue = "0")
    public int contentHeight;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;
}
