/*
 * Backs the search-all screen with two live lookup tables: favorite novels keyed by URL and
 * favorite sites keyed by host. onLoad binds both DAOs and creates a list query and a count query
 * for each. getFavoritesMap and getFavSitesMap wrap these lazily in MediatorLiveData and need
 * onLoad to have run first. Count changes drive two independent debounced sync requests through
 * one handler, and writes and deletes run on the app executor. Clearing search history goes out as
 * a confirm-dialog event, and the answer comes back through onConfirmResult.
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
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.FavSiteDao;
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

public class NovelSearchAllViewModel extends ActionModeViewModel<Novel> {

    private final SingleLiveEvent<ConfirmDialogEvent> confirmDialog = new SingleLiveEvent<>();

    private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();

    private final SnackbarMessage snackbar = new SnackbarMessage();

    /**
     * One handler serves both sync channels: message 1 requests a settings sync and message 2 a
     * novels sync.
     */
    private final Handler handler = new Handler(this::handleMessage);

    private LiveData<Integer> siteCount;

    private LiveData<List<FavSite>> sitesSource;

    private MediatorLiveData<Map<String, FavSite>> siteMap;

    private LiveData<Integer> favCount;

    private LiveData<List<Favorite>> favoritesSource;

    private MediatorLiveData<Map<String, Favorite>> favoritesMap;

    private FavoriteDao favoriteDao;

    private FavSiteDao favSiteDao;

    public NovelSearchAllViewModel(Context context, Bundle args) {
        super(context);
    }

    @Override
    protected void onItemRemoved(Novel item) {
    }

    /**
     * removeMessages(1) drops only a pending favorites sync, so a pending site sync (message 2)
     * keeps its own 500 ms timer.
     */
    private void scheduleFavSync() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Same debounce on message 2: site count changes inside 500 ms collapse into one novels sync,
     * posted 500 ms after the last change.
     */
    private void scheduleSiteSync() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500);
    }

    private void saveFavorite(String host, String name, String url, String author) {
        favoriteDao.insert(getContext(), host, name, url, author);
    }

    /**
     * Novels already marked favorite are skipped, so insertAll can receive an empty list. Runs on
     * the executor and needs favoriteDao from onLoad.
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
     * Builds the FavSite row from the four arguments and inserts it. It is reached only through
     * the executor task in addFavSite.
     */
    private void saveFavSite(String host, String name, String url, String file) {
        FavSite site = new FavSite();
        site.host = host;
        site.name = name;
        site.url = url;
        site.file = file;
        favSiteDao.insert(getContext(), true, site);
    }

    /**
     * Only a non-null, non-zero site count schedules the novels sync.
     */
    private void onSiteCountChanged(Integer counts) {
        if (counts == null) return;
        if (counts == 0) return;

        scheduleSiteSync();
    }

    /**
     * Only a non-null, non-zero favorite count schedules the settings sync.
     */
    private void onFavCountChanged(Integer counts) {
        if (counts == null) return;
        if (counts == 0) return;

        scheduleFavSync();
    }

    /**
     * The two known codes return true. Any other code returns false and is left to the Handler's
     * own handling.
     */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                SyncAgent.getInstance(getContext()).requestSyncSettings();
                return true;

            case 2:
                SyncAgent.getInstance(getContext()).requestSyncNovels();
                return true;
        }
        return false;
    }

    private void removeFavSite(String site) {
        favSiteDao.delete(getContext(), site);
    }

    /**
     * A null or empty list still publishes an empty map, so observers see favorites cleared rather
     * than keeping the old map. Duplicate URLs keep the last entry.
     */
    private void publishFavorites(List<Favorite> favorites) {
        Map<String, Favorite> map = new HashMap<>();
        if (favorites != null && !favorites.isEmpty()) {
            for (Favorite favorite : favorites) {
                map.put(favorite.url, favorite);
            }
        }
        favoritesMap.setValue(map);
    }

    /**
     * Keyed by host, so sites sharing a host collapse to the last one in the list. Null or empty
     * input publishes an empty map.
     */
    private void publishFavSites(List<FavSite> favorites) {
        Map<String, FavSite> map = new HashMap<>();
        if (favorites != null && !favorites.isEmpty()) {
            for (FavSite favorite : favorites) {
                map.put(favorite.host, favorite);
            }
        }
        siteMap.setValue(map);
    }

    public void addFavorite(String host, String name, String url, String author, String cover) {
        NovelApp.getExecutor().execute(() -> saveFavorite(host, name, url, author));

        // submit the cover service
        if (cover != null) {
            GetNovelCoverService.fetchCover(getContext(), host, name, url, cover);
        }
    }

    /**
     * An empty list returns early. Covers are requested for every novel with a non-null cover,
     * even novels that the save skips as already favorite.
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

    public void addFavSite(String host, String name, String url, String file) {
        NovelApp.getExecutor().execute(() -> saveFavSite(host, name, url, file));
    }

    public void requestClearHistory() {
        // Request code 13017 tags this dialog. onConfirmResult acts only on a confirmed result
        // that carries the same code.
        ConfirmDialogEvent event = new ConfirmDialogEvent(13017, getString(R.string.msg_clear_search_history));
        confirmDialog.setValue(event);
    }

    public LiveData<Map<String, FavSite>> getFavSitesMap() {
        // Created on the first call. sitesSource and siteCount come from onLoad, so this must run
        // after it.
        if (siteMap == null) {
            siteMap = new MediatorLiveData<>();
            siteMap.addSource(sitesSource, this::publishFavSites);
            siteMap.addSource(siteCount, this::onSiteCountChanged);
        }
        return siteMap;
    }

    public LiveData<Map<String, Favorite>> getFavoritesMap() {
        // Created on the first call from the sources made in onLoad. Later calls return the same
        // mediator.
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
            // The authority and mode must match the suggestions provider's own setup for
            // clearHistory to reach its data. The snackbar is set only after the clear call
            // returns.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                    "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
            suggestions.clearHistory();

            snackbar.setValue(getString(R.string.msg_clear_search_history_done));
        }
    }

    public ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    /**
     * Returns at once, and the delete by host completes later on the executor.
     */
    public void removeFavSiteAsync(String host) {
        NovelApp.getExecutor().execute(() -> removeFavSite(host));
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
        favSiteDao = db.getFavSiteDao();

        // findFavorites takes no site, so the map covers favorites from every site. The time is
        // read once, at load.
        favoritesSource = favoriteDao.findFavorites(TimeUtils.currentTime());
        favCount = favoriteDao.getFavCount();
        sitesSource = favSiteDao.findAll();
        siteCount = favSiteDao.countAll();
    }
}
