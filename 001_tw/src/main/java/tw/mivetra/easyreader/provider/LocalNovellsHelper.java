package tw.mivetra.easyreader.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;

import tw.mivetra.easyreader.util.DBSyncHelper;
import tw.mivetra.easyreader.util.DBUtils;

/**
 * Write helper for the local novels table. Nothing here sets a dirty flag, and every delete
 * removes rows outright.
 */
public final class LocalNovellsHelper extends DBSyncHelper {

	private static final Uri localNovelsUri = MyContract.LocalNovels
			.getContentUri();

	public LocalNovellsHelper(Context c) {
		super(c);
	}

	/**
	 * More than one row goes into one batch, and any exception from it is caught and dropped.
	 */
	public void insertLocalNovels(ContentValues... localnovels) {
		if (localnovels.length == 0) {
			return;
		}

		ContentResolver cr = context.getContentResolver();

		if (localnovels.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					localnovels.length + 1);
			for (ContentValues values : localnovels) {
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(localNovelsUri);
				builder.withValues(values);
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (Exception e) {
				}
			}
		} else {
			cr.insert(localNovelsUri, localnovels[0]);
		}
	}

	/**
	 * ids must hold at least one id. "_id" is the BaseColumns._ID column name.
	 */
	public void deleteLocalNovelsById(Integer... ids) {
		ContentResolver cr = context.getContentResolver();

		if (ids.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					ids.length + 1);

			for (Integer id : ids) {
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(localNovelsUri);
				builder.withSelection("_id=?",
						new String[] { Integer.toString(id) });
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (Exception e) {
				}
			}
		} else {
			cr.delete(localNovelsUri, "_id=?",
					new String[] { Integer.toString(ids[0]) });
		}
	}

	/**
	 * Delete all local novels under {@code paths}
	 */
	public void deleteLocalNovelsByFolder(String... paths) {
		if (paths.length == 0) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		if (paths.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					paths.length + 1);

			for (String path : paths) {
				// The trailing % makes this a prefix match: "/sdcard/novels" also removes rows
				// whose folder is "/sdcard/novels/sub". The path goes through DBUtils.escapeSql
				// and is spliced in directly, with no selection args.
				String where = "localnovel_folder"
						+ " LIKE '" + DBUtils.escapeSql(path) + "%'";

				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(localNovelsUri);
				builder.withSelection(where, null);
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (Exception e) {
				}
			}
		} else {
			String where = "localnovel_folder"
					+ " LIKE '" + DBUtils.escapeSql(paths[0]) + "%'";

			cr.delete(localNovelsUri, where, null);
		}
	}

	public void deleteLocalNovelByPath(String path) {
		if (path == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		// Only a regular file gets an exact match. A folder, or a path that no longer exists, gets
		// a batch that removes every path starting with it and then the row for the path itself.
		File f = new File(path);
		if (f.isFile()) {
			cr.delete(localNovelsUri, "localnovel_path"
					+ "=?", new String[] { path });
		} else {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					2);

			String where = "localnovel_path" + " LIKE '"
					+ DBUtils.escapeSql(path) + "%'";

			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newDelete(localNovelsUri);
			builder.withSelection(where, null);
			ops.add(builder.build());

			builder = ContentProviderOperation.newDelete(localNovelsUri);
			builder.withSelection("localnovel_path"
					+ "=?", new String[] { path });
			ops.add(builder.build());

			try {
				cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
			} catch (RemoteException e) {
			} catch (OperationApplicationException e) {
			}

		}
	}

	/**
	 * Delete all local novels from local novels table
	 */
	public void deleteAllLocalNovels() {
		ContentResolver cr = context.getContentResolver();
		// A null selection deletes every row.
		cr.delete(localNovelsUri, null, null);
	}
}
