/*
 * Maps Favorite objects to rows of tbl_favorites in a Room database and back. Writes either bind a
 * whole Favorite to one of three adapters (insert-or-ignore, insert-or-replace, update by _id) or
 * bind a few values into one of the reusable statements built in the constructor. Each of those
 * single writes checks that no suspending transaction is open and runs in its own transaction.
 * Batch methods run the parent class's implementation inside one transaction so that its writes
 * commit together. Reads turn cursor rows into Favorite objects, either once or as LiveData that
 * Room's invalidation tracker re-runs whenever tbl_favorites changes. Many writes also set
 * fav_dirty and timestamp, and many reads skip rows whose fav_deleted is 1.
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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every adapter and statement below is built against the one RoomDatabase passed to the
 * constructor, so an instance serves that database only. The parent FavoriteDao supplies the batch
 * logic that the transaction wrappers here call through super.
 */
public final class FavoriteDao_Impl extends FavoriteDao {
    /**
     * Shared by every method for transactions, queries and statement compilation; it is never
     * replaced after construction.
     */
    private final RoomDatabase database;

    /**
     * Used by insertFavoriteRow. Its SQL is INSERT OR IGNORE, so a row that would break a
     * uniqueness constraint is skipped without an error and nothing in the table changes.
     */
    private final EntityInsertionAdapter<Favorite> insertionAdapter;

    /**
     * Used by restoreFavorite. Its SQL is INSERT OR REPLACE, so on a conflict the existing row is
     * removed and the bound entity is written in its place with all 21 columns.
     */
    private final EntityInsertionAdapter<Favorite> replaceAdapter;

    /**
     * Used by updateFavorite. It rewrites all 21 columns of the row whose _id equals the entity's
     * id, binding that id twice: once as a SET value and once for the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<Favorite> updateAdapter;

    /**
     * Used by updateTimestampById. It writes fav_check only and leaves fav_dirty and timestamp as
     * they are.
     */
    private final SharedSQLiteStatement updateCheckStatement;

    /**
     * Used by updateDirtyById. It forces updated to 1 and writes one time value into both
     * fav_check and timestamp.
     */
    private final SharedSQLiteStatement markCheckUpdateStatement;

    /**
     * Used by updateTagById. It writes cat_id, fav_dirty and timestamp for one _id.
     */
    private final SharedSQLiteStatement updateCatIdStatement;

    /**
     * Used by updateTag. It writes tag, fav_dirty and timestamp for one _id.
     */
    private final SharedSQLiteStatement updateTagStatement;

    /**
     * Used by updateDeletedState. It sets subscribed to 1, and only on a row where subscribed is
     * 0.
     */
    private final SharedSQLiteStatement subscribeStatement;

    /**
     * Used by updateSubscribedById. It sets subscribed to 0, and only on a row where subscribed is
     * 1.
     */
    private final SharedSQLiteStatement unsubscribeStatement;

    /**
     * Used by updateFlagById. It sets completed to 1 and subscribed to 0, and only on a row where
     * completed is 0.
     */
    private final SharedSQLiteStatement markCompletedStatement;

    /**
     * Used by updateDirtyState. It sets completed to 0 and subscribed to 1, and only on a row
     * where completed is 1.
     */
    private final SharedSQLiteStatement markNotCompletedStatement;

    /**
     * Used by updateFavoriteFlags. It writes fav_recent, clickcount, fav_dirty and timestamp and
     * clears updated.
     */
    private final SharedSQLiteStatement updateRecentStatement;

    /**
     * Used by updateFavoriteInfo. It is keyed by url rather than _id, so it can change several
     * rows at once.
     */
    private final SharedSQLiteStatement updateLastChapterStatement;

    /**
     * Used by updateDeletedById. It nulls both last-chapter columns on a row that still has a
     * lastchapterurl.
     */
    private final SharedSQLiteStatement clearLastChapterStatement;

    /**
     * Used by insertFavoriteValues. Despite that caller's name, it is an UPDATE of alias, author
     * and tag on one existing _id.
     */
    private final SharedSQLiteStatement updateInfoStatement;

    /**
     * Used by deleteById. It removes one row outright instead of flagging it.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Used by softDeleteById. It marks one row deleted and dirty but keeps it in the table.
     */
    private final SharedSQLiteStatement softDeleteStatement;

    /**
     * Used by updateDeletedFlag.
     */
    private final SharedSQLiteStatement setDeletedStatement;

    /**
     * Used by deleteAllFavorites. It empties the table.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Used by softDeleteAll. It flags every row deleted and dirty.
     */
    private final SharedSQLiteStatement softDeleteAllStatement;

    /**
     * Used by deleteDeletedFavorites. It purges every soft-deleted row regardless of age.
     */
    private final SharedSQLiteStatement deleteDeletedStatement;

    /**
     * Used by clearDirty and, through it, resetFavorites.
     */
    private final SharedSQLiteStatement clearDirtyStatement;

    /**
     * Used by deleteCheckUpdate.
     */
    private final SharedSQLiteStatement deleteCheckUpdateStatement;

    /**
     * Used by deleteByUrl.
     */
    private final SharedSQLiteStatement deleteByUrlStatement;

    /**
     * Used by clearDirtyByUrl.
     */
    private final SharedSQLiteStatement clearDirtyByUrlStatement;

    /**
     * Only creates the adapter and statement holders. Each createQuery supplies SQL text that Room
     * compiles when the holder is first acquired, so nothing touches the database during
     * construction.
     */
    public FavoriteDao_Impl(RoomDatabase __db) {
        this.database = __db;
        // Binds each column in the same order as the column list in createQuery below: index 1 is
        // _id, 2 to 10 are the text columns from host to cat_id, 11 to 20 are the numeric flags
        // and times, and 21 is cloudId. A new column has to be added at the same position in both
        // places, or values land in the wrong columns.
        this.insertionAdapter = new EntityInsertionAdapter<Favorite>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Favorite entity) {
                // This id fills the nullif(?, 0) slot, so an entity whose id is still 0 is written
                // with a NULL _id rather than the key 0.
                statement.bindLong(1, entity.id);
                // A null text field binds SQL NULL rather than an empty string. The read paths
                // turn that NULL back into a null field, so null survives a round trip.
                if (entity.host == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.host);
                }
                if (entity.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.name);
                }
                if (entity.alias == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.alias);
                }
                if (entity.url == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.url);
                }
                if (entity.lastChapterName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.lastChapterName);
                }
                if (entity.lastChapterUrl == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.lastChapterUrl);
                }
                if (entity.author == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.author);
                }
                if (entity.tag == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.tag);
                }
                if (entity.catId == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.catId);
                }
                // The remaining numeric fields are primitives and cannot be null, so they bind
                // directly. A flag left at its default of 0 is stored as 0.
                statement.bindLong(11, entity.addedTime);
                statement.bindLong(12, entity.updated);
                statement.bindLong(13, entity.subscribed);
                statement.bindLong(14, entity.clickCount);
                statement.bindLong(15, entity.completed);
                statement.bindLong(16, entity.dirty);
                statement.bindLong(17, entity.deleted);
                statement.bindLong(18, entity.recentTimestamp);
                statement.bindLong(19, entity.checkTimestamp);
                statement.bindLong(20, entity.timestamp);
                if (entity.cloudId == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.cloudId);
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) yields NULL for an id of 0 and the id itself otherwise; for
                // example, 7 stays 7. OR IGNORE drops a row that would break a uniqueness
                // constraint, in which case insertAndReturnId reports -1 instead of a row id.
                return "INSERT OR IGNORE INTO `tbl_favorites` (`_id`,`host`,`name`,`fav_alias`,`url`,`lastchaptername`,`lastchapterurl`,`fav_author`,`tag`,`cat_id`,`added_time`,`updated`,`subscribed`,`clickcount`,`completed`,`fav_dirty`,`fav_deleted`,`fav_recent`,`fav_check`,`timestamp`,`cloudId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds exactly as insertionAdapter does. Only the conflict clause in createQuery differs,
        // so the two bind methods must be changed together.
        this.replaceAdapter = new EntityInsertionAdapter<Favorite>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Favorite entity) {
                statement.bindLong(1, entity.id);
                if (entity.host == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.host);
                }
                if (entity.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.name);
                }
                if (entity.alias == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.alias);
                }
                if (entity.url == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.url);
                }
                if (entity.lastChapterName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.lastChapterName);
                }
                if (entity.lastChapterUrl == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.lastChapterUrl);
                }
                if (entity.author == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.author);
                }
                if (entity.tag == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.tag);
                }
                if (entity.catId == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.catId);
                }
                statement.bindLong(11, entity.addedTime);
                statement.bindLong(12, entity.updated);
                statement.bindLong(13, entity.subscribed);
                statement.bindLong(14, entity.clickCount);
                statement.bindLong(15, entity.completed);
                statement.bindLong(16, entity.dirty);
                statement.bindLong(17, entity.deleted);
                statement.bindLong(18, entity.recentTimestamp);
                statement.bindLong(19, entity.checkTimestamp);
                statement.bindLong(20, entity.timestamp);
                if (entity.cloudId == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.cloudId);
                }
            }

            @Override
            public String createQuery() {
                // On a conflict, SQLite deletes the existing row and inserts this one. Nothing is
                // merged: every column takes the entity's value, including zeros and nulls the
                // entity happens to carry.
                return "INSERT OR REPLACE INTO `tbl_favorites` (`_id`,`host`,`name`,`fav_alias`,`url`,`lastchaptername`,`lastchapterurl`,`fav_author`,`tag`,`cat_id`,`added_time`,`updated`,`subscribed`,`clickcount`,`completed`,`fav_dirty`,`fav_deleted`,`fav_recent`,`fav_check`,`timestamp`,`cloudId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds the 21 SET values in SET order and then binds the id again at index 22 for the
        // WHERE clause. The last index always has to be the key, whatever columns are added.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Favorite>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Favorite entity) {
                statement.bindLong(1, entity.id);
                if (entity.host == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.host);
                }
                if (entity.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.name);
                }
                if (entity.alias == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.alias);
                }
                if (entity.url == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.url);
                }
                if (entity.lastChapterName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.lastChapterName);
                }
                if (entity.lastChapterUrl == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.lastChapterUrl);
                }
                if (entity.author == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.author);
                }
                if (entity.tag == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.tag);
                }
                if (entity.catId == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.catId);
                }
                statement.bindLong(11, entity.addedTime);
                statement.bindLong(12, entity.updated);
                statement.bindLong(13, entity.subscribed);
                statement.bindLong(14, entity.clickCount);
                statement.bindLong(15, entity.completed);
                statement.bindLong(16, entity.dirty);
                statement.bindLong(17, entity.deleted);
                statement.bindLong(18, entity.recentTimestamp);
                statement.bindLong(19, entity.checkTimestamp);
                statement.bindLong(20, entity.timestamp);
                if (entity.cloudId == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.cloudId);
                }
                // Index 22 is the WHERE _id. With id 7, indexes 1 and 22 both bind 7, so _id is
                // rewritten to its own value and only the other columns really change.
                statement.bindLong(22, entity.id);
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint failure undo this statement and raise an error. An
                // entity whose _id has no row matches nothing and changes nothing, with no error.
                return "UPDATE OR ABORT `tbl_favorites` SET `_id` = ?,`host` = ?,`name` = ?,`fav_alias` = ?,`url` = ?,`lastchaptername` = ?,`lastchapterurl` = ?,`fav_author` = ?,`tag` = ?,`cat_id` = ?,`added_time` = ?,`updated` = ?,`subscribed` = ?,`clickcount` = ?,`completed` = ?,`fav_dirty` = ?,`fav_deleted` = ?,`fav_recent` = ?,`fav_check` = ?,`timestamp` = ?,`cloudId` = ? WHERE `_id` = ?";
            }
        };
        // Each SharedSQLiteStatement below holds one compiled statement for reuse. A caller
        // acquires it, binds every parameter, runs it, and releases it in a finally block. Because
        // every caller rebinds all of its parameters, values from an earlier call do not leak into
        // the next.
        this.updateCheckStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String query = "UPDATE tbl_favorites SET fav_check=? WHERE _id=?";
                return query;
            }
        };
        this.markCheckUpdateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // updated is fixed at 1 in the SQL, while fav_dirty, fav_check and timestamp come
                // from parameters. Bind order is fav_dirty, fav_check, timestamp, _id.
                String query = "UPDATE tbl_favorites SET updated=1, fav_dirty=?, fav_check=?, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.updateCatIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Binding NULL to cat_id takes the row out of every category, which
                // getCheckUpdateFavorites then treats as uncategorised.
                String query = "UPDATE tbl_favorites SET cat_id=?, fav_dirty=?, timestamp=? WHERE _id=?";
                return query;
            }
        };
        // Backs updateTag. Bind order is tag, fav_dirty, timestamp, _id.
        this.updateTagStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // tag may be bound as NULL, which clears it.
                String query = "UPDATE tbl_favorites SET tag=?, fav_dirty=?, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.subscribeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The subscribed=0 test turns a repeat call into a no-op. An already subscribed
                // row keeps its old fav_dirty and timestamp.
                String query = "UPDATE tbl_favorites SET subscribed=1, fav_dirty=?, timestamp=? WHERE subscribed=0 AND _id=?";
                return query;
            }
        };
        this.unsubscribeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Mirror of subscribeStatement. The subscribed=1 test means an already
                // unsubscribed row, including its fav_dirty and timestamp, is left unchanged.
                String query = "UPDATE tbl_favorites SET subscribed=0, fav_dirty=?, timestamp=? WHERE subscribed=1 AND _id=?";
                return query;
            }
        };
        this.markCompletedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Marking a row complete also unsubscribes it. Only rows with completed=0 change,
                // so a second call leaves the row alone.
                String query = "UPDATE tbl_favorites SET subscribed=0, completed=1, fav_dirty=?, timestamp=? WHERE completed=0 AND _id=?";
                return query;
            }
        };
        this.markNotCompletedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The reverse of markCompletedStatement: reopening a completed row subscribes it
                // again. Rows already at completed=0 are untouched.
                String query = "UPDATE tbl_favorites SET subscribed=1, completed=0, fav_dirty=?, timestamp=? WHERE completed=1 AND _id=?";
                return query;
            }
        };
        this.updateRecentStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // updated is cleared and clickcount is overwritten with the bound value, not
                // incremented. Bind order is fav_recent, clickcount, fav_dirty, timestamp, _id.
                String query = "UPDATE tbl_favorites SET fav_recent=?, updated=0, clickcount=?, fav_dirty=?, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.updateLastChapterStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches by url, not by _id, so every row with that url is updated, including
                // soft-deleted ones. url=NULL is never true in SQL, so a NULL url changes no row.
                String query = "UPDATE tbl_favorites SET lastchaptername=?, lastchapterurl=?, fav_dirty=?, timestamp=? WHERE url=?";
                return query;
            }
        };
        this.clearLastChapterStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Rows whose lastchapterurl is already NULL fail the test and keep their fav_dirty
                // and timestamp. A repeat call therefore does not mark the row dirty again.
                String query = "UPDATE tbl_favorites SET lastchaptername=NULL, lastchapterurl=NULL, fav_dirty=?, timestamp=? WHERE lastchapterurl IS NOT NULL AND _id=?";
                return query;
            }
        };
        this.updateInfoStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Binding NULL to any of the three text columns clears it. The three values are
                // written together, so a caller who wants to keep one of them must pass its
                // current value.
                String query = "UPDATE tbl_favorites SET fav_alias=?, fav_author=?, tag=?, fav_dirty=?, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A hard delete. The row is gone, so no dirty-row query can report it afterwards,
                // unlike softDeleteStatement.
                String query = "DELETE FROM tbl_favorites WHERE _id=?";
                return query;
            }
        };
        this.softDeleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A soft delete. The row stays, flagged deleted and dirty, so reads that filter on
                // fav_deleted=0 stop returning it, while getDirtyFavorites, which has no such
                // filter, still lists it.
                String query = "UPDATE tbl_favorites SET fav_deleted=1, fav_dirty=1, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.setDeletedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // As softDeleteStatement, with fav_deleted taken as a parameter.
                String query = "UPDATE tbl_favorites SET fav_deleted=?, fav_dirty=1, timestamp=? WHERE _id=?";
                return query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row goes, soft-deleted or not.
                String query = "DELETE FROM tbl_favorites";
                return query;
            }
        };
        this.softDeleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, every row gets this timestamp, including rows that were
                // already soft-deleted. That resets the age that deleteDeletedBefore tests.
                String query = "UPDATE tbl_favorites SET fav_deleted=1, fav_dirty=1, timestamp=?";
                return query;
            }
        };
        this.deleteDeletedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Purges every soft-deleted row regardless of timestamp. deleteDeletedBefore does
                // the same but keeps rows stamped at or after its cutoff.
                String query = "DELETE FROM tbl_favorites WHERE fav_deleted=1";
                return query;
            }
        };
        this.clearDirtyStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Clears the dirty flag on every row, soft-deleted ones included. countDirty reads
                // 0 afterwards.
                String query = "UPDATE tbl_favorites SET fav_dirty=0";
                return query;
            }
        };
        this.deleteCheckUpdateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // SQLite reads a double-quoted word as a column name first and falls back to a
                // string only when no such column exists. None of the 21 columns has this name, so
                // it compares tag with the text check_update. Adding such a column would change
                // the meaning.
                String query = "DELETE FROM tbl_favorites WHERE tag=\"check_update\"";
                return query;
            }
        };
        this.deleteByUrlStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // url=NULL never matches, so deleteByUrl(null) removes nothing.
                String query = "DELETE FROM tbl_favorites WHERE url=?";
                return query;
            }
        };
        this.clearDirtyByUrlStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Clears the dirty flag of every row with that url. A NULL url matches none.
                String query = "UPDATE tbl_favorites SET fav_dirty=0 WHERE url=?";
                return query;
            }
        };
    }

    /**
     * Writes one Favorite through the OR IGNORE adapter and returns the new row id. It returns -1
     * when a conflict made SQLite skip the row. An id of 0 is sent as NULL through nullif.
     */
    @Override
    long insertFavoriteRow(Favorite favorite) {
        // Throws if the caller is inside a suspending transaction; this method opens a blocking
        // transaction of its own.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long _result = this.insertionAdapter.insertAndReturnId(favorite);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            // endTransaction without a prior setTransactionSuccessful rolls back. An exception
            // from the insert therefore leaves the table as it was.
            this.database.endTransaction();
        }
    }

    /**
     * Runs the parent's implementation inside one transaction, so the rows it inserts commit
     * together or, if it throws, none do. Unlike the single-statement methods, it does not call
     * assertNotSuspendingTransaction.
     */
    @Override
    long[] insertFavorites(List<Favorite> favorites) {
        this.database.beginTransaction();
        try {
            long[] _result = super.insertFavorites(favorites);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Hard-deletes one row by _id. An unknown id matches nothing and changes nothing.
     */
    @Override
    void deleteById(int id) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteByIdStatement.acquire();
        // Parameters are bound before the transaction begins; only executeUpdateDelete runs inside
        // it.
        _stmt.bindLong(1, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Release pairs with acquire on every path, including exceptions. Without it the
            // shared statement stays marked in use, and later callers have to compile a fresh one.
            this.deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Runs the parent's soft delete for each listed id inside one transaction, so either every row
     * is flagged or, on an exception, none is.
     */
    @Override
    void softDeleteIds(List<Integer> ids) {
        this.database.beginTransaction();
        try {
            super.softDeleteIds(ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Marks one row deleted and dirty at the given time. The row stays in the table until
     * deleteDeletedFavorites or deleteDeletedBefore removes it.
     */
    @Override
    void softDeleteById(int id, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.softDeleteStatement.acquire();
        // Index 1 is the timestamp and index 2 the id, following the order of the ? marks in the
        // SQL.
        _stmt.bindLong(1, timestamp);
        _stmt.bindLong(2, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.softDeleteStatement.release(_stmt);
        }
    }

    /**
     * Soft-deletes every row at one timestamp in a single statement. clearFavorites calls it with
     * the current time.
     */
    @Override
    void softDeleteAll(long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.softDeleteAllStatement.acquire();
        _stmt.bindLong(1, timestamp);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.softDeleteAllStatement.release(_stmt);
        }
    }

    /**
     * Empties the table in one transaction. The rows leave no deleted, dirty trace behind.
     */
    @Override
    void deleteAllFavorites() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Writes one Favorite through the OR REPLACE adapter and returns its row id. If a row with the
     * same key exists, it is replaced whole by the entity's 21 values.
     */
    @Override
    long restoreFavorite(Favorite favorite) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            long _result = this.replaceAdapter.insertAndReturnId(favorite);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * handle returns the number of rows changed, which is ignored here. An entity whose id has no
     * row changes nothing and raises no error.
     */
    @Override
    public void updateFavorite(Favorite favorite) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(favorite);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Hard-deletes every row with fav_deleted=1, whatever its timestamp.
     */
    @Override
    public void deleteDeletedFavorites() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteDeletedStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteDeletedStatement.release(_stmt);
        }
    }

    /**
     * Hard-deletes rows tagged check_update, live or soft-deleted. getCheckUpdateTaggedFavorites
     * lists the same set.
     */
    @Override
    public void deleteCheckUpdate() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteCheckUpdateStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteCheckUpdateStatement.release(_stmt);
        }
    }

    /**
     * Runs clearDirtyStatement in its own transaction. After it, getDirtyFavorites returns an
     * empty list and observeDirtyUrls emits an empty list.
     */
    @Override
    public void clearDirty() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.clearDirtyStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearDirtyStatement.release(_stmt);
        }
    }

    /**
     * Hard-deletes every row with this url. A null url binds NULL, which matches no row.
     */
    @Override
    public void deleteByUrl(String url) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteByUrlStatement.acquire();
        // Android's bindString rejects null, so a null value has to go through bindNull.
        if (url == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, url);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByUrlStatement.release(_stmt);
        }
    }

    /**
     * Runs the parent's per-url deletes in one transaction, so a failure part way through rolls
     * back the deletes already made.
     */
    @Override
    public void deleteByUrls(List<String> urls) {
        this.database.beginTransaction();
        try {
            super.deleteByUrls(urls);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Whatever writes the parent makes for the map's entries share one transaction and commit
     * together.
     */
    @Override
    public void updateTimestamps(HashMap<Integer, Long> map) {
        this.database.beginTransaction();
        try {
            super.updateTimestamps(map);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Clears fav_dirty for the rows with this url, leaving every other row's dirty flag as it was.
     */
    @Override
    public void clearDirtyByUrl(String url) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.clearDirtyByUrlStatement.acquire();
        if (url == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, url);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearDirtyByUrlStatement.release(_stmt);
        }
    }

    /**
     * Runs the parent's save logic for the list inside one transaction. An exception anywhere in
     * it undoes every row it wrote.
     */
    @Override
    public void saveFavorites(List<Favorite> favs) {
        this.database.beginTransaction();
        try {
            super.saveFavorites(favs);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Runs the parent's per-item writes inside one transaction, so either all listed rows change
     * or, on an exception, none do.
     */
    @Override
    public void markCheckUpdate(List list) {
        this.database.beginTransaction();
        try {
            super.markCheckUpdate(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Same transaction wrapping as markCheckUpdate, around the parent's updates for the list.
     */
    @Override
    public void updateFavorites(List list) {
        this.database.beginTransaction();
        try {
            super.updateFavorites(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets the listed ids' tag in one transaction.
     */
    @Override
    void setTagIds(int dirty, String tag, List ids) {
        this.database.beginTransaction();
        try {
            // If any single update throws, setTransactionSuccessful is skipped, and the tags
            // already set are rolled back with the rest.
            super.setTagIds(dirty, tag, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the first row that has this url and is not soft-deleted, or null. A null url binds
     * NULL, which never matches, so it also returns null.
     */
    @Override
    public Favorite getFavoriteByUrl(String url) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND url=? LIMIT 1";
        // acquire borrows a pooled query sized for one argument; the release in finally returns it
        // to the pool after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        this.database.assertNotSuspendingTransaction();
        // The false argument tells Room not to copy the cursor, and the null is an absent
        // cancellation signal. The cursor is read here and closed before the method returns.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name because SELECT * does not pin their order in this
            // code. A column missing from the table makes getColumnIndexOrThrow throw
            // IllegalArgumentException.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            Favorite _result;
            // moveToFirst is false on an empty result, which gives null; LIMIT 1 keeps the result
            // to one row at most.
            if (_cursor.moveToFirst()) {
                _result = new Favorite();
                // Text columns are checked for NULL before reading. Integer columns are read
                // directly, and an SQL NULL there reads as 0.
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _result.alias = null;
                } else {
                    _result.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _result.lastChapterName = null;
                } else {
                    _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _result.lastChapterUrl = null;
                } else {
                    _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _result.author = null;
                } else {
                    _result.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _result.catId = null;
                } else {
                    _result.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                // added_time, fav_recent, fav_check and timestamp are read as long; the flags and
                // counters are read as int.
                _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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
            // The cursor is closed before the pooled statement is released, on success and on
            // exception alike.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Like getFavoriteByUrl but without the fav_deleted filter, so a soft-deleted row can come
     * back. Callers can tell it apart by the returned deleted field, which is 1 for such a row.
     */
    @Override
    Favorite findByUrl(String url) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE url=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            Favorite _result;
            if (_cursor.moveToFirst()) {
                _result = new Favorite();
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _result.alias = null;
                } else {
                    _result.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _result.lastChapterName = null;
                } else {
                    _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _result.lastChapterUrl = null;
                } else {
                    _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _result.author = null;
                } else {
                    _result.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _result.catId = null;
                } else {
                    _result.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    /**
     * Has no LIMIT and no fav_deleted filter. The query may match several rows, but only the first
     * is mapped. Which one comes first is left to SQLite, because no ORDER BY is given.
     */
    @Override
    public Favorite findFavoriteByUrl(String url) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE url=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            Favorite _result;
            if (_cursor.moveToFirst()) {
                _result = new Favorite();
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _result.alias = null;
                } else {
                    _result.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _result.lastChapterName = null;
                } else {
                    _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _result.lastChapterUrl = null;
                } else {
                    _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _result.author = null;
                } else {
                    _result.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _result.catId = null;
                } else {
                    _result.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    // Matches a non-deleted favorite whose url ends with the given text.
    @Override
    public Favorite getFavoriteByUrlSuffix(String suffix) {
        // '%' || ? matches any prefix before the suffix. A % or _ inside the suffix also acts as a
        // wildcard, and SQLite's default LIKE ignores ASCII case, so the suffix "b/12" matches a
        // url ending in "B/12". There is no LIMIT.
        final String _sql = "SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND url LIKE '%' || ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (suffix == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, suffix);
        }
        // The check runs after binding but before the cursor is opened. A call inside a suspending
        // transaction throws before touching the table.
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            Favorite _result;
            // Only the first matching row becomes a Favorite; any other urls with the same ending
            // are ignored.
            if (_cursor.moveToFirst()) {
                _result = new Favorite();
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _result.alias = null;
                } else {
                    _result.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _result.lastChapterName = null;
                } else {
                    _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _result.lastChapterUrl = null;
                } else {
                    _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _result.author = null;
                } else {
                    _result.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _result.catId = null;
                } else {
                    _result.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    /**
     * Returns only a row that is not soft-deleted, so an id whose row is flagged deleted gives
     * null, just like an id with no row.
     */
    @Override
    public Favorite findFavoriteById(int id) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND _id=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int id is bound as a long. No null check is needed, because a primitive cannot be
        // null.
        _statement.bindLong(_argIndex, id);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            Favorite _result;
            if (_cursor.moveToFirst()) {
                _result = new Favorite();
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _result.alias = null;
                } else {
                    _result.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _result.lastChapterName = null;
                } else {
                    _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _result.lastChapterUrl = null;
                } else {
                    _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _result.author = null;
                } else {
                    _result.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _result.catId = null;
                } else {
                    _result.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    /**
     * Lists the subscribed, not-deleted rows of one category, smallest fav_check first, with ties
     * ordered by clickcount from highest. Rows with fav_check 100, 100 and 50 and clicks 2, 9 and
     * 1 come out as 50/1, then 100/9, then 100/2.
     */
    @Override
    public List<Favorite> getFavoritesByCatId(String catId) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE cat_id=? AND fav_deleted=0 AND subscribed=1 ORDER BY fav_check ASC, clickcount DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null catId binds NULL, and cat_id=NULL never matches, so uncategorised rows cannot be
        // listed this way; getCheckUpdateFavorites covers them.
        if (catId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, catId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
            int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
            int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
            int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
            int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
            int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
            int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
            int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
            int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
            int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
            // The list is pre-sized from getCount. An empty result gives an empty list, never
            // null.
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(_cursorIndexOfId);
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
                if (_cursor.isNull(_cursorIndexOfAlias)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(_cursorIndexOfAlias);
                }
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                }
                if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                }
                if (_cursor.isNull(_cursorIndexOfAuthor)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(_cursorIndexOfAuthor);
                }
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(_cursorIndexOfTag);
                }
                if (_cursor.isNull(_cursorIndexOfCatId)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(_cursorIndexOfCatId);
                }
                _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                _item.updated = _cursor.getInt(_cursorIndexOfUpdated);
                _item.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                _item.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                _item.completed = _cursor.getInt(_cursorIndexOfCompleted);
                _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
                _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                _item.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                _item.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    /**
     * Returns the shared immutable empty list. Adding to it throws UnsupportedOperationException,
     * so callers who need to fill a list must copy it first.
     */
    public static List emptyFavorites() {
        return Collections.emptyList();
    }

    /**
     * Counts the dirty rows, soft-deleted ones included, by counting fav_dirty where fav_dirty=1.
     * An aggregate always yields one row, so the result is that count, with 0 as the fallback for
     * an empty cursor.
     */
    @Override
    public int countDirty() {
        final String _sql = "SELECT count(fav_dirty) FROM tbl_favorites WHERE fav_dirty=1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists not-deleted rows by name. COLLATE NOCASE folds only ASCII letters, so "apple" sorts
     * before "Banana" while other scripts compare by code point.
     */
    @Override
    public List<Favorite> getAllFavorites() {
        // The 21 columns are listed explicitly, so the reads below use fixed positions 0 to 20
        // instead of name lookups. Reordering or inserting a column in this list means renumbering
        // every read that follows.
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE fav_deleted=0 ORDER BY name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                // Position 0 is _id, the first entry of the SELECT list; positions then run in the
                // same order as the insert column list.
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * The SQL selects rows with fav_deleted=0 and subscribed=1, ordered by fav_check and then by
     * clickcount descending. That is the same filter and order as getFavoritesByCatId, applied
     * across every category.
     */
    @Override
    public List<Favorite> getDeletedFavorites() {
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE fav_deleted=0 AND subscribed=1 ORDER BY fav_check ASC, clickcount DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Rows are mapped by position, in the order the SELECT list names them.
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * Lists subscribed, not-deleted rows that belong to no live category: cat_id is NULL, or it is
     * missing from the rows of tbl_fav_cats whose favcat_deleted is 0. A row whose category is
     * soft-deleted therefore counts as uncategorised. Order matches getFavoritesByCatId.
     */
    @Override
    public List<Favorite> getCheckUpdateFavorites() {
        // Under SQL rules, NOT IN is never true when the subquery returns a NULL cat_id. In that
        // case only rows whose own cat_id is NULL would be listed.
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE (cat_id IS NULL OR cat_id NOT IN (SELECT cat_id FROM tbl_fav_cats WHERE favcat_deleted=0)) AND fav_deleted=0 AND subscribed=1 ORDER BY fav_check ASC, clickcount DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * Lists every row tagged check_update, soft-deleted or not, oldest timestamp first.
     * deleteCheckUpdate removes the same set.
     */
    @Override
    public List<Favorite> getCheckUpdateTaggedFavorites() {
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE tag=\"check_update\" ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * Lists every row in the table, soft-deleted ones included, oldest timestamp first. It is the
     * only list read here with neither a deleted nor a dirty filter.
     */
    @Override
    public List<Favorite> getFavoriteList() {
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * Lists rows with fav_dirty=1, oldest change first, including soft-deleted rows. A row marked
     * by softDeleteById or softDeleteAll therefore appears here until clearDirty or
     * clearDirtyByUrl clears its flag.
     */
    @Override
    public List<Favorite> getDirtyFavorites() {
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE fav_dirty=1 ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item;
                _item = new Favorite();
                _item.id = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.host = null;
                } else {
                    _item.host = _cursor.getString(1);
                }
                if (_cursor.isNull(2)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(2);
                }
                if (_cursor.isNull(3)) {
                    _item.alias = null;
                } else {
                    _item.alias = _cursor.getString(3);
                }
                if (_cursor.isNull(4)) {
                    _item.url = null;
                } else {
                    _item.url = _cursor.getString(4);
                }
                if (_cursor.isNull(5)) {
                    _item.lastChapterName = null;
                } else {
                    _item.lastChapterName = _cursor.getString(5);
                }
                if (_cursor.isNull(6)) {
                    _item.lastChapterUrl = null;
                } else {
                    _item.lastChapterUrl = _cursor.getString(6);
                }
                if (_cursor.isNull(7)) {
                    _item.author = null;
                } else {
                    _item.author = _cursor.getString(7);
                }
                if (_cursor.isNull(8)) {
                    _item.tag = null;
                } else {
                    _item.tag = _cursor.getString(8);
                }
                if (_cursor.isNull(9)) {
                    _item.catId = null;
                } else {
                    _item.catId = _cursor.getString(9);
                }
                _item.addedTime = _cursor.getLong(10);
                _item.updated = _cursor.getInt(11);
                _item.subscribed = _cursor.getInt(12);
                _item.clickCount = _cursor.getInt(13);
                _item.completed = _cursor.getInt(14);
                _item.dirty = _cursor.getInt(15);
                _item.deleted = _cursor.getInt(16);
                _item.recentTimestamp = _cursor.getLong(17);
                _item.checkTimestamp = _cursor.getLong(18);
                _item.timestamp = _cursor.getLong(19);
                if (_cursor.isNull(20)) {
                    _item.cloudId = null;
                } else {
                    _item.cloudId = _cursor.getString(20);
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
     * Runs updateRecentStatement. The single timestamp argument fills both fav_recent and
     * timestamp, updated drops to 0, and clickcount is replaced with the value passed. For
     * example, (5, 3, 1, T) leaves row 5 with fav_recent=T, clickcount=3, fav_dirty=1 and
     * timestamp=T.
     */
    @Override
    void updateFavoriteFlags(int id, int clickCount, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateRecentStatement.acquire();
        // The timestamp is bound twice, at 1 and at 4, because the SQL lists fav_recent first and
        // timestamp fourth.
        _stmt.bindLong(1, timestamp);
        _stmt.bindLong(2, clickCount);
        _stmt.bindLong(3, dirty);
        _stmt.bindLong(4, timestamp);
        _stmt.bindLong(5, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateRecentStatement.release(_stmt);
        }
    }

    /**
     * Runs markCheckUpdateStatement. It sets updated to 1 and fav_dirty to dirty, and writes the
     * given time into both fav_check and timestamp. For example, (4, 1, T) leaves row 4 with
     * updated=1, fav_dirty=1, fav_check=T and timestamp=T.
     */
    @Override
    void updateDirtyById(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.markCheckUpdateStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        // The same timestamp goes to index 2 for fav_check and index 3 for timestamp, following
        // the SQL's SET order.
        _stmt.bindLong(3, timestamp);
        _stmt.bindLong(4, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markCheckUpdateStatement.release(_stmt);
        }
    }

    /**
     * Runs markNotCompletedStatement. On a row with completed=1, it sets completed to 0 and
     * subscribed to 1 and records fav_dirty and timestamp. A row already at completed=0 is left
     * entirely unchanged.
     */
    @Override
    void updateDirtyState(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.markNotCompletedStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markNotCompletedStatement.release(_stmt);
        }
    }

    /**
     * Runs markCompletedStatement. On a row with completed=0, it sets completed to 1 and
     * subscribed to 0 and records fav_dirty and timestamp. A row already completed is not touched.
     */
    @Override
    void updateFlagById(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.markCompletedStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markCompletedStatement.release(_stmt);
        }
    }

    /**
     * Runs updateCatIdStatement, writing the catId argument into cat_id. A null catId clears it,
     * which moves the row into the uncategorised set that getCheckUpdateFavorites reads.
     */
    @Override
    void updateTagById(int id, String catId, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateCatIdStatement.acquire();
        if (catId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, catId);
        }
        _stmt.bindLong(2, dirty);
        _stmt.bindLong(3, timestamp);
        _stmt.bindLong(4, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateCatIdStatement.release(_stmt);
        }
    }

    /**
     * Runs updateTagStatement on one row. A null tag binds NULL.
     */
    @Override
    void updateTag(int id, String tag, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateTagStatement.acquire();
        if (tag == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, tag);
        }
        // Bind order is tag, dirty, timestamp, id, following the SET list and then the WHERE
        // clause.
        _stmt.bindLong(2, dirty);
        _stmt.bindLong(3, timestamp);
        _stmt.bindLong(4, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateTagStatement.release(_stmt);
        }
    }

    /**
     * Runs subscribeStatement. It sets subscribed to 1 with the given fav_dirty and timestamp,
     * only on a row whose subscribed is 0. fav_deleted is not part of the SQL.
     */
    @Override
    void updateDeletedState(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.subscribeStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.subscribeStatement.release(_stmt);
        }
    }

    /**
     * Runs unsubscribeStatement. It sets subscribed to 0 with the given fav_dirty and timestamp,
     * only on a row whose subscribed is 1; a repeat call is a no-op.
     */
    @Override
    void updateSubscribedById(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.unsubscribeStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.unsubscribeStatement.release(_stmt);
        }
    }

    /**
     * Runs updateCheckStatement, changing only fav_check. fav_dirty and timestamp stay as they
     * were, so this write alone never makes a row show up in getDirtyFavorites.
     */
    @Override
    void updateTimestampById(int id, long checkTimestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateCheckStatement.acquire();
        _stmt.bindLong(1, checkTimestamp);
        _stmt.bindLong(2, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateCheckStatement.release(_stmt);
        }
    }

    /**
     * Every row whose cat_id is one of catIds gets cat_id NULL plus the given fav_dirty and
     * timestamp, which detaches those rows from the categories. The SQL is built on each call
     * because the number of placeholders follows catIds.length.
     */
    @Override
    void updateSubscribedByUrls(int dirty, long timestamp, String... catIds) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE tbl_favorites SET cat_id=NULL, fav_dirty=");
        _stringBuilder.append("?");
        _stringBuilder.append(", timestamp=");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE cat_id IN (");
        // appendPlaceholders writes n comma-separated question marks. For three ids the clause
        // reads IN (?,?,?), and the ids bind at 3, 4 and 5. With no ids the list is empty, which
        // SQLite accepts and which matches no row.
        StringUtil.appendPlaceholders(_stringBuilder, catIds.length);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // The statement is compiled fresh on each call rather than taken from a shared holder,
        // because its text changes with the number of ids.
        SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, dirty);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        for (String _item : catIds) {
            // A null entry binds NULL, and cat_id IN (...) never matches NULL, so such an entry
            // detaches nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        // All values are bound before the transaction opens; only the update itself runs inside
        // it.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Builds its SQL on every call, as updateSubscribedByUrls does: with two urls the text ends
     * "WHERE url IN (?,?)", the urls binding after subscribed and timestamp.
     */
    @Override
    void updateSubscribedRows(int subscribed, long timestamp, String... urls) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE tbl_favorites SET subscribed=");
        _stringBuilder.append("?");
        _stringBuilder.append(", timestamp=");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE url IN (");
        StringUtil.appendPlaceholders(_stringBuilder, urls.length);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, subscribed);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 3;
        // A null url binds NULL and matches no row. Unlike most writes here, this statement leaves
        // fav_dirty unchanged.
        for (String _item : urls) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Runs updateLastChapterStatement keyed by url. Every row sharing that url, soft-deleted ones
     * included, gets the chapter name and url along with fav_dirty and timestamp. Passing null for
     * either chapter value clears that column.
     */
    @Override
    void updateFavoriteInfo(String url, String lastChapterName, String lastChapterUrl, int dirty,
            long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateLastChapterStatement.acquire();
        if (lastChapterName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, lastChapterName);
        }
        if (lastChapterUrl == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, lastChapterUrl);
        }
        _stmt.bindLong(3, dirty);
        _stmt.bindLong(4, timestamp);
        // The url binds last, at index 5, for the WHERE clause. A null url matches no row, so
        // nothing is updated.
        if (url == null) {
            _stmt.bindNull(5);
        } else {
            _stmt.bindString(5, url);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateLastChapterStatement.release(_stmt);
        }
    }

    /**
     * Runs clearLastChapterStatement. It sets lastchaptername and lastchapterurl to NULL and
     * records fav_dirty and timestamp, but only when lastchapterurl is not already NULL.
     * fav_deleted is not part of the SQL.
     */
    @Override
    void updateDeletedById(int id, int dirty, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.clearLastChapterStatement.acquire();
        _stmt.bindLong(1, dirty);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearLastChapterStatement.release(_stmt);
        }
    }

    /**
     * Runs setDeletedStatement: sets fav_deleted on one row and leaves it dirty.
     */
    @Override
    void updateDeletedFlag(int id, int deleted, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.setDeletedStatement.acquire();
        // deleted is bound as given, so passing 0 restores a soft-deleted row while the fixed
        // fav_dirty=1 still marks it changed.
        _stmt.bindLong(1, deleted);
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.setDeletedStatement.release(_stmt);
        }
    }

    /**
     * Runs updateInfoStatement, which updates alias, author and tag on the existing row id;
     * nothing is inserted, and a missing id changes nothing. A null argument clears its column.
     */
    @Override
    void insertFavoriteValues(int id, String alias, String author, String tag, int dirty,
            long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateInfoStatement.acquire();
        // _argIndex follows the SQL order: alias 1, author 2, tag 3, dirty 4, timestamp 5, id 6.
        int _argIndex = 1;
        if (alias == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, alias);
        }
        _argIndex = 2;
        if (author == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, author);
        }
        _argIndex = 3;
        if (tag == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, tag);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, dirty);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateInfoStatement.release(_stmt);
        }
    }

    /**
     * Runs the parent's per-id writes in one transaction, so the flags for every listed id change
     * together or not at all.
     */
    @Override
    void setFlagsIds(int flags, List<Integer> ids) {
        this.database.beginTransaction();
        try {
            super.setFlagsIds(flags, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Same single-transaction wrapping around the parent's handling of deleted for each id.
     */
    @Override
    void setDeletedIds(int deleted, List ids) {
        this.database.beginTransaction();
        try {
            super.setDeletedIds(deleted, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Same single-transaction wrapping as setDeletedIds, around a second parent method for the
     * deleted flag.
     */
    @Override
    void setDeletedIdsFlag(int deleted, List ids) {
        this.database.beginTransaction();
        try {
            super.setDeletedIdsFlag(deleted, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Runs the parent's dirty-flag writes for the listed ids in one transaction, so a failure
     * leaves every row's flag as it was.
     */
    @Override
    void setDirtyIds(int dirty, List ids) {
        this.database.beginTransaction();
        try {
            super.setDirtyIds(dirty, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Runs the parent's subscription writes for the listed ids in one transaction.
     */
    @Override
    void setSubscribedIds(int dirty, List ids) {
        this.database.beginTransaction();
        try {
            super.setSubscribedIds(dirty, ids);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns LiveData over the rows that are not soft-deleted, with no ORDER BY, so order is left
     * to SQLite. Room re-runs the callable on a background thread whenever tbl_favorites changes
     * while the LiveData has active observers.
     */
    @Override
    public LiveData<List<Favorite>> observeAll() {
        final String _sql = "SELECT `tbl_favorites`.`_id` AS `_id`, `tbl_favorites`.`host` AS `host`, `tbl_favorites`.`name` AS `name`, `tbl_favorites`.`fav_alias` AS `fav_alias`, `tbl_favorites`.`url` AS `url`, `tbl_favorites`.`lastchaptername` AS `lastchaptername`, `tbl_favorites`.`lastchapterurl` AS `lastchapterurl`, `tbl_favorites`.`fav_author` AS `fav_author`, `tbl_favorites`.`tag` AS `tag`, `tbl_favorites`.`cat_id` AS `cat_id`, `tbl_favorites`.`added_time` AS `added_time`, `tbl_favorites`.`updated` AS `updated`, `tbl_favorites`.`subscribed` AS `subscribed`, `tbl_favorites`.`clickcount` AS `clickcount`, `tbl_favorites`.`completed` AS `completed`, `tbl_favorites`.`fav_dirty` AS `fav_dirty`, `tbl_favorites`.`fav_deleted` AS `fav_deleted`, `tbl_favorites`.`fav_recent` AS `fav_recent`, `tbl_favorites`.`fav_check` AS `fav_check`, `tbl_favorites`.`timestamp` AS `timestamp`, `tbl_favorites`.`cloudId` AS `cloudId` FROM tbl_favorites WHERE fav_deleted=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table-name array tells the invalidation tracker which table to watch. The false
        // argument means each run is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<List<Favorite>>() {
            @Override
            public List<Favorite> call() throws Exception {
                // Each run opens and closes its own cursor on the shared _statement. The statement
                // is released only when the callable is finalized, so it outlives every single
                // run.
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Favorite _item;
                        _item = new Favorite();
                        _item.id = _cursor.getInt(0);
                        if (_cursor.isNull(1)) {
                            _item.host = null;
                        } else {
                            _item.host = _cursor.getString(1);
                        }
                        if (_cursor.isNull(2)) {
                            _item.name = null;
                        } else {
                            _item.name = _cursor.getString(2);
                        }
                        if (_cursor.isNull(3)) {
                            _item.alias = null;
                        } else {
                            _item.alias = _cursor.getString(3);
                        }
                        if (_cursor.isNull(4)) {
                            _item.url = null;
                        } else {
                            _item.url = _cursor.getString(4);
                        }
                        if (_cursor.isNull(5)) {
                            _item.lastChapterName = null;
                        } else {
                            _item.lastChapterName = _cursor.getString(5);
                        }
                        if (_cursor.isNull(6)) {
                            _item.lastChapterUrl = null;
                        } else {
                            _item.lastChapterUrl = _cursor.getString(6);
                        }
                        if (_cursor.isNull(7)) {
                            _item.author = null;
                        } else {
                            _item.author = _cursor.getString(7);
                        }
                        if (_cursor.isNull(8)) {
                            _item.tag = null;
                        } else {
                            _item.tag = _cursor.getString(8);
                        }
                        if (_cursor.isNull(9)) {
                            _item.catId = null;
                        } else {
                            _item.catId = _cursor.getString(9);
                        }
                        _item.addedTime = _cursor.getLong(10);
                        _item.updated = _cursor.getInt(11);
                        _item.subscribed = _cursor.getInt(12);
                        _item.clickCount = _cursor.getInt(13);
                        _item.completed = _cursor.getInt(14);
                        _item.dirty = _cursor.getInt(15);
                        _item.deleted = _cursor.getInt(16);
                        _item.recentTimestamp = _cursor.getLong(17);
                        _item.checkTimestamp = _cursor.getLong(18);
                        _item.timestamp = _cursor.getLong(19);
                        if (_cursor.isNull(20)) {
                            _item.cloudId = null;
                        } else {
                            _item.cloudId = _cursor.getString(20);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the pooled statement once the garbage collector finalizes the callable,
            // which can be well after the LiveData was last observed.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits the urls of dirty rows, soft-deleted ones included, in no set order. A NULL url shows
     * up as a null entry in the list.
     */
    @Override
    public LiveData<List<String>> observeDirtyUrls() {
        final String _sql = "SELECT url FROM tbl_favorites WHERE fav_dirty=1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    // The list is rebuilt on every run; the previous emission is not modified.
                    List<String> _result = new ArrayList<String>(_cursor.getCount());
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

    @Override
    public LiveData<Integer> loadCount() {
        // Counts the favourites not soft-deleted; a live value, 0 when there are none.
        final String _sql = "SELECT count(*) FROM tbl_favorites WHERE fav_deleted=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    // An aggregate count always returns one row, so the 0 only covers an empty
                    // cursor.
                    return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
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
     * The url is bound once, when this method is called, so the LiveData keeps watching that one
     * url. It emits null while no not-deleted row matches, for example right after softDeleteById
     * on that row.
     */
    @Override
    public LiveData<Favorite> observeByUrl(String url) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND url=? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<Favorite>() {
            @Override
            public Favorite call() throws Exception {
                // Column indexes are looked up on every run, so a run after a table change still
                // finds each column by name.
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                    int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
                    int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
                    int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
                    int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
                    int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
                    int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
                    int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
                    int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
                    int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
                    int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
                    int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
                    int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
                    int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
                    int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
                    int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
                    Favorite _result;
                    if (_cursor.moveToFirst()) {
                        _result = new Favorite();
                        _result.id = _cursor.getInt(_cursorIndexOfId);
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
                        if (_cursor.isNull(_cursorIndexOfAlias)) {
                            _result.alias = null;
                        } else {
                            _result.alias = _cursor.getString(_cursorIndexOfAlias);
                        }
                        if (_cursor.isNull(_cursorIndexOfUrl)) {
                            _result.url = null;
                        } else {
                            _result.url = _cursor.getString(_cursorIndexOfUrl);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                            _result.lastChapterName = null;
                        } else {
                            _result.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                            _result.lastChapterUrl = null;
                        } else {
                            _result.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                        }
                        if (_cursor.isNull(_cursorIndexOfAuthor)) {
                            _result.author = null;
                        } else {
                            _result.author = _cursor.getString(_cursorIndexOfAuthor);
                        }
                        if (_cursor.isNull(_cursorIndexOfTag)) {
                            _result.tag = null;
                        } else {
                            _result.tag = _cursor.getString(_cursorIndexOfTag);
                        }
                        if (_cursor.isNull(_cursorIndexOfCatId)) {
                            _result.catId = null;
                        } else {
                            _result.catId = _cursor.getString(_cursorIndexOfCatId);
                        }
                        _result.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                        _result.updated = _cursor.getInt(_cursorIndexOfUpdated);
                        _result.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                        _result.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                        _result.completed = _cursor.getInt(_cursorIndexOfCompleted);
                        _result.dirty = _cursor.getInt(_cursorIndexOfDirty);
                        _result.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                        _result.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                        _result.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Counts rows that are not soft-deleted and whose updated flag is 1; fav_dirty plays no part.
     * count returns 0, not NULL, when no row matches, so a value is emitted even when there are
     * none.
     */
    @Override
    public LiveData<Integer> observeDirty() {
        final String _sql = "SELECT count(updated) FROM tbl_favorites WHERE fav_deleted=0 AND updated=1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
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

    /**
     * Filters on the host column with the given value and returns every not-deleted row from that
     * host, unordered. A null host binds NULL, which matches nothing, so the list stays empty.
     */
    @Override
    public LiveData<List<Favorite>> observeByCat(String host) {
        final String _sql = "SELECT * FROM tbl_favorites WHERE host=? AND fav_deleted=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (host == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, host);
        }
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<List<Favorite>>() {
            @Override
            public List<Favorite> call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                    int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias");
                    int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername");
                    int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl");
                    int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author");
                    int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
                    int _cursorIndexOfCatId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
                    int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "added_time");
                    int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
                    int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
                    int _cursorIndexOfClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount");
                    int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
                    int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty");
                    int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted");
                    int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent");
                    int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId");
                    // Rows are mapped by name lookups because the SQL uses SELECT *; each emission
                    // is a new list.
                    List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Favorite _item;
                        _item = new Favorite();
                        _item.id = _cursor.getInt(_cursorIndexOfId);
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
                        if (_cursor.isNull(_cursorIndexOfAlias)) {
                            _item.alias = null;
                        } else {
                            _item.alias = _cursor.getString(_cursorIndexOfAlias);
                        }
                        if (_cursor.isNull(_cursorIndexOfUrl)) {
                            _item.url = null;
                        } else {
                            _item.url = _cursor.getString(_cursorIndexOfUrl);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                            _item.lastChapterName = null;
                        } else {
                            _item.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                        }
                        if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                            _item.lastChapterUrl = null;
                        } else {
                            _item.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
                        }
                        if (_cursor.isNull(_cursorIndexOfAuthor)) {
                            _item.author = null;
                        } else {
                            _item.author = _cursor.getString(_cursorIndexOfAuthor);
                        }
                        if (_cursor.isNull(_cursorIndexOfTag)) {
                            _item.tag = null;
                        } else {
                            _item.tag = _cursor.getString(_cursorIndexOfTag);
                        }
                        if (_cursor.isNull(_cursorIndexOfCatId)) {
                            _item.catId = null;
                        } else {
                            _item.catId = _cursor.getString(_cursorIndexOfCatId);
                        }
                        _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                        _item.updated = _cursor.getInt(_cursorIndexOfUpdated);
                        _item.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                        _item.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                        _item.completed = _cursor.getInt(_cursorIndexOfCompleted);
                        _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
                        _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                        _item.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                        _item.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Hands the raw cursor straight back, so the caller owns it and must close it. Unlike the
     * other reads, it skips assertNotSuspendingTransaction and maps nothing.
     */
    @Override
    public Cursor queryCursor(SupportSQLiteQuery query) {
        return database.query(query);
    }

    /**
     * Reads the first column of the first row as an int, and returns 0 when the query yields no
     * row. Any query is accepted; countNewFavoritesInGeneral passes a count query, so the result
     * is that count.
     */
    @Override
    public int countQuery(SupportSQLiteQuery query) {
        this.database.assertNotSuspendingTransaction();
        // The cursor is closed in finally; the caller's query object is left as it is.
        Cursor _cursor = DBUtil.query(this.database, query, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    /**
     * Maps a caller-supplied query to FavNote objects and re-runs it when the tracker reports a
     * change to the table named FavNote. The query is used as given on every run and is never
     * released here.
     */
    @Override
    LiveData<List<FavNote>> favnoteAll(SupportSQLiteQuery query) {
        return this.database.getInvalidationTracker().createLiveData(new String[] {"FavNote"}, false, new Callable<List<FavNote>>() {
            @Override
            public List<FavNote> call() throws Exception {
                Cursor _cursor = DBUtil.query(FavoriteDao_Impl.this.database, query, false, null);
                try {
                    // getColumnIndex returns -1 for a column the query did not select, so the
                    // query may return any subset of columns. Fields without a column keep the
                    // defaults of a new FavNote.
                    int _cursorIndexOfNoteId = CursorUtil.getColumnIndex(_cursor, "noteId");
                    int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
                    int _cursorIndexOfHost = CursorUtil.getColumnIndex(_cursor, "host");
                    int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
                    int _cursorIndexOfAlias = CursorUtil.getColumnIndex(_cursor, "fav_alias");
                    int _cursorIndexOfUrl = CursorUtil.getColumnIndex(_cursor, "url");
                    int _cursorIndexOfLastChapterName = CursorUtil.getColumnIndex(_cursor, "lastchaptername");
                    int _cursorIndexOfLastChapterUrl = CursorUtil.getColumnIndex(_cursor, "lastchapterurl");
                    int _cursorIndexOfAuthor = CursorUtil.getColumnIndex(_cursor, "fav_author");
                    int _cursorIndexOfTag = CursorUtil.getColumnIndex(_cursor, "tag");
                    int _cursorIndexOfCatId = CursorUtil.getColumnIndex(_cursor, "cat_id");
                    int _cursorIndexOfAddedTime = CursorUtil.getColumnIndex(_cursor, "added_time");
                    int _cursorIndexOfUpdated = CursorUtil.getColumnIndex(_cursor, "updated");
                    int _cursorIndexOfSubscribed = CursorUtil.getColumnIndex(_cursor, "subscribed");
                    int _cursorIndexOfClickCount = CursorUtil.getColumnIndex(_cursor, "clickcount");
                    int _cursorIndexOfCompleted = CursorUtil.getColumnIndex(_cursor, "completed");
                    int _cursorIndexOfDirty = CursorUtil.getColumnIndex(_cursor, "fav_dirty");
                    int _cursorIndexOfDeleted = CursorUtil.getColumnIndex(_cursor, "fav_deleted");
                    int _cursorIndexOfRecentTimestamp = CursorUtil.getColumnIndex(_cursor, "fav_recent");
                    int _cursorIndexOfCheckTimestamp = CursorUtil.getColumnIndex(_cursor, "fav_check");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
                    int _cursorIndexOfCloudId = CursorUtil.getColumnIndex(_cursor, "cloudId");
                    List<FavNote> _result = new ArrayList<FavNote>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final FavNote _item;
                        _item = new FavNote();
                        // Each field is read only when its column index is not -1. Reading index
                        // -1 would fail, so the guards let partial projections through.
                        if (_cursorIndexOfNoteId != -1) {
                            _item.noteId = _cursor.getLong(_cursorIndexOfNoteId);
                        }
                        if (_cursorIndexOfId != -1) {
                            _item.id = _cursor.getInt(_cursorIndexOfId);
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
                        if (_cursorIndexOfAlias != -1) {
                            if (_cursor.isNull(_cursorIndexOfAlias)) {
                                _item.alias = null;
                            } else {
                                _item.alias = _cursor.getString(_cursorIndexOfAlias);
                            }
                        }
                        if (_cursorIndexOfUrl != -1) {
                            if (_cursor.isNull(_cursorIndexOfUrl)) {
                                _item.url = null;
                            } else {
                                _item.url = _cursor.getString(_cursorIndexOfUrl);
                            }
                        }
                        if (_cursorIndexOfLastChapterName != -1) {
                            if (_cursor.isNull(_cursorIndexOfLastChapterName)) {
                                _item.lastChapterName = null;
                            } else {
                                _item.lastChapterName = _cursor.getString(_cursorIndexOfLastChapterName);
                            }
                        }
                        if (_cursorIndexOfLastChapterUrl != -1) {
                            if (_cursor.isNull(_cursorIndexOfLastChapterUrl)) {
                                _item.lastChapterUrl = null;
                            } else {
                                _item.lastChapterUrl = _cursor.getString(_cursorIndexOfLastChapterUrl);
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
                        if (_cursorIndexOfCatId != -1) {
                            if (_cursor.isNull(_cursorIndexOfCatId)) {
                                _item.catId = null;
                            } else {
                                _item.catId = _cursor.getString(_cursorIndexOfCatId);
                            }
                        }
                        if (_cursorIndexOfAddedTime != -1) {
                            _item.addedTime = _cursor.getLong(_cursorIndexOfAddedTime);
                        }
                        if (_cursorIndexOfUpdated != -1) {
                            _item.updated = _cursor.getInt(_cursorIndexOfUpdated);
                        }
                        if (_cursorIndexOfSubscribed != -1) {
                            _item.subscribed = _cursor.getInt(_cursorIndexOfSubscribed);
                        }
                        if (_cursorIndexOfClickCount != -1) {
                            _item.clickCount = _cursor.getInt(_cursorIndexOfClickCount);
                        }
                        if (_cursorIndexOfCompleted != -1) {
                            _item.completed = _cursor.getInt(_cursorIndexOfCompleted);
                        }
                        if (_cursorIndexOfDirty != -1) {
                            _item.dirty = _cursor.getInt(_cursorIndexOfDirty);
                        }
                        if (_cursorIndexOfDeleted != -1) {
                            _item.deleted = _cursor.getInt(_cursorIndexOfDeleted);
                        }
                        if (_cursorIndexOfRecentTimestamp != -1) {
                            _item.recentTimestamp = _cursor.getLong(_cursorIndexOfRecentTimestamp);
                        }
                        if (_cursorIndexOfCheckTimestamp != -1) {
                            _item.checkTimestamp = _cursor.getLong(_cursorIndexOfCheckTimestamp);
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

    /**
     * Emits not-deleted rows sorted by name, ignoring ASCII case, through __observeFavorites,
     * which re-runs the SQL on each table change.
     */
    @Override
    public LiveData observeFavorites() {
        return __observeFavorites("SELECT * FROM tbl_favorites WHERE fav_deleted=0 ORDER BY name COLLATE NOCASE ASC");
    }

    /**
     * Emits not-deleted rows with the latest fav_recent first. updateFavoriteFlags is the write
     * here that sets fav_recent, so a row moves to the top after it runs.
     */
    @Override
    public LiveData observeFavoriteList() {
        return __observeFavorites("SELECT * FROM tbl_favorites WHERE fav_deleted=0 ORDER BY fav_recent DESC");
    }

    /**
     * Goes through countQuery, so an empty cursor would give 0. The category test is the same one
     * getCheckUpdateFavorites uses.
     */
    @Override
    public int countNewFavoritesInGeneral() {
        // New = updated=1; in general = in no live category.
        return countQuery(new androidx.sqlite.db.SimpleSQLiteQuery("SELECT count(*) FROM tbl_favorites WHERE fav_deleted=0 AND updated=1 AND (cat_id IS NULL OR cat_id NOT IN (SELECT cat_id FROM tbl_fav_cats WHERE favcat_deleted=0))"));
    }

    /**
     * Lists not-deleted rows whose updated flag is 1, unordered. updateDirtyById sets that flag
     * and updateFavoriteFlags clears it.
     */
    @Override
    public List<Favorite> getUpdatedFavorites() {
        return __queryFavorites("SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND updated=1");
    }

    /**
     * Soft-deletes every row, stamped with the current time in milliseconds. The rows stay until
     * deleteDeletedFavorites or deleteDeletedBefore purges them.
     */
    @Override
    public void clearFavorites() {
        softDeleteAll(System.currentTimeMillis());
    }

    /**
     * Returns the first not-deleted row with an equal name, or null. A null name binds NULL, which
     * never matches, so it returns null too.
     */
    @Override
    public Favorite getFavoriteByName(String name) {
        List<Favorite> _list = __queryFavorites("SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND name=? LIMIT 1", name);
        return _list.isEmpty() ? null : _list.get(0);
    }

    /**
     * Same lookup as getFavoriteByName, on fav_alias. A null alias returns null.
     */
    @Override
    public Favorite getFavoriteByAlias(String alias) {
        List<Favorite> _list = __queryFavorites("SELECT * FROM tbl_favorites WHERE fav_deleted=0 AND fav_alias=? LIMIT 1", alias);
        return _list.isEmpty() ? null : _list.get(0);
    }

    /**
     * Purges soft-deleted rows whose timestamp is strictly below survivalDate. With 1000, a row
     * stamped 999 is removed and one stamped 1000 stays. Not-deleted rows are never removed,
     * whatever their age.
     */
    @Override
    void deleteDeletedBefore(long survivalDate) {
        // survivalDate is boxed to a Long in the varargs array and bound with bindLong.
        __execute("DELETE FROM tbl_favorites WHERE fav_deleted=1 AND timestamp<?", survivalDate);
    }

    /**
     * Hard-deletes every row with that host, live or soft-deleted, leaving nothing for the
     * dirty-row queries to report. A null host matches nothing.
     */
    @Override
    public void deleteByHost(String host) {
        __execute("DELETE FROM tbl_favorites WHERE host=?", host);
    }

    /**
     * Only clears fav_dirty on every row; no row is deleted and no other column changes.
     */
    @Override
    public void resetFavorites() {
        clearDirty();
    }

    /**
     * Runs one write with its values bound, in its own transaction.
     */
    private void __execute(String _sql, Object... args) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        // SimpleSQLiteQuery.bind binds args in order from index 1 and picks the bind method from
        // each value's type. A null value binds NULL.
        androidx.sqlite.db.SimpleSQLiteQuery.bind(_stmt, args);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Wraps __queryFavorites as LiveData on tbl_favorites. Each run builds a new query from the
     * SQL text, so there is no pooled statement to release.
     */
    private LiveData<List<Favorite>> __observeFavorites(final String _sql) {
        return this.database.getInvalidationTracker().createLiveData(new String[] {"tbl_favorites"}, false, new Callable<List<Favorite>>() {
            @Override
            public List<Favorite> call() throws Exception {
                // The SQL carries no ? marks here, so no arguments are passed.
                return __queryFavorites(_sql);
            }
        });
    }

    /**
     * Maps every row of the SQL to a Favorite by column name. Unlike the other mappers, it does
     * not test for NULL first; the cursor reads a NULL text column as null and a NULL number as 0.
     * It also skips assertNotSuspendingTransaction.
     */
    private List<Favorite> __queryFavorites(String _sql, Object... args) {
        // The false argument means the cursor is not copied, and the null is an absent
        // cancellation signal. args fill the ? marks from index 1.
        Cursor _cursor = DBUtil.query(this.database, new androidx.sqlite.db.SimpleSQLiteQuery(_sql, args), false, null);
        try {
            List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favorite _item = new Favorite();
                // Each column index is looked up again on every row. A column missing from the
                // result throws IllegalArgumentException on the first row.
                _item.id = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "_id"));
                _item.host = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "host"));
                _item.name = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name"));
                _item.alias = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_alias"));
                _item.url = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url"));
                _item.lastChapterName = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lastchaptername"));
                _item.lastChapterUrl = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lastchapterurl"));
                _item.author = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_author"));
                _item.tag = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "tag"));
                _item.catId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id"));
                _item.addedTime = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "added_time"));
                _item.updated = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "updated"));
                _item.subscribed = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed"));
                _item.clickCount = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "clickcount"));
                _item.completed = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "completed"));
                _item.dirty = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_dirty"));
                _item.deleted = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_deleted"));
                _item.recentTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_recent"));
                _item.checkTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "fav_check"));
                _item.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
                _item.cloudId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "cloudId"));
                _result.add(_item);
            }
            // An empty result gives an empty list, which getFavoriteByName and getFavoriteByAlias
            // turn into null.
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
