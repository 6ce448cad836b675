/*
 * Room data access for tbl_recents. Public helpers fill a RecentReading with the current time and
 * pass it to insertRows, or stamp timestamp updates by id, while the abstract queries are
 * generated. Because inserts replace on the unique url, reopening a url deletes its old row and
 * inserts a new one with a fresh _id and cached set back to 0. Observed reads return
 * RecentReadingData lists as LiveData, and the search reads the recentreadingdata view.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class RecentReadingDao {

    /**
     * Returns the rowid of the inserted row. cached is reset to 0 even if the url had been cached
     * before.
     */
    public long insertRecent(String host, String name, String url) {
        RecentReading recent = new RecentReading();
        recent.host = host;
        recent.name = name;
        recent.url = url;
        recent.cached = 0;
        recent.timestamp = TimeUtils.getCurrentTimeMillis();
        long[] ids = insertRows(recent);
        return ids[0];
    }

    public long[] insertRecents(List<RecentReading> recents) {
        if (recents != null && !recents.isEmpty()) {
            return insertRows(recents.toArray(new RecentReading[0]));
        }

        return new long[] { 0L };
    }

    /**
     * cached stays at its field default of 0. The "LOCAL" host makes isLocal true for this row.
     */
    public long insertLocal(String name, String url) {
        RecentReading recent = new RecentReading();
        recent.host = "LOCAL";
        recent.name = name;
        recent.url = url;
        recent.timestamp = TimeUtils.getCurrentTimeMillis();
        long[] ids = insertRows(recent);
        return ids[0];
    }

    /**
     * Returns the number of rows updated, which is 0 when no row has that id.
     */
    public int touchRecent(int recentId) {
        return updateRecentTimestamp(recentId, TimeUtils.getCurrentTimeMillis());
    }

    public int cacheRecent(int recentId) {
        return updateCached(recentId, TimeUtils.getCurrentTimeMillis());
    }

    /**
     * A null or empty list returns 0 without running a query. Otherwise the ids expand into the IN
     * list and the count of deleted rows is returned.
     */
    public int deleteRecents(List<Integer> recentIds) {
        if (recentIds != null && !recentIds.isEmpty()) {
            Integer[] args = recentIds.toArray(new Integer[0]);
            return deleteRows(args);
        }

        return 0;
    }

    /**
     * A null or whitespace-only host returns null rather than a LiveData, so callers must check
     * for it before observing.
     */
    public LiveData<List<RecentReadingData>> observeRecentsByHost(String host) {
        if (host != null && host.trim().length() != 0) {
            return queryByHost(host);
        }

        return null;
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long[] insertRows(RecentReading... recents);

    @Query("DELETE FROM " + RecentReading.TABLE_NAME + " WHERE _id IN (:ids)")
    abstract int deleteRows(Integer... ids);

    @Query("UPDATE " + RecentReading.TABLE_NAME + " SET cached=1,timestamp=:now WHERE _id=:recentId")
    abstract int updateCached(int recentId, long now);

    @Query("UPDATE " + RecentReading.TABLE_NAME + " SET timestamp=:now WHERE _id=:recentId")
    abstract int updateRecentTimestamp(int recentId, long now);

    @Transaction
    @Query("SELECT * FROM " + RecentReading.TABLE_NAME)
    public abstract LiveData<List<RecentReadingData>> observeRecents();

    @Transaction
    @Query("SELECT * FROM " + RecentReading.TABLE_NAME + " WHERE host=:host")
    abstract LiveData<List<RecentReadingData>> queryByHost(String host);

    @Query("SELECT * FROM " + RecentReading.TABLE_NAME + " WHERE host=:host AND url=:url LIMIT 1")
    public abstract RecentReading findRecent(String host, String url);

    @Query("SELECT * FROM " + RecentReading.TABLE_NAME)
    public abstract List<RecentReading> getAllRecents();

    @Query("DELETE FROM " + RecentReading.TABLE_NAME)
    public abstract void clearAll();

    @Query("DELETE FROM " + RecentReading.TABLE_NAME + " WHERE url=:url")
    public abstract void deleteByUrl(String url);

    /**
     * name is tested only when fav_alias is null, and fav_tag is matched as well; results come
     * newest first. With word "abc", a row named "xabcx" matches only if it has no alias.
     */
    @Query("SELECT * FROM recentreadingdata WHERE (name LIKE '%' || :word || '%' AND fav_alias IS NULL) OR (fav_alias IS NOT NULL AND fav_alias LIKE '%' || :word || '%') OR (fav_tag IS NOT NULL AND fav_tag LIKE '%' || :word || '%') ORDER BY timestamp DESC")
    public abstract LiveData<List<RecentReadingData>> observeSearch(String word);

}
