/*
 * Inserts and deletes rows of the local novels table through the ContentResolver at the fixed
 * localNovelsUri. Each bulk method sends one ContentProviderOperation per argument in a single
 * applyBatch call and rethrows batch failures as RuntimeException, while a single argument uses a
 * plain insert or delete. Folder and path deletions build their LIKE patterns with childPattern
 * and pass them as selection arguments, so wildcard characters inside real paths match literally.
 */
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

public final class LocalNovellsHelper extends DBSyncHelper {

	/**
	 * Built once when the class loads; every method here targets this URI.
	 */
	private static final Uri localNovelsUri = MyContract.LocalNovels
			.getContentUri();

	public LocalNovellsHelper(Context c) {
		super(c);
	}

	/**
	 * Builds a LIKE pattern for everything below path: a slash is added when missing, then
	 * backslash, % and _ are escaped and a trailing % appended. For "/sdcard/novels" this yields
	 * "/sdcard/novels/%", which does not match the sibling "/sdcard/novels2"; "/a_b" yields
	 * "/a\_b/%". Backslash is escaped first so the escapes added for % and _ are not doubled.
	 */
	private static String childPattern(String path) {
		String dir = path.endsWith("/") ? path : path + "/";
		return dir.replace("\\", "\\\\").replace("%", "\\%")
				.replace("_", "\\_") + "%";
	}

	/**
	 * More than one row goes into one batch, and any exception from it is rethrown unchecked.
	 */
	public void insertLocalNovels(ContentValues... localnovels) {
		// Empty input returns before any resolver call.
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
					throw new RuntimeException(e);
				}
			}
		} else {
			cr.insert(localNovelsUri, localnovels[0]);
		}
	}

	public void deleteLocalNovelsById(Integer... ids) {
		ContentResolver cr = context.getContentResolver();

		// An empty ids array reaches ids[0] in the else branch and throws.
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
					throw new RuntimeException(e);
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
		// An empty array returns before the resolver is fetched.
		if (paths.length == 0) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		if (paths.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					paths.length + 1);

			for (String path : paths) {
				// Matches the folder itself and everything beneath it: "/sdcard/novels" also removes
				// rows whose folder is "/sdcard/novels/sub". The path is passed as selection args,
				// with LIKE wildcards escaped.
				String where = "localnovel_folder=? OR localnovel_folder"
						+ " LIKE ? ESCAPE '\\'";

				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(localNovelsUri);
				builder.withSelection(where, new String[] { path, childPattern(path) });
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			String where = "localnovel_folder=? OR localnovel_folder"
					+ " LIKE ? ESCAPE '\\'";

			cr.delete(localNovelsUri, where,
					new String[] { paths[0], childPattern(paths[0]) });
		}
	}

	public void deleteLocalNovelByPath(String path) {
		if (path == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		// Only a regular file gets an exact match. A folder, or a path that no longer exists, gets
		// a batch that removes every path beneath it and then the row for the path itself.
		File f = new File(path);
		if (f.isFile()) {
			cr.delete(localNovelsUri, "localnovel_path"
					+ "=?", new String[] { path });
		} else {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					2);

			String where = "localnovel_path" + " LIKE ? ESCAPE '\\'";

			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newDelete(localNovelsUri);
			// The first operation removes rows under path plus a slash; the second removes the
			// exact path row, both in one batch.
			builder.withSelection(where, new String[] { childPattern(path) });
			ops.add(builder.build());

			builder = ContentProviderOperation.newDelete(localNovelsUri);
			builder.withSelection("localnovel_path"
					+ "=?", new String[] { path });
			ops.add(builder.build());

			try {
				cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			} catch (OperationApplicationException e) {
				throw new RuntimeException(e);
			}

		}
	}

	/**
	 * Delete all local novels from local novels table
	 */
	public void deleteAllLocalNovels() {
		ContentResolver cr = context.getContentResolver();
		// A null selection deletes every row in the table.
		cr.delete(localNovelsUri, null, null);
	}
}
