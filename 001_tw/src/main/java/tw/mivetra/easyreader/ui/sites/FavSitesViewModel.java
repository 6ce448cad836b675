/*
 * Feeds the favourite-site list screen from FavSiteDao. getFavSites builds sitesLiveData once,
 * from the search query in search mode or from the busy flag otherwise, plus the change counter
 * that schedules a sync. showSites then publishes each list and sets the empty, message and
 * refreshing flags. onLoad has to run before getFavSites, which uses the DAO list and dataChanges.
 * Removal goes through a confirm event with code 13001, and deletion by host runs on the disk IO
 * executor.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.FavSiteDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public class FavSitesViewModel extends BaseSitesViewModel<FavSite> {

    private FavSiteDao favSiteDao;
    private LiveData<List<FavSite>> favSites;

    private final SingleLiveEvent<Boolean> refreshEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<ConfirmDialogEvent> confirmEvent = new SingleLiveEvent<>();
    private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();

    public FavSitesViewModel(Context context, Bundle extras) {
        super(context, extras);
    }

    /**
     * Chooses the empty text. A null list sets empty but shows no message. An empty list shows "no
     * sites related" for a non-blank search query, nothing for a blank one, and "no my sites"
     * outside search mode.
     */
    private void showSites(List<FavSite> sites) {
        hideLoading();

        // attach the search query to each site
        if (isSearchMode()) {
            String query = getSearchQuery().getValue();
            if (sites != null) {
                for (FavSite site : sites) {
                    site.query = query;
                }
            }
        }

        empty.set(sites == null || sites.isEmpty());
        sitesLiveData.o(sites);

        if (sites != null && sites.isEmpty()) {
            // in search mode
            if (isSearchMode()) {
                String query = getSearchQuery().getValue();
                if (TextUtils.isEmpty(query)) {
                    message.set(null);
                } else {
                    message.set(getString(R.string.msg_no_sites_related));
                }
            } else {
                message.set(getString(R.string.msg_no_my_sites));
            }
        } else {
            message.set(null);
        }
    }

    private void showLoading() {
        empty.set(false);
        message.set(null);
        refreshing.set(true);
    }

    private void hideLoading() {
        refreshing.set(false);
    }

    private void deleteSites(List<String> sites) {
        favSiteDao.delete(getContext(), sites);
    }

    /**
     * A null or whitespace-only query, e.g. "   ", clears the list through showSites(null) and
     * returns null instead of asking the DAO.
     */
    private LiveData searchSites(String query) {
        if (query == null || query.trim().length() == 0) {
            showSites(null);
            return null;
        }

        return favSiteDao.search(query);
    }

    private LiveData favSitesWhen(Boolean show) {
        if (!show) {
            return null;
        }

        return favSites;
    }

    /**
     * Null or zero counts are ignored; any other count only re-arms the 500 ms sync in
     * scheduleRefresh.
     */
    private void onDataChanged(Integer count) {
        if (count != null && count != 0) {
            scheduleRefresh();
        }
    }

    /**
     * Runs on NovelApp.getExecutor(), so the 350 ms sleep blocks a worker thread. With delay it
     * only waits; without it, reloadSites is queued on the main executor. In both cases postBusy
     * follows.
     */
    private void loadSites(boolean delay) {

        if (delay) {
            SystemClock.sleep(350L);
        } else {
            NovelApp.mainExecutor().execute(this::reloadSites);
        }

        postBusy();
    }

    /**
     * Reads the value favSites holds right now. Before the DAO has delivered one, this is null and
     * showSites marks the list empty.
     */
    private void reloadSites() {
        showSites(favSites.getValue());
    }

    /**
     * showLoading runs on the caller's thread before the work is queued, so refreshing is set
     * while loading proceeds.
     */
    private void startLoad(boolean delay) {
        showLoading();
        NovelApp.getExecutor().execute(() -> loadSites(delay));
    }

    public void confirmRemove() {
        String content = getString(R.string.msg_remove_selected_sites, getSelectedCount());
        confirmEvent.o(new ConfirmDialogEvent(13001, content));
    }

    public void removeSelected() {
        Collection<FavSite> sites = getSelectedValues();

        // Deletion is keyed by host alone, and the snackbar count is the number of hosts
        // collected. With nothing selected neither happens, though action mode is still suspended.
        List<String> hosts = new ArrayList<>(sites.size());
        for (FavSite site : sites) {
            hosts.add(site.host);
        }

        if (!hosts.isEmpty()) {
            NovelApp.diskIO().execute(() -> deleteSites(hosts));
            showSnackbar(getString(R.string.msg_remove_selected_sites, hosts.size()));
        }

        suspendActionMode();
    }

    public ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    /**
     * Later calls return the same mediator. Only outside search mode does the first call start a
     * delayed load.
     */
    public LiveData<List<FavSite>> getFavSites() {
        if (sitesLiveData == null) {
            sitesLiveData = new MediatorLiveData<>();

            // showing search results
            if (isSearchMode()) {
                LiveData<List<FavSite>> livedata = Transformations.a(getSearchQuery(), this::searchSites);
                sitesLiveData.addSource(livedata, this::showSites);
            } else {
                LiveData<List<FavSite>> livedata = Transformations.a(getBusy(), this::favSitesWhen);
                sitesLiveData.addSource(livedata, this::showSites);
            }

            sitesLiveData.addSource(dataChanges, this::onDataChanged);

            if (!isSearchMode()) {
                startLoad(true);
            }
        }
        return sitesLiveData;
    }

    public LiveData<Boolean> getRefreshEvent() {
        return refreshEvent;
    }

    @Override
    public void onLoad() {
        super.onLoad();

        favSiteDao = MyDatabase.getInstance(getContext()).favSiteDao();
        favSites = favSiteDao.getAll();
    }

    public LiveData<ConfirmDialogEvent> getConfirmEvent() {
        return confirmEvent;
    }

    public void requestRefresh() {
        refreshEvent.o(Boolean.TRUE);
    }

    public void refresh() {
        startLoad(false);
    }
}
