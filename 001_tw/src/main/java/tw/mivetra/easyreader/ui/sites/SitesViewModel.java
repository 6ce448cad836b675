/*
 * View model for a list of novel sites with two modes: the full catalogue (from the network or a
 * cached sites.json) and the user's own site list (read through a content provider), each also
 * usable as a search over the same data. Background AsyncTask subclasses build a DataLoadResult,
 * and their results reach mergedResults, the MediatorLiveData the view gets from getResults. In
 * search mode, text from debounceQuery travels through the handler into query, whose
 * transformation starts the load. Selection is kept in selectedSites keyed by host and mirrored
 * into hasSelection and selectedCount. init must run before getResults and before any selection or
 * click handling, because it creates mySitesEvent and gives hasSelection its first value.
 */
package tw.mivetra.easyreader.ui.sites;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableMap;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.provider.SitesHelper;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.MySitesLiveEvent;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.NotiResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public class SitesViewModel extends BaseViewModel implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * What codes for handler messages: a delayed reload request and a delayed search query.
     */
    private static final int MSG_SITE_RELOAD = 1;
    private static final int MSG_QUERY_DEBOUNCE = 2;
    /**
     * Id put in the ConfirmDialogEvent that removeSelected sends before it deletes anything.
     */
    private static final int CONFIRM_REMOVE_SITES = 13001;

    /**
     * Starts true. A load with progress sets it false, and a finished catalogue load sets it back
     * to searchMode, so it stays true after search results arrive.
     */
    private final ObservableBoolean initial = new ObservableBoolean(true);
    private final ObservableBoolean loading = new ObservableBoolean();
    private final ObservableBoolean empty = new ObservableBoolean();
    private final ObservableBoolean editable = new ObservableBoolean();
    private final ObservableField<String> message = new ObservableField<>();
    /**
     * Hosts that are in the user's own list, each mapped to 1. Only the keys matter, since every
     * lookup is containsKey.
     */
    private final ObservableMap<String, Integer> favedHosts = new ObservableArrayMap<>();
    /**
     * Keyed by host, so a host is selected at most once. updateSelection never adds a site whose
     * host is null.
     */
    private final ObservableMap<String, NovelSite> selectedSites = new ObservableArrayMap<>();

    /**
     * The only result stream the view observes. Its sources are sitesResult or mySitesResult,
     * depending on mode, plus mySitesEvent. Each setup method adds them once.
     */
    private MediatorLiveData<DataLoadResult> mergedResults = new MediatorLiveData<>();
    /**
     * In search mode this is the object returned by Transformations.a over query. Otherwise it is
     * a plain MutableLiveData that LoadSitesTask hands its result to.
     */
    private MutableLiveData<DataLoadResult> sitesResult;
    private MutableLiveData<DataLoadResult> mySitesResult;
    private MySitesLiveEvent mySitesEvent;
    /**
     * In search mode both load tasks hand their results here, and the query transformations return
     * this same object for every input.
     */
    private MutableLiveData<DataLoadResult> searchResult = new MutableLiveData<>();

    private final MutableLiveData<Boolean> hasSelection = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedCount = new MutableLiveData<>();
    private final MutableLiveData<String> query = new MutableLiveData<>();

    private final SingleLiveEvent<Void> reloadEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> prefsChangedEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<NovelSite> siteClickEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<ArrayList<NovelSite>> addSitesEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<ArrayList<NovelSite>> removeSitesEvent = new SingleLiveEvent<>();

    private final SnackbarMessage snackbar = new SnackbarMessage();
    private final SingleLiveEvent<ConfirmDialogEvent> confirmEvent = new SingleLiveEvent<>();
    private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();
    private final OptionsResultEvent optionsResult = new OptionsResultEvent();
    private final NotiResultEvent notiResult = new NotiResultEvent();

    /**
     * At most one of each task is tracked. Starting a new one cancels the previous one, and
     * onResult sets the field back to null.
     */
    private LoadSitesTask loadSitesTask;
    private LoadMySitesTask loadMySitesTask;
    private ImportTask importTask;
    private boolean searchMode;
    /**
     * Holds the constructor's editable argument and picks the my-sites code paths in getResults
     * and reload.
     */
    private boolean mySitesMode;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view model. It turns delayed messages into a reloadEvent call or into the debounced
     * query string.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SITE_RELOAD:
                    reloadEvent.call();
                    break;
                case MSG_QUERY_DEBOUNCE:
                    // The message object is the text passed to debounceQuery. It reaches query
                    // only after 250 ms pass with no newer input.
                    query.b((String) msg.obj);
                    break;
            }
        }
    };

    public SitesViewModel(Context context, boolean searchMode, boolean editable) {
        super(context);
        this.searchMode = searchMode;
        this.mySitesMode = editable;
    }

    /**
     * hasSelection gets a new value only when "anything selected" flips. For example, going from 2
     * to 3 selected leaves it alone while selectedCount gets 3. The Boolean unboxing needs init to
     * have seeded hasSelection first.
     */
    private void updateSelectionState() {
        int count = selectedSites.size();
        if (hasSelection.getValue() != (count > 0)) {
            hasSelection.b(count > 0);
        }
        selectedCount.b(count);
    }

    /**
     * doit is true only on the first call, so sources are added and the first reload starts once,
     * however often getResults runs. In search mode the transformation passes null to searchResult
     * for blank text. For any other text it starts loadMySites and returns searchResult, which
     * that task fills later.
     */
    private void setupMySitesResults() {
        boolean doit = mySitesResult == null;

        if (searchMode) {
            if (mySitesResult == null) {
                mySitesResult = (MutableLiveData<DataLoadResult>) Transformations.a(query, input -> {
                    if (input == null || input.trim().length() == 0) {
                        searchResult.b(null);
                        return searchResult;
                    } else {
                        loadMySites(input, false);
                        return searchResult;
                    }
                });
            }
        } else {
            if (mySitesResult == null) mySitesResult = new MutableLiveData<>();
        }

        if (doit) {
            mergedResults.addSource(mySitesResult, this::observeResults);
            // In my-sites mode, each mySitesEvent value is turned into a full result. An empty or
            // null list gets the no-related message in search mode, or the no-my-sites message
            // otherwise, before the result goes to mergedResults.
            mergedResults.addSource(mySitesEvent, result -> {
                DataLoadResult loadResult = new DataLoadResult();

                if (result != null && !result.isEmpty()) {
                    loadResult.sites.addAll(result);
                } else if (searchMode) {
                    loadResult.message = getContext().getString(R.string.msg_no_sites_related);
                } else {
                    loadResult.message = getContext().getString(R.string.msg_no_my_sites);
                }

                message.set(loadResult.message);
                empty.set(loadResult.sites.isEmpty());

                observeResults(loadResult);
            });

            // A search-mode list stays empty until a non-blank query arrives. The plain list loads
            // at once, with progress.
            if (!searchMode) {
                reloadMySites(true);
            }
        }
    }

    public ObservableBoolean getEditable() {
        return editable;
    }

    public SingleLiveEvent<ArrayList<NovelSite>> getRemoveSitesEvent() {
        return removeSitesEvent;
    }

    public LiveData<String> getErrorEvent() {
        return errorEvent;
    }

    /**
     * Replaces the selection with the shown sites that were not selected. For example, with A, B
     * and C shown and A selected, the result is B and C. Selected hosts that are not in the
     * current list are dropped.
     */
    public void invertSelection() {
        DataLoadResult loadResult = mergedResults.getValue();
        if (loadResult != null && !loadResult.sites.isEmpty()) {
            Map<String, NovelSite> temp = new HashMap<>();
            for (NovelSite site : loadResult.sites) {
                if (selectedSites.containsKey(site.host)) {
                    continue;
                }
                temp.put(site.host, site);
            }

            selectedSites.clear();
            selectedSites.putAll(temp);

            updateSelectionState();
        }
    }

    /**
     * The values are copied into a new list before clearSelection empties the map, so the event
     * keeps its sites.
     */
    public void requestAddSelected() {
        addSitesEvent.b(new ArrayList<>(selectedSites.values()));
        clearSelection();
    }

    /**
     * Passes the current result's own list, not a copy. Nothing is sent when the list is empty or
     * no result exists.
     */
    public void requestAddAll() {
        DataLoadResult loadResult = mergedResults.getValue();
        if (loadResult != null && !loadResult.sites.isEmpty()) {
            addSitesEvent.b(loadResult.sites);
        }
    }

    /**
     * Adds every shown site that is not yet selected and keeps earlier selections, including ones
     * that are no longer shown.
     */
    public void selectAllSites() {
        DataLoadResult loadResult = mergedResults.getValue();
        if (loadResult != null && !loadResult.sites.isEmpty()) {
            Map<String, NovelSite> temp = new HashMap<>();
            for (NovelSite site : loadResult.sites) {
                if (selectedSites.containsKey(site.host)) {
                    continue;
                }
                temp.put(site.host, site);
            }

            selectedSites.putAll(temp);

            updateSelectionState();
        }
    }

    /**
     * Copies the selection before clearing it, as requestAddSelected does, and leaves the actual
     * removal to whoever handles removeSitesEvent.
     */
    public void requestRemoveSelected() {
        removeSitesEvent.b(new ArrayList<>(selectedSites.values()));
        clearSelection();
    }

    private void observeResults(DataLoadResult result) {
        mergedResults.b(result);
    }

    /**
     * Picks the setup by mode, then returns the same mergedResults each time. Calls after the
     * first add no sources and start no load.
     */
    public MediatorLiveData<DataLoadResult> getResults() {
        if (mySitesMode) {
            setupMySitesResults();
        } else {
            setupSitesResults();
        }
        return mergedResults;
    }

    /**
     * Mirrors setupMySitesResults for the catalogue. Here mySitesEvent only refreshes favedHosts
     * and the isFaved flags of the sites already shown, and sends nothing new to mergedResults.
     * For example, if the user's list holds host x, favedHosts becomes {x: 1} and a shown site x
     * gets isFaved set to true.
     */
    private void setupSitesResults() {
        boolean doit = sitesResult == null;

        if (searchMode) {
            if (sitesResult == null) {
                sitesResult = (MutableLiveData<DataLoadResult>) Transformations.a(query, input -> {
                    if (input == null || input.trim().length() == 0) {
                        searchResult.b(null);
                        return searchResult;
                    } else {
                        loadSites(input, false);
                        return searchResult;
                    }
                });
            }
        } else {
            if (sitesResult == null) sitesResult = new MutableLiveData<>();
        }

        if (doit) {
            mergedResults.addSource(sitesResult, this::observeResults);
            mergedResults.addSource(mySitesEvent, result -> {
                Map<String, Integer> favedHosts = new HashMap<>();
                if (result != null) {
                    for (NovelSite site : result) {
                        favedHosts.put(site.host, 1);
                    }
                }

                // The field map is cleared and refilled in place, not replaced, so anyone holding
                // it through getFavedHosts sees the new keys.
                this.favedHosts.clear();
                this.favedHosts.putAll(favedHosts);

                DataLoadResult loadResult = mergedResults.getValue();
                if (loadResult != null && !loadResult.sites.isEmpty()) {
                    for (NovelSite site : loadResult.sites) {
                        site.isFaved = favedHosts.containsKey(site.host);
                    }
                }
            });

            if (!searchMode) {
                reloadSites(true);
            }
        }
    }

    public ObservableBoolean getEmpty() {
        return empty;
    }

    /**
     * Each call drops any pending query message and schedules a new one 250 ms later. For example,
     * "a", "ab" and "abc" typed less than 250 ms apart deliver only "abc".
     */
    public void debounceQuery(String input) {
        handler.removeMessages(MSG_QUERY_DEBOUNCE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_QUERY_DEBOUNCE, input), 250L);
    }

    /**
     * Undoes the listener registration made in init.
     */
    @Override
    protected void onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Seeds hasSelection and selectedCount so later reads of hasSelection have a value. It creates
     * mySitesEvent, which both setup methods add as a source.
     */
    @Override
    public void init() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        editable.set(mySitesMode);
        hasSelection.b(false);
        selectedCount.b(0);
        mySitesEvent = new MySitesLiveEvent(getContext());
    }

    /**
     * Only hosts not already in favedHosts are inserted, on the app executor. The snackbar count
     * matches the inserted sites. For example, with 3 selected and 1 already faved, 2 are added
     * and the snackbar says 2. If all selected sites are faved, no snackbar appears, but the
     * selection is still cleared.
     */
    @SuppressLint("StaticFieldLeak")
    public void addSelectedSites() {
        if (selectedSites.isEmpty()) {
            return;
        }

        ArrayList<ContentValues> cvs = new ArrayList<>(selectedSites.size());
        for (NovelSite site : selectedSites.values()) {
            if (favedHosts.containsKey(site.host)) continue;
            cvs.add(site.toCv());
        }

        if (!cvs.isEmpty()) {
            NovelApp.getExecutor().execute(() -> {
                new SitesHelper(getContext()).addSites(false, cvs.toArray(new ContentValues[0]));
            });

            showSnackbar(getContext().getString(R.string.msg_add_selected_sites_done, cvs.size()));
        }

        clearSelection();
    }

    /**
     * Deletes the cached sites.json that offline loads and imports use. In offline mode with no
     * message showing, it reloads. If a list was shown, the reload runs with progress and no
     * snackbar. Otherwise it reloads without progress and then shows the snackbar. In online mode
     * it only shows the snackbar.
     */
    public void clearOfflineSites() {
        File file = new File(getContext().getCacheDir(), "sites.json");
        FileUtils.deleteFile(getContext(), file);

        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        if (prefs.offline_sites()) {
            DataLoadResult loadResult = mergedResults != null ? mergedResults.getValue() : null;
            boolean has_faved = loadResult != null && !loadResult.sites.isEmpty();
            boolean done = message.get() == null;
            if (done) {
                reloadSites(has_faved);

                // if sites are shown, just reload them
                if (has_faved) {
                    return;
                }
            }
        }

        showSnackbar(getContext().getString(R.string.msg_clear_offline_sites_done));
    }

    private void showSnackbar(String text) {
        snackbar.b(text);
    }

    /**
     * Resets both values directly, without the comparison that updateSelectionState makes.
     */
    public void clearSelection() {
        selectedSites.clear();
        hasSelection.b(false);
        selectedCount.b(0);
    }

    public LiveData<Boolean> getHasSelection() {
        return hasSelection;
    }

    public SingleLiveEvent<NovelSite> getSiteClickEvent() {
        return siteClickEvent;
    }

    public SingleLiveEvent<ConfirmDialogEvent> getConfirmEvent() {
        return confirmEvent;
    }

    public ConfirmResultEvent getConfirmResult() {
        return confirmResult;
    }

    /**
     * A null query means "no filter". Outside search mode, LoadSitesTask does not use the query.
     */
    private void reloadSites(boolean forceUpdate) {
        loadSites(null, forceUpdate);
    }

    private void reloadMySites(boolean forceUpdate) {
        loadMySites((String) null, forceUpdate);
    }

    /**
     * Stores the mode first, because LoadSitesTask reads it from PrefsHelper when it starts. Then
     * it reloads with progress so the list switches source.
     */
    public void setOfflineSites(boolean isOffline) {
        PrefsHelper prefs = PrefsHelper.getInstance(getContext());
        prefs.offline_sites(isOffline);

        reloadSites(true);
    }

    /**
     * The first step only sends a ConfirmDialogEvent that includes the selection count. The
     * confirmed step deletes by _id, which LoadMySitesTask fills from column 0. The delete runs on
     * the executor, and the snackbar and the clearing happen without waiting for it.
     */
    @SuppressLint("StaticFieldLeak")
    public void removeSelected(boolean confirmed) {
        if (!confirmed) {
            String text = getContext().getString(R.string.msg_remove_selected_sites, selectedSites.size());
            confirmEvent.b(new ConfirmDialogEvent(CONFIRM_REMOVE_SITES, text));

        } else {
            ArrayList<Integer> ids = new ArrayList<>(selectedSites.size());
            for (NovelSite site : selectedSites.values()) {
                ids.add(site._id);
            }

            NovelApp.getExecutor().execute(() -> {
                new SitesHelper(getContext()).removeSites(ids.toArray(new Integer[0]));
            });

            showSnackbar(getContext().getString(R.string.msg_remove_selected_sites_done, ids.size()));
            clearSelection();
        }
    }

    /**
     * Only the "prefs_plugins_test" key leads to prefsChangedEvent. Every other key is ignored.
     * That key also decides, through pluginsTest, whether hidden sites are kept in a load.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean notify = false;
        switch (key) {
            case "prefs_plugins_test":
                notify = true;
                break;
        }

        if (notify) {
            prefsChangedEvent.call();
        }
    }

    /**
     * Runs the same reload as the current mode's setup, with progress shown only when forceUpdate
     * is true.
     */
    public void reload(boolean forceUpdate) {
        if (mySitesMode) {
            reloadMySites(forceUpdate);
        } else {
            reloadSites(forceUpdate);
        }
    }

    public ObservableBoolean getInitial() {
        return initial;
    }

    public ObservableMap<String, Integer> getFavedHosts() {
        return favedHosts;
    }

    public ObservableBoolean getLoading() {
        return loading;
    }

    public ObservableField<String> getMessage() {
        return message;
    }

    public SingleLiveEvent<Void> getReloadEvent() {
        return reloadEvent;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load never
     * reaches onResult and cannot overwrite a newer one. Unlike the other tasks, this one starts
     * through ToolUtils.executeParallel.
     */
    private void loadSites(String input, boolean forceUpdate) {
        if (loadSitesTask != null) {
            loadSitesTask.cancel(true);
        }
        loadSitesTask = new LoadSitesTask(input, forceUpdate);
        ToolUtils.executeParallel(loadSitesTask);
    }

    /**
     * A blank path is reported through errorEvent, and no task starts.
     */
    public void importSites(String file) {
        if (file == null || file.trim().length() == 0) {
            errorEvent.b(getContext().getString(R.string.msg_unexpected_error2));
            return;
        }

        if (importTask != null) {
            importTask.cancel(true);
        }
        importTask = new ImportTask(file);
        ToolUtils.execute(importTask);
    }

    /**
     * Toggles the site against the view's current activated state and returns true in every case.
     */
    public boolean onSiteLongClick(View v, NovelSite site) {
        boolean activated = v.isActivated();
        updateSelection(site, !activated);
        return true;
    }

    /**
     * Sites without a host cannot be selected, because the map is keyed by host.
     */
    private void updateSelection(NovelSite site, boolean activated) {
        if (site.host == null) {
            return;
        }

        if (activated) {
            selectedSites.put(site.host, site);
        } else {
            selectedSites.remove(site.host);
        }

        updateSelectionState();
    }

    /**
     * While anything is selected, a click toggles that site. Otherwise the site is deselected,
     * which refreshes the selection observables, and then opened through siteClickEvent. The host
     * "18x" skips the plugin support check. Other hosts without plugin support get an error and do
     * not open.
     */
    public void onSiteClick(View view, NovelSite site) {
        boolean isActivated = view.isActivated();
        if (hasSelection.getValue()) {
            updateSelection(site, !isActivated);

        } else {
            updateSelection(site, false); // trigger observables change

            if (site.host == null) return;
            // The host match ignores case, so "18X" also skips the PluginsHelper check.
            if (!site.host.equalsIgnoreCase("18x") &&
                    !PluginsHelper.getInstance(getContext()).isSupported(site.host)) {
                errorEvent.b(getContext().getString(R.string.msg_not_supported));
                return;
            }

            siteClickEvent.b(site);
        }
    }

    /**
     * Cancels any running my-sites load for the same reason as loadSites, but starts through
     * ToolUtils.execute.
     */
    private void loadMySites(String input, boolean forceUpdate) {
        if (loadMySitesTask != null) {
            loadMySitesTask.cancel(true);
        }
        loadMySitesTask = new LoadMySitesTask(input, forceUpdate);
        ToolUtils.execute(loadMySitesTask);
    }

    public NotiResultEvent getNotiResult() {
        return notiResult;
    }

    public OptionsResultEvent getOptionsResult() {
        return optionsResult;
    }

    public SingleLiveEvent<Boolean> getPrefsChangedEvent() {
        return prefsChangedEvent;
    }

    public SingleLiveEvent<ArrayList<NovelSite>> getAddSitesEvent() {
        return addSitesEvent;
    }

    public LiveData<Integer> getSelectedCount() {
        return selectedCount;
    }

    public ObservableMap<String, NovelSite> getSelectedSites() {
        return selectedSites;
    }

    public SnackbarMessage getSnackbar() {
        return snackbar;
    }

    /**
     * Base class for the three tasks. With showProgress, it clears the view before work starts:
     * initial false, loading true, no message, and null handed to mergedResults. onPostExecute
     * runs only for tasks that were not cancelled, and it resets loading before onResult.
     */
    @SuppressLint("StaticFieldLeak")
    abstract class Sitestask<T> extends AsyncTask<Void, Void, T> {
        boolean showProgress;

        Sitestask(boolean showProgress) {
            this(showProgress, false);
        }

        Sitestask(boolean showProgress, boolean isAdapter) {
            this.showProgress = showProgress;
        }

        @Override
        protected final void onPreExecute() {
            if (showProgress) {
                initial.set(false);
                loading.set(true);
                message.set(null);
                mergedResults.b(null);
            }
        }

        @Override
        protected final void onPostExecute(T result) {
            if (showProgress) {
                loading.set(false);
            }
            onResult(result);
        }

        abstract void onResult(T result);
    }

    /**
     * A non-null message means the load ended with an error or an empty-list text. sites is in
     * display order. favedHosts maps saved hosts to 1. offline records the mode read when the load
     * began.
     */
    static class DataLoadResult {
        String message;
        public ArrayList<NovelSite> sites = new ArrayList<>();
        public Map<String, Integer> favedHosts = new HashMap<>();
        private boolean offline;
    }

    private interface SitesQuery {

        /**
         * Cursors read these by index 0 to 4, so the order here must match the getInt and
         * getString calls.
         */
        String[] columns = {
                "_id", "host",
                "name", "file",
                "url"
        };

    }

    /**
     * The search mode queries the SitesTmp table, which a successful non-search load fills. The
     * non-search mode fetches the catalogue from the network or the offline file. query is used
     * only in search mode.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadSitesTask extends Sitestask<DataLoadResult> {
        String query;

        LoadSitesTask(String query, boolean showProgress) {
            super(showProgress, true);
            this.query = query;
        }

        @Override
        protected DataLoadResult doInBackground(Void... voids) {
            Context context = getContext();
            PrefsHelper prefs = PrefsHelper.getInstance(context);

            NetResponse resp = null;
            String jsonStr = null;

            boolean offline = prefs.offline_sites();

            DataLoadResult result = new DataLoadResult();
            result.offline = offline;

            if (searchMode) {
                ContentResolver cr = context.getContentResolver();
                String s = DBUtils.escape(query);
                // For input abc (after DBUtils.escape), this matches rows whose name or url
                // contains abc, skips deleted rows, and sorts by name ignoring case.
                String selection = "site_deleted=0 AND ("
                        + "name LIKE " + "'%" + s + "%' OR "
                        + "url LIKE '%" + s + "%')";
                String orderBy = "name COLLATE NOCASE ASC";

                Cursor cursor = cr.query(MyContract.SitesTmp.getContentUri(),
                        SitesQuery.columns, selection, null, orderBy);

                if (cursor != null) {
                    int count = cursor.getCount();
                    NovelSite _18x = null;
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {
                            NovelSite site = new NovelSite();
                            site.host = cursor.getString(1);
                            site.name = cursor.getString(2);
                            site.file = cursor.getString(3);
                            site.url = cursor.getString(4);
                            site.query = query;

                            // The row with host "18x" is held back and appended after all other
                            // rows. If several rows match ignoring case, only the last one is
                            // kept.
                            if (site.host.equalsIgnoreCase("18x")) {
                                _18x = site;
                                continue;
                            }
                            result.sites.add(site);
                        }

                        // move _18x to the last
                        if (_18x != null) {
                            result.sites.add(_18x);
                        }

                    } finally {
                        DBUtils.close(cursor);
                    }
                }
            } else {
                File dir = getContext().getCacheDir();
                File file = new File(dir, "sites.json");

                // check network
                if (!offline && !ToolUtils.isNetworkAvailable(context)) {
                    // Reached only in online mode with no network. The early return skips parsing,
                    // the temp table and favourites, and onResult shows the message.
                    result.message = context.getString(R.string.msg_no_avail_network);
                    return result;
                }

                try {
                    boolean test = prefs.pluginsTest();

                    // offline mode and the file exists, then load
                    if (offline && file.exists()) {
                        // Lines are joined without separators, which leaves the JSON content the
                        // same. In offline mode without the file, neither branch runs, jsonStr
                        // stays null, and the load ends with the no-offline-sites message.
                        StringBuilder sb = new StringBuilder();
                        FileInputStream fis = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        IOUtils.closeQuietly(reader);
                        IOUtils.closeQuietly(fis);
                        jsonStr = sb.toString();

                        // online mode
                    } else if (!offline) {
                        // The big5 resource picks which of the first two site_sources entries is
                        // tried first. The other one is the fallback.
                        String[] urls = context.getResources().getStringArray(R.array.site_sources);
                        boolean done = false;

                        boolean big5 = context.getResources().getBoolean(R.bool.big5);
                        String url = big5 ? urls[0] : urls[1];
                        boolean timedOut = false;

                        // try the preferred source with a shorter timeout first
                        try {
                            MyRequest.Builder builder = new MyRequest.Builder();
                            builder.url(url);
                            resp = NetResponse.execute(builder.build(), 15);
                            done = resp.isSuccessful();

                        } catch (SocketTimeoutException ex) {
                            // Only a timeout is caught here. Any other IOException from the first
                            // request skips the fallback and goes straight to the outer catch.
                            timedOut = true;
                        }

                        // fall back to the other source
                        if (!done) {
                            // The fallback runs after a timeout or an unsuccessful reply. Its
                            // second argument to NetResponse.execute is 30, where the first
                            // request used 15.
                            url = big5 ? urls[1] : urls[0];
                            MyRequest.Builder builder = new MyRequest.Builder();
                            builder.url(url);
                            // If the first source timed out or replied unsuccessfully, a timeout
                            // here is passed to the outer catch and reported. Otherwise a timeout
                            // just leaves resp null, and the load ends as an empty list.
                            if (timedOut || resp != null) {
                                resp = NetResponse.execute(builder.build(), 30);
                            } else {
                                try {
                                    resp = NetResponse.execute(builder.build(), 30);
                                } catch (SocketTimeoutException ex) {
                                    resp = null;
                                }
                            }
                        }

                        if (resp != null) {
                            // An unsuccessful final reply becomes a message built from its text
                            // and code, for example "Not Found (404)", and the load stops here.
                            if (!resp.isSuccessful()) {
                                String msg = resp.message() + " (" + resp.code() + ")";
                                result.message = context.getString(R.string.msg_failed_to_load, msg);
                                return result;
                            }

                            jsonStr = resp.body();
                        }
                    }

                    if (!TextUtils.isEmpty(jsonStr)) {
                        List<NovelSite> sites = JsonUtils.getSites(jsonStr);

                        for (NovelSite site : sites) {
                            // Unless plugin testing is on, hidden sites are dropped, and sites
                            // flagged offline are dropped in online mode. For example, a site with
                            // offline set to true is skipped online but kept in offline mode.
                            if (!test && (site.hidden || (site.offline && !offline))) {
                                continue;
                            }
                            result.sites.add(site);
                        }
                    }

                    if (offline) SystemClock.sleep(250L);

                } catch (JsonSyntaxException | IOException ex) {
                    // JSON and IO failures become the message. Online failures also add the FAQ
                    // text after a blank line.
                    if (offline) {
                        result.message = context.getString(R.string.msg_failed_to_load, ex.toString());
                    } else {
                        result.message = context.getString(R.string.msg_failed_to_load,
                                ex.toString() + "\n\n" + context.getString(R.string.msg_failed_to_load_site_faq));
                    }
                }
            }

            // Error results skip the empty-list message, the temp table refresh and the favourite
            // marking.
            if (result.message != null) {
                return result;
            }

            if (result.sites.isEmpty()) {
                if (searchMode) {
                    result.message = context.getString(R.string.msg_no_sites_related);
                } else if (offline) {
                    result.message = context.getString(R.string.msg_no_offline_sites);
                } else {
                    result.message = context.getString(R.string.msg_no_sites);
                }
            } else {

                // The temp table is cleared and refilled with the full loaded list, which is what
                // search mode later queries. Search results are not written back.
                if (!searchMode) {
                    new SitesHelper(context).clearSitesTmp();
                    ArrayList<ContentValues> cvs = new ArrayList<>(result.sites.size());
                    for (NovelSite site : result.sites) {
                        cvs.add(site.toCv());
                    }

                    new SitesHelper(context).addSitesTmp(cvs.toArray(new ContentValues[0]));
                }

                // Reads the hosts of non-deleted saved sites. isFaved is set only when at least
                // one saved host exists, so with none, the flags stay as parsing left them.
                Cursor cursor = context.getContentResolver().query(MyContract.Sites.getContentUri(),
                        new String[]{ "host" },
                        "site_deleted=0", null, null);

                if (cursor != null) {
                    int count = cursor.getCount();
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {
                            result.favedHosts.put(cursor.getString(0), 1);
                        }
                    } finally {
                        DBUtils.close(cursor);
                    }

                    if (!result.favedHosts.isEmpty()) {
                        for (NovelSite site : result.sites) {
                            site.isFaved = result.favedHosts.containsKey(site.host);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        void onResult(DataLoadResult result) {
            // favedHosts is replaced in place with this load's set. The result then goes to
            // searchResult or sitesResult, depending on the mode.
            initial.set(searchMode);
            message.set(result.message);
            empty.set(result.sites.isEmpty());

            favedHosts.clear();
            favedHosts.putAll(result.favedHosts);

            if (searchMode) {
                searchResult.b(result);
            } else {
                sitesResult.b(result);

                // the offline list is empty, ask for a reload
                if (showProgress && result.offline && result.sites.isEmpty()) {
                    // After an empty offline load with progress, this schedules MSG_SITE_RELOAD,
                    // which the handler turns into a reloadEvent call 250 ms later.
                    handler.sendEmptyMessageDelayed(MSG_SITE_RELOAD, 250L);
                }
            }

            loadSitesTask = null;
        }
    }

    /**
     * Reads the user's saved sites from the Sites table, ordered by name ignoring case, with the
     * same "18x" ordering as LoadSitesTask. It fills _id so removeSelected can delete by id.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadMySitesTask extends Sitestask<DataLoadResult> {
        String query;

        LoadMySitesTask(String query, boolean showProgress) {
            super(showProgress);
            this.query = query;
        }

        @Override
        protected DataLoadResult doInBackground(Void... voids) {
            Context context = getContext();
            DataLoadResult result = new DataLoadResult();

            ContentResolver cr = context.getContentResolver();
            Cursor cursor;

            if (searchMode) {
                String s = DBUtils.escape(query);
                // When escaping gives null, no query runs, and the empty list gets the no-related
                // message below.
                if (s == null) {
                    cursor = null;
                } else {
                    String selection = "site_deleted=0 AND ("
                            + "name LIKE " + "'%" + s + "%' OR "
                            + "url LIKE '%" + s + "%')";
                    String orderBy = "name COLLATE NOCASE ASC";

                    cursor = cr.query(MyContract.Sites.getContentUri(),
                            SitesQuery.columns, selection, null, orderBy);
                }
            } else {
                String selection = "site_deleted=0";
                String orderBy = "name COLLATE NOCASE ASC";
                cursor = cr.query(MyContract.Sites.getContentUri(),
                        SitesQuery.columns, selection, null, orderBy);
            }

            if (cursor != null) {
                int count = cursor.getCount();
                NovelSite _18x = null;
                try {
                    while (cursor.moveToNext() && !cursor.isClosed()) {
                        NovelSite site = new NovelSite();
                        site._id = cursor.getInt(0);
                        site.host = cursor.getString(1);
                        site.name = cursor.getString(2);
                        site.file = cursor.getString(3);
                        site.url = cursor.getString(4);
                        site.query = query;
                        site.dynamic = false;

                        if (site.host.equalsIgnoreCase("18x")) {
                            _18x = site;
                            // move it to the last
                        } else {
                            result.sites.add(site);
                        }
                    }

                    if (_18x != null) {
                        result.sites.add(_18x);
                    }

                } finally {
                    DBUtils.close(cursor);
                }
            }

            if (result.sites.isEmpty()) {
                if (searchMode) {
                    result.message = context.getString(R.string.msg_no_sites_related);
                } else {
                    result.message = context.getString(R.string.msg_no_my_sites);
                }
            }

            // In the plain my-sites list, this pauses 100 ms when nothing has been shown yet.
            if (!searchMode) {
                DataLoadResult loadResult = mySitesResult.getValue();
                if (loadResult == null || loadResult.sites.isEmpty()) {
                    SystemClock.sleep(100L);
                }
            }

            return result;
        }

        /**
         * Sets initial to false in both modes. The result goes to searchResult or mySitesResult,
         * and mergedResults receives it through that source.
         */
        @Override
        void onResult(DataLoadResult result) {
            initial.set(false);

            message.set(result.message);
            empty.set(result.sites.isEmpty());

            if (searchMode) {
                searchResult.b(result);
            } else {
                mySitesResult.b(result);
            }
            loadMySitesTask = null;
        }
    }

    /**
     * Imports a zip from a file path or a content URI string. The name must end in ".zip", matched
     * with case. The zip entry named exactly "sites.json" is copied to the cache file that offline
     * loads read. A null return means success.
     */
    @SuppressLint("StaticFieldLeak")
    class ImportTask extends Sitestask<String> {
        String source;

        ImportTask(String fullpath) {
            super(true);
            this.source = fullpath;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String msg = null;

            InputStream is = null;

            try {
                // For a URI this holds the resolved file name, and for a path the path itself. It
                // is used only for the ".zip" check.
                String ext = null;
                if (FileUtils.isUri(source)) {
                    ext = FileUtils.getFileName(getContext(), Uri.parse(source));

                } else if (!TextUtils.isEmpty(source)) {
                    ext = source;
                }

                if (TextUtils.isEmpty(ext) || !ext.endsWith(".zip")) {
                    return getContext().getString(R.string.msg_fail_to_import_invalid_site_file);
                }

                File dir = getContext().getCacheDir();
                File file = new File(dir, "sites.json");
                if (FileUtils.isUri(source)) {
                    is = FileUtils.openInputStream(getContext(), Uri.parse(source));
                } else {
                    is = new FileInputStream(source);
                }

                ZipInputStream zipio = new ZipInputStream(is);
                ZipEntry entry;
                StringBuilder sb = new StringBuilder(1024);
                boolean done = false;

                while ((entry = zipio.getNextEntry()) != null) {
                    try {
                        // Only an entry named exactly "sites.json" at the zip root is used. If
                        // several match, each overwrites the file and the last one wins.
                        if (!entry.getName().equals("sites.json")) {
                            continue;
                        }

                        // Resets the builder so each matching entry is written alone.
                        sb.setLength(0);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zipio));
                        String line;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        Writer writer = FileUtils.openWriter(getContext(), file);
                        writer.write(sb.toString());
                        writer.flush();
                        IOUtils.closeQuietly(writer);

                        done = true;

                    } finally {
                        // Runs for skipped entries too, moving the stream to the next entry.
                        zipio.closeEntry();
                    }
                }

                // A zip with no matching entry counts as an invalid site file, and the cached file
                // is left as it was.
                if (!done) {
                    msg = getContext().getString(R.string.msg_fail_to_import_invalid_site_file);
                }

            } catch (IOException ex) {
                // The IOException text goes into the message, and the finally block closes the
                // input stream.
                msg = getContext().getString(R.string.msg_failed_to_import, ex.toString());

            } finally {
                IOUtils.closeQuietly(is);
            }

            return msg;
        }

        /**
         * On success it switches to offline mode and reloads with progress, so the imported list
         * is what gets shown. A failure text goes to message instead.
         */
        @Override
        void onResult(String result) {
            if (result == null) {
                PrefsHelper.getInstance(getContext()).offline_sites(true);
                reloadSites(true);
            } else {
                message.set(result);
            }
            importTask = null;
        }
    }
}
