/*
 * Stores and reads per-file reading positions in the tbl_local_readlogs table through Room. The
 * constructor sets up one insert adapter and eight fixed SQL statements on the shared
 * RoomDatabase. The single-statement writers acquire one of those statements, bind arguments by
 * position, run it in a transaction and release it in finally so the next call can reuse it. The
 * array deletes build their SQL on each call, and two list deletes wrap inherited logic in a
 * transaction. The get methods read at most one row, and the observe methods return LiveData that
 * re-queries whenever the table changes.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every WHERE clause here compares with = or IN, so a null argument bound as NULL matches no row,
 * because NULL = x is never true in SQL.
 */
@SuppressWarnings("unchecked")
public final class LocalReadLogDao_Impl extends LocalReadLogDao {
  /**
   * Database that compiles every statement and runs every transaction in this DAO.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter for LocalReadLog; INSERT OR IGNORE means a row that breaks a key or uniqueness
   * constraint of the table is skipped and the existing row stays unchanged.
   */
  private final EntityInsertionAdapter insertAdapter;

  /**
   * Each pooled statement below holds one SQL text; acquire() hands out the compiled statement and
   * release() returns it, so every user pairs the two calls in a finally block.
   */
  private final SharedSQLiteStatement updateProgressByFileStatement;

  private final SharedSQLiteStatement updateLastPagedStatement;

  private final SharedSQLiteStatement updateProgressStatement;

  private final SharedSQLiteStatement updateChapterAndPagedStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement deleteByFolderAndChapterStatement;

  private final SharedSQLiteStatement deleteByChapterFileStatement;

  private final SharedSQLiteStatement deleteByFileAndChapterStatement;

  /**
   * Only creates the statement holders; Room compiles each SQL text when acquire() is first called
   * on it.
   */
  public LocalReadLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.insertAdapter = new EntityInsertionAdapter<LocalReadLog>(__db) {
      @Override
      public String createQuery() {
        // The column order of this list fixes the placeholder indices used by bind: folder is 1,
        // file 2, chapterfile 3, and so on through timestamp at 10.
        return "INSERT OR IGNORE INTO `tbl_local_readlogs` (`folder`,`file`,`chapterfile`,`paged_idx`,`last_paged_name`,`last_paged_idx`,`progress`,`scrolly`,`contentheight`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalReadLog value) {
        // Nullable strings bind as SQL NULL, while the int fields and the long timestamp always
        // bind as numbers, so an unset primitive field is stored as 0 rather than NULL.
        if (value.folder == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.folder);
        }
        if (value.file == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.file);
        }
        if (value.chapterFile == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.chapterFile);
        }
        stmt.bindLong(4, value.pagedIdx);
        if (value.lastPagedName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.lastPagedName);
        }
        stmt.bindLong(6, value.lastPagedIdx);
        stmt.bindLong(7, value.progress);
        stmt.bindLong(8, value.scrollY);
        stmt.bindLong(9, value.contentHeight);
        stmt.bindLong(10, value.timestamp);
      }
    };
    this.updateProgressByFileStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on file only, so every chapter row of one file gets the same progress, scroll
        // offset, height and timestamp.
        return "UPDATE tbl_local_readlogs SET progress=?, scrolly=?, contentheight=?, timestamp=? WHERE file=?";
      }
    };
    this.updateLastPagedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Binding order is name, index, time, then the file and chapter keys.
        return "UPDATE tbl_local_readlogs SET last_paged_name=?, last_paged_idx=?,timestamp=? WHERE file=? AND chapterfile=?";
      }
    };
    this.updateProgressStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE tbl_local_readlogs SET progress=?, scrolly=?, contentheight=?, timestamp=? WHERE file=? AND chapterfile=?";
      }
    };
    this.updateChapterAndPagedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rewrites the chapterfile key itself, so the row found under the old chapter is
        // afterwards found under the new one.
        return "UPDATE tbl_local_readlogs SET chapterfile=?, last_paged_name=?, last_paged_idx=?,timestamp=? WHERE file=? AND chapterfile=?";
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_local_readlogs";
      }
    };
    this.deleteByFolderAndChapterStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_local_readlogs WHERE file=? AND paged_idx=?";
      }
    };
    this.deleteByChapterFileStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_local_readlogs WHERE file=?";
      }
    };
    this.deleteByFileAndChapterStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_local_readlogs WHERE file=? AND chapterfile=?";
      }
    };
  }

  /**
   * Updates progress, scroll offset, content height and timestamp of the rows keyed by file and
   * chapterfile, and returns how many rows changed. It never inserts, so a result of 0 means no
   * row matched.
   */
  @Override
  int upsertLog(String fileRaw, String key, int positionChapterIndex, int scrollY, int scrollHeight,
      long time) {
    // Throws when called from within a Room suspending transaction, where this blocking call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateProgressStatement.acquire();
    // Indices follow the SET columns and then the WHERE keys. For example,
    // upsertLog("a.txt","c1",3,120,900,t) binds 3, 120, 900, t, "a.txt", "c1" in that order.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, positionChapterIndex);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scrollY);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, scrollHeight);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, time);
    _argIndex = 5;
    if (fileRaw == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileRaw);
    }
    _argIndex = 6;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    // Arguments are bound before the transaction opens, so the transaction covers only the one
    // UPDATE. endTransaction commits only if setTransactionSuccessful was reached, so an exception
    // from the update rolls it back.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the pooled statement goes back even when the update
      // throws.
      updateProgressStatement.release(_stmt);
    }
  }

  /**
   * Writes chapterFile into last_paged_name and pagedId into last_paged_idx for the rows keyed by
   * fileRaw and oldChapter, and returns the count of rows changed. The chapterfile key of those
   * rows stays oldChapter.
   */
  @Override
  int updateLog(String fileRaw, String oldChapter, String chapterFile, int pagedId, long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateLastPagedStatement.acquire();
    int _argIndex = 1;
    if (chapterFile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterFile);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, pagedId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, time);
    _argIndex = 4;
    if (fileRaw == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileRaw);
    }
    _argIndex = 5;
    if (oldChapter == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, oldChapter);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      updateLastPagedStatement.release(_stmt);
    }
  }

  /**
   * Moves the rows keyed by fileRaw and oldChapter to chapterFile, writes folderName into
   * last_paged_name, pagedId into last_paged_idx and time into timestamp. Returns the rows
   * changed, which is 0 when no row had oldChapter.
   */
  @Override
  int updateLogWithFallback(String fileRaw, String oldChapter, String chapterFile, String folderName,
      int pagedId, long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateChapterAndPagedStatement.acquire();
    int _argIndex = 1;
    if (chapterFile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterFile);
    }
    _argIndex = 2;
    if (folderName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folderName);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, pagedId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, time);
    _argIndex = 5;
    if (fileRaw == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileRaw);
    }
    _argIndex = 6;
    if (oldChapter == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, oldChapter);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      updateChapterAndPagedStatement.release(_stmt);
    }
  }

  /**
   * Binds folderKey against the file column, so every chapter row of that file is updated. The
   * changed-row count is discarded, so the caller cannot tell whether anything matched.
   */
  @Override
  void updatePositionRow(String folderKey, int chapterIndex, int scrollY, int scrollHeight,
      long timeMs) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateProgressByFileStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, chapterIndex);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scrollY);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, scrollHeight);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, timeMs);
    _argIndex = 5;
    if (folderKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folderKey);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      updateProgressByFileStatement.release(_stmt);
    }
  }

  /**
   * Returns the new rowid, or -1 when INSERT OR IGNORE skips the row because of a conflict, all
   * within its own transaction.
   */
  @Override
  long insertLog(LocalReadLog log) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = insertAdapter.insertAndReturnId(log);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the table; any observed LiveData from the observe methods re-runs its query afterwards
   * because the table is invalidated.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  /**
   * The number of placeholders follows the array length, so the SQL is built and compiled on each
   * call instead of using a pooled statement. For example, two paths give "... WHERE folder IN
   * (?,?)" with paths[0] at index 1 and paths[1] at index 2.
   */
  @Override
  void deleteDirectoryPaths(String... paths) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_local_readlogs WHERE folder IN (");
    final int _inputSize = paths.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : paths) {
      // A null entry binds NULL, which matches no row inside IN.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same construction as deleteDirectoryPaths, but matches the file column instead of folder.
   */
  @Override
  void deleteFilePaths(String... paths) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_local_readlogs WHERE file IN (");
    final int _inputSize = paths.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : paths) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * path is matched against file, so this removes every row of that file.
   */
  @Override
  void deleteLogsOfPath(String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByChapterFileStatement.acquire();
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
      deleteByChapterFileStatement.release(_stmt);
    }
  }

  /**
   * This removes the rows of this file with this paged_idx (the index is bound as text and
   * compared as a number).
   */
  @Override
  void deleteLogsOfPathKey(String folderName, String chapterFile) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByFolderAndChapterStatement.acquire();
    int _argIndex = 1;
    if (folderName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folderName);
    }
    _argIndex = 2;
    if (chapterFile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterFile);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteByFolderAndChapterStatement.release(_stmt);
    }
  }

  /**
   * Runs the inherited implementation inside one transaction, so all deletes it issues commit
   * together, or none do if it throws.
   */
  @Override
  void deleteLogEntries(String folderName, List pairs) {
    __db.beginTransaction();
    try {
      super.deleteLogEntries(folderName, pairs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the rows whose file and chapterfile both equal the arguments.
   */
  @Override
  void deleteLogOfName(String fileRaw, String chapterFile) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByFileAndChapterStatement.acquire();
    int _argIndex = 1;
    if (fileRaw == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileRaw);
    }
    _argIndex = 2;
    if (chapterFile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterFile);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteByFileAndChapterStatement.release(_stmt);
    }
  }

  /**
   * Same transaction wrapper as deleteLogEntries, here around the inherited delete by a list of
   * names.
   */
  @Override
  void deleteLogsOfNamesList(String folderName, List fileNames) {
    __db.beginTransaction();
    try {
      super.deleteLogsOfNamesList(folderName, fileNames);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads the rows keyed by file and chapterfile. Returns null when none matches, and only the
   * first row when several do, since there is no ORDER BY.
   */
  @Override
  public LocalReadLog getLog(String fileRaw, String key) {
    final String _sql = "SELECT * FROM tbl_local_readlogs WHERE file=? AND chapterfile=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fileRaw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileRaw);
    }
    _argIndex = 2;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so the column order of SELECT * does not matter, but a
      // missing column throws IllegalArgumentException.
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
      final int _cursorIndexOfChapterFile = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterfile");
      final int _cursorIndexOfPagedIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "paged_idx");
      final int _cursorIndexOfLastPagedName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_paged_name");
      final int _cursorIndexOfLastPagedIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "last_paged_idx");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfScrollY = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final LocalReadLog _result;
      if(_cursor.moveToFirst()) {
        _result = new LocalReadLog();
        if (_cursor.isNull(_cursorIndexOfFolder)) {
          _result.folder = null;
        } else {
          _result.folder = _cursor.getString(_cursorIndexOfFolder);
        }
        if (_cursor.isNull(_cursorIndexOfFile)) {
          _result.file = null;
        } else {
          _result.file = _cursor.getString(_cursorIndexOfFile);
        }
        if (_cursor.isNull(_cursorIndexOfChapterFile)) {
          _result.chapterFile = null;
        } else {
          _result.chapterFile = _cursor.getString(_cursorIndexOfChapterFile);
        }
        // Integer and long columns are read without a null check, unlike the string columns.
        _result.pagedIdx = _cursor.getInt(_cursorIndexOfPagedIdx);
        if (_cursor.isNull(_cursorIndexOfLastPagedName)) {
          _result.lastPagedName = null;
        } else {
          _result.lastPagedName = _cursor.getString(_cursorIndexOfLastPagedName);
        }
        _result.lastPagedIdx = _cursor.getInt(_cursorIndexOfLastPagedIdx);
        _result.progress = _cursor.getInt(_cursorIndexOfProgress);
        _result.scrollY = _cursor.getInt(_cursorIndexOfScrollY);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to Room's pool on every path, including
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same mapping as getLog with folder added to the key, so a row whose folder differs is not
   * returned even if file and chapterfile match.
   */
  @Override
  public LocalReadLog getLogByKey(String folderName, String fileRaw, String chapterFile) {
    final String _sql = "SELECT * FROM tbl_local_readlogs WHERE folder=? AND file=? AND chapterfile=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (folderName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderName);
    }
    _argIndex = 2;
    if (fileRaw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileRaw);
    }
    _argIndex = 3;
    if (chapterFile == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chapterFile);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
      final int _cursorIndexOfChapterFile = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterfile");
      final int _cursorIndexOfPagedIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "paged_idx");
      final int _cursorIndexOfLastPagedName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_paged_name");
      final int _cursorIndexOfLastPagedIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "last_paged_idx");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfScrollY = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final LocalReadLog _result;
      if(_cursor.moveToFirst()) {
        _result = new LocalReadLog();
        if (_cursor.isNull(_cursorIndexOfFolder)) {
          _result.folder = null;
        } else {
          _result.folder = _cursor.getString(_cursorIndexOfFolder);
        }
        if (_cursor.isNull(_cursorIndexOfFile)) {
          _result.file = null;
        } else {
          _result.file = _cursor.getString(_cursorIndexOfFile);
        }
        if (_cursor.isNull(_cursorIndexOfChapterFile)) {
          _result.chapterFile = null;
        } else {
          _result.chapterFile = _cursor.getString(_cursorIndexOfChapterFile);
        }
        _result.pagedIdx = _cursor.getInt(_cursorIndexOfPagedIdx);
        if (_cursor.isNull(_cursorIndexOfLastPagedName)) {
          _result.lastPagedName = null;
        } else {
          _result.lastPagedName = _cursor.getString(_cursorIndexOfLastPagedName);
        }
        _result.lastPagedIdx = _cursor.getInt(_cursorIndexOfLastPagedIdx);
        _result.progress = _cursor.getInt(_cursorIndexOfProgress);
        _result.scrollY = _cursor.getInt(_cursorIndexOfScrollY);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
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
   * Returns LiveData of the chapterfile values of every row of the file. Room re-runs call()
   * whenever tbl_local_readlogs changes while the LiveData is observed, and row order is whatever
   * SQLite yields.
   */
  @Override
  public LiveData observeLogsByPath(String path) {
    final String _sql = "SELECT chapterfile FROM tbl_local_readlogs WHERE file=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_local_readlogs"}, false, new Callable<List<String>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized from the row count, and a NULL chapterfile becomes a null list
          // entry.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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
   * Same as observeLogsByPath but also filtered by folder, binding folder at index 1 and file at
   * index 2.
   */
  @Override
  public LiveData observeLog(String folderName, String fileRaw) {
    final String _sql = "SELECT chapterfile FROM tbl_local_readlogs WHERE folder=? AND file=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (folderName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderName);
    }
    _argIndex = 2;
    if (fileRaw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileRaw);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_local_readlogs"}, false, new Callable<List<String>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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
   * Emits the paged_idx values of the file's rows as Integers. A NULL entry stays null rather than
   * 0 because isNull is checked before getInt.
   */
  @Override
  public LiveData observeLogs(String fileRaw) {
    final String _sql = "SELECT paged_idx FROM tbl_local_readlogs WHERE file=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileRaw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileRaw);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_local_readlogs"}, false, new Callable<List<Integer>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Integer _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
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
   * paged_idx list filtered by both folder and file, re-queried on each table change like the
   * other observers.
   */
  @Override
  public LiveData observeLogByName(String folderName, String fileRaw) {
    final String _sql = "SELECT paged_idx FROM tbl_local_readlogs WHERE folder=? AND file=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (folderName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderName);
    }
    _argIndex = 2;
    if (fileRaw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileRaw);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_local_readlogs"}, false, new Callable<List<Integer>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Integer _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // This DAO needs no type converters.
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }
}
