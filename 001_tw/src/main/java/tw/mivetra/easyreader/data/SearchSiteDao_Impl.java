/*
 * Persists SearchSite rows in table searchsite and reads them back. insert writes one row through
 * an INSERT OR IGNORE adapter, and deleteAll empties the table. replaceAll runs the superclass's
 * replacement logic inside a single transaction, so its steps commit together. loadAll maps every
 * row to a SearchSite and needs all five columns to be present.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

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

/**
 * Room's implementation of SearchSiteDao, in the form Room generates: the sites chosen for one
 * search, in table searchsite.
 */
public final class SearchSiteDao_Impl extends SearchSiteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SearchSite> __insertionAdapterOfSearchSite;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SearchSiteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchSite = new EntityInsertionAdapter<SearchSite>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that would break a unique constraint is skipped instead of
        // failing; nullif(?, 0) gives an id of 0 a new _id.
        return "INSERT OR IGNORE INTO `searchsite` (`_id`,`host`,`file`,`name`,`url`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchSite value) {
        // Bind order follows the column list: _id, host, file, name, url, and a null string binds
        // SQL NULL.
        stmt.bindLong(1, value.id);
        if (value.host == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.host);
        }
        if (value.file == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.file);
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
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM searchsite";
        return _query;
      }
    };
  }

  @Override
  long insert(final SearchSite site) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when OR IGNORE skipped the row.
      long _result = __insertionAdapterOfSearchSite.insertAndReturnId(site);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Has no WHERE clause, so it removes every row.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void replaceAll(final List sites) {
    __db.beginTransaction();
    try {
      // super.replaceAll runs inside this transaction; if it throws, the table rolls back to its
      // earlier contents.
      super.replaceAll(sites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List loadAll() {
    final String _sql = "SELECT * FROM searchsite";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if any of the five columns is absent from the result instead
      // of skipping it.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // An empty table gives an empty list.
      final List<SearchSite> _result = new ArrayList<SearchSite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchSite _item;
        _item = new SearchSite();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.host = _cursor.getString(_cursorIndexOfHost);
        _item.file = _cursor.getString(_cursorIndexOfFile);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * This DAO uses no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
