/*
 * Exercises the MyDatabase singleton and its DAOs under Robolectric. Each block of DAO calls runs
 * on a single-thread executor, off the main thread, and the test blocks for its result. Most tests
 * write through one DAO method and read back through another to check which columns a write sets
 * and which it leaves alone. The areas covered are favourites and categories, bookmarks, online
 * and local read logs, the download queue, and the deletion, subscription and tag flags. Every
 * test takes its DAOs from getInstance, so within one test they all share one database.
 */
package tw.mivetra.easyreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.sqlite.db.SimpleSQLiteQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** A fresh MyDatabase takes and returns rows through the present DAOs (off the main thread). */
@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

    /**
     * Submits c to a new single-thread executor and waits on get. An assertion failing inside
     * comes back wrapped in an ExecutionException, which still fails the test.
     */
    private static <T> T off(Callable<T> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    @Test
    public void favouriteCategoryBookmarkReadLogAndQueueRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The category and the favourite below are linked only by the same catId string, c1.
        MyDatabase db = MyDatabase.getInstance(ctx);
        off(() -> {
            FavCat cat = new FavCat();
            cat.catId = "c1";
            cat.name = "Wuxia";
            db.favCatDao().insertCat(cat);
            Favorite fav = new Favorite();
            fav.host = "site.test";
            fav.name = "Novel";
            fav.url = "http://site.test/n/1";
            fav.catId = "c1";
            db.favoriteDao().saveFavorite(fav);
            List<Favorite> inCat = db.favoriteDao().getFavoritesByCatId("c1");
            assertEquals("Novel", inCat.get(0).name);
            assertEquals("Wuxia", db.favCatDao().getCats().get(0).name);

            Bookmark bm = new Bookmark();
            bm.url = fav.url;
            bm.chapterName = "Ch 1";
            bm.chapterUrl = "http://site.test/n/1/1";
            // markId is set by hand and then used as the lookup key for getById.
            bm.markId = 1001L;
            bm.scrolly = 420;
            db.bookmarkDao().insert(bm);
            assertEquals(420, db.bookmarkDao().getById(1001L).scrolly);

            // findLog looks the row up by novel url and chapter url; 77, the first of the three
            // ints, comes back as scrolly.
            db.readLogDao().saveLog(false, fav.url, bm.chapterUrl, 77, 900, 3000);
            assertEquals(77, db.readLogDao().findLog(fav.url, bm.chapterUrl).scrolly);

            DLQueue q = new DLQueue();
            q.host = fav.host;
            q.novelName = fav.name;
            q.novelUrl = fav.url;
            q.chapterName = bm.chapterName;
            q.chapterUrl = bm.chapterUrl;
            db.dlQueueDao().insert(q);
            assertEquals(bm.chapterUrl, db.dlQueueDao().getFirst().chapterUrl);
            return null;
        });
    }

    /** A txt file's reading position (scrollY) is stored on the first save, updated, and read back. */
    @Test
    public void localReadLogKeepsTheScrollPosition() throws Exception {
        LocalReadLogDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).localReadLogDao();
        // Only path is given when saving, yet getLogByKey below finds the row by path and by the
        // parent folder /sdcard/Download/easyreader/txt. The folder part of the key is therefore
        // taken from the path.
        String path = "/sdcard/Download/easyreader/txt/a.txt";
        LocalReadLog log = off(() -> {
            dao.addLastReadLog(path, path, 10, 1500, 30);
            assertEquals(1500, dao.getLogByKey("/sdcard/Download/easyreader/txt", path, path).scrollY);
            // Updates the same row: the assertions after the block show 20 in progress and 3200 in
            // scrollY.
            dao.updatePosition(path, 20, 3200, 64);
            return dao.getLog(path, path);
        });
        assertNotNull(log);
        assertEquals(3200, log.scrollY);
        assertEquals(20, log.progress);
    }

    /** Clearing the read logs of chosen pages of a paged txt (its chapter list) removes those
     * pages' logs and keeps the others. */
    @Test
    public void clearingChosenPagesReadLogsRemovesThoseOnly() throws Exception {
        LocalReadLogDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).localReadLogDao();
        String path = "/sdcard/Download/easyreader/txt/paged.txt";
        off(() -> {
            // Paged logs are keyed by path plus an underscore and the page number, so page 1 of
            // paged.txt is read back as paged.txt_1.
            dao.addPagedReadLog(path, 1, 10, 100, 300);
            dao.addPagedReadLog(path, 2, 20, 200, 300);
            // Page numbers are passed as strings; "1" removes only the _1 row and leaves _2.
            dao.deleteLogsByPaths(path, java.util.Arrays.asList("1"));
            assertNull(dao.getLog(path, path + "_1"));
            assertNotNull(dao.getLog(path, path + "_2"));
            return null;
        });
    }

    /** Download-manager actions on all novels: pause and resume spare the running item, and
     * remove keeps it; the left count is the queued items. */
    @Test
    public void queueActionsForAllNovelsSpareTheRunningItem() throws Exception {
        DLQueueDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).dlQueueDao();
        off(() -> {
            // Three queue rows for one novel; getFirst then gives the id of the row that is
            // treated as running.
            for (int i = 0; i < 3; i++) {
                DLQueue q = new DLQueue();
                q.novelUrl = "http://site.test/n/2";
                q.chapterUrl = "http://site.test/n/2/" + i;
                dao.insert(q);
            }
            int running = dao.getFirst().id;
            // Marks the row with this id as processing; the counts below leave that row out.
            dao.countProcessing(running);
            // A null novel url acts on every novel. Each call affects the two rows other than the
            // running one and returns 2. getQueueCount reads 0 after this call and 2 after the
            // pause call.
            assertEquals(2, dao.countPendingForNovel(null));
            assertEquals(0, dao.getQueueCount());
            assertEquals(2, dao.countPausedForNovel(null));
            assertEquals(2, dao.getQueueCount());
            assertEquals(2, dao.countFailedForNovel(null));
            // After countFailedForNovel the running row is still present and first in getAll.
            assertEquals(running, ((DLQueue) dao.getAll().get(0)).id);
            return null;
        });
    }

    /** Clearing read logs with sync on flags a favourite's logs deleted (so the deletion syncs)
     * and removes the others; without sync every log goes. */
    @Test
    public void clearingReadLogsKeepsFavouriteLogsFlaggedOnlyWhenSynced() throws Exception {
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        ReadLogDao logs = db.readLogDao();
        String favUrl = "http://site.test/n/9", otherUrl = "http://site.test/n/8";
        String sql = "SELECT count(*) FROM tbl_readlogs WHERE url=? AND readlog_deleted=?";
        off(() -> {
            // Only favUrl is made a favourite; otherUrl's log has no favourite behind it.
            db.favoriteDao().addFavorite(false, "site.test", "Fav", favUrl, null, null);
            logs.saveLog(false, favUrl, favUrl + "/1", 1, 2, 3);
            logs.saveLog(false, otherUrl, otherUrl + "/1", 1, 2, 3);
            // With true, the favourite's log stays with readlog_deleted set to 1. The raw counts
            // filter by url and flag, and no unflagged row of otherUrl remains.
            logs.clearAll(true);
            assertEquals(1, logs.rawCount(new SimpleSQLiteQuery(sql, new Object[]{favUrl, 1})));
            assertEquals(0, logs.rawCount(new SimpleSQLiteQuery(sql, new Object[]{otherUrl, 0})));
            // With false, even the flagged favourite log is removed.
            logs.clearAll(false);
            assertEquals(0, logs.rawCount(new SimpleSQLiteQuery(sql, new Object[]{favUrl, 1})));
            return null;
        });
    }

    /** Naming the page read in a paged txt updates its plain log and keeps that log's key. */
    @Test
    public void namingThePageReadKeepsThePlainLogKey() throws Exception {
        LocalReadLogDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).localReadLogDao();
        String path = "/sdcard/Download/easyreader/txt/named.txt";
        LocalReadLog log = off(() -> {
            // Creates the plain log keyed by path with "Page 1".
            dao.addReadLogWithText(path, path, -1, "Page 1", 1);
            // Renames the page on that same plain row rather than adding another, since
            // getLog(path, path) then reads "Page 2".
            dao.saveNamedLog(path, path, "Page 2", 2);
            return dao.getLog(path, path);
        });
        assertNotNull(log);
        assertEquals("Page 2", log.lastPagedName);
    }

    /** Unsubscribing favourites by url stops their update checks. */
    @Test
    public void unsubscribingFavouritesByUrlClearsTheirSubscription() throws Exception {
        FavoriteDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).favoriteDao();
        String url = "http://site.test/n/7";
        Favorite fav = off(() -> {
            // The second argument is the subscribed value; here 1 subscribes the favourite.
            dao.insertFavorite(false, 1, "site.test", url, "Sub");
            // Writes subscribed back to 0 for the given url.
            dao.setSubscribedUrls(false, url);
            return dao.getFavoriteByUrl(url);
        });
        assertEquals(0, fav.subscribed);
    }

    /** Flagging favourites deleted by id keeps their last chapter. */
    @Test
    public void flaggingFavouritesDeletedKeepsTheirLastChapter() throws Exception {
        FavoriteDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).favoriteDao();
        Favorite fav = new Favorite();
        fav.url = "http://site.test/n/10";
        fav.lastChapterUrl = fav.url + "/3";
        Favorite saved = off(() -> {
            // saveFavorite returns the new row id as a long, cast to int for the id list. Only
            // deleted should change; lastChapterUrl must stay as saved.
            dao.setDeletedFavorites(true, java.util.Arrays.asList((int) dao.saveFavorite(fav)));
            return dao.findByUrl(fav.url);
        });
        assertEquals(1, saved.deleted);
        assertEquals(fav.url + "/3", saved.lastChapterUrl);
    }

    /** Flagging unsubscribed favourites deleted by id leaves them unsubscribed. */
    @Test
    public void flaggingFavouritesDeletedLeavesTheirSubscription() throws Exception {
        FavoriteDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).favoriteDao();
        String url = "http://site.test/n/11";
        Favorite saved = off(() -> {
            dao.insertFavorite(false, 0, "site.test", url, "Unsub");
            // The id comes from findByUrl rather than from the insert.
            dao.setDeletedForIds(true, java.util.Arrays.asList(dao.findByUrl(url).id));
            return dao.findByUrl(url);
        });
        assertEquals(1, saved.deleted);
        assertEquals(0, saved.subscribed);
    }

    /** Tagging favourites by id sets their tag and keeps their category. */
    @Test
    public void taggingFavouritesKeepsTheirCategory() throws Exception {
        FavoriteDao dao = MyDatabase.getInstance(RuntimeEnvironment.getApplication()).favoriteDao();
        Favorite fav = new Favorite();
        fav.url = "http://site.test/n/12";
        fav.catId = "c1";
        Favorite saved = off(() -> {
            // setTagForIds must set tag and keep the catId c1 given at save time.
            dao.setTagForIds(false, "wuxia", java.util.Arrays.asList((int) dao.saveFavorite(fav)));
            return dao.findByUrl(fav.url);
        });
        assertEquals("wuxia", saved.tag);
        assertEquals("c1", saved.catId);
    }
}
