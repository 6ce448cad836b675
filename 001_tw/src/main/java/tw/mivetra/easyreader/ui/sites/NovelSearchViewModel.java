/*
 * Serves search within one site, named by the site string read from the constructor's Bundle. It
 * exposes that site's favorites keyed by URL and its search keywords as lazily built
 * MediatorLiveData over DAO queries set up in init. Saves run on the app executor and cover
 * fetches start on the calling thread. A change in the favorite count schedules a debounced
 * syncFavorites through a Handler on message 1. init must run before the getters, which attach the
 * fields it assigns as sources.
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
 * The viewmodel for search content of a specific site
 */
public class NovelSearchViewModel extends ActionModeViewModelOld<Novel> {

    private FavoriteDao favoriteDao;
    private final SingleLiveEvent<Bundle> dialogEvent = new SingleLiveEvent<>();
    private final SnackbarMessage snackbarMessage = new SnackbarMessage();
    private LiveData<List<Favorite>> favoritesLiveData;
    private MediatorLiveData<Map<String, Favorite>> favoritesByUrl;
    private LiveData<Integer> favoriteCountLiveData;
    private LiveData<List<String>> searchHistory;
    private MediatorLiveData<Map<String, Boolean>> searchHistoryMap;
    private String site;
    /**
     * Bound to the looper of the constructing thread, as no Looper is passed; handleMessage runs
     * there.
     */
    private final Handler handler = new Handler(this::handleMessage);

    public NovelSearchViewModel(Context context, Bundle args) {
        super(context);
        // args must be non-null; a missing site key leaves site null, and that null is then passed
        // to both site-scoped queries in init.
        site = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
    }

    @Override
    public void init() {
        super.init();
        Context c = getContext();
        favoriteDao = MyDatabase.getInstance(c).favoriteDao();
        // Both the favorites query and the keyword query are scoped to site, while getCount takes
        // no site argument; the timestamp is read once here.
        favoritesLiveData = favoriteDao.getSiteFavorites(site, TimeUtils.getTimestamp());
        favoriteCountLiveData = favoriteDao.getCount();
        searchHistory = MyDatabase.getInstance(getContext()).searchHistoryDao().getSiteKeywords(site);
    }

    // debounced: only the last request within 500 ms triggers a sync
    private void scheduleSyncPush() {
        // Each call drops the pending message and restarts the 500 ms wait: calls at 0 and 400 ms
        // give one sync at 900 ms.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500L);
    }

    /**
     * Uses the site argument, not the field, for both the insert and the cover fetch; the insert
     * runs on the executor while the fetch starts at once.
     */
    public void saveNovel(String site, String name, String url, String author, String cover) {
        NovelApp.getExecutor().execute(() -> insertFavorite(site, name, url, author));
        if (cover != null) {
            GetNovelCoverService.fetchCover(getContext(), site, name, url, cover);
        }
    }

    public void saveNovels(List<Novel> novels) {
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
            // Skips novels already marked favorite; addFavorites is still called when none remain.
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

    /**
     * Null or empty input gives an empty map rather than null; duplicate URLs keep the last
     * favorite.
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

    /**
     * No keywords posts null instead of an empty map, so observers must handle null.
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

    /**
     * Null or zero counts schedule nothing.
     */
    private void onFavoriteCountChanged(Integer count) {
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
     * Created once on first call; it follows its sources only while observed, so observing it is
     * what triggers the count-driven sync.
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
     * Tags the dialog arguments with NovelSearchFragment.EVENT_CLEAR_SEARCH_HISTORY and posts them
     * once through dialogEvent.
     */
    void confirmClearHistory() {
        ConfirmDialog.Builder b = new ConfirmDialog.Builder(NovelSearchFragment.EVENT_CLEAR_SEARCH_HISTORY);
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
     * Only message 1 is handled; others return false, so the Handler falls back to its own
     * handleMessage.
     */
    private boolean handleMessage(Message message ) {
        switch (message.what) {
            case 1:
                SyncAgent.getInstance(getContext()).syncFavorites();
                return true;
            default:
                return false;
        }
    }
}
