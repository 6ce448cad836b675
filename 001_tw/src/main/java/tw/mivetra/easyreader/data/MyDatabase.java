/*
 * Holds the process-wide Room databases as two lazily built singletons that share one schema but
 * live in separate files. Callers get an instance through getInstance or getCacheInstance and then
 * ask it for a DAO. Room.databaseBuilder creates MyDatabase_Impl, which implements every abstract
 * DAO method declared here.
 */
package tw.mivetra.easyreader.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database. getInstance is the user data (favourites, bookmarks, logs, sites,
 * downloads); getCacheInstance is a second database of the same schema for the novels' side
 * (check-update copies, downloaded novels). Both are built once per process.
 */
@Database(entities = {Favorite.class, FavCat.class, Bookmark.class, ReadLog.class, DLQueue.class,
        LocalReadLog.class, DLNovel.class, LocalNovel.class, RecentReading.class, FavSite.class,
        OnlineSite.class, NovelCover.class, ReadNote.class, SearchSite.class},
        views = {FavNote.class, DLNovelData.class, LocalNovelLog.class, OnlineSiteFav.class,
                ReadNoteData.class, RecentReadingData.class},
        version = 1)
public abstract class MyDatabase extends RoomDatabase {

    // Giving the two instances different file names gives them separate stores with the same
    // tables, so clearing or deleting one file leaves the other intact.
    static final String DATABASE_NAME = "easyreader_room.db";

    static final String CACHE_DATABASE_NAME = "easyreader_cache.db";

    // Both singletons are volatile so the double-checked lock in the getters does not hand another
    // thread a half-built reference.
    private static volatile MyDatabase instance;

    private static volatile MyDatabase cacheInstance;

    public abstract BookmarkDao bookmarkDao();

    public abstract FavoriteDao favoriteDao();

    public abstract FavCatDao favCatDao();

    public abstract ReadLogDao readLogDao();

    public abstract DLQueueDao dlQueueDao();

    public abstract LocalReadLogDao localReadLogDao();

    public abstract LocalNovelDao localNovelDao();

    public abstract RecentReadingDao recentReadingDao();

    public abstract FavSiteDao favSiteDao();

    public abstract DLNovelDao dlNovelDao();

    public abstract OnlineSiteDao onlineSiteDao();

    public abstract NovelCoverDao novelCoverDao();

    public abstract ReadNoteDao readNoteDao();

    public abstract SearchSiteDao getSearchDao();

    // Builds only the main database; the cache database stays unbuilt until getCacheInstance is
    // first called.
    public static void init(Context context) {
        getInstance(context);
    }

    public static MyDatabase getInstance(Context context) {
        if (instance == null) {
            // Both getters lock MyDatabase.class, so building one briefly blocks the other. The
            // second null check stops two racing threads from each building a database.
            synchronized (MyDatabase.class) {
                if (instance == null) {
                    // The application context is used so the database is not tied to whatever
                    // Activity or Service context the caller passed in.
                    instance = Room.databaseBuilder(context.getApplicationContext(), MyDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }

    public static MyDatabase getCacheInstance(Context context) {
        if (cacheInstance == null) {
            synchronized (MyDatabase.class) {
                if (cacheInstance == null) {
                    cacheInstance = Room.databaseBuilder(context.getApplicationContext(), MyDatabase.class, CACHE_DATABASE_NAME).build();
                }
            }
        }
        return cacheInstance;
    }
}
