/*
 * Owns the app's single SQLite database. One process-wide helper instance builds the newest schema
 * on a fresh install and migrates older files one step at a time. onCreate calls the newest
 * create* builder for each table inside one transaction. onUpgrade runs a chain of version gates
 * in ascending order, and each gate calls the builder that matches that version's layout, so many
 * builders exist only for migrations. Most steps copy a table into a _bak twin, drop it, recreate
 * it and copy named columns back. queryOldReadLogs serves the version-5 step, and replaceDlnovels
 * swaps the whole download list in one transaction.
 */
package tw.mivetra.easyreader.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.dao.LocalReadLog;
import tw.mivetra.easyreader.dao.LocalReadLogOld;

// shared database object
public class MyDatabase extends SQLiteOpenHelper {
	/**
	 * The file name handed to SQLiteOpenHelper; every instance made through getInstance opens this
	 * one file.
	 */
	private static final String DATABASE_NAME = "easyreader.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: a missing file goes to
	 * onCreate, and a lower number goes to onUpgrade as oldVersion. Raising it needs a matching
	 * gate at the end of onUpgrade and matching changes to the builders onCreate calls, or fresh
	 * and upgraded installs end up with different schemas.
	 */
	private static final int DATABASE_VERSION = 15;
	
	/**
	 * volatile lets the unlocked first check in getInstance see a fully constructed helper, never
	 * a half-built one published by another thread.
	 */
	private static volatile MyDatabase instance = null;
	/**
	 * Private monitor used only by getInstance, so outside code cannot hold it and stall instance
	 * creation.
	 */
	private static final Object lock = new Object();
	/**
	 * Private so getInstance is the only way in; the null factory means queries return the
	 * platform's default cursors.
	 */
	private MyDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Double-checked locking: only the first call or calls that race on it take the lock, and
	 * later calls return the cached helper. The ctx argument matters only for the call that
	 * creates the helper; later calls ignore it.
	 */
	public static MyDatabase getInstance(Context ctx) {
		// Fast path that skips locking once the helper exists.
		if (instance == null) {
			synchronized(lock) {
				// Checked again under the lock because another thread may have created the helper
				// while this one waited.
				if (instance == null) {
					// Keeps the application context rather than the caller's, so a short-lived
					// Activity or Service passed in is not held for the life of the process.
					instance = new MyDatabase(ctx.getApplicationContext());
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds the recently opened list. The UNIQUE url allows one row per address, and cached and
	 * timestamp start at 0. onCreate uses it, and so does the version-4 step, which adds the
	 * cached column by rebuilding the table.
	 */
	private void createRecentsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_recents");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" cached INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		// An index name can exist only once per database, so this succeeds during an upgrade only
		// because dropping the old tbl_recents first removed its index of the same name.
		db.execSQL("CREATE INDEX tbl_recents_idx1 ON tbl_recents(url)");
	}
	
	/**
	 * Version-6 layout of the favorite categories, used only by the version-6 step. cat_id is
	 * UNIQUE, so inserting a category id twice fails. The two indexes disappear when the version-7
	 * step drops this table.
	 */
	private void createFavCatsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_fav_cats");
		sb.append(" (cat_id TEXT NOT NULL UNIQUE,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" cloudId TEXT,");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_fav_cats_idx1 ON tbl_fav_cats(cat_id)");
		db.execSQL("CREATE INDEX tbl_fav_cats_idx2 ON tbl_fav_cats(cloudId)");
	}

	/**
	 * Newest category layout, used by onCreate and the version-7 step. It adds favcat_dirty and
	 * favcat_deleted flags, both defaulting to 0, and creates no index, so databases built or
	 * upgraded through it have none on tbl_fav_cats.
	 */
	private void createFavCatsTableWithDirty(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_fav_cats");
		sb.append(" (cat_id TEXT NOT NULL UNIQUE,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" cloudId TEXT,");
		sb.append(" favcat_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" favcat_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Newest favorites layout, used by onCreate and the version-14 step. fav_alias sits between
	 * name and url. Column order matters because a later migration would back this table up with
	 * SELECT *, which copies by position, so a backup schema must list these columns in exactly
	 * this order.
	 */
	private void createFavoritesTableWithAlias(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" fav_alias TEXT,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" fav_author TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_recent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_check INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Favorites layout for version 10, adding fav_recent (default 0) after fav_deleted. The
	 * version-12 step's backup table declares the same columns in the same order, so its SELECT *
	 * copy lines up column for column.
	 */
	private void createFavoritesTableWithRecent(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" fav_author TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_recent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Favorites layout for version 9, adding the nullable fav_author between lastchapterurl and
	 * tag. The version-10 backup repeats this column order for its positional copy.
	 */
	private void createFavoritesTableWithAuthor(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" fav_author TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Favorites layout for version 7, adding fav_dirty and fav_deleted, both defaulting to 0. It
	 * has no fav_author column; the version-9 step adds that one.
	 */
	private void createFavoritesTableWithFavDirty(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Favorites layout for version 12. It equals the newest layout without fav_alias and appends
	 * fav_check (default 0) after fav_recent.
	 */
	private void createFavoritesTableWithCheck(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" fav_author TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_recent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" fav_check INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Favorites layout for version 6, the only builder in this chain that also indexes
	 * tbl_favorites, on host, url, subscribed and cloudId. Those indexes go away the next time the
	 * table is dropped and rebuilt.
	 */
	private void createFavoritesTableWithIndexes(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_favorites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" url TEXT NOT NULL UNIQUE,");
		sb.append(" lastchaptername TEXT,");
		sb.append(" lastchapterurl TEXT,");
		sb.append(" tag TEXT,");
		sb.append(" cat_id TEXT,");
		sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
		sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
		sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
		sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
		sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
		sb.append(" cloudId TEXT,");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_favorites_idx1 ON tbl_favorites(host)");
		db.execSQL("CREATE INDEX tbl_favorites_idx2 ON tbl_favorites(url)");
		db.execSQL("CREATE INDEX tbl_favorites_idx3 ON tbl_favorites(subscribed)");
		db.execSQL("CREATE INDEX tbl_favorites_idx4 ON tbl_favorites(cloudId)");
	}

	/**
	 * Reading positions for online chapters, one row per chapterurl because of the UNIQUE
	 * constraint; url groups the chapters of one book. onCreate and the version-7 step use it, and
	 * the version-7 step adds the two flag columns.
	 */
	private void createReadlogsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("tbl_readlogs");
		sb.append(" (url TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
		sb.append(" cloudId TEXT,");
		// note that, readlog_deleted is correct, but readlog_delete is wrong!
		// note that, readlog_dirty = 0 means not dirty.
		// readlog_dirty = 1 means dirty!
		sb.append(" readlog_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" readlog_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		// Index names such as tbl_readlogs_idx1 can be reused here only because DROP TABLE removed
		// the older table's indexes earlier in the same step.
		db.execSQL("CREATE INDEX tbl_readlogs_idx1 ON tbl_readlogs(url)");
		db.execSQL("CREATE INDEX tbl_readlogs_idx2 ON tbl_readlogs(chapterurl)");
		db.execSQL("CREATE INDEX tbl_readlogs_idx3 ON tbl_readlogs(cloudId)");
	}
	
	/**
	 * Site list keyed by a UNIQUE host, so a second row for the same host is rejected. The
	 * site_dirty and site_deleted flags default to 0. No index is created beyond the one SQLite
	 * builds for the UNIQUE constraint.
	 */
	private void createSitesTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_sites");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" file TEXT NOT NULL,");
		sb.append(" host TEXT NOT NULL UNIQUE,");
		sb.append(" url TEXT NOT NULL,");
		sb.append(" cloudId TEXT,");
		sb.append(" site_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" site_deleted INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Declares the same columns, constraints and order as tbl_sites, so rows can be copied between
	 * the two tables with SELECT * in either direction. onCreate and the version-12 step create
	 * it.
	 */
	private void createSitesTmpTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_sites_tmp");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" name TEXT NOT NULL,");
		sb.append(" file TEXT NOT NULL,");
		sb.append(" host TEXT NOT NULL UNIQUE,");
		sb.append(" url TEXT NOT NULL,");
		sb.append(" cloudId TEXT,");
		sb.append(" site_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" site_deleted INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
	}

	/**
	 * Bookmark layout for version 7, adding bookmark_dirty and bookmark_deleted to the legacy
	 * layout. markId is UNIQUE, so each bookmark id appears once.
	 */
	private void createBookmarksTableWithDirty(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_bookmarks");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" markId INTEGER NOT NULL UNIQUE,");
		sb.append(" desc TEXT,");
		sb.append(" url TEXT NOT NULL,");
		sb.append(" chaptername TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL,");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
		sb.append(" percent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" cloudId TEXT,");
		sb.append(" bookmark_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" bookmark_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_bookmarks_idx1 ON tbl_bookmarks(markId)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx2 ON tbl_bookmarks(url)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx3 ON tbl_bookmarks(cloudId)");
	}

	/**
	 * First bookmark layout, created empty by the version-3 step. Its three indexes are dropped
	 * along with the table at version 7.
	 */
	private void createBookmarksTableLegacy(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_bookmarks");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" markId INTEGER NOT NULL UNIQUE,");
		sb.append(" desc TEXT,");
		sb.append(" url TEXT NOT NULL,");
		sb.append(" chaptername TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL,");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
		sb.append(" percent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" cloudId TEXT,");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_bookmarks_idx1 ON tbl_bookmarks(markId)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx2 ON tbl_bookmarks(url)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx3 ON tbl_bookmarks(cloudId)");
	}

	/**
	 * Newest bookmark layout, used by onCreate and the version-11 step. bookmark_chapteridx
	 * defaults to -1 and bookmark_addtime to 0, so rows migrated without these values carry those
	 * defaults, and bookmark_host and bookmark_name stay null. The index names reuse older ones on
	 * different columns, which works because the old table and its indexes were dropped first.
	 */
	private void createBookmarksTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_bookmarks");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" markId INTEGER NOT NULL UNIQUE,");
		sb.append(" desc TEXT,");
		sb.append(" bookmark_host TEXT,");
		sb.append(" bookmark_name TEXT,");
		sb.append(" url TEXT NOT NULL,");
		sb.append(" bookmark_chapteridx INTEGER NOT NULL DEFAULT '-1',");
		sb.append(" chaptername TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL,");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
		sb.append(" percent INTEGER NOT NULL DEFAULT '0',");
		sb.append(" bookmark_addtime INTEGER NOT NULL DEFAULT '0',");
		sb.append(" cloudId TEXT,");
		sb.append(" bookmark_dirty INTEGER NOT NULL DEFAULT '0',");
		sb.append(" bookmark_deleted INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_bookmarks_idx1 ON tbl_bookmarks(cloudId)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx2 ON tbl_bookmarks(markId)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx3 ON tbl_bookmarks(url)");
		db.execSQL("CREATE INDEX tbl_bookmarks_idx4 ON tbl_bookmarks(chapterurl)");
	}
	
	/**
	 * Download queue with one row per chapterurl; status defaults to 0. Only onCreate creates it.
	 */
	private void createDlqueuesTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_dlqueues");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" host TEXT NOT NULL,");
		sb.append(" novelname TEXT NOT NULL,");
		sb.append(" novelurl TEXT NOT NULL,");
		sb.append(" chaptername TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
		sb.append(" status INTEGER NOT NULL DEFAULT '0',");
		sb.append(" memo TEXT);");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Downloaded-novel layout for version 8, without a timestamp column. The version-12 step drops
	 * it outright rather than migrating it.
	 */
	private void createDlnovelsTableLegacy(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_dlnovels");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" dlnovel_path TEXT NOT NULL UNIQUE,");
		sb.append(" dlnovel_host TEXT NOT NULL,");
		sb.append(" dlnovel_name TEXT NOT NULL,");
		sb.append(" dlnovel_url TEXT NOT NULL,");
		sb.append(" dlnovel_aid TEXT,");
		sb.append(" dlnovel_dl_count INTEGER NOT NULL DEFAULT '0',");
		sb.append(" dlnovel_tmp_count INTEGER NOT NULL DEFAULT '0' );");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_dlnovels_idx1 ON tbl_dlnovels(dlnovel_path)");
	}

	/**
	 * Newest downloaded-novel layout, used by onCreate and the version-12 step. dlnovel_path is
	 * UNIQUE, and replaceDlnovels relies on that key when it resolves conflicts.
	 */
	private void createDlnovelsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_dlnovels");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" dlnovel_path TEXT NOT NULL UNIQUE,");
		sb.append(" dlnovel_host TEXT NOT NULL,");
		sb.append(" dlnovel_name TEXT NOT NULL,");
		sb.append(" dlnovel_url TEXT NOT NULL,");
		sb.append(" dlnovel_aid TEXT,");
		sb.append(" dlnovel_dl_count INTEGER NOT NULL DEFAULT '0',");
		sb.append(" dlnovel_tmp_count INTEGER NOT NULL DEFAULT '0',");
		sb.append(" dlnovel_timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_dlnovels_idx1 ON tbl_dlnovels(dlnovel_path)");
	}

	/**
	 * Version-13 layout of local novels. The UNIQUE pair lets the same path appear under different
	 * folders but not twice under one: (folder A, path P) and (folder B, path P) both fit, and a
	 * second (A, P) is rejected.
	 */
	private void createLocalnovelsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_localnovels");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" localnovel_folder TEXT NOT NULL,");
		sb.append(" localnovel_path TEXT NOT NULL,");
		sb.append(" localnovel_name TEXT NOT NULL,");
		sb.append(" localnovel_dir INTEGER NOT NULL DEFAULT '0',");
		sb.append(" UNIQUE (localnovel_folder, localnovel_path));");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_localnovels_idx1 ON tbl_localnovels(localnovel_path)");
	}


	/**
	 * Version-9 layout of local novels. Here the folder may be null and the path alone is UNIQUE,
	 * unlike the later layouts that key on folder plus path.
	 */
	private void createLocalnovelsTableNoUnique(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_localnovels");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" localnovel_folder TEXT,");
		sb.append(" localnovel_path TEXT NOT NULL UNIQUE,");
		sb.append(" localnovel_name TEXT NOT NULL,");
		sb.append(" localnovel_dir INTEGER NOT NULL DEFAULT '0' );");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_localnovels_idx1 ON tbl_localnovels(localnovel_path)");
	}

	/**
	 * Newest local-novel layout, used by onCreate and the version-15 step. It keeps the
	 * folder-plus-path key from version 13 and adds localnovel_timestamp, which defaults to 0.
	 */
	private void createLocalnovelsTableWithTimestamp(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_localnovels");
		sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append(" localnovel_folder TEXT NOT NULL,");
		sb.append(" localnovel_path TEXT NOT NULL,");
		sb.append(" localnovel_name TEXT NOT NULL,");
		sb.append(" localnovel_dir INTEGER NOT NULL DEFAULT '0',");
		sb.append(" localnovel_timestamp INTEGER NOT NULL DEFAULT '0',");
		sb.append(" UNIQUE (localnovel_folder, localnovel_path));");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_localnovels_idx1 ON tbl_localnovels(localnovel_path)");
	}

	/**
	 * Version-2 layout of local reading positions, still keyed by a UNIQUE chapterurl. paged_idx
	 * defaults to -1, which the version-5 step reads as 'no page suffix'.
	 */
	private void createLocalReadlogsTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_local_readlogs");
		sb.append(" (url TEXT NOT NULL,");
		sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
		sb.append(" paged_idx INTEGER NOT NULL DEFAULT '-1',");
		sb.append(" last_paged_name TEXT,");
		sb.append(" last_paged_idx INTEGER NOT NULL DEFAULT '0',");
		sb.append(" progress INTEGER NOT NULL DEFAULT '0',");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx1 ON tbl_local_readlogs(url)");
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx2 ON tbl_local_readlogs(chapterurl)");
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx3 ON tbl_local_readlogs(paged_idx)");
	}

	/**
	 * Newest local reading-position layout, keyed by a UNIQUE chapterfile path instead of a url.
	 * onCreate uses it, and the version-5 step fills it from the url-keyed rows.
	 */
	private void createLocalReadlogsTableWithFiles(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE tbl_local_readlogs");
		sb.append(" (folder TEXT,");
		sb.append(" file TEXT NOT NULL,");
		sb.append(" chapterfile TEXT NOT NULL UNIQUE,");
		sb.append(" paged_idx INTEGER NOT NULL DEFAULT '-1',");
		sb.append(" last_paged_name TEXT,");
		sb.append(" last_paged_idx INTEGER NOT NULL DEFAULT '0',");
		sb.append(" progress INTEGER NOT NULL DEFAULT '0',");
		sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
		sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
		sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
		db.execSQL(sb.toString());
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx1 ON tbl_local_readlogs(folder)");
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx2 ON tbl_local_readlogs(file)");
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx3 ON tbl_local_readlogs(chapterfile)");
		db.execSQL("CREATE INDEX tbl_local_readlogs_idx4 ON tbl_local_readlogs(paged_idx)");
	}

	/**
	 * Runs only when the file has no schema yet. It builds every table directly in its newest
	 * layout, so a fresh install never runs the migration chain.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// All builders share one transaction, so a failure in any CREATE leaves no partly
			// built schema behind. The tables have no foreign keys between them, so the call order
			// below carries no dependency.
			db.beginTransaction();
			createRecentsTable(db);
			createFavCatsTableWithDirty(db);
			createFavoritesTableWithAlias(db);
			createReadlogsTable(db);
			createLocalReadlogsTableWithFiles(db);
			createSitesTable(db);
			createSitesTmpTable(db);
			createBookmarksTable(db);
			createDlqueuesTable(db);
			createDlnovelsTable(db);
			createLocalnovelsTableWithTimestamp(db);
			// Without this mark, the endTransaction in the finally block rolls back every table
			// created above.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each gate is a separate if, not an else-if. A file at version v therefore runs every step
	 * from v+1 up to 15 in order: a version-1 file passes through all fourteen, and a version-14
	 * file runs only the last. newVersion is not read. SQLiteOpenHelper already wraps this call in
	 * its own transaction, so an exception in any step also rolls back the version change and the
	 * next open retries from the old version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 2 adds the paging columns paged_idx, last_paged_name and last_paged_idx to the
		// local reading positions.
		if (oldVersion<2) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				// This backup must declare exactly the columns of the version-1 table, in the same
				// order, because the copy below uses SELECT *, which matches columns by position.
				sb.append("CREATE TABLE tbl_local_readlogs_bak");
				sb.append(" (url TEXT NOT NULL,");
				sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
				sb.append(" progress INTEGER NOT NULL DEFAULT '0',");
				sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_local_readlogs_bak SELECT * FROM tbl_local_readlogs;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				// The original must be dropped before it is recreated: the new table and its
				// indexes reuse the same names, and SQLite rejects duplicates.
				sb.append("DROP TABLE tbl_local_readlogs;");
				db.execSQL(sb.toString());
				
				createLocalReadlogsTable(db);
				
				sb.setLength(0);
				// Only the six old columns are named, and SELECT * on the backup yields those six
				// in the same order. The new paging columns take their defaults: paged_idx -1 and
				// last_paged_idx 0, with last_paged_name null.
				sb.append("INSERT INTO ").append("tbl_local_readlogs").append(" ");
				sb.append("(url, chapterurl, progress, scrolly, contentheight, timestamp)");
				sb.append(" SELECT * FROM ").append("tbl_local_readlogs").append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_local_readlogs").append("_bak;");
				db.execSQL(sb.toString());
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 3 only adds an empty bookmark table. It has no explicit transaction here and
		// relies on the one SQLiteOpenHelper holds around onUpgrade.
		if (oldVersion<3) {
			createBookmarksTableLegacy(db);
		}
		
		// Version 4 adds the cached column to tbl_recents by rebuilding the table.
		if (oldVersion<4) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				// Mirrors the version-3 tbl_recents column for column, so the SELECT * copy lines
				// up.
				sb.append("CREATE TABLE tbl_recents_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_recents_bak SELECT * FROM tbl_recents;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_recents;");
				db.execSQL(sb.toString());
				
				createRecentsTable(db);
				
				// _id is not in the column list, so copied rows receive new _id values instead of
				// keeping their old ones, and cached starts at 0 on every row.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_recents").append(" ");
				sb.append("(name, url, host, timestamp)");
				sb.append(" SELECT name, url, host, timestamp FROM ").append("tbl_recents").append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_recents").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 5 re-keys local reading positions from the stored url to an on-disk file path.
		// Rows whose file cannot be found on the device are dropped with the backup.
		if (oldVersion<5) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				// The column order here is what queryOldReadLogs reads by position, 0 through 8.
				// Changing it would shift every field that method fills.
				sb.append("CREATE TABLE tbl_local_readlogs_bak");
				sb.append(" (url TEXT NOT NULL,");
				sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
				sb.append(" paged_idx INTEGER NOT NULL DEFAULT '-1',");
				sb.append(" last_paged_name TEXT,");
				sb.append(" last_paged_idx INTEGER NOT NULL DEFAULT '0',");
				sb.append(" progress INTEGER NOT NULL DEFAULT '0',");
				sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_local_readlogs_bak SELECT * FROM tbl_local_readlogs;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_local_readlogs;");
				db.execSQL(sb.toString());
				
				// The new table must exist before the insert below, and the backup must stay until
				// the converted rows are written, because queryOldReadLogs reads from it.
				createLocalReadlogsTableWithFiles(db);
				
				List<LocalReadLogOld> oldlogs = queryOldReadLogs(db);
				// With no old rows, the step just drops the backup and leaves the new table empty.
				if (oldlogs.size()>0) {
					List<LocalReadLog> newlogs = new ArrayList<LocalReadLog>(oldlogs.size());
					for(LocalReadLogOld old : oldlogs) {
						if (old.chapterurl==null) {
							continue;
						}
						// The stored url is first tried as a file path as it stands; only when
						// nothing exists there is a trailing page suffix stripped.
						File f = new File(old.chapterurl);
						if (!f.exists()) {
							// Example: '/books/a.txt_3' does not exist, the last '_' is at index
							// 13, and the candidate becomes '/books/a.txt'. A url with no '_' at
							// all cannot be stripped and is skipped.
							int idx = old.chapterurl.lastIndexOf("_");
							if (idx<0) {
								continue;
							}
							String path = old.chapterurl.substring(0,idx);
							// A '_' at position 0, or only whitespace before it, leaves no usable
							// path, so the row is skipped.
							if (path.trim().length()==0) {
								continue;
							}
							f = new File(path);
						}
						// Also covers the stripped candidate: if neither the url nor its prefix
						// exists, the row is not carried over.
						if (!f.exists()) {
							continue;
						}
						LocalReadLog log = new LocalReadLog();
						// getParent returns null for a path with no parent part; that null is
						// written with bindNull further down.
						log.folder = f.getParent();
						log.file = f.getAbsolutePath();
						// A paged_idx of -1 means the row refers to the whole file. Otherwise the
						// page number is appended: file '/books/a.txt' with paged_idx 3 gives
						// chapterfile '/books/a.txt_3'.
						if (old.paged_idx==-1) {
							log.chapterfile = f.getAbsolutePath();
						} else {
							log.chapterfile = f.getAbsolutePath() + "_" + old.paged_idx;
						}
						log.scrolly = old.scrolly;
						log.contentheight = old.contentheight;
						log.timestamp = old.timestamp;
						log.paged_idx = old.paged_idx;
						log.last_paged_name = old.last_paged_name;
						log.last_paged_idx = old.last_paged_idx;
						log.progress = old.progress;
						newlogs.add(log);
					}
					
					if (newlogs.size()>0) {
						sb.setLength(0);
						sb.append("INSERT INTO ").append("tbl_local_readlogs").append(" ");
						sb.append("(folder,file,chapterfile,paged_idx,last_paged_name,last_paged_idx,progress,scrolly,contentheight,timestamp)");
						sb.append(" values ").append("(?,?,?,?,?,?,?,?,?,?)");
						// One compiled statement is rebound and rerun for every converted row
						// rather than parsing the INSERT again each time.
						SQLiteStatement ss = db.compileStatement(sb.toString());
						try {
						for(LocalReadLog log : newlogs) {
							// Android's bindString rejects a null argument, so nullable fields go
							// through bindNull instead.
							if (log.folder==null) {
								ss.bindNull(1);
							} else {
								ss.bindString(1, log.folder);
							}
							ss.bindString(2, log.file);
							ss.bindString(3, log.chapterfile);
							ss.bindLong(4, log.paged_idx);
							if (log.last_paged_name==null) {
								ss.bindNull(5);
							} else {
								ss.bindString(5, log.last_paged_name);
							}
							ss.bindLong(6, log.last_paged_idx);
							ss.bindLong(7, log.progress);
							ss.bindLong(8, log.scrolly);
							ss.bindLong(9, log.contentheight);
							ss.bindLong(10, log.timestamp);
							// chapterfile is UNIQUE, and two old rows can map to the same one. For
							// example, '/books/a.txt' and a missing '/books/a.txt_x' both resolve
							// to '/books/a.txt' when paged_idx is -1. The first insert wins, and
							// later duplicates are skipped without ending the step.
							try {
								ss.executeInsert();
							} catch(SQLiteConstraintException e) {
								
							}
							// Resets all ten parameters before the next row binds its own values.
							ss.clearBindings();
						}
						} finally {
							// Releases the compiled statement even when an insert throws something
							// other than a constraint error.
							ss.close();
						}
					}
				}
				
				// Dropped only after the converted rows are written; from here on, rows that were
				// not carried over are gone.
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_local_readlogs").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 6 adds category support: tbl_favorites gains cat_id and an index set, and
		// tbl_fav_cats is created.
		if (oldVersion<6) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				// Matches the version-5 favorites column for column for the positional SELECT *
				// copy.
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithIndexes(db);
				
				// _id is not listed, so favorites receive new _id values. cat_id is also left out,
				// so every migrated favorite starts with no category.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" ");
				sb.append("(host,name,url,lastchaptername,lastchapterurl,tag,added_time,updated,subscribed,clickcount,completed,cloudId,timestamp)");
				sb.append(" SELECT ");
				sb.append("host,name,url,lastchaptername,lastchapterurl,tag,added_time,updated,subscribed,clickcount,completed,cloudId,timestamp");
				sb.append(" FROM ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());
				
				// Category table introduced in this version, created empty after the favorites
				// rebuild.
				createFavCatsTable(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 7 adds dirty and deleted flags to five tables: tbl_fav_cats, tbl_favorites,
		// tbl_sites, tbl_bookmarks and tbl_readlogs. All five rebuilds share one transaction, so
		// either all of them land or none do.
		if (oldVersion<7) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_fav_cats_bak");
				sb.append(" (cat_id TEXT NOT NULL UNIQUE,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" cloudId TEXT,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_fav_cats").append("_bak SELECT * FROM ").append("tbl_fav_cats").append(";");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_fav_cats").append(";");
				db.execSQL(sb.toString());
				
				createFavCatsTableWithDirty(db);
				
				// Only the four old columns are copied; favcat_dirty and favcat_deleted start at 0
				// on every row.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_fav_cats").append(" (");
				sb.append("cat_id, name, cloudId, timestamp");
				sb.append(") SELECT ");
				sb.append("cat_id, name, cloudId, timestamp");
				sb.append(" FROM ").append("tbl_fav_cats");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_fav_cats").append("_bak;");
				db.execSQL(sb.toString());
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" cat_id TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithFavDirty(db);
				
				// _id is listed here, unlike the version-6 copy, so favorites keep their ids and
				// the new flags start at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" (");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, timestamp");
				sb.append(") SELECT ");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, timestamp");
				sb.append(" FROM ").append("tbl_favorites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_sites_bak ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" file TEXT NOT NULL,");
				sb.append(" host TEXT NOT NULL UNIQUE,");
				sb.append(" url TEXT NOT NULL,");
				sb.append(" cloudId TEXT);");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_sites_bak SELECT * FROM tbl_sites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_sites;");
				db.execSQL(sb.toString());
				
				createSitesTable(db);
				
				// _id is copied, so sites keep their ids; site_dirty and site_deleted start at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_sites").append(" (");
				sb.append("_id, name, file, host, url, cloudId");
				sb.append(") SELECT ");
				sb.append("_id, name, file, host, url, cloudId");
				sb.append(" FROM ").append("tbl_sites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_sites").append("_bak;");
				db.execSQL(sb.toString());

				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_bookmarks_bak ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" markId INTEGER NOT NULL UNIQUE,");
				sb.append(" desc TEXT,");
				sb.append(" url TEXT NOT NULL,");
				sb.append(" chaptername TEXT NOT NULL,");
				sb.append(" chapterurl TEXT NOT NULL,");
				sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
				sb.append(" percent INTEGER NOT NULL DEFAULT '0',");
				sb.append(" cloudId TEXT,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_bookmarks_bak SELECT * FROM tbl_bookmarks;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_bookmarks;");
				db.execSQL(sb.toString());
				
				createBookmarksTableWithDirty(db);
				
				// _id and markId are both copied, and the new flags start at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_bookmarks").append(" (");
				sb.append("_id, markId, desc, url, chaptername, chapterurl, scrolly, contentheight, contentlen, percent, cloudId, timestamp");
				sb.append(") SELECT ");
				sb.append("_id, markId, desc, url, chaptername, chapterurl, scrolly, contentheight, contentlen, percent, cloudId, timestamp");
				sb.append(" FROM ").append("tbl_bookmarks");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_bookmarks").append("_bak;");
				db.execSQL(sb.toString());

				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_readlogs_bak");
				sb.append(" (url TEXT NOT NULL,");
				sb.append(" chapterurl TEXT NOT NULL UNIQUE,");
				sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
				sb.append(" cloudId TEXT,");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_readlogs_bak SELECT * FROM tbl_readlogs;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_readlogs;");
				db.execSQL(sb.toString());
				
				createReadlogsTable(db);
				
				// tbl_readlogs has no _id; rows keep their UNIQUE chapterurl key, and the new
				// flags start at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_readlogs").append(" (");
				sb.append("url, chapterurl, scrolly, contentheight, contentlen, cloudId, timestamp");
				sb.append(") SELECT ");
				sb.append("url, chapterurl, scrolly, contentheight, contentlen, cloudId, timestamp");
				sb.append(" FROM ").append("tbl_readlogs");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_readlogs").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 8 adds the downloaded-novel table in its legacy layout, created empty.
		if (oldVersion<8) {
			try {
				db.beginTransaction();
				
				createDlnovelsTableLegacy(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}			
		}
		
		// Version 9 adds fav_author to tbl_favorites and creates the first tbl_localnovels.
		if (oldVersion<9) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" cat_id TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithAuthor(db);
				
				// fav_author is not in the source, so it is null on every migrated favorite; _id
				// is preserved.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" (");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, timestamp");
				sb.append(") SELECT ");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, timestamp");
				sb.append(" FROM ").append("tbl_favorites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());

				// Created empty in its version-9 layout; the version-13 step later discards it and
				// its rows.
				createLocalnovelsTableNoUnique(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}			
		}
		
		// Version 10 adds fav_recent to tbl_favorites.
		if (oldVersion<10) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" fav_author TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" cat_id TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithRecent(db);
				
				// _id and fav_author are preserved, and fav_recent starts at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" (");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, timestamp");
				sb.append(") SELECT ");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, timestamp");
				sb.append(" FROM ").append("tbl_favorites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}			
		}
		
		// Version 11 moves tbl_bookmarks to its newest layout.
		if (oldVersion<11) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_bookmarks_bak ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" markId INTEGER NOT NULL UNIQUE,");
				sb.append(" desc TEXT,");
				sb.append(" url TEXT NOT NULL,");
				sb.append(" chaptername TEXT NOT NULL,");
				sb.append(" chapterurl TEXT NOT NULL,");
				sb.append(" scrolly INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentheight INTEGER NOT NULL DEFAULT '0',");
				sb.append(" contentlen INTEGER NOT NULL DEFAULT '0',");
				sb.append(" percent INTEGER NOT NULL DEFAULT '0',");
				sb.append(" cloudId TEXT,");
				sb.append(" bookmark_dirty INTEGER NOT NULL DEFAULT '0',");
				sb.append(" bookmark_deleted INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_bookmarks_bak SELECT * FROM tbl_bookmarks;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_bookmarks;");
				db.execSQL(sb.toString());
				
				createBookmarksTable(db);
				
				// _id is not copied, so bookmarks receive new _id values while markId keeps its
				// UNIQUE value. bookmark_host and bookmark_name start null, bookmark_chapteridx -1
				// and bookmark_addtime 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_bookmarks").append(" (");
				sb.append("markId, desc, url, chaptername, chapterurl, scrolly, contentheight, contentlen, percent, cloudId, bookmark_dirty, bookmark_deleted, timestamp");
				sb.append(") SELECT ");
				sb.append("markId, desc, url, chaptername, chapterurl, scrolly, contentheight, contentlen, percent, cloudId, bookmark_dirty, bookmark_deleted, timestamp");
				sb.append(" FROM ").append("tbl_bookmarks");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_bookmarks").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 12 adds tbl_sites_tmp, adds fav_check to tbl_favorites and swaps tbl_dlnovels
		// for the timestamped layout. The first table is created before the explicit transaction,
		// covered only by the helper's own.
		if (oldVersion<12) {
			createSitesTmpTable(db);
			
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" fav_author TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" cat_id TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_recent INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithCheck(db);
				
				// _id is preserved, and fav_check starts at 0 on every favorite.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" (");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, fav_recent, timestamp");
				sb.append(") SELECT ");
				sb.append("_id, host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, fav_recent, timestamp");
				sb.append(" FROM ").append("tbl_favorites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());

				// The table is dropped without a backup, so existing download records do not
				// survive this step; the new table starts empty.
				db.execSQL("DROP TABLE tbl_dlnovels;");
				createDlnovelsTable(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 13 replaces tbl_localnovels with the folder-plus-path key. The old rows are
		// dropped without a backup, so the table starts empty.
		if (oldVersion<13) {
			try {
				db.beginTransaction();
				
				db.execSQL("DROP TABLE tbl_localnovels;");
				createLocalnovelsTable(db);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		
		// Version 14 adds fav_alias to tbl_favorites.
		if (oldVersion<14) {
			try {
				db.beginTransaction();
				
				StringBuilder sb = new StringBuilder();
				
				// backup old tbl
				sb.setLength(0);
				sb.append("CREATE TABLE tbl_favorites_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" host TEXT NOT NULL,");
				sb.append(" name TEXT NOT NULL,");
				sb.append(" url TEXT NOT NULL UNIQUE,");
				sb.append(" lastchaptername TEXT,");
				sb.append(" lastchapterurl TEXT,");
				sb.append(" fav_author TEXT,");
				sb.append(" tag TEXT,");
				sb.append(" cat_id TEXT,");
				sb.append(" added_time INTEGER NOT NULL DEFAULT '0',");
				sb.append(" updated INTEGER NOT NULL DEFAULT 0,");
				sb.append(" subscribed INTEGER NOT NULL DEFAULT 1,");
				sb.append(" clickcount INTEGER NOT NULL DEFAULT 0,");
				sb.append(" completed INTEGER NOT NULL DEFAULT 0,");
				sb.append(" cloudId TEXT,");
				sb.append(" fav_dirty INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_deleted INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_recent INTEGER NOT NULL DEFAULT '0',");
				sb.append(" fav_check INTEGER NOT NULL DEFAULT '0',");
				sb.append(" timestamp INTEGER NOT NULL DEFAULT '0');");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("INSERT INTO tbl_favorites_bak SELECT * FROM tbl_favorites;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_favorites;");
				db.execSQL(sb.toString());
				
				createFavoritesTableWithAlias(db);
				
				// _id is not listed, so favorites receive new _id values, and fav_alias is null on
				// every migrated row.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_favorites").append(" (");
				sb.append("host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, fav_recent, fav_check, timestamp");
				sb.append(") SELECT ");
				sb.append("host, name, url, lastchaptername, lastchapterurl, fav_author, tag, cat_id, added_time, updated, subscribed, clickcount, completed, cloudId, fav_dirty, fav_deleted, fav_recent, fav_check, timestamp");
				sb.append(" FROM ").append("tbl_favorites");
				sb.append("_bak;");
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_favorites").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}			
		}

		// Version 15 adds localnovel_timestamp to tbl_localnovels.
		if (oldVersion<15) {
			try {
				db.beginTransaction();

				StringBuilder sb = new StringBuilder();

				// backup old tbl
				sb.setLength(0);
				// Matches the version-13 layout column for column, including the composite UNIQUE,
				// so the SELECT * copy cannot hit a key conflict.
				sb.append("CREATE TABLE tbl_localnovels_bak");
				sb.append(" (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sb.append(" localnovel_folder TEXT NOT NULL,");
				sb.append(" localnovel_path TEXT NOT NULL,");
				sb.append(" localnovel_name TEXT NOT NULL,");
				sb.append(" localnovel_dir INTEGER NOT NULL DEFAULT '0',");
				sb.append(" UNIQUE (localnovel_folder, localnovel_path));");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("INSERT INTO tbl_localnovels_bak SELECT * FROM tbl_localnovels;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("DROP TABLE tbl_localnovels;");
				db.execSQL(sb.toString());

				createLocalnovelsTableWithTimestamp(db);

				// _id is not copied, so rows receive new _id values, and localnovel_timestamp
				// starts at 0.
				sb.setLength(0);
				sb.append("INSERT INTO ").append("tbl_localnovels").append(" (");
				sb.append("localnovel_folder, localnovel_path, localnovel_name, localnovel_dir");
				sb.append(") SELECT ");
				sb.append("localnovel_folder, localnovel_path, localnovel_name, localnovel_dir");
				sb.append(" FROM ").append("tbl_localnovels");
				sb.append("_bak;");
				db.execSQL(sb.toString());

				sb.setLength(0);
				sb.append("DROP TABLE ").append("tbl_localnovels").append("_bak;");
				db.execSQL(sb.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Reads every row of tbl_local_readlogs_bak into objects by column position. The table exists
	 * only inside the version-5 step, between its backup copy and its final DROP, so calling this
	 * at any other time fails on a missing table. It returns an empty list when the backup has no
	 * rows.
	 */
	public List<LocalReadLogOld> queryOldReadLogs(SQLiteDatabase db) {
		List<LocalReadLogOld> logs = new ArrayList<LocalReadLogOld>();
		Cursor c = db.rawQuery("SELECT * FROM " + "tbl_local_readlogs" + "_bak", null);
		// The returned count is not used.
		c.getCount();
		try {
			while(c.moveToNext()) {
				if (c.isClosed()) {
					break;
				}
				LocalReadLogOld log = new LocalReadLogOld();
				// These positions follow the version-5 backup layout: url, chapterurl, paged_idx,
				// last_paged_name, last_paged_idx, progress, scrolly, contentheight, timestamp.
				log.url = c.getString(0);
				log.chapterurl = c.getString(1);
				log.paged_idx = c.getInt(2);
				log.last_paged_name = c.getString(3);
				log.last_paged_idx = c.getInt(4);
				log.progress = c.getInt(5);
				log.scrolly = c.getInt(6);
				log.contentheight = c.getInt(7);
				// timestamp is read as a long, unlike the int-sized fields before it, so large
				// time values are not truncated.
				log.timestamp = c.getLong(8);
				logs.add(log);
			}
		} finally {
			// Closes the cursor whether the loop finished, broke early or threw.
			if (!c.isClosed()) {
				c.close();
			}
		}
		return logs;
	}

	/**
	 * Replaces the whole contents of tbl_dlnovels with the given rows as one atomic swap: readers
	 * see either the old set or the new one, never a mix. A null list throws on isEmpty after the
	 * transaction has begun, and the finally block then rolls the delete back.
	 */
	public void replaceDlnovels(ArrayList<ContentValues> cvs) {
		// The first call can trigger onCreate or onUpgrade before returning the database.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// Clearing first means rows absent from cvs are gone afterwards; the new set is not
			// merged with the old one.
			db.execSQL("DELETE FROM tbl_dlnovels");
			// An empty list leaves the table empty once the transaction commits.
			if (!cvs.isEmpty()) {
				for(ContentValues cv : cvs) {
					// dlnovel_path is UNIQUE, so when two entries share a path the later one
					// replaces the earlier. For example, two values for '/dl/x' leave only the
					// second row.
					db.insertWithOnConflict("tbl_dlnovels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			// Without this mark, the finally block rolls back both the delete and the inserts,
			// leaving the previous rows in place.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
}
