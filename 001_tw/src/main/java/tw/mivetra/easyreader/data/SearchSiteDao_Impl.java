package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for searchsite: the sites chosen for one search, stored by the sites screen and taken
 * (read and cleared) by the search screen.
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
        return "INSERT OR IGNORE INTO `searchsite` (`_id`,`host`,`file`,`name`,`url`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchSite value) {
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
      long _result = __insertionAdapterOfSearchSite.insertAndReturnId(site);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void insertAll(final List sites) {
    __db.beginTransaction();
    try {
      super.insertAll(sites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List takeAll() {
    // The read and the delete commit together, so no site stored in between is lost.
    __db.beginTransaction();
    try {
      List _result = super.takeAll();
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
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List loadAll() {
    final String _sql = "SELECT `searchsite`.`_id` AS `_id`, `searchsite`.`host` AS `host`, `searchsite`.`file` AS `file`, `searchsite`.`name` AS `name`, `searchsite`.`url` AS `url` FROM searchsite";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<SearchSite> _result = new ArrayList<SearchSite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchSite _item = new SearchSite();
        _item.id = _cursor.getInt(0);
        _item.host = _cursor.isNull(1) ? null : _cursor.getString(1);
        _item.file = _cursor.isNull(2) ? null : _cursor.getString(2);
        _item.name = _cursor.isNull(3) ? null : _cursor.getString(3);
        _item.url = _cursor.isNull(4) ? null : _cursor.getString(4);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
