/*
 * Maps one row of tbl_localnovels, a file or folder entry found by its folder and path. The unique
 * index on that pair makes an insert that repeats both values clash with the existing row. Folder
 * "x" marks the root and dir 1 marks a folder. lastModified lives only in memory, since @Ignore
 * keeps it out of the table. Equality compares path alone.
 */
package tw.mivetra.easyreader.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "tbl_localnovels",
        indices = {@Index(value = {
                "localnovel_folder",
                "localnovel_path",
        }, unique = true)})
public class LocalNovel {

    @ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    public int rowId;

    @ColumnInfo(name = "localnovel_folder")
    public String folder;

    @ColumnInfo(name = "localnovel_path")
    public String path;

    @ColumnInfo(name = "localnovel_name")
    public String name;

    /**
     * 1 : folder
     * 0 : file
     */
    @ColumnInfo(name = "localnovel_dir")
    public int dir;

    @ColumnInfo(name = "localnovel_timestamp")
    public long timestamp;

    @Ignore
    public long lastModified;

    public boolean isRootFolder() {
        // The comparison ignores case, so "X" also counts as the root. A null folder returns
        // false, not an exception.
        return "x".equalsIgnoreCase(folder);
    }

    public boolean isDir() {
        return dir == 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocalNovel
                && this.path.equals(((LocalNovel) obj).path);
    }
}
