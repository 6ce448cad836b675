/*
 * Supplies the favourite-site list in two modes, chosen in `onInit`. In normal mode,
 * `reloadTrigger` drives a switchMap: false detaches the database source, and true attaches
 * `observeAllSites`. In search mode, the selected host drives `observeByHost`. Every result passes
 * through `showSites`, which updates the loading and empty-message state and moves `only_click`
 * and `18x` to the end before setting `sitesLiveData`. `onInit` must run before `getSitesLive`,
 * because the mediator is attached to the source built there. Removal builds a confirmation Bundle
 * first, then marks the selected hosts deleted on the IO executor.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 *
 * user's favourite sites
 *
 */
public class FavSitesVM extends BaseSitesVM<FavSite> {

    /**
     * Starts true; search mode clears it in `onInit`, and `showSites` clears it when data arrives.
     */
    private final MutableLiveData<Boolean> loadingLive = new MutableLiveData<>(true);

    private final MutableLiveData<String> emptyMessageLive = new MutableLiveData<>(null);

    private final SingleLiveEvent<Bundle> confirmEvent = new SingleLiveEvent<Bundle>();

    /**
     * False maps to a null source (nothing observed), true to the all-sites query; see
     * `getFavSitesSource`.
     */
    private final MutableLiveData<Boolean> reloadTrigger = new MutableLiveData<>(false);

    private final PrefsHelper prefsHelper;

    private final SyncHelper syncHelper;

    private LiveData<List<FavSite>> sitesSource;
    private LiveData<Boolean> hasQueryLive;
    private LiveData<Boolean> hasSitesLive;

    public FavSitesVM(Application app, Bundle args, MyDatabase db, MyDatabase db2, SyncHelper syncHelper, PrefsHelper ph, PluginsHelper ph2) {
        super(app, args, db, db2, ph, ph2);
        this.syncHelper = syncHelper;
        prefsHelper = ph;
    }

    /**
     * Called on the main thread by the mediator; the received list is reordered in place before
     * being published.
     */
    private void showSites(List<FavSite> sites) {
        loadingLive.setValue(false);

        if (sites.isEmpty()) {
            String msg;
            if (isSearchMode()) {
                msg = getString(R.string.fav_sites_label_msg_no_sites_related);
            } else {
                msg = getString(R.string.fav_sites_label_msg_no_my_sites);
            }
            emptyMessageLive.setValue(msg);
        } else {
            emptyMessageLive.setValue(null);
        }

        // order only_click,18x at last
        String[] arr = new String[] {
                "only_click",
                "18x"
        };

        FavSite site = new FavSite();
        for (String a : arr) {
            site.host = a;
            int i = sites.indexOf(site);
            if (i >= 0) {
                sites.add(sites.remove(i));
            }
        }

        sitesLiveData.setValue(sites);
    }

    private LiveData<List<FavSite>> searchSites(String query) {
        // A null or blank query clears the list and message, and returning null leaves the
        // switchMap with no source.
        if (query != null && query.trim().length() != 0) {
            return database.favSiteDao().observeByHost(query);
        }

        sitesLiveData.setValue(null);
        emptyMessageLive.setValue(null);
        return null;
    }

    /**
     * Runs on the IO thread, so the trigger is set with postValue after the 350 ms pause.
     */
    private void delayThenReload() {
        SystemClock.sleep(350);
        reloadTrigger.postValue(true);
    }

    private void removeSites(List<String> hosts, List<FavSite> removed) {
        // The flag from `hasSyncedId14` for the current sync items is passed to the DAO together
        // with the hosts.
        final boolean has14 = syncHelper.hasSyncedId14(prefsHelper.getSyncItems());

        database.favSiteDao().setDeletedByHosts(has14, hosts);

        int count = removed.size();
        // The snackbar count is the number of selected sites, not the number of rows the DAO
        // changed.
        String msg = formatString(R.string.fav_sites_snackbar_msg_remove_selected_sites, count);

        showSnackbar(msg);
    }

    /**
     * Both this and `hasText` are true whenever an empty-list message is set, so `hasQueryLive`
     * (normal mode) and `hasSitesLive` follow that message.
     */
    private static Boolean isNotNull(String s) {
        return s != null;
    }

    private LiveData<List<FavSite>> getFavSitesSource(Boolean reload) {
        if (!reload) {
            return null;
        }
        return database.favSiteDao().observeAllSites();
    }

    private static Boolean hasText(String s) {
        return s != null;
    }

    public LiveData getEmptyMessage() {
        return emptyMessageLive;
    }

    public LiveData getLoading() {
        return loadingLive;
    }

    @Override
    protected void onInit() {
        super.onInit();

        if (isSearchMode()) {
            loadingLive.setValue(false);

            // In search mode there is no reload trigger; the list follows the selected host as the
            // query.
            hasQueryLive = new MutableLiveData<>(false);
            sitesSource = Transformations.switchMap(getSelectedHostLiveData(), this::searchSites);
        } else {
            hasQueryLive = Transformations.map(emptyMessageLive, FavSitesVM::isNotNull);
            // load the user favourite sites
            sitesSource = Transformations.switchMap(reloadTrigger, this::getFavSitesSource);
        }

        hasSitesLive = Transformations.map(emptyMessageLive, FavSitesVM::hasText);
    }

    void reloadSites() {
        // Setting false first detaches the current database source, so the later true attaches a
        // fresh query; during the delay no list updates arrive.
        reloadTrigger.setValue(false);
        emptyMessageLive.setValue(null);
        loadingLive.setValue(true);

        NovelApp.getIoExecutor().execute(this::delayThenReload);
    }

    void removeSelected() {
        // The selected items are captured before the action mode ends, and the background task
        // works only on these copies.
        final List<FavSite> removed = getSelectedItems();
        List<String> hosts = new ArrayList<>(removed.size());

        for (FavSite obj : removed) {
            hosts.add(obj.host);
        }

        finishActionMode();
        NovelApp.getIoExecutor().execute(() -> removeSites(hosts, removed));
    }

    void confirmRemove() {
        int count = getSelectedCount().getValue();
        String msg = formatString(R.string.fav_sites_confirm_msg_remove_selected_sites, count);

        // The event tag is what FavSitesFrag's bus listener matches to call `removeSelected`.
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(FavSitesFrag.EVENT_REMOVE);
        builder.setMessage(msg);
        Bundle b = builder.build();
        confirmEvent.setValue(b);
    }

    LiveData<List<FavSite>> getSitesLive() {
        // The mediator is created on the first call only, and is attached to the source built in
        // `onInit`. Outside search mode, that first call also starts the initial reload.
        if (sitesLiveData == null) {
            sitesLiveData = new MediatorLiveData<List<FavSite>>();
            sitesLiveData.addSource(sitesSource, this::showSites);

            if (!isSearchMode()) {
                reloadSites();
            }
        }
        return sitesLiveData;
    }

    public LiveData getHasQuery() {
        return hasQueryLive;
    }

    public LiveData getHasSites() {
        return hasSitesLive;
    }

    LiveData<Bundle> getConfirmEvent() {
        return confirmEvent;
    }
}
