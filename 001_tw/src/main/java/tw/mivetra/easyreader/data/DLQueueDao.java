/*
 * Manages the download queue in tbl_dlqueues, one row per chapter, each with a status code and
 * message. insertAll avoids queuing a chapter twice by requeuing its existing row. The novel-level
 * helpers and the single-item helpers map to status updates or deletes. observeGroups and
 * observeByNovelUrl return the same row shape, with is_group telling a novel summary row from a
 * chapter row.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.List;

@Dao
public abstract class DLQueueDao {

    public DLQueueDao() {
    }

    /**
     * The returned ids follow the list's order. Null or empty input gives a one-element array
     * holding -1, not an empty array. When a row with the same chapter url exists, its id is
     * returned and it is reset to queued with an empty message, and q is not written. So [new A, B
     * existing as 7] gives [A's new id, 7].
     */
    public long[] insertAll(final List<DLQueue> list) {
        if(list == null || list.isEmpty()) {
            return new long[] { -1 };
        }

        long[] ids = new long[list.size()];
        for(int i = 0; i < list.size(); i++) {
            DLQueue q = list.get(i);
            DLQueue old = getFirstByUrl(q.chapterUrl);
            if(old == null) {
                ids[i] = insert(q);
            } else {
                ids[i] = old.id;
                updateStatus(old.id, 0, "");
            }
        }

        return ids;
    }

    /**
     * Queue actions for one novel, or for all when the url is null, returning the rows changed:
     * countForNovel retries failed items, countPendingForNovel pauses queued ones,
     * countPausedForNovel resumes paused ones and countFailedForNovel removes all but running ones.
     */
    public int countForNovel(final String novelUrl) {
        if(novelUrl == null) {
            return retryAll();
        }
        else {
            return retryByUrl(novelUrl);
        }
    }

    public int countPendingForNovel(final String novelUrl) {
        if(novelUrl == null) {
            return pauseAll();
        }
        else {
            return pauseByUrl(novelUrl);
        }
    }

    public int countPausedForNovel(final String novelUrl) {
        if(novelUrl == null) {
            return resumeAll();
        }
        else {
            return resumeByUrl(novelUrl);
        }
    }

    public int countFailedForNovel(final String novelUrl) {
        if(novelUrl == null) {
            return clearAll();
        }
        else {
            return deleteByUrl(novelUrl);
        }
    }

    /**
     * Delegates to deleteQueueIds: null or no ids return 0 without a query.
     */
    public int deleteQueues(final Integer... ids) {
        return deleteQueueIds(ids);
    }

    public int deleteQueueIds(final Integer... ids) {
        if(ids == null || ids.length == 0) {
            return 0;
        }
        return deleteQueueIdArray(ids);
    }

    /**
     * Status codes used in this DAO are -1 failed, 0 queued, 1 processing, 2 paused and 3 done.
     * These setters return the number of rows updated.
     */
    public int markFailed(final int queueId, final String message) {
        return updateStatus(queueId, -1, message);
    }

    public int countQueued(final int queueId) {
        return updateStatus(queueId, 0, "");
    }

    public int countPaused(final int queueId) {
        return updateStatus(queueId, 2, "");
    }

    public int countProcessing(final int queueId) {
        return updateStatus(queueId, 1, "");
    }

    /** Marks the item downloaded (status 3). */
    public int markDone(final int queueId) {
        return updateStatus(queueId, 3, "");
    }

    /**
     * Counts the rows of this novel url that have status -1.
     */
    public int countFailed(final String url) {
        return countByStatusAndUrl(-1, url);
    }


    /**
     * Returns one row per novelurl, flagged is_group 1. processing_cnt counts queued and running
     * rows together (status 0 or 1). Each CASE yields null for the other statuses, and COUNT skips
     * nulls.
     */
    public LiveData observeGroups() {
        String sql = "SELECT host, novelname, novelurl, 1 AS is_group, " +
                "COUNT(CASE status WHEN 0 THEN 1 " +
                "WHEN 1 THEN 1 ELSE null END) AS processing_cnt, " +
                "COUNT(CASE status WHEN 2 THEN 1 ELSE null END) AS paused_cnt, " +
                "COUNT(CASE status WHEN -1 THEN 1 ELSE null END) AS failed_cnt " +
                "FROM tbl_dlqueues GROUP BY novelurl ORDER BY _id ASC";
        return observeQuery(new SimpleSQLiteQuery(sql));
    }

    /**
     * Returns a novel's chapter rows in insertion order, flagged is_group 0 so they share the list
     * with the group rows.
     */
    public LiveData observeByNovelUrl(final String novelUrl) {
        String sql = "SELECT *, 0 AS is_group FROM tbl_dlqueues WHERE novelurl=? ORDER BY _id ASC";
        return observeQuery(new SimpleSQLiteQuery(sql, new Object[] {novelUrl}));
    }

    /**
     * An aggregate with no GROUP BY yields one row even for an empty table, with both counts 0, so
     * the null branch is reached only when queryList returns nothing.
     */
    public DLQueueData getSummary() {
        String sql = "SELECT COUNT(CASE status WHEN 2 THEN 1 ELSE null END) AS paused_cnt, " +
                "COUNT(CASE status WHEN -1 THEN 1 ELSE null END) AS failed_cnt FROM " +
                "tbl_dlqueues LIMIT 1";

        List<DLQueueData> list = queryList(new SimpleSQLiteQuery(sql));
        return list.isEmpty() ? null : list.get(0);
    }

    abstract LiveData observeQuery(SimpleSQLiteQuery query);

    abstract List queryList(SimpleSQLiteQuery query);

    public abstract long insert(DLQueue queue);

    /**
     * Every status setter above goes through this method. It returns the number of rows changed,
     * which is 0 when the id has no row.
     */
    abstract int updateStatus(int id, int status, String message);

    public abstract DLQueue getFirst();


    abstract int deleteQueueIdArray(Integer... ids);


    public abstract List getAll();

    public abstract int retryAll();

    public abstract int retryByUrl(String url);

    abstract int countByStatusAndUrl(int status, String url);

    /** Sets status and memo on every row (for example -1 and the error when no network). */
    public abstract int setAllStatus(int status, String memo);

    public abstract int resumeAll();

    public abstract int clearAll();

    public abstract int pauseAll();

    public abstract int resetRunning();

    public abstract int pauseByUrl(String url);

    public abstract int deleteByUrl(String url);

    public abstract int resumeByUrl(String url);

    /** Removes the novel's downloaded items (status 3). */
    public abstract int deleteDoneByUrl(String url);

    public abstract int getQueueCount();

    public abstract void deleteAll();

    abstract DLQueue getFirstByUrl(String url);

}
