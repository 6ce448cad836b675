/*
 * Writes to the favorites table through the ContentResolver, using the MyContract.Favorites URIs,
 * and batches several rows into ContentProviderOperations sent to the provider authority. Most
 * local edits set fav_dirty from getDirtyFlag(11) and a fresh timestamp on the row. Rows pulled
 * from sync are instead inserted with fav_dirty 0 through the sync URI. Deletions depend on
 * isLoggedIn() and the favorites-sync preference: with both true, rows stay and are flagged
 * fav_deleted and fav_dirty 1, otherwise they are removed. The context field comes from
 * DBSyncHelper and is filled by the constructor.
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

public final class FavoritesHelper extends DBSyncHelper {

	public FavoritesHelper(Context c) {
		super(c);
	}

	public void addFavorite(String host, String alias, String url,
			String author) {
		// Returns without writing when host, alias, url or the inherited context is null; author
		// alone may be null and is then stored as NULL in fav_author.
		if (host == null || alias == null || url == null || context == null) {
			return;
		}

		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("host", host);
		// The alias argument is written to the name column here, while setAlias writes the
		// fav_alias column.
		values.put("name", alias);
		values.put("url", url);
		values.put("fav_author", author);
		// added_time and timestamp come from two separate clock reads, so they can differ
		// slightly.
		values.put("added_time", TimeUtils.currentTimeMillis());
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// Inserts through the plain content URI, not the sync URI that insertFavorites uses for
		// pulled rows.
		cr.insert(MyContract.Favorites.getContentUri(), values);
	}

	/**
	 * Passes null, which setAlias turns into NULL in fav_alias; returns the updated row count, 0
	 * when no row has that _id.
	 */
	public int clearAlias(int favId) {
		return setAlias(favId, null);
	}

	/**
	 * Passes null to updateAuthor, which stores NULL and also stamps the dirty flag and timestamp.
	 */
	public int clearAuthor(int favId) {
		return updateAuthor(favId, null);
	}

	/**
	 * Passes null to updateTag, which stores NULL in the tag column and marks the row dirty.
	 */
	public int clearTag(int favId) {
		return updateTag(favId, null);
	}

	public int setAlias(int favId, String alias) {
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// Both null and "" count as no alias, so an empty string clears fav_alias instead of
		// storing an empty value.
		if (TextUtils.isEmpty(alias)) {
			values.putNull("fav_alias");
		} else {
			values.put("fav_alias", alias);
		}
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// Matches one row by _ID; the result is the number of rows the provider reports as
		// updated.
		int updated_rows = cr.update(MyContract.Favorites.getContentUri(),
				values, MyContract.Favorites._ID + "=?",
				new String[] { Integer.toString(favId) });
		return updated_rows;
	}

	public int updateAuthor(int favId, String author) {
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// A null author is stored as NULL rather than skipped, which is what clearAuthor relies
		// on.
		values.put("fav_author", author);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		int updated_rows = cr.update(MyContract.Favorites.getContentUri(),
				values, MyContract.Favorites._ID + "=?",
				new String[] { Integer.toString(favId) });
		return updated_rows;
	}

	public int updateTag(int favId, String tag) {
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// A null tag is stored as NULL, which is what clearTag relies on.
		values.put("tag", tag);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		int updated_rows = cr.update(MyContract.Favorites.getContentUri(),
				values, MyContract.Favorites._ID + "=?",
				new String[] { Integer.toString(favId) });
		return updated_rows;
	}

	/**
	 * @param completed
	 *            If true, the favorites are also marked as not subscribed
	 */
	public void setCompleted(boolean completed, Integer... ids) {
		if (context == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// Only completing also unsubscribes; passing false leaves subscribed as it is.
		if (completed) {
			values.put("subscribed", false);
		}
		values.put("completed", completed);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// Two or more ids become one update operation each, all sharing the same values, applied
		// in one batch; one id uses a single update, and an empty array throws
		// ArrayIndexOutOfBoundsException at ids[0].
		if (ids.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					ids.length + 1);

			ContentProviderOperation.Builder builder;
			for (int id : ids) {
				builder = ContentProviderOperation
						.newUpdate(MyContract.Favorites.getContentUri());
				builder.withValues(values);
				builder.withSelection(MyContract.Favorites._ID + "=?",
						new String[] { Integer.toString(id) });
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (RemoteException e) {
				} catch (OperationApplicationException e) {
				}
			}
		} else {
			cr.update(MyContract.Favorites.getContentUri(), values,
					MyContract.Favorites._ID + "=?",
					new String[] { Integer.toString(ids[0]) });
		}
	}

	public void setCategory(String cat_id, Integer... ids) {
		if (context == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// A null cat_id is stored as NULL, detaching the favorites from any category.
		values.put("cat_id", cat_id);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// This tests for exactly one id, so an empty array falls into the batch branch, builds no
		// operations and writes nothing.
		if (ids.length == 1) {
			cr.update(MyContract.Favorites.getContentUri(), values,
					MyContract.Favorites._ID + "=?",
					new String[] { Integer.toString(ids[0]) });
		} else {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					ids.length + 1);

			ContentProviderOperation.Builder builder;

			Uri uri = MyContract.Favorites.getContentUri();
			for (int id : ids) {
				builder = ContentProviderOperation.newUpdate(uri);
				builder.withValues(values);
				builder.withSelection(MyContract.Favorites._ID + "=?",
						new String[] { Integer.toString(id) });
				ops.add(builder.build());
			}
			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (RemoteException e) {
				} catch (OperationApplicationException e) {
				}
			}
		}
	}

	public void setSubscribed(boolean subscribed, Integer... ids) {
		if (context == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("subscribed", subscribed);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// Same split as setCompleted: a batch for several ids, one update for a single id, and an
		// exception at ids[0] for none.
		if (ids.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					ids.length + 1);

			ContentProviderOperation.Builder builder;

			for (int id : ids) {
				builder = ContentProviderOperation
						.newUpdate(MyContract.Favorites.getContentUri());
				builder.withValues(values);
				builder.withSelection(MyContract.Favorites._ID + "=?",
						new String[] { Integer.toString(id) });
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (RemoteException e) {
				} catch (OperationApplicationException e) {
				}
			}
		} else {
			cr.update(MyContract.Favorites.getContentUri(), values,
					MyContract.Favorites._ID + "=?",
					new String[] { Integer.toString(ids[0]) });
		}
	}

	public void updateClickCount(int id, int clickcount) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("clickcount", clickcount);
		// Recording a click resets updated to 0 and moves fav_recent to now; markUpdated sets
		// updated back to 1.
		values.put("updated", 0);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("fav_recent", TimeUtils.currentTimeMillis());
		values.put("timestamp", TimeUtils.currentTimeMillis());
		// Goes through the update URI rather than the content URI, as markUpdated and
		// updateLastChapter do.
		cr.update(MyContract.Favorites.getUpdateUri(), values,
				MyContract.Favorites._ID + "=?", new String[] { Integer
						.toString(id) });
	}

	public void markUpdated(int id) {
		ContentResolver cr = context.getContentResolver();
		// One clock read feeds both fav_check and timestamp, so the two columns hold the same
		// value.
		long now = TimeUtils.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("updated", 1);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("fav_check", now);
		values.put("timestamp", now);
		cr.update(MyContract.Favorites.getUpdateUri(), values,
				MyContract.Favorites._ID + "=?", new String[] { Integer
						.toString(id) });
	}

	public void insertFavorites(boolean pull, ContentValues... v) {
		// Empty input returns before the context is used.
		if (v.length == 0) {
			return;
		}

		if (context == null) {
			return;
		}

		ContentResolver cr = context.getContentResolver();

		// for batch operation
		if (v.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					v.length + 1);

			ContentProviderOperation.Builder builder;

			Uri uri;
			// Pulled rows go to the sync URI with fav_dirty 0; local inserts go to the content URI
			// with getDirtyFlag(11).
			if (pull) {
				uri = MyContract.Favorites.getSyncUri();
			} else {
				uri = MyContract.Favorites.getContentUri();
			}

			// set the dirty flag while building the operations
			for (ContentValues cv : v) {
				// This writes into the caller's ContentValues objects, so they still carry
				// fav_dirty after the call.
				cv.put("fav_dirty", pull ? 0 : getDirtyFlag(11));
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValues(cv);
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					// A failed batch is reported to the caller as an unchecked exception.
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} catch (OperationApplicationException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			// The single row takes the same dirty value and URI choice as the batch path, again
			// written into the caller's object.
			v[0].put("fav_dirty", pull ? 0 : getDirtyFlag(11));

			cr.insert(pull ? MyContract.Favorites.getSyncUri()
					: MyContract.Favorites.getContentUri(), v[0]);
		}
	}

	public void updateLastChapter(String url, String lastChapterName,
			String lastChapterUrl) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("lastchaptername", lastChapterName);
		values.put("lastchapterurl", lastChapterUrl);
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());
		// Matches by url rather than _ID, so every favorite row with that url receives the chapter
		// name and link.
		cr.update(MyContract.Favorites.getUpdateUri(), values,
				"url=?", new String[] { url });
	}

	public void clearLastChapter(Integer... ids) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.putNull("lastchaptername");
		values.putNull("lastchapterurl");
		values.put("fav_dirty", getDirtyFlag(11));
		values.put("timestamp", TimeUtils.currentTimeMillis());

		// Both chapter columns become NULL; several ids go into one batch, and an empty array
		// throws at ids[0].
		if (ids.length > 1) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
					ids.length + 1);

			ContentProviderOperation.Builder builder;

			Uri uri = MyContract.Favorites.getContentUri();
			for (int id : ids) {
				builder = ContentProviderOperation.newUpdate(uri);
				builder.withValues(values);
				builder.withSelection(MyContract.Favorites._ID + "=?",
						new String[] { Integer.toString(id) });
				ops.add(builder.build());
			}

			if (ops.size() > 0) {
				try {
					cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
				} catch (RemoteException e) {
				} catch (OperationApplicationException e) {
				}
			}
		} else {
			cr.update(MyContract.Favorites.getContentUri(), values,
					MyContract.Favorites._ID + "=?",
					new String[] { Integer.toString(ids[0]) });
		}
	}

	public void updateCheckTime(int id) {
		ContentResolver cr = context.getContentResolver();
		long now = TimeUtils.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("fav_check", now);
		// Only fav_check is written, through the sync URI, leaving fav_dirty and timestamp as they
		// were.
		cr.update(MyContract.Favorites.getSyncUri(), values,
				MyContract.Favorites._ID + "=?", new String[] { Integer
						.toString(id) });
	}

	private void deleteFavoriteByUrl(String url) {
		if (url == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		// With a login and favorites sync enabled the row is kept and flagged fav_deleted with
		// fav_dirty 1; otherwise it is deleted outright.
		if (isLoggedIn() && PrefsUtils.isFavoritesSyncEnabled(context)) {
			ContentValues values = new ContentValues();
			values.put("fav_dirty", 1);
			values.put("fav_deleted", 1);
			values.put("timestamp", TimeUtils.currentTimeMillis());
			cr.update(MyContract.Favorites.getContentUri(),
					values, "url=?",
					new String[] { url });
		} else {
			cr.delete(MyContract.Favorites.getContentUri(),
					"url=?", new String[] { url });
		}
	}

	/**
	 * Applies the same flag-or-delete choice as deleteFavoriteByUrl, but with a null selection, so
	 * every favorite row is affected.
	 */
	public void deleteAllFavorites() {
		if (context == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();

		if (isLoggedIn() && PrefsUtils.isFavoritesSyncEnabled(context)) {
			ContentValues values = new ContentValues();
			values.put("fav_dirty", 1);
			values.put("fav_deleted", 1);
			values.put("timestamp", TimeUtils.currentTimeMillis());
			cr.update(MyContract.Favorites.getContentUri(),
					values, null, null);
		} else {
			cr.delete(MyContract.Favorites.getContentUri(),
					null, null);
		}
	}

	public void removeFavorites(String... urls) {
		ContentResolver cr = context.getContentResolver();

		// The login state is read once here and, with the sync preference, picks flagging or
		// deleting for all urls.
		boolean isLoggedIn = isLoggedIn();
		if (isLoggedIn && PrefsUtils.isFavoritesSyncEnabled(context)) {
			ContentValues values = new ContentValues();
			values.put("fav_deleted", 1);
			values.put("fav_dirty", 1);
			values.put("timestamp", TimeUtils.currentTimeMillis());

			// Several urls become one update operation each in one batch; one url is updated
			// directly; an empty array throws at urls[0].
			if (urls.length > 1) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
						urls.length + 1);

				ContentProviderOperation.Builder builder;

				Uri uri = MyContract.Favorites.getContentUri();
				for (String url : urls) {
					builder = ContentProviderOperation.newUpdate(uri);
					builder.withValues(values);
					builder.withSelection("url=?",
							new String[] { url });
					ops.add(builder.build());
				}

				if (ops.size() > 0) {
					try {
						cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
					} catch (RemoteException e) {
					} catch (OperationApplicationException e) {
					}
				}
			} else {
				cr.update(
						MyContract.Favorites.getContentUri(), values,
						"url=?",
						new String[] { urls[0] });
			}
		} else {
			// Without sync the same split applies, but each operation is a delete rather than a
			// flag update.
			if (urls.length > 1) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
						urls.length + 1);

				ContentProviderOperation.Builder builder;

				Uri uri = MyContract.Favorites.getContentUri();
				for (String url : urls) {
					builder = ContentProviderOperation.newDelete(uri);
					builder.withSelection("url=?",
							new String[] { url });
					ops.add(builder.build());
				}

				if (ops.size() > 0) {
					try {
						cr.applyBatch("tw.mivetra.easyreader.provider.MyProvider", ops);
					} catch (RemoteException e) {
					} catch (OperationApplicationException e) {
					}
				}
			} else {
				// The single-url delete reuses deleteFavoriteByUrl, which rechecks login and sync
				// and returns on a null url.
				deleteFavoriteByUrl(urls[0]);
			}
		}

	}

}
