/*
 * Holds the reading state of one web novel screen and runs its database work off the main thread.
 * Each setter mirrors its value into getSavedState() under a fixed key, and restoreState, called
 * from onInit, reads those keys back so the values survive recreation; getFavoriteLiveData returns
 * null until onInit has run. The async methods hand favorite, bookmark and recent-reading writes
 * to NovelApp's executor. loadLastChapterIfNeeded either looks up the last read chapter from the
 * favorite or the read log, or, when it is already known, signals right away through the events
 * field.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;
import android.text.format.DateUtils;

import androidx.lifecycle.LiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Bookmark;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class WebNovelActVM extends BaseNovelActVM {

    private final MyDatabase database;
    private final SyncHelper syncHelper;
    private final PrefsHelper prefs;
    private final String novelUrl;
    /**
     * Used only as a signal: it is fired with sendEmpty or postValue(null), so observers get no
     * payload.
     */
    private final SingleLiveEvent events;
    private LiveData favoriteLiveData;

    /**
     * initStartup starts true and is consumed once; hasBookmark starts false until
     * markHasBookmark.
     */
    private final AtomicBoolean initStartup;
    private final AtomicBoolean hasBookmark;
    private final AtomicInteger position;
    private String lastChapterUrl;
    private int chapterPage;
    private long beginToReadTime;
    /**
     * Kept in memory only; unlike the other fields it is never written to saved state.
     */
    private final Map chapterCache;

    public WebNovelActVM(Application app, MyDatabase database, SyncHelper sh, PrefsHelper prefs, String novelUrl) {
        super(app);
        events = new SingleLiveEvent();
        initStartup = new AtomicBoolean(true);
        hasBookmark = new AtomicBoolean(false);
        position = new AtomicInteger(0);
        lastChapterUrl = null;
        chapterPage = -1;
        beginToReadTime = -1;
        chapterCache = new HashMap();

        this.database = database;
        this.syncHelper = sh;
        this.prefs = prefs;
        this.novelUrl = novelUrl;
    }

    boolean consumeHasBookmark() {
        // Read-and-clear: returns the flag and resets both the field and its saved copy, so a
        // second call returns false until markHasBookmark runs again.
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_HAS_BOOKMARK", false);
        return hasBookmark.getAndSet(false);
    }

    boolean consumeInitStartup() {
        // Returns true at most once, including after a restore whose saved state still held true.
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_IS_INIT_STARTUP", false);
        return initStartup.getAndSet(false);
    }

    void setChapterPage(int chapterPage) {
        this.chapterPage = chapterPage;
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_CHAPTER_PAGE", this.chapterPage);
    }

    void markHasBookmark() {
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_HAS_BOOKMARK", true);
        hasBookmark.set(true);
    }

    void setLastChapterUrl(String lastChapterUrl) {
        this.lastChapterUrl = lastChapterUrl;
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_LAST_CHAPTER_URL", this.lastChapterUrl);
    }

    void setPosition(int pos) {
        position.set(pos);
        getSavedState().set("tw.mivetra.easyreader.args.EXTRA_POSITION", pos);
    }

    void loadLastChapterIfNeeded() {
        // The url is unknown, so a background lookup stores it and then posts the event; when
        // known, the event fires at once, so either way observers get one signal.
        if (lastChapterUrl == null) {
            NovelApp.getExecutor().execute(() -> loadLastChapterUrl());
        } else {
            events.sendEmpty();
        }
    }

    void saveFavoriteAsync(String tags, String novelTitle, String site, String coverUrl, String lastModified) {
        // "19790320" is stored as no value
        if ("19790320".equals(lastModified)) {
            lastModified = null;
        }
        // lastModified is reassigned above and so is not effectively final; this copy lets the
        // lambda capture the value.
        final String lastModified2 = lastModified;
        NovelApp.getExecutor().execute(() -> addFavorites(tags, novelTitle, site, coverUrl, lastModified2));
    }

    void updateFavoriteAsync(String chapterUrl, String chapterName) {
        NovelApp.getExecutor().execute(() -> updateFavoriteInfo(chapterUrl, chapterName));
    }

    void addBookmarkAsync(Bookmark bm) {
        NovelApp.getExecutor().execute(() -> addBookmark(bm));
    }

    void recordReadingAsync(String provider, String content, String url) {
        NovelApp.getExecutor().execute(() -> recordReading(url, provider, content));
    }

    void setBeginToReadTime(long beginToReadTime) {
        // Only the first call while the time is unset (-1) takes effect, so later calls keep the
        // original start; a restored value also blocks overwriting.
        if (this.beginToReadTime < 0) {
            this.beginToReadTime = beginToReadTime;
            getSavedState().set("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL", this.beginToReadTime);
        }
    }

    int getPosition(boolean reset) {
        // With reset, the stored position is returned and set to 0 in one atomic step.
        return reset ? position.getAndSet(0) : position.get();
    }

    String getLastChapterUrl() {
        return lastChapterUrl;
    }

    LiveData getEvents() {
        return events;
    }

    int getChapterPage() {
        return chapterPage;
    }

    boolean isReadTimeExpired(long now) {
        // Elapsed time is compared with one minute, e.g. begin 10000 and now 70000 gives 60000 ms,
        // which counts as expired.
        return now - beginToReadTime >= DateUtils.MINUTE_IN_MILLIS;
    }

    Map getChapterCache() {
        return chapterCache;
    }

    LiveData getFavoriteLiveData() {
        return favoriteLiveData;
    }

    @Override
    public void onInit() {
        super.onInit();

        restoreState();

        favoriteLiveData = database.favoriteDao().observeByUrl(novelUrl);
    }

    private void restoreState() {
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_LAST_CHAPTER_URL")) {
            lastChapterUrl = (String) getSavedState().get("tw.mivetra.easyreader.args.EXTRA_LAST_CHAPTER_URL");
        }
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_CHAPTER_PAGE")) {
            // The casts rely on the types the setters wrote under these keys.
            chapterPage = (int)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_CHAPTER_PAGE");
        }
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_POSITION")) {
            position.set((int)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_POSITION"));
        }
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_IS_INIT_STARTUP")) {
            initStartup.set((boolean)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_IS_INIT_STARTUP"));
        }
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_HAS_BOOKMARK")) {
            hasBookmark.set((boolean)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_HAS_BOOKMARK"));
        }
        if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL")) {
            beginToReadTime = (long)getSavedState().get("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL");
        }
    }

    private void recordReading(String url, String provider, String content) {
        Favorite f = database.favoriteDao().getFavoriteByUrl(url);
        if (f != null) {
            // The click count is raised on the loaded row and written back through
            // setFavoriteFlags, only when the url is a favorite.
            f.clickCount++;
            database.favoriteDao().setFavoriteFlags(syncHelper.hasSyncedId11(prefs.getSyncItems()), f.id, f.clickCount);
        }

        RecentReading recent = database.recentReadingDao().findRecent(provider, url);
        if (recent == null) {
            // not exists, add it
            database.recentReadingDao().insertRecent(provider, content, url);
        } else {
            // increase click count
            database.recentReadingDao().touchRecent(recent.id);
        }
    }

    private void updateFavoriteInfo(String chapterUrl, String chapterName) {
        database.favoriteDao().setFavoriteInfo(syncHelper.hasSyncedId11(prefs.getSyncItems()), novelUrl, chapterUrl, chapterName);
    }

    private void addBookmark(Bookmark bm) {
        database.bookmarkDao().updateBookmarks(syncHelper.hasSyncedId12(prefs.getSyncItems()), bm);
        // The message is shown only after the bookmark write returns on the executor thread.
        showMessage(R.string.msg_add_bookmark_done);
    }

    private void addFavorites(String tags, String novelTitle, String site, String coverUrl, String lastModified) {
        database.favoriteDao().addFavorite(syncHelper.hasSyncedId11(prefs.getSyncItems()), tags, novelTitle, site, coverUrl, lastModified);
        showMessage(R.string.msg_fav_selected_items);
    }

    private void loadLastChapterUrl() {
        String url = null;
        // A favorite's stored lastChapterUrl takes precedence; the read log is consulted only when
        // the novel is not a favorite.
        Favorite f = database.favoriteDao().getFavoriteByUrl(novelUrl);
        if (f == null) {
            url = database.readLogDao().findChapterUrl(novelUrl);
        } else {
            url = f.lastChapterUrl;
        }

        // Going through the setter also saves the url, possibly null, in which case a later
        // loadLastChapterIfNeeded looks it up again; postValue is used because this runs on the
        // executor thread.
        setLastChapterUrl(url);
        events.postValue(null);
    }

}
