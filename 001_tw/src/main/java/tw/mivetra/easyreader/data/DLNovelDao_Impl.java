/*
 * Stores and reads download-tracking rows in the SQLite table tbl_dlnovels through Room, as the
 * concrete implementation of the abstract DLNovelDao. The constructor compiles one reusable
 * statement holder per fixed write query. Each write method borrows its holder, binds the
 * arguments, runs it inside a transaction and hands the holder back. Batch methods wrap the
 * superclass's own logic in one transaction so the whole batch commits or rolls back together.
 * Read methods map cursor columns onto DLNovel or DLNovelData fields, either once or as LiveData
 * that re-runs when Room marks the watched table as changed.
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
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each write borrows a pooled statement from one of the fields below and returns it in a finally
 * block, so a failed write does not leave that statement checked out.
 */
@SuppressWarnings("unchecked")
public final class DLNovelDao_Impl extends DLNovelDao {
    /**
     * Database shared by every method; it supplies the transactions, the invalidation tracker for
     * LiveData and the compiled statements.
     */
    private final RoomDatabase __db;
    /**
     * Builds and binds the upsert used by insertNovel; its bind order has to match the column list
     * in its SQL.
     */
    private final EntityInsertionAdapter<DLNovel> __insertionAdapterOfDLNovel;
    /**
     * Each SharedSQLiteStatement holds one fixed SQL text and lends out a compiled statement
     * through acquire and release. The field names describe the SQL each one runs, and that SQL
     * can differ from the name of the DAO method that uses it.
     */
    private final SharedSQLiteStatement __preparedStmtOfResetTmpCountByPath;
    private final SharedSQLiteStatement __preparedStmtOfResetCountsById;
    private final SharedSQLiteStatement __preparedStmtOfResetDlCountByPath;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCountsByPath;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCountsAndTimestampByPath;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfMarkPendingWithTimestampById;
    private final SharedSQLiteStatement __preparedStmtOfMarkPendingWithTimestampByPath;
    private final SharedSQLiteStatement __preparedStmtOfMarkPendingById;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

    /**
     * Only builds the statement holders here; each SQL string is compiled only when its holder is
     * first acquired, so the constructor does not touch the database.
     */
    public DLNovelDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDLNovel = new EntityInsertionAdapter<DLNovel>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For
                // example, id 0 inserts a new row, while id 12 replaces row 12 if it exists. OR
                // REPLACE drops any row that conflicts on a key before inserting.
                return "INSERT OR REPLACE INTO `tbl_dlnovels` (`_id`,`dlnovel_path`,`dlnovel_host`,`dlnovel_name`,`dlnovel_url`,`dlnovel_aid`,`dlnovel_dl_count`,`dlnovel_tmp_count`,`dlnovel_timestamp`,`pending`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DLNovel value) {
                // id is a primitive and is always bound. A value of 0 reaches the SQL as 0, and
                // nullif then replaces it with NULL.
                stmt.bindLong(1, value.id);
                // Each nullable string is bound as SQL NULL rather than an empty string, so a null
                // field reads back as null in getAll.
                if (value.path == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.path);
                }
                if (value.host == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.host);
                }
                if (value.name == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.name);
                }
                if (value.url == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.url);
                }
                if (value.aid == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.aid);
                }
                // totalCount goes to dlnovel_dl_count and downloadedCount to dlnovel_tmp_count.
                // The readers below use the same pairing, so a row written here reads back into
                // the same fields.
                stmt.bindLong(7, value.totalCount);
                stmt.bindLong(8, value.downloadedCount);
                stmt.bindLong(9, value.timestamp);
                // pending is stored as a plain integer. The queries in this class set it to 0 or 1
                // and select rows where it equals 1.
                stmt.bindLong(10, value.pending);
            }
        };
        this.__preparedStmtOfResetTmpCountByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Clears only the temporary counter and the pending flag for one path;
                // dlnovel_dl_count and the timestamp stay as they were.
                final String _query = "UPDATE tbl_dlnovels SET dlnovel_tmp_count=0, pending=0 WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfResetCountsById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Zeroes both counters and the pending flag for one id but keeps the row; used by
                // deleteById.
                final String _query = "UPDATE tbl_dlnovels SET dlnovel_dl_count=0, dlnovel_tmp_count=0, pending=0 WHERE _id=?";
                return _query;
            }
        };
        this.__preparedStmtOfResetDlCountByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Zeroes dlnovel_dl_count and pending for one path and leaves dlnovel_tmp_count
                // unchanged; used by deleteByUrl.
                final String _query = "UPDATE tbl_dlnovels SET dlnovel_dl_count=0, pending=0 WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateCountsByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholders in order are dl count, tmp count and path. Writing any counts also
                // clears the pending flag.
                final String _query = "UPDATE tbl_dlnovels SET dlnovel_dl_count=?, dlnovel_tmp_count=?, pending=0 WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateCountsAndTimestampByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Same as the counts update but also stamps the row; there are four placeholders,
                // with the path last.
                final String _query = "UPDATE tbl_dlnovels SET dlnovel_dl_count=?, dlnovel_tmp_count=?, pending=0, dlnovel_timestamp=? WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Physically removes every row whose path matches.
                final String _query = "DELETE FROM tbl_dlnovels WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Physically removes the row with the given _id; used by deleteIdCounted.
                final String _query = "DELETE FROM tbl_dlnovels WHERE _id=?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkPendingWithTimestampById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets pending to 1 and the timestamp for one id; the timestamp is bound first and
                // the id second.
                final String _query = "UPDATE tbl_dlnovels SET pending=1, dlnovel_timestamp=? WHERE _id=?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkPendingWithTimestampByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Path variant of the pending-and-timestamp update, with the timestamp bound first
                // and the path second.
                final String _query = "UPDATE tbl_dlnovels SET pending=1, dlnovel_timestamp=? WHERE dlnovel_path=?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkPendingById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only raises the pending flag and leaves counters and timestamp alone; used by
                // removeById.
                final String _query = "UPDATE tbl_dlnovels SET pending=1 WHERE _id=?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no placeholders, so callers bind nothing before executing it.
                final String _query = "DELETE FROM tbl_dlnovels";
                return _query;
            }
        };
    }

    /**
     * Returns the rowid that SQLite reports for the upserted row. With id 0 this is the newly
     * assigned id, which callers can store back on the object.
     */
    @Override
    long insertNovel(final DLNovel novel) {
        // Room throws here if the call is made from inside a suspending (coroutine) transaction,
        // where a blocking call could deadlock.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The insert runs inside its own transaction, so a failure inside the adapter leaves
            // the table unchanged once endTransaction rolls back.
            final long _result = __insertionAdapterOfDLNovel.insertAndReturnId(novel);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Clears the tmp count and the pending flag for one path. A null path is bound as NULL, and
     * dlnovel_path=NULL is never true in SQL, so it changes no row.
     */
    @Override
    public void resetTmpCountByPath(final String path) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts and released only after it ends,
        // so no other caller can rebind it mid-write.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetTmpCountByPath.acquire();
        if (path == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, path);
        }
        __db.beginTransaction();
        try {
            // The count of changed rows is discarded; callers cannot tell whether the path
            // existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing in finally returns the statement to its holder even when
            // executeUpdateDelete throws.
            __preparedStmtOfResetTmpCountByPath.release(_stmt);
        }
    }

    /**
     * Runs the reset-counts statement: the row for this id stays, with both counters and pending
     * set to 0. It returns how many rows matched, so 0 means no row had that id.
     */
    @Override
    int deleteById(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetCountsById.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfResetCountsById.release(_stmt);
        }
    }

    /**
     * Runs the reset-dl-count statement for this path, setting dlnovel_dl_count and pending to 0
     * while keeping the row and its tmp count.
     */
    @Override
    public void deleteByUrl(final String path) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetDlCountByPath.acquire();
        if (path == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, path);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfResetDlCountByPath.release(_stmt);
        }
    }

    /**
     * Overwrites both counters for a path and clears pending, returning rows changed. For example,
     * ("p", 10, 3) leaves the row with dl count 10, tmp count 3 and pending 0.
     */
    @Override
    int countByKey(final String path, final int dlCount, final int tmpCount) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCountsByPath.acquire();
        // Binding order 1, 2, 3 matches dl count, tmp count, path in the SQL; swapping dlCount and
        // tmpCount would silently store them reversed.
        _stmt.bindLong(1, dlCount);
        _stmt.bindLong(2, tmpCount);
        if (path == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, path);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateCountsByPath.release(_stmt);
        }
    }

    /**
     * Like countByKey but also stores the timestamp; returns the number of rows whose path
     * matched, or 0 for an unknown or null path.
     */
    @Override
    int updateProgressRow(final String path, final int dlCount, final int tmpCount,
            final long timestamp) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCountsAndTimestampByPath.acquire();
        // Each index is assigned explicitly so that timestamp lands on placeholder 3 and path on
        // 4, matching the UPDATE text.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, dlCount);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, tmpCount);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 4;
        if (path == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, path);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateCountsAndTimestampByPath.release(_stmt);
        }
    }

    /**
     * Deletes every row with this path and returns how many went. Several rows may share a path,
     * since nothing here limits it to one.
     */
    @Override
    int deleteName(final String path) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
        if (path == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, path);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPath.release(_stmt);
        }
    }

    /**
     * Takes a boxed Integer so null is allowed; null is bound as NULL, matches no _id and returns
     * 0.
     */
    @Override
    int deleteIdCounted(final Integer id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        // Unboxing is avoided on the null branch; calling bindLong with a null Integer would throw
        // a NullPointerException.
        if (id == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, id);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    /**
     * Runs the superclass batch logic inside one transaction, so every delete it makes commits
     * together or not at all. Unlike the single-statement methods it does not check for a
     * suspending transaction first.
     */
    @Override
    int deleteIdArrayCounted(final Integer... ids) {
        __db.beginTransaction();
        try {
            // The superclass performs the individual deletes; this override only adds the
            // surrounding transaction and passes the count through.
            final int _result = DLNovelDao_Impl.super.deleteIdArrayCounted(ids);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Marks one row pending and sets its timestamp; an id that matches nothing changes nothing and
     * reports nothing.
     */
    @Override
    public void updateTimestamp(final int id, final long ts) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingWithTimestampById.acquire();
        _stmt.bindLong(1, ts);
        _stmt.bindLong(2, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkPendingWithTimestampById.release(_stmt);
        }
    }

    /**
     * Marks all rows with this path as pending and stamps them with ts; a null path updates no
     * row.
     */
    @Override
    public void updateTimestampByUrl(final String path, final long ts) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingWithTimestampByPath.acquire();
        _stmt.bindLong(1, ts);
        if (path == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, path);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkPendingWithTimestampByPath.release(_stmt);
        }
    }

    /**
     * Wraps the superclass's removal of a list of ids in a single transaction so a partial failure
     * rolls back all of it.
     */
    @Override
    void removeIds(final List<Integer> ids) {
        __db.beginTransaction();
        try {
            // Transactions nest in Room, so statements the superclass runs through this DAO join
            // this outer transaction.
            DLNovelDao_Impl.super.removeIds(ids);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Transactional wrapper around the superclass array delete; returns whatever count the
     * superclass computes.
     */
    @Override
    int deleteIdArray(final Integer... ids) {
        __db.beginTransaction();
        try {
            final int _result = DLNovelDao_Impl.super.deleteIdArray(ids);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Only sets pending to 1 for this id; the row and its counters are kept.
     */
    @Override
    public void removeById(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingById.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkPendingById.release(_stmt);
        }
    }

    /**
     * Empties tbl_dlnovels in one statement inside a transaction; on an already empty table it
     * simply changes nothing.
     */
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStatement.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllStatement.release(_stmt);
        }
    }

    /**
     * Runs the superclass's per-name deletions as one transaction.
     */
    @Override
    void deleteNameArray(final String... names) {
        __db.beginTransaction();
        try {
            DLNovelDao_Impl.super.deleteNameArray(names);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs the superclass insert-if-absent logic in one transaction, so checking for existing rows
     * and inserting new ones cannot be interleaved with other writes on this database.
     */
    @Override
    void insertIfAbsent(final DLNovel... novels) {
        __db.beginTransaction();
        try {
            DLNovelDao_Impl.super.insertIfAbsent(novels);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Loads every row into new DLNovel objects on the calling thread; an empty table yields an
     * empty list, never null.
     */
    @Override
    public List<DLNovel> getAll() {
        final String _sql = "SELECT `tbl_dlnovels`.`_id` AS `_id`, `tbl_dlnovels`.`dlnovel_path` AS `dlnovel_path`, `tbl_dlnovels`.`dlnovel_host` AS `dlnovel_host`, `tbl_dlnovels`.`dlnovel_name` AS `dlnovel_name`, `tbl_dlnovels`.`dlnovel_url` AS `dlnovel_url`, `tbl_dlnovels`.`dlnovel_aid` AS `dlnovel_aid`, `tbl_dlnovels`.`dlnovel_dl_count` AS `dlnovel_dl_count`, `tbl_dlnovels`.`dlnovel_tmp_count` AS `dlnovel_tmp_count`, `tbl_dlnovels`.`dlnovel_timestamp` AS `dlnovel_timestamp`, `tbl_dlnovels`.`pending` AS `pending` FROM tbl_dlnovels";
        // The query has no placeholders, hence the argument count of 0 when acquiring it from
        // Room's pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indices are hard-wired to the SELECT list order; adding or reordering a selected
            // column requires updating these numbers.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfDlNovelPath = 1;
            final int _cursorIndexOfDlNovelHost = 2;
            final int _cursorIndexOfDlNovelName = 3;
            final int _cursorIndexOfDlNovelUrl = 4;
            final int _cursorIndexOfDlNovelAid = 5;
            final int _cursorIndexOfDlNovelDlCount = 6;
            final int _cursorIndexOfDlNovelTmpCount = 7;
            final int _cursorIndexOfDlNovelTimestamp = 8;
            final int _cursorIndexOfPending = 9;
            // The row count pre-sizes the list so it does not grow while the loop fills it.
            final List<DLNovel> _result = new ArrayList<DLNovel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DLNovel _item;
                _item = new DLNovel();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = _tmpId;
                // Text columns are checked for NULL first so a stored NULL becomes a Java null.
                if (_cursor.isNull(_cursorIndexOfDlNovelPath)) {
                    _item.path = null;
                } else {
                    _item.path = _cursor.getString(_cursorIndexOfDlNovelPath);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelHost)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(_cursorIndexOfDlNovelHost);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfDlNovelName);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelUrl)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(_cursorIndexOfDlNovelUrl);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelAid)) {
                    _item.aid = null;
                } else {
                    _item.aid = _cursor.getString(_cursorIndexOfDlNovelAid);
                }
                // Same pairing as the insert binding: dl count feeds totalCount and tmp count
                // feeds downloadedCount.
                _item.totalCount = _cursor.getInt(_cursorIndexOfDlNovelDlCount);
                _item.downloadedCount = _cursor.getInt(_cursorIndexOfDlNovelTmpCount);
                _item.timestamp = _cursor.getLong(_cursorIndexOfDlNovelTimestamp);
                _item.pending = _cursor.getInt(_cursorIndexOfPending);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to Room's pool even if mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite returning an int, this yields the _id of the first row whose path matches, or 0 when
     * none does. For example, a matching row with _id 7 gives 7. With several matches and no ORDER
     * BY, which one comes first is not defined.
     */
    @Override
    public int countByName(final String path) {
        final String _sql = "SELECT _id FROM tbl_dlnovels WHERE dlnovel_path=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (path == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, path);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // moveToFirst is false on an empty result, which is how the 0 fallback is reached.
            if (_cursor.moveToFirst()) {
                final int _result;
                _result = _cursor.getInt(0);
                return _result;
            } else {
                return 0;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<DLNovel> getDownloadable() {
        // A row counts as downloadable when it is marked pending or either counter is negative.
        final String _sql = "SELECT `tbl_dlnovels`.`_id` AS `_id`, `tbl_dlnovels`.`dlnovel_path` AS `dlnovel_path`, `tbl_dlnovels`.`dlnovel_host` AS `dlnovel_host`, `tbl_dlnovels`.`dlnovel_name` AS `dlnovel_name`, `tbl_dlnovels`.`dlnovel_url` AS `dlnovel_url`, `tbl_dlnovels`.`dlnovel_aid` AS `dlnovel_aid`, `tbl_dlnovels`.`dlnovel_dl_count` AS `dlnovel_dl_count`, `tbl_dlnovels`.`dlnovel_tmp_count` AS `dlnovel_tmp_count`, `tbl_dlnovels`.`dlnovel_timestamp` AS `dlnovel_timestamp`, `tbl_dlnovels`.`pending` AS `pending` FROM tbl_dlnovels WHERE pending=1 OR dlnovel_tmp_count<0 OR dlnovel_dl_count<0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfDlNovelPath = 1;
            final int _cursorIndexOfDlNovelHost = 2;
            final int _cursorIndexOfDlNovelName = 3;
            final int _cursorIndexOfDlNovelUrl = 4;
            final int _cursorIndexOfDlNovelAid = 5;
            final int _cursorIndexOfDlNovelDlCount = 6;
            final int _cursorIndexOfDlNovelTmpCount = 7;
            final int _cursorIndexOfDlNovelTimestamp = 8;
            final int _cursorIndexOfPending = 9;
            // Mapping is identical to getAll; only the WHERE clause differs.
            final List<DLNovel> _result = new ArrayList<DLNovel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DLNovel _item;
                _item = new DLNovel();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = _tmpId;
                if (_cursor.isNull(_cursorIndexOfDlNovelPath)) {
                    _item.path = null;
                } else {
                    _item.path = _cursor.getString(_cursorIndexOfDlNovelPath);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelHost)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(_cursorIndexOfDlNovelHost);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfDlNovelName);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelUrl)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(_cursorIndexOfDlNovelUrl);
                }
                if (_cursor.isNull(_cursorIndexOfDlNovelAid)) {
                    _item.aid = null;
                } else {
                    _item.aid = _cursor.getString(_cursorIndexOfDlNovelAid);
                }
                // Negative counter values are copied through unchanged, so callers can see which
                // condition selected the row.
                _item.totalCount = _cursor.getInt(_cursorIndexOfDlNovelDlCount);
                _item.downloadedCount = _cursor.getInt(_cursorIndexOfDlNovelTmpCount);
                _item.timestamp = _cursor.getLong(_cursorIndexOfDlNovelTimestamp);
                _item.pending = _cursor.getInt(_cursorIndexOfPending);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Watches the url of each pending or negative-count row. The query runs off the caller's
     * thread each time the LiveData is active and tbl_dlnovels changes.
     */
    @Override
    public LiveData<List<String>> observeAll() {
        final String _sql = "SELECT dlnovel_url FROM tbl_dlnovels WHERE pending=1 OR dlnovel_tmp_count<0 OR dlnovel_dl_count<0";
        // Acquired once and reused by every re-run of the callable below, so it must not be
        // released after the first query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table list tells Room which writes trigger a re-query; writes elsewhere do not
        // refresh this list.
        return __db.getInvalidationTracker().createLiveData(new String[] {"tbl_dlnovels"}, false, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // A fresh list is built on every run, so observers receive a new list object
                    // each time.
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _item;
                        // A NULL url is kept as a null entry rather than skipped, so list size
                        // equals the number of matching rows.
                        if (_cursor.isNull(0)) {
                            _item = null;
                        } else {
                            _item = _cursor.getString(0);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run; the statement stays alive for later runs.
                    _cursor.close();
                }
            }

            // The shared statement is returned to Room's pool only when this callable is
            // garbage-collected, which is after the LiveData that owns it is gone.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // No type converters are used by this DAO.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Runs a query supplied by the caller and re-runs it whenever the table named DLNovelData is
     * invalidated. Because the selected columns depend on that query, every column lookup below
     * may fail.
     */
    @Override
    LiveData<List<DLNovelData>> observeQuery(SimpleSQLiteQuery q) {
        final SupportSQLiteQuery sq = q;
        return __db.getInvalidationTracker().createLiveData(new String[]{"DLNovelData"}, false, new Callable<List<DLNovelData>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<DLNovelData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, sq, false, null);
                try {
                    // CursorUtil.getColumnIndex returns -1 when the column is absent, and each
                    // field below is set only when its index is not -1.
                    final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(_cursor, "fav_id");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "author");
                    final int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
                    final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
                    final int _cursorIndexOfDlNovelPath = CursorUtil.getColumnIndex(_cursor, "dlnovel_path");
                    final int _cursorIndexOfDlNovelHost = CursorUtil.getColumnIndex(_cursor, "dlnovel_host");
                    final int _cursorIndexOfDlNovelName = CursorUtil.getColumnIndex(_cursor, "dlnovel_name");
                    final int _cursorIndexOfDlNovelUrl = CursorUtil.getColumnIndex(_cursor, "dlnovel_url");
                    final int _cursorIndexOfDlNovelAid = CursorUtil.getColumnIndex(_cursor, "dlnovel_aid");
                    final int _cursorIndexOfDlNovelDlCount = CursorUtil.getColumnIndex(_cursor, "dlnovel_dl_count");
                    final int _cursorIndexOfDlNovelTmpCount = CursorUtil.getColumnIndex(_cursor, "dlnovel_tmp_count");
                    final int _cursorIndexOfDlNovelTimestamp = CursorUtil.getColumnIndex(_cursor, "dlnovel_timestamp");
                    final int _cursorIndexOfPending = CursorUtil.getColumnIndex(_cursor, "pending");
                    // Each row becomes a DLNovelData; fields whose columns were not selected keep
                    // the values the no-argument constructor gave them.
                    final List<DLNovelData> _result = new ArrayList<DLNovelData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DLNovelData _item;
                        _item = new DLNovelData();
                        // For example, a query selecting only _id and dlnovel_name sets id and
                        // name, and leaves favId, author and the rest at their defaults.
                        if (_cursorIndexOfFavId != -1) {
                            final int _tmpFavId;
                            _tmpFavId = _cursor.getInt(_cursorIndexOfFavId);
                            _item.favId = _tmpFavId;
                        }
                        if (_cursorIndexOfAuthor != -1) {
                            if (_cursor.isNull(_cursorIndexOfAuthor)) {
                                _item.author = null;
                            } else {
                                _item.author = _cursor.getString(_cursorIndexOfAuthor);
                            }
                        }
                        if (_cursorIndexOfTag != -1) {
                            if (_cursor.isNull(_cursorIndexOfTag)) {
                                _item.tag = null;
                            } else {
                                _item.tag = _cursor.getString(_cursorIndexOfTag);
                            }
                        }
                        // noteId is read as a long, unlike the int ids, so values beyond the int
                        // range are not truncated.
                        if (_cursorIndexOfNoteId != -1) {
                            final long _tmpNoteId;
                            _tmpNoteId = _cursor.getLong(_cursorIndexOfNoteId);
                            _item.noteId = _tmpNoteId;
                        }
                        if (_cursorIndexOfId != -1) {
                            final int _tmpId;
                            _tmpId = _cursor.getInt(_cursorIndexOfId);
                            _item.id = _tmpId;
                        }
                        if (_cursorIndexOfDlNovelPath != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelPath)) {
                                _item.path = null;
                            } else {
                                _item.path = _cursor.getString(_cursorIndexOfDlNovelPath);
                            }
                        }
                        if (_cursorIndexOfDlNovelHost != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelHost)) {
                                _item.host = null;
                            } else {
                                _item.host = _cursor.getString(_cursorIndexOfDlNovelHost);
                            }
                        }
                        if (_cursorIndexOfDlNovelName != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelName)) {
                                _item.name = null;
                            } else {
                                _item.name = _cursor.getString(_cursorIndexOfDlNovelName);
                            }
                        }
                        if (_cursorIndexOfDlNovelUrl != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelUrl)) {
                                _item.url = null;
                            } else {
                                _item.url = _cursor.getString(_cursorIndexOfDlNovelUrl);
                            }
                        }
                        if (_cursorIndexOfDlNovelAid != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelAid)) {
                                _item.aid = null;
                            } else {
                                _item.aid = _cursor.getString(_cursorIndexOfDlNovelAid);
                            }
                        }
                        // Same column-to-field pairing as the fixed queries, so filtered and
                        // unfiltered results are interpreted the same way.
                        if (_cursorIndexOfDlNovelDlCount != -1) {
                            final int _tmpDlCount;
                            _tmpDlCount = _cursor.getInt(_cursorIndexOfDlNovelDlCount);
                            _item.totalCount = _tmpDlCount;
                        }
                        if (_cursorIndexOfDlNovelTmpCount != -1) {
                            final int _tmpTmpCount;
                            _tmpTmpCount = _cursor.getInt(_cursorIndexOfDlNovelTmpCount);
                            _item.downloadedCount = _tmpTmpCount;
                        }
                        // The timestamp is read with getLong; reading it as an int would truncate
                        // large values.
                        if (_cursorIndexOfDlNovelTimestamp != -1) {
                            final long _tmpCreated;
                            _tmpCreated = _cursor.getLong(_cursorIndexOfDlNovelTimestamp);
                            _item.timestamp = _tmpCreated;
                        }
                        if (_cursorIndexOfPending != -1) {
                            final int _tmpPending;
                            _tmpPending = _cursor.getInt(_cursorIndexOfPending);
                            _item.pending = _tmpPending;
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The caller's query object is not released here, as it is not a pooled
                    // RoomSQLiteQuery; only the cursor needs closing.
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Behaves exactly like observeQuery. The caller's query decides which rows and columns appear,
     * and the same DLNovelData table name triggers re-runs.
     */
    @Override
    LiveData<List<DLNovelData>> observeFilteredQuery(SimpleSQLiteQuery q) {
        final SupportSQLiteQuery sq = q;
        return __db.getInvalidationTracker().createLiveData(new String[]{"DLNovelData"}, false, new Callable<List<DLNovelData>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<DLNovelData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, sq, false, null);
                try {
                    // Missing columns are tolerated the same way as in observeQuery, by leaving
                    // the matching field unset.
                    final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(_cursor, "fav_id");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "author");
                    final int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
                    final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
                    final int _cursorIndexOfDlNovelPath = CursorUtil.getColumnIndex(_cursor, "dlnovel_path");
                    final int _cursorIndexOfDlNovelHost = CursorUtil.getColumnIndex(_cursor, "dlnovel_host");
                    final int _cursorIndexOfDlNovelName = CursorUtil.getColumnIndex(_cursor, "dlnovel_name");
                    final int _cursorIndexOfDlNovelUrl = CursorUtil.getColumnIndex(_cursor, "dlnovel_url");
                    final int _cursorIndexOfDlNovelAid = CursorUtil.getColumnIndex(_cursor, "dlnovel_aid");
                    final int _cursorIndexOfDlNovelDlCount = CursorUtil.getColumnIndex(_cursor, "dlnovel_dl_count");
                    final int _cursorIndexOfDlNovelTmpCount = CursorUtil.getColumnIndex(_cursor, "dlnovel_tmp_count");
                    final int _cursorIndexOfDlNovelTimestamp = CursorUtil.getColumnIndex(_cursor, "dlnovel_timestamp");
                    final int _cursorIndexOfPending = CursorUtil.getColumnIndex(_cursor, "pending");
                    final List<DLNovelData> _result = new ArrayList<DLNovelData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DLNovelData _item;
                        _item = new DLNovelData();
                        // Absent columns leave the field at its default, as in observeQuery.
                        if (_cursorIndexOfFavId != -1) {
                            final int _tmpFavId;
                            _tmpFavId = _cursor.getInt(_cursorIndexOfFavId);
                            _item.favId = _tmpFavId;
                        }
                        if (_cursorIndexOfAuthor != -1) {
                            if (_cursor.isNull(_cursorIndexOfAuthor)) {
                                _item.author = null;
                            } else {
                                _item.author = _cursor.getString(_cursorIndexOfAuthor);
                            }
                        }
                        if (_cursorIndexOfTag != -1) {
                            if (_cursor.isNull(_cursorIndexOfTag)) {
                                _item.tag = null;
                            } else {
                                _item.tag = _cursor.getString(_cursorIndexOfTag);
                            }
                        }
                        if (_cursorIndexOfNoteId != -1) {
                            final long _tmpNoteId;
                            _tmpNoteId = _cursor.getLong(_cursorIndexOfNoteId);
                            _item.noteId = _tmpNoteId;
                        }
                        if (_cursorIndexOfId != -1) {
                            final int _tmpId;
                            _tmpId = _cursor.getInt(_cursorIndexOfId);
                            _item.id = _tmpId;
                        }
                        if (_cursorIndexOfDlNovelPath != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelPath)) {
                                _item.path = null;
                            } else {
                                _item.path = _cursor.getString(_cursorIndexOfDlNovelPath);
                            }
                        }
                        if (_cursorIndexOfDlNovelHost != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelHost)) {
                                _item.host = null;
                            } else {
                                _item.host = _cursor.getString(_cursorIndexOfDlNovelHost);
                            }
                        }
                        if (_cursorIndexOfDlNovelName != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelName)) {
                                _item.name = null;
                            } else {
                                _item.name = _cursor.getString(_cursorIndexOfDlNovelName);
                            }
                        }
                        if (_cursorIndexOfDlNovelUrl != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelUrl)) {
                                _item.url = null;
                            } else {
                                _item.url = _cursor.getString(_cursorIndexOfDlNovelUrl);
                            }
                        }
                        if (_cursorIndexOfDlNovelAid != -1) {
                            if (_cursor.isNull(_cursorIndexOfDlNovelAid)) {
                                _item.aid = null;
                            } else {
                                _item.aid = _cursor.getString(_cursorIndexOfDlNovelAid);
                            }
                        }
                        // Counts follow the same dl-to-totalCount and tmp-to-downloadedCount
                        // pairing.
                        if (_cursorIndexOfDlNovelDlCount != -1) {
                            final int _tmpDlCount;
                            _tmpDlCount = _cursor.getInt(_cursorIndexOfDlNovelDlCount);
                            _item.totalCount = _tmpDlCount;
                        }
                        if (_cursorIndexOfDlNovelTmpCount != -1) {
                            final int _tmpTmpCount;
                            _tmpTmpCount = _cursor.getInt(_cursorIndexOfDlNovelTmpCount);
                            _item.downloadedCount = _tmpTmpCount;
                        }
                        if (_cursorIndexOfDlNovelTimestamp != -1) {
                            final long _tmpCreated;
                            _tmpCreated = _cursor.getLong(_cursorIndexOfDlNovelTimestamp);
                            _item.timestamp = _tmpCreated;
                        }
                        if (_cursorIndexOfPending != -1) {
                            final int _tmpPending;
                            _tmpPending = _cursor.getInt(_cursorIndexOfPending);
                            _item.pending = _tmpPending;
                        }
                        // Every cursor row produces one item, even if no mapped column was
                        // present, in which case the item holds only defaults.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Deletes every row with this name. It compiles its own statement on each call instead of
     * borrowing a pooled one, and closes it afterwards.
     */
    @Override
    public void deleteAllByName(final String name) {
        __db.assertNotSuspendingTransaction();
        // Compiling here means this SQL is parsed on every call, unlike the pooled statements
        // prepared in the constructor.
        final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM tbl_dlnovels WHERE dlnovel_name=?");
        // A null name is bound as NULL, and dlnovel_name=NULL matches nothing, so no row is
        // deleted.
        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        __db.beginTransaction();
        try {
            // The number of deleted rows is discarded, so callers cannot distinguish zero matches
            // from several.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            // The transaction ends before the statement is closed, so the delete is committed or
            // rolled back first.
            __db.endTransaction();
            try {
                // The statement is closed because, unlike the pooled ones, nothing will reuse it;
                // an IOException from close is swallowed so it cannot replace an earlier
                // exception.
                _stmt.close();
            } catch (IOException ignored) {
            }
        }
    }
}
