/*
 * Implements FavCatDao on a RoomDatabase. Inserts go through an insertion adapter, per-row updates
 * and deletes reuse shared prepared statements, bulk statements are compiled per call, and every
 * read maps cursor rows to FavCat through readCats. Each write first asserts it is not inside a
 * suspending transaction and then runs in its own transaction, so a failure rolls back only that
 * statement. deleteCats wraps the superclass loop in an outer transaction so its per-id deletes
 * commit or roll back together. loadCats and getCount return LiveData that re-query when
 * tbl_fav_cats changes.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for tbl_fav_cats, in the form of the other *Dao_Impl files: each write runs in its own
 * transaction and the batch methods wrap the superclass's loop in one.
 */
public final class FavCatDao_Impl extends FavCatDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FavCat> __insertionAdapterOfFavCat;

    /**
     * Each shared statement is compiled once and lent out by acquire; every method that acquires
     * one must release it in its finally so the next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateName;

    private final SharedSQLiteStatement __preparedStmtOfSoftDelete;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    private final SharedSQLiteStatement __preparedStmtOfClearFavsOfCat;

    public FavCatDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFavCat = new EntityInsertionAdapter<FavCat>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, inserting a category whose cat_id already exists deletes the
                // old row and inserts the new one instead of raising a conflict.
                return "INSERT OR REPLACE INTO `tbl_fav_cats` (`cat_id`,`name`,`cloudId`,`favcat_dirty`,`favcat_deleted`,`timestamp`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FavCat value) {
                // catId and name are declared non-null, so only cloudId needs the NULL branch.
                stmt.bindString(1, value.catId);
                stmt.bindString(2, value.name);
                if (value.cloudId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.cloudId);
                }
                // dirty and deleted are 0/1 ints widened to long for binding.
                stmt.bindLong(4, value.dirty);
                stmt.bindLong(5, value.deleted);
                stmt.bindLong(6, value.timestamp);
            }
        };
        this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The parameter order (name, dirty, timestamp, cat_id) must match the bind indexes
                // in updateName.
                return "UPDATE tbl_fav_cats SET name=?, favcat_dirty=?, timestamp=? WHERE cat_id=?";
            }
        };
        this.__preparedStmtOfSoftDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Soft delete sets dirty to 1 regardless of any caller flag, so the deletion is
                // always marked as a change.
                return "UPDATE tbl_fav_cats SET favcat_deleted=1, favcat_dirty=1, timestamp=? WHERE cat_id=?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM tbl_fav_cats WHERE cat_id=?";
            }
        };
        this.__preparedStmtOfClearFavsOfCat = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // This statement works on tbl_favorites, not tbl_fav_cats: every favourite in the
                // category loses its cat_id and takes the given dirty flag and timestamp.
                return "UPDATE tbl_favorites SET cat_id=NULL, fav_dirty=?, timestamp=? WHERE cat_id=?";
            }
        };
    }

    @Override
    void updateName(String catId, String name, int dirty, long timestamp) {
        // Throws if the calling thread is inside a suspending transaction, since this blocking
        // transaction must not run inside one.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateName.acquire();
        // A null catId binds NULL, and WHERE cat_id=NULL is never true in SQL, so the update then
        // changes no row.
        bindString(_stmt, 1, name);
        _stmt.bindLong(2, dirty);
        _stmt.bindLong(3, timestamp);
        bindString(_stmt, 4, catId);
        // Values are bound before the transaction begins. The finally ends the transaction, which
        // rolls back if setTransactionSuccessful was not reached, and releases the statement.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateName.release(_stmt);
        }
    }

    @Override
    void softDelete(String catId, long timestamp) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSoftDelete.acquire();
        _stmt.bindLong(1, timestamp);
        bindString(_stmt, 2, catId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfSoftDelete.release(_stmt);
        }
    }

    @Override
    void deleteById(String catId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        // Hard delete: favourites still pointing at this cat_id are left as they are; clearOrphans
        // is what resets such rows.
        bindString(_stmt, 1, catId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    void clearFavsOfCat(String catId, int dirty, long timestamp) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFavsOfCat.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        bindString(_stmt, 3, catId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearFavsOfCat.release(_stmt);
        }
    }

    @Override
    public void deleteCats(boolean dirty, List<String> catIds) {
        // The deletes inside the loop open transactions that nest in this one. For ids [a, b], if
        // b's delete throws, setTransactionSuccessful is skipped and a's delete rolls back too. An
        // empty list commits an empty transaction.
        __db.beginTransaction();
        try {
            super.deleteCats(dirty, catIds);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<FavCat> getCats() {
        // Soft-deleted rows are filtered out, and COLLATE NOCASE sorts names case-insensitively,
        // so "apple" comes before "Banana".
        final String _sql = "SELECT * FROM tbl_fav_cats WHERE favcat_deleted=0 ORDER BY name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        try {
            return readCats(_statement);
        } finally {
            _statement.release();
        }
    }

    @Override
    public List<FavCat> getCatsFor(String catId) {
        // With catId null the bound NULL makes cat_id<>NULL unknown for every row, so the result
        // is empty rather than every category.
        final String _sql = "SELECT * FROM tbl_fav_cats WHERE favcat_deleted=0 AND cat_id<>? ORDER BY name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (catId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, catId);
        }
        __db.assertNotSuspendingTransaction();
        try {
            return readCats(_statement);
        } finally {
            _statement.release();
        }
    }

    @Override
    public LiveData<List<FavCat>> loadCats() {
        final String _sql = "SELECT * FROM tbl_fav_cats WHERE favcat_deleted=0 ORDER BY name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData re-runs readCats whenever tbl_fav_cats is invalidated, without wrapping the
        // query in a transaction (false). The query object lives as long as the callable and is
        // released in finalize, not after each run.
        return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_fav_cats"}, false, new Callable<List<FavCat>>() {
            @Override
            public List<FavCat> call() throws Exception {
                return readCats(_statement);
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Integer> getCount() {
        final String _sql = "SELECT count(*) FROM tbl_fav_cats WHERE favcat_deleted=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_fav_cats"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // count(*) always returns one row, so the 0 only covers a cursor that cannot move
                // to its first row.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Column indexes are looked up by name once before the loop, so the mapping does not depend on
     * the column order of SELECT *; a missing column throws.
     */
    private List<FavCat> readCats(RoomSQLiteQuery _statement) {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "favcat_dirty");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "favcat_deleted");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            // The list is presized to the cursor's row count.
            final List<FavCat> _result = new ArrayList<FavCat>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FavCat _item = new FavCat();
                // catId and name are read without an isNull check because their columns are
                // non-null. favs, isExpanded and the other list-only fields keep their constructor
                // defaults, such as an empty favs list.
                _item.catId = _cursor.getString(_cursorIndexOfCatId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.cloudId = _cursor.isNull(_cursorIndexOfCloudId) ? null : _cursor.getString(_cursorIndexOfCloudId);
                _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * A null value is bound as NULL here because bindString does not take null.
     */
    private static void bindString(SupportSQLiteStatement _stmt, int index, String value) {
        if (value == null) {
            _stmt.bindNull(index);
        } else {
            _stmt.bindString(index, value);
        }
    }

    @Override
    public long insertCat(FavCat cat) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the rowid SQLite assigns to the inserted row, not cat_id, since cat_id is a
            // text key.
            long _result = __insertionAdapterOfFavCat.insertAndReturnId(cat);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void purgeDeleted() {
        // The order of purgeDeleted and clearOrphans makes no difference to the result:
        // clearOrphans already treats a soft-deleted category the same as a removed one.
        __execute("DELETE FROM tbl_fav_cats WHERE favcat_deleted=1");
    }

    @Override
    public void clearOrphans() {
        // Takes a favourite's cat_id to NULL when that id is not among the live categories. For
        // example, with live ids {a} and favourites in a, b and none, only the one in b is
        // cleared.
        __execute("UPDATE tbl_favorites SET cat_id=NULL WHERE cat_id IS NOT NULL AND cat_id NOT IN (SELECT cat_id FROM tbl_fav_cats WHERE favcat_deleted=0)");
    }

    @Override
    void softDeleteAll(long timestamp) {
        __db.assertNotSuspendingTransaction();
        // This statement is compiled for this call only and closed in the finally. The UPDATE has
        // no WHERE clause, so every row, including ones already deleted, gets the new timestamp.
        final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE tbl_fav_cats SET favcat_deleted=1, favcat_dirty=1, timestamp=?");
        _stmt.bindLong(1, timestamp);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __closeStatement(_stmt);
        }
    }

    @Override
    void deleteAllCats() {
        __execute("DELETE FROM tbl_fav_cats");
    }

    /**
     * Runs a statement without parameters in its own transaction, compiling it fresh and closing
     * it afterwards.
     */
    private void __execute(String _sql) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __closeStatement(_stmt);
        }
    }

    /**
     * close is declared to throw IOException; that error is dropped so it cannot mask an exception
     * from the transaction block it follows.
     */
    private static void __closeStatement(SupportSQLiteStatement _stmt) {
        try {
            _stmt.close();
        } catch (IOException ignored) {
        }
    }
}
