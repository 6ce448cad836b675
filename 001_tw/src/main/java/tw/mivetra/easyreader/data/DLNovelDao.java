/*
 * Manages downloaded-novel rows. The concrete helpers check arguments, return early on null or
 * empty input, and loop over per-row abstract queries, summing their counts where a number comes
 * back. The two filtered listings read the dlnoveldata view, with ordering and filters built at
 * run time. Of the three ways to add a novel, addNovels is the only one that first checks for an
 * existing matching row; addNovel and addNovelNow insert directly.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class DLNovelDao {

    /**
     * A null or empty list does nothing; otherwise each novel goes through insertIfAbsent.
     */
    public void addNovels(final List<DLNovel> dlNovels) {
        if(dlNovels == null || dlNovels.isEmpty()) {
            return;
        }
        insertIfAbsent(dlNovels.toArray(new DLNovel[0]));
    }

    /**
     * Returns silently when name, url, host or dir is null. dir is stored as path and file as aid,
     * and pending is set to 0. A ts of 0 means the current time, so addNovel(..., 0) stamps the
     * row with the current time.
     */
    public void addNovel(String name, String url, String host, String dir, int max, int pos, String file, long ts) {
        if(name == null || url == null || host == null || dir == null) {
            return;
        }

        DLNovel novel = new DLNovel();
        novel.name = name;
        novel.url = url;
        novel.host = host;
        novel.path = dir;
        novel.aid = file;
        novel.totalCount = max;
        novel.downloadedCount = pos;
        novel.pending = 0;
        novel.timestamp = ts;

        if(ts == 0) {
            novel.timestamp = TimeUtils.getCurrentTimeMillis();
        }

        insertNovel(novel);
    }

    /**
     * Passes -1 for max and pos, the same value updateProgress treats as unknown.
     */
    public void addNovelNow(final String name, final String url, final String host, final String dir, final String file) {
        addNovel(name, url, host, dir, -1, -1, file, TimeUtils.getCurrentTimeMillis());
    }

    /**
     * Returns 0 without touching the database when either count is -1. Otherwise it returns the
     * number of rows updated.
     */
    public int updateProgress(final String url, final int max, final int pos, long ts) {
        if(max == -1 || pos == -1) {
            return 0;
        }

        return updateProgressRow(url, max, pos, ts);
    }

    public void removeIdList(final List<Integer> ids) {
        removeIds(ids);
    }

    /**
     * Both this and deleteIds return the summed per-id results and 0 for null or empty input. This
     * one goes through deleteIdCounted, the other through deleteById.
     */
    public int deleteIdsCounted(final List<Integer> ids) {
        if(ids == null || ids.isEmpty()) {
            return 0;
        }
        return deleteIdArrayCounted(ids.toArray(new Integer[0]));
    }

    public int deleteIds(final List<Integer> ids) {
        if(ids == null || ids.isEmpty()) {
            return 0;
        }
        return deleteIdArray(ids.toArray(new Integer[0]));
    }

    public int deleteIdVarargs(final Integer... ids) {
        if(ids == null || ids.length == 0) {
            return 0;
        }
        return deleteIdArray(ids);
    }

    public void deleteNameList(final List<String> names) {
        if(names == null || names.isEmpty()) {
            return;
        }
        deleteNameArray(names.toArray(new String[0]));
    }

    public void deleteNames(final String... names) {
        if(names == null || names.length == 0) {
            return;
        }
        deleteNameArray(names);
    }

    /**
     * sort 0 gives ASC and any other value DESC, applied to both keys. For example orderBy 0 and
     * sort 1 give "ORDER BY dlnovel_name COLLATE NOCASE DESC, dlnovel_timestamp DESC"; orderBy 1
     * puts the timestamp first. downloadedOnly takes precedence. With neither flag, rows having
     * either count above 0 are kept; with includeQueued alone there is no filter.
     */
    public LiveData observeSorted(final int orderBy, final int sort, final boolean downloadedOnly, final boolean includeQueued) {

        String ss = sort == 0 ? " ASC" : " DESC";
        String order = orderBy == 0 ?
                "dlnovel_name COLLATE NOCASE" + ss + ", dlnovel_timestamp" + ss :
                "dlnovel_timestamp" + ss + ", dlnovel_name COLLATE NOCASE" + ss;

        String con = "";
        if(downloadedOnly) {
            con = "dlnovel_dl_count > 0";
        } else if(!includeQueued) {
            con = "(dlnovel_dl_count > 0 OR dlnovel_tmp_count > 0)";
        }

        String sql = con.length() > 0 ?
                "SELECT * FROM dlnoveldata WHERE "  + con :
                "SELECT * FROM dlnoveldata";

        sql += " ORDER BY " + order;

        return observeQuery(new SimpleSQLiteQuery(sql));
    }

    /**
     * Same ordering and filters as observeSorted, plus a name search with q bound to its single
     * placeholder. With downloadedOnly the WHERE clause reads "(dlnovel_name LIKE '%' || ? || '%'
     * AND dlnovel_dl_count > 0)".
     */
    public LiveData observeSearch(final int orderBy, final int sort, final String q, final boolean downloadedOnly, final boolean includeQueued) {

        String ss = sort == 0 ? " ASC" : " DESC";
        String order = orderBy == 0 ?
                "dlnovel_name COLLATE NOCASE" + ss + ", dlnovel_timestamp" + ss :
                "dlnovel_timestamp" + ss + ", dlnovel_name COLLATE NOCASE" + ss;

        String con = "";
        if(downloadedOnly) {
            con = "dlnovel_dl_count > 0";
        } else if(!includeQueued) {
            con = "(dlnovel_dl_count > 0 OR dlnovel_tmp_count > 0)";
        }

        String sql = con.length() > 0 ?
                "SELECT * FROM dlnoveldata" +
                        " WHERE (dlnovel_name LIKE '%' || ? || '%' AND " + con :
                "SELECT * FROM dlnoveldata" +
                        " WHERE (dlnovel_name LIKE '%' || ? || '%'";


        // Closes the parenthesis that both branches above leave open.
        sql += ")";
        sql += " ORDER BY " + order;

        return observeFilteredQuery(new SimpleSQLiteQuery(sql, new String[] {q}));
    }


    /** Removes the rows of these novels, matched by their folder path. */
    public void removeAll(final List<? extends DLNovel> novels) {
        for(DLNovel n : novels) {
            deleteName(n.path);
        }
    }

    void removeIds(final List<Integer> ids) {
        for(Integer id : ids) {
            removeById(id);
        }
    }

    // @return delete count
    int deleteIdArray(final Integer... ids) {
        int delete = 0;
        for(Integer id : ids) {
            delete += deleteById(id);
        }
        return delete;
    }

    int deleteIdArrayCounted(final Integer... ids) {
        int count = 0;
        for(Integer id : ids) {
            count += deleteIdCounted(id);
        }
        return count;
    }

    void deleteNameArray(final String... names) {
        for(String n : names) {
            deleteName(n);
        }
    }


    /**
     * A novel is inserted only when countByKey finds no row with the same name, totalCount and
     * downloadedCount. The same name with different counts is inserted again. pending is set to 0
     * on the passed object before inserting.
     */
    void insertIfAbsent(final DLNovel... arr) {
        for(DLNovel dln : arr) {
            final int count = countByKey(dln.name, dln.totalCount, dln.downloadedCount);
            if(count <= 0) {
                dln.pending = 0;
                insertNovel(dln);
            }
        }
    }


    public abstract void deleteAll();

    public abstract List getAll();

    abstract long insertNovel(DLNovel novel);

    public abstract void updateTimestamp(int id, long ts);

    public abstract void updateTimestampByUrl(String url, long ts);

    abstract int deleteById(int id);

    abstract int deleteIdCounted(Integer id);

    abstract int deleteName(String name);

    public abstract void deleteByUrl(String url);

    public abstract void removeById(int id);

    public abstract void deleteAllByName(String name);

    public abstract void resetTmpCountByPath(String path);

    public abstract int countByName(String name);

    abstract int countByKey(String name, int site, int total);

    abstract int updateProgressRow(String url, int siteId, int total, long time);

    public abstract List getDownloadable();

    abstract LiveData observeQuery(SimpleSQLiteQuery query);

    abstract LiveData observeFilteredQuery(SimpleSQLiteQuery query);

    public abstract LiveData observeAll();

}
