/*
 * Provides database access for the tbl_dlqueues table. It inserts DLQueue rows, moves rows between
 * numeric status values, deletes rows by status, URL or id, and reads rows back as single rows,
 * lists, counts, or through caller-built queries mapped into DLQueueData. The constructor builds
 * an insertion adapter and a set of reusable statements over the shared RoomDatabase. Most write
 * methods acquire one of those statements, bind arguments, run it inside a transaction and release
 * it in a finally block. The fixed-SQL read methods acquire a pooled RoomSQLiteQuery, copy cursor
 * columns onto DLQueue fields, and close the cursor before returning; observeQuery wraps the same
 * mapping as queryList in LiveData that re-runs when tbl_dlqueues changes.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements DLQueueDao's abstract operations. Apart from the database handle, its only state is
 * the insertion adapter and the shared statements built in the constructor, and all of these
 * fields are final.
 */
public final class DLQueueDao_Impl extends DLQueueDao {
  /**
   * The database that every statement, query and transaction below runs against. It also supplies
   * the invalidation tracker that observeQuery uses to re-run its query.
   */
  private final RoomDatabase __db;

  /**
   * Writes one DLQueue per call with the INSERT OR REPLACE text from the constructor; insert uses
   * it to get back the id of the written row.
   */
  private final EntityInsertionAdapter<DLQueue> __insertionAdapterOfDLQueue;

  /**
   * Each SharedSQLiteStatement holds one fixed SQL text and hands out a compiled statement through
   * acquire. That statement must be returned through release once the call ends so the cached copy
   * can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUrl;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNotCompleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Used by pauseAll to move every status 0 row to status 2; the ByUrl variant below is used by
   * pauseByUrl.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkPendingAsQueued;

  private final SharedSQLiteStatement __preparedStmtOfMarkPendingAsQueuedByUrl;

  /**
   * Used by resumeAll and, in its ByUrl form, by resumeByUrl; it reverses the pause move by
   * returning status 2 rows to 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetQueued;

  private final SharedSQLiteStatement __preparedStmtOfResetQueuedByUrl;

  /**
   * Used by retryAll, which returns status -1 rows to 0; the ByUrl form is used by retryByUrl.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetFailed;

  /**
   * Used by resetRunning, which returns status 1 rows to 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetPaused;

  private final SharedSQLiteStatement __preparedStmtOfResetFailedByUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAllStatusMemo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusMemoById;

  /**
   * Only creates the statement objects. Each createQuery runs later, when its statement is
   * acquired, so no SQL is compiled at construction time.
   */
  public DLQueueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDLQueue = new EntityInsertionAdapter<DLQueue>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a DLQueue whose id is still 0 is not written
        // with the literal key 0. Under OR REPLACE, a row that clashes with an existing row on a
        // unique column replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `tbl_dlqueues` (`_id`,`host`,`novelname`,`novelurl`,`chaptername`,`chapterurl`,`status`,`memo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DLQueue value) {
        // Positions 1 to 8 follow the column list of the INSERT. id and status are primitives
        // bound directly, while each String field binds NULL when it is null, because bindString
        // does not accept null.
        stmt.bindLong(1, value.id);
        if (value.host == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.host);
        }
        if (value.novelName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.novelName);
        }
        if (value.novelUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.novelUrl);
        }
        if (value.chapterName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.chapterName);
        }
        if (value.chapterUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.chapterUrl);
        }
        stmt.bindLong(7, value.status);
        if (value.memo == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.memo);
        }
      }
    };
    this.__preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with status 1 survive this delete. A NULL url matches nothing, because
        // novelurl=NULL is never true in SQL.
        final String _query = "DELETE FROM tbl_dlqueues WHERE status<>1 AND novelurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNotCompleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps status 1 rows in every novel and removes rows with any other status.
        final String _query = "DELETE FROM tbl_dlqueues WHERE status<>1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_dlqueues";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPendingAsQueued = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=2 WHERE status=0";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPendingAsQueuedByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=2 WHERE status=0 AND novelurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfResetQueued = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=0 WHERE status=2";
        return _query;
      }
    };
    this.__preparedStmtOfResetQueuedByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=0 WHERE status=2 AND novelurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfResetFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=0 WHERE status=-1";
        return _query;
      }
    };
    this.__preparedStmtOfResetPaused = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=0 WHERE status=1";
        return _query;
      }
    };
    this.__preparedStmtOfResetFailedByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_dlqueues SET status=0 WHERE status=-1 AND novelurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllStatusMemo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table takes the bound status and memo.
        final String _query = "UPDATE tbl_dlqueues SET status=?, memo=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatusMemoById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Bind order is status, memo, then the row id, matching the three placeholders.
        final String _query = "UPDATE tbl_dlqueues SET status=?, memo=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final DLQueue q) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the row id SQLite assigned to the written row, or -1 if the
      // insert failed without throwing.
      long _result = __insertionAdapterOfDLQueue.insertAndReturnId(q);
      // Without this mark, endTransaction rolls the insert back. An exception skips the mark, so
      // the finally block undoes the write.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertAll(final List<DLQueue> list) {
    // Wraps the superclass insertAll in a single transaction. Any writes it makes commit together,
    // or all roll back if it throws before the successful mark.
    __db.beginTransaction();
    try {
      long[] _result = super.insertAll(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  int updateStatus(final int qid, final int status, final String memo) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusMemoById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    if (memo == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, memo);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, qid);
    // The arguments are bound before the transaction begins; only execution happens inside it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction inside finally, so the cached statement is handed back even
      // when execution throws.
      __preparedStmtOfUpdateStatusMemoById.release(_stmt);
    }
  }

  @Override
  public int setAllStatus(final int status, final String memo) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllStatusMemo.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    if (memo == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, memo);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllStatusMemo.release(_stmt);
    }
  }

  @Override
  public int retryAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetFailed.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetFailed.release(_stmt);
    }
  }

  @Override
  public int retryByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetFailedByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetFailedByUrl.release(_stmt);
    }
  }

  @Override
  public int resetRunning() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetPaused.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetPaused.release(_stmt);
    }
  }

  @Override
  public int pauseByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingAsQueuedByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkPendingAsQueuedByUrl.release(_stmt);
    }
  }

  @Override
  public int pauseAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPendingAsQueued.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkPendingAsQueued.release(_stmt);
    }
  }

  @Override
  public int resumeByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetQueuedByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetQueuedByUrl.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int resumeAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetQueued.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetQueued.release(_stmt);
    }
  }

  @Override
  public int deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUrl.release(_stmt);
    }
  }

  @Override
  int deleteQueueIdArray(final Integer... idArray) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_dlqueues WHERE _id IN (");
    final int _inputSize = idArray.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idArray) {
      // A null element binds NULL, which never satisfies the IN test, so it deletes nothing; its
      // position still advances so later ids line up.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotCompleted.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNotCompleted.release(_stmt);
    }
  }

  @Override
  public List<DLQueue> getAll() {
    final String _sql = "SELECT `tbl_dlqueues`.`_id` AS `_id`, `tbl_dlqueues`.`host` AS `host`, `tbl_dlqueues`.`novelname` AS `novelname`, `tbl_dlqueues`.`novelurl` AS `novelurl`, `tbl_dlqueues`.`chaptername` AS `chaptername`, `tbl_dlqueues`.`chapterurl` AS `chapterurl`, `tbl_dlqueues`.`status` AS `status`, `tbl_dlqueues`.`memo` AS `memo` FROM tbl_dlqueues ORDER BY _id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getCount sizes the list up front; the loop then adds one DLQueue per row in ascending _id
      // order.
      final List<DLQueue> _result = new ArrayList<DLQueue>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLQueue _item;
        _item = new DLQueue();
        _item.id = _cursor.getInt(0);
        if (_cursor.isNull(1)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(1);
        }
        if (_cursor.isNull(2)) {
          _item.novelName = null;
        } else {
          _item.novelName = _cursor.getString(2);
        }
        if (_cursor.isNull(3)) {
          _item.novelUrl = null;
        } else {
          _item.novelUrl = _cursor.getString(3);
        }
        if (_cursor.isNull(4)) {
          _item.chapterName = null;
        } else {
          _item.chapterName = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(5);
        }
        _item.status = _cursor.getInt(6);
        if (_cursor.isNull(7)) {
          _item.memo = null;
        } else {
          _item.memo = _cursor.getString(7);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both happen even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  DLQueue getFirstByUrl(final String url) {
    final String _sql = "SELECT * FROM tbl_dlqueues WHERE chapterurl=? AND status<>1 AND status<>0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * gives no declared column order, so indexes are looked up by name.
      // getColumnIndexOrThrow throws if the table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfNovelName = CursorUtil.getColumnIndexOrThrow(_cursor, "novelname");
      final int _cursorIndexOfNovelUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "novelurl");
      final int _cursorIndexOfChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "chaptername");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndexOrThrow(_cursor, "memo");
      final DLQueue _result;
      if(_cursor.moveToFirst()) {
        _result = new DLQueue();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _result.host = null;
        } else {
          _result.host = _cursor.getString(_cursorIndexOfHost);
        }
        if (_cursor.isNull(_cursorIndexOfNovelName)) {
          _result.novelName = null;
        } else {
          _result.novelName = _cursor.getString(_cursorIndexOfNovelName);
        }
        if (_cursor.isNull(_cursorIndexOfNovelUrl)) {
          _result.novelUrl = null;
        } else {
          _result.novelUrl = _cursor.getString(_cursorIndexOfNovelUrl);
        }
        if (_cursor.isNull(_cursorIndexOfChapterName)) {
          _result.chapterName = null;
        } else {
          _result.chapterName = _cursor.getString(_cursorIndexOfChapterName);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _result.chapterUrl = null;
        } else {
          _result.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfMemo)) {
          _result.memo = null;
        } else {
          _result.memo = _cursor.getString(_cursorIndexOfMemo);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DLQueue getFirst() {
    final String _sql = "SELECT `tbl_dlqueues`.`_id` AS `_id`, `tbl_dlqueues`.`host` AS `host`, `tbl_dlqueues`.`novelname` AS `novelname`, `tbl_dlqueues`.`novelurl` AS `novelurl`, `tbl_dlqueues`.`chaptername` AS `chaptername`, `tbl_dlqueues`.`chapterurl` AS `chapterurl`, `tbl_dlqueues`.`status` AS `status`, `tbl_dlqueues`.`memo` AS `memo` FROM tbl_dlqueues WHERE status=0 ORDER BY _id ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final DLQueue _result;
      if(_cursor.moveToFirst()) {
        _result = new DLQueue();
        // Positions 0 to 7 follow the explicit column list of this SELECT, the same order getAll
        // relies on.
        _result.id = _cursor.getInt(0);
        if (_cursor.isNull(1)) {
          _result.host = null;
        } else {
          _result.host = _cursor.getString(1);
        }
        if (_cursor.isNull(2)) {
          _result.novelName = null;
        } else {
          _result.novelName = _cursor.getString(2);
        }
        if (_cursor.isNull(3)) {
          _result.novelUrl = null;
        } else {
          _result.novelUrl = _cursor.getString(3);
        }
        if (_cursor.isNull(4)) {
          _result.chapterName = null;
        } else {
          _result.chapterName = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _result.chapterUrl = null;
        } else {
          _result.chapterUrl = _cursor.getString(5);
        }
        _result.status = _cursor.getInt(6);
        if (_cursor.isNull(7)) {
          _result.memo = null;
        } else {
          _result.memo = _cursor.getString(7);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  int countByStatusAndUrl(final int status, final String url) {
    final String _sql = "SELECT COUNT(_id) FROM tbl_dlqueues WHERE status=? AND novelurl=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    _argIndex = 2;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteDoneByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM tbl_dlqueues WHERE status=3 AND novelurl=?");
    if (url == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, url);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // SupportSQLiteStatement is Closeable, so close may throw IOException. That exception is
      // ignored so it cannot replace the returned count or an earlier failure.
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  public int getQueueCount() {
    final String _sql = "SELECT COUNT(_id) FROM tbl_dlqueues WHERE status=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  List<DLQueueData> queryList(final SimpleSQLiteQuery sqlQuery) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
    try {
      final int _cursorIndexOfFailedCnt = CursorUtil.getColumnIndex(_cursor, "failed_cnt");
      final int _cursorIndexOfPausedCnt = CursorUtil.getColumnIndex(_cursor, "paused_cnt");
      final int _cursorIndexOfProcessingCnt = CursorUtil.getColumnIndex(_cursor, "processing_cnt");
      final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndex(_cursor, "is_group");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "host");
      final int _cursorIndexOfNovelName = CursorUtil.getColumnIndex(_cursor, "novelname");
      final int _cursorIndexOfNovelUrl = CursorUtil.getColumnIndex(_cursor, "novelurl");
      final int _cursorIndexOfChapterName = CursorUtil.getColumnIndex(_cursor, "chaptername");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndex(_cursor, "chapterurl");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "status");
      final int _cursorIndexOfMemo = CursorUtil.getColumnIndex(_cursor, "memo");
      // One DLQueueData is added per cursor row, so an empty result gives an empty list.
      final List<DLQueueData> _result = new ArrayList<DLQueueData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLQueue _tmpQueue;
        // The embedded queue is built only when at least one of its columns holds a value
        if ((_cursorIndexOfId != -1 && !_cursor.isNull(_cursorIndexOfId)) || (_cursorIndexOfHost != -1 && !_cursor.isNull(_cursorIndexOfHost)) || (_cursorIndexOfNovelName != -1 && !_cursor.isNull(_cursorIndexOfNovelName)) || (_cursorIndexOfNovelUrl != -1 && !_cursor.isNull(_cursorIndexOfNovelUrl)) || (_cursorIndexOfChapterName != -1 && !_cursor.isNull(_cursorIndexOfChapterName)) || (_cursorIndexOfChapterUrl != -1 && !_cursor.isNull(_cursorIndexOfChapterUrl)) || (_cursorIndexOfStatus != -1 && !_cursor.isNull(_cursorIndexOfStatus)) || (_cursorIndexOfMemo != -1 && !_cursor.isNull(_cursorIndexOfMemo))) {
          _tmpQueue = new DLQueue();
          // Inside this branch, each present column is copied onto the queue, and string columns
          // that hold NULL stay null.
          if (_cursorIndexOfId != -1) {
            _tmpQueue.id = _cursor.getInt(_cursorIndexOfId);
          }
          if (_cursorIndexOfHost != -1) {
            if (_cursor.isNull(_cursorIndexOfHost)) {
              _tmpQueue.host = null;
            } else {
              _tmpQueue.host = _cursor.getString(_cursorIndexOfHost);
            }
          }
          if (_cursorIndexOfNovelName != -1) {
            if (_cursor.isNull(_cursorIndexOfNovelName)) {
              _tmpQueue.novelName = null;
            } else {
              _tmpQueue.novelName = _cursor.getString(_cursorIndexOfNovelName);
            }
          }
          if (_cursorIndexOfNovelUrl != -1) {
            if (_cursor.isNull(_cursorIndexOfNovelUrl)) {
              _tmpQueue.novelUrl = null;
            } else {
              _tmpQueue.novelUrl = _cursor.getString(_cursorIndexOfNovelUrl);
            }
          }
          if (_cursorIndexOfChapterName != -1) {
            if (_cursor.isNull(_cursorIndexOfChapterName)) {
              _tmpQueue.chapterName = null;
            } else {
              _tmpQueue.chapterName = _cursor.getString(_cursorIndexOfChapterName);
            }
          }
          if (_cursorIndexOfChapterUrl != -1) {
            if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
              _tmpQueue.chapterUrl = null;
            } else {
              _tmpQueue.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
            }
          }
          if (_cursorIndexOfStatus != -1) {
            _tmpQueue.status = _cursor.getInt(_cursorIndexOfStatus);
          }
          if (_cursorIndexOfMemo != -1) {
            if (_cursor.isNull(_cursorIndexOfMemo)) {
              _tmpQueue.memo = null;
            } else {
              _tmpQueue.memo = _cursor.getString(_cursorIndexOfMemo);
            }
          }
        }  else  {
          // Reached when no queue column is present in the result, or all present ones are NULL.
          // For example, a query selecting only failed_cnt and is_group gives every item a null
          // queue.
          _tmpQueue = null;
        }
        final DLQueueData _item;
        _item = new DLQueueData();
        // The four extra columns map onto DLQueueData as failed_cnt to progress, paused_cnt to
        // position, processing_cnt to priority and is_group to state.
        if (_cursorIndexOfFailedCnt != -1) {
          _item.progress = _cursor.getInt(_cursorIndexOfFailedCnt);
        }
        if (_cursorIndexOfPausedCnt != -1) {
          _item.position = _cursor.getInt(_cursorIndexOfPausedCnt);
        }
        if (_cursorIndexOfProcessingCnt != -1) {
          _item.priority = _cursor.getInt(_cursorIndexOfProcessingCnt);
        }
        if (_cursorIndexOfIsGroup != -1) {
          _item.state = _cursor.getInt(_cursorIndexOfIsGroup);
        }
        // The queue built above, or null, is attached after the extra columns are set.
        _item.queue = _tmpQueue;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Returns an empty list because every mapped field is an int or a String that the cursor reads
   * directly, so no type converters are involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  LiveData<List<DLQueueData>> observeQuery(final SimpleSQLiteQuery sqlQuery) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"tbl_dlqueues"}, false, new Callable<List<DLQueueData>>() {
      @Override
      public List<DLQueueData> call() {
        // The mapping below matches queryList step for step, so any change to the column mapping
        // has to be made in both places.
        final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
        try {
          final int _cursorIndexOfFailedCnt = CursorUtil.getColumnIndex(_cursor, "failed_cnt");
          final int _cursorIndexOfPausedCnt = CursorUtil.getColumnIndex(_cursor, "paused_cnt");
          final int _cursorIndexOfProcessingCnt = CursorUtil.getColumnIndex(_cursor, "processing_cnt");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndex(_cursor, "is_group");
          final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "host");
          final int _cursorIndexOfNovelName = CursorUtil.getColumnIndex(_cursor, "novelname");
          final int _cursorIndexOfNovelUrl = CursorUtil.getColumnIndex(_cursor, "novelurl");
          final int _cursorIndexOfChapterName = CursorUtil.getColumnIndex(_cursor, "chaptername");
          final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndex(_cursor, "chapterurl");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "status");
          final int _cursorIndexOfMemo = CursorUtil.getColumnIndex(_cursor, "memo");
          // Each re-run builds a new list, so observers receive a fresh list object after every
          // change to the table.
          final List<DLQueueData> _result = new ArrayList<DLQueueData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DLQueue _tmpQueue;
            if ((_cursorIndexOfId != -1 && !_cursor.isNull(_cursorIndexOfId)) || (_cursorIndexOfHost != -1 && !_cursor.isNull(_cursorIndexOfHost)) || (_cursorIndexOfNovelName != -1 && !_cursor.isNull(_cursorIndexOfNovelName)) || (_cursorIndexOfNovelUrl != -1 && !_cursor.isNull(_cursorIndexOfNovelUrl)) || (_cursorIndexOfChapterName != -1 && !_cursor.isNull(_cursorIndexOfChapterName)) || (_cursorIndexOfChapterUrl != -1 && !_cursor.isNull(_cursorIndexOfChapterUrl)) || (_cursorIndexOfStatus != -1 && !_cursor.isNull(_cursorIndexOfStatus)) || (_cursorIndexOfMemo != -1 && !_cursor.isNull(_cursorIndexOfMemo))) {
              _tmpQueue = new DLQueue();
              if (_cursorIndexOfId != -1) {
                _tmpQueue.id = _cursor.getInt(_cursorIndexOfId);
              }
              if (_cursorIndexOfHost != -1) {
                if (_cursor.isNull(_cursorIndexOfHost)) {
                  _tmpQueue.host = null;
                } else {
                  _tmpQueue.host = _cursor.getString(_cursorIndexOfHost);
                }
              }
              if (_cursorIndexOfNovelName != -1) {
                if (_cursor.isNull(_cursorIndexOfNovelName)) {
                  _tmpQueue.novelName = null;
                } else {
                  _tmpQueue.novelName = _cursor.getString(_cursorIndexOfNovelName);
                }
              }
              if (_cursorIndexOfNovelUrl != -1) {
                if (_cursor.isNull(_cursorIndexOfNovelUrl)) {
                  _tmpQueue.novelUrl = null;
                } else {
                  _tmpQueue.novelUrl = _cursor.getString(_cursorIndexOfNovelUrl);
                }
              }
              if (_cursorIndexOfChapterName != -1) {
                if (_cursor.isNull(_cursorIndexOfChapterName)) {
                  _tmpQueue.chapterName = null;
                } else {
                  _tmpQueue.chapterName = _cursor.getString(_cursorIndexOfChapterName);
                }
              }
              if (_cursorIndexOfChapterUrl != -1) {
                if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
                  _tmpQueue.chapterUrl = null;
                } else {
                  _tmpQueue.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
                }
              }
              if (_cursorIndexOfStatus != -1) {
                _tmpQueue.status = _cursor.getInt(_cursorIndexOfStatus);
              }
              if (_cursorIndexOfMemo != -1) {
                if (_cursor.isNull(_cursorIndexOfMemo)) {
                  _tmpQueue.memo = null;
                } else {
                  _tmpQueue.memo = _cursor.getString(_cursorIndexOfMemo);
                }
              }
            }  else  {
              _tmpQueue = null;
            }
            final DLQueueData _item;
            _item = new DLQueueData();
            if (_cursorIndexOfFailedCnt != -1) {
              _item.progress = _cursor.getInt(_cursorIndexOfFailedCnt);
            }
            if (_cursorIndexOfPausedCnt != -1) {
              _item.position = _cursor.getInt(_cursorIndexOfPausedCnt);
            }
            if (_cursorIndexOfProcessingCnt != -1) {
              _item.priority = _cursor.getInt(_cursorIndexOfProcessingCnt);
            }
            if (_cursorIndexOfIsGroup != -1) {
              _item.state = _cursor.getInt(_cursorIndexOfIsGroup);
            }
            _item.queue = _tmpQueue;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run; the LiveData keeps only the list that was built.
          _cursor.close();
        }
      }
    });
  }
}
