/*
 * Delivers bookmark lists from the bookmarks content provider to observers. While active it
 * watches the bookmarks URI, and each change reruns a query on the observer's callback and posts
 * the result. With no search text, queryBookmarks picks among three shapes of list: one row per
 * novel, one row per chapter, or individual bookmarks. With search text set, searchBookmarks
 * filters one novel's bookmarks instead. onActive only registers the observer, so nothing is
 * posted until the provider reports a change; the static methods can also be called directly.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.dao.Bookmark;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class BookmarksLiveEvent extends SingleLiveEvent<List<Bookmark>> {

    /**
     * A null url makes refreshes list novels rather than bookmarks.
     */
    private String url;
    private String chapterUrl;
    private String query;

    private Context context;

    public BookmarksLiveEvent(Context context, String url, String chapterUrl) {
        this.context = context;
        this.url = url;
        this.chapterUrl = chapterUrl;
    }

    /**
     * A non-null query switches later refreshes to searchBookmarks within url, ignoring
     * chapterUrl; null switches back.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected void onActive() {
        // Descendant URIs are included, so changes reported on sub-paths of the bookmarks URI also
        // trigger a reload.
        context.getContentResolver().registerContentObserver(MyContract.Bookmarks.getContentUri(), true, observer);
    }

    @Override
    protected void onInactive() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Built with a null handler, so onChange is not run on the main thread; postValue is used
     * because of that.
     */
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            List<Bookmark> bookmarks;
            if ( query == null ) {
                bookmarks = queryBookmarks(context, url, chapterUrl);
            } else {
                bookmarks = searchBookmarks(context, url, query);
            }
            BookmarksLiveEvent.this.postValue(bookmarks);
        }
    };

    /**
     * Readers take these columns by position: index 0 is markId, 1 desc and 10 bookmark_host, so
     * reordering breaks both readers.
     */
    private interface BookmarksQuery {
        String[] columns = {
                "markId", "desc", "bookmark_chapteridx", "chaptername", "chapterurl",
                "scrolly", "contentheight", "contentlen", "percent", "bookmark_addtime",
                "bookmark_host"
        };
    }

    /**
     * Example: url null gives novel summaries; url "u" with chapterUrl null and expand off gives
     * one row per chapter; expand on gives every bookmark of "u"; a chapterUrl gives only that
     * chapter's bookmarks.
     */
    public static List<Bookmark> queryBookmarks(Context context, String url, String chapterUrl) {
        List<Bookmark> l;
        if ( url == null ) {
            l = queryNovelBookmarks(context);
        } else {
            if ( chapterUrl == null && !PrefsUtils.isExpandBookmarks(context) ) {
                l = queryChapterBookmarks(context, url);
            } else {
                l = queryBookmarksByUrl(context, url, chapterUrl);
            }
        }
        return l;
    }

    /**
     * Matches non-deleted bookmarks of url whose chapter name or description contains the query.
     * The escaped text is concatenated into the LIKE clause, while url is bound as an argument.
     */
    public static List<Bookmark> searchBookmarks(Context context, String url, String query) {
        int sortby = PrefsUtils.getBookmarkSort(context);
        int sortdir = PrefsUtils.getBookmarkSortOrder(context);
        List<Bookmark> l = new ArrayList<>();
        // Sort preference 0 orders by chapter index first and uses add time as the last tie-break;
        // any other value swaps the two. The direction preference (0 ascending, otherwise
        // descending) applies only to the first key.
        String col1 = sortby == 0 ? "bookmark_chapteridx" : "bookmark_addtime";
        String col2 = sortby == 0 ? "bookmark_addtime" : "bookmark_chapteridx";
        String sortdir2 = sortdir == 0 ? " ASC" : " DESC";
        String queryesc = DBUtils.escape(query);
        String selection = "chaptername LIKE '%" + queryesc + "%' OR desc LIKE '%" + queryesc + "%'";
        Cursor c = context.getContentResolver().query(MyContract.Bookmarks.getContentUri(),
                BookmarksQuery.columns, "bookmark_deleted=0 AND url=? AND (" + selection + ")",
                new String[]{url}, col1 + sortdir2 + ",chaptername COLLATE NOCASE ASC, " +
                "LENGTH(chapterurl) ASC, chapterurl ASC, percent ASC, " + col2 + " ASC");
        if ( c != null ) {
            c.getCount();
            try {
                while ( c.moveToNext() && !c.isClosed() ) {
                    Bookmark b = new Bookmark();
                    b.markId = c.getLong(0);
                    b.url = url;
                    b.host = c.getString(10);
                    if (b.host == null) {
                        b.host = Uri.parse(b.url).getHost();
                    }
                    b.chapterIdx = c.getInt(2);
                    b.chaptername = c.getString(3);
                    b.chapterurl = c.getString(4);
                    b.desc = c.getString(1);
                    b.scrolly = c.getInt(5);
                    b.contentheight = c.getInt(6);
                    b.contentlen = c.getInt(7);
                    b.percent = c.getInt(8);
                    b.addtime = c.getLong(9);
                    l.add(b);
                }
            } finally {
                DBUtils.close(c);
            }
        }
        return l;
    }

    private static List<Bookmark> queryBookmarksByUrl(Context context, String url, String chapterUrl) {
        // A null chapterUrl means every bookmark of the novel; otherwise both the selection and
        // its arguments gain a chapterurl filter.
        boolean all = chapterUrl == null;
        List<Bookmark> bookmarks = new ArrayList<>();
        int sortby = PrefsUtils.getBookmarkSort(context);
        int sortdir = PrefsUtils.getBookmarkSortOrder(context);
        String selection = "bookmark_deleted=0" +
                " AND url=?";
        if ( !all ) {
            selection += " AND chapterurl=?";
        }
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(url);
        if ( !all ) {
            selectionArgs.add(chapterUrl);
            // Within a single chapter the sort preference is overridden to add time first, though
            // the direction preference still applies.
            sortby = 1;
        }
        String col1 = sortby == 0 ? "bookmark_chapteridx" : "bookmark_addtime";
        String col2 = sortby == 0 ? "bookmark_addtime" : "bookmark_chapteridx";
        String sortdir2 = sortdir == 0 ? " ASC" : " DESC";
        // Unlike the search order, chapter names are compared by length before case-insensitive
        // text, so shorter names come first.
        String sortOrder = col1 + sortdir2 + ",LENGTH(chaptername) ASC, chaptername COLLATE NOCASE ASC, " +
                "LENGTH(chapterurl) ASC, chapterurl ASC, percent ASC, " + col2 + " ASC";
        Cursor c = context.getContentResolver().query(MyContract.Bookmarks.getContentUri(), BookmarksQuery.columns, selection,
                selectionArgs.toArray(new String[0]), sortOrder);
        if ( c != null ) {
            c.getCount();
            try {
                while ( c.moveToNext() && !c.isClosed() ) {
                    Bookmark b = new Bookmark();
                    b.markId = c.getLong(0);
                    b.url = url;
                    b.host = c.getString(10);
                    if (b.host == null) {
                        b.host = Uri.parse(b.url).getHost();
                    }
                    b.chapterIdx = c.getInt(2);
                    b.chaptername = c.getString(3);
                    b.chapterurl = c.getString(4);
                    b.desc = c.getString(1);
                    b.scrolly = c.getInt(5);
                    b.contentheight = c.getInt(6);
                    b.contentlen = c.getInt(7);
                    b.percent = c.getInt(8);
                    b.addtime = c.getLong(9);
                    bookmarks.add(b);
                }
            } finally {
                DBUtils.close(c);
            }
        }
        return bookmarks;
    }

    //小说集合查询返回
    private static List<Bookmark> queryNovelBookmarks(Context context) {
        List<Bookmark> l = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MyContract.Bookmarks.getNovelUri(), BookmarksNovelQuery.columns,
                "bookmark_deleted=0",
                null, "bookmark_host ASC, url COLLATE NOCASE ASC");
        if ( c != null ) {
            c.getCount();
            try {
                while ( c.moveToNext() && !c.isClosed() ) {
                    Bookmark b = new Bookmark();
                    b.host = c.getString(2);
                    b.name = c.getString(3);
                    b.url = c.getString(0);
                    b.host = b.host == null ? Uri.parse(b.url).getHost() : b.host;
                    b.count = c.getInt(1);
                    l.add(b);
                }
            } finally {
                DBUtils.close(c);
            }
        }
        return l;
    }

    //查询章节信息结果
    private static List<Bookmark> queryChapterBookmarks(Context context, String url) {
        List<Bookmark> l = new ArrayList<>();
        PrefsUtils.getBookmarkSort(context);
        int sortdir = PrefsUtils.getBookmarkSortOrder(context);
        PrefsUtils.isExpandBookmarks(context);
        String selection = "bookmark_deleted=0 " +
                "AND url=?";
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(url);
        // Chapter rows are ordered by chapter index, with only the direction taken from
        // preferences.
        String col = "bookmark_chapteridx";
        String sortdir2 = sortdir == 0 ? " ASC" : " DESC";
        String order = col + sortdir2 + ", chaptername COLLATE NOCASE ASC, " +
                "LENGTH(chapterurl) ASC, chapterurl ASC";
        // Each chapters row carries a chapter with its bookmark count; chapter names and urls
        // break ties on equal indexes.
        Cursor c = context.getContentResolver().query(MyContract.Bookmarks.getChaptersUri(), BookmarksChapterQuery.columns,
                selection,
                selectionArgs.toArray(new String[0]), order);
        if ( c != null ) {
            c.getCount();
            try {
                while ( c.moveToNext() && !c.isClosed() ) {
                    Bookmark b = new Bookmark();
                    b.url = url;
                    b.host = c.getString(4);
                    b.host = b.host == null ? Uri.parse(b.url).getHost() : b.host;
                    b.chapterIdx = c.getInt(0);
                    b.chaptername = c.getString(1);
                    b.chapterurl = c.getString(2);
                    b.count = c.getInt(3);
                    l.add(b);
                }
            } finally {
                DBUtils.close(c);
            }
        }
        return l;
    }

    /**
     * Column positions used by queryNovelBookmarks: 0 url, 1 count, 2 host, 3 name.
     */
    private interface BookmarksNovelQuery {
        String[] columns = {
                "url", "bookmark_count",
                "bookmark_host",
                "bookmark_name"
        };
    }

    /**
     * Column positions used by queryChapterBookmarks: 0 index, 1 name, 2 url, 3 count, 4 host.
     */
    private interface BookmarksChapterQuery {
        String[] columns = {
                "bookmark_chapteridx", "chaptername", "chapterurl",
                "bookmark_count", "bookmark_host"
        };
    }
}
