/*
 * Wraps ContentResolver calls on the downloaded-novels table at MyContract.DLNovels.CONTENT_URI.
 * It offers one insert, deletes by row id, by path or of every row, and updates of the counts and
 * timestamp. Every method reads the context inherited from DBSyncHelper and does nothing when that
 * context is null, except the updaters, which return -1. Deletes of several items go through a
 * single applyBatch call, while a call with one item falls back to the matching single-row method.
 * In the update methods a count argument of -1 means "leave this column unchanged".
 */
package tw.mivetra.easyreader.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

import tw.mivetra.easyreader.util.DBSyncHelper;
import tw.mivetra.easyreader.util.TimeUtils;

public final class DLNovelsHelper extends DBSyncHelper {

    /**
     * Every query in this class targets this one URI, which is resolved once when the class loads.
     */
    private static final Uri dlNovelsUri = MyContract.DLNovels.CONTENT_URI;

    public DLNovelsHelper(Context context) {
        super(context);
    }

    /**
     * Inserts one row with author, succCount and failCount stored as given. Any download value
     * other than -1 only switches on the timestamp column, which is filled with the current time
     * rather than with the passed value.
     */
    public void addDownload(String path, String host, String name, String url, String author, int succCount,
                            int failCount, long download) {
        // Path, host, name and url are required; a null in any of them skips the insert without
        // any signal to the caller.
        if (path == null || host == null || name == null || url == null) return;

        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("dlnovel_path", path);
        values.put("dlnovel_host", host);
        values.put("dlnovel_name", name);
        values.put("dlnovel_url", url);
        values.put("dlnovel_aid", author);
        values.put("dlnovel_dl_count", succCount);
        values.put("dlnovel_tmp_count", failCount);

        if (download != -1L) {
            values.put("dlnovel_timestamp", TimeUtils.getCurrentTime());
        }

        resolver.insert(dlNovelsUri, values);
    }

    /**
     * Deletes the single row whose _id equals novelId, with the id passed as a string bind
     * argument.
     */
    public void deleteDownload(int novelId) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String sel = "_id=?";
        String[] args = {
                Integer.toString(novelId)
        };
        resolver.delete(dlNovelsUri, sel, args);
    }

    /**
     * A null selection matches all rows, so this empties the table.
     */
    public void deleteAll() {
        if (context == null) return;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(dlNovelsUri, null, null);
    }

    public void deleteByPath(String path) {
        if (context == null) {
            return;
        }
        if (path == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String sel = "dlnovel_path=?";
        String[] args = {
                path
        };
        resolver.delete(dlNovelsUri, sel, args);
    }

    /**
     * With two or more paths, one delete operation per non-null path is sent in a single batch.
     * For example, ("a", null, "b") yields two operations. With exactly one path, deleteByPath
     * handles it, including its null check.
     */
    public void deleteByPaths(String... paths) {
        if (context == null) return;

        if (paths.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        if (paths.length > 1) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(paths.length + 1);

            for (String path : paths) {
                if (path != null) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newDelete(dlNovelsUri);
                    builder.withSelection("dlnovel_path=?", new String[] { path });
                    ops.add(builder.build());
                }
            }
            // If every path was null there is nothing to apply. Errors from the batch are caught
            // and discarded, so the method returns normally whether or not rows were removed.
            if (ops.size() > 0) {
                try {
                    resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
                } catch (RemoteException e) {
                } catch (OperationApplicationException e) {
                }
            }
        } else {
            deleteByPath(paths[0]);
        }
    }

    /**
     * Uses the same batching scheme as deleteByPaths but is keyed on _id, with a single id handed
     * to deleteDownload.
     */
    public void deleteByIds(Integer... novelIds) {
        if (context == null) return;

        if (novelIds.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        if (novelIds.length > 1) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(novelIds.length + 1);

            for (Integer id : novelIds) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(dlNovelsUri);
                builder.withSelection("_id=?",
                        new String[] { Integer.toString(id) });
                ops.add(builder.build());
            }

            if (ops.size() > 0) {
                try {
                    resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
                } catch (RemoteException e) {
                } catch (OperationApplicationException e) {
                }
            }
        } else {
            deleteDownload(novelIds[0]);
        }
    }

    /**
     * Updates a downloaded novel's counts, not timestamp
     */
    public int updateCountsByPath(String path, int success, int fail) {
        // Returns -1 with no context, and returns 0 without issuing an update when both counts are
        // -1. Otherwise it returns the provider's count of updated rows. For success=5 and
        // fail=-1, only dlnovel_dl_count becomes 5 on each row with that path.
        if (context == null) {
            return -1;
        }
        int updated = 0;
        ContentResolver resolver = context.getContentResolver();
        if (success == -1 && fail == -1) {
            return 0;
        }
        ContentValues values = new ContentValues();
        if (fail != -1) {
            values.put("dlnovel_tmp_count", fail);
        }
        if (success != -1) {
            values.put("dlnovel_dl_count", success);
        }
        String sel = "dlnovel_path=?";
        String[] args = {
                path
        };
        updated += resolver.update(dlNovelsUri, values, sel, args);
        return updated;
    }

    /**
     * Updates a downloaded novel's counts, not timestamp.
     */
    public int updateCountsById(int id, int success, int fail) {
        // Passing -1L as download leaves dlnovel_timestamp untouched.
        return updateProgressById(id, success, fail, -1L);
    }

    /**
     * Updates a downloaded novel's counts and download timestamp.
     *
     * @param download
     *            timestamp
     */
    public int updateProgressById(int id, int success, int fail, long download) {
        if (context == null) {
            return -1;
        }
        int updated = 0;
        ContentResolver resolver = context.getContentResolver();
        // This check runs before download is looked at, so a timestamp-only change with both
        // counts at -1 is dropped and 0 is returned.
        if (success == -1 && fail == -1) {
            return 0;
        }
        ContentValues values = new ContentValues();
        if (fail != -1) {
            values.put("dlnovel_tmp_count", fail);
        }
        if (success != -1) {
            values.put("dlnovel_dl_count", success);
        }
        // Unlike addDownload, the stored timestamp here is the supplied value itself.
        if (download != -1L) {
            values.put("dlnovel_timestamp", download);
        }
        String sel = "_id=?";
        String[] args = {
                Integer.toString(id)
        };
        updated += resolver.update(dlNovelsUri, values, sel, args);
        return updated;
    }
}
