/*
 * Runs a site's novel search screen. Submitting in the SearchView calls doSearch, which clears the
 * list and starts loader id 1. SearchDataLoader then fetches plugin JSON in the background, parses
 * it and tags each novel with its favorite and note status. onLoadFinished appends the page to the
 * adapter and keeps the accumulated result in a RetainFragment, and onViewCreated rebuilds the
 * list from it after recreation instead of searching again. Paging passes through mNextURL and
 * mUsedURL: loadMore moves the next-page URL into mUsedURL, which createLoader reads for a
 * load-more. Favorite and note changes, confirm dialogs and messages come from
 * NovelSearchViewModel, and dialog results and load-more requests also arrive over the event bus.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.TypeAdapterSearchNovelsResult;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentNovelsearchBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.ui.BaseNovelListFrag;
import tw.mivetra.easyreader.ui.RetainFragment;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

/**
 * 小說搜尋結果
 */

public class NovelSearchFragment extends BaseNovelListFrag<NovelSearchFragment.DataLoadResult, NovelRecyclerAdapter> implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = NovelSearchFragment.class.getSimpleName();

    /**
     * Compared against ConfirmDialog.Result.getEvent() to recognize the clear-history
     * confirmation.
     */
    static final String EVENT_CLEAR_SEARCH_HISTORY = TAG + "EV_CLEAR_SEARCH_HISTORY";

    /**
     * Next-page URL from the last successful result; null means no further page, which hasMoreData
     * reports.
     */
    String mNextURL = null;
    /**
     * URL of the page being fetched by a load-more; createLoader reads it whenever args carry
     * _search_more.
     */
    String mUsedURL = null;

    private String siteId;

    private String categoryId;
    private String categoryName;
    /**
     * True from createLoader until onLoadFinished; doSearch refuses a new query while it is set.
     */
    private boolean searching = false;
    /**
     * Set by a verify result; switches the action button from re-searching to opening the verify
     * page at verifyMessage.
     */
    private boolean needVerify = false;
    private String verifyMessage = null;

    private FragmentNovelsearchBinding binding;

    @SuppressWarnings("unused")
    private class BusEventListener {

        @Subscribe
        public void onEvent(MyRecyclerAdapterOld.Result event) {
            clearError();
            showLoadingMore();
            Bundle args = new Bundle();
            args.putBoolean("_search_more", true);
            getLoaderManager().f(1, args, NovelSearchFragment.this);
        }

        @Subscribe
        public void onEvent(ConfirmDialog.Result event) {

            if (EVENT_CLEAR_SEARCH_HISTORY.equals(event.getEvent())) {

                if (event.isPositive()) {
                    // Authority and mode 1 match those in onQueryTextSubmit, so this clears the
                    // same suggestion store the queries were saved to.
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(NovelSearchFragment.this.getContext(), "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
                    suggestions.clearHistory();

                    getViewModel().onSearchHistoryCleared();
                }

            }
        }

    }

    @Override
    protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
        // Set before loading so that doSearch blocks a second query until onLoadFinished clears
        // it.
        searching = true;

        if (args.getBoolean("_search_more")) {
            return new SearchDataLoader(getContext(), siteId, mUsedURL);
        }

        String query = args.getString("_query");
        int searchType = args.getInt("_search_type");

        return new SearchDataLoader(getContext(), siteId, categoryId, query, searchType);
    }

    @Override
    protected void onLoadFinished(int id, DataLoadResult data) {
        searching = false;
        hideProgress();

        // Looked up on each result because the fragment may have been recreated; if none is found,
        // the result is simply not retained.
        RetainFragment retainFragment = RetainFragment.find(getParentFragmentManager(), getRetainTag());
        SearchNovelsResult novelsResult = data.searchResult;
        // Any of the three failure flags ends here. The adapter keeps what it already shows, and
        // mNextURL is set to null, so paging stops.
        if (novelsResult.err || novelsResult.unexpected || novelsResult.verify) {
            mNextURL = null;
            onLoadFailed();
            if (novelsResult.unexpected) {
                setEmptyText(getString(R.string.msg_fail_to_search_unexpected), true);
            } else if (novelsResult.verify) {
                // For verify failures errmsg holds the URL that onActionButtonClick opens.
                needVerify = true;
                verifyMessage = novelsResult.errmsg;
                setActionButtonText(getString(R.string.btn_verify));
                setEmptyText(getString(R.string.msg_fail_to_search_need_verify), true);
            } else {
                if (TextUtils.isEmpty(novelsResult.errmsg)) {
                    setEmptyText(getString(R.string.msg_fail_to_search), true);
                } else {
                    setEmptyText(novelsResult.errmsg, true);
                }
            }

            // Puts the rows already shown in front of the failed result's list, so the retained
            // data holds the full list plus the error flags for a later restore. Example: 20 shown
            // rows and an empty failed page retain 20 rows.
            novelsResult.novels.addAll(0, mAdapter.getItems());

            if (retainFragment != null) {
                retainFragment.setData(data);
            }

            return;
        }
        onLoadSucceeded();
        // A null nextpageurl ends paging.
        mNextURL = novelsResult.nextpageurl;

        // Appends rather than replaces; doSearch has already cleared the adapter for a new query,
        // so a load-more page lands below the earlier ones.
        mAdapter.addItems(novelsResult.novels);

        // Swaps the page list for the adapter's full list so a restore rebuilds every page at
        // once. Example: pages of 20 and then 15 leave 35 rows in the retained result.
        novelsResult.novels = mAdapter.getItems();
        if (retainFragment != null) {
            retainFragment.setData(data);
        }

        // Checked after appending, so an empty later page keeps the earlier rows and shows no "no
        // result" text.
        if (mAdapter.isEmpty()) {
            setEmptyText(getString(R.string.msg_no_search_result), false);
        }
    }

    @Override
    protected boolean hasMoreData() {
        return mNextURL != null;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new NovelRecyclerAdapter();
        NovelRecyclerAdapter adapter = (NovelRecyclerAdapter) mAdapter;
        adapter.setListener(this);
    }

    @Override
    public void onActionButtonClick(View v) {
        if(needVerify) {
            Intent intent = new Intent(getContext(), WebContentActivity.class);
            intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", siteId);
            intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_VERIFY", true);
            intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", verifyMessage);
            startActivity(intent);
            return;
        }

        this.mListView.clearFocus();

        CharSequence ed =  binding.searchField.getQuery();
        String q = ed.toString();
        onQueryTextSubmit(q);
    }

    @Override
    public void onItemClick(ClickEvent event) {
        Novel novel = mAdapter.getItem(event.position);
        if (novel == null || novel.url == null) return;

        novel.host = siteId;
        startActivity(WebNovelActivity.newIntent(getContext(), novel));
        onNovelOpened();
    }

    @Override
    protected boolean inflateActionMenu(android.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_novellist, menu);
        return true;
    }

    @Override
    public void onItemPopup(PopupEvent event) {
        Novel item = mAdapter.getItem(event.position);
        if (item == null) return;

        Context ctx = getContext();

        PopupMenu mPopup = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
        // Menu clicks go to onNovelMenuItemClicked with the captured novel.
        mPopup.setOnMenuItemClickListener(item1 -> onNovelMenuItemClicked(item, item1));
        mPopup.inflate(R.menu.item_novel_context);
        Menu menu = mPopup.getMenu();
        if (item.isFav()) {
            UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
        } else {
            UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
        }
        UiUtils.setMenuItemVisible(menu, R.id.menu_intro, PluginsHelper.getInstance(ctx).hasIntro(siteId));
        // 透過plugin判斷是否可下載
        UiUtils.setMenuItemVisible(menu, R.id.menu_download, PluginsHelper.getInstance(ctx).canDownload(siteId, item.url));
        mPopup.show();
    }

    @Override
    protected boolean loadMore() {
        if (mNextURL == null) return false;
        mUsedURL = mNextURL;
        mNextURL = null;
        Bundle args = new Bundle();
        args.putBoolean("_search_more", true);
        getLoaderManager().f(1, args, this);
        return true;
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected void onFavoritesRemoved(List<FavData> favs) {
        if (favs != null && !favs.isEmpty()) {
            Map<String, Favorite> updates = new HashMap<>();
            Favorite fav;
            for(FavData data : favs) {
                fav = new Favorite();
                fav.deleted = 1;
                updates.put(data.novelId, fav);
            }

            if (mAdapter != null) {
                mAdapter.updateFavorites(updates);
            }
        }
    }

    @Override
    protected boolean isSearchLoader(int id) {
        return id == 1;
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_faved) {
            // Null rows are skipped, the view model gets the rest, and the action mode ends right
            // away.
            ArrayList<Integer> selected = mAdapter.getSelectedPositions();
            List<Novel> novels = new ArrayList<>();
            Novel novel;
            for(int pos : selected) {
                novel = mAdapter.getItem(pos);
                if (novel == null) continue;
                novels.add(novel);
            }

            NovelSearchViewModel viewModel = getViewModel();

            viewModel.addFavorites(novels);

            finishActionMode();
            return true;
        } else if (id == R.id.menu_unfaved) {
            ArrayList<Integer> selected = mAdapter.getSelectedPositions();
            List<FavData> novels = new ArrayList<>();
            Novel novel;
            for(int pos : selected) {
                novel = mAdapter.getItem(pos);
                // Only rows that have a URL and are already favorites can be unfavorited.
                if (novel == null || novel.url == null || !novel.isFav()) continue;
                novels.add(new FavData(novel.getFavId(), siteId, novel.name, novel.url));
            }

            // With nothing to remove, the action mode ends here; the removeFavorites branch does
            // not end it.
            if (novels.isEmpty()) {
                finishActionMode();
            } else {
                removeFavorites(novels.toArray(new FavData[0]));
            }
            return true;
        }

        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        getLifecycle().a(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner o, Lifecycle.Event event) {

                if (event.getTargetState() == Lifecycle.State.STARTED) {
                    getLifecycle().c(this);

                    // With a category id the title is the category name and the site name becomes
                    // the subtitle; without one the site name is the title.
                    boolean hasCat = categoryId != null;
                    String parent = PluginsHelper.getInstance(getContext()).getNovelSiteName(siteId);

                    if (hasCat) {
                        setTitle(categoryName);
                        setSubtitle(parent);
                    } else {
                        setTitle(parent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        boolean isBig5 = v.getId() == R.id.button_big5;
        String q = binding.searchField.getQuery().toString().trim();
        if (q.trim().length() == 0) return;

        LangUtils l = LangUtils.getInstance(requireContext());
        q = l.convert(q, isBig5);

        binding.searchField.setQuery(q, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        siteId = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");

        if (siteId == null) {
            requireActivity().finish();
            return;
        }

        categoryName = args.getString("tw.mivetra.easyreader.extras.CAT_NAME");
        categoryId = args.getString("tw.mivetra.easyreader.extras.CAT_ID");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, R.id.menu_clear_search_history, 0, R.string.menu_clear_search_history);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentNovelsearchBinding.inflate(inflater, container, false);

        binding.buttonBig5.setOnClickListener(this);
        binding.buttonGbk.setOnClickListener(this);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Consider not storing the binding instance in a field
        // if not needed.  Otherwise, don't forget to clean up the
        // reference according to the Fragment lifecycle.
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_clear_search_history) {
            NovelSearchViewModel viewModel = getViewModel();
            viewModel.requestClearSearchHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
        suggestions.saveRecentQuery(query, null);

        doSearch(query);

        binding.searchField.clearFocus();
        binding.layoutSearchPanel.post(this::focusEditText);

        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        if (position < 0) return true;
        Cursor cursor = (Cursor) binding.searchField.getSuggestionsAdapter().getItem(position);
        String q = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
        binding.searchField.setQuery(q, true);
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRefreshEnabled(false);

        getViewLifecycleOwner().getLifecycle().a(new BusEventObserver(Lifecycle.Event.ON_RESUME, new BusEventListener()));

        observeViewModel();

        Context ctx = requireContext();
        EditText tv = UiUtils.getSearchEditText(binding.searchField);
        if (tv != null) {
            tv.setTextColor(UiUtils.getAttrColor(requireContext(), R.attr.searchview_text));
        }

        // Searchable info comes from the host activity's component and supplies the SearchView's
        // suggestions.
        binding.searchField.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) ctx.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(requireActivity().getComponentName());
        binding.searchField.setSearchableInfo(info);
        binding.searchField.setOnQueryTextListener(this);
        binding.searchField.setOnSuggestionListener(this);

        // The title/author spinner appears only for sites whose plugin supports search types, and
        // doSearch reads its position only while it is visible. Position 0 shows the book-name
        // hint and any other position shows the author hint.
        if (PluginsHelper.getInstance(ctx).hasSearchType(siteId)) {
            binding.spinnerSearchType.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx, R.array.search_type_options, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            binding.spinnerSearchType.setAdapter(adapter);
            binding.spinnerSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        binding.searchField.setQueryHint(getString(R.string.label_search_hint_book_name));
                    } else {
                        binding.searchField.setQueryHint(getString(R.string.label_search_hint_author_name));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Default hint: both title and author when the plugin can search both, otherwise book
        // name.
        if (PluginsHelper.getInstance(ctx).canSearchBoth(siteId)) {
            binding.searchField.setQueryHint(getString(R.string.label_search_hint_both));
        } else {
            binding.searchField.setQueryHint(getString(R.string.label_search_hint_book_name));
        }

        // With saved state, the previous results are rebuilt from the RetainFragment instead of
        // searching again.
        boolean onlyfind = hasSavedState();

        RetainFragment retainFragment = RetainFragment.find(getParentFragmentManager(), getRetainTag());
        if (onlyfind) {
            if (retainFragment != null && retainFragment.hasData()) {
                DataLoadResult rdata = (DataLoadResult) retainFragment.getData();
                SearchNovelsResult res = rdata.searchResult;
                if (res != null) {
                    // The retained list is the full accumulated list stored by onLoadFinished.
                    if (!res.novels.isEmpty()) {
                        mAdapter.addItems(res.novels);
                    }

                    // Uses the same three-way error display as onLoadFinished, so a recreated
                    // screen shows the same message and verify button.
                    boolean err = res.unexpected || res.verify || res.err;
                    if (err) {
                        onLoadFailed();
                        if (res.unexpected) {
                            setEmptyText(getString(R.string.msg_fail_to_search_unexpected), true);
                        } else if (res.verify) {
                            needVerify = true;
                            verifyMessage = res.errmsg;
                            setActionButtonText(getString(R.string.btn_verify));
                            setEmptyText(getString(R.string.msg_fail_to_search_need_verify), true);
                        } else {
                            if (TextUtils.isEmpty(res.errmsg)) {
                                setEmptyText(getString(R.string.msg_fail_to_search), true);
                            } else {
                                setEmptyText(res.errmsg, true);
                            }
                        }
                        // This early return skips RetainFragment.create; a RetainFragment was
                        // already found on this path.
                        return;
                    }

                    if (mAdapter.isEmpty()) {
                        setEmptyText(getString(R.string.msg_no_search_result), false);
                    } else if (shouldLoadMore()) {
                        showLoadingMore();
                        Bundle args = new Bundle();
                        args.putBoolean("_search_more", true);
                        getLoaderManager().f(1, args, this);
                    }

                    return;
                }
            }
        } else {
            // make sure searchView focus
            binding.searchField.post(this::focusSearchView);
        }

        // A run without saved state creates the RetainFragment that onLoadFinished later fills.
        if (retainFragment == null) {
            RetainFragment.create(getParentFragmentManager(), getRetainTag());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            binding.searchField.post(this::clearSearchViewFocus);
        }
    }

    private void doSearch(String query) {

        if (searching) {
            UiUtils.showToast(getContext(), getString(R.string.msg_searching));
            return;
        }
        needVerify = false;
        verifyMessage = null;

        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.searchField.getWindowToken(), 0);

        Bundle args = new Bundle();
        args.putString("_query", query);
        args.putInt("_search_type", 0);
        if (binding.spinnerSearchType.getVisibility() == View.VISIBLE) {
            args.putInt("_search_type", binding.spinnerSearchType.getSelectedItemPosition());
        }
        mAdapter.clearItems();
        showProgress();
        LoaderManager lm = getLoaderManager();
        lm.f(1, args, this);
    }

    private boolean onNovelMenuItemClicked(Novel item, MenuItem item1) {

        int id = item1.getItemId();
        if (id == R.id.menu_intro) {
            showIntro(siteId, item.name, item.url);
            return true;
        } else if (id == R.id.menu_faved) {
            NovelSearchViewModel viewModel = getViewModel();
            viewModel.addFavorite(siteId, item.name, item.url, item.author, item.cover);

            return true;
        } else if (id == R.id.menu_unfaved) {
            if (item.isFav()) {
                FavData data = new FavData(item.getFavId(), siteId, item.name, item.url);
                removeFavorites(data);
            }
            return true;
        } else if (id == R.id.menu_download) {
            downloadNovel(siteId, item.name, item.url, item.getFavId());
            return true;
        } else if (id == R.id.menu_edit) {
            editNovel(siteId, item.name, item.url);
            return true;
        } else if (id == R.id.menu_more) {
            String[] options = getResources().getStringArray(R.array.novel_more_options);
            Bundle args = new Bundle();
            args.putString("_name", item.name);
            args.putString("_url", item.url);
            showMoreOptions(options, args);
            return true;
        }
        return false;
    }

    private void focusEditText() {
        // Posted, so it may run after onDestroyView has nulled binding.
        if (binding == null) return;
        binding.layoutSearchPanel.requestFocus();
    }

    private void focusSearchView() {
        if (binding == null) return;
        binding.searchField.requestFocus();
    }

    private void clearSearchViewFocus() {
        if (isUnavailable()) {
            return;
        }

        binding.searchField.clearFocus();
    }

    /**
     * Applies favorite changes from the view model to the shown rows; a null adapter is ignored.
     */
    private void updateFavoriteStatus(Map<String, Favorite> updates) {
        if (mAdapter != null) {
            NovelRecyclerAdapter nra = (NovelRecyclerAdapter) mAdapter;
            nra.updateFavorites(updates);
        }
    }

    private void updateNoteStatus(Map<String, Boolean> updates) {
        if (mAdapter != null) {
            NovelRecyclerAdapter nra = (NovelRecyclerAdapter) mAdapter;
            nra.updateNotes(updates);
        }
    }

    /**
     * Null args from the view model show nothing.
     */
    private void showConfirmDialog(Bundle args) {
        if (args != null) {
            ConfirmDialog.newInstance(args).showDialog(getParentFragmentManager());
        }
    }

    private void showMessage(String message) {
        UiUtils.showSnackbar(getView(), message);
    }

    private NovelSearchViewModel getViewModel() {
        // A new NovelSearchViewModel is built on every call, but ViewModelProvider returns the
        // instance already stored for this fragment, so the factory is consulted only the first
        // time.
        NovelSearchViewModel viewModel1 = new NovelSearchViewModel(requireContext(), requireArguments());
        return new ViewModelProvider(this, new ViewModelProviderFactory(viewModel1)).get(NovelSearchViewModel.class);
    }

    private void observeViewModel() {
        // Observers are bound to the view lifecycle owner and are registered again each time
        // onViewCreated runs.
        NovelSearchViewModel viewModel = getViewModel();

        viewModel.getFavoriteUpdates().observe(getViewLifecycleOwner(), favs -> {
            updateFavoriteStatus(favs);
        });

        viewModel.getNoteUpdates().observe(getViewLifecycleOwner(), notes -> {
            updateNoteStatus(notes);
        });

        viewModel.getConfirmDialogArgs().observe(getViewLifecycleOwner(), this::showConfirmDialog);
        viewModel.getMessage().observeEvent(getViewLifecycleOwner(), this::showMessage);
    }

    /**
     * Runs one search or load-more in the background. Failures come back as flags on
     * SearchNovelsResult, not exceptions: err with a message for no network or an unsupported
     * site, and unexpected for missing or unparsable JSON.
     */
    private static class SearchDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        String siteId;
        String categoryId;
        String query;
        int searchType; // 0.書名 1.作者
        String nextUrl;
        boolean loadMoreOnly;

        /**
         * New-search form: loadMoreOnly is false and nextUrl stays null.
         */
        SearchDataLoader(Context context, String site, String catId, String q, int sType) {
            super(context);
            siteId = site;
            categoryId = catId;
            query = q;
            searchType = sType;
            loadMoreOnly = false;
        }

        /**
         * Load-more form: only the site and next-page URL are set; query, category and type are
         * unused.
         */
        SearchDataLoader(Context context, String site, String next) {
            super(context);
            siteId = site;
            nextUrl = next;
            loadMoreOnly = true;
        }

        @Override
        public DataLoadResult loadInBackground() {
            Context context = i();
            DataLoadResult result = new DataLoadResult();

            result.searchResult = new SearchNovelsResult();

            if (!ToolUtils.isNetworkAvailable(context)) {
                result.searchResult.err = true;
                result.searchResult.errmsg = context.getString(R.string.msg_no_avail_network);
                return result;
            }

            PluginsHelper pluginsHelper = PluginsHelper.getInstance(context);
            if (!pluginsHelper.isSupported(siteId)) {
                result.searchResult.err = true;
                result.searchResult.errmsg = context.getString(R.string.msg_not_supported);
                return result;
            }

            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(SearchNovelsResult.class, new TypeAdapterSearchNovelsResult());
            Gson gson = builder.create();

            String json = null;
            // A searchType other than 0 or 1 leaves json null, which is reported as unexpected.
            // Example: type 2 returns an unexpected result without any plugin call.
            if (loadMoreOnly) {
                json = pluginsHelper.loadMoreSearchResult(siteId, nextUrl);
            } else {
                switch(searchType) {
                    case 0:
                        json = pluginsHelper.searchNovelsByTitle(siteId, categoryId, query, false);
                        break;
                    case 1:
                        json = pluginsHelper.searchNovelsByAuthors(siteId, categoryId, query);
                        break;
                }
            }

            if (json == null) {
                result.searchResult.unexpected = true;
                return result;
            }
            result.searchResult = gson.fromJson(json, SearchNovelsResult.class);
            // Gson yields null for empty input; that case is also reported as unexpected.
            if (result.searchResult == null) {
                result.searchResult = new SearchNovelsResult();
                result.searchResult.unexpected = true;
                return result;
            }

            // 收藏標註
            if (!result.searchResult.novels.isEmpty()) {
                // Favorites and noted URLs for this host are keyed by the plugin's novel id, so
                // each result is matched by getNovelId rather than by its raw URL.
                List<Favorite> favs = MyDatabase.getInstance(context).favoriteDao().getByHost(siteId);
                Map<String, Favorite> favsDict = new HashMap<>();
                for(Favorite fav : favs) {
                    favsDict.put(PluginsHelper.getInstance(context).getNovelId(fav.host, fav.url), fav);
                }

                // 小說筆記
                List<String> notedcs = MyDatabase.getInstance(context).noteDao().getUrlsByHost(siteId);
                Map<String, Boolean> notesDict = new HashMap<>(notedcs.size());
                for(String noted : notedcs) {
                    notesDict.put(PluginsHelper.getInstance(context).getNovelId(siteId, noted), true);
                }

                for(Novel novel : result.searchResult.novels) {
                    String novelid = novel.getNovelId();
                    novel.host = siteId;
                    // setFav receives null for novels that are not favorites; hasNote is true only
                    // when the id appears among the noted URLs.
                    novel.setFav(favsDict.get(novelid));

                    Boolean noted = notesDict.get(novelid);
                    novel.hasNote = (noted != null && noted);
                }
            }

            return result;
        }


    }

    /**
     * Passed from the loader to onLoadFinished and kept in the RetainFragment across recreation.
     */
    static class DataLoadResult {
        SearchNovelsResult searchResult;
    }
}
