/*
 * Records and removes reading positions in two content-provider tables: web read logs keyed by
 * book url and chapter url, and local read logs keyed by file path and a chapter key. Most methods
 * get the resolver from the inherited context and return quietly when it is null. Removing web
 * logs depends on isSyncEnabled() and the read-logs sync preference. When both are on, rows are
 * kept with readlog_deleted and readlog_dirty set to 1 and a new timestamp; otherwise they are
 * deleted outright. Several varargs methods send two or more items through one applyBatch call and
 * a single item through a direct resolver call.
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

import java.io.File;
import java.util.ArrayList;

import tw.mivetra.easyreader.util.DBSyncHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;

/**
 * Extends DBSyncHelper, which supplies the context field, isSyncEnabled() and getDirtyValue() used
 * throughout.
 */
public final class ReadLogsHelper extends DBSyncHelper {

	public ReadLogsHelper(Context context) {
		super(context);
	}

    /**
     * Inserts a web read log for one chapter. A cached chapter gets readlog_dirty from
     * getDirtyValue(13), while an uncached one is stored with 0.
     */
    public void addReadLog(String url, String chapterUrl, int scrollY, int contentHeight, int contentLen, boolean cached) {

        if (context == null) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("chapterurl", chapterUrl);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("contentlen", contentLen);
        values.put("readlog_dirty", cached ? getDirtyValue(13) : 0);
        values.put("timestamp", TimeUtils.currentTimestamp());

        context.getContentResolver().insert(MyContract.ReadLogs.getItemUri(), values);
    }

    /**
     * Updates the position columns of the row matching both url and chapterUrl. Unlike addReadLog,
     * it always takes readlog_dirty from getDirtyValue(13), whatever the caching state. If no row
     * matches, nothing is written and the returned row count is discarded.
     */
    public void updateReadLog(String url, String chapterUrl, int scrolly, int contentHeight, int contentLen) {

        if (context == null) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("scrolly", scrolly);
        values.put("contentheight", contentHeight);
        values.put("contentlen", contentLen);
        values.put("readlog_dirty", getDirtyValue(13));
        values.put("timestamp", TimeUtils.currentTimestamp());

        context.getContentResolver().update(MyContract.ReadLogs.getItemUri(), values,
                "url=? AND chapterurl=?",
                new String[]{url, chapterUrl});
    }

    /**
     * Clears web read logs of books that are not favorites, in two steps. All non-favorite logs
     * are always hard-deleted. The non-favorite last-chapter rows are then hard-deleted, or marked
     * deleted and dirty when sync is fully on.
     */
    public void clearReadLogs() {
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        // delete non-favorite books logs
        Uri uri = MyContract.ReadLogs.getNonFavsUri();
        cr.delete(uri, null, null);

        // The soft-delete path needs both the global sync switch and the read-logs preference;
        // either one off means a plain delete and an early return.
        if (!isSyncEnabled() || !PrefsUtils.isReadLogsSyncEnabled(context)) {
            uri = MyContract.ReadLogs.getNonFavLastChaptersUri();
            cr.delete(uri, null, null);
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("readlog_deleted", 1);
        values.put("readlog_dirty", 1);
        values.put("timestamp", TimeUtils.currentTimestamp());

        // soft delete when synced
        uri = MyContract.ReadLogs.getNonFavLastChaptersUri();
        cr.update(uri, values, null, null);
    }

    /**
     * Performs only the first step of clearReadLogs and leaves the non-favorite last-chapter rows
     * in place.
     */
    public void clearNonFavReadLogs() {
        if (context == null) {
            return;
        }

        context.getContentResolver().delete(MyContract.ReadLogs.getNonFavsUri(), null, null);
    }

    /**
     * Removes all logs for each given url or local path. A value that does not start with "http"
     * is treated as a local file and matched on the file column of the local table. At least one
     * argument is required, because the single-item path reads urls[0] directly.
     */
    public void deleteReadLogs(String... urls) {
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        // Two or more urls are batched, and exactly one goes through deleteByUrl or
        // deleteLocalReadLogs. The two paths treat favorites under sync differently. The batch
        // soft-deletes every favorite row for the url, while deleteByUrl soft-deletes through the
        // full content URI, and only when no non-favorite row was removed.
        if (urls.length > 1) {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(urls.length + 1);
            ContentProviderOperation.Builder builder;

            if (isSyncEnabled() && PrefsUtils.isReadLogsSyncEnabled(context)) {

                final ContentValues values = new ContentValues();
                values.put("readlog_deleted", 1);
                values.put("readlog_dirty", 1);
                values.put("timestamp", TimeUtils.currentTimestamp());

                // Each http url adds two operations, a hard delete on the non-favorite URI and a
                // soft-delete update on the favorite URI, so three http urls give six operations.
                // Each local path adds one.
                for (String url : urls) {

                    if (!url.startsWith("http")) {
                        // assume it's local file
                        builder = ContentProviderOperation.newDelete(MyContract.LocalReadLogs.getContentUri());
                        builder.withSelection("file=?", new String[]{url});
                        ops.add(builder.build());
                    } else {
                        // delete non-favs first and mark favs as deleted (soft delete if it's synced)
                        Uri uri = MyContract.ReadLogs.getNonFavsUri();
                        builder = ContentProviderOperation.newDelete(uri);
                        builder.withSelection("url=?", new String[]{url});
                        ops.add(builder.build());

                        uri = MyContract.ReadLogs.getFavsUri();
                        builder = ContentProviderOperation.newUpdate(uri);
                        builder.withValues(values);
                        builder.withSelection("url=?", new String[]{url});
                        ops.add(builder.build());
                    }
                }

            } else {
                // Without sync, every matching row is hard-deleted through the full content URI,
                // favorites included, and each url yields exactly one operation.
                for (String url : urls) {

                    if (!url.startsWith("http")) {
                        // assume it's local file
                        builder = ContentProviderOperation.newDelete(MyContract.LocalReadLogs.getContentUri());
                        builder.withSelection("file=?", new String[]{url});
                    } else {
                        Uri uri = MyContract.ReadLogs.getContentUri();
                        builder = ContentProviderOperation.newDelete(uri);
                        builder.withSelection("url=?", new String[]{url});
                    }
                    ops.add(builder.build());
                }
            }

            // Batch failures are swallowed, so the caller gets no sign that some or all rows
            // remained.
            if (ops.size() > 0) {
                try {
                    cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    // do nothing here
                }
            }
        } else {
            if (urls[0].startsWith("http")) {
                deleteByUrl(urls[0]);
            } else {
                deleteLocalReadLogs(urls[0]);
            }
        }
    }

    /**
     * Hard-deletes every local read log, whatever the sync settings are.
     */
    public void clearLocalReadLogs() {
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();
        final Uri uri = MyContract.LocalReadLogs.getContentUri();
        cr.delete(uri, null, null);
    }

    /**
     * Removes the logs of the given chapters of one book, and does nothing for a null or empty
     * chapter list. Each chapter adds two operations: an exact match on url and chapterurl, then a
     * suffix match on chapterurl built from the chapter's path and query. The caller's softDelete
     * only takes effect when sync and its preference are also on. Then only rows under the
     * favorites URI are marked deleted; otherwise matching rows are hard-deleted whether the book
     * is a favorite or not.
     */
    public void removeChapterReadLogs(String url, boolean softDelete, String... chapterUrls) {

        if (context == null) {
            return;
        }

        if (chapterUrls == null || chapterUrls.length == 0) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>(chapterUrls.length + 1);

        ContentProviderOperation.Builder builder;

        softDelete = softDelete && isSyncEnabled() && PrefsUtils.isReadLogsSyncEnabled(context);

        ContentValues values = null;
        if (softDelete) {
            values = new ContentValues();
            values.put("readlog_deleted", 1);
            values.put("readlog_dirty", 1);
            values.put("timestamp", TimeUtils.currentTimestamp());
        }

        for (String chapterUrl : chapterUrls) {

            // exact chapter url match
            if (softDelete) {
                builder = ContentProviderOperation.newUpdate(MyContract.ReadLogs.getFavsUri());
                builder.withValues(values);
            } else {
                builder = ContentProviderOperation.newDelete(MyContract.ReadLogs.getContentUri());
            }

            builder.withSelection("url=? AND chapterurl=?",
                    new String[]{url, chapterUrl});
            ops.add(builder.build());


            // entries whose chapter url ends with the same path (and query),
            // optionally followed by a weakpage argument
            final Uri uri = Uri.parse(chapterUrl);
            String path = uri.getPath();
            final boolean hasQuery = !TextUtils.isEmpty(uri.getQuery());
            if (hasQuery) {
                path = path + "?" + uri.getQuery();
            }

            // The path is put into the selection text rather than bound as an argument, so it
            // passes through DBUtils.escapeSql first. Only the book url stays a bound argument.
            final String escapedPath = DBUtils.escapeSql(path);
            final String cond = "("
                      + "chapterurl LIKE '%" + escapedPath + "' OR "
                      + "chapterurl LIKE '%" + escapedPath
                      + (hasQuery ? "&weakpage=" : "?weakpage=")
                      + "%'"
                      + ")";

            if (softDelete) {
                builder = ContentProviderOperation.newUpdate(MyContract.ReadLogs.getFavsUri());
                builder.withValues(values);
            } else {
                builder = ContentProviderOperation.newDelete(MyContract.ReadLogs.getContentUri());
            }
            builder.withSelection("url=? AND " + cond, new String[] {url});
            ops.add(builder.build());
        }

        if (ops.size() > 0) {
            try {
                cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
            } catch (RemoteException | OperationApplicationException e) {
                // do nothing here
            }
        }
    }

    /**
     * Updates the row written by addLocalIndexedReadLog for the same file and index, whose
     * chapterfile key is file + "_" + index. For file book.txt and index 3, the key is book.txt_3.
     * Only progress, scroll offset and height change, and the paged columns stay as they are.
     */
    public void updateLocalProgressAt(String file, int index, int progress, int scrollY, int contentHeight) {

        if (context == null) {
            return;
        }

        final String chapterFile = file + "_" + index;

        final ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                "file=? AND chapterfile=?",
                new String[]{file, chapterFile});
    }

    /**
     * Inserts a local read log. Its folder is the parent directory of the path, which
     * deleteLocalReadLogsInFolder and the directory branch of deleteLocalReadLogs match on. For a
     * path without a parent part, File.getParent() returns null and the folder column gets null.
     */
    public void addLocalReadLog(String file, String chapterFile, int progress, int scrollY, int contentHeight) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

        final ContentValues values = new ContentValues();
        values.put("folder", f.getParent());
        values.put("file", file);
        values.put("chapterfile", chapterFile);
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().insert(MyContract.LocalReadLogs.getContentUri(), values);
    }

    /**
     * Sets the paged name and index on the row whose chapterfile equals chapterName. Unlike
     * updateLocalPagedPosition, it has no fallback to the weak key, so a missing row means no
     * change.
     */
    public void updateLocalPagingName(String file, String chapterName, String lastPagedName, int lastPagedIdx) {

        if (context == null) {
            return;
        }

         final ContentValues values = new ContentValues();
        values.put("last_paged_name", lastPagedName);
        values.put("last_paged_idx", lastPagedIdx);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                "file=? AND chapterfile=?",
                new String[]{file, chapterName});

    }

    /**
     * Updates the paged position of one chapter, first on the plain key. When that matches no row,
     * it tries the weak key file + "~weakapp~" + chapterFile, as written by addWeakLocalReadLog
     * and addWeakLocalProgressLog. For file book.epub and chapter ch1.html, the second try matches
     * chapterfile book.epub~weakapp~ch1.html.
     */
    public void updateLocalPagedPosition(String file, String chapterFile, String lastPagedName,
                                         int lastPagedIdx) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

        final ContentValues values = new ContentValues();
        values.put("last_paged_name", lastPagedName);
        values.put("last_paged_idx", lastPagedIdx);
        values.put("timestamp", TimeUtils.currentTimestamp());
        int n = context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                "file=? AND chapterfile=?",
                new String[]{file, chapterFile});

        if (n == 0) {
            // no plain entry, update the weak entry instead
            values.put("chapterfile", file + "~weakapp~" + chapterFile);
            context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                    "file=? AND chapterfile=?",
                    new String[]{file, file + "~weakapp~" + chapterFile});
        }

    }

    /**
     * Same two-step update as updateLocalPagedPosition, but for progress, scroll offset and
     * content height; the chapterfile column is not put into the values here.
     */
    public void updateLocalProgress(String file, String chapterFile, int progress, int scrollY,
                                    int contentHeight) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

        final ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        int n = context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                "file=? AND chapterfile=?",
                new String[]{file, chapterFile});

        if (n == 0) {
            // no plain entry, update the weak entry instead
            context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                    "file=? AND chapterfile=?",
                    new String[]{file, file + "~weakapp~" + chapterFile});
        }
    }

    /**
     * Applies one progress, scroll offset and height to every local log row of the file, whatever
     * its chapterfile key.
     */
    public void updateLocalProgressByFile(String file, int progress, int scrollY, int contentHeight) {

        if (context == null) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().update(MyContract.LocalReadLogs.getContentUri(), values,
                "file=?",
                new String[]{file});
    }

    /**
     * Inserts a local log for a paged chapter, storing its page index and last paged name and
     * index but no progress or scroll values.
     */
    public void addLocalPagingLog(String file, String chapterFile, int pagedIdx, String
            lastPagedName, int lastPagedIdx) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

       final ContentValues values = new ContentValues();
        values.put("folder", f.getParent());
        values.put("file", file);
        values.put("chapterfile", chapterFile);
        values.put("paged_idx", pagedIdx);
        values.put("last_paged_name", lastPagedName);
        values.put("last_paged_idx", lastPagedIdx);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().insert(MyContract.LocalReadLogs.getContentUri(), values);
    }

	/**
	 * one file with many pages each has distinct progress, scrollY and contentHeight
	 */
    public void addLocalIndexedReadLog(String file, int index, int progress, int scrollY,
                                       int contentHeight) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

        final ContentValues values = new ContentValues();
        values.put("folder", f.getParent());
        values.put("file", file);
        // This key is the one updateLocalProgressAt rebuilds from file and index, and the index is
        // also kept on its own in paged_idx.
        values.put("chapterfile", file + "_" + index);
        values.put("paged_idx", index);
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().insert(MyContract.LocalReadLogs.getContentUri(), values);
    }

    /**
     * Inserts a local log under the weak key, which updateLocalPagedPosition and
     * updateLocalProgress try when the plain key matches nothing. Its paged_idx is fixed at -1.
     */
    public void addWeakLocalReadLog(String file, String chapterFile, String lastPagedName, int
            lastPagedIdx) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

       final ContentValues values = new ContentValues();
        values.put("folder", f.getParent());
        values.put("file", file);
        values.put("chapterfile", file + "~weakapp~" + chapterFile);
        values.put("paged_idx", -1);
        values.put("last_paged_name", lastPagedName);
        values.put("last_paged_idx", lastPagedIdx);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().insert(MyContract.LocalReadLogs.getContentUri(), values);
    }

    /**
     * Inserts a weak-key local log with progress values and the caller's page index, as the
     * progress counterpart of addWeakLocalReadLog.
     */
    public void addWeakLocalProgressLog(String file, String chapterFile, int pagedIdx, int
            progress, int scrollY, int contentHeight) {

        if (context == null) {
            return;
        }

        final File f = new File(file);

       final ContentValues values = new ContentValues();
        values.put("folder", f.getParent());
        values.put("file", file);
        values.put("chapterfile", file + "~weakapp~" + chapterFile);
        values.put("paged_idx", pagedIdx);
        values.put("progress", progress);
        values.put("scrolly", scrollY);
        values.put("contentheight", contentHeight);
        values.put("timestamp", TimeUtils.currentTimestamp());
        context.getContentResolver().insert(MyContract.LocalReadLogs.getContentUri(), values);
    }

	/**
	 * Inserts web read logs in bulk, and does nothing for an empty argument list. Imported rows go
	 * to the sync URI with readlog_dirty 0, and other rows go to the content URI with
	 * getDirtyValue(13). The given ContentValues objects are changed in place, so a caller that
	 * reuses them sees the added readlog_dirty entry.
	 */
	public void insertReadLogs(boolean fromImporting, ContentValues... valueses) {

        if (context == null) {
            return;
        }

        if (valueses.length == 0) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        Uri uri;

        uri = fromImporting ? MyContract.ReadLogs.getSyncUri()
                : MyContract.ReadLogs.getContentUri();

        if (valueses.length > 1) {

            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(valueses.length + 1);

            ContentProviderOperation.Builder builder;

            for (ContentValues values: valueses) {

                values.put("readlog_dirty", fromImporting ? 0
                        : getDirtyValue(13));

                builder = ContentProviderOperation.newInsert(uri);
                builder.withValues(values);
                ops.add(builder.build());
            }

            if (ops.size() > 0) {
                try {
                    cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    // do nothing here
                }
            }
        } else {
            valueses[0].put("readlog_dirty", fromImporting ? 0
                    : getDirtyValue(13));
            cr.insert(uri, valueses[0]);
        }

    }

	/**
	 * Deletes local logs for each path. A path that is a directory on disk at call time matches
	 * the folder column. Any other path, including one that no longer exists, matches the file
	 * column. Folder matching is exact, so logs of files in subdirectories are kept.
	 */
	public void deleteLocalReadLogs(String... files) {
        if (files.length == 0) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        if (files.length > 1) {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(files.length + 1);
            ContentProviderOperation.Builder builder;
            for (String file : files) {
                final File f = new File(file);

                builder = ContentProviderOperation.newDelete(MyContract.LocalReadLogs
                        .getContentUri());
                if (f.isDirectory()) {
                    builder.withSelection("folder=?", new String[]
                            {(file)});
                } else {
                    builder.withSelection("file=?", new String[]
                            {(file)});
                }
                ops.add(builder.build());
            }
            try {
                cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
            } catch (RemoteException | OperationApplicationException e) {
                // do nothing here
            }
        } else {
            final File file = new File(files[0]);
            if (file.isDirectory()) {
                cr.delete(MyContract.LocalReadLogs.getContentUri(),
                        "folder=?", new String[]{files[0]});
            } else {
                cr.delete(MyContract.LocalReadLogs.getContentUri(),
                        "file=?", new String[]{files[0]});
            }
        }
    }

    /**
     * Deletes local logs whose folder column equals the given path exactly, without checking the
     * disk, so it also works for a folder that is already gone.
     */
    public void deleteLocalReadLogsInFolder(String folder) {
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();
        cr.delete(MyContract.LocalReadLogs.getContentUri(), "folder=?",
                new String[]{folder});
    }

    /**
     * Deletes one url's web logs. Rows under the non-favorite URI are hard-deleted first. Only
     * when that removes nothing are the remaining rows for the url soft-deleted (sync and its
     * preference on) or hard-deleted, both through the full content URI.
     */
    private void deleteByUrl(String url) {
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        int n = cr.delete(MyContract.ReadLogs.getNonFavsUri(),
                "url=?", new String[]{url});
        // is a favorite book if the deleted rows < 1
        if (n < 1) {
            if (isSyncEnabled() && PrefsUtils.isReadLogsSyncEnabled(context)) {
                final ContentValues values = new ContentValues();
                values.put("readlog_deleted", 1);
                values.put("readlog_dirty", 1);
                values.put("timestamp", TimeUtils.currentTimestamp());
                cr.update(MyContract.ReadLogs.getContentUri(), values,
                        "url=?", new String[]{url});
            } else {
                cr.delete(MyContract.ReadLogs.getContentUri(),
                        "url=?", new String[]{url});
            }
        }
    }

    /**
     * Clears all web read logs. With sync and its preference on, non-favorite rows are deleted and
     * favorite rows are marked deleted and dirty; otherwise every web row is deleted. Unlike
     * clearReadLogs, it also reaches favorite books.
     */
    public void resetReadLogs() {

        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        if (isSyncEnabled() && PrefsUtils.isReadLogsSyncEnabled(context)) {
            // non favs
            Uri uri = MyContract.ReadLogs.getNonFavsUri();
            cr.delete(uri, null, null);
            // favs
            uri = MyContract.ReadLogs.getFavsUri();
            final ContentValues values = new ContentValues();
            values.put("readlog_deleted", 1);
            values.put("readlog_dirty", 1);
            values.put("timestamp", TimeUtils.currentTimestamp());
            cr.update(uri, values, null, null);
        } else {
            // all readlogs
            final Uri uri = MyContract.ReadLogs.getContentUri();
            cr.delete(uri, null, null);
        }

    }

	/**
	 * Resets web logs through resetReadLogs and then deletes every local log.
	 */
	public void resetAllReadLogs() {
		if (context == null) {
			return;
		}

		resetReadLogs();
		clearLocalReadLogs();
	}

}
