/*
 * Persists NovelCover rows in tbl_novelcover through one RoomDatabase. Inserts go through an
 * insertion adapter and the two deletes through shared statements, all prepared in the constructor
 * and reused. Each write runs inside its own transaction, and addCovers wraps the base class logic
 * in one. getAll reads the whole table in a single cursor pass.
 */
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
 * Room DAO for tbl_novelcover. Field host is stored in column host, url in url, and cover in
 * coverURL; getAll reads them back the same way.
 */
public final class NovelCoverDao_Impl extends NovelCoverDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NovelCover> __insertionAdapterOfNovelCover;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public NovelCoverDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNovelCover = new EntityInsertionAdapter<NovelCover>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a key or uniqueness constraint instead of throwing;
        // nullif binds a coverId of 0 as NULL, so a new object with no id is not stored under id
        // 0.
        return "INSERT OR IGNORE INTO `tbl_novelcover` (`_id`,`host`,`url`,`coverURL`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NovelCover value) {
        // Placeholders 1 to 4 follow the column list order, and each nullable string is bound as
        // SQL NULL when its field is null.
        stmt.bindLong(1, value.coverId);
        if (value.host == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.host);
        }
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        if (value.cover == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.cover);
        }
      }
    };
    // acquire hands out the compiled statement and release gives it back, so later calls reuse it
    // instead of compiling the SQL again.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_novelcover";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_novelcover WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  long insert(final NovelCover cover) {
    // Room's guard against blocking calls made inside a suspending transaction on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for this insert.
      long _result = __insertionAdapterOfNovelCover.insertAndReturnId(cover);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addCovers(final List<NovelCover> covers) {
    // Every write the base addCovers makes commits together, and an exception rolls all of them
    // back because setTransactionSuccessful is then never reached.
    __db.beginTransaction();
    try {
      super.addCovers(covers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; release in finally returns the statement even when the delete throws.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction starts and stays bound until the statement is
    // released.
    _stmt.bindLong(_argIndex, id);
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
  public List<NovelCover> getAll() {
    final String _sql = "SELECT `tbl_novelcover`.`_id` AS `_id`, `tbl_novelcover`.`host` AS `host`, `tbl_novelcover`.`url` AS `url`, `tbl_novelcover`.`coverURL` AS `coverURL` FROM tbl_novelcover";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed; an empty table yields an empty list.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed indices work because the SELECT lists _id, host, url and coverURL in that order; the
      // list is presized to the cursor's row count.
      final int _cursorIndexOfCoverId = 0;
      final int _cursorIndexOfUrl = 1;
      final int _cursorIndexOfTitle = 2;
      final int _cursorIndexOfImageName = 3;
      final List<NovelCover> _result = new ArrayList<NovelCover>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NovelCover _item;
        _item = new NovelCover();
        _item.coverId = _cursor.getInt(_cursorIndexOfCoverId);
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfImageName)) {
          _item.cover = null;
        } else {
          _item.cover = _cursor.getString(_cursorIndexOfImageName);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even if reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * These queries need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
