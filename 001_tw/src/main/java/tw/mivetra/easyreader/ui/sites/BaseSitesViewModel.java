/*
 * Shared view-model base for site lists. It holds the bindable list-screen flags, one-shot events
 * for opening, messages, option dialogs and searches, and the query string, while subclasses own
 * sitesLiveData. openItem and search check each site's host with PluginsHelper before passing
 * sites on, and search narrows a multi-site request to hosts that support searching. onLoad
 * fetches dataChanges from the favourite-site DAO, so it has to run before a subclass wires that
 * source into its list.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public abstract class BaseSitesViewModel<T extends GenericSite> extends ActionModeViewModel<T> {

    protected MediatorLiveData<List<T>> sitesLiveData;

    /**
     * Bindable state for the list screen: refreshing for the loading indicator, empty when there
     * is nothing to show, and message for the text shown in that case.
     */
    public final ObservableBoolean refreshing = new ObservableBoolean(false);
    public final ObservableBoolean empty = new ObservableBoolean(false);
    public final ObservableField<String> message = new ObservableField<String>();

    // the selected site
    private final SingleLiveEvent<T> selectedSite = new SingleLiveEvent<>();

    private final SingleLiveEvent<String> messages = new SingleLiveEvent<>();

    protected final SingleLiveEvent<OptionDialogEvent> optionDialog = new SingleLiveEvent<>();

    private final OptionsResultEvent optionsResult = new OptionsResultEvent();

    private final SnackbarMessage snackbar = new SnackbarMessage();

    private final SingleLiveEvent<Boolean> busy = new SingleLiveEvent<>();

    private final SingleLiveEvent<List<T>> allSitesEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<List<T>> selectedSitesEvent = new SingleLiveEvent<>();

    // sites to search
    private final SingleLiveEvent<List<T>> searchSitesEvent = new SingleLiveEvent<>();

    // search query used to filter the sites
    private final MutableLiveData<String> searchQuery = new MutableLiveData<>();

    protected LiveData<Integer> dataChanges;

    /**
     * Read once from the construction extras; it stays false when extras is null or lacks the key.
     */
    private boolean searchMode;

    /**
     * The handler is built with only a callback, so it uses the looper of the thread that creates
     * the view model. Every message it handles, whatever its what, ends in one sync request.
     */
    private Handler handler = new Handler(this::handleMessage);

    public BaseSitesViewModel(Context context, Bundle extras) {
        super(context);
        if (extras != null) {
            searchMode = extras.getBoolean("tw.mivetra.easyreader.EXTRA_IS_SEARCH");
        }
    }

    private boolean handleMessage(Message msg) {
        SyncAgent.getInstance(getContext()).requestSyncNovels();
        return true;
    }

    /**
     * Joins host and url with an underscore, e.g. host "abc" and url "/list" give "abc_/list", so
     * two sites sharing both fields get the same key.
     */
    @Override
    public final String getKey(T key) {
        return key.host + "_" + key.url;
    }

    public final LiveData<T> getSelectedSite() {
        return selectedSite;
    }

    public final LiveData<OptionDialogEvent> getOptionDialog() {
        return optionDialog;
    }

    public final OptionsResultEvent getOptionsResult() {
        return optionsResult;
    }

    protected LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    // sites to search
    public final LiveData<List<T>> getSearchSites() {
        return searchSitesEvent;
    }

    public final LiveData<List<T>> getAllSites() {
        return allSitesEvent;
    }

    public final LiveData<List<T>> getSelectedSites() {
        return selectedSitesEvent;
    }

    /**
     * Debounces sync requests: each call drops the pending message and re-arms a 500 ms one. Calls
     * at 0, 200 and 400 ms lead to a single requestSyncNovels at about 900 ms.
     */
    protected void scheduleRefresh() {
        int DELAY = 500;

        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, DELAY);
    }

    /**
     * The host "18x" is accepted without asking PluginsHelper. Any other host needs plugin
     * support, and an unsupported one leads to a message naming the site url instead of a
     * selection.
     */
    @Override
    protected final void openItem(T item) {
        boolean isSupported = item.host.equalsIgnoreCase("18x") || PluginsHelper.getInstance(getContext()).isSupported(item.host);

        if (isSupported) {
            selectedSite.o(item);
        } else {
            messages.o(getString(R.string.msg_site_not_supported, item.url));
        }
    }

    /**
     * Only request code 1010 is handled. Option 0 hands a copy of the selected sites to
     * allSitesEvent and option 1 hands one to selectedSitesEvent. For any option under that code,
     * action mode is then suspended.
     */
    public void onOptionsResult(OptionsResultEvent.Result result) {
        if (result == null) {
            return;
        }

        int requestCode = result.requestCode;
        int which = result.selectedOption;

        switch (requestCode) {
            case 1010: {
                switch (which) {
                    case 0: {
                        Collection<T> sites = getSelectedValues();
                        allSitesEvent.o(new ArrayList<>(sites));
                        break;
                    }
                    case 1: {
                        Collection<T> sites = getSelectedValues();
                        selectedSitesEvent.o(new ArrayList<>(sites));
                        break;
                    }
                }
                suspendActionMode();

                break;
            }
        }

    }

    protected LiveData<Boolean> getBusy() {
        return busy;
    }

    public final boolean isSitesEmpty() {
        return sitesLiveData == null || sitesLiveData.getValue() == null || sitesLiveData.getValue().isEmpty();
    }

    public final boolean isSearchMode() {
        return searchMode;
    }

    protected void postMessage(String msg) {
        messages.m(msg);
    }

    protected final void postSearchQuery(String query) {
        searchQuery.m(query);
    }

    public final void setSearchQuery(String query, boolean restore) {
        // no need to restore
        if (restore) {
            return;
        }

        searchQuery.o(query);
    }

    /**
     * all=false searches the selected sites, while all=true takes the whole current list only when
     * resume is set and otherwise starts empty. An empty set with resume false emits null. A
     * single site must be supported and searchable, or a message is shown and the method returns
     * before action mode is touched.
     */
    public final void search(boolean all, boolean resume) {
        List<T> searchSites = new ArrayList<>();

        if (!all) {
            Collection<T> sites = getSelectedValues();

            searchSites.addAll(sites);
        } else {
            // all filtered sites.
            if (resume) {
                if (sitesLiveData != null && sitesLiveData.getValue() != null) {
                    searchSites.addAll(sitesLiveData.getValue());
                }
            }
        }

        if (searchSites.isEmpty()) {
            if (!resume) {
                searchSitesEvent.o(null);
            }
        } else {
            if (searchSites.size() == 1) {
                GenericSite site = searchSites.get(0);

                if (!PluginsHelper.getInstance(getContext()).isSupported(site.host)) {
                    messages.o(getString(R.string.msg_site_not_supported, site.url));
                    return;
                }

                if (!PluginsHelper.getInstance(getContext()).isSearchSupported(site.host)) {
                    messages.o(getString(R.string.msg_no_search_function));
                    return;
                }
            } else {
                // Walks backwards so removing index i leaves the indices still to visit unchanged.
                for (int i = searchSites.size() - 1; i >= 0; i--) {
                    GenericSite site = searchSites.get(i);
                    if (!PluginsHelper.getInstance(getContext()).isSupported(site.host) || !PluginsHelper.getInstance(getContext()).isSearchSupported(site.host)) {
                        searchSites.remove(i);
                    }
                }

                if (searchSites.isEmpty()) {
                    messages.o(getString(R.string.msg_no_sites_to_search));
                    return;
                }
            }

            // Under all, only a set that ends with exactly one site is passed on. For example,
            // three sites filtered to two emit null, and three filtered to one emit that site.
            if (searchSites.size() != 1 && all) {
                searchSitesEvent.o(null);
            } else {
                searchSitesEvent.o(searchSites);
            }
        }

        if (!all) {
            suspendActionMode();
        }
    }

    protected void postBusy() {
        busy.m(Boolean.TRUE);
    }

    protected void showSnackbar(String msg) {
        snackbar.o(msg);
    }

    public void showMessage(String msg) {
        messages.o(msg);
    }

    /**
     * The request code travels inside the dialog event. Only 1010 builds a dialog, from the
     * pref_app_test_options array, and that is the code onOptionsResult acts on.
     */
    public void showOptionsDialog(int requestCode) {
        switch (requestCode) {
            case 1010: {
                optionDialog.o(new OptionDialogEvent(getStringArray2(R.array.pref_app_test_options), requestCode));
                break;
            }
        }
    }

    public final SnackbarMessage getSnackbar() {
        return snackbar;
    }

    public final LiveData<String> getMessages() {
        return messages;
    }

    /**
     * Hands FALSE to busy, then loads the change counter from the favourite-site DAO. A subclass
     * that adds dataChanges as a source must call this first.
     */
    @Override
    public void onLoad() {
        super.onLoad();

        busy.o(Boolean.FALSE);

        dataChanges = MyDatabase.getInstance(getContext()).favSiteDao().getChanges();
    }

    /**
     * sitesLiveData must already have been created by a subclass, and its value is null until a
     * first list is held.
     */
    @Override
    protected final List<T> getItems() {
        return sitesLiveData.getValue();
    }
}
