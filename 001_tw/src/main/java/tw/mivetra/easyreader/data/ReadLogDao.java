/*
 * Declares the read-log queries and builds batch and derived operations on top of them. Public
 * helpers such as saveLog, upsertLog, markAllClean and the two deleteByUrls overloads turn flags
 * into 1 or 0, stamp the current time from TimeUtils, and loop over lists making one query call
 * per item. recordOrRemove writes or removes a page visit together with path keys derived from its
 * URL. syncLogs and clearAll choose between update and delete queries from a flag.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class ReadLogDao {
    public abstract int rawCount(SupportSQLiteQuery query);

    public abstract int count2();

    abstract void deleteSynced();

    public abstract void deleteAllRecords();

    public abstract void deleteAll();

    public abstract void deleteAllDeleted();

    public abstract LiveData getAll();

    public abstract LiveData getByHost(String host);

    /** Live count of the read logs (not deleted) whose chapter url ends with this path. */
    public abstract LiveData<Integer> countByPath(String path);

    /** Live count of the read logs not deleted. */
    public abstract LiveData<Integer> observeCount();

    /** Removes every read log but those of the chapters the favourites were last read at. */
    public abstract void deleteAllButFavoritesLast();

    public abstract void deleteByHost(String host);

    public abstract void clearDirty();

    abstract void deleteUrl(String url);

    abstract void deleteDeleted();

    public abstract String findChapterUrl(String url);

    abstract int countByUrl(String url);

    public abstract long[] insertAll(ReadLog... logs);

    abstract void insertPage(String host, String url, long timestamp);

    abstract int upsert(String url, String chapterUrl, int scrolly, int height, int contentLen, int dirty, long timestamp);

    /**
     * Maps dirty to 1 or 0 and stamps the current time before delegating to upsert; the int that
     * upsert returns is dropped.
     */
    public void upsertLog(boolean dirty, String url, String chapterUrl, int scrolly, int height, int contentLen) {
        upsert(url, chapterUrl, scrolly, height, contentLen, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    abstract void insertPath(String host, String path, String weakpage, long timestamp);

    abstract void deletePath(String host, String path, String weakpage);

    abstract void deleteVisit(String host, String url);

    public abstract void update(ReadLog log);

    public abstract List getDirty();

    public abstract List getDeleted();

    public abstract List getLogs();

    public abstract Cursor rawQuery(SupportSQLiteQuery query);

    abstract void updateTimestamp(String url, long timestamp);

    public abstract void resetDirty();

    public abstract void deleteByUrl(String url);

    public abstract void deleteLog(String url);

    public abstract void markDeleted(String url);

    public abstract void purge();

    public abstract void deleteByFile(String url);

    public abstract void deleteByChapter(String chapterUrl);

    public abstract List<ReadLog> getFavoriteLogs();


    /**
     * For each URL, records the page visit and then the derived path keys, both stamped with one
     * clock reading taken per URL.
     */
    void addReadLogs(String host, String... urls) {

        for (String url : urls) {

            long timestamp = TimeUtils.getCurrentTimeMillis();

            insertPage(host, url, timestamp);

            // build the path key and its "weakpage" variant
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            boolean haveParam = !TextUtils.isEmpty(uri.getQuery());
            if (haveParam) {
                path += "?" + uri.getQuery();
            }
            // Example: path "/book/12.html" with no query gives weakpage "/book/12.html?weakpage="
            // and path "/book/12"; path "/read.php" with query "id=5" gives "/read.php?id=5" and
            // weakpage "/read.php?id=5&weakpage=", keeping that path whole.
            String weakpage = path + (haveParam ? "&weakpage=" : "?weakpage=");
            if (!haveParam) {
                // Only query-free paths are cut, and at the first dot anywhere, so "/a.b/c.html"
                // becomes "/a"; pos > 0 leaves a path that starts with a dot untouched.
                int pos = path.indexOf(".");
                if (pos > 0) {
                    path = path.substring(0, pos);
                }
            }
            insertPath(host, path, weakpage, timestamp);
        }
    }


    /**
     * Undoes addReadLogs, deriving path and weakpage by the same steps so that deletePath gets the
     * keys insertPath stored for that URL.
     */
    void removeLogs(String host, String... urls) {

        for (String url : urls) {
            deleteVisit(host, url);

            // build the path key and its "weakpage" variant
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            boolean haveParam = !TextUtils.isEmpty(uri.getQuery());
            if (haveParam) {
                path += "?" + uri.getQuery();
            }
            String weakpage = path + (haveParam ? "&weakpage=" : "?weakpage=");
            if (!haveParam) {
                int pos = path.indexOf(".");
                if (pos > 0) {
                    path = path.substring(0, pos);
                }
            }
            deletePath(host, path, weakpage);
        }
    }

    /**
     * Calls insertAll once per log rather than passing the whole list in one call.
     */
    public void insertLogs(List<ReadLog> logs) {
        for (ReadLog log : logs) {
            insertAll(log);
        }
    }

    void deleteUrls(List<String> urls) {
        for (String url : urls) {
            deleteUrl(url);
        }
    }

    /** With dirty (read logs synced) the novels' logs are flagged deleted, else removed. */
    public void deleteByUrls(boolean dirty, List<String> urls) {
        for (String url : urls) {
            if (dirty) {
                markDeleted(url);
            } else {
                deleteUrl(url);
            }
        }
    }

    /**
     * This overload has no flag and removes through deleteLog.
     */
    public void deleteByUrls(List<String> urls) {
        for (String url : urls) {
            deleteLog(url);
        }
    }

    /**
     * Reads the clock once per URL, so URLs later in the list can get a later timestamp.
     */
    void updateTimestamps(List<String> urls) {
        for (String url : urls) {
            long timestamp = TimeUtils.getCurrentTimeMillis();
            updateTimestamp(url, timestamp);
        }
    }

    public void updateLogs(List<ReadLog> logs) {
        for (ReadLog log : logs) {
            update(log);
        }
    }

    /**
     * Builds a fresh ReadLog from the arguments, stamps it with the current time and inserts it
     * through insertAll.
     */
    public void saveLog(boolean dirty, String url, String chapterUrl, int scrolly, int height, int contentLen) {
        ReadLog log = new ReadLog();
        log.url = url;
        log.chapterUrl = chapterUrl;
        log.scrolly = scrolly;
        log.contentHeight = height;
        log.contentLen = contentLen;
        log.dirty = dirty ? 1 : 0;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertAll(log);
    }

    /**
     * Edits the passed logs in place, clearing dirty and restamping each, then writes them in a
     * single insertAll call; an empty list passes an empty array.
     */
    public void markAllClean(List<ReadLog> logs) {

        for (ReadLog log : logs) {
            log.dirty = 0;
            log.timestamp = TimeUtils.getCurrentTimeMillis();
        }
        ReadLog[] array = logs.toArray(new ReadLog[] {});
        insertAll(array);

    }

    public void clearAll(boolean synced) {

        // With read logs synced, the logs of favourites are flagged deleted (so the deletion
        // syncs) and the others removed; otherwise every log is removed.
        if (synced) {
            deleteAll();
            deleteDeleted();
        } else {
            deleteSynced();
        }
    }

    public void recordOrRemove(boolean add, String host, String... urls) {

        // A null or empty array returns without making any query.
        if (urls == null || urls.length == 0) {
            return;
        }

        if (add) {
            addReadLogs(host, urls);
        } else {
            removeLogs(host, urls);
        }
    }

    /**
     * Adds countByUrl over the URLs; for example, counts 1, 0 and 1 give 2.
     */
    int sumCounts(List<String> urls) {
        int nums = 0;
        for (String url : urls) {
            nums += countByUrl(url);
        }
        return nums;
    }

    public void syncLogs(boolean update, List<String> urls) {

        // Returns unchanged when the summed count equals the list size, e.g. three URLs whose
        // counts add up to 3, and always for an empty list, where both are 0.
        if (sumCounts(urls) == urls.size()) {
            return;
        }
        if (update) {
            updateTimestamps(urls);
        } else {
            deleteUrls(urls);
        }
    }

    public abstract ReadLog findLog(String url, String chapterUrl);

    public abstract ReadLog findByKey(String host, String url, String file, String chapterUrl);

    public abstract ReadLog findLatest(String host, String url, String file, String chapterUrl);
}
