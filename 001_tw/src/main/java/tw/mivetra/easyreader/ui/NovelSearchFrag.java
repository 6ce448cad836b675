/*
 * Searches one novel site through PluginsHelper and lists the results with paging, favorite marks,
 * selection actions and per-item popup menus. A submitted query goes through startSearch into
 * createLoader, which builds a SearchDataLoader; its background load fetches JSON, parses it and
 * tags each novel with any stored favorite. onLoadFinished then appends the page and keeps
 * mNextURL for the next one. hasMoreData and onFooterRetry request later pages through mUsedURL,
 * and each finished load stores the full item list in a RetainFragment so onViewCreated can
 * rebuild the list after recreation. Favorites, confirm dialogs, snackbars and search history go
 * through NovelSearchViewModel.
 */
package tw.mivetra.easyreader.ui;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import butterknife.Bind;
import butterknife.OnClick;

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
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

public class NovelSearchFrag extends BaseNovelListFrag<NovelSearchFrag.DataLoadResult, NovelRecyclerAdapter>
		implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * siteName is the required site key from the arguments; a non-null catId makes this a category
	 * search, and catName then becomes the title.
	 */
	private String siteName, catId, catName;

	/**
	 * Next-page URL from the last successful load; a non-null value is what enables load-more, and
	 * a null nextpageurl in a result ends paging.
	 */
	String mNextURL = null;
	/**
	 * URL of the page being loaded by load-more; createLoader hands it to SearchDataLoader, and
	 * onFooterRetry and the restore path reuse it because mNextURL has already been cleared by
	 * then.
	 */
	String mUsedURL = null;
	/**
	 * Set in createLoader and cleared in onLoadFinished, so startSearch rejects a new query with a
	 * toast while a load is still pending.
	 */
	private boolean searching = false;

	/**
	 * Starts a first-page search after hiding the soft keyboard; the Bundle keys set here are read
	 * back by createLoader, and because "_search_more" is absent it builds the first-page loader.
	 */
	private void startSearch(String key) {
		if (searching) {
			UiUtils.showToast(getContext(), getString(R.string.msg_searching));
			return;
		}

		InputMethodManager inputManager = (InputMethodManager)
				getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

		// Type 0 searches by title; the spinner position replaces it only when the spinner is
		// visible, which onViewCreated arranges only for sites with hasSearchType, so position 1
		// there searches by author.
		int searchType = 0;
		Bundle args = new Bundle();
		args.putString("_query", key);

		args.putInt("_search_type", searchType);
		if (mSpinnerSearchType.getVisibility() == View.VISIBLE) {
			searchType = mSpinnerSearchType.getSelectedItemPosition();
			args.putInt("_search_type", searchType);
		}

		prepareNewLoad();
		// Id 1 is the only loader id used here, so first-page and load-more requests share it, as
		// isPrimaryLoader reflects.
		getLoaderManager().f(1, args, this);
	}

	/**
	 * Views bound by NovelSearchFrag$$ViewBinder; all of them become null on unbind, which is why
	 * the posted focus helpers check for null.
	 */
	@Bind(R.id.search_panel) View mSearchPanel;

	@Bind(R.id.search_field) SearchView mSearchView;

	@Bind(R.id.search_type) Spinner mSpinnerSearchType;

	@Bind(R.id.btn_big5) Button mBtnBig5;

	@Bind(R.id.btn_gbk) Button mBtnGbk;

	//点击的转换按钮
	@OnClick(value = {R.id.btn_big5, R.id.btn_gbk})
	public void onClickConvertButton(View view) {
		// big5 picks the conversion direction from the tapped button; LangUtils converts the whole
		// trimmed query, and setQuery with false replaces the text without submitting. A blank
		// query returns early and nothing is rewritten.
		boolean big5 = view.getId() == R.id.btn_big5;
		String s = mSearchView.getQuery().toString().trim();
		if (s.trim().length() == 0) {
			return;
		}
		s = LangUtils.getInstance(getContext()).convert(s, big5);
		mSearchView.setQuery(s, false);
	}

	/**
	 * Posted from onQueryTextSubmit, so it can run after the views were unbound; the null check
	 * covers that.
	 */
	private void focusSearchPanel() {
		if (mSearchPanel == null) return;

		mSearchPanel.requestFocus();
	}

	/**
	 * Posted from onViewCreated on a fresh start, with the same null guard for an unbound view.
	 */
	private void focusSearchView() {
		if (mSearchView == null) return;

		mSearchView.requestFocus();
	}

	/**
	 * Observer for the view model's favorite changes; the map is handed to the adapter only while
	 * one exists.
	 */
	private void updateFavorites(Map<String, Favorite> favs) {
		if (adapter != null) {
			((NovelRecyclerAdapter) adapter).updateFavorites(favs);
		}
	}

	private void showConfirmDialog(ConfirmDialogEvent event) {
		if (event == null) return;

		ConfirmDialogNew.fromEvent(event).showIfAbsent(getParentFragmentManager());
	}

	/**
	 * Forwards the confirm dialog's answer back to the view model so it can act on it.
	 */
	private void onConfirmResult3(ConfirmResultEvent.Result result) {
		getViewModel().onConfirmResult(result);
	}

	private void showSnackbarMessage(String msg) {
		UiUtils.showSnackbar(getView(), msg);
	}

	/**
	 * A new NovelSearchViewModel is built on every call, but ViewModelProvider returns the
	 * instance already stored for this fragment when there is one, so the factory is consulted
	 * only when none is stored yet and callers share one view model.
	 */
	private NovelSearchViewModel getViewModel() {
		NovelSearchViewModel viewModel = new NovelSearchViewModel(getContext(), getArguments());
		return new ViewModelProvider(this, new ViewModelProviderFactory(viewModel)).get(NovelSearchViewModel.class);
	}

	/**
	 * Observers are bound to the view lifecycle owner, so this has to run once the view exists (it
	 * is called from onViewCreated), and they stop when the view is destroyed.
	 */
	private void observeViewModel() {
		getViewModel().getFavoritesChanged().observe(getViewLifecycleOwner(), this::updateFavorites);
		getViewModel().getConfirmDialogEvent().observe(getViewLifecycleOwner(), this::showConfirmDialog);
		getViewModel().getConfirmResultEvent().observe(getViewLifecycleOwner(), this::onConfirmResult3);
		getViewModel().getSnackbarMessage().observeEvent(getViewLifecycleOwner(), this::showSnackbarMessage);
	}

	/**
	 * Each removed entry becomes a Favorite with deleted set to 1, keyed by the novel URL, and the
	 * map goes to the adapter. A null or empty list does nothing; repeated URLs leave one entry.
	 */
	@Override
	protected void onFavDataRemoved(List<FavData> list) {
		if (list == null || list.isEmpty()) {
			return;
		}

		Map<String, Favorite> favs = new HashMap<>();
		Favorite info = null;

		for (FavData o : list) {
			info = new Favorite();
			info.deleted = 1;
			favs.put(o.url, info);
		}

		if (adapter != null) {
			((NovelRecyclerAdapter)adapter).updateFavorites(favs);
		}
	}

	/**
	 * Loader result and the object stored in RetainFragment; after a finished load its
	 * searchResult.novels holds every item shown, not only the last page.
	 */
	static class DataLoadResult {
		SearchNovelsResult searchResult;
	}

	/**
	 * Background loader with two modes chosen by constructor: the three-argument one loads the
	 * page at usedUrl, the five-argument one runs a first-page search by query, category and type.
	 */
	private static class SearchDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {
		String siteName, catId, query;
		int searchType;
		boolean loadMore;
		String usedUrl;

		SearchDataLoader(Context context, String siteName, String usedUrl) {
			super(context);
			this.siteName = siteName;
			this.usedUrl = usedUrl;
			loadMore = true;
		}

		SearchDataLoader(Context context, String siteName, String catId, String query, int searchType) {
			super(context);
			this.siteName = siteName;
			this.catId = catId;
			this.query = query;
			this.searchType = searchType;
			loadMore = false;
		}

		@Override
		public DataLoadResult loadInBackground() {
			// Failures are reported inside the result rather than thrown: no network or an
			// unsupported site set err with a message and return before any request.
			final Context context = getContext();
			DataLoadResult dlr = new DataLoadResult();
			dlr.searchResult = new SearchNovelsResult();

			if (!ToolUtils.isNetworkAvailable(context)) {
				dlr.searchResult.err = true;
				dlr.searchResult.errmsg = context.getString(R.string.msg_no_avail_network);
				return dlr;
			}

			PluginsHelper pm = PluginsHelper.getInstance(context);
			if (!pm.isSupported(siteName)) {
				dlr.searchResult.err = true;
				dlr.searchResult.errmsg = context.getString(R.string.msg_not_supported);
				return dlr;
			}

			// Gson uses TypeAdapterSearchNovelsResult for SearchNovelsResult, so the plugin JSON
			// is parsed by that adapter.
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(SearchNovelsResult.class, new TypeAdapterSearchNovelsResult());
			Gson gson = gsonBuilder.create();

			String json = null;
			if (loadMore) {
				//加载更多
				json = pm.loadMoreSearchResult(siteName, usedUrl);
			} else {
				//第一页
				switch (searchType) {
					// 0 searches by title and 1 by author; any other type leaves json null, and
					// the result is flagged unexpected.
					case 0:
						json = pm.searchNovelsByTitle(siteName, catId, query, false);
						break;
					case 1:
						json = pm.searchNovelsByAuthors(siteName, catId, query);
						break;
				}
			}

			// A null reply from the plugin is flagged unexpected rather than err, so
			// onLoadFinished shows the unexpected-failure message.
			if (json == null) {
				dlr.searchResult.unexpected = true;
				return dlr;
			}

			// Gson can return null here, for example on empty input; that case is treated like a
			// missing reply.
			dlr.searchResult = gson.fromJson(json, SearchNovelsResult.class);

			if (dlr.searchResult == null) {
				dlr.searchResult = new SearchNovelsResult();
				dlr.searchResult.unexpected = true;
				return dlr;
			}

			// Results are matched to the site's stored favorites by novel id, not URL: each
			// favorite's id comes from getNovelId on its host and URL, so a favorite whose URL
			// maps to id "123" is attached to a result whose getNovelId() is "123". Results
			// without a match get null.
			if (!dlr.searchResult.novels.isEmpty()) {
				MyDatabase repo = MyDatabase.getInstance(context);
				List<Favorite> faveds = repo.favoriteDao().getFavoritesByHost(siteName);
				Map<String, Favorite> favoriteMap = new HashMap<>();

				for (Favorite fi : faveds) {
					//以小说 id 对应收藏
					String id = PluginsHelper.getInstance(context).getNovelId(fi.host, fi.url);
					favoriteMap.put(id, fi);
				}

				for (Novel info : dlr.searchResult.novels) {
					// Each novel is stamped with the searched site as its host before its id is
					// looked up.
					info.host = siteName;
					info.setFav(favoriteMap.get(info.getNovelId()));
				}
			}

			return dlr;
		}
	}

	@Override
	protected void createAdapter() {
		adapter = new NovelRecyclerAdapter();
		((NovelRecyclerAdapter)adapter).setOnItemSelectedListener(this);
	}

	@Override
	protected void onLoadFinished(int loaderId, DataLoadResult result) {
		// Clearing searching first lets startSearch accept new queries whatever the outcome.
		searching = false;
		hideMessage();

		RetainFragment fragment = null;
		if (isAdded()) {
			fragment = RetainFragment.find(getParentFragmentManager(), getRetainTag());
		}

		if (!result.searchResult.err && !result.searchResult.unexpected && !result.searchResult.verify) {
			//成功
			finishLoadingMore();

			// A null nextpageurl turns load-more off through isLoadMoreEnabled.
			mNextURL = result.searchResult.nextpageurl;
			((NovelRecyclerAdapter)adapter).addAllItems(result.searchResult.novels);
			// Replaces the page with a copy of every adapter item so the retained result can
			// rebuild the whole list; after two pages of 20 the retained list holds 40.
			result.searchResult.novels = ((NovelRecyclerAdapter)adapter).getItemsCopy();
			if (fragment != null) {
				fragment.setData(result);
			}

			// An empty list after a success means the search found nothing.
			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_search_result), false);
			}

		} else {
			//失败
			String msg = getString(R.string.msg_fail_to_search);
			if (result.searchResult.unexpected) {
				msg = getString(R.string.msg_fail_to_search_unexpected);
				showMessage(msg, true);
			} else if (result.searchResult.verify) {
				msg = getString(R.string.msg_fail_to_search_need_verify);
				showMessage(msg, true);
			} else if (TextUtils.isEmpty(result.searchResult.errmsg)) {
				showMessage(msg, true);
			} else {
				showMessage(result.searchResult.errmsg, true);
			}

			// Puts the items already shown in front of the failed result's novels so the retained
			// data still carries the list; mNextURL is left unchanged.
			result.searchResult.novels.addAll(0, ((NovelRecyclerAdapter)adapter).getItemsCopy());
			if (fragment != null) {
				fragment.setData(result);
			}
		}

	}

	/**
	 * Resubmits the text in the search field, which saves it to history and starts a new search.
	 */
	@Override
	public void onButtonClick(View view) {
		mButton.clearFocus();
		onQueryTextSubmit(mSearchView.getQuery().toString());
	}

	@Override
	protected boolean isLoadMoreEnabled() {
		return mNextURL != null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search_recyclerview;
	}

	@Override
	protected boolean onCreateActionModeInternal(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.actionbar_novellist, menu);
		return true;
	}

	/**
	 * Moves mNextURL into mUsedURL and clears mNextURL before requesting, so a second call before
	 * the page arrives returns false instead of loading the same page twice. For example,
	 * nextpageurl "p2" leaves mUsedURL "p2" and mNextURL null until the reply sets the following
	 * URL.
	 */
	@Override
	protected boolean hasMoreData() {
		if (mNextURL == null) {
			return false;
		}
		mUsedURL = mNextURL;
		mNextURL = null;
		//加载更多
		Bundle args = new Bundle();
		// "_search_more" makes createLoader build the load-more loader from mUsedURL.
		args.putBoolean("_search_more", true);
		getLoaderManager().f(1, args, this);
		return true;
	}

	@Override
	protected boolean isPrimaryLoader(int loaderId) {
		return loaderId == 1;
	}

	/**
	 * Handles the selection action mode: the faved item adds every selected position that still
	 * has a novel, while the unfaved item collects only selected novels that have a URL and are
	 * already favorites.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		final ArrayList<Integer> positions;
		int id = item.getItemId();

		switch (id) {
			case R.id.menu_faved:
				positions = ((NovelRecyclerAdapter)adapter).getSelectedPositions();
				List<Novel> list = new ArrayList<>();
				for (Integer i : positions) {
					Novel novel = adapter.getItem(i);
					if (novel == null) {
						continue;
					}
					list.add(novel);
				}

				getViewModel().addFavorites(list);

				finishActionMode();
				return true;

			case R.id.menu_unfaved:

				positions = ((NovelRecyclerAdapter)adapter).getSelectedPositions();
				List<FavData> favs = new ArrayList<>();

				for (Integer i : positions) {
					Novel novel = adapter.getItem(i);
					if (novel == null || novel.url == null) continue;
					if (novel.isFav()) {
						favs.add(new FavData(novel.getFavId(), siteName, novel.name, novel.url));
					}
				}

				// With nothing to unfavorite the mode just ends; otherwise the confirmation takes
				// the whole list.
				if (favs.isEmpty()) {
					finishActionMode();
				} else {
					confirmUnfavorite(favs.toArray(new FavData[0]));
				}
				return true;

			default:
				break;
		}
		return super.onActionItemClicked(mode, item);
	}

	@Override
	protected boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// siteName, catId and catName are only read in onCreate, so the title is set from a
		// lifecycle observer once the fragment reaches CREATED; the observer removes itself first,
		// so it runs a single time.
		getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event.getTargetState() == Lifecycle.State.CREATED) {
					getLifecycle().removeObserver(this);

					// Category search shows catName as the title and the site's display name as
					// the subtitle; otherwise the display name is the title.
					boolean searchCat = catId != null;
					String siteName2 = PluginsHelper.getInstance(getContext()).getNovelSiteName(siteName);
					if (searchCat) {
						setTitle(catName);
						setSubtitle(siteName2);
					} else {
						setTitle(siteName2);
					}
				}
			}
		});
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Save the search query to the search history
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
		// Saves the query to the suggestion provider's recent history (authority and mode must
		// match that provider), starts the search, then moves focus from the field to the panel
		// after layout. Returning true tells SearchView the submit was handled, so it does not
		// launch its own search intent.
		suggestions.saveRecentQuery(query, null);

		// Perform the search here
		startSearch(query);

		mSearchView.clearFocus();
		mSearchPanel.post(this::focusSearchPanel);

		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {

		// Update the search query when a suggestion is clicked
		if (position < 0) {
			return true;
		}

		Cursor cursor = (Cursor)mSearchView.getSuggestionsAdapter().getItem(position);
		String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		mSearchView.setQuery(query, true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		// Called when a certain suggestion is previewed
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		siteName = args.getString("tw.mivetra.easyreader.SITE");
		// Without a site key the hosting activity is finished and the rest of setup is skipped,
		// including the options menu.
		if (siteName == null) {
			getActivity().finish();
			return;
		}

		catName = args.getString("tw.mivetra.easyreader.CAT_NAME");
		catId = args.getString("tw.mivetra.easyreader.CAT_ID");

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the clear-history item after the base menu; onOptionsItemSelected hands it to the
		// view model.
		menu.add(0, R.id.menu_clear_search_history, 0, R.string.menu_clear_search_history);
	}

	/**
	 * Delivered through the Otto bus, on which this fragment is registered only between onResume
	 * and onPause. Retries the page at the unchanged mUsedURL, since mNextURL was cleared when
	 * that page was first requested.
	 */
	@Subscribe
	public void onFooterRetry(MyRecyclerAdapter.FooterRetryEvent event) {
		//加载更多
		refreshAdapter();
		startLoadingMore();
		Bundle args = new Bundle();
		args.putBoolean("_search_more", true);
		getLoaderManager().f(1, args, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_search_history) {
			getViewModel().clearSearchHistory();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
	}

	@Override
	public void onItemClick(ClickEvent event) {

		// Opens the tapped novel in WebNovelActivity with site, name, URL and author extras, then
		// shows an interstitial ad; a position with no novel does nothing.
		Novel novel = adapter.getItem(event.position);
		if (novel == null) {
			return;
		}

		Intent intent = new Intent(getContext(), WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", siteName);
		intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
		intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
		intent.putExtra("tw.mivetra.easyreader.AUTHOR", novel.author);
		startActivity(intent);

		showInterstitialAd();
	}

	/**
	 * Returns true for handled ids so PopupMenu treats the click as consumed, false otherwise.
	 * menu_more opens a choice dialog with request code 1005 carrying name and URL, only while the
	 * fragment is added; unfavoriting asks for confirmation only for novels that are favorites.
	 */
	private boolean handleNovelMenuItem(Novel novel, MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.menu_download:

				downloadNovel(siteName, novel.name, novel.url, novel.getFavId());
				break;

			case R.id.menu_faved:

				getViewModel().addFavorite(siteName, novel.name, novel.url, novel.author, novel.cover);
				break;

			case R.id.menu_intro:

				showNovelIntro(siteName, novel.name, novel.url);
				break;

			case R.id.menu_more:

				String[] array = getResources().getStringArray(R.array.novel_more_options);
				Bundle barg = new Bundle();
				barg.putString("_name", novel.name);
				barg.putString("_url", novel.url);

				if (isAdded()) {
					new ChoiceDialog(1005, barg).showChoices(getParentFragmentManager(), array);
				}

				break;

			case R.id.menu_unfaved:

				if (novel.isFav()) {
					confirmUnfavorite(new FavData(novel.getFavId(), siteName, novel.name, novel.url));
				}
				break;

			default:
				return false;
		}

		return true;
	}

	@Override
	public void onItemPopup(PopupEvent event) {
		// The novel is looked up by event.menuId. Only one of faved or unfaved is made visible,
		// according to the novel's favorite state; intro and download follow the plugin's support
		// for this site and URL.
		Novel novel = adapter.getItem(event.menuId);
		if (novel == null) {
			return;
		}

		Context context = getContext();
		PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
		popup.setOnMenuItemClickListener(item -> handleNovelMenuItem(novel, item));

		popup.inflate(R.menu.contextmenu_novel);
		Menu menu = popup.getMenu();
		if (novel.isFav()) {
			UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
		} else {
			UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
		}

		UiUtils.setMenuItemVisible(menu, R.id.menu_intro, PluginsHelper.getInstance(context).hasIntro(siteName));
		UiUtils.setMenuItemVisible(menu, R.id.menu_download, PluginsHelper.getInstance(context).canDownload(siteName, novel.url));

		popup.show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Pull-to-refresh is turned off for search results.
		setRefreshable(false);

		observeViewModel();

		final Context context = getContext();

		// Recolours the inner text field from the theme attribute when that field can be found.
		EditText searchEditText = UiUtils.getSearchEditText(mSearchView);
		if (searchEditText != null) {
			searchEditText.setTextColor(UiUtils.getAttrColor(getContext(), R.attr.searchview_text));
		}

		//展开状态
		mSearchView.onActionViewExpanded();

		//设置搜索配置
		SearchManager searchManager =
				(SearchManager)context.getSystemService(Context.SEARCH_SERVICE);

		// Suggestions and search configuration come from the hosting activity's searchable
		// metadata, and this fragment listens for both queries and suggestions.
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
		mSearchView.setSearchableInfo(searchableInfo);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSuggestionListener(this);

		// The type spinner appears only for sites with two search kinds; its choice changes the
		// hint (position 0 book name, any other author name), and startSearch reads its position.
		if (PluginsHelper.getInstance(context).hasSearchType(siteName)) {
			//网站支持两种搜索
			mSpinnerSearchType.setVisibility(View.VISIBLE);
			ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context,
					R.array.search_type_options, android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerSearchType.setAdapter(spinnerAdapter);
			mSpinnerSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long itemId) {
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

		// Initial hint: the combined hint when the site can search both ways, otherwise the
		// book-name hint.
		if (PluginsHelper.getInstance(context).canSearchBoth(siteName)) {
			mSearchView.setQueryHint(getString(R.string.label_search_hint_both));
		} else {
			mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));
		}

		RetainFragment fragment = null;
		if (isAdded()) {
			fragment = RetainFragment.find(getParentFragmentManager(), getRetainTag());
		}

		// After recreation the list is rebuilt from the retained result instead of searching
		// again: items first, then the same failure message order as onLoadFinished, or the
		// no-result message.
		if (isRestored()) {
			// retain 取数据
			if (fragment != null && fragment.hasData()) {
				SearchNovelsResult searchResult = ((DataLoadResult)fragment.getData()).searchResult;
				if (searchResult != null) {
					if (!searchResult.novels.isEmpty()) {
						((NovelRecyclerAdapter)adapter).addAllItems(searchResult.novels);
					}
					boolean fail = searchResult.unexpected || searchResult.verify || searchResult.err;
					if (fail) {
						if (searchResult.unexpected) {
							showMessage(getString(R.string.msg_fail_to_search_unexpected), true);
						} else if (searchResult.verify) {
							showMessage(getString(R.string.msg_fail_to_search_need_verify), true);
						} else if (TextUtils.isEmpty(searchResult.errmsg)) {
							showMessage(getString(R.string.msg_fail_to_search), true);
						} else {
							showMessage(searchResult.errmsg, true);
						}
					} else {
						if (adapter.isEmpty()) {
							showMessage(getString(R.string.msg_no_search_result), false);
						} else if (isLoaderRunning()) {
							// If a loader was still running, shows the loading footer and requests
							// the page at mUsedURL again.
							startLoadingMore();
							Bundle args = new Bundle();
							args.putBoolean("_search_more", true);
							getLoaderManager().f(1, args, this);
						}
					}

					// Returning here skips RetainFragment creation, which already exists in this
					// case.
					return;
				}
			}
		} else {
			// On a fresh start the search field takes focus after layout.
			mSearchView.post(this::focusSearchView);
		}

		// Makes sure a RetainFragment exists so onLoadFinished has somewhere to store results.
		if (isAdded() && fragment == null) {
			RetainFragment.getOrCreate(getParentFragmentManager(), getRetainTag());
		}
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int loaderId, Bundle args) {
        // Sets searching before choosing the mode; Bundle.getBoolean returns false for a missing
        // key, so startSearch's arguments, which lack "_search_more", give a first-page loader,
        // while load-more requests read mUsedURL.
        searching = true;
		boolean loadMore = args.getBoolean("_search_more");
		if (loadMore) {
			return new SearchDataLoader(getContext(), siteName, mUsedURL);
		} else {
			String query = args.getString("_query");
			int searchType = args.getInt("_search_type");
			return new SearchDataLoader(getContext(), siteName, catId, query, searchType);
		}
	}
}
