/*
 * Serves the recent-readings list to the UI and asks SyncAgent to sync when the favorite or
 * read-log counts change. onLoad has to run before getSyncCounts and getRecentReadings, because it
 * is the only place that assigns the DAOs, the two count streams and recentSource. recentSource is
 * built from the query in search mode and from refreshSignal otherwise. getRecentReadings wraps it
 * in a mediator and, outside search mode, sets refreshSignal after a short background delay.
 * getSyncCounts merges both count streams, and each non-zero change schedules a debounced request
 * on the handler.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadLogDao;
import tw.mivetra.easyreader.data.RecentReadingDao;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class RecentReadingsViewModel extends ActionModeViewModel<RecentReadingData> {

    // for recent readings
    private MutableLiveData<String> query;
    /**
     * Assigned in onLoad, from the query in search mode and from refreshSignal otherwise.
     */
    private LiveData<List<RecentReadingData>> recentSource;
    /**
     * Created lazily by getRecentReadings; until then loadSearchResults skips clearing it.
     */
    private MediatorLiveData<List<RecentReadingData>> recentReadings;
    private RecentReadingDao recentReadingDao;

    // change counts that trigger a sync
    private LiveData<Integer> favoriteCount;
    private LiveData<Integer> readLogCount;
    private MediatorLiveData<Integer> syncCounts;
    private FavoriteDao favoriteDao;
    private ReadLogDao readLogDao;

    // search mode or not
    private boolean isSearch;

    /**
     * What values land on the handler: each code is cancelled and re-posted, so at most one
     * request of each kind is pending.
     */
    private static final int MSG_SYNC_SETTINGS = 1;
    private static final int MSG_SYNC_FAVORITES = 2;
    /**
     * Debounce window: a count change at 0 ms, then again at 200 ms and 400 ms, gives one request
     * at 900 ms.
     */
    private static final int SYNC_SET_DELAY_MS = 500;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this view model, so
     * handleMessage runs on that thread.
     */
    private final Handler handler = new Handler(this::handleMessage);

    /**
     * Starts at false, which loadRecentReadings treats as "nothing to load yet".
     */
    private MutableLiveData<Boolean> refreshSignal = new MutableLiveData<>(false);

    public RecentReadingsViewModel(Context context, Bundle extras) {
        super(context);
        query = new MutableLiveData<>();

        // Without extras, isSearch stays false and the view model shows the full recent list.
        if (extras != null) {
            isSearch = extras.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }

    }

    /**
     * Runs updateReading on the app executor rather than the caller's thread; favoriteDao must
     * already have been assigned by onLoad.
     */
    public void recordReadingAsync(String bookKey, String toc, String chapter, String blurb) {
        NovelApp.getExecutor()
                .execute(() -> saveReadingRecord(bookKey, toc, chapter, blurb));
    }

    private void saveReadingRecord(String bookKey, String toc, String chapter, String blurb) {
        favoriteDao.updateReading(getContext(), bookKey, toc, chapter, blurb);
    }

    public LiveData<Integer> getSyncCounts() {
        if (syncCounts == null) {
            syncCounts = new MediatorLiveData<>();
            // Both sources come from onLoad; the mediator itself is created only once, so repeated
            // calls do not add the sources twice.
            syncCounts.addSource(favoriteCount, this::onFavoriteCountChanged);
            syncCounts.addSource(readLogCount, this::onReadLogCountChanged);
        }
        return syncCounts;
    }

    private void scheduleSyncPush() {
        // Removing the pending message first restarts the 500 ms window on every call.
        handler.removeMessages(MSG_SYNC_SETTINGS);
        handler.sendEmptyMessageDelayed(MSG_SYNC_SETTINGS, SYNC_SET_DELAY_MS);
    }

    private void scheduleSyncPull() {
        handler.removeMessages(MSG_SYNC_FAVORITES);
        handler.sendEmptyMessageDelayed(MSG_SYNC_FAVORITES, SYNC_SET_DELAY_MS);
    }

    private void onFavoriteCountChanged(Integer value) {
        // A null or zero count schedules nothing, so only a non-empty favorites table triggers a
        // settings sync.
        if (value == null || value == 0) {
            return;
        }
        scheduleSyncPush();
    }

    private void onReadLogCountChanged(Integer value) {
        // Same rule for the read log: zero or null rows schedule no favorites sync.
        if (value == null || value == 0) {
            return;
        }
        scheduleSyncPull();
    }

    /**
     * Returns true for the two known codes so the Handler treats them as consumed; other codes
     * fall through with false.
     */
    private boolean handleMessage(Message msg) {
        Context context = getContext();
        switch (msg.what) {
            case MSG_SYNC_SETTINGS:
                SyncAgent.getInstance(context).requestSyncSettings();
                return true;
            case MSG_SYNC_FAVORITES:
                SyncAgent.getInstance(context).requestSyncFavorites();
                return true;
        }
        return false;
    }

    public LiveData<List<RecentReadingData>> getRecentReadings() {
        if (recentReadings == null) {
            recentReadings = new MediatorLiveData<>();
            // postRecentReadings forwards each value from recentSource into the mediator.
            recentReadings.addSource(recentSource, this::postRecentReadings);
            if (!isSearch) {
                // In normal mode the first call starts the delayed refresh on the executor; in
                // search mode the list waits for setQuery.
                NovelApp.getExecutor()
                        .execute(this::refreshAfterDelay);
            }
        }
        return recentReadings;
    }

    public LiveData<String> getQuery() {
        return query;
    }

    public void setQuery(String q) {
        query.o(q);
    }

    @Override
    public String getKey(RecentReadingData item) {
        return null;
    }

    @Override
    protected void openItem(RecentReadingData item) {

    }

    @Override
    protected List<RecentReadingData> getItems() {
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();

        favoriteDao = MyDatabase.getInstance(getContext()).favoriteDao();
        favoriteCount = favoriteDao.observeCount();
        readLogDao = MyDatabase.getInstance(getContext()).readLogDao();
        readLogCount = readLogDao.observeCount();

        RecentReadingDao dao = MyDatabase.getInstance(getContext()).recentReadingDao();
        recentReadingDao = dao;
        if (isSearch) {
            // In search mode every query value goes through loadSearchResults.
            recentSource = Transformations.a(query, this::loadSearchResults);
        } else {
            recentSource = Transformations.a(refreshSignal, this::loadRecentReadings);
        }
    }

    private void postRecentReadings(List<RecentReadingData> items) {
        recentReadings.o(items);
    }

    /**
     * Sleeps 350 ms on the executor thread, not the caller's thread, before setting refreshSignal
     * through m.
     */
    private void refreshAfterDelay() {
        SystemClock.sleep(350);
        refreshSignal.m(true);
    }

    private LiveData<List<RecentReadingData>> loadSearchResults(String q) {
        // A null query or one that is only whitespace, such as "  ", skips the DAO search.
        if (q != null && q.trim().length() != 0) {
            return recentReadingDao.search(q);
        }

        // Passes null to the mediator for a blank query; the null check covers a query set before
        // getRecentReadings was first called.
        if (recentReadings != null) {
            recentReadings.o(null);
        }

        return null;
    }

    private LiveData<List<RecentReadingData>> loadRecentReadings(Boolean requested) {
        // Both the initial false and a null value pass null to the mediator and return no source;
        // only true reaches getAll.
        if (requested == null || !requested) {
            recentReadings.o(null);
            return null;
        }
        return recentReadingDao.getAll();
    }
}
