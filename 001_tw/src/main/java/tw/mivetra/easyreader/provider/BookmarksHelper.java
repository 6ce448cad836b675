/*
 * Writes bookmark rows through the app's content provider, under MyContract.Bookmarks URIs, and
 * returns early whenever context is null. Deletions depend on sync. When canSync() and
 * PrefsUtils.isSyncEnabled are both true, matching rows are only updated with bookmark_dirty=1 and
 * bookmark_deleted=1, so a later sync can carry the deletion; otherwise the rows are deleted. When
 * a call passes several keys, one operation per key goes into a single applyBatch. A single key
 * uses a direct update or delete, and batch exceptions are dropped. Local inserts and updates
 * store getDirtyFlag(12) in bookmark_dirty. insertBookmarks also takes rows from the server, which
 * go to the sync URI with a dirty value of 0.
 */
package tw.mivetra.easyreader.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

import tw.mivetra.easyreader.util.DBSyncHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;

public final class BookmarksHelper extends DBSyncHelper {

    public BookmarksHelper(final Context context) {
        super(context);
    }

    /**
     * Builds one complete row and inserts it through the content URI; markId is supplied by the
     * caller, not generated here.
     */
    public void insertBookmark(long markId, String host, String name, String url, int chapterIdx,
                               String chapterName, String chapterUrl, String desc, int scrollY,
                               int contentVisibleHeight, int contentTextLen, int percent) {

        if (context == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("markId", markId);
        values.put("bookmark_host", host);
        values.put("bookmark_name", name);
        values.put("url", url);
        values.put("bookmark_chapteridx", chapterIdx);
        values.put("chaptername", chapterName);
        values.put("chapterurl", chapterUrl);
        values.put("desc", desc);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentVisibleHeight);
        values.put("contentlen", contentTextLen);
        values.put("percent", percent);
        // getDirtyFlag comes from DBSyncHelper, and its result is stored unchanged.
        values.put("bookmark_dirty", getDirtyFlag(12));
        // TimeUtils.now() is called separately for the add time and the timestamp, so the two
        // values can differ slightly.
        values.put("bookmark_addtime", TimeUtils.now());
        values.put("timestamp", TimeUtils.now());

        context.getContentResolver().insert(MyContract.Bookmarks.getContentUri(), values);
    }

    /**
     * Deletes the bookmarks of the given chapters.
     *
     * @param chapterUrls the chapter url
     */
    public void deleteByChapterUrl(String... chapterUrls) {
        if (context == null) {
            return;
        }

        // A call with no urls returns before any provider work is done.
        if (chapterUrls.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = MyContract.Bookmarks.getContentUri();
        // Soft delete runs only when both the helper and the user's preference allow sync; if
        // either one is false, the rows are removed for good.
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            // with sync, rows are only flagged as deleted
            ContentValues values;
            values = new ContentValues();
            values.put("bookmark_dirty", 1);
            values.put("bookmark_deleted", 1);

            // A single url skips the batch and goes through resolver.update directly.
            if (chapterUrls.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(chapterUrls.length + 1);

                for (String chapterUrl : chapterUrls) {
                    b = ContentProviderOperation.newUpdate(uri);
                    b.withValues(values);
                    // Each operation matches every row with that chapter url, so one url can flag
                    // several bookmarks.
                    b.withSelection("chapterurl=?", new String[]{chapterUrl});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        // RemoteException and OperationApplicationException are caught and
                        // dropped, so the caller gets no sign that the batch failed.
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.update(MyContract.Bookmarks.getContentUri(), values,
                        "chapterurl=?", new String[]{chapterUrls[0]});
            }
        } else {
            // Without sync, the same per-url split is used, but with delete operations.
            if (chapterUrls.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(chapterUrls.length + 1);

                for (String chapterUrl : chapterUrls) {
                    b = ContentProviderOperation.newDelete(uri);
                    b.withSelection("chapterurl=?", new String[]{chapterUrl});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.delete(MyContract.Bookmarks.getContentUri(),
                        "chapterurl=?", new String[]{chapterUrls[0]});
            }
        }
    }

    /**
     * Same flow as deleteByChapterUrl, but it matches the url column instead of chapterurl.
     */
    public void deleteByUrl(String... urls) {
        if (context == null) {
            return;
        }

        if (urls.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = MyContract.Bookmarks.getContentUri();
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            ContentValues values;
            values = new ContentValues();
            values.put("bookmark_dirty", 1);
            values.put("bookmark_deleted", 1);

            if (urls.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(urls.length + 1);

                for (String url : urls) {
                    b = ContentProviderOperation.newUpdate(uri);
                    b.withValues(values);
                    b.withSelection("url=?", new String[]{url});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.update(MyContract.Bookmarks.getContentUri(), values,
                        "url=?", new String[]{urls[0]});
            }
        } else {
            if (urls.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(urls.length + 1);

                for (String url : urls) {
                    b = ContentProviderOperation.newDelete(uri);
                    b.withSelection("url=?", new String[]{url});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.delete(MyContract.Bookmarks.getContentUri(),
                        "url=?", new String[]{urls[0]});
            }
        }
    }

    /**
     * When fromSrv is true, rows go to the sync URI with bookmark_dirty 0. Otherwise they go to
     * the content URI with getDirtyFlag(12), so only local inserts are marked for upload.
     */
    public void insertBookmarks(boolean fromSrv, ContentValues... bookmarks) {
        if (context == null) {
            return;
        }

        if (bookmarks.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        Uri uri;

        if (fromSrv) {
            uri = MyContract.Bookmarks.getSyncUri();
        } else {
            uri = MyContract.Bookmarks.getContentUri();
        }

        if (bookmarks.length > 1) {
            ContentProviderOperation.Builder b;
            ArrayList<ContentProviderOperation> opers = new ArrayList<>(bookmarks.length + 1);

            for (ContentValues bookmark : bookmarks) {
                // The caller's ContentValues objects are changed in place: each gains a
                // bookmark_dirty entry.
                bookmark.put("bookmark_dirty", fromSrv ? 0 : getDirtyFlag(12));

                b = ContentProviderOperation.newInsert(uri);
                b.withValues(bookmark);

                opers.add(b.build());
            }

            if (opers.size() > 0) {
                try {
                    resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                } catch (RemoteException | OperationApplicationException e) {
                }
            }
        } else {
            // A single bookmark uses a plain insert on the same URI; the dirty rule is the same as
            // in the batch path.
            bookmarks[0].put("bookmark_dirty", fromSrv ? 0 : getDirtyFlag(12));
            resolver.insert(uri, bookmarks[0]);
        }
    }

    /**
     * Null selection and arguments cover every row behind the content URI. With sync, all of them
     * are flagged instead of removed.
     */
    public void deleteAllBookmarks() {
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            // All bookmarks
            ContentValues values = new ContentValues();
            values.put("bookmark_dirty", 1);
            values.put("bookmark_deleted", 1);
            resolver.update(MyContract.Bookmarks.getContentUri(), values, null, null);
        } else {
            resolver.delete(MyContract.Bookmarks.getContentUri(), null, null);
        }
    }

    /**
     * Same as deleteAllBookmarks, but the rows come from getNonFavsUri and there is no selection,
     * so the provider decides which rows that URI covers.
     */
    public void deleteAllMarks() {
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            ContentValues values = new ContentValues();
            values.put("bookmark_dirty", 1);
            values.put("bookmark_deleted", 1);
            resolver.update(MyContract.Bookmarks.getNonFavsUri(), values, null, null);
        } else {
            resolver.delete(MyContract.Bookmarks.getNonFavsUri(), null, null);
        }
    }

    /**
     * Mark ids arrive as strings and are bound as selection arguments. Unlike the url-based
     * deletes, a soft delete here also refreshes timestamp.
     */
    public void deleteByMarkId(String... markIds) {
        if (context == null) {
            return;
        }

        if (markIds.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = MyContract.Bookmarks.getContentUri();
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            ContentValues values;
            values = new ContentValues();
            values.put("bookmark_dirty", 1);
            values.put("bookmark_deleted", 1);
            values.put("timestamp", TimeUtils.now());

            if (markIds.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(markIds.length + 1);

                for (String id : markIds) {
                    b = ContentProviderOperation.newUpdate(uri);
                    b.withValues(values);
                    b.withSelection("markId=?", new String[]{id});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.update(MyContract.Bookmarks.getContentUri(), values,
                        "markId=?", new String[]{markIds[0]});
            }
        } else {
            if (markIds.length > 1) {
                ContentProviderOperation.Builder b;
                ArrayList<ContentProviderOperation> opers = new ArrayList<>(markIds.length + 1);

                for (String id : markIds) {
                    b = ContentProviderOperation.newDelete(uri);
                    b.withSelection("markId=?", new String[]{id});

                    opers.add(b.build());
                }

                if (opers.size() > 0) {
                    try {
                        resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", opers);
                    } catch (RemoteException | OperationApplicationException e) {
                    }
                }
            } else {
                resolver.delete(MyContract.Bookmarks.getContentUri(),
                        "markId=?", new String[]{markIds[0]});
            }
        }
    }

    /**
     * Updates every row with this url. A null or empty host or name leaves that column as it is,
     * but the row is still marked dirty and re-stamped even when both are empty.
     */
    public void updateByUrl(String url, String host, String name) {
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(host)) {
            values.put("bookmark_host", host);
        }
        if (!TextUtils.isEmpty(name)) {
            values.put("bookmark_name", name);
        }
        values.put("bookmark_dirty", getDirtyFlag(12));
        values.put("timestamp", TimeUtils.now());

        resolver.update(MyContract.Bookmarks.getContentUri(), values,
                "url=?", new String[]{url});
    }

    /**
     * An empty url or a negative index returns without writing; index 0 is accepted.
     */
    public void updateChapterIndex(String chapterUrl, int chapterIndex) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(chapterUrl)) return;
        if (chapterIndex < 0) return;

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("bookmark_chapteridx", chapterIndex);
        values.put("bookmark_dirty", getDirtyFlag(12));
        values.put("timestamp", TimeUtils.now());

        resolver.update(MyContract.Bookmarks.getContentUri(), values,
                "chapterurl=?", new String[]{chapterUrl});
    }

    public void updateDesc(long markId, String desc) {
        if (context == null) {
            return;
        }

        // A markId of 0 is treated as no bookmark and nothing is written.
        if (markId == 0) return;

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // desc is written even when null, which clears the stored description.
        values.put("desc", desc);
        values.put("bookmark_dirty", getDirtyFlag(12));
        values.put("timestamp", TimeUtils.now());

        // The id is bound as text, e.g. 42 becomes "42".
        resolver.update(MyContract.Bookmarks.getContentUri(), values,
                "markId=?", new String[]{Long.toString(markId)});
    }
}
