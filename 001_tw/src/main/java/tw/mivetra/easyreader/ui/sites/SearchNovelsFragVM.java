/*
 * Runs novel searches for the sites screen and reports progress, results and messages through
 * LiveData. A search over many sites makes one SearchWork per site, starts two or three of them on
 * the network executor, and each finished work reports to onGroupResult. Under lock, onGroupResult
 * merges that site's group row into results and starts the next pending work. A single-site search
 * (searchByType) reports to onSearchResult, and page loads (loadMore) report to onMoreResult.
 * resetSearch stamps each search with a new requestId, and every callback whose id differs is
 * dropped, so late answers from a replaced search never reach the screen.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.TypeAdapterSearchNovelsResult;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.GenericSite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.widget.MySuggestionsAdapter;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Implements the suggestion listener only to forward clear clicks as suggestionEvent.
 */
public class SearchNovelsFragVM extends BaseNovelsVM implements MySuggestionsAdapter.MySuggestionsListener {

    private final MutableLiveData loading = new MutableLiveData<>(false);
    private final MutableLiveData showSiteList = new MutableLiveData<>(false);
    private final MutableLiveData emptyVisible = new MutableLiveData<>(false);
    private final MutableLiveData message = new MutableLiveData();
    private final MutableLiveData retryVisible = new MutableLiveData<>(false);
    private final MutableLiveData searchSupported = new MutableLiveData<>(false);
    private final MutableLiveData buttonText = new MutableLiveData();
    private final MutableLiveData errorMessage = new MutableLiveData();
    /**
     * In a multi-site search this is true while more sites may still add groups. In paging it is
     * true while a page loads, and loadMore uses it as a guard against overlapping page requests.
     */
    private final MutableLiveData loadingMore = new MutableLiveData();
    private final MutableLiveData favSites = new MutableLiveData();
    /**
     * One-shot events for the fragment: a suggestion to clear, a filter change and a reload
     * request.
     */
    private final SingleLiveEvent suggestionEvent = new SingleLiveEvent();
    private final SingleLiveEvent filterEvent = new SingleLiveEvent();
    private final SingleLiveEvent reloadEvent = new SingleLiveEvent();
    /**
     * Null until getSites creates it, and search dereferences it.
     */
    private MutableLiveData cachedSites;

    /**
     * Guards pendingWorks, runningCount, results and failedResults, which worker threads update
     * through onGroupResult while startWorks and resetSearch reset them.
     */
    private final Object lock = new Object();
    /**
     * SearchWorks not yet started, taken from the head in queue order.
     */
    private final List pendingWorks = new ArrayList();
    /**
     * Works started and not yet reported back through onGroupResult for the current request.
     */
    private int runningCount = 0;
    /**
     * Set from the current time by resetSearch. It is -1 before the first search.
     */
    private long requestId = -1;
    /**
     * Filled from result.errmsg when a site demands verification, and cleared by resetSearch.
     */
    private String verifyUrl = null;
    /**
     * Passed to SearchMoreWork by loadMore. It changes only when a search or page returns at least
     * one novel.
     */
    private String nextPageUrl = null;
    /**
     * Group rows in arrival order. An expanded group's novel rows follow directly after it, and
     * this list is what gets posted to searchQuery.
     */
    private final List results = new ArrayList();
    /**
     * Groups whose site failed, answered unexpectedly or asked for verification. They are held
     * back and appended after all successful groups only when the last work finishes.
     */
    private final List failedResults = new ArrayList();

    /**
     * Suggestion provider rows, deleted one at a time by deleteSuggestion.
     */
    private final Uri suggestionsUri = Uri.parse("content://tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider/suggestions");

    public SearchNovelsFragVM(Application app, MyDatabase userDb, MyDatabase cacheDb,
                              SyncHelper syncHelper, PrefsHelper prefs, PluginsHelper plugins,
                              String siteId) {
        super(app,userDb,cacheDb,syncHelper,prefs,plugins,siteId);
    }

    /**
     * Runs on the disk executor and posts a copy, so later changes to the DAO's list don't reach
     * observers.
     */
    private void loadSites() {
        List list = cacheDb.getSearchDao().takeAll();
        cachedSites.postValue(new ArrayList<>(list));
    }

    /**
     * Like loadSites, but then searches the same list on the general executor. This lets a search
     * that started before the sites were loaded still run.
     */
    private void loadSitesAndSearch(String keyword) {
        List list = cacheDb.getSearchDao().takeAll();
        cachedSites.postValue(new ArrayList<>(list));
        NovelApp.getExecutor().execute(() -> {
            searchInSites(keyword,list);
        });
    }

    /**
     * Failure while paging: the results already shown stay, and only the load-more indicator stops
     * and the error text is posted.
     */
    private void showError(String errmsg) {
        loadingMore.postValue(false);
        errorMessage.postValue(errmsg);
    }

    /**
     * Replaces the list area with the message and a retry button. The button reads "verify"
     * instead when retryAsVerify is true.
     */
    private void showMessage(String msg, boolean retryAsVerify) {
        loading.postValue(false);
        emptyVisible.postValue(true);
        retryVisible.postValue(true);
        int res = retryAsVerify ? R.string.frag_search_novels_button_verify : R.string.frag_search_novels_button_retry;
        buttonText.postValue(getString(res));
        message.postValue(msg);
    }

    /**
     * Builds the candidate site list for a cross-site search and publishes it only through
     * favSites. With onlineSite true it reads the online site index, otherwise the user's favorite
     * sites.
     */
    private void collectSites(String exceptHost, boolean onlineSite) {
        if (!ToolUtils.isOnline(getApplication())) {
            showMessage(getString(R.string.frag_search_novels_textview_msg_no_avail_network),false);
            return;
        }
        List list = new ArrayList();
        if (onlineSite) {
            // Each configured source is tried in turn. The first one that returns a non-empty site
            // list ends the loop.
            List<String> urls = new ArrayList<>(Arrays.asList(getApplication().getResources().getStringArray(R.array.site_sources)));
            String errmsg = null;
            boolean ok = false;
            List<OnlineSite> all = null;
            for (String url : urls) {
                MyRequest req = new MyRequest.Builder()
                        .setUrl(PluginsHelper.makerUrl(url))
                        .build();
                try {
                    NetResponse resp = NetResponse.execute2(req,30);
                    if (resp.isSuccessful()) {
                        all = OnlineSite.getList(resp.getText());
                        if (all != null && !all.isEmpty()) {
                            ok = true;
                            break;
                        }
                    } else {
                        // Only the most recent failure is kept. With sources A failing and B
                        // failing, the message shown is B's.
                        errmsg = resp.getMessage() + " (" + resp.getCode() + ")";
                    }
                } catch (JsonSyntaxException | IOException e) {
                    errmsg = e.toString();
                }
            }
            // No source produced sites. The shown text is the last recorded failure, or the
            // generic no-sites text when nothing failed outright, for example when every response
            // was successful but empty or there are no sources.
            if (!ok || all == null) {
                if (errmsg == null) {
                    errmsg = getString(R.string.frag_search_novels_textview_msg_no_sites_to_search);
                }
                showMessage(errmsg,false);
                return;
            }
            // filter sites
            for (OnlineSite site : all) {
                // A site is kept only if plugins support it and its search, its host is not "18x"
                // and it is not exceptHost.
                if (plugins.isSearchSupported(site.host) && plugins.isSupported(site.host) && !"18x".equals(site.host)) {
                    if (exceptHost == null || !exceptHost.equals(site.host)) {
                        list.add(site);
                    }
                }
            }
        } else {
            // Favorite sites from userDb pass the same filter as the online list.
            List<FavSite> favs = userDb.favSiteDao().getAllHosts();
            for (FavSite site : favs) {
                if (plugins.isSearchSupported(site.host) && plugins.isSupported(site.host) && !"18x".equals(site.host)) {
                    if (exceptHost == null || !exceptHost.equals(site.host)) {
                        list.add(site);
                    }
                }
            }
        }
        // No usable site: the empty view shows the message, but unlike showMessage the retry
        // button stays hidden.
        if (list.isEmpty()) {
            loading.postValue(false);
            emptyVisible.postValue(true);
            retryVisible.postValue(false);
            message.postValue(getString(R.string.frag_search_novels_textview_msg_no_sites_to_search));
        } else {
            favSites.postValue(list);
        }
    }

    /**
     * Called on a worker thread by each multi-site SearchWork. It merges the site's group and
     * keeps the number of running works up to the limit by starting the next queued one.
     */
    private void onGroupResult(long rid, Novel group, SearchNovelsResult result) {
        synchronized (lock) {
            if (rid != requestId) {
                return;
            }

            // A site that found nothing and had no error is left out of the list unless plugin
            // test mode is on, but it still counts as finished below.
            if (prefs.isPluginsTest()
                    || result.err || result.unexpected || result.verify
                    || !result.novels.isEmpty()) {
                // Syncs each group's novel rows with its expanded flag, walking backwards so
                // inserts and removals don't shift rows not yet visited. Example: [G1 expanded
                // with a,b; G2] becomes [G1,a,b,G2] at i=0. An expanded last group gets its novels
                // appended. A collapsed group followed by non-group rows has them removed.
                int size = results.size();
                Novel next;
                for (int i = size - 1; i >= 0; i--) {
                    Novel novel = (Novel) results.get(i);
                    if (i + 1 < size) {
                        next = (Novel) results.get(i + 1);
                    } else {
                        next = null;
                    }
                    if (novel.isGroup && !novel.novels.isEmpty()) {
                        if (novel.expanded) {
                            if (next == null) {
                                results.addAll(novel.novels);
                            } else if (next.isGroup) {
                                results.addAll(i + 1, novel.novels);
                            }
                        } else {
                            if (next == null || next.isGroup) {
                                // do nothing
                            } else {
                                results.removeAll(novel.novels);
                            }
                        }
                    }
                }

                // Failed groups wait in failedResults. A successful group is shown at once, and
                // loadingMore signals that more sites may follow.
                if (result.err || result.unexpected || result.verify) {
                    failedResults.add(group);
                } else {
                    results.add(group);
                    loading.postValue(false);
                    searchQuery.postValue(results);
                    loadingMore.postValue(true);
                }
            }

            // Stale works returned earlier, so this decrement always belongs to the current
            // request. When nothing observes combinedLive, the dequeued work is dropped and not
            // replaced.
            runningCount--;
            SearchWork work = null;
            if (!pendingWorks.isEmpty()) {
                work = (SearchWork) pendingWorks.remove(0);
            }
            if (work != null) {
                if (combinedLive.hasObservers()) {
                    runningCount++;
                    SearchWork nextWork = work;
                    // runWork hops from the general executor onto the network executor.
                    NovelApp.getExecutor().execute(() -> {
                        runWork(nextWork);
                    });
                }
            } else {
                // Queue empty: the indicator stays on only while works still run. After the last
                // one, failed groups are appended after the successes. Example: one success and
                // two failures post [G1,F1,F2]. If there were no successes and no failures, the
                // no-result message is shown.
                loadingMore.postValue(runningCount > 0);
                if (runningCount == 0 && !failedResults.isEmpty()) {
                    loading.postValue(false);
                    results.addAll(failedResults);
                    searchQuery.postValue(results);
                } else if (runningCount == 0 && results.isEmpty()) {
                    showMessage(getString(R.string.frag_search_novels_textview_msg_no_search_result),false);
                }
            }
        }
    }

    /**
     * Result of a next-page request. Failures go through showError, so earlier results stay
     * visible. On success the page's novels are posted to searchQuery with their host set.
     */
    private void onMoreResult(long rid, String host, SearchNovelsResult result) {
        if (rid != requestId) {
            return;
        }
        if (result.err || result.unexpected || result.verify) {
            if (result.unexpected) {
                showError(getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected));
            } else if (result.verify) {
                // For verify results, errmsg carries the verification URL.
                verifyUrl = result.errmsg;
                showError(getString(R.string.frag_search_novels_textview_msg_fail_to_search_need_verify));
            } else {
                String s = result.errmsg;
                if (s == null) {
                    s = getString(R.string.frag_search_novels_textview_msg_fail_to_search);
                }
                showError(s);
            }
            return;
        }

        loadingMore.postValue(false);
        setHostForAll(result.novels, host);
        searchQuery.postValue(result.novels);
        if (!result.novels.isEmpty()) {
            nextPageUrl = result.nextpageurl;
        }
    }

    /**
     * Result of a single-site typed search. Any failure replaces the list with a message, and a
     * verify result turns the button into "verify".
     */
    private void onSearchResult(long rid, String host, SearchNovelsResult result) {  // result != null
        if (rid != requestId) {
            return;
        }

        if (result.err || result.unexpected || result.verify) {
            if (result.unexpected) {
                showMessage(getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected),false);
            } else if (result.verify) {
                verifyUrl = result.errmsg;
                showMessage(getString(R.string.frag_search_novels_textview_msg_fail_to_search_need_verify),true);
            } else {
                String s = result.errmsg;
                if (s == null) {
                    s = getString(R.string.frag_search_novels_textview_msg_fail_to_search);
                    showMessage(s,false);
                } else {
                    showMessage(s,false);
                }
            }
            return;
        }

        loading.postValue(false);
        setHostForAll(result.novels, host);
        searchQuery.postValue(result.novels);
        // An empty result still posts the empty list before showing the message. nextPageUrl then
        // stays null from resetSearch, and loadMore would pass that null on.
        if (result.novels.isEmpty()) {
            showMessage(getString(R.string.frag_search_novels_textview_msg_no_search_result),false);
        } else {
            nextPageUrl = result.nextpageurl;
        }
    }

    /**
     * Queues one SearchWork per site, each tagged with the current requestId, and starts up to
     * maxWorks of them. The rest are started one at a time by onGroupResult. Example: 5 sites with
     * maxWorks 3 leave 2 pending and runningCount 3. Every element of sites must be a GenericSite
     * for the cast.
     */
    private void startWorks(String keyword, List sites) {
        synchronized (lock) {
            // Three parallel works when isNetworkConnected with true holds, otherwise two.
            int maxWorks = ToolUtils.isNetworkConnected(getApplication(), true) ? 3 : 2;
            pendingWorks.clear();
            for (Object site : sites) {
                pendingWorks.add(new SearchWork(requestId, (GenericSite) site, keyword));
            }

            // The reset is safe against a replaced search's works, because their callbacks return
            // before touching runningCount.
            runningCount = 0;
            for (int i = 0; i < maxWorks && !pendingWorks.isEmpty(); i++) {
                SearchWork work = (SearchWork) pendingWorks.remove(0);
                runningCount++;
                NovelApp.networkExecutor().execute(work);
            }
        }
    }

    /**
     * Uses setValue, so it must run on the main thread. The new time-based requestId invalidates
     * every callback still in flight.
     */
    private void resetSearch() {
        requestId = System.currentTimeMillis();
        loading.setValue(true);
        retryVisible.setValue(false);
        emptyVisible.setValue(false);
        synchronized (lock) {
            results.clear();
            failedResults.clear();
        }
        verifyUrl = null;
        nextPageUrl = null;
        errorMessage.setValue(null);
        loadingMore.setValue(false);
    }

    /**
     * Main thread only, because it uses setValue. The page request carries the current requestId
     * and siteId, so a new search started meanwhile discards this page.
     */
    void loadMore() {
        if (Boolean.TRUE.equals(loadingMore.getValue())) {
            return;
        }
        if (!ToolUtils.isOnline(getApplication())) {
            showError(getString(R.string.frag_search_novels_textview_msg_no_avail_network));
            return;
        }
        errorMessage.setValue(null);
        loadingMore.setValue(true);
        NovelApp.networkExecutor().execute(new SearchMoreWork(requestId,siteId,nextPageUrl));
    }

    /**
     * The selection holds only the int id. RuntimeExceptions from the resolver are swallowed, so a
     * failed delete has no visible effect.
     */
    void deleteSuggestion(int id) {
        try {
            ContentResolver resolver = getApplication().getContentResolver();
            String selection = "_id = " + id;
            resolver.delete(suggestionsUri,selection,null);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Search is offered only for a given siteId whose plugin has a search type. The site list
        // shows only when there is no siteId.
        searchSupported.setValue(siteId != null && plugins.hasSearchType(siteId));
        showSiteList.setValue(siteId == null);
    }

    /**
     * Loads the site list lazily on the disk executor, on the first call only. search reads
     * cachedSites, so this must be called before search.
     */
    LiveData<List<?>> getSites() {
        if (cachedSites == null) {
            cachedSites = new MutableLiveData();
            NovelApp.diskExecutor().execute(this::loadSites);
        }
        return cachedSites;
    }

    /**
     * A blank keyword is ignored before any state changes. If no sites are cached yet, they are
     * loaded from disk first and then searched. Otherwise works start at once on the calling
     * thread.
     */
    void search(String keyword) {
        if (keyword.trim().length() == 0) {
            return;
        }
        resetSearch();
        List value = (List) cachedSites.getValue();
        if (value == null || value.isEmpty()) {
            NovelApp.diskExecutor().execute(() -> {
                loadSitesAndSearch(keyword);
            });
        } else {
            startWorks(keyword, value);
        }
    }

    /**
     * Searches only siteId. what 0 searches by title and 1 by author, and any other value yields
     * an unexpected-failure result. The network and plugin checks run before resetSearch, so a
     * rejected call leaves the previous requestId in place.
     */
    void searchByType(String keyword, String author, int what) {
        if (keyword.trim().length() == 0) {
            return;
        }
        if (!ToolUtils.isOnline(getApplication())) {
            showMessage(getString(R.string.frag_search_novels_textview_msg_no_avail_network),false);
            return;
        }
        if (! plugins.isSupported(siteId)) {
            showMessage(getString(R.string.frag_search_novels_textview_msg_not_supported),false);
            return;
        }

        resetSearch();
        // The five-argument SearchWork sets grouped, which routes its answer to onSearchResult
        // rather than onGroupResult.
        NovelApp.networkExecutor().execute(new SearchWork(requestId, siteId, keyword, author, what));
    }

    /**
     * Reuses favSites once it holds sites. Otherwise the sites are collected on the network
     * executor, with grouped choosing the online index (true) or favorites (false).
     */
    void searchOnlineSites(String keyword, String exceptHost, boolean grouped) {
        if (keyword.trim().length() == 0) {
            return;
        }
        resetSearch();
        List value = (List) favSites.getValue();
        if (value == null || value.isEmpty()) {
            NovelApp.networkExecutor().execute(() -> {
                collectSitesAndSearch(exceptHost,grouped);
            });
        } else {
            startWorks(keyword, value);
        }
    }

    private void searchInSites(String keyword, List sites) {
        startWorks(keyword, sites);
    }

    private void collectSitesAndSearch(String exceptHost, boolean onlineSite) {
        collectSites(exceptHost,onlineSite);
    }

    /**
     * Called from onGroupResult's executor task, so the queued work ends up on the network
     * executor like the first batch.
     */
    private static void runWork(SearchWork work) {
        NovelApp.networkExecutor().execute(work);
    }

    boolean isLoadingMore() {
        return Boolean.TRUE.equals(loadingMore.getValue());
    }

    public LiveData getShowSiteList() {
        return showSiteList;
    }

    /**
     * Sends the flag once to whichever observer is active.
     */
    public void setFilter(boolean clear) {
        filterEvent.setValue(clear);
    }

    public void reload() {
        reloadEvent.sendEmpty();
    }

    @Override
    public void onSuggestionClearClicked(MySuggestionsAdapter.SuggestionData data) {
        suggestionEvent.setValue(data);
    }

    public LiveData getButtonText() {
        return buttonText;
    }

    LiveData<Void> getReloadEvent() {
        return reloadEvent;
    }

    LiveData<MySuggestionsAdapter.SuggestionData> getSuggestionEvent() {
        return suggestionEvent;
    }

    LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData getSearchSupported() {
        return searchSupported;
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getRetryVisible() {
        return retryVisible;
    }

    public LiveData getEmptyVisible() {
        return emptyVisible;
    }

    LiveData<Boolean> getLoadingMore() {
        return loadingMore;
    }

    public LiveData getMessage() {
        return message;
    }

    String getNextPageUrl() {
        return nextPageUrl;
    }

    LiveData<List<?>> getFavSites() {
        return favSites;
    }

    LiveData<Boolean> getFilterEvent() {
        return filterEvent;
    }

    String getVerifyUrl() {
        return verifyUrl;
    }

    /**
     * True while a paging error is shown. resetSearch and loadMore clear it.
     */
    boolean hasErrorMessage() {
        return errorMessage.getValue() != null;
    }

    /**
     * Two modes, chosen by constructor. The three-argument form searches one site for a multi-site
     * search and reports a group to onGroupResult. The five-argument form is a typed single-site
     * search reported to onSearchResult.
     */
    private class SearchWork implements Runnable {

        long requestId;
        GenericSite site;
        String keyword;
        String author;
        int searchType;
        /**
         * Set only by the five-argument constructor.
         */
        boolean grouped = false;

        SearchWork(long rid, GenericSite site, String keyword) {
            this.requestId = rid;
            this.site = site;
            this.keyword = keyword;
        }

        SearchWork(long rid, String host, String keyword, String author, int what) {
            this.requestId = rid;
            // Only host is set, so the site's url and file stay at their defaults.
            this.site = new GenericSite();
            this.site.host = host;
            this.keyword = keyword;
            this.author = author;
            this.searchType = what;
            this.grouped = true;
        }

        @Override
        public void run() {
            String s;
            if (grouped) {
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(SearchNovelsResult.class,new TypeAdapterSearchNovelsResult());
                Gson gson = gsonb.create();
                SearchNovelsResult result;
                switch (searchType) {
                    case 0:
                        s = plugins.searchNovelsByTitle(site.host,author,keyword,false);
                        break;
                    case 1:
                        s = plugins.searchNovelsByAuthors(site.host,author,keyword);
                        break;
                    default:
                        s = null;
                        break;
                }
                // A missing plugin answer or a null parse becomes an err result carrying the
                // unexpected-failure text, so onSearchResult never receives null.
                if (s == null) {
                    result = new SearchNovelsResult();
                    result.err = true;
                    result.errmsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
                } else {
                    result = gson.fromJson(s,SearchNovelsResult.class);
                    if (result == null) {
                        result = new SearchNovelsResult();
                        result.err = true;
                        result.errmsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
                    }
                }
                onSearchResult(requestId,site.host,result);
            } else {
                // A collapsed group row for the site. Its novels are filled in only on success.
                Novel group = new Novel();
                group.name = plugins.getNovelSiteName(site.host,false);
                group.host = site.host;
                group.isGroup = true;
                group.expanded = false;
                group.url = site.url;
                group.file = site.file;
                group.novels = new ArrayList<>();

                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(SearchNovelsResult.class,new TypeAdapterSearchNovelsResult());
                Gson gson = gsonb.create();
                s = plugins.searchNovelsByTitle(site.host,null,keyword,true);
                SearchNovelsResult result = null;
                if (s != null) {
                    // Malformed JSON is caught and handled like a missing answer.
                    try {
                        result = gson.fromJson(s,SearchNovelsResult.class);
                    } catch (JsonSyntaxException e) {
                        result = null;
                    }
                }
                if (result == null) {
                    result = new SearchNovelsResult();
                    result.err = true;
                    result.errmsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
                }

                // Copied for every outcome, including success.
                group.verify = result.verify;

                if (result.err || result.unexpected || result.verify) {
                    if (result.unexpected) {
                        group.errMsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
                    } else if (result.verify) {
                        // The verification URL from errmsg is stored on the group so its row can
                        // carry it.
                        group.verifyUrl = result.errmsg;
                        group.errMsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_need_verify);
                    } else {
                        String errMsg = result.errmsg;
                        if (errMsg == null) {
                            errMsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search);
                        }
                        group.errMsg = errMsg;
                    }
                } else if (!result.novels.isEmpty()) {
                    setHostForAll(result.novels, group.host);
                    group.novels.addAll(result.novels);
                }

                // Reports even on failure, so runningCount drops and the queue keeps moving.
                onGroupResult(requestId, group, result);
            }
        }
    }

    /**
     * Loads the next result page for one host. It captures the requestId, host and URL at loadMore
     * time, turns a missing or null-parsed answer into an unexpected-failure result, and reports
     * to onMoreResult.
     */
    private class SearchMoreWork implements Runnable {

        private long requestId;
        private String siteId;
        private String nextPageUrl;

        SearchMoreWork(long rid, String host, String nextpurl) {
            this.requestId = rid;
            this.siteId = host;
            this.nextPageUrl = nextpurl;
        }

        @Override
        public void run() {
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(SearchNovelsResult.class,new TypeAdapterSearchNovelsResult());
            Gson gson = gsonb.create();

            SearchNovelsResult result;
            String s = plugins.loadMoreSearchResult(siteId,nextPageUrl);
            if (s == null) {
                result = new SearchNovelsResult();
                result.err = true;
                result.errmsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
            } else {
                result = gson.fromJson(s,SearchNovelsResult.class);
                if (result == null) {
                    result = new SearchNovelsResult();
                    result.err = true;
                    result.errmsg = getString(R.string.frag_search_novels_textview_msg_fail_to_search_unexpected);
                }
            }
            onMoreResult(requestId,siteId,result);
        }
    }

}
