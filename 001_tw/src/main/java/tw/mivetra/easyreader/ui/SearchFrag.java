/*
 * Searches one site's novels and shows the hits in a paged list. A submitted query goes to
 * startSearch, which resets the state and restarts loader 0 on the fragment; the SearchDataLoader
 * built by createSearchLoader runs the plugin search off the main thread. onSearchLoaded then
 * passes the result through handleResult, which appends novels, keeps nextPageUrl and shows any
 * error. Later pages reuse loader 0 with loadMore set. A second loader, id 1 with loaderCallbacks,
 * reads this site's favorites into the shared favorites map. It is restarted by a content observer
 * that is registered only while the fragment is resumed, and the adapter uses the map to mark
 * novels as favorites.
 */
package tw.mivetra.easyreader.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Spinner;

import butterknife.Bind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.SearchNovelsResultDeserialiser;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.OnMoreDataListener;
import tw.mivetra.easyreader.util.OnPopupListener;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.net.NetHelper;

public class SearchFrag extends BaseNovelListFrag<SearchNovelsResult> implements View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, OnMoreDataListener,
        OnPopupListener {

    /**
     * Not final, because onConfigurationChanged swaps in a new adapter that holds the same items.
     */
    private NovelAdapter adapter;
    /**
     * Read from the arguments in onCreate. It filters both favorites queries and is passed to
     * every plugin call.
     */
    private String site;

    /**
     * The cursor loader keys this map by the plugin's novel id, falling back to the url, and
     * replaces its contents on each load. handleResult adds entries from a search result, which
     * are keyed by url.
     */
    private Map<String, Favorite> favorites = new HashMap<>();

    @Bind(R.id.search_panel)View mSearchPanel;
    @Bind(R.id.search_field)SearchView mSearchView;
    @Bind(R.id.btn_big5)Button mBtnBig5;
    @Bind(R.id.btn_gbk)Button mBtnGbk;
    @Bind(R.id.btn_retry)Button mBtnRetry;
    @Bind(R.id.search_type)Spinner mSpinnerSearchType;

    /**
     * These fields are package-visible so the state saver can read and write them. A null
     * nextPageUrl means there is no further page, and a non-null message means the last search
     * failed; either one makes loadMoreResults do nothing.
     */
    String nextPageUrl = null;
    String message = null;
    /**
     * false makes createSearchLoader run a fresh query, and true makes it fetch nextPageUrl. It
     * becomes true after every finished load, and startSearch resets it.
     */
    boolean loadMore=false;
    boolean searched=false;
    boolean adShown = false;

    private String query=null;

    /**
     * 0 searches by title and 1 by author, as SearchDataLoader.search switches on it; any other
     * value yields an unexpected result.
     */
    private int searchType;

    /**
     * Callbacks for loader id 1, which watches the favorites table separately from the search
     * loader on id 0.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Returns no loader while site is unknown. The query selects this host's favorites
            // that are not deleted, with columns in FavsQuery order, so indices 0 to 5 in
            // loadFavorites line up.
            return site != null ? new CursorLoader(getActivity(), MyContract.Favorites.CONTENT_URI, FavsQuery.columns, "host=? AND fav_deleted=0", new String[] { site }, null) : null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            loadFavorites(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        public void loadFavorites(Loader<Cursor> loader, Cursor c) {

            // A cursor delivered after the fragment has stopped is ignored, so the adapter is not
            // touched then.
            if (isStopped()) {
                return;
            }

            if (loader == null) {
                return;
            }

            PluginsHelper plugins = PluginsHelper.getInstance(getContext());
            String novelId;
            Map<String, Favorite> favs = new HashMap<>();
            // Rewinds before reading, because the same cursor can be delivered again after an
            // earlier pass left it at the end.
            c.moveToPosition(-1);
            while (c.moveToNext() && !c.isClosed()) {
                Favorite info = new Favorite();
                info._id = c.getInt(0);
                info.url = c.getString(1);
                info.updated = c.getInt(2) == 1;
                info.subscribed = c.getInt(3) == 1;
                info.completed = c.getInt(4) == 1;
                info.tag = c.getString(5);
                // Uses the plugin's novel id for the url as the key, or the url itself when the
                // plugin returns none.
                novelId = plugins.getNovelId(site, info.url);
                novelId = novelId == null ? info.url : novelId;
                favs.put(novelId, info);
            }

            // The map is filled locally first and then swapped in, so url-keyed entries that
            // handleResult added from a search result are dropped here.
            favorites.clear();
            if (favs.size() > 0) {
                favorites.putAll(favs);
            }

            adapter.setFavorites(favorites);

        }

    };

    /**
     * The error flags are checked in the order unexpected, verify, err, and the first one set
     * picks the message. Storing the message stops paging. On success nextPageUrl is replaced even
     * with null, which ends paging.
     */
    private void handleResult(SearchNovelsResult map) {
        boolean isBad = false;
        String msg = null;

        if (map != null) {

            if (map.favs != null && !map.favs.isEmpty()) {
                favorites.putAll(map.favs);
            }

            // For example, a result with err=true and an empty errmsg sets isBad, shows the
            // generic failure string, and leaves nextPageUrl unchanged.
            isBad = map.unexpected || map.verify || map.err;
            if (map.unexpected) {
                msg = getString(R.string.msg_fail_to_search_unexpected);
                message = msg;
                showMessage(msg, true);
            } else if (map.verify) {
                msg = getString(R.string.msg_fail_to_search_need_verify);
                message = msg;
                showMessage(msg, true);
            } else if (map.err) {
                msg = map.errmsg;
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.msg_fail_to_search);
                }
                message = msg;
                showMessage(msg, true);
            } else {
                nextPageUrl = map.nextpageurl;

                if (map.novels != null && !map.novels.isEmpty()) {
                    adapter.appendItems(map.novels);
                }

            }
        }

        // An error-free but empty result shows the no-result text, while a failed search with
        // nothing listed offers the retry button instead.
        if (!isBad && adapter.isEmpty()) {
            showMessage(R.string.msg_no_search_result);
            hideProgress();
        }

        if (isBad && adapter.isEmpty()) {
            // let the user retry the failed search
            mBtnRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 1005 identifies this dialog, and the novel's name and url travel in its
     * arguments under "_name" and "_url".
     */
    private void showChoiceDialog(String[] items, String name, String url) {
        Bundle args = new Bundle();
        args.putString("_name", name);
        args.putString("_url", url);
        new ChoiceDialog(1005, args).show(getFragmentManager(), items);
    }

    /**
     * Looks the url up for the current site in the shared favorites map, using the inherited
     * findFavorite.
     */
    private boolean isFavorite(String url) {
        return findFavorite(site, url, favorites) != null;
    }

    /**
     * Hides the keyboard first. The search type is read only when the spinner is shown, that is,
     * when the site has search types; otherwise title search (0) is used. Clearing loadMore makes
     * createSearchLoader build a query loader, not a page loader. The more-data listener is
     * attached again because an earlier search that ran out of pages removed it.
     */
    private void startSearch(String query) {
        final Context context = getContext();
        this.query = query;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        searchType = 0;
        if (mSpinnerSearchType.getVisibility() == View.VISIBLE) {
            searchType = mSpinnerSearchType.getSelectedItemPosition();
        }
        loadMore=false;
        message = null;
        adapter.clear();
        adapter.setOnMoreDataListener(this);
        mBtnRetry.setVisibility(View.GONE);
        resetState();
        showProgress();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected int getLoaderId() {
        return 1;
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    public void loadMoreResults() {
        // Example: after the last page, nextPageUrl is null, so scrolling to the end starts no
        // load. After a failed page, message is set and further requests stop until startSearch
        // clears it.
        if (isLoading() || isLoadingMore() || nextPageUrl == null || message != null) {
            return;
        }

        showProgress();
        // loadMore is already true after the first load, so this restart fetches nextPageUrl
        // rather than repeating the query.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getContext();
        String name = PluginsHelper.getSiteName(context, site);
        name = name != null ? name : getString(R.string.label_unknown_site2);
        getActivity().setTitle(name);
    }

    /**
     * A refresh always restarts the favorites loader. Otherwise initLoader reuses an existing
     * favorites cursor unless hasQuery and isLoaderReady both hold. The query is put back into the
     * field without submitting it, and the field takes focus.
     */
    @Override
    protected void loadContent(boolean isRefresh) {
        if (isRefresh) {
            // force reload cursor
            getLoaderManager().restartLoader(1, null, loaderCallbacks);
        } else {
            if (hasQuery() && isLoaderReady()) {
                getLoaderManager().restartLoader(1, null, loaderCallbacks);
            } else {
                getLoaderManager().initLoader(1, null, loaderCallbacks);
            }

            if (hasQuery()) {
                if (!isLoaderReady()) {
                    if (query != null && query.trim().length() > 0) {
                        mSearchView.setQuery(query, false);
                    }
                    mSearchView.requestFocus();
                }
            } else {
                mSearchView.requestFocus();
            }
        }
    }

    @Override
    protected void reloadResults() {
        // Keeps the current loadMore, query and nextPageUrl, so createSearchLoader picks the
        // loader kind from whatever they hold now.
        resetState();
        showProgress();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected Loader<SearchNovelsResult> createSearchLoader(int id, Bundle args) {
        // The page constructor needs only the url. The query constructor needs the text and the
        // search type captured by startSearch.
        return loadMore ? new SearchDataLoader(getContext(), site, nextPageUrl) : new SearchDataLoader(getContext(), site, query, searchType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void onSearchLoaded(Loader<SearchNovelsResult> loader, SearchNovelsResult map) {
        // handleResult runs first, so favorites and nextPageUrl are updated before the items are
        // saved and the adapter is refreshed.
        setRefreshing(false);

        boolean bad = false;

        handleResult(map);
        if (map != null) {
            bad = map.err || map.unexpected || map.verify;
        }

        // The saved list is what onViewCreated gets back through getSavedResults when the view is
        // recreated.
        saveResults(adapter.getItems());

        if (!bad && adapter.isEmpty()) {
            showEmpty(true);
        }

        adapter.setFavorites(favorites);

        // From now on, any restart of loader 0 fetches the next page until startSearch clears this
        // flag.
        loadMore = true;
        searched = true;

        // Detaching the listener stops the adapter from asking for more rows; startSearch attaches
        // it again.
        if (nextPageUrl == null) {
            // disable more loading
            adapter.setOnMoreDataListener(null);
        }
    }

    @Override
    public void onNoMoreData() {
    }


    @Override
    public boolean onNovelMenuItem(int id, Object item) {
        // Items from the popup menu are novels, so the action is handled by onNovelAction.
        return onNovelAction(id, (Novel) item);
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected void onItemClick(View v, int position) {
        // The extras tell WebNovelActivity the site, the novel and whether it is already a
        // favorite, the last worked out from the current favorites map.
        Novel item = adapter.getItem(position);
        if (item != null) {
            final Context context = getContext();
            Intent i = new Intent(context, WebNovelActivity.class);
            i.putExtra("tw.mivetra.easyreader.SITE", site);
            i.putExtra("tw.mivetra.easyreader.NAME", item.name);
            i.putExtra("tw.mivetra.easyreader.URL", item.url);
            i.putExtra("tw.mivetra.easyreader.EXTRA_IS_FAV", isFavorite(item.url));
            i.putExtra("tw.mivetra.easyreader.EXTRA_FROM_SEARCH", true);
            startActivity(i);
        }
    }

    /**
     * Returns false for an unknown id, or for unfaving a novel that is not in the favorites map,
     * so the caller can handle the item itself.
     */
    public boolean onNovelAction(int id, Novel item) {
        boolean handled = true;
        switch (id) {
            case R.id.menu_faved:
                addFavorite(site, item.name, item.url);
                // A cover is fetched only when the search result carries a cover url.
                if (item.cover != null) {
                    GetNovelCoverService.fetchCover(getContext(), site, item.name, item.url, item.cover);
                }
                break;
            case R.id.menu_intro:
                showIntro(site, item.name, item.url);
                break;
            case R.id.menu_download:
                download(site, item.name, item.url);
                break;
            case R.id.menu_more:
                showChoiceDialog(getResources().getStringArray(R.array.novel_more_options), item.name, item.url);
                break;
            case R.id.menu_unfaved:
                Favorite fav = findFavorite(site, item.url, favorites);
                if (fav != null) {
                    final Context context = getContext();
                    ArrayList<String> filepaths = new ArrayList<>(1);
                    String filepath;
                    // Files are deleted only when the preference allows it and a path can be
                    // resolved for the favorite. Otherwise a null list is passed and only the
                    // favorite row is removed.
                    boolean del = PrefsUtils.isDeleteFilesEnabled(context);
                    String folder = PrefsHelper.getInstance(context).dLFolder();
                    if (del) {
                        filepath = IOUtils.getNovelFilePath(context, folder, fav.host, fav.name, fav.url);
                        if (filepath != null) {
                            filepaths.add(filepath);
                        }
                        removeFavorites(filepaths, new Integer[] { fav._id });
                    } else {
                        removeFavorites((ArrayList<String>) null, new Integer[] { fav._id });
                    }

                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /////////////////////////////////////// Fragment ////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a site in the arguments the host activity is finished, and the options menu is
        // enabled only when a site is present.
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        site = args.getString("tw.mivetra.easyreader.SITE");
        if (site == null) {
            getActivity().finish();
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, R.id.menu_clear_search_history, 0, R.string.menu_clear_search_history);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_clear_search_history) {
            // The authority and mode 1 must match the suggestion provider's own setup.
            // onQueryTextSubmit uses the same pair when it saves queries.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
            suggestions.clearHistory();
            UiUtils.showMessage(getView(), getString(R.string.msg_clear_search_history_done));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The scroll position is read before the adapter is replaced, so the list can return to it
        // afterwards.
        int pos = getScrollPosition();

        if (adapter != null) {
            List<Novel> items = adapter.getItems();
            // The new adapter gets the old items, both listeners and the current favorites map, so
            // nothing is reloaded.
            adapter = new NovelAdapter(getContext(), site);
            adapter.setOnMoreDataListener(this);
            adapter.setOnPopupListener(this);
            adapter.setItems(items);
            adapter.setFavorites(favorites);
            setListAdapter(adapter);
        }

        restoreScrollPosition(pos, true);
    }

    @Override
    public void onPause() {
        // The observer is registered only between onResume and onPause, so favorite changes made
        // while paused do not restart loader 1 through it.
        getContext().getContentResolver().unregisterContentObserver(favsObserver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().getContentResolver().registerContentObserver(MyContract.Favorites.CONTENT_URI, true, favsObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showMessage(R.string.msg_no_search_result);

        final Context context = getContext();

        // Sites with search types get an expanded action view; for the others the field is merely
        // not iconified.
        if (PluginsHelper.getInstance(context).hasSearchType(site)) {
            mSearchView.onActionViewExpanded();
        } else {
            mSearchView.setIconified(false);
        }

        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo si = searchManager.getSearchableInfo(getActivity().getComponentName());
        mSearchView.setSearchableInfo(si);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSuggestionListener(this);
        mBtnBig5.setOnClickListener(this);
        mBtnGbk.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);

        if (PluginsHelper.getInstance(context).hasSearchType(site)) {
            mSpinnerSearchType.setVisibility(View.VISIBLE);
            // The spinner's entries come from search_type_options, and their positions are the
            // searchType values 0 and 1 read in startSearch.
            ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(context, R.array.search_type_options, android.R.layout.simple_spinner_item);
            sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSearchType.setAdapter(sAdapter);
            mSpinnerSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // order depends on R.arrray.search_type_options
                    if (position == 0) {
                        mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));
                    } else {
                        mSearchView.setQueryHint(getString(R.string.label_search_hint_author_name));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // This hint is set after the spinner setup. Choosing a spinner item later replaces it with
        // the title or author hint.
        if (PluginsHelper.getInstance(context).canSearchBoth(site)) {
            mSearchView.setQueryHint(getString(R.string.label_search_hint_both));
        } else {
            mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));
        }

        adapter = new NovelAdapter(context, site);

        adapter.setOnMoreDataListener(this);
        adapter.setOnPopupListener(this);
        setListAdapter(adapter);

        resetState();
        setupViews();

        // Saved items are appended again, and the favorites loader is restarted so they are
        // marked. If the loader is not ready, the restored paging fields are reset, so a stale
        // nextPageUrl cannot drive paging.
        if (savedInstanceState != null) {
            final List<Novel> items = (List<Novel>) getSavedResults();
            if (items != null && !items.isEmpty()) {
                adapter.appendItems(items);
                getLoaderManager().restartLoader(1, null, loaderCallbacks);
            }

            if (!isLoaderReady()) {
                nextPageUrl = null;
                message = null;
                loadMore = false;
                searched = false;
            }
        }
    }

    /////////////////////////////////////// SearchView.OnQueryTextListener ////////////////////////////////////////

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is saved to recent suggestions before searching, so a retry or a suggestion
        // click records it again.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
        suggestions.saveRecentQuery(query, null);

        startSearch(query);
        // Moving focus to the panel takes it away from the search field.
        mSearchView.clearFocus();
        mSearchPanel.requestFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true claims the event, so typing does nothing until submit.
        return true;
    }

    /////////////////////////////////////// SearchView.OnSuggestionListener ////////////////////////////////////////

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false keeps the SearchView's default handling when a suggestion is
        // highlighted.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        if (position >= 0) {
            // The suggestion cursor's text column gives the query, and setQuery with true submits
            // it, which reaches onQueryTextSubmit.
            Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
            String text = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            mSearchView.setQuery(text, true);
        }
        return true;
    }

    /////////////////////////////////////// View.OnClickListener ////////////////////////////////////////

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_retry) {
            // Retry submits the field's current text again, recording it in history as a normal
            // search does.
            onQueryTextSubmit(mSearchView.getQuery().toString());
            return;
        }

        // The two other buttons convert the text between scripts: big5 is true only for the Big5
        // button and is passed to convert. Blank text is left alone, and the converted text is
        // shown without being submitted.
        boolean big5 = v.getId() == R.id.btn_big5;
        String content = mSearchView.getQuery().toString();
        content = content.trim();
        if (content.trim().length() != 0) {
            content = LangUtils.getInstance(getContext()).convert(content, big5);
            mSearchView.setQuery(content, false);
        }
    }

    /**
     * The observer runs on the main looper, so restarting the loader happens on the main thread.
     * Any change under the favorites uri restarts loader 1.
     */
    private final ContentObserver favsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange) {
            getLoaderManager().restartLoader(1, null, loaderCallbacks);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Both onChange forms lead to the same restart.
            onChange(selfChange);
        }

    };

    /**
     * The order here fixes the indices 0 to 5 used by both the cursor loader and SearchDataLoader.
     */
    private interface FavsQuery {
        String[] columns = new String[] {
                "_id",
                "url",
                "updated",
                "subscribed",
                "completed",
                "tag"
        };
    }

    /**
     * The constructor sets the mode: the page constructor sets loadMore and fills pageUrl, and the
     * query constructor fills query and searchType.
     */
    private static class SearchDataLoader extends AbstractAsyncTaskLoader<SearchNovelsResult> {

        String site;
        String pageUrl;
        String query;
        int searchType;
        boolean loadMore;

        SearchDataLoader(Context context, String site, String pageUrl) {
            super(context);
            this.site = site;
            this.pageUrl = pageUrl;
            this.loadMore = true;
        }

        SearchDataLoader(Context context, String site, String query, int searchType) {
            super(context);
            this.site = site;
            this.query = query;
            this.searchType = searchType;
            this.loadMore = false;
        }

        @Override
        public SearchNovelsResult loadInBackground() {
            return search();
        }

        /**
         * The network is checked first. Page mode returns whatever the parser makes of the
         * plugin's next-page JSON. Query mode checks that the site is supported, picks the plugin
         * call by searchType, and turns null JSON or a null parse into an unexpected result. Any
         * flagged result returns before the favorites query, which adds url-keyed favorites to a
         * successful result.
         */
        public SearchNovelsResult search() {
            final Context context = getContext();
            SearchNovelsResult result = new SearchNovelsResult();

            if (!NetHelper.connected(context)) {
                result.err = true;
                result.errmsg = context.getString(R.string.msg_no_avail_network);
                return result;
            }

            final PluginsHelper plugins = PluginsHelper.getInstance(context);
            if (loadMore) {
                GsonBuilder builder = new GsonBuilder();
                // A custom deserialiser is registered for SearchNovelsResult, so plugin JSON is
                // read through SearchNovelsResultDeserialiser rather than by default field
                // mapping.
                builder.registerTypeAdapter(SearchNovelsResult.class, new SearchNovelsResultDeserialiser());
                Gson gson = builder.create();
                String json = plugins.loadMoreSearchResult(site, pageUrl);
                result = gson.fromJson(json, SearchNovelsResult.class);
                return result;
            } else {
                if (!plugins.isSupported(site)) {
                    result.err = true;
                    result.errmsg = context.getString(R.string.msg_no_longer_supported);
                    return result;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(SearchNovelsResult.class, new SearchNovelsResultDeserialiser());
                Gson gson = builder.create();
                String json;
                switch (searchType) {
                    case 0:
                        json = plugins.searchNovelsByTitle(site, query, false);
                        break;
                    case 1:
                        json = plugins.searchNovelsByAuthors(site, query);
                        break;
                    // A search type other than 0 or 1 leaves json null, which is reported below as
                    // an unexpected result.
                    default:
                        json = null;
                        break;
                }

                if (json == null) {
                    result = new SearchNovelsResult();
                    result.unexpected = true;
                    return result;
                }

                result = gson.fromJson(json, SearchNovelsResult.class);

                if (result == null) {
                    result = new SearchNovelsResult();
                    result.unexpected = true;
                    return result;
                }

                if (result.err || result.unexpected || result.verify) {
                    return result;
                }

                // The same host and not-deleted selection as the cursor loader, with the same
                // columns, read here in the background.
                Cursor cursor = context.getContentResolver().query(MyContract.Favorites.CONTENT_URI, FavsQuery.columns, "host=? AND fav_deleted=0", new String[] { site }, null);
                if (cursor != null) {
                    cursor.getCount();
                    try {
                        while (cursor.moveToNext() && !cursor.isClosed()) {
                            Favorite fav = new Favorite();
                            fav._id = cursor.getInt(0);
                            fav.url = cursor.getString(1);
                            fav.updated = cursor.getInt(2) == 1;
                            fav.subscribed = cursor.getInt(3) == 1;
                            fav.completed = cursor.getInt(4) == 1;
                            fav.tag = cursor.getString(5);
                            result.favs.put(fav.url, fav);
                        }
                    } finally {
                        // Closing in finally releases the cursor even if reading a row throws.
                        DBUtils.close(cursor);
                    }
                }

            }


            return result;

        }
    }

}
