/*
 * Room data-access layer for the favsites table, where each row keeps deletion and sync state in
 * the site_deleted and site_dirty flags. Single-row writes and the bulk flag updates run pooled
 * prepared statements inside their own transaction. List writes from the superclass are wrapped in
 * one transaction here, so a failure part-way rolls back every row. Reads map cursor columns onto
 * new FavSite objects. The observe methods return LiveData that reruns its query each time the
 * favsites table is invalidated.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every write below opens its own transaction through __db, and each finally block ends it. A
 * write only commits when setTransactionSuccessful was reached before the exception-free exit.
 */
public final class FavSiteDao_Impl extends FavSiteDao {
  /**
   * This database supplies the transactions, cursors and invalidation tracking for every method,
   * so all statements below must be bound to this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter that turns a FavSite into one INSERT OR REPLACE. Used by insertSite to get back
   * the new row id.
   */
  private final EntityInsertionAdapter<FavSite> __insertionAdapterOfFavSite;

  /**
   * Update adapter that rewrites all eight columns of the row whose _id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<FavSite> __updateAdapterOfFavSite;

  /**
   * Shared delete-by-host statement. Both deleteByHostName and removeByHost acquire it, so it is
   * compiled once and reused while no other call holds it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByHost;

  /**
   * Soft-delete for one host. It flags the row both deleted and dirty, so the row can still be
   * found after the mark.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkDeletedByHost;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Bulk soft-delete over every row, with no WHERE clause.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAllAsDeleted;

  /**
   * Hard delete of soft-deleted rows. It is shared by deleteAllMarked and purgeDeletedSites, which
   * run the identical statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfPurgeDeleted;

  /**
   * Resets site_dirty on every row at once.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllDirty;

  private final SharedSQLiteStatement __preparedStmtOfClearDirtyByHost;

  /**
   * Only builds the adapters and statements. Nothing is compiled against the database until a
   * statement is first acquired or an adapter first handles an entity.
   */
  public FavSiteDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavSite = new EntityInsertionAdapter<FavSite>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order here must match bind() below. nullif(?, 0) stores an id of 0 as
        // NULL, while a nonzero id such as 5 is written as 5 and, through OR REPLACE, overwrites
        // any conflicting row.
        return "INSERT OR REPLACE INTO `favsites` (`site_deleted`,`site_dirty`,`cloudId`,`_id`,`host`,`file`,`name`,`url`) VALUES (?,?,?,nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavSite value) {
        // The two flags are stored as integers, 0 or 1 by the statements in this class.
        stmt.bindLong(1, value.deleted);
        stmt.bindLong(2, value.dirty);
        // Null strings are bound explicitly with bindNull because the Android bindString rejects a
        // null value.
        if (value.cloudId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.cloudId);
        }
        // The raw id is bound here, and nullif in the SQL makes 0 special.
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
    this.__updateAdapterOfFavSite = new EntityDeletionOrUpdateAdapter<FavSite>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement, which throws out of handle()
        // and skips setTransactionSuccessful in updateSite.
        return "UPDATE OR ABORT `favsites` SET `site_deleted` = ?,`site_dirty` = ?,`cloudId` = ?,`_id` = ?,`host` = ?,`file` = ?,`name` = ?,`url` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavSite value) {
        stmt.bindLong(1, value.deleted);
        stmt.bindLong(2, value.dirty);
        if (value.cloudId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.cloudId);
        }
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
        // The WHERE placeholder takes the same id as column 4. So an entity with id 12 rewrites
        // row 12, and a value with no matching row changes nothing.
        stmt.bindLong(9, value.id);
      }
    };
    // The query text is produced lazily, the first time acquire needs to compile it.
    this.__preparedStmtOfDeleteByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favsites WHERE host=?";
        return _query;
      }
    };
    // Setting site_dirty together with site_deleted keeps the soft-delete visible to the dirty-row
    // queries below.
    this.__preparedStmtOfMarkDeletedByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favsites SET site_deleted=1, site_dirty=1 WHERE host=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favsites";
        return _query;
      }
    };
    // Same flags as the per-host mark, applied to every row.
    this.__preparedStmtOfMarkAllAsDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favsites SET site_deleted=1, site_dirty=1";
        return _query;
      }
    };
    // Removes only rows whose site_deleted is 1, whatever their dirty flag.
    this.__preparedStmtOfPurgeDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favsites WHERE site_deleted=1";
        return _query;
      }
    };
    // Clears the dirty flag on every row, deleted or not.
    this.__preparedStmtOfClearAllDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favsites SET site_dirty=0";
        return _query;
      }
    };
    this.__preparedStmtOfClearDirtyByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favsites SET site_dirty=0 WHERE host=?";
        return _query;
      }
    };
  }

  /**
   * The superclass body runs inside one transaction. If it throws, endTransaction rolls back every
   * row it already wrote.
   */
  @Override
  public void insertSites(final List<FavSite> sites) {
    __db.beginTransaction();
    try {
      super.insertSites(sites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction wrapping as insertSites, so a batch of updates commits all together or not at
   * all.
   */
  @Override
  public void updateSites(final List<FavSite> items) {
    __db.beginTransaction();
    try {
      super.updateSites(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A single entity update, wrapped so that an abort from the adapter rolls back.
   */
  @Override
  public void updateSite(final FavSite site) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of rows changed is not returned to the caller.
      __updateAdapterOfFavSite.handle(site);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The argument is matched against the host column using the shared delete-by-host statement.
   */
  @Override
  public void deleteByHostName(final String fileName) {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared compiled statement. It must be paired with release in the
    // finally block, or later calls will compile a fresh statement each time.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByHost.acquire();
    if (fileName == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, fileName);
    }
    // Binding happens before the transaction starts. Only the execution itself is inside the
    // transaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction so it can be reused by the next call, even
      // when execution threw.
      __preparedStmtOfDeleteByHost.release(_stmt);
    }
  }

  /**
   * Matches on the file column rather than host.
   */
  @Override
  public void deleteByFileName(final String fileName) {
    __db.assertNotSuspendingTransaction();
    // This statement is compiled on every call and never pooled, unlike the shared ones above.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM favsites WHERE file=?");
    if (fileName == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, fileName);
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
   * Returns the id produced by executing the insert. The standard SQLite statement API returns -1
   * when no row was inserted.
   */
  @Override
  public long insertSite(final FavSite site) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Because the statement uses OR REPLACE, a clashing row is deleted and replaced, and the
      // returned id belongs to the new row.
      long _result = __insertionAdapterOfFavSite.insertAndReturnId(site);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same SQL and shared statement as deleteByHostName, so the two calls behave identically for the
   * same host.
   */
  @Override
  void removeByHost(final String host) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByHost.acquire();
    if (host == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, host);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByHost.release(_stmt);
    }
  }

  /**
   * Removes every row, including soft-deleted and dirty ones, inside one transaction.
   */
  @Override
  public void deleteAllSites() {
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

  /**
   * Uses the purge statement, so only rows with site_deleted=1 are removed.
   */
  @Override
  void deleteAllMarked() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgeDeleted.release(_stmt);
    }
  }

  /**
   * A soft delete of every row. Rows stay in the table until one of the purge methods runs.
   */
  @Override
  void markAllDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAsDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllAsDeleted.release(_stmt);
    }
  }

  /**
   * Returns every row, including soft-deleted ones, in whatever order the database yields them.
   */
  @Override
  public List<FavSite> getAllSites() {
    final String _sql = "SELECT `favsites`.`site_deleted` AS `site_deleted`, `favsites`.`site_dirty` AS `site_dirty`, `favsites`.`cloudId` AS `cloudId`, `favsites`.`_id` AS `_id`, `favsites`.`host` AS `host`, `favsites`.`file` AS `file`, `favsites`.`name` AS `name`, `favsites`.`url` AS `url` FROM favsites";
    // The query comes from Room's pool with zero arguments and goes back with release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // A plain query without a cancellation signal. The cursor is read fully before it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized from the cursor count, so an empty table gives an empty list rather than
      // null.
      final List<FavSite> _result = new ArrayList<FavSite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FavSite _item;
        _item = new FavSite();
        // Fixed indices 0 to 7 are valid here because the SELECT lists the columns explicitly in
        // this order.
        _item.deleted = _cursor.getInt(0);
        _item.dirty = _cursor.getInt(1);
        if (_cursor.isNull(2)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(2);
        }
        _item.id = _cursor.getInt(3);
        if (_cursor.isNull(4)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.file = null;
        } else {
          _item.file = _cursor.getString(5);
        }
        if (_cursor.isNull(6)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(6);
        }
        if (_cursor.isNull(7)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(7);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The cursor is returned still open. The caller owns it and must close it.
   */
  @Override
  public Cursor rawQuerySites(final SupportSQLiteQuery query) {
    return __db.query(query);
  }

  /**
   * Selects by site_dirty=1, so any dirty row is returned, including one that is not deleted.
   */
  @Override
  public List<FavSite> getAllDeletedSites() {
    // Column positions match getAllSites, so the same fixed-index mapping is used.
    final String _sql = "SELECT `favsites`.`site_deleted` AS `site_deleted`, `favsites`.`site_dirty` AS `site_dirty`, `favsites`.`cloudId` AS `cloudId`, `favsites`.`_id` AS `_id`, `favsites`.`host` AS `host`, `favsites`.`file` AS `file`, `favsites`.`name` AS `name`, `favsites`.`url` AS `url` FROM favsites WHERE site_dirty=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<FavSite> _result = new ArrayList<FavSite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FavSite _item;
        _item = new FavSite();
        _item.deleted = _cursor.getInt(0);
        _item.dirty = _cursor.getInt(1);
        if (_cursor.isNull(2)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(2);
        }
        _item.id = _cursor.getInt(3);
        if (_cursor.isNull(4)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.file = null;
        } else {
          _item.file = _cursor.getString(5);
        }
        if (_cursor.isNull(6)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(6);
        }
        if (_cursor.isNull(7)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(7);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts rows flagged dirty.
   */
  @Override
  public int countSites() {
    // count() always yields a row, so for a table with no dirty rows the result is 0 from the
    // query itself.
    final String _sql = "SELECT count(site_dirty) FROM favsites WHERE site_dirty=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // This fallback to 0 only matters if the cursor somehow has no first row.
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

  /**
   * LiveData of the live, non-deleted rows, sorted by name.
   */
  @Override
  public LiveData<List<FavSite>> observeAllSites() {
    // COLLATE NOCASE sorts case-insensitively, so "apple" comes before "Banana", whereas binary
    // order would put "Banana" first.
    final String _sql = "SELECT `favsites`.`site_deleted` AS `site_deleted`, `favsites`.`site_dirty` AS `site_dirty`, `favsites`.`cloudId` AS `cloudId`, `favsites`.`_id` AS `_id`, `favsites`.`host` AS `host`, `favsites`.`file` AS `file`, `favsites`.`name` AS `name`, `favsites`.`url` AS `url` FROM favsites WHERE site_deleted=0 ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable reruns each time favsites is invalidated while the LiveData is observed. The
    // false argument means it does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"favsites"}, false, new Callable<List<FavSite>>() {
      @Override
      public List<FavSite> call() throws Exception {
        // The same pooled statement is reused on every rerun, so it cannot be released here. Only
        // the cursor is closed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<FavSite> _result = new ArrayList<FavSite>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavSite _item;
            _item = new FavSite();
            _item.deleted = _cursor.getInt(0);
            _item.dirty = _cursor.getInt(1);
            if (_cursor.isNull(2)) {
              _item.cloudId = null;
            } else {
              _item.cloudId = _cursor.getString(2);
            }
            _item.id = _cursor.getInt(3);
            if (_cursor.isNull(4)) {
              _item.host = null;
            } else {
              _item.host = _cursor.getString(4);
            }
            if (_cursor.isNull(5)) {
              _item.file = null;
            } else {
              _item.file = _cursor.getString(5);
            }
            if (_cursor.isNull(6)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(6);
            }
            if (_cursor.isNull(7)) {
              _item.url = null;
            } else {
              _item.url = _cursor.getString(7);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Release is deferred to finalize because the callable may run many times during the
      // LiveData's life.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * LiveData of just the host strings of soft-deleted rows. A null host appears as a null list
   * entry.
   */
  @Override
  public LiveData<List<String>> observeDeletedSites() {
    // The site_dirty state is ignored here, and only site_deleted decides inclusion.
    final String _sql = "SELECT host FROM favsites WHERE site_deleted=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"favsites"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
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

  /**
   * Searches non-deleted rows whose name or url contains the argument, not rows whose host matches
   * it.
   */
  @Override
  public LiveData<List<FavSite>> observeByHost(final String host) {
    final String _sql = "SELECT * FROM favsites WHERE site_deleted=0 AND (name LIKE '%' || ? || '%' OR url LIKE '%' || ? || '%') ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The single argument is bound twice, once for each LIKE placeholder, in query order.
    int _argIndex = 1;
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    _argIndex = 2;
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"favsites"}, false, new Callable<List<FavSite>>() {
      @Override
      public List<FavSite> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * leaves the column order up to the table definition, so indices are looked up
          // by name. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "site_deleted");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "site_dirty");
          final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final List<FavSite> _result = new ArrayList<FavSite>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavSite _item;
            _item = new FavSite();
            _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
            _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
            if (_cursor.isNull(_cursorIndexOfCloudId)) {
              _item.cloudId = null;
            } else {
              _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
            }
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
   * Executes the caller's query as a read and returns the first column of the first row as an int,
   * or 0 when there is no row.
   */
  @Override
  public int rawUpdateSites(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // The cursor is closed here, unlike rawQuerySites, so only that one value is kept.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      // An UPDATE or DELETE produces no result rows, so in that case the method returns 0 rather
      // than a count of affected rows.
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

  /**
   * The superclass marks the list of hosts inside one transaction, so all marks commit together.
   */
  @Override
  void markDeletedHosts(final List<String> hosts) {
    __db.beginTransaction();
    try {
      super.markDeletedHosts(hosts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The superclass deletes the whole list of hosts in a single transaction.
   */
  @Override
  public void deleteHosts(final List<String> hosts) {
    __db.beginTransaction();
    try {
      super.deleteHosts(hosts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same single-transaction wrapping for the superclass removal of many hosts.
   */
  @Override
  void removeHosts(final List<String> hosts) {
    __db.beginTransaction();
    try {
      super.removeHosts(hosts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Identical statement and behaviour to deleteAllMarked.
   */
  @Override
  public void purgeDeletedSites() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgeDeleted.release(_stmt);
    }
  }

  /**
   * Returns the first row whose host equals the argument, including soft-deleted rows, or null
   * when none matches.
   */
  @Override
  public FavSite getByHost(final String host) {
    // host=? with a NULL binding never matches in SQL, so a null host always yields null.
    final String _sql = "SELECT * FROM favsites WHERE host=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (host == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, host);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "site_deleted");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "site_dirty");
      final int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final FavSite _result;
      // If several rows share the host, only the first returned row is mapped.
      if(_cursor.moveToFirst()) {
        _result = new FavSite();
        _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
        _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
        if (_cursor.isNull(_cursorIndexOfCloudId)) {
          _result.cloudId = null;
        } else {
          _result.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        }
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfHost)) {
          _result.host = null;
        } else {
          _result.host = _cursor.getString(_cursorIndexOfHost);
        }
        if (_cursor.isNull(_cursorIndexOfFile)) {
          _result.file = null;
        } else {
          _result.file = _cursor.getString(_cursorIndexOfFile);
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
   * The superclass applies the dirty value to the given entities within one transaction.
   */
  @Override
  void setDirtyAll(final boolean dirty, final List<FavSite> hosts) {
    __db.beginTransaction();
    try {
      super.setDirtyAll(dirty, hosts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Marks one host's row as deleted and dirty.
   */
  @Override
  void markDeletedByHost(final String host) {
    __db.assertNotSuspendingTransaction();
    // This statement is shared only by this method, and it is released in the finally block after
    // the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeletedByHost.acquire();
    if (host == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, host);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeletedByHost.release(_stmt);
    }
  }

  /**
   * Returns only non-deleted rows, unlike getAllSites, with no ORDER BY.
   */
  @Override
  public List<FavSite> getAllHosts() {
    final String _sql = "SELECT `favsites`.`site_deleted` AS `site_deleted`, `favsites`.`site_dirty` AS `site_dirty`, `favsites`.`cloudId` AS `cloudId`, `favsites`.`_id` AS `_id`, `favsites`.`host` AS `host`, `favsites`.`file` AS `file`, `favsites`.`name` AS `name`, `favsites`.`url` AS `url` FROM favsites WHERE site_deleted=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<FavSite> _result = new ArrayList<FavSite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FavSite _item;
        _item = new FavSite();
        _item.deleted = _cursor.getInt(0);
        _item.dirty = _cursor.getInt(1);
        if (_cursor.isNull(2)) {
          _item.cloudId = null;
        } else {
          _item.cloudId = _cursor.getString(2);
        }
        _item.id = _cursor.getInt(3);
        if (_cursor.isNull(4)) {
          _item.host = null;
        } else {
          _item.host = _cursor.getString(4);
        }
        if (_cursor.isNull(5)) {
          _item.file = null;
        } else {
          _item.file = _cursor.getString(5);
        }
        if (_cursor.isNull(6)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(6);
        }
        if (_cursor.isNull(7)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(7);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Clears dirty on all rows, including soft-deleted ones that purge has not yet removed.
   */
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

  /**
   * Returns the shared immutable empty list from Collections. Adding to it throws
   * UnsupportedOperationException.
   */
  public static List<Class<?>> emptyList() {
    return Collections.emptyList();
  }

  /**
   * Undoes every soft delete by setting site_deleted back to 0. The dirty flags are left as they
   * were.
   */
  @Override
  void restoreSites() {
    __db.assertNotSuspendingTransaction();
    // Compiled anew on each call rather than taken from a shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE favsites SET site_deleted = 0");
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
