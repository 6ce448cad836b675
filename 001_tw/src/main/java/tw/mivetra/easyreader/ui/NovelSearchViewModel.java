/*
 * Backs the search screen for one site with that site's favorite novels, published as a map keyed
 * by URL. onLoad binds the DAO and creates the favorites and favorite-count queries, which
 * getFavoritesMap lazily merges, so onLoad must come first. Favorite writes run on the app
 * executor, while cover fetches start at once. Non-zero favorite counts trigger a debounced
 * settings sync. Clearing search history is confirmed through a dialog event, and onConfirmResult
 * clears it and posts a snackbar.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public class NovelSearchViewModel extends ActionModeViewModel<Novel> {

    private final SingleLiveEvent<ConfirmDialogEvent> confirmDialog = new SingleLiveEvent<>();

    private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();

    private final SnackbarMessage snackbar = new SnackbarMessage();

    /**
     * Handler(Callback) binds to the constructing thread's looper and dispatches to handleMessage.
     */
    private final Handler handler = new Handler(this::handleMessage);

    /**
     * Site key read from the constructor arguments and used by findBySite in onLoad.
     */
    private String site;

    private LiveData<Integer> favCount;

    private LiveData<List<Favorite>> favoritesSource;

    private MediatorLiveData<Map<String, Favorite>> favoritesMap;

    private FavoriteDao favoriteDao;

    public NovelSearchViewModel(Context context, Bundle args) {
        super(context);
        site = args.getString("tw.mivetra.easyreader.SITE");
    }

    @Override
    protected void onItemRemoved(Novel item) {
    }

    /**
     * Dropping the pending message 1 before posting again means count changes within 500 ms
     * produce one sync, timed 500 ms after the last change.
     */
    private void scheduleSync() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    private void saveFavorite(String host, String name, String url, String author) {
        favoriteDao.insert(getContext(), host, name, url, author);
    }

    /**
     * Novels already marked favorite are skipped, so the list passed to insertAll may be empty.
     * Runs on the executor and needs favoriteDao from onLoad.
     */
    private void saveNovelsAsFavorites(List<Novel> novels) {
        List<Favorite> favs = new ArrayList<>();
        for (Novel novel : novels) {
            if (novel.isFav()) continue;

            Favorite favorite = new Favorite();
            favorite.host = novel.host;
            favorite.name = novel.name;
            favorite.url = novel.url;
            favorite.author = novel.author;
            favs.add(favorite);
        }
        favoriteDao.insertAll(getContext(), favs);
    }

    /**
     * A null or zero count schedules nothing, so a sync is requested only while favorites exist.
     */
    private void onFavCountChanged(Integer counts) {
        if (counts == null) return;
        if (counts == 0) return;

        scheduleSync();
    }

    /**
     * Returns true only for message 1. Other codes return false and fall to the Handler's default
     * handling.
     */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                SyncAgent.getInstance(getContext()).requestSyncSettings();
                return true;
        }
        return false;
    }

    private void publishFavorites(List<Favorite> favorites) {
        Map<String, Favorite> map = new HashMap<>();
        // A null list publishes nothing, so observers keep the previous map. A duplicate
        // URL keeps the last entry.
        if (favorites == null) return;

        for (Favorite favorite : favorites) {
            map.put(favorite.url, favorite);
        }
        favoritesMap.setValue(map);
    }

    public void addFavorite(String host, String name, String url, String author, String cover) {
        // The save is queued on the executor, and the cover fetch starts without waiting for it.
        NovelApp.getExecutor().execute(() -> saveFavorite(host, name, url, author));

        // submit the cover service
        if (cover != null) {
            GetNovelCoverService.fetchCover(getContext(), host, name, url, cover);
        }
    }

    /**
     * An empty list returns before queuing any work. Covers are fetched for every novel with a
     * non-null cover, whether or not it was already a favorite.
     */
    public void addNovelsToFavorites(List<Novel> novels) {
        if (novels.isEmpty()) return;

        NovelApp.getExecutor().execute(() -> saveNovelsAsFavorites(novels));

        // submit the cover service
        for (Novel n : novels) {
            if (n.cover == null) continue;

            GetNovelCoverService.fetchCover(getContext(), n.host, n.name, n.url, n.cover);
        }
    }

    public void requestClearHistory() {
        // Request code 13017 links this dialog to the check in onConfirmResult. A result with any
        // other code, or not confirmed, is ignored there.
        ConfirmDialogEvent event = new ConfirmDialogEvent(13017, getString(R.string.msg_clear_search_history));
        confirmDialog.setValue(event);
    }

    public LiveData<Map<String, Favorite>> getFavoritesMap() {
        // Built once, from the sources assigned in onLoad. Calling it earlier would give addSource
        // null sources.
        if (favoritesMap == null) {
            favoritesMap = new MediatorLiveData<>();
            favoritesMap.addSource(favoritesSource, this::publishFavorites);
            favoritesMap.addSource(favCount, this::onFavCountChanged);
        }
        return favoritesMap;
    }

    public void onConfirmResult(ConfirmResultEvent.Result result) {
        if (result == null) return;

        if (result.requestCode == 13017 && result.confirmed) {
            // The authority and mode must match the suggestions provider's setup for clearHistory
            // to reach its stored queries.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                    "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
            suggestions.clearHistory();

            snackbar.setValue(getString(R.string.msg_clear_search_history_done));
        }
    }

    public ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    public LiveData<ConfirmDialogEvent> getConfirmDialogEvent() {
        return confirmDialog;
    }

    public SnackbarMessage getSnackbarMessage() {
        return snackbar;
    }

    @Override
    protected List<Novel> getItems() {
        return null;
    }

    @Override
    public String getItemKey(Novel item) {
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();

        MyDatabase db = MyDatabase.getInstance(getContext());
        favoriteDao = db.favoriteDao();

        // The current time is read once, so the query keeps the load time.
        favoritesSource = favoriteDao.findBySite(site, TimeUtils.currentTime());
        favCount = favoriteDao.getFavCount();
    }
}
