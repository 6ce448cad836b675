/*
 * Stores and queries recent readings with Room: writes go to the table tbl_recents, while the
 * LiveData lists read the view recentreadingdata, which adds favorite, note and read-log columns
 * to each recent row. Each write asserts it is not inside a suspending transaction, binds its
 * arguments and runs between beginTransaction and endTransaction. Shared statements are released
 * in finally so the next caller can reuse them. Plain reads close their cursor before returning.
 * The LiveData methods give the invalidation tracker a Callable that reruns the query when the
 * view is reported changed.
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

@SuppressWarnings("unchecked")
public final class RecentReadingDao_Impl extends RecentReadingDao {
  /**
   * Database that every statement here is compiled against and every transaction is opened on.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter used only by insertRows; INSERT OR IGNORE makes a row that breaks a constraint
   * be skipped instead of aborting the whole batch.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentReading;

  /**
   * Shared statement for updateCached; acquire hands out the compiled statement and release
   * returns it for reuse.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCached;

  /**
   * Shared statement for updateRecentTimestamp, with the same acquire and release rules as the one
   * above.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateTimestamp;

  /**
   * Shared statement for clearAll; it has no parameters, so nothing is bound before running it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Shared statement for deleteByUrl, with one parameter for the url.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUrl;

  /**
   * Only supplies the SQL text through each createQuery, which the library calls when it needs to
   * compile that statement.
   */
  public RecentReadingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentReading = new EntityInsertionAdapter<RecentReading>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL in place of an id of 0 so the key can be generated: a new
        // RecentReading with id 0 gets a fresh _id, while id 17 is written as 17.
        return "INSERT OR IGNORE INTO `tbl_recents` (`_id`,`name`,`url`,`host`,`cached`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentReading value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        if (value.host == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.host);
        }
        // cached and timestamp are primitives, so they are bound directly with no null check.
        stmt.bindLong(5, value.cached);
        stmt.bindLong(6, value.timestamp);
      }
    };
    this.__preparedStmtOfUpdateCached = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE tbl_recents SET cached=0, timestamp=? WHERE _id=?";
      }
    };
    this.__preparedStmtOfUpdateTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE tbl_recents SET timestamp=? WHERE _id=?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_recents";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_recents WHERE url=?";
      }
    };
  }

  /**
   * Inserts every given row in one transaction and returns their row ids in argument order; a row
   * skipped by OR IGNORE reports -1 in its slot.
   */
  @Override
  long[] insertRows(RecentReading... reading) {
    // Guards against calling this blocking method from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfRecentReading.insertAndReturnIdsArray(reading);
      // Marked successful only after every insert has run; if one throws, endTransaction in
      // finally rolls back the whole batch.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row in tbl_recents, whatever its cached value, in one transaction.
   */
  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction and also when the delete throws, so the shared statement is
      // never left checked out.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Deletes the rows whose url equals the argument. A null url is bound as NULL, and since
   * url=NULL is never true in SQL, nothing is deleted.
   */
  @Override
  public void deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUrl.acquire();
    if (url == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, url);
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

  /**
   * Deletes by a list of ids and returns how many rows were removed. For example, ids {3, 5, 9}
   * build "DELETE ... WHERE _id IN (?,?,?)" bound to 3, 5 and 9. A null element is bound as NULL
   * and matches no row.
   */
  @Override
  int deleteRows(Integer... ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_recents WHERE _id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The SQL is compiled again on each call because the number of placeholders depends on
    // ids.length, so a shared statement cannot be used here.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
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

  /**
   * Returns the first row whose host and url both match, or null when there is none. A null
   * argument binds NULL, which matches nothing.
   */
  @Override
  public RecentReading findRecent(final String host, final String url) {
    final String _sql = "SELECT * FROM tbl_recents WHERE host=? AND url=?";
    // Takes a pooled query with room for 2 arguments; it is released in finally after the cursor
    // closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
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
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name because SELECT * does not fix their order in the SQL text; a
      // missing column throws instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfCached = CursorUtil.getColumnIndexOrThrow(_cursor, "cached");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final RecentReading _result;
      // Only the first row is read. The query has no ORDER BY, so when several rows match, the row
      // returned is whichever one SQLite yields first.
      if(_cursor.moveToFirst()) {
        _result = new RecentReading();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _result.host = null;
        } else {
          _result.host = _cursor.getString(_cursorIndexOfHost);
        }
        _result.cached = _cursor.getInt(_cursorIndexOfCached);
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
   * Returns, newest first, up to 300 rows whose cached flag is 0; updateCached puts a row back
   * into this list.
   */
  @Override
  public List getAllRecents() {
    final String _sql = "SELECT `tbl_recents`.`_id` AS `_id`, `tbl_recents`.`name` AS `name`, `tbl_recents`.`url` AS `url`, `tbl_recents`.`host` AS `host`, `tbl_recents`.`cached` AS `cached`, `tbl_recents`.`timestamp` AS `timestamp` FROM tbl_recents WHERE cached=0 ORDER BY timestamp DESC LIMIT 300";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed positions 0 to 5 match the order of the explicit select list above, so any change to
      // that list must be made here as well.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfUrl = 2;
      final int _cursorIndexOfHost = 3;
      final int _cursorIndexOfCached = 4;
      final int _cursorIndexOfTimestamp = 5;
      // Sized from the cursor's row count so the list does not grow while being filled.
      final List<RecentReading> _result = new ArrayList<RecentReading>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentReading _item;
        _item = new RecentReading();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfHost);
        }
        _item.cached = _cursor.getInt(_cursorIndexOfCached);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData observeRecents() {
    final String _sql = "SELECT `fav_id`, `fav_alias`, `fav_lastchaptername`, `fav_lastchapterurl`, `fav_tag`, `fav_author`, `fav_updated`, `fav_subscribed`, `fav_completed`, `note_id`, `lr_progress`, `lr_lastpagedname`, `lr_lastpagedprogress`, `_id`, `name`, `url`, `host`, `cached`, `timestamp` FROM recentreadingdata ORDER BY timestamp DESC LIMIT 300";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs the Callable outside a transaction; the table list names the view, so changes the
    // tracker reports for it cause a requery.
    return __db.getInvalidationTracker().createLiveData(new String[]{"recentreadingdata"}, false, new Callable<List<RecentReadingData>>() {
      @Override
      public List call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<RecentReadingData> _result = new ArrayList<RecentReadingData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecentReadingData _item;
            _item = new RecentReadingData();
            // A recent reading with no favorite gets NULL from the view's outer join, which getInt
            // reads as 0; isFaved treats 0 as "not a favorite".
            _item.favId = _cursor.getInt(0);
            if (_cursor.isNull(1)) {
              _item.favAlias = null;
            } else {
              _item.favAlias = _cursor.getString(1);
            }
            if (_cursor.isNull(2)) {
              _item.favLastChapterName = null;
            } else {
              _item.favLastChapterName = _cursor.getString(2);
            }
            if (_cursor.isNull(3)) {
              _item.favLastChapterURL = null;
            } else {
              _item.favLastChapterURL = _cursor.getString(3);
            }
            if (_cursor.isNull(4)) {
              _item.favTag = null;
            } else {
              _item.favTag = _cursor.getString(4);
            }
            if (_cursor.isNull(5)) {
              _item.favAuthor = null;
            } else {
              _item.favAuthor = _cursor.getString(5);
            }
            _item.favUpdated = _cursor.getInt(6);
            _item.favSubscribed = _cursor.getInt(7);
            _item.favCompleted = _cursor.getInt(8);
            _item.noteId = _cursor.getLong(9);
            _item.lrProgress = _cursor.getInt(10);
            if (_cursor.isNull(11)) {
              _item.lrLastPagedName = null;
            } else {
              _item.lrLastPagedName = _cursor.getString(11);
            }
            _item.lrLastPagedProgress = _cursor.getInt(12);
            _item.id = _cursor.getInt(13);
            if (_cursor.isNull(14)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(14);
            }
            if (_cursor.isNull(15)) {
              _item.url = null;
            } else {
              _item.url = _cursor.getString(15);
            }
            if (_cursor.isNull(16)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(16);
            }
            _item.cached = _cursor.getInt(17);
            _item.timestamp = _cursor.getLong(18);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is finalized, because the LiveData
      // may rerun the query any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData observeSearch(String word) {
    // A row matches when its name contains the word and it has no alias, when its alias contains
    // the word, or when its tag does. LIKE treats % and _ in the word as wildcards. A null word
    // makes '%' || NULL || '%' NULL, so no row matches.
    final String _sql = "SELECT * FROM recentreadingdata WHERE (name LIKE '%' || ? || '%' AND fav_alias IS NULL) OR (fav_alias IS NOT NULL AND fav_alias LIKE '%' || ? || '%') OR (fav_tag IS NOT NULL AND fav_tag LIKE '%' || ? || '%') ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The word fills three separate placeholders, so it is bound at indexes 1, 2 and 3.
    int _argIndex = 1;
    if (word == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, word);
    }
    _argIndex = 2;
    if (word == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, word);
    }
    _argIndex = 3;
    if (word == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, word);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"recentreadingdata"}, false, new Callable<List<RecentReadingData>>() {
      @Override
      public List call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * on the view sets their order, not this
          // code.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
          final int _cursorIndexOfCached = CursorUtil.getColumnIndexOrThrow(_cursor, "cached");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfFavId = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_id");
          final int _cursorIndexOfFavAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
          final int _cursorIndexOfFavLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_lastchaptername");
          final int _cursorIndexOfFavLastChapterURL = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_lastchapterurl");
          final int _cursorIndexOfFavTag = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_tag");
          final int _cursorIndexOfFavAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
          final int _cursorIndexOfFavUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_updated");
          final int _cursorIndexOfFavSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_subscribed");
          final int _cursorIndexOfFavCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_completed");
          final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
          final int _cursorIndexOfLrProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_progress");
          final int _cursorIndexOfLrLastPagedName = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_lastpagedname");
          final int _cursorIndexOfLrLastPagedProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_lastpagedprogress");
          // Each cursor row becomes one RecentReadingData. The archived and noveldir fields are
          // not columns and keep their defaults.
          final List<RecentReadingData> _result = new ArrayList<RecentReadingData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecentReadingData _item;
            _item = new RecentReadingData();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _item.url = null;
            } else {
              _item.url = _cursor.getString(_cursorIndexOfUrl);
            }
            if (_cursor.isNull(_cursorIndexOfHost)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(_cursorIndexOfHost);
            }
            _item.cached = _cursor.getInt(_cursorIndexOfCached);
            _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.favId = _cursor.getInt(_cursorIndexOfFavId);
            if (_cursor.isNull(_cursorIndexOfFavAlias)) {
              _item.favAlias = null;
            } else {
              _item.favAlias = _cursor.getString(_cursorIndexOfFavAlias);
            }
            if (_cursor.isNull(_cursorIndexOfFavLastChapterName)) {
              _item.favLastChapterName = null;
            } else {
              _item.favLastChapterName = _cursor.getString(_cursorIndexOfFavLastChapterName);
            }
            if (_cursor.isNull(_cursorIndexOfFavLastChapterURL)) {
              _item.favLastChapterURL = null;
            } else {
              _item.favLastChapterURL = _cursor.getString(_cursorIndexOfFavLastChapterURL);
            }
            if (_cursor.isNull(_cursorIndexOfFavTag)) {
              _item.favTag = null;
            } else {
              _item.favTag = _cursor.getString(_cursorIndexOfFavTag);
            }
            if (_cursor.isNull(_cursorIndexOfFavAuthor)) {
              _item.favAuthor = null;
            } else {
              _item.favAuthor = _cursor.getString(_cursorIndexOfFavAuthor);
            }
            _item.favUpdated = _cursor.getInt(_cursorIndexOfFavUpdated);
            _item.favSubscribed = _cursor.getInt(_cursorIndexOfFavSubscribed);
            _item.favCompleted = _cursor.getInt(_cursorIndexOfFavCompleted);
            _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
            _item.lrProgress = _cursor.getInt(_cursorIndexOfLrProgress);
            if (_cursor.isNull(_cursorIndexOfLrLastPagedName)) {
              _item.lrLastPagedName = null;
            } else {
              _item.lrLastPagedName = _cursor.getString(_cursorIndexOfLrLastPagedName);
            }
            _item.lrLastPagedProgress = _cursor.getInt(_cursorIndexOfLrLastPagedProgress);
            _result.add(_item);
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
   * LiveData of all view rows for one host, newest first, with no 300-row limit. A null host binds
   * NULL and matches nothing.
   */
  @Override
  LiveData<List<RecentReadingData>> queryByHost(String host) {
    final String _sql = "SELECT * FROM recentreadingdata WHERE host=? ORDER BY timestamp DESC";
    // Pooled query with one argument, kept until the Callable below is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (host == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, host);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"recentreadingdata"}, false, new Callable<List<RecentReadingData>>() {
      @Override
      public List call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name for each run, as in observeSearch.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
          final int _cursorIndexOfCached = CursorUtil.getColumnIndexOrThrow(_cursor, "cached");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfFavId = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_id");
          final int _cursorIndexOfFavAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
          final int _cursorIndexOfFavLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_lastchaptername");
          final int _cursorIndexOfFavLastChapterURL = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_lastchapterurl");
          final int _cursorIndexOfFavTag = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_tag");
          final int _cursorIndexOfFavAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
          final int _cursorIndexOfFavUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_updated");
          final int _cursorIndexOfFavSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_subscribed");
          final int _cursorIndexOfFavCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_completed");
          final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
          final int _cursorIndexOfLrProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_progress");
          final int _cursorIndexOfLrLastPagedName = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_lastpagedname");
          final int _cursorIndexOfLrLastPagedProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "lr_lastpagedprogress");
          final List<RecentReadingData> _result = new ArrayList<RecentReadingData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecentReadingData _item;
            _item = new RecentReadingData();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _item.url = null;
            } else {
              _item.url = _cursor.getString(_cursorIndexOfUrl);
            }
            if (_cursor.isNull(_cursorIndexOfHost)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(_cursorIndexOfHost);
            }
            _item.cached = _cursor.getInt(_cursorIndexOfCached);
            _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.favId = _cursor.getInt(_cursorIndexOfFavId);
            if (_cursor.isNull(_cursorIndexOfFavAlias)) {
              _item.favAlias = null;
            } else {
              _item.favAlias = _cursor.getString(_cursorIndexOfFavAlias);
            }
            if (_cursor.isNull(_cursorIndexOfFavLastChapterName)) {
              _item.favLastChapterName = null;
            } else {
              _item.favLastChapterName = _cursor.getString(_cursorIndexOfFavLastChapterName);
            }
            if (_cursor.isNull(_cursorIndexOfFavLastChapterURL)) {
              _item.favLastChapterURL = null;
            } else {
              _item.favLastChapterURL = _cursor.getString(_cursorIndexOfFavLastChapterURL);
            }
            if (_cursor.isNull(_cursorIndexOfFavTag)) {
              _item.favTag = null;
            } else {
              _item.favTag = _cursor.getString(_cursorIndexOfFavTag);
            }
            if (_cursor.isNull(_cursorIndexOfFavAuthor)) {
              _item.favAuthor = null;
            } else {
              _item.favAuthor = _cursor.getString(_cursorIndexOfFavAuthor);
            }
            _item.favUpdated = _cursor.getInt(_cursorIndexOfFavUpdated);
            _item.favSubscribed = _cursor.getInt(_cursorIndexOfFavSubscribed);
            _item.favCompleted = _cursor.getInt(_cursorIndexOfFavCompleted);
            _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
            _item.lrProgress = _cursor.getInt(_cursorIndexOfLrProgress);
            if (_cursor.isNull(_cursorIndexOfLrLastPagedName)) {
              _item.lrLastPagedName = null;
            } else {
              _item.lrLastPagedName = _cursor.getString(_cursorIndexOfLrLastPagedName);
            }
            _item.lrLastPagedProgress = _cursor.getInt(_cursorIndexOfLrLastPagedProgress);
            _result.add(_item);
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
   * Sets cached back to 0 and stamps a new timestamp, so the row shows up again in getAllRecents.
   * Returns the number of rows changed, which is 0 for an unknown id.
   */
  @Override
  int updateCached(int id, long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCached.acquire();
    // Parameter 1 is the timestamp and parameter 2 is the id, in the order they appear in the
    // UPDATE text.
    _stmt.bindLong(1, timestamp);
    _stmt.bindLong(2, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCached.release(_stmt);
    }
  }

  /**
   * Changes only the timestamp, which moves the row within every list here that is ordered by
   * timestamp DESC. Returns the number of rows changed.
   */
  @Override
  int updateRecentTimestamp(int id, long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTimestamp.acquire();
    _stmt.bindLong(1, timestamp);
    _stmt.bindLong(2, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTimestamp.release(_stmt);
    }
  }

  /**
   * This DAO needs no type converters, so the list is empty.
   */
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }
}
