/*
 * Reads and writes the bookmarks in tbl_bookmarks. The concrete methods wrap the abstract queries
 * below. Most take a boolean that picks between flagging rows (deleted or dirty, stamped with the
 * current time from TimeUtils) and changing or removing them directly. getBookmarks,
 * observeChapterSummaries and getNovelBookmarks build their SQL at run time and run it through
 * SimpleSQLiteQuery. They bind keywords as arguments in the same order as the ? placeholders.
 * getNovelBookmarks also joins tbl_favorites and tbl_note, so its rows carry alias, tag, author
 * and note ids.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class BookmarkDao {

    public BookmarkDao() {
    }

    /**
     * Each bookmark goes to insert as given, one call per item, keeping its own dirty, deleted and
     * timestamp values.
     */
    public void mergeBookmarks(final List<Bookmark> bookmarks) {
        for(Bookmark bm : bookmarks) {
            insert(bm);
        }
    }

    /** With dirty (bookmarks synced) the novels' bookmarks are flagged deleted, else removed. */
    public void deleteBookmarksByNovelUrls(boolean dirty, final List<String> urls) {
        if (dirty) {
            markDeleted(urls, TimeUtils.getCurrentTimeMillis());
        } else {
            deleteByUrlList(urls);
        }
    }

    /** As deleteBookmarksByNovelUrls, by markId (the _Impl's markDirty flags them deleted). */
    public void deleteBookmarksByIds(boolean dirty, final List<Long> ids) {
        if (dirty) {
            markDirty(ids, TimeUtils.getCurrentTimeMillis());
        } else {
            deleteByIdList(ids);
        }
    }

    /**
     * The update matches on url, so it changes every bookmark of the novel, not just one. Passing
     * false writes 0 to bookmark_dirty, which also clears a dirty flag that was already set.
     */
    public void setPercentByNovelUrl(boolean dirty, final String url, final int percent) {
        updatePercentRow(url, percent, TimeUtils.getCurrentTimeMillis(), dirty ? 1 : 0);
    }

    @Query("UPDATE tbl_bookmarks SET percent=:percent, timestamp=:timestamp, bookmark_dirty=:dirty WHERE url=:url")
    abstract void updatePercentRow(String url, int percent, long timestamp, int dirty);

    /**
     * Runs one deleteById call per id. An empty list does nothing.
     */
    public void deleteBookmarks(final List<Long> ids) {
        for(long id : ids) {
            deleteById(id);
        }
    }

    public void deleteNovelBookmarks(final List<Bookmark> bm) {
        for(Bookmark b : bm) {
            deleteBookmark(b);
        }
    }

    /**
     * Changes the objects passed in. timestamp and addedTime both get the same current time, so a
     * bookmark's added time moves forward on every update, and dirty becomes 1 or 0 from the flag.
     */
    public void updateBookmarks(boolean dirty, final Bookmark... bm) {
        for(Bookmark b : bm) {
            b.dirty = dirty ? 1 : 0;
            b.timestamp = b.addedTime = TimeUtils.getCurrentTimeMillis();
            insert(b);
        }
    }

    /**
     * Same rewrite as updateBookmarks with dirty forced to 0. addedTime is reset here too.
     */
    public void markSynced(final List<Bookmark> local) {
        for(Bookmark bm : local) {
            bm.dirty = 0;
            bm.timestamp = bm.addedTime = TimeUtils.getCurrentTimeMillis();
            insert(bm);
        }
    }

    /**
     * True flags every row deleted at the current time. False calls clearAllDeleted.
     */
    public void markAllDeleted(boolean deleteAll) {
        if(deleteAll) {
            markAllDeletedAt(TimeUtils.getCurrentTimeMillis());
        } else {
            clearAllDeleted();
        }
    }

    /** With dirty (bookmarks synced) every bookmark is flagged deleted, else all are removed. */
    public void deleteAll(boolean dirty) {
        if (dirty) {
            markAllDirtyAt(TimeUtils.getCurrentTimeMillis());
        } else {
            deleteAll();
        }
    }

    /** Bookmarks of novels that are no favourite: flagged deleted with dirty, else removed. */
    public void deleteNonFavorites(boolean dirty) {
        // With dirty set, this runs markAllDeletedAt, the same call as markAllDeleted(true).
        // Without it, it runs deleteOrphans.
        if (dirty) {
            markAllDeletedAt(TimeUtils.getCurrentTimeMillis());
        } else {
            deleteOrphans();
        }
    }

    public void markAllDirty(boolean markDirty) {
        if(markDirty) {
            markAllDirtyAt(TimeUtils.getCurrentTimeMillis());
        } else {
            clearAllDirty();
        }
    }

    /**
     * bookmarkIDs is a raw List handed to markDirty, which takes List<Long>, so its elements must
     * be Long values. True runs markDirty, the same call deleteBookmarksByIds makes when dirty;
     * false runs unmarkDeletedList.
     */
    public void markListDeleted(boolean deleteAll, final List bookmarkIDs) {
        if(deleteAll) {
            markDirty(bookmarkIDs, TimeUtils.getCurrentTimeMillis());
        } else {
            unmarkDeletedList(bookmarkIDs);
        }
    }

    public void markListDirty(boolean setDirty, final List bookmarkIDs) {
        if(setDirty) {
            markDirty(bookmarkIDs, TimeUtils.getCurrentTimeMillis());
        } else {
            clearDirtyList(bookmarkIDs);
        }
    }

    /**
     * Matches on url, so every bookmark of the novel gets the new chapter index and the same
     * timestamp.
     */
    public void updateChapterIdx(boolean markAsUpdated, final String url, final int chapterIdx) {
        updateChapterIdxRow(url, chapterIdx, TimeUtils.getCurrentTimeMillis(), markAsUpdated ? 1 : 0);
    }

    /**
     * Unlike the url-based updates, this one targets a single bookmark by markId.
     */
    public void updateDesc(boolean markAsUpdated, final long markId, final String desc) {
        updateDescRow(markId, desc, TimeUtils.getCurrentTimeMillis(), markAsUpdated ? 1 : 0);
    }

    /**
     * Does nothing when either value is null, since chaptername and chapterurl are non-null
     * columns.
     */
    public void updateChapter(boolean markAsUpdated, final String url, final String chapterName, final String chapterUrl) {
        if(chapterName != null && chapterUrl != null) {
            updateChapterRow(url, chapterName, chapterUrl, TimeUtils.getCurrentTimeMillis(), markAsUpdated ? 1 : 0);
        }
    }

    /** Called by service.GetNovelNameService for bookmarks saved without a novel name. */
    public void updateHostAndName(boolean markAsUpdated, final String url, final String host, final String name) {
        updateHostAndNameRow(url, host, name, TimeUtils.getCurrentTimeMillis(), markAsUpdated ? 1 : 0);
    }

    /**
     * Returns the bookmarks of one chapter of one novel, leaving out rows flagged deleted.
     * Arguments are bound as url, chapterUrl, then keyword twice for the chaptername and desc
     * LIKEs, so the list must follow the placeholder order. A blank keyword adds no filter;
     * otherwise it is bound untrimmed, so " ab" matches only text containing " ab". LIKE wildcards
     * typed into keyword stay active. Rows sort by chapter name, then percent, then add time.
     */
    public List getBookmarks(final String url, final String chapterUrl, final String keyword) {
        final List<String> args = new ArrayList<>(4);
        args.add(url);
        args.add(chapterUrl);

        String con = "";
        if(keyword != null && keyword.trim().length() > 0) {
            args.add(keyword);
            args.add(keyword);
            con = "AND (chaptername LIKE '%' || ? || '%' OR desc LIKE '%' || ? || '%') ";
        }

        String sql = "SELECT * FROM tbl_bookmarks WHERE bookmark_deleted=0 AND url=? AND chapterurl=? "
                + con;

        sql += "ORDER BY chaptername ASC, percent ASC, bookmark_addtime ASC";

        return queryBookmarks(new SimpleSQLiteQuery(sql, args.toArray(new String[0])));
    }

    /**
     * Returns one row per chapterurl, with its bookmark count, for a novel. A null chapterUrl
     * lists all chapters. A non-null one is matched as a suffix: "12.html" matches ".../12.html"
     * and also ".../112.html". The list starts with capacity 3 and grows to hold all four
     * arguments when both filters apply.
     */
    public LiveData observeChapterSummaries(final String url, final String chapterUrl, final String keyword) {
        final List<String> args = new ArrayList<>(3);
        args.add(url);
        String con = "";

        if(chapterUrl != null) {
            args.add(chapterUrl);
            con += "AND chapterurl LIKE '%' || ? ";
        }

        if(keyword != null && keyword.trim().length() > 0) {
            args.add(keyword);
            args.add(keyword);
            con += "AND (chaptername LIKE '%' || ? || '%' OR desc LIKE '%' || ? || '%') ";
        }

        String sql = "SELECT bookmark_host, bookmark_chapteridx, chaptername, chapterurl, count(chapterurl) AS count FROM tbl_bookmarks "
                + "WHERE bookmark_deleted=0 AND url=? " + con
                + "GROUP BY chapterurl ORDER BY bookmark_chapteridx ASC, chaptername ASC";


        return queryChapterSummaries(new SimpleSQLiteQuery(sql, args.toArray(new String[0])));
    }

    /**
     * Returns one row per novel url among the bookmarks not flagged deleted, joined only to
     * non-deleted favourites and notes. The query text matches the bookmark name only for novels
     * without an alias, and the alias otherwise. A novel aliased "X" and named "Y" is found by "X"
     * but not by "Y". Rows sort by alias when present, else by name, in the chosen direction.
     */
    public LiveData getNovelBookmarks(final String query, final boolean asc) {
        List<String> args = new ArrayList<>();
        String filter = "";

        if(query != null && query.trim().length() > 0) {
            args.add(query);
            args.add(query);
            filter = " AND ((alias IS NULL AND BK.bookmark_name LIKE '%' || ? || '%') " +
                    "OR (alias LIKE '%' || ? || '%')) ";
        }

        String sql = "SELECT BK.bookmark_host, BK.bookmark_name, BK.url, FAV.fav_alias AS alias, " +
                "FAV._id AS favId, FAV.fav_author AS author, FAV.tag AS tag, NOTE.noteId AS noteId FROM " +
                Bookmark.TABLE_NAME + " AS BK " +
                "LEFT OUTER JOIN tbl_favorites AS FAV ON FAV.url=BK.url AND FAV.fav_deleted=0 " +
                "LEFT OUTER JOIN tbl_note AS NOTE ON NOTE.url=BK.url AND NOTE.deleted=0 " +
                "WHERE BK.bookmark_deleted=0 " + filter +
                "GROUP BY BK.url ORDER BY CASE WHEN alias IS NOT NULL THEN alias ELSE BK.bookmark_name END " +
                (asc ? "ASC" : "DESC");

        SimpleSQLiteQuery q;
        // With no filter there are no placeholders, so the query is built without an argument
        // array.
        if(args.isEmpty()) {
            q = new SimpleSQLiteQuery(sql);
        } else {
            q = new SimpleSQLiteQuery(sql, args.toArray(new String[0]));
        }
        return queryLiveNovels(q);
    }


    public abstract Cursor queryCursor(SupportSQLiteQuery query);

    public abstract int rawCount(SupportSQLiteQuery query);

    abstract List queryBookmarks(SupportSQLiteQuery query);

    abstract LiveData queryChapterSummaries(SupportSQLiteQuery query);

    abstract LiveData queryLiveNovels(SupportSQLiteQuery query);

    public abstract void deleteById(long markId);

    public abstract Bookmark getById(long id);

    public abstract List getAll();

    public abstract List getDeleted();

    abstract void markDeleted(List<String> urls, long timestamp);

    abstract void markAllDeletedAt(long timestamp);

    abstract void unmarkDeletedList(List ids);

    public abstract void clearAllDeleted();

    abstract void markDirty(List<Long> ids, long timestamp);

    abstract void markAllDirtyAt(long timestamp);

    abstract void clearDirtyList(List ids);

    abstract void clearAllDirty();


    public abstract void deleteBookmark(Bookmark b);

    public abstract void deleteAll();

    public abstract void purgeById(long markId);

    public abstract void purgeAll();

    public abstract long insert(Bookmark bm);

    public abstract List getDirty();

    public abstract int countAll();

    /** Live count of the bookmarks not deleted. */
    public abstract LiveData<Integer> observeCount();

    public abstract List getAllEnabled();

    abstract void updateChapterIdxRow(String url, int chapterIdx, long timestamp, int dirty);

    abstract void updateDescRow(long id, String desc, long timestamp, int dirty);

    public abstract LiveData observeByUrl(String url, String chapterUrl);

    public abstract LiveData observeAll();

    abstract void updateChapterRow(String url, String chapterName, String chapterUrl,  long timestamp, int dirty);

    abstract void updateHostAndNameRow(String url, String host, String name, long now, int dirty);

    public abstract void deleteOrphans();

    abstract void deleteByIdList(List<Long> ids);

    abstract void deleteByUrlList(List<String> urls);

    public abstract void clearDirtyById(long markId);

    public abstract int countDirty();

    public abstract void update(Bookmark b);

    public abstract List<Bookmark> getMissingInfo();

    public abstract LiveData<List<Long>> observeDirtyIds();


}
