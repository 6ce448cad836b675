/*
 * A read-only Room view over tbl_dlnovels that adds, per novel url, the id, author and tag of the
 * matching non-deleted favourite and the id of the non-deleted note. GROUP BY dlnovel_url
 * collapses the joins to one row per url.
 */
package tw.mivetra.easyreader.data;

import androidx.room.DatabaseView;

@DatabaseView(
        value = "SELECT A.*, FAV._id AS fav_id, FAV.fav_author AS author, FAV.tag AS tag, NOTE.noteId AS noteId " +
                "FROM tbl_dlnovels AS A " +
                "LEFT OUTER JOIN tbl_favorites AS FAV ON FAV.url=A.dlnovel_url AND FAV.fav_deleted=0 " +
                "LEFT OUTER JOIN tbl_note AS NOTE ON NOTE.url=A.dlnovel_url AND NOTE.deleted=0 " +
                "GROUP BY A.dlnovel_url"

)
public class DLNovelData extends DLNovel {

    public long noteId;

    public int favId;

    public String author;

    public String tag;

    public DLNovelData() {

    }

    public boolean hasNote() {
        return noteId > 0;
    }

    /**
     * With no favourite joined the column is NULL, which reads as 0. isFav tests for any non-zero
     * id, while hasNote needs a positive one.
     */
    public boolean isFav() {
        return favId != 0;
    }


    public String getHost() {
        return host;
    }
}
