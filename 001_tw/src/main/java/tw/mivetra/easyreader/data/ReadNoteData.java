/*
 * Read-only row shape of the readnotedata view, which left-joins each note to a non-deleted
 * favorite with the same url to pick up alias, favorite id, author and tag. A note with no such
 * favorite gets nulls in those columns, and GROUP BY url yields one row per url.
 */
package tw.mivetra.easyreader.data;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.DatabaseView;

@DatabaseView("SELECT NOTE.noteId, NOTE.host, NOTE.name, NOTE.url, NOTE.timestamp, NOTE.deleted, FAV.fav_alias AS alias, FAV._id AS favId, FAV.fav_author AS author, FAV.tag AS tag FROM tbl_note AS NOTE LEFT OUTER JOIN tbl_favorites AS FAV ON FAV.url=NOTE.url AND FAV.fav_deleted=0 GROUP BY NOTE.url")
@Keep
public class ReadNoteData {

    @NonNull
    public String url;

    public String author;

    public String tag;

    @ColumnInfo(name = "noteId")
    public long noteId;

    @ColumnInfo(name = "host")
    public String host;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "timestamp")
    public long timestamp;

    @ColumnInfo(name = "deleted")
    public int deleted;

    public String alias;

    public int favId;

    public boolean isDeleted() {
        return deleted > 0;
    }

    /**
     * An alias that is blank after trimming falls back to name; for example, alias "  " returns
     * name.
     */
    public String getDisplayName() {
        if (alias != null && alias.trim().length() != 0) {
            return alias;
        } else {
            return name;
        }
    }

    /**
     * Equality looks at noteId alone, so rows with different alias or timestamp still compare
     * equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ReadNoteData)) {
            return false;
        }

        ReadNoteData data = (ReadNoteData) obj;
        return noteId == data.noteId;
    }

}
