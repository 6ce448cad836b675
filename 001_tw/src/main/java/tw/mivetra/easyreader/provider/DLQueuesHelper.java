/*
 * Changes rows of the download-queue table at MyContract.DownloadQueues.CONTENT_URI through batch
 * or single inserts, status transitions, failure marks with a memo, and deletes. Most status
 * setters are thin wrappers around updateStatus, which moves rows from one numeric status to
 * another, optionally limited to one novelurl. The helper keeps only the application context, and
 * each method returns without doing anything if the context passed to the constructor was null.
 */
package tw.mivetra.easyreader.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

public final class DLQueuesHelper  {

    private Context context;

    public DLQueuesHelper(Context context) {
        if (context == null) return;

        // Holding the application context rather than the caller's keeps an Activity from being
        // retained through this helper.
        this.context = context.getApplicationContext();
    }

    /**
     * Two or more values go through one applyBatch with an insert per value, while a single value
     * uses a plain insert. Errors from the batch are caught and ignored.
     */
    public void insertQueues(ContentValues... values) {
        if (context == null)  return;

        if (values.length == 0) return;

        ContentResolver resolver = context.getContentResolver();

        if (values.length > 1) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(values.length + 1);

            for (ContentValues value : values) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(MyContract.DownloadQueues.CONTENT_URI);
                builder.withValues(value);
                ops.add(builder.build());
            }

            if (ops.size() > 0) {
                try {
                    resolver.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
                } catch (RemoteException ignored) {
                } catch (OperationApplicationException ignored) {
                }
            }
        } else {
            resolver.insert(MyContract.DownloadQueues.CONTENT_URI, values[0]);
        }
    }

    /**
     * The wrappers below pass (url, oldStatus, newStatus) to updateStatus. For example,
     * resetPendingByUrl(u) moves rows for u from status 2 to 0, and a null url applies the change
     * to every row that has the old status.
     */
    public void setUrlStatusFromPending(String url, int status) {
        updateStatus(url, 2, status);
    }

    public void setUrlStatusFromAny(String url, int status) {
        updateStatus(url, -1, status);
    }

    public void resetPendingByUrl(String url) {
        updateStatus(url, 2, 0);
    }

    public void resetAllByUrl(String url) {
        updateStatus(url, -1, 0);
    }

    public void deleteQueue(int queueId) {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        String sel = "_id=?";
        String[] args = {
                Integer.toString(queueId)
        };
        resolver.delete(MyContract.DownloadQueues.CONTENT_URI, sel, args);
    }

    public void setUrlStatusFromFailed(String url) {
        updateStatus(url, -1, 2);
    }
    public void markQueueDone(int id) {
        setQueueStatus(id, 1);
    }

    /**
     * With no selection, every queue row gets status -1 and the same memo.
     */
    public void markAllFailed(String memo) {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", -1);
        values.put("memo", memo);
        resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, null, null);
    }

    /**
     * Only rows whose status equals oldStatus change, so an oldStatus of -1 matches rows currently
     * at -1, such as those set by failQueue or markAllFailed. The old status is bound as a string
     * argument.
     */
    private void updateStatus(String url, int oldStatus, int newStatus) {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        String sel;
        String[] args;
        if (url == null) {
            sel = "status=?";
            args = new String[] { Integer.toString(oldStatus) };
            resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, sel, args);
        } else {
            sel = "novelurl=? AND status=?";
            args = new String[] { url, Integer.toString(oldStatus)} ;
            resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, sel, args);
        }
    }

    public void setUrlStatusFromZero(String url, int status) {
        updateStatus(url, 0, status);
    }

    /**
     * Rows with status 1 are kept and every other row is deleted, either for one novelurl or, when
     * url is null, across the whole table.
     */
    public void deleteByUrl(String url) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String sel;
        String[] args;
        if (url == null) {
            sel = "status<>?";
            args = new String[] {
                    Integer.toString(1)
            };
        } else {
            sel = "status<>? AND novelurl=?";
            args = new String[] {
                    Integer.toString(1), url
            };
        }
        resolver.delete(MyContract.DownloadQueues.CONTENT_URI, sel, args);
    }

    public void setQueueStatus(int queueId, int status) {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", status);
        String sel = "_id=?";
        String[] args = { Integer.toString(queueId) };
        resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, sel, args);
    }

    /**
     * Only resets queues in status 1 back to status 0.
     */
    public void resetActiveStatus() {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", 0);
        String sel = "status=?";
        String[] args = { Integer.toString(1) };
        resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, sel, args);
    }

    /**
     * Writes the same status and memo columns as markAllFailed, but only for one _id.
     */
    public void failQueue(int queueId, String memo) {
        if (context == null) return;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("status", -1);
        values.put("memo", memo);
        String sel = "_id=?";
        String[] args = {
                Integer.toString(queueId)
        };
        resolver.update(MyContract.DownloadQueues.CONTENT_URI, values, sel, args);
    }

    /**
     * Behaves identically to deleteQueue.
     */
    public void removeQueue(int queueId) {
        deleteQueue(queueId);
    }
}
