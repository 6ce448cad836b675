/*
 * Supplies the downloaded-novels list for the download fragment in one of two modes, chosen by a
 * constructor extra. In search mode the list follows searchQuery through searchDownloads; in
 * normal mode it follows refreshTrigger through loadDownloads. onLoad must run before getNovels,
 * because it creates the DAOs and sourceList, which getNovels wraps in the dlNovels mediator. In
 * normal mode the first getNovels call schedules a delayed filter key on the app executor, and
 * scheduleRefresh does the same later. Each list passed to publishList goes into dlNovels, and any
 * novel with a negative count gets a background recount.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.DLNovelDao;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.FavoriteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class MyDownloadFragViewModel extends ActionModeViewModel<DLNovel> {

    private FavoriteDao favoriteDao;
    private DLNovelDao dlNovelDao;

    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();
    /**
     * loadDownloads uses the key only to test for null; the sort and filter preferences are reread
     * on every load.
     */
    private final MutableLiveData<String> refreshTrigger = new MutableLiveData<>();

    private LiveData<List<DLNovel>> sourceList;
    private MediatorLiveData<List<DLNovel>> dlNovels;

    /**
     * Set only in the constructor and false when there are no extras, so the branch taken in
     * onLoad is fixed for this instance.
     */
    private boolean searchMode;

    public MyDownloadFragViewModel(Context context, Bundle extras) {
        super(context);
        if (extras != null) {
            searchMode = extras.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();

        favoriteDao = MyDatabase.getInstance(getContext()).favoriteDao();
        dlNovelDao = MyDatabase.getInstance(getContext()).dlNovelDao();

        if (searchMode) {
            sourceList = Transformations.a(
                    searchQuery,
                    this::searchDownloads);
        } else {
            sourceList = Transformations.a(
                    refreshTrigger,
                    this::loadDownloads);
        }
    }

    @Override
    protected List<DLNovel> getItems() {
        return null;
    }

    @Override
    protected void onItemChanged(DLNovel item) {
    }

    @Override
    public String getItemKey(DLNovel dlNovel) {
        return null;
    }

    /**
     * Uses the DAO created in onLoad, so this must not be called earlier.
     */
    public void saveFavorites(List<Favorite> favorites) {
        favoriteDao.add(getContext(), favorites);
    }

    public int countByIds(List<Integer> ids) {
        return dlNovelDao.countByIds(ids);
    }

    /**
     * For a null key, passes null to dlNovels.o when the mediator exists and returns null instead
     * of a query.
     */
    private LiveData loadDownloads(String keyEcho) {
        if (keyEcho == null) {
            if (dlNovels != null) {
                dlNovels.o(null);
            }
            return null;
        }

        int sort = PrefsUtils.getDLSort(getContext());
        int byType = PrefsUtils.getDLSortType(getContext());
        boolean downloadOnly = PrefsHelper.getInstance(getContext()).show_downloaded_only();
        boolean hideVolume = PrefsUtils.isDLHideVolume(getContext());

        return dlNovelDao.loadNovels(sort,
                byType,
                downloadOnly,
                hideVolume);
    }

    /**
     * A blank query is treated like null, e.g. "  " trims to length 0 and gives no query.
     */
    private LiveData searchDownloads(String query) {
        if (query == null || query.trim().length() == 0) {
            if (dlNovels != null) {
                dlNovels.o(null);
            }
            return null;
        }

        int sort = PrefsUtils.getDLSort(getContext());
        int byType = PrefsUtils.getDLSortType(getContext());

        LiveData<List<DLNovel>> data = dlNovelDao.searchNovels(
                sort,
                byType,
                query,
                PrefsHelper.getInstance(getContext()).show_downloaded_only(),
                PrefsUtils.isDLHideVolume(getContext()));
        return data;
    }

    /**
     * The mediator is created only on the first call; later calls return the same instance.
     * sourceList must already be set by onLoad.
     */
    public LiveData<List<DLNovel>> getNovels() {
        if (dlNovels == null) {

            dlNovels = new MediatorLiveData<>();
            dlNovels.p(sourceList, list -> this.publishList(list));

            if (!searchMode) {
                // on search mode, searchQuery will be empty by default
                NovelApp.getExecutor().execute(this::scheduleKeyRefresh);
            }
        }
        return dlNovels;
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String q) {
        searchQuery.o(q);
    }

    public void scheduleRefresh() {
        // Can be called repeatedly; each call pushes a freshly built key after the delay.
        NovelApp.getExecutor().execute(this::scheduleKeyRefreshOnce);
    }

    /*
     *  bg thread
     */
    private void scheduleKeyRefresh() {
        // Sleeps 350 ms on the executor thread, so the key arrives at least that long after
        // scheduling.
        SystemClock.sleep(350);
        refreshTrigger.m(buildFilterKey());
    }

    /**
     * needsleep adds the same 350 ms delay before the table is replaced.
     */
    public void replaceDownloadsAsync(List<DLNovel> downloads, final boolean needsleep) {
        NovelApp.getExecutor().execute(() -> this.replaceDownloads(needsleep, downloads));
    }

    /*
     *  bg thread
     */
    private void replaceDownloads(boolean sleep, List<DLNovel> downloads) {
        if (sleep) SystemClock.sleep(350);

        // Deletes before inserting, so afterwards the table holds only the given list.
        dlNovelDao.deleteAll();
        dlNovelDao.insert(downloads);

        // A new filter key is pushed only when the replacement list is empty.
        if (downloads.isEmpty()) {
            refreshTrigger.m(buildFilterKey());
        }
    }

    /*
     *  bg thread
     */
    private void scheduleKeyRefreshOnce() {
        SystemClock.sleep(350);
        String keyEcho = buildFilterKey();
        refreshTrigger.m(keyEcho);
    }

    /**
     * Joins the four preferences with underscores, e.g. sort 1, type 0, downloaded-only true and
     * hide-volume false give "1_0_true_false".
     */
    private String buildFilterKey() {
        return PrefsUtils.getDLSort(getContext())
                + "_"
                + PrefsUtils.getDLSortType(getContext())
                + "_"
                + PrefsHelper.getInstance(getContext()).show_downloaded_only()
                + "_"
                + PrefsUtils.isDLHideVolume(getContext());
    }

    private void publishList(List<DLNovel> list) {
        dlNovels.o(list);
        updateMissingCounts(list);
    }

    private void updateMissingCounts(List<DLNovel> list) {
        for (DLNovel n : list) {
            // Queues one recount for each novel where either count is below zero, e.g. dlCount -1
            // with tmpCount 3 still triggers a recount.
            if (n.dlCount < 0 || n.tmpCount < 0) {
                NovelApp.runInBackground(new UpdateDLandTmpCountRunnable(getContext(), n.novelId));
            }
        }
    }

}
