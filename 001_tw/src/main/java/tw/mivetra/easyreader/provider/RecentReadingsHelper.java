/*
 * Maintains the recent-readings table through the given context's content resolver. Entries are
 * inserted with a current timestamp and later addressed by their _id to change the cached flag,
 * refresh the timestamp or delete them. They can also be bulk inserted or cleared all at once. Web
 * entries store host, name, url and the cached flag, while local entries store the path in url and
 * "LOCAL" as host. Only insertRecentReadings checks the context for null; the other methods need a
 * non-null context.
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

import tw.mivetra.easyreader.util.TimeUtils;

/**
 * Recent readings helper.
 */
public final class RecentReadingsHelper {

	/**
	 * Context whose resolver every method uses, set once in the constructor.
	 */
	private final Context context;

	public RecentReadingsHelper(Context context) {
		this.context = context;
	}

	/**
	 * Stores the cached flag with the entry; updateRecentCached later changes it by row id.
	 */
	public void addRecentReading(String host, String name, String url, boolean cached) {
		final ContentResolver cr = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("host", host);
		values.put("name", name);
		values.put("url", url);
		values.put("cached", cached);
		values.put("timestamp", TimeUtils.currentTimestamp());
		cr.insert(MyContract.RecentReadings.contentUri, values);
	}

    /**
     * A local entry uses the fixed host "LOCAL" and leaves the cached column unset.
     */
    public void addLocalRecentReading(String name, String path) {
        final ContentResolver cr = context.getContentResolver();

        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", path);
        values.put("host", "LOCAL");

        values.put("timestamp", TimeUtils.currentTimestamp());

        cr.insert(MyContract.RecentReadings.contentUri, values);
    }

    public void updateRecentCached(int id, boolean cached) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("cached", cached);
        values.put("timestamp", TimeUtils.currentTimestamp());
        cr.update(MyContract.RecentReadings.contentUri, values, "_id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Changes only the timestamp of the row with this id and leaves its other columns as they are.
     */
    public void touchRecentReading(int id) {
        final ContentResolver cr = context.getContentResolver();

        final ContentValues values = new ContentValues();
        values.put("timestamp", TimeUtils.currentTimestamp());

        cr.update(MyContract.RecentReadings.contentUri, values, "_id=?",
                new String[]{Integer.toString(id)});
    }

	/**
	 * Two or more ids are deleted in one batch whose failures are swallowed, and a single id goes
	 * through a direct delete. At least one id is required, since the single path reads ids[0].
	 */
	public void deleteRecentReadings(Integer... ids) {

        final ContentResolver cr = context.getContentResolver();

        if (ids.length > 1) {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(ids.length + 1);
            ContentProviderOperation.Builder builder;
            Uri uri = MyContract.RecentReadings.contentUri;
            for (int id: ids) {
                builder = ContentProviderOperation.newDelete(uri);
                builder.withSelection("_id=?",
                        new String[]{ Integer.toString(id) });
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
            cr.delete(MyContract.RecentReadings.contentUri, "_id=?",
                new String[]{Integer.toString(ids[0])});
        }

	}

    /**
     * An empty argument list or a null context does nothing. The rows are inserted as given, with
     * no timestamp added here.
     */
    public void insertRecentReadings(ContentValues... valueses) {

        if (context == null) {
            return;
        }

        if (valueses.length == 0) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();

        if (valueses.length > 1) {

            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(valueses.length + 1);
            ContentProviderOperation.Builder builder;

            for (ContentValues values: valueses) {
                builder = ContentProviderOperation.newInsert(MyContract.RecentReadings.contentUri);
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
            cr.insert(MyContract.RecentReadings.contentUri, valueses[0]);
        }

    }

	/**
	 * Deletes every recent reading and returns the number of rows the provider reports as deleted.
	 */
	public int clearRecentReadings() {
		final ContentResolver cr = context.getContentResolver();
		return cr.delete(MyContract.RecentReadings.contentUri, null, null);
	}

}
