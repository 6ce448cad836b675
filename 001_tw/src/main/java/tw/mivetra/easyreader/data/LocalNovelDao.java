/*
 * Reads and writes local novel rows through Room. Inserts ignore conflicts, and deletes go by id,
 * by path or by a folder together with the folders beneath it. Listings are built as SQL text at
 * run time over localnovellog and observed as LiveData through observeQuery. The public delete
 * helpers return early on null or empty input and then call the @Transaction methods, so each
 * batch runs as one transaction.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public abstract class LocalNovelDao {

    /**
     * IGNORE skips a row that repeats an existing folder and path pair, and that row's slot in the
     * returned id array is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long[] insertNovels(LocalNovel... data);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long[] insertNovelList(List<LocalNovel> data);

    @androidx.room.Query("DELETE FROM tbl_localnovels")
    public abstract void deleteAllNovels();

    @androidx.room.Query("DELETE FROM tbl_localnovels WHERE _id=?")
    abstract void deleteById(Integer id);

    @androidx.room.Query("DELETE FROM tbl_localnovels WHERE localnovel_path=?")
    public abstract void deleteByPath(String path);

    /**
     * The folder and the folders beneath it: folder "a/b" also deletes rows under "a/b/c", not
     * those under "a/bc". A '%' or '_' inside folder acts as a LIKE wildcard.
     */
    @androidx.room.Query("DELETE FROM tbl_localnovels WHERE localnovel_folder=:folder OR localnovel_folder LIKE :folder || '/%'")
    abstract void deleteByFolder(String folder);

    @androidx.room.Query("SELECT * FROM tbl_localnovels WHERE localnovel_path=?")
    public abstract LocalNovel getNovelByPath(String path);

    /**
     * A null or empty list returns early. Otherwise the list is copied to an array and passed to
     * deleteByIds.
     */
    public void deleteIdList(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return;
        Integer[] array = ids.toArray(new Integer[0]);
        deleteByIds(array);
    }

    public void deleteByIds(Integer... ids) {
        if (ids == null || ids.length == 0) return;
        deleteIdsInTransaction(ids);
    }

    @Transaction
    void deleteIdsInTransaction(Integer... ids) {
        for (Integer id : ids) {
            deleteById(id);
        }
    }

    /**
     * urls must not be null, because toArray runs before any null check. An empty list becomes an
     * empty array and is then dropped by deleteEntriesArray.
     */
    public void deleteEntries(boolean resetLastRead, List<String> urls) {
        String[] array = urls.toArray(new String[]{});
        deleteEntriesArray(resetLastRead, array);
    }

    public void deleteEntriesArray(boolean resetLastRead, String... folders) {
        if (folders == null || folders.length == 0) return;
        deleteEntriesFor(resetLastRead, folders);
    }

    /**
     * For each folder, removes every row in it or beneath it. When resetLastRead is set,
     * it also removes the row whose path equals that folder string.
     */
    @Transaction
    void deleteEntriesFor(boolean resetLastRead, String... folders) {
        // For example, folders {"a/b"} with resetLastRead deletes rows whose folder is "a/b" or
        // starts with "a/b/", and then the row whose path is "a/b", all in one transaction.
        for (String folder : folders) {
            deleteByFolder(folder);
            if (resetLastRead) {
                deleteByPath(folder);
            }
        }
    }

    /**
     * sort 0 means ascending and any other value means descending. sortby 2 orders by
     * localnovel_timestamp in that direction, with path ascending to break ties. Any other sortby
     * puts folders first (localnovel_dir DESC) and then paths in the chosen direction, ignoring
     * case. For example, sortby 1 with sort 1 gives ORDER BY localnovel_dir DESC, localnovel_path
     * COLLATE NOCASE DESC.
     */
    public LiveData<List<LocalNovelLog>> observeFolderNovels(String folder, int sortby, int sort) {
        String sort_dir = sort == 0 ? "ASC" : "DESC";
        // "x" marks the root folder
        if (folder == null) folder = "x";
        StringBuilder sb = new StringBuilder("SELECT * FROM localnovellog WHERE localnovel_folder=? ORDER BY ");
        String common_sort = "localnovel_dir DESC, localnovel_path COLLATE NOCASE " + sort_dir;
        if (sortby == 2) {
            sb.append("localnovel_timestamp ");
            sb.append(sort_dir);
            sb.append(", localnovel_path COLLATE NOCASE ASC");
        } else {
            sb.append(common_sort);
        }
        String q = sb.toString();
        // Only folder is bound here. The ORDER BY text is made only from the fixed strings chosen
        // above.
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q, new Object[]{folder});
        return observeQuery(query);
    }

    /**
     * Lists only files (localnovel_dir=0) whose name contains keyword. A null folder searches
     * every folder, because unlike observeFolderNovels there is no "x" substitution here. args
     * holds one or two values to match the placeholders in the chosen WHERE text. Because every
     * matching row has dir 0, the localnovel_dir DESC key has no effect on the order.
     */
    public LiveData<List<LocalNovelLog>> observeSearchNovels(String folder, int sortby, int sort, String keyword) {
        String sort_dir = sort == 0 ? "ASC" : "DESC";
        StringBuilder sb = new StringBuilder();
        Object[] args;
        if (folder == null) {
            args = new Object[]{keyword};
            sb.append("localnovel_dir=0 AND localnovel_name LIKE '%' || ? || '%'");
        } else {
            args = new Object[]{folder, keyword};
            sb.append("localnovel_folder=? AND localnovel_dir=0 AND localnovel_name LIKE '%' || ? || '%'");
        }
        StringBuilder sb2 = new StringBuilder("SELECT * FROM localnovellog WHERE ");
        sb2.append(sb.toString());
        sb2.append(" ORDER BY ");
        String common_sort = "localnovel_dir DESC, localnovel_path COLLATE NOCASE " + sort_dir;
        if (sortby == 2) {
            sb2.append("localnovel_timestamp ");
            sb2.append(sort_dir);
            sb2.append(", localnovel_path COLLATE NOCASE ASC");
        } else {
            sb2.append(common_sort);
        }
        String q = sb2.toString();
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q, args);
        return observeQuery(query);
    }

    /**
     * The LiveData this returns refreshes when Room reports a change to LocalNovelLog.
     */
    @RawQuery(observedEntities = {LocalNovelLog.class})
    abstract LiveData<List<LocalNovelLog>> observeQuery(SupportSQLiteQuery query);
}
