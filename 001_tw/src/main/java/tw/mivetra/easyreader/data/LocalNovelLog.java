/*
 * Room view that pairs each local novel row with its whole-file read log (paged_idx -1) and with
 * the page log that row names through last_paged_idx.
 */
package tw.mivetra.easyreader.data;

import androidx.room.ColumnInfo;
import androidx.room.DatabaseView;

@DatabaseView("SELECT A.*, B.last_paged_name AS last_chaptername, B.progress AS progress, C.progress AS paged_progress" +
        " FROM tbl_localnovels AS A" +
        " LEFT OUTER JOIN tbl_local_readlogs B ON A.localnovel_path=B.file AND B.paged_idx=-1" +
        " LEFT OUTER JOIN tbl_local_readlogs C ON A.localnovel_path=C.file AND B.last_paged_idx=C.paged_idx AND C.paged_idx<>-1")
public class LocalNovelLog extends LocalNovel {
    @ColumnInfo(name = "last_chaptername")
    public String lastChaptername;
    /**
     * Filled from the whole-file row B; pagedProgress below comes from the page row C.
     */
    public int progress;
    @ColumnInfo(name = "paged_progress")
    public int pagedProgress;
}
