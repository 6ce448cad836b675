/*
 * Room DAO implementation for the tbl_readlogs table, whose rows pair a url with a chapter url and
 * hold scroll position, content size, dirty and deleted flags, a timestamp and a cloudId. Write
 * SQL is compiled into shared statements in the constructor; each write method acquires one, binds
 * arguments by position, runs it inside its own transaction and releases it in a finally block.
 * Many queries join tbl_favorites and count a url as a live favorite when its fav_deleted is 0,
 * and some also require a non-null lastchapterurl. Soft deletion sets readlog_deleted and
 * readlog_dirty to 1 and keeps the row, and many reads then skip it; dirty flags are read and
 * cleared by separate calls. Methods that delegate to the base class are wrapped in one
 * transaction, and the LiveData methods re-run their query whenever the tables they watch change.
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
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Unchecked and deprecation warnings are suppressed for the whole class; ReadLogDao is the base
 * whose implemented methods are reused through the super calls below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReadLogDao_Impl extends ReadLogDao {
  // Database that every statement and query below runs against; it also supplies the transaction
  // calls and the invalidation tracker behind the LiveData methods.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE used by insertAll; the bind order must follow the
  // column list in createQuery.
  private final EntityInsertionAdapter<ReadLog> __insertionAdapterOfReadLog;

  // Builds and binds the UPDATE used by update(ReadLog), which matches rows on chapterurl.
  private final EntityDeletionOrUpdateAdapter<ReadLog> __updateAdapterOfReadLog;

  // Each SharedSQLiteStatement field holds one SQL text that is compiled when first needed and
  // lent out through acquire; every acquire in this class is paired with a release in a finally
  // block so the compiled statement can be lent again.
  private final SharedSQLiteStatement __preparedStmtOfUpsert;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUrl;

  private final SharedSQLiteStatement __preparedStmtOfMarkUrlDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVisit;

  private final SharedSQLiteStatement __preparedStmtOfDeleteChapterLike;

  private final SharedSQLiteStatement __preparedStmtOfMarkVisitDeleted;

  private final SharedSQLiteStatement __preparedStmtOfMarkPathDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  private final SharedSQLiteStatement __preparedStmtOfMarkFavoriteLogsDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNonFavorites;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNonFavoriteUrl;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMarked;

  private final SharedSQLiteStatement __preparedStmtOfClearAllDirty;

  private final SharedSQLiteStatement __preparedStmtOfDeleteChapter;

  private final SharedSQLiteStatement __preparedStmtOfClearChapterDirty;

  private final SharedSQLiteStatement __preparedStmtOfPurge;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeletedUrl;

  private final SharedSQLiteStatement __preparedStmtOfClearNonFavoriteDirty;

  private final SharedSQLiteStatement __preparedStmtOfClearUrlDirty;

  public ReadLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReadLog = new EntityInsertionAdapter<ReadLog>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE removes any existing row that would clash with the new one on a
        // primary key or unique constraint and then inserts, so inserting the same log again
        // overwrites the old row instead of failing.
        return "INSERT OR REPLACE INTO `tbl_readlogs` (`url`,`chapterurl`,`scrolly`,`contentheight`,`contentlen`,`readlog_dirty`,`readlog_deleted`,`timestamp`,`cloudId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadLog value) {
        // String fields are checked for null and bound with bindNull because bindString does not
        // accept null; the numeric fields are primitives and are bound directly.
        if (value.url == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.url);
        }
        if (value.chapterUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.chapterUrl);
        }
        // int fields widen to long for bindLong; timestamp is already a long.
        stmt.bindLong(3, value.scrolly);
        stmt.bindLong(4, value.contentHeight);
        stmt.bindLong(5, value.contentLen);
        stmt.bindLong(6, value.dirty);
        stmt.bindLong(7, value.deleted);
        stmt.bindLong(8, value.timestamp);
        if (value.cloudId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.cloudId);
        }
      }
    };
    this.__updateAdapterOfReadLog = new EntityDeletionOrUpdateAdapter<ReadLog>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement and undoes its changes on a constraint clash; the
        // WHERE uses chapterurl alone, so every row with that chapter url, whatever its url,
        // receives the new values.
        return "UPDATE OR ABORT `tbl_readlogs` SET `url` = ?,`chapterurl` = ?,`scrolly` = ?,`contentheight` = ?,`contentlen` = ?,`readlog_dirty` = ?,`readlog_deleted` = ?,`timestamp` = ?,`cloudId` = ? WHERE `chapterurl` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadLog value) {
        if (value.url == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.url);
        }
        if (value.chapterUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.chapterUrl);
        }
        stmt.bindLong(3, value.scrolly);
        stmt.bindLong(4, value.contentHeight);
        stmt.bindLong(5, value.contentLen);
        stmt.bindLong(6, value.dirty);
        stmt.bindLong(7, value.deleted);
        stmt.bindLong(8, value.timestamp);
        if (value.cloudId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.cloudId);
        }
        // Parameter 10 repeats chapterUrl for the WHERE, so the SET of chapterurl always writes
        // the value it matched on and a row cannot be moved to a new chapter url this way; a null
        // chapterUrl matches nothing because chapterurl = NULL is never true.
        if (value.chapterUrl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.chapterUrl);
        }
      }
    };
    this.__preparedStmtOfUpsert = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is timestamp, dirty, contentlen, contentheight, scrolly, url,
        // chapterurl; upsert binds in this order, not in the order of its own parameters.
        final String _query = "UPDATE tbl_readlogs SET timestamp=?, readlog_dirty=?, contentlen=?, contentheight=?, scrolly=? WHERE url=? AND chapterurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Shared by deleteByUrl and deleteUrl.
        final String _query = "DELETE FROM tbl_readlogs WHERE url=?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUrlDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Soft delete for a whole url: rows stay but are flagged deleted and dirty with a new
        // timestamp; acquired by updateTimestamp.
        final String _query = "UPDATE tbl_readlogs SET readlog_deleted=1, readlog_dirty=1, timestamp=? WHERE url=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteVisit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the one url and chapter url pair; acquired by deleteVisit.
        final String _query = "DELETE FROM tbl_readlogs WHERE url=? AND chapterurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChapterLike = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // '%' || ? || '%' turns each argument into a contains pattern; a NULL argument makes the
        // pattern NULL so that side of the OR matches nothing. LIKE also treats % and _ inside an
        // argument as wildcards and, in SQLite, ignores ASCII case by default.
        final String _query = "DELETE FROM tbl_readlogs WHERE url=? AND (chapterurl LIKE '%' || ? || '%' OR chapterurl LIKE '%' || ? || '%')";
        return _query;
      }
    };
    this.__preparedStmtOfMarkVisitDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Soft delete of a single url and chapter url pair with a new timestamp; acquired by
        // insertPage.
        final String _query = "UPDATE tbl_readlogs SET readlog_deleted=1, readlog_dirty=1, timestamp=? WHERE url=? AND chapterurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPathDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same contains patterns as the LIKE delete, but flags rows instead of removing them;
        // acquired by insertPath.
        final String _query = "UPDATE tbl_readlogs SET readlog_deleted=1, readlog_dirty=1, timestamp=? WHERE url=? AND (chapterurl LIKE '%' || ? || '%' OR chapterurl LIKE '%' || ? || '%')";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row goes; acquired by deleteSynced.
        final String _query = "DELETE FROM tbl_readlogs";
        return _query;
      }
    };
    this.__preparedStmtOfMarkFavoriteLogsDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unlike the other soft-delete statements this one leaves timestamp as it is; acquired by
        // deleteDeleted.
        final String _query = "UPDATE tbl_readlogs SET readlog_deleted=1, readlog_dirty=1 WHERE url IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNonFavorites = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by deleteAll; rows of live favorites are kept whatever their flags.
        final String _query = "DELETE FROM tbl_readlogs WHERE url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNonFavoriteUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by countByUrl; when the url is a live favorite the NOT IN test fails and
        // nothing is removed.
        final String _query = "DELETE FROM tbl_readlogs WHERE url=? AND url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMarked = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every soft-deleted row, favorite or not; acquired by deleteAllDeleted.
        final String _query = "DELETE FROM tbl_readlogs WHERE readlog_deleted=1";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by clearDirty.
        final String _query = "UPDATE tbl_readlogs SET readlog_dirty=0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches chapterurl alone, across all urls; acquired by deleteByChapter.
        final String _query = "DELETE FROM tbl_readlogs WHERE chapterurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfClearChapterDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tbl_readlogs SET readlog_dirty=0 WHERE chapterurl=?";
        return _query;
      }
    };
    this.__preparedStmtOfPurge = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes soft-deleted rows unless their url belongs to a live favorite that also has a
        // lastchapterurl, so soft-deleted rows of such favorites remain; acquired by purge.
        final String _query = "DELETE FROM tbl_readlogs WHERE readlog_deleted=1 AND url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0 AND lastchapterurl IS NOT NULL)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDeletedUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by deleteByHost.
        final String _query = "DELETE FROM tbl_readlogs WHERE readlog_deleted=1 AND url=?";
        return _query;
      }
    };
    this.__preparedStmtOfClearNonFavoriteDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by deleteAllRecords.
        final String _query = "UPDATE tbl_readlogs SET readlog_dirty=0 WHERE url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0 AND lastchapterurl IS NOT NULL)";
        return _query;
      }
    };
    this.__preparedStmtOfClearUrlDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Acquired by deleteByFile.
        final String _query = "UPDATE tbl_readlogs SET readlog_dirty=0 WHERE url=?";
        return _query;
      }
    };
  }

  // Runs the base-class implementation inside one transaction, so every write it makes commits
  // together, or none does if it throws.
  @Override
  public void insertLogs(final List<ReadLog> items) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.insertLogs(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Reads column 0 of the first row, so the query must put an integer such as a count first; an
  // empty result yields 0. No transaction is opened because it only reads.
  @Override
  public int rawCount(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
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
    }
  }

  // Soft-deletes the row for this url and chapter url: readlog_deleted and readlog_dirty become 1
  // and timestamp becomes newTime; no row is inserted.
  @Override
  void insertPage(final String url, final String chapterUrl, final long newTime) {
    // assertNotSuspendingTransaction throws if a coroutine-based Room transaction is open and this
    // thread is not inside it; the same check starts each blocking method here.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkVisitDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newTime);
    _argIndex = 2;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 3;
    if (chapterUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterUrl);
    }
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back; the statement is released in both cases.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkVisitDeleted.release(_stmt);
    }
  }

  // Soft-deletes every row of url whose chapterurl contains prefix or contains path, stamping
  // newTime. Example: prefix "book/" and path "ch9" flag rows with chapter urls "x/book/1" and
  // "y/ch9/z" but not "x/bk/1".
  @Override
  void insertPath(final String url, final String prefix, final String path, final long newTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPathDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newTime);
    _argIndex = 2;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 3;
    if (prefix == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, prefix);
    }
    _argIndex = 4;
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
      __preparedStmtOfMarkPathDeleted.release(_stmt);
    }
  }

  // Flags every row whose url is a live favorite as deleted and dirty and leaves timestamps
  // unchanged; nothing is removed.
  @Override
  void deleteDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFavoriteLogsDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkFavoriteLogsDeleted.release(_stmt);
    }
  }

  // Wraps the base-class implementation in one transaction so the writes it makes for all urls
  // commit or roll back together.
  @Override
  void addReadLogs(final String chapterUrl, final String... urls) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.addReadLogs(chapterUrl, urls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the base-class implementation in one transaction; an exception from it rolls back every
  // change it made.
  @Override
  void updateTimestamps(final List<String> list) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.updateTimestamps(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the purge statement inside a transaction, so a failure part-way leaves the table
  // unchanged.
  @Override
  public void purge() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurge.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurge.release(_stmt);
    }
  }

  // The argument is compared for equality with the url column, so only soft-deleted rows of
  // exactly that url are removed and the live rows of that url stay.
  @Override
  public void deleteByHost(final String host) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeletedUrl.acquire();
    int _argIndex = 1;
    if (host == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, host);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDeletedUrl.release(_stmt);
    }
  }

  // Removes nothing: it clears readlog_dirty on rows whose url is not a live favorite with a
  // lastchapterurl, so getDirty and the other readlog_dirty=1 queries stop returning them.
  @Override
  public void deleteAllRecords() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNonFavoriteDirty.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearNonFavoriteDirty.release(_stmt);
    }
  }

  // Removes nothing: it clears readlog_dirty on every row of url, deleted or not.
  @Override
  public void deleteByFile(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearUrlDirty.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfClearUrlDirty.release(_stmt);
    }
  }

  // Hard-deletes rows whose chapterurl equals the argument.
  @Override
  public void deleteByChapter(final String chapterUrl) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChapter.acquire();
    int _argIndex = 1;
    // A null chapterUrl binds NULL and matches no row.
    if (chapterUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterUrl);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChapter.release(_stmt);
    }
  }

  // Hard-deletes every row of this novel url.
  @Override
  public void deleteByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    // Acquires the same shared statement as deleteUrl, so the two calls behave alike.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUrl.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeleteUrl.release(_stmt);
    }
  }

  // Wraps the base-class implementation in one transaction so all the urls are handled as one
  // change.
  @Override
  public void deleteByUrls(final List<String> urls) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.deleteByUrls(urls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the position fields of an existing url and chapter url row and returns how many rows
  // changed; it never inserts, so 0 means no such row exists. cloudId and readlog_deleted keep
  // their stored values.
  @Override
  int upsert(final String url, final String chapterUrl, final int scrollY,
      final int contentHeight, final int contentLen, final int dirty, final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpsert.acquire();
    int _argIndex = 1;
    // Bound in the SQL's placeholder order: timestamp first, scrollY fifth, url and chapterUrl
    // last.
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, dirty);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, contentLen);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, contentHeight);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, scrollY);
    _argIndex = 6;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 7;
    if (chapterUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterUrl);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the UPDATE changed, which becomes the
      // method's result after the commit is marked.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpsert.release(_stmt);
    }
  }

  // Inserts or replaces each item in one transaction and returns the SQLite row id of each, in
  // item order; an empty array yields an empty result.
  @Override
  public long[] insertAll(final ReadLog... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfReadLog.insertAndReturnIdsArray(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every row in tbl_readlogs regardless of flags or favorites.
  @Override
  void deleteSynced() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Runs the base-class implementation, with its entirely flag, inside one transaction so its
  // writes commit together.
  @Override
  public void clearAll(final boolean entirely) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.clearAll(entirely);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // handle binds the item and runs the update; the changed-row count it yields is not kept, so an
  // item whose chapterUrl matches no row leaves the table as it was without any signal.
  @Override
  public void update(final ReadLog item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfReadLog.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the base-class implementation in one transaction so every log in the list is written
  // together or not at all.
  @Override
  public void updateLogs(final List<ReadLog> logs) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.updateLogs(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Sets readlog_dirty to 0 on all rows, deleted or not; resetDirty has the same effect through a
  // freshly compiled statement.
  @Override
  public void clearDirty() {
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

  // Hard-deletes every row with readlog_deleted=1, with no favorite check.
  @Override
  public void deleteAllDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMarked.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMarked.release(_stmt);
    }
  }

  // Hard-deletes every row whose url is not a live favorite; rows of live favorites stay whatever
  // their flags.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonFavorites.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNonFavorites.release(_stmt);
    }
  }

  @Override
  void deleteUrl(final String url) {
    // Same shared statement as deleteByUrl: all rows of url are removed, and a null url removes
    // nothing.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUrl.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeleteUrl.release(_stmt);
    }
  }

  // Soft-deletes all rows of url, setting readlog_deleted and readlog_dirty to 1 and stamping
  // timestamp; the rows stay, so reads that filter readlog_deleted=0 stop seeing them.
  @Override
  void updateTimestamp(final String url, final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUrlDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 2;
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
      __preparedStmtOfMarkUrlDeleted.release(_stmt);
    }
  }

  // Hard-deletes the single url and chapter url pair; a null in either argument matches nothing.
  @Override
  void deleteVisit(final String url, final String chapterUrl) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVisit.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (chapterUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, chapterUrl);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVisit.release(_stmt);
    }
  }

  // Deletes the rows of url when url is not a live favorite and returns the number removed.
  // Example: a non-favorite url with three rows returns 3 and leaves none; a live favorite returns
  // 0 and keeps its rows.
  @Override
  int countByUrl(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonFavoriteUrl.acquire();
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
      __preparedStmtOfDeleteNonFavoriteUrl.release(_stmt);
    }
  }

  // Runs the base-class implementation inside one transaction and returns its result once the
  // commit is marked.
  @Override
  int sumCounts(final List<String> urls) {
    __db.beginTransaction();
    try {
      int _result = ReadLogDao_Impl.super.sumCounts(urls);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Hard-deletes rows of url whose chapterurl contains prefix or contains path; a null prefix or
  // path only disables its own side of the OR.
  @Override
  void deletePath(final String url, final String prefix, final String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChapterLike.acquire();
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (prefix == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, prefix);
    }
    _argIndex = 3;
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
      __preparedStmtOfDeleteChapterLike.release(_stmt);
    }
  }

  // Wraps the base-class implementation in one transaction so removals for all urls commit
  // together.
  @Override
  void removeLogs(final String chapterUrl, final String... urls) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.removeLogs(chapterUrl, urls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the base-class implementation in one transaction; if it throws, none of its deletions
  // are kept.
  @Override
  void deleteUrls(final List<String> list) {
    __db.beginTransaction();
    try {
      ReadLogDao_Impl.super.deleteUrls(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Exact match on both keys over live rows only; returns a mapped row or null when none matches.
  // If several rows match, moveToFirst takes whichever SQLite returns first.
  @Override
  public ReadLog findLog(final String url, final String chapterUrl) {
    final String _sql = "SELECT * FROM tbl_readlogs WHERE url=? AND chapterurl=? AND readlog_deleted=0";
    // acquire takes a pooled query sized for two arguments; it goes back to the pool only after
    // the cursor is closed, in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (chapterUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chapterUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * gives no fixed column order, so each index is looked up by name; a missing column
      // throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl");
      final int _cursorIndexOfScrollY = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfContentLen = CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_dirty");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_deleted");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
      final ReadLog _result;
      if(_cursor.moveToFirst()) {
        _result = new ReadLog();
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _result.chapterUrl = null;
        } else {
          _result.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _result.scrolly = _cursor.getInt(_cursorIndexOfScrollY);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _result.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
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

  // Suffix match: chapterurl must end with one of the three strings. Example: "book/12" matches a
  // stored "site/book/12" but not "site/book/123". Among live rows of url that match, the newest
  // timestamp wins; null when none.
  @Override
  public ReadLog findByKey(final String url, final String chapterurl, final String extnovelurl,
      final String extfullurl) {
    final String _sql = "SELECT * FROM tbl_readlogs WHERE url=? AND readlog_deleted=0 AND ((chapterurl LIKE '%' || ?) OR (chapterurl LIKE '%' || ?) OR (chapterurl LIKE '%' || ?)) ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (chapterurl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chapterurl);
    }
    _argIndex = 3;
    if (extnovelurl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extnovelurl);
    }
    _argIndex = 4;
    if (extfullurl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extfullurl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl");
      final int _cursorIndexOfScrollY = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfContentLen = CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_dirty");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_deleted");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
      final ReadLog _result;
      if(_cursor.moveToFirst()) {
        _result = new ReadLog();
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _result.chapterUrl = null;
        } else {
          _result.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _result.scrolly = _cursor.getInt(_cursorIndexOfScrollY);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _result.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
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

  // Like findByKey, but each string may appear anywhere in chapterurl, so "book/12" also matches
  // "site/book/123"; returns the newest matching live row of url, or null.
  @Override
  public ReadLog findLatest(final String url, final String novelUrl, final String fullUrl,
      final String shortUrl) {
    final String _sql = "SELECT * FROM tbl_readlogs WHERE url=? AND readlog_deleted=0 AND ((chapterurl LIKE '%' || ? || '%') OR (chapterurl LIKE '%' || ? || '%') OR (chapterurl LIKE '%' || ? || '%')) ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (novelUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, novelUrl);
    }
    _argIndex = 3;
    if (fullUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fullUrl);
    }
    _argIndex = 4;
    if (shortUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shortUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl");
      final int _cursorIndexOfScrollY = CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly");
      final int _cursorIndexOfContentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight");
      final int _cursorIndexOfContentLen = CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_dirty");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_deleted");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
      final ReadLog _result;
      if(_cursor.moveToFirst()) {
        _result = new ReadLog();
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfChapterUrl)) {
          _result.chapterUrl = null;
        } else {
          _result.chapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
        }
        _result.scrolly = _cursor.getInt(_cursorIndexOfScrollY);
        _result.contentHeight = _cursor.getInt(_cursorIndexOfContentHeight);
        _result.contentLen = _cursor.getInt(_cursorIndexOfContentLen);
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

  // Returns the chapter url of the newest live row of url. Null comes back both when no row exists
  // and when that row's chapterurl is NULL, so a caller cannot tell the two apart.
  @Override
  public String findChapterUrl(final String url) {
    final String _sql = "SELECT chapterurl FROM tbl_readlogs WHERE url=? AND readlog_deleted=0 ORDER BY timestamp DESC LIMIT 1";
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
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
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

  // Returns the open cursor without reading or closing it; the caller owns it and must close it.
  // No suspending-transaction check runs here.
  @Override
  public Cursor rawQuery(final SupportSQLiteQuery query) {
    return __db.query(query);
  }

  // LiveData of the chapter urls of dirty rows whose url is a live favorite; soft-deleted rows are
  // included because readlog_deleted is not filtered. It re-queries whenever tbl_readlogs or
  // tbl_favorites changes, and false means each run is not wrapped in a transaction.
  @Override
  public LiveData<List<String>> getAll() {
    final String _sql = "SELECT chapterurl FROM tbl_readlogs WHERE readlog_dirty=1 AND url IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
    // The statement is acquired once and reused by every re-run of call(); it returns to the pool
    // only from finalize, when the callable is garbage collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_readlogs","tbl_favorites"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front; a NULL chapter url is added as a null entry rather
          // than skipped.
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The argument is compared for equality with url; only tbl_readlogs is watched, so changes to
  // favorites do not trigger a re-run.
  @Override
  public LiveData<List<String>> getByHost(final String url) {
    final String _sql = "SELECT chapterurl FROM tbl_readlogs WHERE url=? AND readlog_deleted=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_readlogs"}, false, new Callable<List<String>>() {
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Rows of urls that are live favorites with a lastchapterurl, one per url because of GROUP BY
  // url, sorted by url ascending; deleted and clean rows are included.
  @Override
  public List<ReadLog> getFavoriteLogs() {
    // Every column is aliased in a fixed order, so the mapping below reads positions 0 to 8
    // directly instead of looking names up.
    final String _sql = "SELECT `tbl_readlogs`.`url` AS `url`, `tbl_readlogs`.`chapterurl` AS `chapterurl`, `tbl_readlogs`.`scrolly` AS `scrolly`, `tbl_readlogs`.`contentheight` AS `contentheight`, `tbl_readlogs`.`contentlen` AS `contentlen`, `tbl_readlogs`.`readlog_dirty` AS `readlog_dirty`, `tbl_readlogs`.`readlog_deleted` AS `readlog_deleted`, `tbl_readlogs`.`timestamp` AS `timestamp`, `tbl_readlogs`.`cloudId` AS `cloudId` FROM tbl_readlogs WHERE url IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0 AND lastchapterurl IS NOT NULL) GROUP BY url ORDER BY url ASC, timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ReadLog> _result = new ArrayList<ReadLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReadLog _item;
        _item = new ReadLog();
        if (_cursor.isNull(0)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(0);
        }
        if (_cursor.isNull(1)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(1);
        }
        _item.scrolly = _cursor.getInt(2);
        _item.contentHeight = _cursor.getInt(3);
        _item.contentLen = _cursor.getInt(4);
        _item.dirty = _cursor.getInt(5);
        _item.deleted = _cursor.getInt(6);
        _item.timestamp = _cursor.getLong(7);
        if (_cursor.isNull(8)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(8);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same favorite filter, grouping and order as getFavoriteLogs, limited to rows with
  // readlog_dirty=1; readlog_deleted is not checked, so live dirty rows appear as well.
  @Override
  public List<ReadLog> getDeleted() {
    final String _sql = "SELECT `tbl_readlogs`.`url` AS `url`, `tbl_readlogs`.`chapterurl` AS `chapterurl`, `tbl_readlogs`.`scrolly` AS `scrolly`, `tbl_readlogs`.`contentheight` AS `contentheight`, `tbl_readlogs`.`contentlen` AS `contentlen`, `tbl_readlogs`.`readlog_dirty` AS `readlog_dirty`, `tbl_readlogs`.`readlog_deleted` AS `readlog_deleted`, `tbl_readlogs`.`timestamp` AS `timestamp`, `tbl_readlogs`.`cloudId` AS `cloudId` FROM tbl_readlogs WHERE readlog_dirty=1 AND url IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0 AND lastchapterurl IS NOT NULL) GROUP BY url ORDER BY url ASC, timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ReadLog> _result = new ArrayList<ReadLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReadLog _item;
        _item = new ReadLog();
        if (_cursor.isNull(0)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(0);
        }
        if (_cursor.isNull(1)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(1);
        }
        _item.scrolly = _cursor.getInt(2);
        _item.contentHeight = _cursor.getInt(3);
        _item.contentLen = _cursor.getInt(4);
        _item.dirty = _cursor.getInt(5);
        _item.deleted = _cursor.getInt(6);
        _item.timestamp = _cursor.getLong(7);
        if (_cursor.isNull(8)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(8);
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
  public List<ReadLog> getLogs() {
    // At most 1000 live rows, newest timestamp first; older rows beyond the limit are left out.
    final String _sql = "SELECT `tbl_readlogs`.`url` AS `url`, `tbl_readlogs`.`chapterurl` AS `chapterurl`, `tbl_readlogs`.`scrolly` AS `scrolly`, `tbl_readlogs`.`contentheight` AS `contentheight`, `tbl_readlogs`.`contentlen` AS `contentlen`, `tbl_readlogs`.`readlog_dirty` AS `readlog_dirty`, `tbl_readlogs`.`readlog_deleted` AS `readlog_deleted`, `tbl_readlogs`.`timestamp` AS `timestamp`, `tbl_readlogs`.`cloudId` AS `cloudId` FROM tbl_readlogs WHERE readlog_deleted=0 ORDER BY timestamp DESC LIMIT 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ReadLog> _result = new ArrayList<ReadLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReadLog _item;
        _item = new ReadLog();
        if (_cursor.isNull(0)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(0);
        }
        if (_cursor.isNull(1)) {
          _item.chapterUrl = null;
        } else {
          _item.chapterUrl = _cursor.getString(1);
        }
        _item.scrolly = _cursor.getInt(2);
        _item.contentHeight = _cursor.getInt(3);
        _item.contentLen = _cursor.getInt(4);
        _item.dirty = _cursor.getInt(5);
        _item.deleted = _cursor.getInt(6);
        _item.timestamp = _cursor.getLong(7);
        if (_cursor.isNull(8)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(8);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // LiveData count of live rows whose chapterurl ends with path, across every url. Example: path
  // "ch3" counts "a/ch3" but not "a/ch30". A null path makes the pattern NULL and the count 0.
  @Override
  public LiveData<Integer> countByPath(final String path) {
    final String _sql = "SELECT count(*) FROM tbl_readlogs WHERE readlog_deleted=0 AND chapterurl LIKE '%' || ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_readlogs"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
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

  // LiveData count of live rows; a new SimpleSQLiteQuery is built on each run, so nothing is
  // pooled and no finalize is needed.
  @Override
  public LiveData<Integer> observeCount() {
    final String _sql = "SELECT count(*) FROM tbl_readlogs WHERE readlog_deleted=0";
    return __db.getInvalidationTracker().createLiveData(new String[]{"tbl_readlogs"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, new SimpleSQLiteQuery(_sql), false, null);
        try {
          // count(*) returns one row; the 0 fallback only covers a cursor with no rows.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Keeps only rows whose chapterurl is the lastchapterurl of some live favorite, across all urls,
  // and hard-deletes the rest. Rows with a NULL chapterurl survive, because NOT IN with a NULL
  // left side yields NULL rather than true.
  @Override
  public void deleteAllButFavoritesLast() {
    __db.assertNotSuspendingTransaction();
    // Compiled fresh on each call rather than shared, so it is closed in the finally block; close
    // may declare IOException, which is ignored.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM tbl_readlogs WHERE chapterurl NOT IN (SELECT lastchapterurl FROM tbl_favorites WHERE fav_deleted=0 AND lastchapterurl IS NOT NULL)");
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  // Number of dirty rows whose url is a live favorite, deleted or not; count(readlog_dirty) equals
  // count(*) here because the filter leaves only the value 1.
  @Override
  public int count2() {
    final String _sql = "SELECT count(readlog_dirty) FROM tbl_readlogs WHERE readlog_dirty=1 AND url IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  // Room asks for the type converters this DAO needs; the empty list means none.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // The statements below are run through SimpleSQLiteQuery, which binds its arguments in order.
  private void __execUpdate(final String _sql, final Object... _args) {
    __db.assertNotSuspendingTransaction();
    // Each call compiles a new statement and closes it in the finally block, so nothing is shared
    // between calls or threads.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Binds _args by position starting at 1, so callers must pass them in placeholder order; a
    // null element is bound as NULL.
    SimpleSQLiteQuery.bind(_stmt, _args);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  // Every dirty row, whatever its deleted flag or favorite status. Column indices are looked up by
  // name on each row, and strings are read without null checks.
  @Override
  public List<ReadLog> getDirty() {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, new SimpleSQLiteQuery("SELECT * FROM tbl_readlogs WHERE readlog_dirty=1"), false, null);
    try {
      final List<ReadLog> _result = new ArrayList<ReadLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ReadLog _item = new ReadLog();
        _item.url = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url"));
        _item.chapterUrl = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "chapterurl"));
        _item.scrolly = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "scrolly"));
        _item.contentHeight = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "contentheight"));
        _item.contentLen = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "contentlen"));
        _item.dirty = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_dirty"));
        _item.deleted = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "readlog_deleted"));
        _item.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
        _item.cloudId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public void resetDirty() {
    // Same effect as clearDirty, through a freshly compiled statement.
    __execUpdate("UPDATE tbl_readlogs SET readlog_dirty=0");
  }

  @Override
  public void deleteLog(final String url) {
    // Hard-deletes every row of url, like deleteUrl; a null url matches nothing.
    __execUpdate("DELETE FROM tbl_readlogs WHERE url=?", url);
  }

  @Override
  public void markDeleted(final String url) {
    // Soft-deletes all rows of url like updateTimestamp, but keeps each row's timestamp unchanged.
    __execUpdate("UPDATE tbl_readlogs SET readlog_deleted=1, readlog_dirty=1 WHERE url=?", url);
  }
}
