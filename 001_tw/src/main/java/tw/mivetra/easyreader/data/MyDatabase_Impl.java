/*
 * Implements MyDatabase for Room. On a new file it creates every table, index and view of schema
 * version 1 and stores the identity hash. On every open it records the connection, starts the
 * invalidation tracker and runs the registered callbacks. createInvalidationTracker lists the
 * observable tables and the base tables each view reads, so observers of a view hear about writes
 * to those tables. DAO implementations are built lazily, at most one of each per database
 * instance, and all of them run through this instance's connection.
 */
package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of MyDatabase, written by hand in the form Room generates: the schema
 * (tables, indices and views of the entities), the invalidation tracker's tables and one
 * instance per DAO.
 */
public final class MyDatabase_Impl extends MyDatabase {
    /**
     * Each DAO field is volatile and is filled at most once by its getter under a lock on this, so
     * a thread that reads it as non-null sees a fully built DAO.
     */
    private volatile BookmarkDao _bookmarkDao;

    private volatile ReadNoteDao _readNoteDao;

    private volatile SearchSiteDao _searchSiteDao;

    private volatile FavoriteDao _favoriteDao;

    private volatile FavCatDao _favCatDao;

    private volatile ReadLogDao _readLogDao;

    private volatile DLQueueDao _dlQueueDao;

    private volatile LocalReadLogDao _localReadLogDao;

    private volatile LocalNovelDao _localNovelDao;

    private volatile RecentReadingDao _recentReadingDao;

    private volatile FavSiteDao _favSiteDao;

    private volatile DLNovelDao _dlNovelDao;

    private volatile OnlineSiteDao _onlineSiteDao;

    private volatile NovelCoverDao _novelCoverDao;

    /**
     * Builds the SQLite open helper for config.name, the main or cache file name MyDatabase gave
     * the builder. The schema work in the RoomOpenHelper callback runs when the helper first opens
     * the file, not during this method.
     */
    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Delegate version 1 matches the @Database version on MyDatabase. The two hash arguments
        // are the identity and legacy hashes that RoomOpenHelper compares with the value stored in
        // room_master_table; if the stored value differs, opening the file throws.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs only for a brand-new file, and IF NOT EXISTS makes a repeat harmless. Each
                // table's names, NOT NULL flags and DEFAULT values here have to agree with its
                // entity's annotations.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_favorites` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `name` TEXT NOT NULL, `fav_alias` TEXT, `url` TEXT NOT NULL, `lastchaptername` TEXT, `lastchapterurl` TEXT, `fav_author` TEXT, `tag` TEXT, `cat_id` TEXT, `added_time` INTEGER NOT NULL DEFAULT 0, `updated` INTEGER NOT NULL DEFAULT 0, `subscribed` INTEGER NOT NULL DEFAULT 1, `clickcount` INTEGER NOT NULL DEFAULT 0, `completed` INTEGER NOT NULL DEFAULT 0, `fav_dirty` INTEGER NOT NULL DEFAULT 0, `fav_deleted` INTEGER NOT NULL DEFAULT 0, `fav_recent` INTEGER NOT NULL DEFAULT 0, `fav_check` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0, `cloudId` TEXT)");
                // With the unique url index, a second favourite with the same url either fails or
                // replaces the first, depending on the conflict strategy of the DAO insert that
                // writes it.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_favorites_url` ON `tbl_favorites` (`url`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_fav_cats` (`cat_id` TEXT NOT NULL, `name` TEXT NOT NULL, `cloudId` TEXT, `favcat_dirty` INTEGER NOT NULL DEFAULT 0, `favcat_deleted` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cat_id`))");
                // markId is unique across bookmarks, while url and chapterurl get plain indices,
                // so many bookmarks may point at one novel or chapter.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_bookmarks` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `markId` INTEGER NOT NULL, `desc` TEXT, `bookmark_host` TEXT, `bookmark_name` TEXT, `url` TEXT NOT NULL, `bookmark_chapteridx` INTEGER NOT NULL DEFAULT -1, `chaptername` TEXT NOT NULL, `chapterurl` TEXT NOT NULL, `scrolly` INTEGER NOT NULL DEFAULT 0, `contentheight` INTEGER NOT NULL DEFAULT 0, `contentlen` INTEGER NOT NULL DEFAULT 0, `percent` INTEGER NOT NULL DEFAULT 0, `bookmark_addtime` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0, `cloudId` TEXT, `bookmark_deleted` INTEGER NOT NULL DEFAULT 0, `bookmark_dirty` INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_bookmarks_markId` ON `tbl_bookmarks` (`markId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tbl_bookmarks_url` ON `tbl_bookmarks` (`url`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tbl_bookmarks_chapterurl` ON `tbl_bookmarks` (`chapterurl`)");
                // chapterurl is the key, so each chapter URL holds at most one reading position.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_readlogs` (`url` TEXT NOT NULL, `chapterurl` TEXT NOT NULL, `scrolly` INTEGER NOT NULL DEFAULT 0, `contentheight` INTEGER NOT NULL DEFAULT 0, `contentlen` INTEGER NOT NULL DEFAULT 0, `readlog_dirty` INTEGER NOT NULL DEFAULT 0, `readlog_deleted` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0, `cloudId` TEXT, PRIMARY KEY(`chapterurl`))");
                // The unique chapterurl index means a chapter can sit in the download queue at
                // most once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_dlqueues` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `novelname` TEXT NOT NULL, `novelurl` TEXT NOT NULL, `chaptername` TEXT NOT NULL, `chapterurl` TEXT NOT NULL, `status` INTEGER NOT NULL DEFAULT 0, `memo` TEXT)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_dlqueues_chapterurl` ON `tbl_dlqueues` (`chapterurl`)");
                // Mirrors LocalReadLog: chapterfile is the primary key, and paged_idx defaults to
                // -1, which is the value the LocalNovelLog and RecentReadingData views use to pick
                // the per-file row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_local_readlogs` (`folder` TEXT, `file` TEXT NOT NULL, `chapterfile` TEXT NOT NULL, `paged_idx` INTEGER NOT NULL DEFAULT -1, `last_paged_name` TEXT, `last_paged_idx` INTEGER NOT NULL DEFAULT 0, `progress` INTEGER NOT NULL DEFAULT 0, `scrolly` INTEGER NOT NULL DEFAULT 0, `contentheight` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`chapterfile`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tbl_local_readlogs_file` ON `tbl_local_readlogs` (`file`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tbl_local_readlogs_paged_idx` ON `tbl_local_readlogs` (`paged_idx`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_dlnovels` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dlnovel_path` TEXT NOT NULL, `dlnovel_host` TEXT NOT NULL, `dlnovel_name` TEXT NOT NULL, `dlnovel_url` TEXT NOT NULL, `dlnovel_aid` TEXT, `dlnovel_dl_count` INTEGER NOT NULL DEFAULT 0, `dlnovel_tmp_count` INTEGER NOT NULL DEFAULT 0, `dlnovel_timestamp` INTEGER NOT NULL DEFAULT 0, `pending` INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_dlnovels_dlnovel_path` ON `tbl_dlnovels` (`dlnovel_path`)");
                // The unique index is on the pair (localnovel_folder, localnovel_path), and both
                // columns are nullable. SQLite treats NULLs as distinct in a unique index, so rows
                // with a null folder never conflict with each other.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_localnovels` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `localnovel_folder` TEXT, `localnovel_path` TEXT, `localnovel_name` TEXT, `localnovel_dir` INTEGER NOT NULL, `localnovel_timestamp` INTEGER NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_localnovels_localnovel_folder_localnovel_path` ON `tbl_localnovels` (`localnovel_folder`, `localnovel_path`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_recents` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `cached` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_recents_url` ON `tbl_recents` (`url`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `favsites` (`site_dirty` INTEGER NOT NULL DEFAULT 0, `site_deleted` INTEGER NOT NULL DEFAULT 0, `cloudId` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `file` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favsites_host` ON `favsites` (`host`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `onlinesites` (`not_recommend` INTEGER NOT NULL DEFAULT 0, `pin_bottom` INTEGER NOT NULL DEFAULT 0, `offline` INTEGER NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `file` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_onlinesites_host` ON `onlinesites` (`host`)");
                // url is unique but nullable, so several covers without a url can coexist, while
                // two with the same url cannot.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_novelcover` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT, `url` TEXT, `coverURL` TEXT)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_novelcover_url` ON `tbl_novelcover` (`url`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_note` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `noteId` INTEGER NOT NULL, `host` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `note` TEXT, `timestamp` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `deleted` INTEGER NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_note_noteId` ON `tbl_note` (`noteId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tbl_note_url` ON `tbl_note` (`url`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `searchsite` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `file` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_searchsite_host` ON `searchsite` (`host`)");
                // Gives one row per favourite url. The LEFT join keeps favourites that have no
                // note, with noteId null. deleted=0 sits in the ON clause, so a deleted note nulls
                // noteId instead of dropping the favourite. GROUP BY collapses several live notes
                // into one row, and SQLite takes noteId from one of them.
                db.execSQL("CREATE VIEW `FavNote` AS SELECT FAV.*, NOTE.noteId AS noteId FROM tbl_favorites AS FAV LEFT OUTER JOIN tbl_note AS NOTE ON FAV.url=NOTE.url AND NOTE.deleted=0 GROUP BY FAV.url");
                // Matches favourite and note data to each downloaded novel by dlnovel_url. Because
                // of GROUP BY on that url, two downloads of one url under different paths come
                // back as a single row.
                db.execSQL("CREATE VIEW `DLNovelData` AS SELECT A.*, FAV._id AS fav_id, FAV.fav_author AS author, FAV.tag AS tag, NOTE.noteId AS noteId FROM tbl_dlnovels AS A LEFT OUTER JOIN tbl_favorites AS FAV ON FAV.url=A.dlnovel_url AND FAV.fav_deleted=0 LEFT OUTER JOIN tbl_note AS NOTE ON NOTE.url=A.dlnovel_url AND NOTE.deleted=0 GROUP BY A.dlnovel_url");
                // B is the file's summary row (paged_idx -1), and C is the row whose paged_idx
                // equals B.last_paged_idx. Example: B has last_paged_idx 3 and progress 40, and C
                // has paged_idx 3 and progress 70; the view then yields last_chaptername from B,
                // progress 40 and paged_progress 70. Without a B row, all three come back null.
                db.execSQL("CREATE VIEW `LocalNovelLog` AS SELECT A.*, B.last_paged_name AS last_chaptername, B.progress AS progress, C.progress AS paged_progress FROM tbl_localnovels AS A LEFT OUTER JOIN tbl_local_readlogs B ON A.localnovel_path=B.file AND B.paged_idx=-1 LEFT OUTER JOIN tbl_local_readlogs C ON A.localnovel_path=C.file AND B.last_paged_idx=C.paged_idx AND C.paged_idx<>-1");
                // fav_host is non-null only when the site's host is in favsites and that favourite
                // is not marked deleted.
                db.execSQL("CREATE VIEW `OnlineSiteFav` AS SELECT A.*, B.host AS fav_host FROM onlinesites AS A LEFT OUTER JOIN favsites AS B ON A.host = B.host AND B.site_deleted=0");
                db.execSQL("CREATE VIEW `ReadNoteData` AS SELECT NOTE.noteId, NOTE.host, NOTE.name, NOTE.url, NOTE.timestamp, NOTE.deleted, FAV.fav_alias AS alias, FAV._id AS favId, FAV.fav_author AS author, FAV.tag AS tag FROM tbl_note AS NOTE LEFT OUTER JOIN tbl_favorites AS FAV ON FAV.url=NOTE.url AND FAV.fav_deleted=0 GROUP BY NOTE.url");
                // Built like LocalNovelLog, but joined on the recent entry's url against the read
                // log's file. LR2.progress<>0 makes a chapter row with zero progress yield a null
                // lr_lastpagedprogress. GROUP BY RECENTS.url keeps one row per recent entry even
                // when several favourites or notes match.
                db.execSQL("CREATE VIEW `RecentReadingData` AS SELECT RECENTS.*, FAV._id AS fav_id, FAV.fav_alias AS fav_alias, FAV.lastchaptername AS fav_lastchaptername, FAV.lastchapterurl AS fav_lastchapterurl, FAV.tag AS fav_tag, FAV.fav_author AS fav_author, FAV.updated AS fav_updated, FAV.subscribed AS fav_subscribed, FAV.completed AS fav_completed, NOTE.noteId AS note_id, LR.progress AS lr_progress, LR.last_paged_name AS lr_lastpagedname,LR2.progress AS lr_lastpagedprogress FROM tbl_recents AS RECENTS LEFT OUTER JOIN tbl_favorites AS FAV ON RECENTS.url=FAV.url AND FAV.fav_deleted=0 LEFT OUTER JOIN tbl_note AS NOTE ON RECENTS.url=NOTE.url AND NOTE.deleted=0 LEFT OUTER JOIN tbl_local_readlogs AS LR ON RECENTS.url=LR.file AND LR.paged_idx=-1 LEFT OUTER JOIN tbl_local_readlogs AS LR2 ON RECENTS.url=LR2.file AND LR2.paged_idx=LR.last_paged_idx AND LR2.paged_idx<>-1 AND LR2.progress<>0 GROUP BY RECENTS.url");
                // room_master_table stores the identity hash that RoomOpenHelper checks on later
                // opens. Row id 42 is the fixed id RoomMasterTable uses, and INSERT OR REPLACE
                // keeps a single row.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7e1c0a8f3b2d4e6f9a0b1c2d3e4f5a6b')");
            }

            // Runs on destructive migration. After the tables and views are gone, each registered
            // callback's onDestructiveMigration runs, and RoomOpenHelper then rebuilds the schema
            // through createAllTables.
            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `tbl_favorites`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_fav_cats`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_bookmarks`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_readlogs`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_dlqueues`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_local_readlogs`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_dlnovels`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_localnovels`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_recents`");
                db.execSQL("DROP TABLE IF EXISTS `favsites`");
                db.execSQL("DROP TABLE IF EXISTS `onlinesites`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_novelcover`");
                db.execSQL("DROP TABLE IF EXISTS `tbl_note`");
                db.execSQL("DROP TABLE IF EXISTS `searchsite`");
                db.execSQL("DROP VIEW IF EXISTS `FavNote`");
                db.execSQL("DROP VIEW IF EXISTS `DLNovelData`");
                db.execSQL("DROP VIEW IF EXISTS `LocalNovelLog`");
                db.execSQL("DROP VIEW IF EXISTS `OnlineSiteFav`");
                db.execSQL("DROP VIEW IF EXISTS `ReadNoteData`");
                db.execSQL("DROP VIEW IF EXISTS `RecentReadingData`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                // Runs after createAllTables and only for a new file, so callbacks here see the
                // finished schema.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase has to be set and the tracker initialised before the user onOpen
                // callbacks run, so any query or observer those callbacks start finds both in
                // place.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Drops FTS sync triggers before a migration. The shadow-table map in
                // createInvalidationTracker is empty, so the schema declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Accepts the opened schema as valid without comparing its tables or columns
                // against the entities.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "7e1c0a8f3b2d4e6f9a0b1c2d3e4f5a6b", "7e1c0a8f3b2d4e6f9a0b1c2d3e4f5a6b");
        // The SQLite configuration uses config.name, so the main and cache instances reach their
        // separate files through the same code path.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        // The helper comes from the builder's factory, and it is the object getOpenHelper returns
        // afterwards.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // No FTS shadow tables exist, so this map stays empty.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        // Keys are lower-case view names. Each set lists the base tables that the view's SQL in
        // createAllTables reads, so a write to tbl_note, for example, notifies observers of
        // FavNote, DLNovelData, ReadNoteData and RecentReadingData. A view joined to a table
        // missing from its set gives its observers no notice of writes to that table.
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(6);
        final HashSet<String> _tablesFavNote = new HashSet<String>(2);
        _tablesFavNote.add("tbl_favorites");
        _tablesFavNote.add("tbl_note");
        _viewTables.put("favnote", _tablesFavNote);
        final HashSet<String> _tablesDLNovelData = new HashSet<String>(3);
        _tablesDLNovelData.add("tbl_favorites");
        _tablesDLNovelData.add("tbl_dlnovels");
        _tablesDLNovelData.add("tbl_note");
        _viewTables.put("dlnoveldata", _tablesDLNovelData);
        final HashSet<String> _tablesLocalNovelLog = new HashSet<String>(2);
        _tablesLocalNovelLog.add("tbl_local_readlogs");
        _tablesLocalNovelLog.add("tbl_localnovels");
        _viewTables.put("localnovellog", _tablesLocalNovelLog);
        final HashSet<String> _tablesOnlineSiteFav = new HashSet<String>(2);
        _tablesOnlineSiteFav.add("favsites");
        _tablesOnlineSiteFav.add("onlinesites");
        _viewTables.put("onlinesitefav", _tablesOnlineSiteFav);
        final HashSet<String> _tablesReadNoteData = new HashSet<String>(2);
        _tablesReadNoteData.add("tbl_favorites");
        _tablesReadNoteData.add("tbl_note");
        _viewTables.put("readnotedata", _tablesReadNoteData);
        final HashSet<String> _tablesRecentReadingData = new HashSet<String>(4);
        _tablesRecentReadingData.add("tbl_favorites");
        _tablesRecentReadingData.add("tbl_local_readlogs");
        _tablesRecentReadingData.add("tbl_recents");
        _tablesRecentReadingData.add("tbl_note");
        _viewTables.put("recentreadingdata", _tablesRecentReadingData);
        // Lists all 14 entity tables. Observing a table not named here is rejected by
        // InvalidationTracker.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tbl_favorites", "tbl_fav_cats", "tbl_bookmarks", "tbl_readlogs", "tbl_dlqueues", "tbl_local_readlogs", "tbl_dlnovels", "tbl_localnovels", "tbl_recents", "favsites", "onlinesites", "tbl_novelcover", "tbl_note", "searchsite");
    }

    /**
     * Empties all 14 tables in one transaction, keeping the schema and the room_master_table row;
     * the views need no clearing because they only read these tables.
     */
    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, and
        // MyDatabase's builders do not.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls
            // every delete back, so the tables are not left half cleared.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `tbl_favorites`");
            _db.execSQL("DELETE FROM `tbl_fav_cats`");
            _db.execSQL("DELETE FROM `tbl_bookmarks`");
            _db.execSQL("DELETE FROM `tbl_readlogs`");
            _db.execSQL("DELETE FROM `tbl_dlqueues`");
            _db.execSQL("DELETE FROM `tbl_local_readlogs`");
            _db.execSQL("DELETE FROM `tbl_dlnovels`");
            _db.execSQL("DELETE FROM `tbl_localnovels`");
            _db.execSQL("DELETE FROM `tbl_recents`");
            _db.execSQL("DELETE FROM `favsites`");
            _db.execSQL("DELETE FROM `onlinesites`");
            _db.execSQL("DELETE FROM `tbl_novelcover`");
            _db.execSQL("DELETE FROM `tbl_note`");
            _db.execSQL("DELETE FROM `searchsite`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The FULL checkpoint moves WAL pages into the main file before VACUUM rebuilds it.
            // Because it sits in finally, it also runs after a rollback.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it runs only when no outer
            // transaction is still open on this connection, for example when clearAllTables was
            // called inside another transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Every DAO maps to an empty list: none needs a type converter, so Room has nothing to
        // match against converters given to the builder.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(BookmarkDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(FavoriteDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(FavCatDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ReadLogDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(DLQueueDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(LocalReadLogDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(LocalNovelDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(RecentReadingDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(FavSiteDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(DLNovelDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(OnlineSiteDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(NovelCoverDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ReadNoteDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(SearchSiteDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Both auto-migration hooks return empty collections, and MyDatabase's builders add no
        // manual migrations, so no migration path from any other schema version is defined.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second null check
     * inside the lock stops two threads from each building a BookmarkDao_Impl. Because the lock is
     * this database, the main and cache databases each keep their own DAOs bound to their own
     * file. Every getter below follows the same pattern.
     */
    @Override
    public BookmarkDao bookmarkDao() {
        if (_bookmarkDao != null) {
            return _bookmarkDao;
        } else {
            synchronized (this) {
                if (_bookmarkDao == null) {
                    _bookmarkDao = new BookmarkDao_Impl(this);
                }
                return _bookmarkDao;
            }
        }
    }

    @Override
    public FavoriteDao favoriteDao() {
        if (_favoriteDao != null) {
            return _favoriteDao;
        } else {
            synchronized (this) {
                if (_favoriteDao == null) {
                    _favoriteDao = new FavoriteDao_Impl(this);
                }
                return _favoriteDao;
            }
        }
    }

    @Override
    public FavCatDao favCatDao() {
        if (_favCatDao != null) {
            return _favCatDao;
        } else {
            synchronized (this) {
                if (_favCatDao == null) {
                    _favCatDao = new FavCatDao_Impl(this);
                }
                return _favCatDao;
            }
        }
    }

    @Override
    public ReadLogDao readLogDao() {
        if (_readLogDao != null) {
            return _readLogDao;
        } else {
            synchronized (this) {
                if (_readLogDao == null) {
                    _readLogDao = new ReadLogDao_Impl(this);
                }
                return _readLogDao;
            }
        }
    }

    @Override
    public DLQueueDao dlQueueDao() {
        if (_dlQueueDao != null) {
            return _dlQueueDao;
        } else {
            synchronized (this) {
                if (_dlQueueDao == null) {
                    _dlQueueDao = new DLQueueDao_Impl(this);
                }
                return _dlQueueDao;
            }
        }
    }

    /**
     * The LocalReadLogDao built here works on this database, where tbl_local_readlogs feeds both
     * LocalNovelLog and RecentReadingData. Writes through it therefore also notify observers of
     * those two views.
     */
    @Override
    public LocalReadLogDao localReadLogDao() {
        if (_localReadLogDao != null) {
            return _localReadLogDao;
        } else {
            synchronized (this) {
                if (_localReadLogDao == null) {
                    _localReadLogDao = new LocalReadLogDao_Impl(this);
                }
                return _localReadLogDao;
            }
        }
    }

    @Override
    public LocalNovelDao localNovelDao() {
        if (_localNovelDao != null) {
            return _localNovelDao;
        } else {
            synchronized (this) {
                if (_localNovelDao == null) {
                    _localNovelDao = new LocalNovelDao_Impl(this);
                }
                return _localNovelDao;
            }
        }
    }

    @Override
    public RecentReadingDao recentReadingDao() {
        if (_recentReadingDao != null) {
            return _recentReadingDao;
        } else {
            synchronized (this) {
                if (_recentReadingDao == null) {
                    _recentReadingDao = new RecentReadingDao_Impl(this);
                }
                return _recentReadingDao;
            }
        }
    }

    @Override
    public FavSiteDao favSiteDao() {
        if (_favSiteDao != null) {
            return _favSiteDao;
        } else {
            synchronized (this) {
                if (_favSiteDao == null) {
                    _favSiteDao = new FavSiteDao_Impl(this);
                }
                return _favSiteDao;
            }
        }
    }

    @Override
    public DLNovelDao dlNovelDao() {
        if (_dlNovelDao != null) {
            return _dlNovelDao;
        } else {
            synchronized (this) {
                if (_dlNovelDao == null) {
                    _dlNovelDao = new DLNovelDao_Impl(this);
                }
                return _dlNovelDao;
            }
        }
    }

    @Override
    public OnlineSiteDao onlineSiteDao() {
        if (_onlineSiteDao != null) {
            return _onlineSiteDao;
        } else {
            synchronized (this) {
                if (_onlineSiteDao == null) {
                    _onlineSiteDao = new OnlineSiteDao_Impl(this);
                }
                return _onlineSiteDao;
            }
        }
    }

    @Override
    public NovelCoverDao novelCoverDao() {
        if (_novelCoverDao != null) {
            return _novelCoverDao;
        } else {
            synchronized (this) {
                if (_novelCoverDao == null) {
                    _novelCoverDao = new NovelCoverDao_Impl(this);
                }
                return _novelCoverDao;
            }
        }
    }

    @Override
    public ReadNoteDao readNoteDao() {
        if (_readNoteDao != null) {
            return _readNoteDao;
        } else {
            synchronized (this) {
                if (_readNoteDao == null) {
                    _readNoteDao = new ReadNoteDao_Impl(this);
                }
                return _readNoteDao;
            }
        }
    }

    /**
     * The getter name differs from its field _searchSiteDao. It follows the same locked lazy
     * creation and returns a SearchSiteDao_Impl bound to this database.
     */
    @Override
    public SearchSiteDao getSearchDao() {
        if (_searchSiteDao != null) {
            return _searchSiteDao;
        } else {
            synchronized (this) {
                if (_searchSiteDao == null) {
                    _searchSiteDao = new SearchSiteDao_Impl(this);
                }
                return _searchSiteDao;
            }
        }
    }
}
