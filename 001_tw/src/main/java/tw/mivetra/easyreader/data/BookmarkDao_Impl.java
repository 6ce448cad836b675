/*
 * Stores and reads bookmark rows of tbl_bookmarks through Room, on top of the abstract
 * BookmarkDao, whose batch methods it wraps in transactions. Writes take three routes: entity
 * adapters for whole-row insert and update, reusable SharedSQLiteStatement objects for fixed
 * single-statement updates and deletes, and statements compiled per call for variable-length IN
 * lists and for the argument-list helpers near the end. Rows carry a dirty flag and a deleted
 * flag. Many writers stamp timestamp and set dirty; getDirty and observeDirtyIds report those
 * rows, and the clear and purge methods reset the flags or remove the rows. Reads map cursor
 * columns onto Bookmark or BookmarkData, and the observe and query*Live methods return LiveData
 * that is recomputed whenever the named tables change.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Needed because several overrides take or return a raw List, and their elements are passed to the
 * base class or bound without a generic check.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class BookmarkDao_Impl extends BookmarkDao {
  // The single database behind every statement, query, transaction and invalidation tracker in
  // this class; each adapter and shared statement built in the constructor is tied to it as well.
  private final RoomDatabase __db;

  // Whole-row insert used by insert(). Its SQL uses OR REPLACE, so a Bookmark that collides with
  // an existing unique key overwrites that row instead of failing.
  private final EntityInsertionAdapter<Bookmark> __insertionAdapterOfBookmark;

  // Whole-row update keyed by _id, used by update(). ABORT means a constraint violation makes the
  // statement throw, so the enclosing transaction is never marked successful and is rolled back.
  private final EntityDeletionOrUpdateAdapter<Bookmark> __updateAdapterOfBookmark;

  // Reusable statement behind updateHostAndNameRow. It matches rows by url, so every bookmark with
  // that url receives the new host and name, not just one row.
  private final SharedSQLiteStatement __updateAdapterOfBookmark_1;

  // Reusable statement behind updateChapterIdxRow. Rows are matched by chapterurl rather than by
  // any id, so several rows can change at once.
  private final SharedSQLiteStatement __updateAdapterOfBookmark_2;

  // Reusable statement behind updateDescRow, matching rows by markId.
  private final SharedSQLiteStatement __updateAdapterOfBookmark_3;

  // Fixed-text statements, one for each method of similar name below. Each call acquires, binds,
  // runs and releases it, so a single compiled statement serves call after call as long as release
  // is reached.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOrphans;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Used by markAllDirtyAt. Its SQL sets bookmark_deleted as well as bookmark_dirty, and it does
  // so on every row of the table.
  private final SharedSQLiteStatement __preparedStmtOfMarkAllDirty;

  // Used by clearAllDeleted, which removes soft-deleted rows from the table instead of resetting
  // their flag.
  private final SharedSQLiteStatement __preparedStmtOfClearAllDeleted;

  private final SharedSQLiteStatement __preparedStmtOfClearAllDirty;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfClearDirtyById;

  // Only creates the adapter and statement objects. SQL is compiled later, the first time each
  // statement is acquired, so building the DAO does not touch the database.
  public BookmarkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmark = new EntityInsertionAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. A Bookmark that has never been saved therefore
        // gets a freshly assigned rowid when _id is the integer primary key, while a nonzero id
        // targets that exact row and OR REPLACE overwrites it.
        return "INSERT OR REPLACE INTO `tbl_bookmarks` (`_id`,`markId`,`desc`,`bookmark_host`,`bookmark_name`,`url`,`bookmark_chapteridx`,`chaptername`,`chapterurl`,`scrolly`,`contentheight`,`contentlen`,`percent`,`bookmark_addtime`,`bookmark_dirty`,`bookmark_deleted`,`timestamp`,`cloudId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.markId);
        if (value.desc == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.desc);
        }
        if (value.host == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.host);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.url == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.url);
        }
        stmt.bindLong(7, value.chapterIdx);
        if (value.chapterName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.chapterName);
        }
        if (value.chapterUrl == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.chapterUrl);
        }
        stmt.bindLong(10, value.scrolly);
        stmt.bindLong(11, value.contentHeight);
        stmt.bindLong(12, value.contentLen);
        stmt.bindLong(13, value.percent);
        stmt.bindLong(14, value.addedTime);
        stmt.bindLong(15, value.dirty);
        stmt.bindLong(16, value.deleted);
        stmt.bindLong(17, value.timestamp);
        if (value.cloudId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.cloudId);
        }
      }
    };
    // Same binding layout as the insert adapter, plus one extra position for the WHERE key.
    this.__updateAdapterOfBookmark = new EntityDeletionOrUpdateAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // All 18 columns are rewritten, _id included, and the trailing placeholder selects the
        // row. An entity whose id matches no row updates nothing and raises no error.
        return "UPDATE OR ABORT `tbl_bookmarks` SET `_id` = ?,`markId` = ?,`desc` = ?,`bookmark_host` = ?,`bookmark_name` = ?,`url` = ?,`bookmark_chapteridx` = ?,`chaptername` = ?,`chapterurl` = ?,`scrolly` = ?,`contentheight` = ?,`contentlen` = ?,`percent` = ?,`bookmark_addtime` = ?,`bookmark_dirty` = ?,`bookmark_deleted` = ?,`timestamp` = ?,`cloudId` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.markId);
        if (value.desc == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.desc);
        }
        if (value.host == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.host);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.url == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.url);
        }
        stmt.bindLong(7, value.chapterIdx);
        if (value.chapterName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.chapterName);
        }
        if (value.chapterUrl == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.chapterUrl);
        }
        stmt.bindLong(10, value.scrolly);
        stmt.bindLong(11, value.contentHeight);
        stmt.bindLong(12, value.contentLen);
        stmt.bindLong(13, value.percent);
        stmt.bindLong(14, value.addedTime);
        stmt.bindLong(15, value.dirty);
        stmt.bindLong(16, value.deleted);
        stmt.bindLong(17, value.timestamp);
        if (value.cloudId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.cloudId);
        }
        // Position 19 reuses value.id, so the SET and the WHERE always name the same _id and this
        // update cannot move a row to another key.
        stmt.bindLong(19, value.id);
      }
    };
    this.__updateAdapterOfBookmark_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _sb = new StringBuilder();
        // The SQL is built with a StringBuilder but is fixed text. Its five placeholders are host,
        // name, timestamp, dirty and finally the url in the WHERE clause, and updateHostAndNameRow
        // binds them in that order.
        _sb.append("UPDATE tbl_bookmarks SET bookmark_host=?, bookmark_name=?, timestamp=?, bookmark_dirty=?");
        _sb.append(" WHERE url=?");
        return _sb.toString();
      }
    };
    this.__updateAdapterOfBookmark_2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _sb = new StringBuilder();
        // Four placeholders, bound in this order: chapter index, timestamp, dirty flag, then
        // chapterurl as the key.
        _sb.append("UPDATE tbl_bookmarks SET bookmark_chapteridx=?, timestamp=?, bookmark_dirty=?");
        _sb.append(" WHERE chapterurl=?");
        return _sb.toString();
      }
    };
    this.__updateAdapterOfBookmark_3 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _sb = new StringBuilder();
        // desc is quoted with backticks in the SQL because DESC is an SQL keyword; the markId key
        // is the fourth placeholder.
        _sb.append("UPDATE tbl_bookmarks SET `desc`=?, timestamp=?, bookmark_dirty=?");
        _sb.append(" WHERE markId=?");
        return _sb.toString();
      }
    };
    this.__preparedStmtOfDeleteOrphans = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // NOT IN against a subquery follows SQL three-valued logic. If any tbl_favorites.url is
        // NULL, the test is never true and no row is deleted. Bookmarks whose own url is NULL are
        // also kept.
        final String _query = "DELETE FROM tbl_bookmarks WHERE url NOT IN (SELECT url FROM tbl_favorites)";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The soft counterpart of the orphan delete: rows get deleted=1 and dirty=1 with a common
        // timestamp and stay in the table. The same NULL rule for NOT IN applies.
        final String _query = "UPDATE tbl_bookmarks SET bookmark_deleted=1, bookmark_dirty=1, timestamp=? WHERE url NOT IN (SELECT url FROM tbl_favorites)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row, so nothing is left with bookmark_deleted=1 for getDeleted to report
        // afterwards.
        final String _query = "DELETE FROM tbl_bookmarks";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row, live or already deleted, is flagged deleted and dirty
        // and receives the same timestamp.
        final String _query = "UPDATE tbl_bookmarks SET bookmark_deleted=1, bookmark_dirty=1, timestamp=?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Hard-deletes only the rows already flagged as deleted; live rows are untouched.
        final String _query = "DELETE FROM tbl_bookmarks WHERE bookmark_deleted=1";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Resets the dirty flag on all rows, soft-deleted ones included.
        final String _query = "UPDATE tbl_bookmarks SET bookmark_dirty=0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by markId, so every row carrying that markId is removed.
        final String _query = "DELETE FROM tbl_bookmarks WHERE markId=?";
        return _query;
      }
    };
    this.__preparedStmtOfClearDirtyById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the dirty flag for one markId but leaves bookmark_deleted and timestamp as they
        // are.
        final String _query = "UPDATE tbl_bookmarks SET bookmark_dirty=0 WHERE markId=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Bookmark b) {
    // Room's guard against blocking calls made inside a suspending transaction; most synchronous
    // methods here run it before they touch the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBookmark.insertAndReturnId(b);
      // Success is marked only after the insert returns. If it throws, this line is skipped and
      // endTransaction in finally rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBookmarks(final boolean init, final Bookmark... items) {
    __db.beginTransaction();
    try {
      BookmarkDao_Impl.super.updateBookmarks(init, items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSynced(final List<Bookmark> items) {
    __db.beginTransaction();
    try {
      BookmarkDao_Impl.super.markSynced(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBookmarks(final List items) {
    __db.beginTransaction();
    try {
      BookmarkDao_Impl.super.deleteBookmarks(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNovelBookmarks(final List items) {
    __db.beginTransaction();
    try {
      BookmarkDao_Impl.super.deleteNovelBookmarks(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void mergeBookmarks(final List items) {
    __db.beginTransaction();
    try {
      BookmarkDao_Impl.super.mergeBookmarks(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateChapterIdxRow(final String chapterUrl, final int chapterIdx, final long now,
      final int dirty) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateAdapterOfBookmark_2.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, chapterIdx);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, dirty);
    _argIndex = 4;
    if (chapterUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterUrl);
    }
    // Binding happens before the transaction starts. release in finally returns the statement for
    // reuse after endTransaction; if release were skipped, later acquires would find it locked and
    // compile a new statement each time.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfBookmark_2.release(_stmt);
    }
  }

  @Override
  void updateDescRow(final long markId, final String desc, final long now, final int dirty) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateAdapterOfBookmark_3.acquire();
    int _argIndex = 1;
    if (desc == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, desc);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, dirty);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, markId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfBookmark_3.release(_stmt);
    }
  }

  @Override
  void updateHostAndNameRow(final String url, final String host, final String name, final long now,
      final int dirty) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateAdapterOfBookmark_1.acquire();
    int _argIndex = 1;
    if (host == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, host);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, now);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, dirty);
    _argIndex = 5;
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
      __updateAdapterOfBookmark_1.release(_stmt);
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
  public void deleteOrphans() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrphans.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrphans.release(_stmt);
    }
  }

  @Override
  public void clearAllDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllDeleted.release(_stmt);
    }
  }

  @Override
  public void clearAllDirty() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllDirty.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllDirty.release(_stmt);
    }
  }

  @Override
  void deleteByIdList(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_bookmarks WHERE markId IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // A new statement is compiled on every call because the placeholder count changes with the
    // list size; it is not taken from the shared pool.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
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

  @Override
  void markAllDirtyAt(final long stamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllDirty.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, stamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllDirty.release(_stmt);
    }
  }

  @Override
  void markAllDeletedAt(final long stamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, stamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllDeleted.release(_stmt);
    }
  }

  @Override
  void markDirty(final List<Long> ids, final long stamp) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE tbl_bookmarks SET bookmark_deleted=1, bookmark_dirty=1, timestamp=");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE markId IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 2;
    // _argIndex continues from 2, so the Nth id lands at position N+1, just after the stamp.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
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

  @Override
  void markDeleted(final List<String> urls, final long stamp) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE tbl_bookmarks SET bookmark_deleted=1, bookmark_dirty=1, timestamp=");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE url IN (");
    final int _inputSize = urls.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, stamp);
    _argIndex = 2;
    for (String _item : urls) {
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

  @Override
  void deleteByUrlList(final List<String> urls) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tbl_bookmarks WHERE url IN (");
    final int _inputSize = urls.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : urls) {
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

  @Override
  public void deleteById(final long markId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, markId);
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
  public void clearDirtyById(final long markId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearDirtyById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, markId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearDirtyById.release(_stmt);
    }
  }

  @Override
  public List<Bookmark> getAll() {
    final String _sql = "SELECT `tbl_bookmarks`.`_id` AS `_id`, `tbl_bookmarks`.`markId` AS `markId`, `tbl_bookmarks`.`desc` AS `desc`, `tbl_bookmarks`.`bookmark_host` AS `bookmark_host`, `tbl_bookmarks`.`bookmark_name` AS `bookmark_name`, `tbl_bookmarks`.`url` AS `url`, `tbl_bookmarks`.`bookmark_chapteridx` AS `bookmark_chapteridx`, `tbl_bookmarks`.`chaptername` AS `chaptername`, `tbl_bookmarks`.`chapterurl` AS `chapterurl`, `tbl_bookmarks`.`scrolly` AS `scrolly`, `tbl_bookmarks`.`contentheight` AS `contentheight`, `tbl_bookmarks`.`contentlen` AS `contentlen`, `tbl_bookmarks`.`percent` AS `percent`, `tbl_bookmarks`.`bookmark_addtime` AS `bookmark_addtime`, `tbl_bookmarks`.`bookmark_dirty` AS `bookmark_dirty`, `tbl_bookmarks`.`bookmark_deleted` AS `bookmark_deleted`, `tbl_bookmarks`.`timestamp` AS `timestamp`, `tbl_bookmarks`.`cloudId` AS `cloudId` FROM tbl_bookmarks ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // column positions follow the aliased select list
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfMarkId = 1;
      final int _cursorIndexOfDesc = 2;
      final int _cursorIndexOfHost = 3;
      final int _cursorIndexOfName = 4;
      final int _cursorIndexOfUrl = 5;
      final int _cursorIndexOfChapterIdx = 6;
      final int _cursorIndexOfChapterName = 7;
      final int _cursorIndexOfChapterUrl = 8;
      final int _cursorIndexOfScrolly = 9;
      final int _cursorIndexOfContentHeight = 10;
      final int _cursorIndexOfContentLen = 11;
      final int _cursorIndexOfPercent = 12;
      final int _cursorIndexOfAddedTime = 13;
      final int _cursorIndexOfDirty = 14;
      final int _cursorIndexOfDeleted = 15;
      final int _cursorIndexOfTimestamp = 16;
      final int _cursorIndexOfCloudId = 17;
      // Sizing the list from getCount makes the cursor count its rows before iteration. An empty
      // table gives an empty list, never null.
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
        // Each nullable string column is checked with isNull, so a stored NULL becomes a Java null
        // instead of going through getString.
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfHost);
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
        // Integer columns are read without an isNull check, so the stored values are expected to
        // be non-NULL numbers.
        _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
        if (_cursor.isNull(_cursorIndexOfChapterName)) {
          _item.chapterName = null;
        } else {
          _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
        _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing returns the acquired RoomSQLiteQuery to Room's shared pool; it runs in finally
      // so the query is returned even if mapping throws.
      _statement.release();
    }
  }

  @Override
  public List<Bookmark> getDirty() {
    final String _sql = "SELECT `tbl_bookmarks`.`_id` AS `_id`, `tbl_bookmarks`.`markId` AS `markId`, `tbl_bookmarks`.`desc` AS `desc`, `tbl_bookmarks`.`bookmark_host` AS `bookmark_host`, `tbl_bookmarks`.`bookmark_name` AS `bookmark_name`, `tbl_bookmarks`.`url` AS `url`, `tbl_bookmarks`.`bookmark_chapteridx` AS `bookmark_chapteridx`, `tbl_bookmarks`.`chaptername` AS `chaptername`, `tbl_bookmarks`.`chapterurl` AS `chapterurl`, `tbl_bookmarks`.`scrolly` AS `scrolly`, `tbl_bookmarks`.`contentheight` AS `contentheight`, `tbl_bookmarks`.`contentlen` AS `contentlen`, `tbl_bookmarks`.`percent` AS `percent`, `tbl_bookmarks`.`bookmark_addtime` AS `bookmark_addtime`, `tbl_bookmarks`.`bookmark_dirty` AS `bookmark_dirty`, `tbl_bookmarks`.`bookmark_deleted` AS `bookmark_deleted`, `tbl_bookmarks`.`timestamp` AS `timestamp`, `tbl_bookmarks`.`cloudId` AS `cloudId` FROM tbl_bookmarks WHERE bookmark_dirty=1 ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfMarkId = 1;
      final int _cursorIndexOfDesc = 2;
      final int _cursorIndexOfHost = 3;
      final int _cursorIndexOfName = 4;
      final int _cursorIndexOfUrl = 5;
      final int _cursorIndexOfChapterIdx = 6;
      final int _cursorIndexOfChapterName = 7;
      final int _cursorIndexOfChapterUrl = 8;
      final int _cursorIndexOfScrolly = 9;
      final int _cursorIndexOfContentHeight = 10;
      final int _cursorIndexOfContentLen = 11;
      final int _cursorIndexOfPercent = 12;
      final int _cursorIndexOfAddedTime = 13;
      final int _cursorIndexOfDirty = 14;
      final int _cursorIndexOfDeleted = 15;
      final int _cursorIndexOfTimestamp = 16;
      final int _cursorIndexOfCloudId = 17;
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfHost);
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
        _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
        if (_cursor.isNull(_cursorIndexOfChapterName)) {
          _item.chapterName = null;
        } else {
          _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
        _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Bookmark> getAllEnabled() {
    final String _sql = "SELECT `tbl_bookmarks`.`_id` AS `_id`, `tbl_bookmarks`.`markId` AS `markId`, `tbl_bookmarks`.`desc` AS `desc`, `tbl_bookmarks`.`bookmark_host` AS `bookmark_host`, `tbl_bookmarks`.`bookmark_name` AS `bookmark_name`, `tbl_bookmarks`.`url` AS `url`, `tbl_bookmarks`.`bookmark_chapteridx` AS `bookmark_chapteridx`, `tbl_bookmarks`.`chaptername` AS `chaptername`, `tbl_bookmarks`.`chapterurl` AS `chapterurl`, `tbl_bookmarks`.`scrolly` AS `scrolly`, `tbl_bookmarks`.`contentheight` AS `contentheight`, `tbl_bookmarks`.`contentlen` AS `contentlen`, `tbl_bookmarks`.`percent` AS `percent`, `tbl_bookmarks`.`bookmark_addtime` AS `bookmark_addtime`, `tbl_bookmarks`.`bookmark_dirty` AS `bookmark_dirty`, `tbl_bookmarks`.`bookmark_deleted` AS `bookmark_deleted`, `tbl_bookmarks`.`timestamp` AS `timestamp`, `tbl_bookmarks`.`cloudId` AS `cloudId` FROM tbl_bookmarks WHERE bookmark_deleted=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfMarkId = 1;
      final int _cursorIndexOfDesc = 2;
      final int _cursorIndexOfHost = 3;
      final int _cursorIndexOfName = 4;
      final int _cursorIndexOfUrl = 5;
      final int _cursorIndexOfChapterIdx = 6;
      final int _cursorIndexOfChapterName = 7;
      final int _cursorIndexOfChapterUrl = 8;
      final int _cursorIndexOfScrolly = 9;
      final int _cursorIndexOfContentHeight = 10;
      final int _cursorIndexOfContentLen = 11;
      final int _cursorIndexOfPercent = 12;
      final int _cursorIndexOfAddedTime = 13;
      final int _cursorIndexOfDirty = 14;
      final int _cursorIndexOfDeleted = 15;
      final int _cursorIndexOfTimestamp = 16;
      final int _cursorIndexOfCloudId = 17;
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfHost);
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
        _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
        if (_cursor.isNull(_cursorIndexOfChapterName)) {
          _item.chapterName = null;
        } else {
          _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
        _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countDirty() {
    final String _sql = "SELECT count(bookmark_dirty) FROM tbl_bookmarks WHERE bookmark_dirty=1";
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
  public void update(final Bookmark b) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBookmark.handle(b);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Bookmark> getMissingInfo() {
    final String _sql = "SELECT `tbl_bookmarks`.`_id` AS `_id`, `tbl_bookmarks`.`markId` AS `markId`, `tbl_bookmarks`.`desc` AS `desc`, `tbl_bookmarks`.`bookmark_host` AS `bookmark_host`, `tbl_bookmarks`.`bookmark_name` AS `bookmark_name`, `tbl_bookmarks`.`url` AS `url`, `tbl_bookmarks`.`bookmark_chapteridx` AS `bookmark_chapteridx`, `tbl_bookmarks`.`chaptername` AS `chaptername`, `tbl_bookmarks`.`chapterurl` AS `chapterurl`, `tbl_bookmarks`.`scrolly` AS `scrolly`, `tbl_bookmarks`.`contentheight` AS `contentheight`, `tbl_bookmarks`.`contentlen` AS `contentlen`, `tbl_bookmarks`.`percent` AS `percent`, `tbl_bookmarks`.`bookmark_addtime` AS `bookmark_addtime`, `tbl_bookmarks`.`bookmark_dirty` AS `bookmark_dirty`, `tbl_bookmarks`.`bookmark_deleted` AS `bookmark_deleted`, `tbl_bookmarks`.`timestamp` AS `timestamp`, `tbl_bookmarks`.`cloudId` AS `cloudId` FROM tbl_bookmarks WHERE bookmark_deleted=0 AND (bookmark_host IS NULL OR bookmark_host='' OR bookmark_name IS NULL OR bookmark_name='')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfMarkId = 1;
      final int _cursorIndexOfDesc = 2;
      final int _cursorIndexOfHost = 3;
      final int _cursorIndexOfName = 4;
      final int _cursorIndexOfUrl = 5;
      final int _cursorIndexOfChapterIdx = 6;
      final int _cursorIndexOfChapterName = 7;
      final int _cursorIndexOfChapterUrl = 8;
      final int _cursorIndexOfScrolly = 9;
      final int _cursorIndexOfContentHeight = 10;
      final int _cursorIndexOfContentLen = 11;
      final int _cursorIndexOfPercent = 12;
      final int _cursorIndexOfAddedTime = 13;
      final int _cursorIndexOfDirty = 14;
      final int _cursorIndexOfDeleted = 15;
      final int _cursorIndexOfTimestamp = 16;
      final int _cursorIndexOfCloudId = 17;
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _item.desc = null;
        } else {
          _item.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(_cursorIndexOfHost);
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
        _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
        if (_cursor.isNull(_cursorIndexOfChapterName)) {
          _item.chapterName = null;
        } else {
          _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
        _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Bookmark getById(final long markId) {
    final String _sql = "SELECT * FROM tbl_bookmarks WHERE markId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, markId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfMarkId = CursorUtil.getColumnIndexOrThrow(_cursor, "markId");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_host");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfChapterIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_chapteridx");
      final int _cursorIndexOfChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "chaptername");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl");
      final int _cursorIndexOfScrolly = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfContentLen = CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
      final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_addtime");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_dirty");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_deleted");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
      final Bookmark _result;
      // Only the first row is mapped. If several rows share a markId the rest are ignored, and if
      // none match the method returns null, which callers must check.
      if(_cursor.moveToFirst()) {
        _result = new Bookmark();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.markId = _cursor.getLong(_cursorIndexOfMarkId);
        if (_cursor.isNull(_cursorIndexOfDesc)) {
          _result.desc = null;
        } else {
          _result.desc = _cursor.getString(_cursorIndexOfDesc);
        }
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _result.host = null;
        } else {
          _result.host = _cursor.getString(_cursorIndexOfHost);
        }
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
        _result.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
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
        _result.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _result.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        _result.percent = _cursor.getInt(_cursorIndexOfPercent);
        _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
        _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _result.cloudId = null;
        } else {
          _result.cloudId = _cursor.getString(_cursorIndexOfCloudId);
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
  public LiveData<List<Long>> observeDirtyIds() {
    final String _sql = "SELECT markId FROM tbl_bookmarks WHERE bookmark_dirty=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument tells the tracker the query does not need a transaction, so it runs on
    // Room's query executor rather than the caller's thread.
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_bookmarks"}, false, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            // Each markId is read as a boxed Long, and a NULL column becomes a null element in the
            // list.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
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

  @Override
  public LiveData<Integer> observeByUrl(final String host, final String chapterurl) {
    // Counts live bookmarks for host whose chapterurl ends with the given text: '%' || ? builds
    // the LIKE pattern when the query runs, so the argument "/c12.html" becomes the pattern
    // "%/c12.html". Any % or _ inside the argument acts as a wildcard, and SQLite's LIKE ignores
    // ASCII case. A null host or chapterurl makes the condition NULL, so the count is 0.
    final String _sql = "SELECT count(*) FROM tbl_bookmarks WHERE bookmark_host=? AND bookmark_deleted=0 AND chapterurl LIKE '%' || ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    _argIndex = 2;
    if (chapterurl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chapterurl);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_bookmarks"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) always returns one row, so the value is an Integer, 0 when nothing matches;
          // the null branches apply only to an empty cursor.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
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
  List<BookmarkData> queryBookmarks(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      // count, favId, alias, author, tag and noteId are not tbl_bookmarks columns, so the caller's
      // SQL must alias its computed or joined values to exactly these names for them to be read.
      final int _cursorIndexOfCount = CursorUtil.getColumnIndex(_cursor, "count");
      final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(_cursor, "favId");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndex(_cursor, "alias");
      final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "author");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
      final int _cursorIndexOfMarkId = CursorUtil.getColumnIndex(_cursor, "markId");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndex(_cursor, "desc");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "bookmark_host");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "bookmark_name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
      final int _cursorIndexOfChapterIdx = CursorUtil.getColumnIndex(_cursor, "bookmark_chapteridx");
      final int _cursorIndexOfChapterName = CursorUtil.getColumnIndex(_cursor, "chaptername");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndex(_cursor, "chapterurl");
      final int _cursorIndexOfScrolly = CursorUtil.getColumnIndex(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndex(_cursor, "contentheight");
      final int _cursorIndexOfContentLen = CursorUtil.getColumnIndex(_cursor, "contentlen");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndex(_cursor, "percent");
      final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndex(_cursor, "bookmark_addtime");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndex(_cursor, "bookmark_dirty");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(_cursor, "bookmark_deleted");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndex(_cursor, "cloudId");
      final List<BookmarkData> _result = new ArrayList<BookmarkData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BookmarkData _item;
        _item = new BookmarkData();
        // Reading a column is guarded by its index check, so a missing column is skipped instead
        // of causing an out-of-range cursor read.
        if (_cursorIndexOfCount != -1) {
          _item.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursorIndexOfFavId != -1) {
          _item.favId = _cursor.getInt(_cursorIndexOfFavId);
        }
        if (_cursorIndexOfAlias != -1) {
          if (_cursor.isNull(_cursorIndexOfAlias)) {
            _item.alias = null;
          } else {
            _item.alias = _cursor.getString(_cursorIndexOfAlias);
          }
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
          _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
        }
        if (_cursorIndexOfId != -1) {
          _item.id = _cursor.getInt(_cursorIndexOfId);
        }
        if (_cursorIndexOfMarkId != -1) {
          _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
        }
        if (_cursorIndexOfDesc != -1) {
          if (_cursor.isNull(_cursorIndexOfDesc)) {
            _item.desc = null;
          } else {
            _item.desc = _cursor.getString(_cursorIndexOfDesc);
          }
        }
        if (_cursorIndexOfHost != -1) {
          if (_cursor.isNull(_cursorIndexOfHost)) {
            _item.host = null;
          } else {
            _item.host = _cursor.getString(_cursorIndexOfHost);
          }
        }
        if (_cursorIndexOfName != -1) {
          if (_cursor.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _cursor.getString(_cursorIndexOfName);
          }
        }
        if (_cursorIndexOfUrl != -1) {
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _item.url = null;
          } else {
            _item.url = _cursor.getString(_cursorIndexOfUrl);
          }
        }
        if (_cursorIndexOfChapterIdx != -1) {
          _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
        }
        if (_cursorIndexOfChapterName != -1) {
          if (_cursor.isNull(_cursorIndexOfChapterName)) {
            _item.chapterName = null;
          } else {
            _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
          }
        }
        if (_cursorIndexOfChapterUrl != -1) {
          if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
            _item.chapterUrl = null;
          } else {
            _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
          }
        }
        if (_cursorIndexOfScrolly != -1) {
          _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
        }
        if (_cursorIndexOfContentHeight != -1) {
          _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        }
        if (_cursorIndexOfContentLen != -1) {
          _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
        }
        if (_cursorIndexOfPercent != -1) {
          _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        }
        if (_cursorIndexOfAddedTime != -1) {
          _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
        }
        if (_cursorIndexOfDirty != -1) {
          _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
        }
        if (_cursorIndexOfDeleted != -1) {
          _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        }
        if (_cursorIndexOfTimestamp != -1) {
          _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        if (_cursorIndexOfCloudId != -1) {
          if (_cursor.isNull(_cursorIndexOfCloudId)) {
            _item.cloudId = null;
          } else {
            _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
          }
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public int rawCount(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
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
    }
  }

  // Returns an empty list because every field maps directly to an int, long or String column, so
  // no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  LiveData<List<BookmarkData>> queryChapterSummaries(final SupportSQLiteQuery query) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_bookmarks"}, false, new Callable<List<BookmarkData>>() {
      @Override
      public List<BookmarkData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
          // Column indices are looked up again on each run because every invalidation produces a
          // new cursor.
          final int _cursorIndexOfCount = CursorUtil.getColumnIndex(_cursor, "count");
          final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(_cursor, "favId");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndex(_cursor, "alias");
          final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "author");
          final int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
          final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
          final int _cursorIndexOfMarkId = CursorUtil.getColumnIndex(_cursor, "markId");
          final int _cursorIndexOfDesc = CursorUtil.getColumnIndex(_cursor, "desc");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "bookmark_host");
          final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "bookmark_name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
          final int _cursorIndexOfChapterIdx = CursorUtil.getColumnIndex(_cursor, "bookmark_chapteridx");
          final int _cursorIndexOfChapterName = CursorUtil.getColumnIndex(_cursor, "chaptername");
          final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndex(_cursor, "chapterurl");
          final int _cursorIndexOfScrolly = CursorUtil.getColumnIndex(_cursor, "scrolly");
          final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndex(_cursor, "contentheight");
          final int _cursorIndexOfContentLen = CursorUtil.getColumnIndex(_cursor, "contentlen");
          final int _cursorIndexOfPercent = CursorUtil.getColumnIndex(_cursor, "percent");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndex(_cursor, "bookmark_addtime");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndex(_cursor, "bookmark_dirty");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(_cursor, "bookmark_deleted");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
          final int _cursorIndexOfCloudId = CursorUtil.getColumnIndex(_cursor, "cloudId");
          final List<BookmarkData> _result = new ArrayList<BookmarkData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BookmarkData _item;
            _item = new BookmarkData();
            if (_cursorIndexOfCount != -1) {
              _item.count = _cursor.getInt(_cursorIndexOfCount);
            }
            if (_cursorIndexOfFavId != -1) {
              _item.favId = _cursor.getInt(_cursorIndexOfFavId);
            }
            if (_cursorIndexOfAlias != -1) {
              if (_cursor.isNull(_cursorIndexOfAlias)) {
                _item.alias = null;
              } else {
                _item.alias = _cursor.getString(_cursorIndexOfAlias);
              }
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
              _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
            }
            if (_cursorIndexOfId != -1) {
              _item.id = _cursor.getInt(_cursorIndexOfId);
            }
            if (_cursorIndexOfMarkId != -1) {
              _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
            }
            if (_cursorIndexOfDesc != -1) {
              if (_cursor.isNull(_cursorIndexOfDesc)) {
                _item.desc = null;
              } else {
                _item.desc = _cursor.getString(_cursorIndexOfDesc);
              }
            }
            if (_cursorIndexOfHost != -1) {
              if (_cursor.isNull(_cursorIndexOfHost)) {
                _item.host = null;
              } else {
                _item.host = _cursor.getString(_cursorIndexOfHost);
              }
            }
            if (_cursorIndexOfName != -1) {
              if (_cursor.isNull(_cursorIndexOfName)) {
                _item.name = null;
              } else {
                _item.name = _cursor.getString(_cursorIndexOfName);
              }
            }
            if (_cursorIndexOfUrl != -1) {
              if (_cursor.isNull(_cursorIndexOfUrl)) {
                _item.url = null;
              } else {
                _item.url = _cursor.getString(_cursorIndexOfUrl);
              }
            }
            if (_cursorIndexOfChapterIdx != -1) {
              _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
            }
            if (_cursorIndexOfChapterName != -1) {
              if (_cursor.isNull(_cursorIndexOfChapterName)) {
                _item.chapterName = null;
              } else {
                _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
              }
            }
            if (_cursorIndexOfChapterUrl != -1) {
              if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
                _item.chapterUrl = null;
              } else {
                _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
              }
            }
            if (_cursorIndexOfScrolly != -1) {
              _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
            }
            if (_cursorIndexOfContentHeight != -1) {
              _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
            }
            if (_cursorIndexOfContentLen != -1) {
              _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
            }
            if (_cursorIndexOfPercent != -1) {
              _item.percent = _cursor.getInt(_cursorIndexOfPercent);
            }
            if (_cursorIndexOfAddedTime != -1) {
              _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            }
            if (_cursorIndexOfDirty != -1) {
              _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
            }
            if (_cursorIndexOfDeleted != -1) {
              _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
            }
            if (_cursorIndexOfTimestamp != -1) {
              _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            if (_cursorIndexOfCloudId != -1) {
              if (_cursor.isNull(_cursorIndexOfCloudId)) {
                _item.cloudId = null;
              } else {
                _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
              }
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

  @Override
  LiveData<List<BookmarkData>> queryLiveNovels(final SupportSQLiteQuery query) {
    // Both table names must be listed here; a table left out would stop the LiveData from
    // refreshing when only that table changes.
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_bookmarks","tbl_favorites"}, false, new Callable<List<BookmarkData>>() {
      @Override
      public List<BookmarkData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
          final int _cursorIndexOfCount = CursorUtil.getColumnIndex(_cursor, "count");
          final int _cursorIndexOfFavId = CursorUtil.getColumnIndex(_cursor, "favId");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndex(_cursor, "alias");
          final int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "author");
          final int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
          final int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
          final int _cursorIndexOfMarkId = CursorUtil.getColumnIndex(_cursor, "markId");
          final int _cursorIndexOfDesc = CursorUtil.getColumnIndex(_cursor, "desc");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "bookmark_host");
          final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "bookmark_name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
          final int _cursorIndexOfChapterIdx = CursorUtil.getColumnIndex(_cursor, "bookmark_chapteridx");
          final int _cursorIndexOfChapterName = CursorUtil.getColumnIndex(_cursor, "chaptername");
          final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndex(_cursor, "chapterurl");
          final int _cursorIndexOfScrolly = CursorUtil.getColumnIndex(_cursor, "scrolly");
          final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndex(_cursor, "contentheight");
          final int _cursorIndexOfContentLen = CursorUtil.getColumnIndex(_cursor, "contentlen");
          final int _cursorIndexOfPercent = CursorUtil.getColumnIndex(_cursor, "percent");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndex(_cursor, "bookmark_addtime");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndex(_cursor, "bookmark_dirty");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(_cursor, "bookmark_deleted");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
          final int _cursorIndexOfCloudId = CursorUtil.getColumnIndex(_cursor, "cloudId");
          final List<BookmarkData> _result = new ArrayList<BookmarkData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BookmarkData _item;
            _item = new BookmarkData();
            if (_cursorIndexOfCount != -1) {
              _item.count = _cursor.getInt(_cursorIndexOfCount);
            }
            if (_cursorIndexOfFavId != -1) {
              _item.favId = _cursor.getInt(_cursorIndexOfFavId);
            }
            if (_cursorIndexOfAlias != -1) {
              if (_cursor.isNull(_cursorIndexOfAlias)) {
                _item.alias = null;
              } else {
                _item.alias = _cursor.getString(_cursorIndexOfAlias);
              }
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
              _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
            }
            if (_cursorIndexOfId != -1) {
              _item.id = _cursor.getInt(_cursorIndexOfId);
            }
            if (_cursorIndexOfMarkId != -1) {
              _item.markId = _cursor.getLong(_cursorIndexOfMarkId);
            }
            if (_cursorIndexOfDesc != -1) {
              if (_cursor.isNull(_cursorIndexOfDesc)) {
                _item.desc = null;
              } else {
                _item.desc = _cursor.getString(_cursorIndexOfDesc);
              }
            }
            if (_cursorIndexOfHost != -1) {
              if (_cursor.isNull(_cursorIndexOfHost)) {
                _item.host = null;
              } else {
                _item.host = _cursor.getString(_cursorIndexOfHost);
              }
            }
            if (_cursorIndexOfName != -1) {
              if (_cursor.isNull(_cursorIndexOfName)) {
                _item.name = null;
              } else {
                _item.name = _cursor.getString(_cursorIndexOfName);
              }
            }
            if (_cursorIndexOfUrl != -1) {
              if (_cursor.isNull(_cursorIndexOfUrl)) {
                _item.url = null;
              } else {
                _item.url = _cursor.getString(_cursorIndexOfUrl);
              }
            }
            if (_cursorIndexOfChapterIdx != -1) {
              _item.chapterIdx = _cursor.getInt(_cursorIndexOfChapterIdx);
            }
            if (_cursorIndexOfChapterName != -1) {
              if (_cursor.isNull(_cursorIndexOfChapterName)) {
                _item.chapterName = null;
              } else {
                _item.chapterName = _cursor.getString(_cursorIndexOfChapterName);
              }
            }
            if (_cursorIndexOfChapterUrl != -1) {
              if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
                _item.chapterUrl = null;
              } else {
                _item.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
              }
            }
            if (_cursorIndexOfScrolly != -1) {
              _item.scrolly = _cursor.getInt(_cursorIndexOfScrolly);
            }
            if (_cursorIndexOfContentHeight != -1) {
              _item.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
            }
            if (_cursorIndexOfContentLen != -1) {
              _item.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
            }
            if (_cursorIndexOfPercent != -1) {
              _item.percent = _cursor.getInt(_cursorIndexOfPercent);
            }
            if (_cursorIndexOfAddedTime != -1) {
              _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            }
            if (_cursorIndexOfDirty != -1) {
              _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
            }
            if (_cursorIndexOfDeleted != -1) {
              _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
            }
            if (_cursorIndexOfTimestamp != -1) {
              _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            if (_cursorIndexOfCloudId != -1) {
              if (_cursor.isNull(_cursorIndexOfCloudId)) {
                _item.cloudId = null;
              } else {
                _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
              }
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

  @Override
  public Cursor queryCursor(final SupportSQLiteQuery query) {
    return __db.query(query);
  }

  // The queries below are run through SimpleSQLiteQuery, which binds its arguments in order.
  private void __execUpdate(final String _sql, final Object... _args) {
    // Compiles a new statement on every call rather than caching one, binds _args in order by
    // their Java type through SimpleSQLiteQuery.bind, and runs the statement in its own
    // transaction. An extra argument or one of an unsupported type throws before anything is
    // written; a missing trailing argument leaves its placeholder unbound, and SQLite treats it as
    // NULL.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    SimpleSQLiteQuery.bind(_stmt, _args);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Maps the current cursor row by column name and looks up each index again for every row; a
  // missing column throws IllegalArgumentException. There are no isNull checks here, so how NULL
  // columns are read is left to the cursor's getString, getInt and getLong.
  private static Bookmark __readBookmark(final Cursor _cursor) {
    final Bookmark _item = new Bookmark();
    // _id is read as an int and markId as a long, matching the field types the other mappers fill.
    _item.id = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "_id"));
    _item.markId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "markId"));
    _item.desc = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "desc"));
    _item.host = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_host"));
    _item.name = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_name"));
    _item.url = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url"));
    _item.chapterIdx = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_chapteridx"));
    _item.chapterName = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "chaptername"));
    _item.chapterUrl = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl"));
    _item.scrolly = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly"));
    _item.contentHeight = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight"));
    _item.contentLen = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen"));
    _item.percent = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "percent"));
    _item.addedTime = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_addtime"));
    _item.dirty = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_dirty"));
    _item.deleted = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "bookmark_deleted"));
    _item.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
    _item.cloudId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId"));
    return _item;
  }

  // Wraps _sql and _args in a SimpleSQLiteQuery, reads each row through __readBookmark, and closes
  // the cursor in finally even if a row fails to map. An empty result gives an empty list.
  private List<Bookmark> __queryList(final String _sql, final Object... _args) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, new SimpleSQLiteQuery(_sql, _args), false, null);
    try {
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__readBookmark(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public List getDeleted() {
    return __queryList("SELECT * FROM tbl_bookmarks WHERE bookmark_deleted=1");
  }

  @Override
  void unmarkDeletedList(final List ids) {
    for (Object _id : ids) {
      __execUpdate("UPDATE tbl_bookmarks SET bookmark_deleted=0 WHERE markId=?", _id);
    }
  }

  @Override
  void clearDirtyList(final List ids) {
    for (Object _id : ids) {
      __execUpdate("UPDATE tbl_bookmarks SET bookmark_dirty=0 WHERE markId=?", _id);
    }
  }

  @Override
  public void deleteBookmark(final Bookmark b) {
    __execUpdate("DELETE FROM tbl_bookmarks WHERE _id=?", b.id);
  }

  @Override
  public void purgeById(final long markId) {
    __execUpdate("DELETE FROM tbl_bookmarks WHERE markId=?", markId);
  }

  @Override
  public void purgeAll() {
    __execUpdate("DELETE FROM tbl_bookmarks");
  }

  @Override
  public int countAll() {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, new SimpleSQLiteQuery("SELECT count(*) FROM tbl_bookmarks WHERE bookmark_deleted=0"), false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public LiveData<Integer> observeCount() {
    return __db.getInvalidationTracker().createLiveData(new String[] {"tbl_bookmarks"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        return countAll();
      }
    });
  }

  @Override
  public LiveData observeAll() {
    return __db.getInvalidationTracker().createLiveData(new String[] {"tbl_bookmarks"}, false, new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() {
        return __queryList("SELECT * FROM tbl_bookmarks WHERE bookmark_deleted=0 ORDER BY bookmark_addtime DESC");
      }
    });
  }

  @Override
  void updateChapterRow(final String url, final String chapterName, final String chapterUrl, final long timestamp, final int dirty) {
    __execUpdate("UPDATE tbl_bookmarks SET chaptername=?, chapterurl=?, timestamp=?, bookmark_dirty=? WHERE url=?",
        chapterName, chapterUrl, timestamp, dirty, url);
  }

  @Override
  void updatePercentRow(final String url, final int percent, final long timestamp, final int dirty) {
    __execUpdate("UPDATE tbl_bookmarks SET percent=?, timestamp=?, bookmark_dirty=? WHERE url=?",
        percent, timestamp, dirty, url);
  }
}
