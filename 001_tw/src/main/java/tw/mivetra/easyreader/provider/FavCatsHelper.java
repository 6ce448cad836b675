/*
 * Manages favorite categories through MyContract.FavCategories: create, rename, bulk insert,
 * delete one or more, and clear all. Deletions take one of two paths. When canSync() and
 * PrefsUtils.isSyncEnabled both hold, rows are kept and flagged with favcat_dirty and
 * favcat_deleted plus a fresh timestamp; otherwise they are removed outright. Local changes store
 * getDirtyFlag(11) in favcat_dirty, while inserts with fromSync use the sync URI and a dirty value
 * of 0. The context comes from DBSyncHelper.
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
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;

public final class FavCatsHelper extends DBSyncHelper {

    public FavCatsHelper(Context context) {
        super(context);
    }

    /**
     * The category id is "fav_cat_" followed by the current time value, which also goes into
     * timestamp. Two categories therefore get distinct ids only when they are created at different
     * time values.
     */
    public void createCategory(String name) {
        ContentResolver resolver = context.getContentResolver();
        long now = TimeUtils.getCurrentTime();
        String id = "fav_cat_" + now;
        ContentValues values = new ContentValues();
        values.put("cat_id", id);
        values.put("name", name);
        values.put("favcat_dirty", getDirtyFlag(11));
        values.put("timestamp", now);
        resolver.insert(MyContract.FavCategories.getContentUri(), values);
    }

    public void clearCategories() {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // Soft delete: every row, including rows already flagged, gets dirty and deleted set to 1
        // and a new timestamp instead of being removed.
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            ContentValues values = new ContentValues();
            values.put("favcat_dirty", 1);
            values.put("favcat_deleted", 1);
            values.put("timestamp", TimeUtils.getCurrentTime());
            resolver.update(MyContract.FavCategories.getContentUri(), values, null, null);
        } else {
            resolver.delete(MyContract.FavCategories.getContentUri(), null, null);
        }
    }

    /**
     * The chosen dirty value is written into each caller-supplied ContentValues before use, so the
     * caller's objects are modified. Two or more values are inserted in one batch whose errors are
     * ignored, while one value uses a plain insert.
     */
    public void insertCategories(boolean fromSync, ContentValues... values) {
        if (values.length == 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        if (fromSync) {
            uri = MyContract.FavCategories.getSyncUri();
        } else {
            uri = MyContract.FavCategories.getContentUri();
        }
        if (values.length > 1) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                    values.length + 1);
            for (ContentValues value : values) {
                value.put("favcat_dirty", fromSync ? 0 : getDirtyFlag(11));

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(uri);
                builder.withValues(value);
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
            values[0].put("favcat_dirty", fromSync ? 0 : getDirtyFlag(11));

            resolver.insert(uri, values[0]);
        }
    }

    public void deleteCategories(String... ids) {
        if (ids.length == 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // One shared ContentValues carries the flags and timestamp into every update operation, so
        // all ids in one call receive the same timestamp.
        if (canSync() && PrefsUtils.isSyncEnabled(context)) {
            ContentValues values = new ContentValues();
            values.put("favcat_dirty", 1);
            values.put("favcat_deleted", 1);
            values.put("timestamp", TimeUtils.getCurrentTime());
            if (ids.length > 1) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                        ids.length + 1);
                Uri uri = MyContract.FavCategories.getContentUri();
                for (String id : ids) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(uri);
                    builder.withValues(values);
                    builder.withSelection("cat_id=?",
                            new String[]{
                                    id
                            });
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
                resolver.update(MyContract.FavCategories.getContentUri(), values,
                        "cat_id=?", new String[]{
                                ids[0]
                        });
            }
        } else if (ids.length > 1) {
            // Without sync, rows are removed outright: several ids become a batch of deletes whose
            // errors are ignored, and a single id becomes one delete.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(ids.length + 1);
            Uri uri = MyContract.FavCategories.getContentUri();
            for (String id : ids) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(uri);
                builder.withSelection("cat_id=?",
                        new String[]{
                                id
                        });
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
            resolver.delete(MyContract.FavCategories.getContentUri(),
                    "cat_id=?", new String[]{
                            ids[0]
                    });
        }
    }

    /**
     * Marks the row dirty through getDirtyFlag(11) and refreshes timestamp along with the new
     * name; an id that matches no row updates nothing.
     */
    public void renameCategory(String id, String name) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("favcat_dirty", getDirtyFlag(11));
        values.put("name", name);
        values.put("timestamp", TimeUtils.getCurrentTime());
        resolver.update(MyContract.FavCategories.getContentUri(), values,
                "cat_id=?", new String[]{
                        id
                });
    }
}
