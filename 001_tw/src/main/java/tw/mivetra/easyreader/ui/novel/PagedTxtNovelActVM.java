/*
 * Reading state for a paged text novel activity. It keeps the point position, last page index and
 * reading start time in SavedStateHandle so they survive recreation, and onInit restores them
 * through loadExtras. saveLocalNovelAsync runs on the app executor: it reads any existing read log
 * for its page index, inserts or touches the recent-reading entry and resolves the novel folder.
 * When that work ends it posts resultEvent. saveReadLogAsync then updates or inserts the read log,
 * depending on whether that lookup found one.
 */
package tw.mivetra.easyreader.ui.novel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.LocalReadLog;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.RecentReading;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class PagedTxtNovelActVM extends BaseNovelActVM {

    private final PrefsHelper prefs;
    /**
     * Posted with null when saveLocalNovelState finishes; observers then read getLastPageIdx and
     * getNovelFolder, which are set by then.
     */
    private final SingleLiveEvent resultEvent = new SingleLiveEvent();
    private final MyDatabase database;
    private String novelFolder = null;

    // for saving readlogs
    private boolean hasLocalLog = false;

    // for keeping the last point position
    private final AtomicInteger position = new AtomicInteger(0);

    // for keeping the last chapter page index
    private int lastPageIdx = -1;

    // time when reading began
    private long beginReadTime = -1;

    public PagedTxtNovelActVM(@NonNull Application application, MyDatabase database, PrefsHelper prefs) {
        super(application);
        this.database = database;
        this.prefs = prefs;
    }

    /**
     * Runs on a background thread; every database call here blocks until it completes.
     */
    private void saveLocalNovelState(String path, String title) {
        String folder = new File(path).getParent();
        LocalReadLog log;

        // A path without a parent cannot be looked up by folder key, so the log is found by path
        // alone.
        if (folder == null) {
            log = database.localReadLogDao().getLog(path, path);
        } else {
            log = database.localReadLogDao().getLogByKey(folder, path, path);
        }
        // hasLocalLog set here decides update or insert in saveReadLog, so a read log saved before
        // this has run is inserted.
        if (log != null) {
            setLastPageIdx(log.lastPagedIdx);
            hasLocalLog = true;
        }
        RecentReading recent = database.recentReadingDao().findRecent("LOCAL", path);
        // Either creates a recent entry for this local path or refreshes the existing one, never
        // both.
        if (recent == null) {
            database.recentReadingDao().insertLocal(title, path);
        } else {
            database.recentReadingDao().touchRecent(recent.id);
        }
        LocalNovel note = database.localNovelDao().getNovelByPath(path);
        if (note != null) {
            novelFolder = note.folder;
            // For paths that are not paired URIs, the file's parent directory replaces the stored
            // folder.
            if (!IOUtils.isPairedUri(note.path)) {
                File f = new File(note.path);
                novelFolder = f.getParent();
            }
        }

        // postValue is required because this runs off the main thread.
        resultEvent.postValue(null);
    }

    private void loadExtras() {
        // Both are there only when the state was saved; a first start keeps 0 and -1.
        if (getSavedStateHandle().contains("tw.mivetra.easyreader.args.EXTRA_POSITION")) position.set(getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_POSITION"));
        if (getSavedStateHandle().contains("tw.mivetra.easyreader.args.EXTRA_LAST_PAGE_IDX")) lastPageIdx = getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_LAST_PAGE_IDX");
        if (getSavedStateHandle().contains("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL")) {
            beginReadTime = getSavedStateHandle().get("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL");
        }
    }

    private void saveReadLog(String path, String name, int page) {
        if (hasLocalLog) {
            database.localReadLogDao().updateLogText(path, path, name, page);
        } else {
            // A new log is stored with -1 in that argument position.
            database.localReadLogDao().addReadLogWithText(path, path, -1, name, page);
        }
    }

    void setLastPageIdx(int lastPageIdx) {
        this.lastPageIdx = lastPageIdx;
        getSavedStateHandle().set("tw.mivetra.easyreader.args.EXTRA_LAST_PAGE_IDX", lastPageIdx);
    }

    void setPosition(int position) {
        this.position.set(position);
        getSavedStateHandle().set("tw.mivetra.easyreader.args.EXTRA_POSITION", position);
    }

    @Override
    protected void onInit() {
        super.onInit();
        loadExtras();
    }

    void setBeginReadTime(long beginReadTime) {
        // Only the first call takes effect; a time restored by loadExtras also blocks later calls,
        // so the start survives recreation.
        if (this.beginReadTime < 0) {
            this.beginReadTime = beginReadTime;
            getSavedStateHandle().set("tw.mivetra.easyreader.args.EXTRA_BEGIN_TO_READ_NOVEL", beginReadTime);
        }
    }

    boolean isReadTimeElapsed(long nowTime) {
        // With this preference on, the method always reports false.
        if (prefs.isAdsBookshelfStyleZero()) {
            return false;
        }
        // 60000 ms is one minute, e.g. a start of 1000 and now of 61000 gives true. With no start
        // recorded it is -1, so any now of 59999 or more counts as elapsed.
        return nowTime - this.beginReadTime >= 60000L;
    }

    void saveLocalNovelAsync(final String title, final String path) {
        // Database work goes to the app executor to keep it off the main thread.
        NovelApp.getExecutor().execute( () -> {
            saveLocalNovelState(path, title);
        });
    }

    void saveReadLogAsync(final String path, final String name, final int page) {
        NovelApp.getExecutor().execute( () -> {
            saveReadLog(path, name, page);
        });
    }

    String getNovelFolder() {
        return novelFolder;
    }

    LiveData getResultEvent() {
        return resultEvent;
    }

    int getLastPageIdx() {
        return lastPageIdx;
    }

    int consumePosition() {
        // Returns the stored position and resets it to 0, so a value of 42 is delivered once and
        // later calls get 0 until setPosition runs again.
        return position.getAndSet(0);
    }
}
