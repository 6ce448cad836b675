/*
 * Carries out the reads and writes on notes in table tbl_note and in the readnotedata view for
 * ReadNoteDao, all through one RoomDatabase. Whole-row writes go through two entity adapters: a
 * replacing insert, and a delete matched by _id. Each fixed UPDATE or DELETE has its own reusable
 * SharedSQLiteStatement, which is acquired, bound, run in its own transaction and released in
 * finally. Reads build a RoomSQLiteQuery, map each cursor row with one of the two private
 * converters, and then release the query. The LiveData variants keep their query and run it again
 * whenever Room's invalidation tracker reports a change to readnotedata. The two batch methods run
 * the superclass logic inside a single transaction.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO over tbl_note and the readnotedata view, in the form Room generates.
 */
public final class ReadNoteDao_Impl extends ReadNoteDao {
  /**
   * Database that every statement and query here runs against; it also provides the transaction
   * calls and the invalidation tracker.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole ReadNote rows with INSERT OR REPLACE, so a row that collides with an existing key
   * replaces it instead of being rejected.
   */
  private final EntityInsertionAdapter<ReadNote> __insertionAdapterOfReadNote;

  /**
   * Deletes one ReadNote row matched by its _id alone; the other fields of the passed object are
   * not used.
   */
  private final EntityDeletionOrUpdateAdapter<ReadNote> __deletionAdapterOfReadNote;
  /**
   * Each SharedSQLiteStatement below holds one fixed SQL statement that is lent out through
   * acquire and handed back through release; every method here releases its statement in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateFlags;
  private final SharedSQLiteStatement __preparedStmtOfClearAllNotes;
  private final SharedSQLiteStatement __preparedStmtOfPurgeDeletedNotes;
  private final SharedSQLiteStatement __preparedStmtOfClearDirty;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUrl;
  private final SharedSQLiteStatement __preparedStmtOfMarkDeletedAt;
  private final SharedSQLiteStatement __preparedStmtOfMarkAllDeletedAt;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMarked;
  /**
   * Uses the same SQL as __preparedStmtOfPurgeNote: it removes every row with the given noteId,
   * whatever its url.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;
  /**
   * Sets the deleted flag only when both noteId and url match, unlike the statements here that
   * match on noteId alone.
   */
  private final SharedSQLiteStatement __preparedStmtOfSoftDelete;
  private final SharedSQLiteStatement __preparedStmtOfPurgeNote;
  public ReadNoteDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReadNote = new EntityInsertionAdapter<ReadNote>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so that SQLite assigns a new _id. For example,
        // id 0 inserts a fresh row, while id 5 replaces the row whose _id is 5.
        return "INSERT OR REPLACE INTO `tbl_note` (`_id`,`noteId`,`host`,`name`,`url`,`note`,`timestamp`,`dirty`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadNote value) {
        // The bind order must match the column list above: _id, noteId, host, name, url, note,
        // timestamp, dirty, deleted.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.noteId);
        // A null string field is bound as SQL NULL; the primitive fields are always bound as
        // numbers.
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
        if (value.note == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.note);
        }
        stmt.bindLong(7, value.timestamp);
        stmt.bindLong(8, value.dirty);
        stmt.bindLong(9, value.deleted);
      }
    };
    this.__deletionAdapterOfReadNote = new EntityDeletionOrUpdateAdapter<ReadNote>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tbl_note` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadNote value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfUpdateFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The dirty column takes the method's flags argument, and note and timestamp are
        // overwritten on every row with that noteId.
        final String _query = "UPDATE tbl_note SET note=?,dirty=?,timestamp=? WHERE noteId=?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllNotes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_note";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeDeletedNotes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_note WHERE deleted=1";
        return _query;
      }
    };
    this.__preparedStmtOfClearDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it resets dirty on every row in the table.
        final String _query = "UPDATE tbl_note SET dirty=0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_note WHERE url=?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeletedAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_note SET deleted=1,timestamp=? WHERE noteId=?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllDeletedAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows that are already flagged deleted keep their older timestamp; only live rows get the
        // new one.
        final String _query = "UPDATE tbl_note SET deleted=1,timestamp=? WHERE deleted=0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMarked = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets deleted back to 0 on rows where it is 1, so those rows match deleted=0 queries
        // again; no row is removed.
        final String _query = "UPDATE tbl_note SET deleted=0 WHERE deleted=1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_note WHERE noteId=?";
        return _query;
      }
    };
    this.__preparedStmtOfSoftDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_note SET deleted=1 WHERE noteId=? AND url=?";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeNote = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_note WHERE noteId=?";
        return _query;
      }
    };
  }

  @Override
  long[] insertRows(final ReadNote... notes) {
    // Room's check that this blocking call is not made while a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of each inserted row, in the same order as notes.
      long[] _result = __insertionAdapterOfReadNote.insertAndReturnIdsArray(notes);
      // If this line is not reached, endTransaction rolls back; an exception in the adapter
      // therefore keeps none of the notes.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNote(final ReadNote note) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches by _id only, so a note whose id is not stored deletes nothing.
      __deletionAdapterOfReadNote.handle(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void softDeleteAll(final List<ReadNote> notes) {
    __db.beginTransaction();
    try {
      // The superclass's softDeleteAll runs inside this one transaction, so its per-note writes
      // either all commit or, on an exception, are all rolled back.
      super.softDeleteAll(notes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNotes(final List<ReadNote> notes) {
    __db.beginTransaction();
    try {
      // The superclass's deleteNotes runs inside one transaction, so a failure partway through
      // leaves every note in place.
      super.deleteNotes(notes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateFlags(final String note, final int flags, final long timestamp, final long noteId) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; finally releases it even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFlags.acquire();
    // Placeholders are bound in SQL order: note, dirty (from flags), timestamp, and then the
    // noteId filter.
    int _argIndex = 1;
    if (note == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, note);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, flags);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, noteId);
    // Binding happens before the transaction starts; only executeUpdateDelete runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFlags.release(_stmt);
    }
  }

  @Override
  public void clearAllNotes() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllNotes.acquire();
    __db.beginTransaction();
    try {
      // Removes every row, including rows flagged deleted or dirty.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllNotes.release(_stmt);
    }
  }

  @Override
  public void purgeDeletedNotes() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeDeletedNotes.acquire();
    __db.beginTransaction();
    try {
      // Permanently removes rows already soft-deleted with deleted=1; rows with deleted=0 are
      // kept.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgeDeletedNotes.release(_stmt);
    }
  }

  @Override
  public void clearDirty() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearDirty.acquire();
    __db.beginTransaction();
    try {
      // Runs as one statement, so the dirty flags of all rows are reset together.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearDirty.release(_stmt);
    }
  }

  @Override
  void deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUrl.acquire();
    int _argIndex = 1;
    // A null url is bound as NULL, and url=NULL is never true in SQL, so a null argument deletes
    // nothing rather than everything.
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUrl.release(_stmt);
    }
  }

  @Override
  void markDeletedAt(final long noteId, final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeletedAt.acquire();
    int _argIndex = 1;
    // timestamp is placeholder 1 and noteId is placeholder 2 because the SET clause comes before
    // the WHERE clause.
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, noteId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeletedAt.release(_stmt);
    }
  }

  @Override
  void markAllDeletedAt(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllDeletedAt.acquire();
    int _argIndex = 1;
    // One timestamp is written to every row that was live. For example, with rows whose deleted
    // values are 0, 0 and 1, only the first two change.
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllDeletedAt.release(_stmt);
    }
  }

  @Override
  void deleteAllMarked() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMarked.acquire();
    __db.beginTransaction();
    try {
      // No row is removed; rows flagged 1 become live again and show up in getActiveNotes.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllMarked.release(_stmt);
    }
  }

  @Override
  void deleteById(final long noteId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Matches by noteId alone, so when a noteId is stored under several urls, all of those rows
    // are deleted.
    _stmt.bindLong(_argIndex, noteId);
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
  public void softDelete(final long noteId, final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSoftDelete.acquire();
    int _argIndex = 1;
    // Unlike deleteById and purgeNote, this requires both noteId and url to match, and it changes
    // only the deleted flag.
    _stmt.bindLong(_argIndex, noteId);
    _argIndex = 2;
    // A null url binds NULL, which url=? never matches, so no row is flagged.
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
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
  public void purgeNote(final long noteId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeNote.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, noteId);
    __db.beginTransaction();
    try {
      // Runs the same DELETE as deleteById, through its own statement object.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgeNote.release(_stmt);
    }
  }

  @Override
  ReadNote queryNote(final String host, final String url) {
    // LIMIT 1 has no ORDER BY, so if several rows share the same host and url, which one is
    // returned is not fixed.
    final String _sql = "SELECT * FROM tbl_note WHERE host=? AND url=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null host or url binds NULL, which never equals a column value in SQL, so the method then
    // returns null.
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    _argIndex = 2;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    // false means the query cannot be cancelled, and null means there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ReadNote _result;
      // An empty cursor gives null rather than a blank ReadNote.
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_twMivetraEasyreaderDataReadNote(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor must be closed and the RoomSQLiteQuery returned to Room's pool even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReadNoteData> getAllNotes() {
    // Reads the readnotedata view and maps its rows with the ReadNoteData converter, which also
    // reads author, tag, alias and favId when those columns are present.
    final String _sql = "SELECT * FROM readnotedata";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Capacity is preset from the row count; with no rows the result is an empty list, never
      // null.
      final List<ReadNoteData> _result = new ArrayList<ReadNoteData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNoteData(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReadNote> getActiveNotes() {
    // Returns live rows only; any row whose deleted value is not 0 is excluded.
    final String _sql = "SELECT * FROM tbl_note WHERE deleted=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ReadNote> _result = new ArrayList<ReadNote>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNote(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReadNote> getDirtyNotes() {
    // Matches exactly 1, so a row whose dirty holds some other nonzero value is not returned.
    final String _sql = "SELECT * FROM tbl_note WHERE dirty=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ReadNote> _result = new ArrayList<ReadNote>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNote(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReadNote findNoteById(final long noteId, final String url) {
    // Same lookup shape as queryNote but keyed by noteId and url; it returns null when no row
    // matches.
    final String _sql = "SELECT * FROM tbl_note WHERE noteId=? AND url=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, noteId);
    _argIndex = 2;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ReadNote _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_twMivetraEasyreaderDataReadNote(_cursor);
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
  public int countNotes() {
    // Counts every row, including soft-deleted ones.
    final String _sql = "SELECT COUNT(*) FROM tbl_note";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the fallback of 0 covers only an empty cursor.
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
  LiveData<List<ReadNoteData>> queryLiveData(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    // The LiveData runs the Callable again whenever the tracker reports a change touching
    // readnotedata; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"readnotedata"}, false, new Callable<List<ReadNoteData>>() {
      @Override
      public List<ReadNoteData> call() throws Exception {
        // The caller's query is reused on every run and is not released here.
        final Cursor _cursor = DBUtil.query(__db, _internalQuery, false, null);
        try {
          final List<ReadNoteData> _result = new ArrayList<ReadNoteData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNoteData(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public LiveData<List<ReadNoteData>> observeAllNotes() {
    final String _sql = "SELECT * FROM readnotedata";
    // Acquired once and kept for the life of the LiveData; every run reuses it, so it cannot be
    // released after the first query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"readnotedata"}, false, new Callable<List<ReadNoteData>>() {
      @Override
      public List<ReadNoteData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
        final List<ReadNoteData> _result = new ArrayList<ReadNoteData>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNoteData(_cursor));
        }
        return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the query to Room's pool only when the Callable is garbage-collected, because the
      // LiveData may run it again at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ReadNoteData>> observeDeletedNotes() {
    // Lists only rows with deleted=1 and refreshes under the same invalidation rule as
    // observeAllNotes.
    final String _sql = "SELECT * FROM readnotedata WHERE deleted=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"readnotedata"}, false, new Callable<List<ReadNoteData>>() {
      @Override
      public List<ReadNoteData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
        final List<ReadNoteData> _result = new ArrayList<ReadNoteData>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNoteData(_cursor));
        }
        return _result;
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

  @Override
  public LiveData<List<ReadNoteData>> observeNotesByHost(final String host) {
    final String _sql = "SELECT * FROM readnotedata WHERE host=?";
    // host is bound once here, so the returned LiveData keeps following this host; a null host
    // binds NULL and the list stays empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"readnotedata"}, false, new Callable<List<ReadNoteData>>() {
      @Override
      public List<ReadNoteData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
        final List<ReadNoteData> _result = new ArrayList<ReadNoteData>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(__entityCursorConverter_twMivetraEasyreaderDataReadNoteData(_cursor));
        }
        return _result;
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
   * Builds a ReadNote from the cursor's current row. A column missing from the result has index -1
   * and leaves that field at ReadNote's default, so narrower projections still map.
   */
  private ReadNote __entityCursorConverter_twMivetraEasyreaderDataReadNote(Cursor cursor) {
    final ReadNote _entity;
    final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "_id");
    final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(cursor, "noteId");
    final int _cursorIndexOfHost = CursorUtil.getColumnIndex(cursor, "host");
    final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(cursor, "url");
    final int _cursorIndexOfNote = CursorUtil.getColumnIndex(cursor, "note");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(cursor, "timestamp");
    final int _cursorIndexOfDirty = CursorUtil.getColumnIndex(cursor, "dirty");
    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(cursor, "deleted");
    _entity = new ReadNote();
    if (_cursorIndexOfId != -1) {
      _entity.id = cursor.getInt(_cursorIndexOfId);
    }
    if (_cursorIndexOfNoteId != -1) {
      _entity.noteId = cursor.getLong(_cursorIndexOfNoteId);
    }
    if (_cursorIndexOfHost != -1) {
      // A SQL NULL string becomes Java null explicitly.
      if (cursor.isNull(_cursorIndexOfHost)) {
        _entity.host = null;
      } else {
        _entity.host = cursor.getString(_cursorIndexOfHost);
      }
    }
    if (_cursorIndexOfName != -1) {
      if (cursor.isNull(_cursorIndexOfName)) {
        _entity.name = null;
      } else {
        _entity.name = cursor.getString(_cursorIndexOfName);
      }
    }
    if (_cursorIndexOfUrl != -1) {
      if (cursor.isNull(_cursorIndexOfUrl)) {
        _entity.url = null;
      } else {
        _entity.url = cursor.getString(_cursorIndexOfUrl);
      }
    }
    if (_cursorIndexOfNote != -1) {
      if (cursor.isNull(_cursorIndexOfNote)) {
        _entity.note = null;
      } else {
        _entity.note = cursor.getString(_cursorIndexOfNote);
      }
    }
    if (_cursorIndexOfTimestamp != -1) {
      _entity.timestamp = cursor.getLong(_cursorIndexOfTimestamp);
    }
    if (_cursorIndexOfDirty != -1) {
      _entity.dirty = cursor.getInt(_cursorIndexOfDirty);
    }
    if (_cursorIndexOfDeleted != -1) {
      _entity.deleted = cursor.getInt(_cursorIndexOfDeleted);
    }
    return _entity;
  }

  /**
   * Maps a readnotedata row. It reads neither the note text nor the dirty flag; a missing column
   * is skipped, as in the ReadNote converter.
   */
  private ReadNoteData __entityCursorConverter_twMivetraEasyreaderDataReadNoteData(Cursor cursor) {
    final ReadNoteData _entity;
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(cursor, "url");
    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(cursor, "author");
    final int _cursorIndexOfTag = CursorUtil.getColumnIndex(cursor, "tag");
    final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(cursor, "noteId");
    final int _cursorIndexOfHost = CursorUtil.getColumnIndex(cursor, "host");
    final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(cursor, "timestamp");
    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(cursor, "deleted");
    final int _cursorIndexOfAlias = CursorUtil.getColumnIndex(cursor, "alias");
    final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(cursor, "favId");
    _entity = new ReadNoteData();
    if (_cursorIndexOfUrl != -1) {
      if (cursor.isNull(_cursorIndexOfUrl)) {
        _entity.url = null;
      } else {
        _entity.url = cursor.getString(_cursorIndexOfUrl);
      }
    }
    if (_cursorIndexOfAuthor != -1) {
      if (cursor.isNull(_cursorIndexOfAuthor)) {
        _entity.author = null;
      } else {
        _entity.author = cursor.getString(_cursorIndexOfAuthor);
      }
    }
    if (_cursorIndexOfTag != -1) {
      if (cursor.isNull(_cursorIndexOfTag)) {
        _entity.tag = null;
      } else {
        _entity.tag = cursor.getString(_cursorIndexOfTag);
      }
    }
    if (_cursorIndexOfNoteId != -1) {
      _entity.noteId = cursor.getLong(_cursorIndexOfNoteId);
    }
    if (_cursorIndexOfHost != -1) {
      if (cursor.isNull(_cursorIndexOfHost)) {
        _entity.host = null;
      } else {
        _entity.host = cursor.getString(_cursorIndexOfHost);
      }
    }
    if (_cursorIndexOfName != -1) {
      if (cursor.isNull(_cursorIndexOfName)) {
        _entity.name = null;
      } else {
        _entity.name = cursor.getString(_cursorIndexOfName);
      }
    }
    if (_cursorIndexOfTimestamp != -1) {
      _entity.timestamp = cursor.getLong(_cursorIndexOfTimestamp);
    }
    if (_cursorIndexOfDeleted != -1) {
      _entity.deleted = cursor.getInt(_cursorIndexOfDeleted);
    }
    if (_cursorIndexOfAlias != -1) {
      if (cursor.isNull(_cursorIndexOfAlias)) {
        _entity.alias = null;
      } else {
        _entity.alias = cursor.getString(_cursorIndexOfAlias);
      }
    }
    if (_cursorIndexOfFavId != -1) {
      _entity.favId = cursor.getInt(_cursorIndexOfFavId);
    }
    return _entity;
  }
}
