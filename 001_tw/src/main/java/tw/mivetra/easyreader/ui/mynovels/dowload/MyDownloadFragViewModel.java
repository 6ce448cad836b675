/*
 * Backs the downloaded-novels list, either as the full list or as a keyword search, chosen once
 * from the constructor arguments. onStart opens the DAOs and makes novelsSource a switchMap over
 * searchQuery or prefsKeyTrigger, so each new trigger value re-runs the matching DAO query.
 * getNovels wraps that source in a mediator that publishes each result and queues background count
 * updates for unsynced novels, a few per emission. Refreshes and deletions run on the app executor
 * and push new trigger values with postValue; queuedKeys and initialBatchDone are shared with
 * those threads under a lock on queuedKeys.
 */
package tw.mivetra.easyreader.ui.mynovels.dowload;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.DLNovelDao;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.ui.mynovels.UpdateDLandTmpCountRunnable;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModelOld;

public class MyDownloadFragViewModel extends ActionModeViewModelOld<DLNovel> {

    private FavoriteDao favoriteDao;

    private DLNovelDao dlNovelDao;

    /**
     * Assigned in onStart and read by getNovels, so onStart must run before the first getNovels
     * call.
     */
    private LiveData<List<DLNovel>> novelsSource;

    /**
     * Created lazily by getNovels; the query functions clear it only once it exists.
     */
    private MediatorLiveData<List<DLNovel>> mergedNovels;

    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();

    /**
     * Holds a key built from the sort and filter prefs; LiveData dispatches every set value even
     * if it equals the last one, so reposting an unchanged key still re-runs the query.
     */
    private final MutableLiveData<String> prefsKeyTrigger = new MutableLiveData<>();

    private final MutableLiveData<ClickEvent> clickEvents = new MutableLiveData<>(null);

    private final MutableLiveData<LongClickEvent> longClickEvents = new MutableLiveData<>(null);

    // keys of novels whose count update has already been queued
    private final Map<String,Boolean> queuedKeys = new HashMap<String,Boolean>();

    private final boolean searchMode;
    private final int myNovelsIdx;
    /**
     * False until the first list is applied and again after a deletion, so that emission queues at
     * most one count update and later ones up to three.
     */
    private boolean initialBatchDone = false;

    public MyDownloadFragViewModel(Context context, Bundle args) {
        super(context);
        searchMode = args.getBoolean("ARGUMENT_IS_SEARCH");
        myNovelsIdx = args.getInt("ARGUMENT_MY_NOVELS_IDX");
    }

    public void postClickEvent(int pos, boolean enabled) {
        clickEvents.setValue(new ClickEvent(pos, enabled));
    }

    public void postLongClickEvent(int pos, boolean enabled) {
        longClickEvents.setValue(new LongClickEvent(pos, enabled));
    }

    public void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }

    @Override
    public void onStart() {
        super.onStart();

        // init the data sources
        favoriteDao = MyDatabase.getInstance(getContext()).favoriteDao();
        dlNovelDao = MyDatabase.getInstance(getContext()).dlNovelDao();

        // query for My Novels, or Search
        if (searchMode) {
            // Search mode re-queries on each query string; the other mode follows prefsKeyTrigger.
            novelsSource = Transformations.switchMap(searchQuery, this::queryByKeyword);
        } else {
            novelsSource = Transformations.switchMap(prefsKeyTrigger, this::queryAllNovels);
        }
    }

    public int countNovelsByIds(List<Integer> ids) {
        return dlNovelDao.countByIds(ids);
    }

    /**
     * With delaying set, the executor thread waits 350 ms before deleting.
     */
    public void deleteDownloadsAsync(List<DLNovel> novels, boolean delaying) {
        NovelApp.getExecutor().execute(() -> deleteNovelsAndReset(delaying, novels));
    }

    public void requestRefresh() {
        NovelApp.getExecutor().execute(this::postKeyRefresh);
    }

    public void saveFavorites(List<Favorite> favs) {
        favoriteDao.addAll(getContext(), favs);
    }

    public boolean isCurrentIdx(int idx) {
        return myNovelsIdx == idx;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    private String buildPrefsKey() {
        // Joins sort field, sort order, filter flag and group flag with underscores, e.g. 2, 1,
        // true, false gives "2_1_true_false".
        return PrefsUtils.getDLSortBy(getContext()) +
                "_" + PrefsUtils.getDLSortOrder(getContext()) +
                "_" + PrefsHelper.getInstance(getContext()).isDLFilterEnabled() +
                "_" + PrefsUtils.isDLGroupEnabled(getContext());
    }

    public LiveData<List<DLNovel>> getNovels() {
        if (mergedNovels == null) {
            mergedNovels = new MediatorLiveData<>();

            mergedNovels.addSource(novelsSource, novels -> {
                applyNovels(novels);
            });

            // Search mode makes no initial load and waits for setSearchQuery instead.
            if (!searchMode) {
                // trigger the first load in the background
                NovelApp.getExecutor().execute(() -> postDelayedKeyRefresh());
            }
        }
        return mergedNovels;
    }

    public LiveData<ClickEvent> getClickEvents() {
        return clickEvents;
    }

    public LiveData<LongClickEvent> getLongClickEvents() {
        return longClickEvents;
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    private void applyNovels(List<DLNovel> list) {
        mergedNovels.setValue(list);

        // Locked because deleteNovelsAndReset clears the same state from an executor thread.
        synchronized (queuedKeys) {
            // Example: with five unsynced novels, the first emission queues one; the next queues
            // up to three more and skips the key already queued.
            int max = initialBatchDone ? 3 : 1;
            enqueueCountUpdates(list, max);

            initialBatchDone = true;
        }
    }

    private void postDelayedKeyRefresh() {
        // Runs on the executor thread, which is why it can sleep and must use postValue rather
        // than setValue.
        SystemClock.sleep(350);
        prefsKeyTrigger.postValue(buildPrefsKey());
    }

    private void postKeyRefresh() {
        SystemClock.sleep(350);
        prefsKeyTrigger.postValue(buildPrefsKey());
    }

    private void deleteNovelsAndReset(boolean slept,
            List<DLNovel> novels) {
        if (slept) {
            SystemClock.sleep(350);
        }
        dlNovelDao.delete(novels);

        // After clearing, every unsynced key can be queued again and the next emission counts as
        // the first batch, limited to one.
        synchronized (queuedKeys) {
            queuedKeys.clear();
            initialBatchDone = false;
        }

        if (novels.isEmpty()) {
            prefsKeyTrigger.postValue(buildPrefsKey());
        }
    }

    private void enqueueCountUpdates(
            List<DLNovel> list, int maxToEnqueue) {
        int appendCount = 0;

        for (DLNovel n : list) {
            // A negative dlCount or tmpCount marks the novel as not yet counted; both must be zero
            // or more for it to be synced.
            boolean synced = n.dlCount >= 0 && n.tmpCount >= 0;

            // Each key is queued once until a deletion clears queuedKeys; duplicates are checked
            // by n.key while the task receives n.source.
            if (!synced && !queuedKeys.containsKey(n.key)) {
                appendCount++;
                queuedKeys.put(n.key, true);

                Runnable task = new UpdateDLandTmpCountRunnable(getContext(), n.source);

                NovelApp.runInBackground(task);

                // The limit counts only tasks queued in this call.
                if (appendCount >= maxToEnqueue) {
                    break;
                }
            }
        }
    }

    private LiveData queryByKeyword(String query) {
        // A null, empty or whitespace-only query clears the list and returns null, leaving
        // switchMap with no backing source until a non-blank query arrives.
        if (query == null || query.trim().length() == 0) {

            if (mergedNovels != null) {
                mergedNovels.setValue(null);
            }
            return null;

        } else {
            // Sort and filter prefs are read at query time, so a change applies from the next
            // query on.
            int order = PrefsUtils.getDLSortBy(getContext());
            int dir = PrefsUtils.getDLSortOrder(getContext());
            return dlNovelDao.search(order, dir, query,
                    PrefsHelper.getInstance(getContext()).isDLFilterEnabled(),
                    PrefsUtils.isDLGroupEnabled(getContext()));
        }
    }

    private LiveData queryAllNovels(String trigger) {
        // A null trigger clears the list the same way a blank search does.
        if (trigger == null) {

            if (mergedNovels != null) {
                mergedNovels.setValue(null);
            }
            return null;

        } else {
            int order = PrefsUtils.getDLSortBy(getContext());
            int dir = PrefsUtils.getDLSortOrder(getContext());
            return dlNovelDao.getAll(order, dir,
                    PrefsHelper.getInstance(getContext()).isDLFilterEnabled(),
                    PrefsUtils.isDLGroupEnabled(getContext()));
        }
    }

    @Override
    protected void onItemAction(DLNovel item) {
    }

    @Override
    protected List<DLNovel> getItems() {
        return null;
    }

    @Override
    public String getItemKey(DLNovel item) {
        return null;
    }

}
