/*
 * Backs a per-site novel list with the user's favorites for one site, published as a map keyed by
 * novel URL. onLoad opens the database, binds the DAO and creates the favorites and favorite-count
 * LiveData queries. getFavoritesMap then merges both into one MediatorLiveData, so it must be
 * called after onLoad. Favorite writes run on the app executor while cover fetches start at once,
 * and each non-zero favorite count schedules a debounced settings sync through the handler.
 */
package tw.mivetra.easyreader.ui;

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
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class NovelListViewModel extends ActionModeViewModel<Novel> {

    /**
     * Handler(Callback) binds to the looper of the thread that builds the view model and routes
     * its messages to handleMessage.
     */
    private final Handler handler = new Handler(this::handleMessage);

    private String site;

    private LiveData<Integer> favCount;

    private LiveData<List<Favorite>> favoritesSource;

    private MediatorLiveData<Map<String, Favorite>> favoritesMap;

    private FavoriteDao favoriteDao;

    public NovelListViewModel(Context context, Bundle args) {
        super(context);
        site = args.getString("tw.mivetra.easyreader.SITE");
    }

    @Override
    protected void onItemRemoved(Novel item) {
    }

    /**
     * Removing any pending message 1 before posting a new one turns a burst into one sync: changes
     * at 0, 200 and 400 ms fire a single request at 900 ms.
     */
    private void scheduleSync() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    private void saveFavorite(String host, String name, String url, String author) {
        favoriteDao.insert(getContext(), host, name, url, author);
    }

    /**
     * Novels already marked favorite are skipped, so if every novel is already a favorite
     * insertAll gets an empty list. Runs on the executor and relies on favoriteDao from onLoad.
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
     * A null or zero count schedules nothing, so a sync is requested only while at least one
     * favorite exists.
     */
    private void onFavCountChanged(Integer counts) {
        if (counts == null) return;
        if (counts == 0) return;

        scheduleSync();
    }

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
        // On a null list nothing is published, so observers keep the last map they
        // received. Entries with the same URL collapse to the last one.
        if (favorites == null) return;

        for (Favorite favorite : favorites) {
            map.put(favorite.url, favorite);
        }
        favoritesMap.setValue(map);
    }

    public void addFavorite(String host, String name, String url, String author, String cover) {
        // The insert runs on the executor, and the cover fetch below starts without waiting for it
        // to finish.
        NovelApp.getExecutor().execute(() -> saveFavorite(host, name, url, author));

        // submit the cover service
        if (cover != null) {
            GetNovelCoverService.fetchCover(getContext(), host, name, url, cover);
        }
    }

    /**
     * An empty list returns before any work. Covers are requested for every novel with a non-null
     * cover, including novels that saveNovelsAsFavorites skips because they are already favorites.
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

    public LiveData<Map<String, Favorite>> getFavoritesMap() {
        // Built once, on the first call. Both sources are assigned in onLoad, so calling this
        // earlier would pass null sources to addSource.
        if (favoritesMap == null) {
            favoritesMap = new MediatorLiveData<>();
            favoritesMap.addSource(favoritesSource, this::publishFavorites);
            favoritesMap.addSource(favCount, this::onFavCountChanged);
        }
        return favoritesMap;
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
        // The current time is read once here, so the query keeps the load time for all later
        // emissions.
        favoritesSource = favoriteDao.findBySite(site, TimeUtils.currentTime());
        favCount = favoriteDao.getFavCount();
    }
}
