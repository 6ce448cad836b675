/*
 * Implements OnlineSiteDao on a RoomDatabase. insertAll and deleteAll write the onlinesites table
 * inside a transaction, while getAll and search return LiveData whose Callable reruns its query
 * whenever Room's invalidation tracker reports a change to onlinesitefav. Both reads map rows into
 * OnlineSiteFav: getAll by fixed positions taken from its explicit column list, and search by
 * looking columns up by name because it selects *. Each read's RoomSQLiteQuery lives as long as
 * its Callable and is released only in finalize.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class OnlineSiteDao_Impl extends OnlineSiteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OnlineSite> __insertionAdapterOfOnlineSite;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OnlineSiteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOnlineSite = new EntityInsertionAdapter<OnlineSite>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes a conflicting row and writes the new one; nullif binds an id of 0 as
        // NULL, so a new site is not stored under _id 0.
        return "INSERT OR REPLACE INTO `onlinesites` (`not_recommend`,`pin_bottom`,`offline`,`_id`,`host`,`file`,`name`,`url`) VALUES (?,?,?,nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OnlineSite value) {
        // Placeholders follow the column list: the three int flags first, then id at 4, then the
        // four nullable strings at 5 to 8, each bound as NULL when its field is null.
        stmt.bindLong(1, value.notRecommend);
        stmt.bindLong(2, value.pinBottom);
        stmt.bindLong(3, value.offline);
        stmt.bindLong(4, value.id);
        if (value.host == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.host);
        }
        if (value.file == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.file);
        }
        if (value.name == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.name);
        }
        if (value.url == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.url);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM onlinesites";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<OnlineSite> sites) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure partway rolls back the rows
      // already inserted; an empty list commits nothing.
      __insertionAdapterOfOnlineSite.insert(sites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Clears onlinesites, the base table of the onlinesitefav view; the statement goes back for
    // reuse in finally.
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
  public LiveData<List<OnlineSiteFav>> getAll() {
    final String _sql = "SELECT `fav_host`, `not_recommend`, `pin_bottom`, `offline`, `_id`, `host`, `file`, `name`, `url` FROM onlinesitefav ORDER BY pin_bottom ASC, offline ASC, not_recommend ASC, _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument marks the query as not run in a transaction. Each invalidation runs call
    // again and builds a fresh ArrayList, so observers get a new list rather than an edited one.
    return __db.getInvalidationTracker().createLiveData(new String[]{"onlinesitefav"}, false, new Callable<List<OnlineSiteFav>>() {
      @Override
      public List<OnlineSiteFav> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<OnlineSiteFav> _result = new ArrayList<OnlineSiteFav>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OnlineSiteFav _item;
            _item = new OnlineSiteFav();
            // Indices 0 to 8 follow the explicit column list, with fav_host first; a null fav_host
            // means the view's join found no favsites row.
            if (_cursor.isNull(0)) {
              _item.favHost = null;
            } else {
              _item.favHost = _cursor.getString(0);
            }
            _item.notRecommend = _cursor.getInt(1);
            _item.pinBottom = _cursor.getInt(2);
            _item.offline = _cursor.getInt(3);
            _item.id = _cursor.getInt(4);
            if (_cursor.isNull(5)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(5);
            }
            if (_cursor.isNull(6)) {
              _item.file = null;
            } else {
              _item.file = _cursor.getString(6);
            }
            if (_cursor.isNull(7)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(7);
            }
            if (_cursor.isNull(8)) {
              _item.url = null;
            } else {
              _item.url = _cursor.getString(8);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every rerun of call reuses this statement, so it can only be released once the Callable
      // itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<OnlineSiteFav>> search(final String name) {
    // Both placeholders take the same text: for name "abc" each pattern becomes '%abc%', matching
    // it anywhere in name or url, and SQLite's LIKE ignores ASCII case.
    final String _sql = "SELECT * FROM onlinesitefav WHERE (name LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%') ORDER BY pin_bottom ASC, offline ASC, not_recommend ASC, _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null name binds NULL, which makes both concatenated patterns NULL, so the query returns no
    // rows.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"onlinesitefav"}, false, new Callable<List<OnlineSiteFav>>() {
      @Override
      public List<OnlineSiteFav> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * leaves column order to the view, so indices are looked up by name, and a
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfNotRecommend = CursorUtil.getColumnIndexOrThrow(_cursor, "not_recommend");
          final int _cursorIndexOfPinBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_bottom");
          final int _cursorIndexOfOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "offline");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfFavHost = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_host");
          final List<OnlineSiteFav> _result = new ArrayList<OnlineSiteFav>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OnlineSiteFav _item;
            _item = new OnlineSiteFav();
            _item.notRecommend = _cursor.getInt(_cursorIndexOfNotRecommend);
            _item.pinBottom = _cursor.getInt(_cursorIndexOfPinBottom);
            _item.offline = _cursor.getInt(_cursorIndexOfOffline);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfHost)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(_cursorIndexOfHost);
            }
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _item.file = null;
            } else {
              _item.file = _cursor.getString(_cursorIndexOfFile);
            }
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
            if (_cursor.isNull(_cursorIndexOfFavHost)) {
              _item.favHost = null;
            } else {
              _item.favHost = _cursor.getString(_cursorIndexOfFavHost);
            }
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
   * These queries need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
