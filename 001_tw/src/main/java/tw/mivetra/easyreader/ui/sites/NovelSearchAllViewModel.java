/*
 * Exposes saved favorites keyed by URL, favorite sites keyed by host and past search keywords as
 * lazily built MediatorLiveData over DAO queries set up in init. Saves and deletes run on the app
 * executor, while cover fetches start on the calling thread. The favorite and favorite-site counts
 * feed a Handler that debounces sync: message 1 calls syncFavorites and message 2 calls
 * syncFavSites. init must run before any getter, since each getter attaches the fields init
 * assigns as sources.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModelOld;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;

/**
 * The viewmodel for search all sites
 */
public class NovelSearchAllViewModel extends ActionModeViewModelOld<Novel> {

    private FavoriteDao favoriteDao;
    private FavSiteDao favSiteDao;
    private LiveData<List<FavSite>> favSitesLiveData;
    private LiveData<List<Favorite>> favoritesLiveData;
    private MediatorLiveData<Map<String, Favorite>> favoritesByUrl;
    private MediatorLiveData<Map<String, FavSite>> favSitesByHost;
    private final SingleLiveEvent<Bundle> dialogEvent = new SingleLiveEvent<>();
    private final SnackbarMessage snackbarMessage = new SnackbarMessage();
    private LiveData<Integer> favoriteCountLiveData;
    private LiveData<Integer> favSiteCountLiveData;
    private LiveData<List<String>> searchHistory;
    private MediatorLiveData<Map<String, Boolean>> searchHistoryMap;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds this
     * view model, and handleMessage runs there.
     */
    private final Handler handler = new Handler(this::handleMessage);

    public NovelSearchAllViewModel(Context context, Bundle args) {
        super(context);
    }

    @Override
    public void init() {
        super.init();
        Context context = getContext();
        favoriteDao = MyDatabase.getInstance(context).favoriteDao();
        favSiteDao = MyDatabase.getInstance(context).favSiteDao();
        // The timestamp is read once here, so the favorites query keeps that value for the life of
        // this view model.
        favoritesLiveData = favoriteDao.getFavorites(TimeUtils.getTimestamp());
        favoriteCountLiveData = favoriteDao.getCount();
        favSitesLiveData = favSiteDao.getSites();
        favSiteCountLiveData = favSiteDao.getCount();
        searchHistory = MyDatabase.getInstance(getContext()).searchHistoryDao().getAllKeywords();
    }

    // debounced: only the last request within 500 ms triggers a sync
    private void scheduleSyncPull() {
        // Removing the pending message first restarts the 500 ms wait on each call: requests at 0
        // and 300 ms give one syncFavorites at 800 ms.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500L);
    }

    /**
     * Same debounce as above, on message 2, which handleMessage routes to syncFavSites.
     */
    private void scheduleSyncPush() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500L);
    }

    public void saveNovel(String site, String name, String url, String author, String cover) {
        // The insert runs on the executor while the cover fetch starts at once, so the fetch does
        // not wait for the row to exist; a null cover skips the fetch.
        NovelApp.getExecutor().execute(() -> insertFavorite(site, name, url, author));
        if (cover != null) {
            GetNovelCoverService.fetchCover(getContext(), site, name, url, cover);
        }
    }

    public void saveNovels(List<Novel> novels) {
        // An empty list returns before any executor task or cover fetch is started.
        if (novels.isEmpty()) {
            return;
        }
        NovelApp.getExecutor().execute(() -> saveFavorites(novels));
        for (Novel novel : novels) {
            if (novel.cover == null) {
                continue;
            }
            GetNovelCoverService.fetchCover(getContext(), novel.host, novel.name, novel.url, novel.cover);
        }
    }

    private void insertFavorite(String site, String name, String url, String author) {
        favoriteDao.addFavorite(getContext(), site, name, url, author);
    }

    private void saveFavorites(List books) {
        List<Favorite> favorites = new ArrayList<>();
        for (Object c : books) {
            Novel b = (Novel)  c;
            // Novels already marked as favorites are skipped; if all are, addFavorites is still
            // called, with an empty list.
            if (b.isFav()) {
                continue;
            }
            Favorite fav = new Favorite();
            fav.host = b.host;
            fav.name = b.name;
            fav.url = b.url;
            fav.author = b.author;
            favorites.add(fav);
        }
        favoriteDao.addFavorites(getContext(), favorites);
    }

    public void saveFavSite(String host, String name, String url, String file) {
        NovelApp.getExecutor().execute(() -> insertFavSite(host, name, url, file));
    }

    private void insertFavSite(String host, String name, String url, String file) {
        FavSite site = new FavSite();
        site.host = host;
        site.name = name;
        site.url = url;
        site.file = file;
        favSiteDao.addSite(getContext(), true, site);
    }

    /**
     * Null and empty lists both give an empty map, never null; with duplicate URLs the last
     * favorite in the list wins.
     */
    private void updateFavorites(List<Favorite> favs) {
        Map<String, Favorite> favoritesMap = new HashMap<>();
        if (favs != null && !favs.isEmpty()) {
            for (Favorite fav : favs) {
                favoritesMap.put(fav.url, fav);
            }
        }
        favoritesByUrl.o(favoritesMap);
    }

    private void updateFavSites(List<FavSite> favSites) {
        Map<String, FavSite> siteMap = new HashMap<>();
        if (favSites != null && !favSites.isEmpty()) {
            for (FavSite fs : favSites) {
                siteMap.put(fs.host, fs);
            }
        }
        favSitesByHost.o(siteMap);
    }

    /**
     * Unlike the favorites map, no keywords posts null, so observers must accept a null map; each
     * keyword maps to true, and duplicates collapse to one key.
     */
    private void updateSearchHistory(List<String> keywords) {
        if (keywords != null && !keywords.isEmpty()) {
            Map<String, Boolean> histories = new HashMap<>();
            for (String keyword : keywords) {
                histories.put(keyword, true);
            }
            searchHistoryMap.o(histories);
        } else {
            searchHistoryMap.o(null);
        }
    }

    public void deleteFavSiteInBackground(String site) {
        NovelApp.getExecutor().execute(() -> deleteFavSite(site));
    }

    private void deleteFavSite(String host) {
        favSiteDao.deleteSite(getContext(), host);
    }

    /**
     * A null or zero count schedules nothing; any other count restarts the 500 ms wait for
     * syncFavorites.
     */
    private void onFavoriteCountChanged(Integer count) {
        if (count != null && count != 0) {
            scheduleSyncPull();
        }
    }

    /**
     * Same rule for the favorite-site count, scheduling syncFavSites instead.
     */
    private void onFavSiteCountChanged(Integer count) {
        if (count != null && count != 0) {
            scheduleSyncPush();
        }
    }

    @Override
    public String getNovelKey(Novel item) {
        return null;
    }

    @Override
    protected List<Novel> getNovels() {
        return null;
    }

    @Override
    protected void onNovelSelected(Novel book) {
    }

    /**
     * Built on first call and reused after, so the sources are attached once; the mediator follows
     * them only while it has an active observer, and the map stays unset until the first site list
     * arrives.
     */
    public LiveData<Map<String, FavSite>> getFavSitesByHost() {
        if (favSitesByHost == null) {
            favSitesByHost = new MediatorLiveData<>();
            favSitesByHost.addSource(favSitesLiveData, this::updateFavSites);
            favSitesByHost.addSource(favSiteCountLiveData, this::onFavSiteCountChanged);
        }
        return favSitesByHost;
    }

    /**
     * Also subscribes to the favorite count, so observing this map is what drives the debounced
     * favorites sync.
     */
    public LiveData<Map<String, Favorite>> getFavoritesByUrl() {
        if (favoritesByUrl == null) {
            favoritesByUrl = new MediatorLiveData<>();
            favoritesByUrl.addSource(favoritesLiveData, this::updateFavorites);
            favoritesByUrl.addSource(favoriteCountLiveData, this::onFavoriteCountChanged);
        }
        return favoritesByUrl;
    }

    public LiveData<Map<String, Boolean>> getSearchHistoryMap() {
        if (searchHistoryMap == null) {
            searchHistoryMap = new MediatorLiveData<>();
            searchHistoryMap.addSource(searchHistory, this::updateSearchHistory);
        }
        return searchHistoryMap;
    }

    /**
     * Posts the dialog arguments once through dialogEvent, tagged with
     * NovelSearchAllFragment.CLEAR_HISTORY_EVENT.
     */
    void confirmClearHistory() {
        ConfirmDialog.Builder b = new ConfirmDialog.Builder(NovelSearchAllFragment.CLEAR_HISTORY_EVENT);
        b.message(getString(R.string.msg_clear_search_history));
        dialogEvent.o(b.build());
    }

    public LiveData<Bundle> getDialogEvent() {
        return dialogEvent;
    }

    public SnackbarMessage getSnackbarMessage() {
        return snackbarMessage;
    }

    void showClearHistoryDone() {
        snackbarMessage.o(getString(R.string.msg_clear_search_history_done));
    }

    /**
     * Returns true for messages 1 and 2 so the Handler treats them as handled; any other what
     * value returns false.
     */
    private boolean handleMessage(Message message ) {
        switch (message.what) {
            case 2:
                SyncAgent.getInstance(getContext()).syncFavSites();
                return true;
            case 1:
                SyncAgent.getInstance(getContext()).syncFavorites();
                return true;
            default:
                return false;
        }
    }
}
