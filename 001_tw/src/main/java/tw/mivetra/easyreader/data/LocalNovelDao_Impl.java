/*
 * Implements LocalNovelDao on a RoomDatabase. The constructor prepares one insertion adapter and
 * four reusable delete statements. Each method binds its arguments and runs its work between
 * beginTransaction and endTransaction, marking success before the end. Statements and cursors are
 * given back in finally blocks. The two @Transaction methods are overridden to wrap the superclass
 * loop in one transaction, so the per-row deletes it calls run nested inside it. Reads copy cursor
 * columns into LocalNovel or LocalNovelLog fields, and observeQuery gives a Callable to the
 * invalidation tracker, which runs the query again when LocalNovelLog changes.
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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class LocalNovelDao_Impl extends LocalNovelDao {
  /**
   * Every statement, query and transaction in this class runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR IGNORE statement that both insert methods use.
   */
  private final EntityInsertionAdapter<LocalNovel> __insertionAdapterOfLocalNovel;

  /**
   * Each SharedSQLiteStatement compiles its SQL once and is lent out through acquire, so every
   * method that acquires one must release it in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllNovels;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByFolder;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

  public LocalNovelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalNovel = new EntityInsertionAdapter<LocalNovel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL so that SQLite assigns a fresh _id, while any
        // other rowId is inserted as given. For example, a new LocalNovel whose rowId is still 0
        // gets the next free id.
        return "INSERT OR IGNORE INTO `tbl_localnovels` (`_id`,`localnovel_folder`,`localnovel_path`,`localnovel_name`,`localnovel_dir`,`localnovel_timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalNovel value) {
        // Bind indexes 1 to 6 follow the column list in createQuery. Nullable strings bind NULL
        // explicitly, and the int and long fields are always bound as numbers.
        stmt.bindLong(1, value.rowId);
        if (value.folder == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.folder);
        }
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        stmt.bindLong(5, value.dir);
        stmt.bindLong(6, value.timestamp);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_localnovels WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllNovels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_localnovels";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFolder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_localnovels WHERE localnovel_folder=? OR localnovel_folder LIKE ? || '/%'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_localnovels WHERE localnovel_path=?";
        return _query;
      }
    };
  }

  @Override
  public long[] insertNovels(final LocalNovel... data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter runs the statement once per element and collects each row id. The surrounding
      // transaction commits the whole batch together or rolls it all back.
      long[] _result = __insertionAdapterOfLocalNovel.insertAndReturnIdsArray(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertNovelList(final List<LocalNovel> data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfLocalNovel.insertAndReturnIdsArray(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllNovels() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it goes back to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNovels.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllNovels.release(_stmt);
    }
  }

  @Override
  void deleteEntriesFor(final boolean resetLastRead, final String... folders) {
    // Wraps the superclass loop so that each deleteByFolder and deleteByPath call runs nested
    // inside this one transaction. If any of them throws, setTransactionSuccessful is skipped and
    // endTransaction rolls back every delete of the call.
    __db.beginTransaction();
    try {
      super.deleteEntriesFor(resetLastRead, folders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void deleteIdsInTransaction(final Integer... ids) {
    // Works the same way for id deletes: each deleteById call nests inside this transaction, so
    // the whole batch is applied together or not at all.
    __db.beginTransaction();
    try {
      super.deleteIdsInTransaction(ids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void deleteById(final Integer id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and _id=NULL matches no row, so nothing is deleted.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, id.intValue());
    }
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
  public void deleteByPath(final String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
    int _argIndex = 1;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPath.release(_stmt);
    }
  }

  @Override
  void deleteByFolder(final String folder) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFolder.acquire();
    // The folder is bound twice, once for the equality test and once as the prefix in folder ||
    // '/%'. With a null folder both tests give NULL and nothing is deleted.
    int _argIndex = 1;
    if (folder == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folder);
    }
    _argIndex = 2;
    if (folder == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folder);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFolder.release(_stmt);
    }
  }

  @Override
  public LocalNovel getNovelByPath(final String path) {
    final String _sql = "SELECT * FROM tbl_localnovels WHERE localnovel_path=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "localnovel_folder");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localnovel_path");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "localnovel_name");
      final int _cursorIndexOfDir = CursorUtil.getColumnIndexOrThrow(_cursor, "localnovel_dir");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "localnovel_timestamp");
      final LocalNovel _result;
      // Paths are unique only together with their folder, so several rows may match. Only the
      // first row the cursor returns is read, and no match gives null.
      if(_cursor.moveToFirst()) {
        _result = new LocalNovel();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        if (_cursor.isNull(_cursorIndexOfFolder)) {
          _result.folder = null;
        } else {
          _result.folder = _cursor.getString(_cursorIndexOfFolder);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _result.path = null;
        } else {
          _result.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        _result.dir = _cursor.getInt(_cursorIndexOfDir);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the shared immutable empty list; adding to it throws UnsupportedOperationException.
   */
  public static List emptyNovelList() {
      return Collections.emptyList();
  }

  @Override
  LiveData<List<LocalNovelLog>> observeQuery(final SupportSQLiteQuery query) {
    // The false argument means the query does not run inside a transaction. The Callable runs
    // again each time the tracker reports a change to LocalNovelLog while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"LocalNovelLog"}, false, new Callable<List<LocalNovelLog>>() {
      @Override
      public List<LocalNovelLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
          // getColumnIndex returns -1 for a missing column instead of throwing, since the raw
          // query's projection is not fixed here. Each field is set only when its column is
          // present and otherwise keeps its default.
          final int _cursorIndexOfLastChaptername = CursorUtil.getColumnIndex(_cursor, "last_chaptername");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndex(_cursor, "progress");
          final int _cursorIndexOfPagedProgress = CursorUtil.getColumnIndex(_cursor, "paged_progress");
          final int _cursorIndexOfRowId = CursorUtil.getColumnIndex(_cursor, "_id");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndex(_cursor, "localnovel_folder");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndex(_cursor, "localnovel_path");
          final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "localnovel_name");
          final int _cursorIndexOfDir = CursorUtil.getColumnIndex(_cursor, "localnovel_dir");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "localnovel_timestamp");
          // The list is sized to the cursor's row count up front.
          final List<LocalNovelLog> _result = new ArrayList<LocalNovelLog>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once. An empty
          // result gives an empty list, not null.
          while(_cursor.moveToNext()) {
            final LocalNovelLog _item;
            _item = new LocalNovelLog();
            if (_cursorIndexOfLastChaptername != -1) {
              if (_cursor.isNull(_cursorIndexOfLastChaptername)) {
                _item.lastChaptername = null;
              } else {
                _item.lastChaptername = _cursor.getString(_cursorIndexOfLastChaptername);
              }
            }
            if (_cursorIndexOfProgress != -1) {
              _item.progress = _cursor.getInt(_cursorIndexOfProgress);
            }
            if (_cursorIndexOfPagedProgress != -1) {
              _item.pagedProgress = _cursor.getInt(_cursorIndexOfPagedProgress);
            }
            if (_cursorIndexOfRowId != -1) {
              _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
            }
            if (_cursorIndexOfFolder != -1) {
              if (_cursor.isNull(_cursorIndexOfFolder)) {
                _item.folder = null;
              } else {
                _item.folder = _cursor.getString(_cursorIndexOfFolder);
              }
            }
            if (_cursorIndexOfPath != -1) {
              if (_cursor.isNull(_cursorIndexOfPath)) {
                _item.path = null;
              } else {
                _item.path = _cursor.getString(_cursorIndexOfPath);
              }
            }
            if (_cursorIndexOfName != -1) {
              if (_cursor.isNull(_cursorIndexOfName)) {
                _item.name = null;
              } else {
                _item.name = _cursor.getString(_cursorIndexOfName);
              }
            }
            if (_cursorIndexOfDir != -1) {
              _item.dir = _cursor.getInt(_cursorIndexOfDir);
            }
            if (_cursorIndexOfTimestamp != -1) {
              _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. Unlike getNovelByPath, this method acquires no
          // RoomSQLiteQuery, so there is none to release.
          _cursor.close();
        }
      }
    });
  }
}
