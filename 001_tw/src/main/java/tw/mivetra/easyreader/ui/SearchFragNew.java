/*
 * Runs a novel search against the selected site through PluginsHelper and lists the results, with
 * paging and favorite markers. A submitted query goes through startSearch into a SEARCH_LOADER
 * request. createLoader builds a SearchDataLoader, and its parsed SearchNovelsResult comes back in
 * onLoadFinished, where it is appended to the adapter and kept in a RetainFragment so
 * onViewCreated can rebuild the list after recreation. Before each load-more request, the
 * next-page URL moves from mNextURL to mUsedURL. The searching flag blocks new queries from the
 * moment createLoader builds a search loader until onLoadFinished receives its result. FAV_LOADER
 * requests come from view setup, from the page becoming visible and from favorites changes while
 * resumed; they read this site's favorites into one map that the adapter and the popup menu share.
 */
package tw.mivetra.easyreader.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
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

import androidx.loader.content.Loader;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.TypeAdapterSearchNovelsResult;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.service.GetNovelCoverService;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;

public class SearchFragNew extends BaseNovelListFragNew<SearchFragNew.DataLoadResult, NovelRecyclerAdapter>  implements SearchView.OnQueryTextListener,
		SearchView.OnSuggestionListener  {

	/**
	 * Carries the result of either loader: SearchDataLoader fills only searchResult and
	 * FavDataLoader fills only favorites, so onLoadFinished must branch on the loader id before
	 * reading a field.
	 */
	static class DataLoadResult {
		SearchNovelsResult searchResult;
		Map<String,Favorite> favorites;
	}

	/**
	 * This column order fixes the indices read in FavDataLoader, e.g. index 3 is subscribed;
	 * reordering the array without changing those getInt calls would shift every flag.
	 */
	private interface FavsQuery {
		String[] columns = new String[] {
				"_id",			// 0
				"url",			// 1
				"updated",		// 2
				"subscribed",	// 3
				"completed",	// 4
				"tag",			// 5
		};
	}

	/**
	 * Reads this site's favorites that are not marked deleted, keyed so they can be matched
	 * against search results.
	 */
	private static class FavDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

		String host;

		FavDataLoader(final Context context, final String host) {
			super(context);
			this.host = host;
		}

		@Override
		public DataLoadResult loadInBackground() {
			final DataLoadResult result = new DataLoadResult();
			result.favorites = new HashMap<>();

			// Without a host, an empty map still reaches onLoadFinished, which then clears the
			// shared favorites.
			if (this.host == null) {
				return result;
			}

			final PluginsHelper helper = PluginsHelper.getInstance(getContext());
			
			Cursor c = getContext().getContentResolver().query(MyContract.Favorites.getContentUri(),
					FavsQuery.columns, "host=? AND fav_deleted=0", new String[] {this.host}, null);

			if (c != null) {

				try {

					while (c.moveToNext()) {
						// If the cursor is closed partway through, the favorites gathered so far
						// are returned and the finally block still runs.
						if (c.isClosed()) {
							return result;
						}
						Favorite fav = new Favorite();
						fav._id = c.getInt(0);
						fav.url = c.getString(1);
						// Flags are stored as integers: only 1 reads as true, any other value as
						// false.
						fav.updated = c.getInt(2) == 1;
						fav.subscribed = c.getInt(3) == 1;
						fav.completed = c.getInt(4) == 1;
						fav.tag = c.getString(5);

						// Keys must match Novel.getNovelId(), which onItemPopup uses for lookups.
						// When the plugin yields null, the favorite's URL becomes the key. Two
						// rows with the same key leave only the later one.
						String novelId = helper.getNovelId(this.host, fav.url);
						if (novelId == null) {
							novelId = fav.url;
						}

						result.favorites.put(novelId, fav);
					}

				} finally {
					DBUtils.closeCursor(c);
				}
			}

			return result;
		}

	}

	/**
	 * Fetches one page of results as JSON from the site plugin and parses it. The failures this
	 * code detects come back as flags on a non-null SearchNovelsResult rather than as exceptions.
	 */
	private static class SearchDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

		String host;
		String pageUrl;
		String query;
		String categoryId;
		int searchType;
		boolean loadMoreMode;

		/**
		 * Builds a first-page search; with loadMoreMode false, loadInBackground dispatches on
		 * searchType.
		 */
		SearchDataLoader(final Context context, final String host, final String categoryId, final String query
				,final int searchType) {
			super(context);
			this.host = host;
			this.categoryId = categoryId;
			this.query = query;
			this.searchType = searchType;
			this.loadMoreMode = false;
		}

		/**
		 * Builds a follow-up page request from a URL alone; query and categoryId stay null and
		 * searchType stays 0, and the load-more path reads none of them.
		 */
		SearchDataLoader(final Context context, final String host, final String pageUrl) {
			super(context);
			this.host = host;
			this.pageUrl = pageUrl;
			this.loadMoreMode = true;
		}

		@Override
		public DataLoadResult loadInBackground() {
			final Context ctx = getContext();
			final DataLoadResult result = new DataLoadResult();
			result.searchResult = new SearchNovelsResult();

			// The network check runs before the plugin is touched, so an offline device gets the
			// no-network message rather than a plugin failure.
			if (!ToolUtils.isNetworkAvailable(ctx)) {
				result.searchResult.err = true;
				result.searchResult.errmsg = ctx.getString(R.string.msg_no_avail_network);
				return result;
			}

			final PluginsHelper helper = PluginsHelper.getInstance(ctx);

			if (!helper.isSupported(this.host)) {
				result.searchResult.err = true;
				result.searchResult.errmsg = ctx.getString(R.string.msg_not_supported);
				return result;
			}

			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(SearchNovelsResult.class, new TypeAdapterSearchNovelsResult());
			final Gson gson = gsonBuilder.create();

			// search or search more.
			String json = null;

			if (this.loadMoreMode) {
				json = helper.loadMoreSearchResult(this.host, this.pageUrl);

			} else {
				
				// Type 0 searches by title and type 1 by author, matching the spinner positions;
				// any other value leaves json null and ends as an unexpected result.
				switch (this.searchType) {
				case 0:
					json = helper.searchNovelsByTitle(this.host, this.categoryId, this.query, false);
					break;

				case 1:
					json = helper.searchNovelsByAuthors(this.host, this.categoryId, this.query);
					break;
				}
			}

			// host exception.
			if (json == null) {
				result.searchResult.unexpected = true;
				return result;
			}

			// The registered type adapter decides how the plugin's JSON maps onto
			// SearchNovelsResult.
			result.searchResult = gson.fromJson(json, SearchNovelsResult.class);

			// host exception.
			if (result.searchResult == null) {
				// A null from parsing is reported the same way as a null from the plugin.
				result.searchResult = new SearchNovelsResult();
				result.searchResult.unexpected = true;
				return result;
			}

			// remember the host for later use.
			if (!result.searchResult.novels.isEmpty()) {
				// Each novel is stamped with this loader's host.
				for (Novel novel : result.searchResult.novels) {
					novel.host = this.host;
				}
			}

			return result;
		}

	}

	/**
	 * Next-page URL from the latest successful result; null means there is no further page, which
	 * hasNextPage reports.
	 */
	String mNextURL = null;
	/**
	 * URL of the page most recently requested by loadMore; every load-more request, retries
	 * included, is built from this rather than from mNextURL.
	 */
	String mUsedURL = null;

	@Bind(R.id.search_panel)
	View mSearchPanel;

	@Bind(R.id.search_type)
	Spinner mSpinnerSearchType;

	@Bind(R.id.search_field)
	SearchView mSearchView;

	@Bind(R.id.btn_big5)
	Button mBtnBig5;

	@Bind(R.id.btn_gbk)
	Button mBtnGbk;

	private String siteName;
	private String categoryName;
	private String categoryId;

	/**
	 * startSearch refuses new queries while this is true, and that includes the time a load-more
	 * page is loading.
	 */
	private boolean searching = false;

	/**
	 * Final and handed to the adapter through setFavorites, so favorites results replace its
	 * contents in place instead of swapping the reference.
	 */
	private final Map<String,Favorite> favorites = new HashMap<>();
	/**
	 * Runs on the main looper. It is registered in onResume with descendant notifications on and
	 * removed in onPause, so any change under the favorites URI while resumed leads to a
	 * FAV_LOADER call.
	 */
	private final ContentObserver favObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			getLoaderManager().b(Loaders.FAV_LOADER, null, SearchFragNew.this);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// The Uri overload forwards to the one-argument form, so both delivery paths behave
			// alike.
			onChange(selfChange);
		}

	};

	@Override
	protected void createAdapter() {
		mAdapter = new NovelRecyclerAdapter();
	}
	@Override
	protected boolean isSearchLoader(final int loaderId) {
		return loaderId == Loaders.SEARCH_LOADER;
	}

	@Override
	protected boolean loadMore() {
		if (this.mNextURL == null) {
			return false;
		}

		// Example: page 1's result sets mNextURL to page 2's URL; this moves it to mUsedURL and
		// clears mNextURL, so hasNextPage stays false until page 2's result supplies the next URL,
		// and the same page is not requested twice.
		this.mUsedURL = this.mNextURL;
		this.mNextURL = null;
		
		final Bundle args = new Bundle();
		// The _search_more flag makes createLoader build the URL-only SearchDataLoader from
		// mUsedURL.
		args.putBoolean("_search_more", true);
		getLoaderManager().b(Loaders.SEARCH_LOADER, args, SearchFragNew.this);
		return true;
	}

	@Override
	protected boolean hasNextPage() {
		return this.mNextURL != null;
	}

	/* ---------- CALLBACKS ---------- */

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With a category, the category name is the title and the site's display name the
		// subtitle; otherwise the site name alone is the title.
		final boolean hasCategory = this.categoryId != null;
		final String source = PluginsHelper.getInstance(getContext()).getNovelSiteName(this.siteName);

		if (hasCategory) {
			setTitle(this.categoryName);
			setSubtitle(source);

		} else {
			setTitle(source);

		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_search_recyclerview;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// Arguments are required. Without a site, the hosting activity is finished and the rest of
		// the setup, including the options menu, is skipped.
		this.siteName = args.getString("tw.mivetra.easyreader.SITE");
		if (this.siteName == null) {
			getActivity().finish();
			return;
		}

		this.categoryName = args.getString("tw.mivetra.easyreader.CAT_NAME");
		this.categoryId = args.getString("tw.mivetra.easyreader.CAT_ID");

		setHasOptionsMenu(true);
	}

	@Subscribe
	public void onFooterRetry(final MyRecyclerAdapter.FooterRetryEvent e) {
		// Retries the failed page: loadMore cleared mNextURL, so this request is again built from
		// mUsedURL, the page that failed.
		resetFooter();
		showFooterLoading();

		final Bundle args = new Bundle();
		args.putBoolean("_search_more", true);
		getLoaderManager().b(Loaders.SEARCH_LOADER, args, this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menu.add(0, R.id.menu_clear_search_history, 0, R.string.menu_clear_search_history);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_clear_search_history:
				// The authority and mode 1 must match those used in onQueryTextSubmit, or a
				// different history would be cleared.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
						"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
				suggestions.clearHistory();

				UiUtils.showSnackbar(getView(), getString(R.string.msg_clear_search_history_done));

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Mirrors onResume in reverse order, so neither the observer nor the bus delivers to a
		// paused fragment.
		getContext().getContentResolver().unregisterContentObserver(this.favObserver);
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
		// The query is saved to recent suggestions even when startSearch then refuses it because a
		// search is still running.
		suggestions.saveRecentQuery(query, null);

		startSearch(query);

		// hide the key board
		this.mSearchView.clearFocus();

		// Focus moves to the panel after the current frame, so the search field loses it; the null
		// check covers the view being unbound before the runnable runs.
		this.mSearchPanel.post(new Runnable() {

			@Override
			public void run() {
				if (SearchFragNew.this.mSearchPanel == null) {
					return;
				}
				SearchFragNew.this.mSearchPanel.requestFocus();
			}
		});

		// Returning true tells SearchView the submit was handled, so it fires no search intent of
		// its own.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
		getContext().getContentResolver().registerContentObserver(MyContract.Favorites.getContentUri(), true, this.favObserver);
	}

	@Override
	public boolean onSuggestionClick(int position) {
		// A negative position is swallowed without setting a query.
		if (position < 0) {
			return true;
		}

		final Cursor c = (Cursor) this.mSearchView.getSuggestionsAdapter().getItem(position);
		// Submitting with true sends the suggestion text through onQueryTextSubmit, so it is saved
		// and searched like typed input.
		this.mSearchView.setQuery(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)), true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRefreshEnabled(false);
		
		final Context context = getContext();

		EditText et = UiUtils.getSearchEditText(this.mSearchView);
		if (et != null) {
			et.setTextColor(UiUtils.getThemeColor(getContext(), R.attr.searchview_text));
		}

		// Expands the search field at once instead of leaving it collapsed to an icon.
		this.mSearchView.onActionViewExpanded();

		SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

		// Assumes current ctx activity is the searchable activity
		SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
		// The hosting activity's searchable info supplies the recent-query suggestions that
		// onSuggestionClick reads.
		this.mSearchView.setSearchableInfo(info);
		this.mSearchView.setOnQueryTextListener(this);
		this.mSearchView.setOnSuggestionListener(this);

		// setup search type if it has
		final PluginsHelper helper = PluginsHelper.getInstance(context);
		// startSearch reads the spinner position only when the spinner is visible; otherwise it
		// always sends type 0.
		if (helper.hasSearchType(this.siteName)) {
			this.mSpinnerSearchType.setVisibility(View.VISIBLE);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
					R.array.search_type_options, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			this.mSpinnerSearchType.setAdapter(adapter);
			this.mSpinnerSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 means title search and anything else author search, matching
					// SearchDataLoader's type values.
					if (position == 0) {
						SearchFragNew.this.mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));
					} else {
						SearchFragNew.this.mSearchView.setQueryHint(getString(R.string.label_search_hint_author_name));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		}

		if (helper.canSearchBoth(this.siteName)) {
			this.mSearchView.setQueryHint(getString(R.string.label_search_hint_both));
		} else {
			this.mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));
		}

		// create or retrieve data fragment.
		final boolean restoring = isRestoring();
		// The retained fragment holds the last DataLoadResult across recreation. When it has data,
		// the list, messages and paging are rebuilt from it and the method returns early;
		// otherwise setup falls through to create the fragment and load favorites.
		RetainFragment dataFragment = RetainFragment.find(getFragmentManager(), getRetainTag());

		if (restoring) {

			if (dataFragment == null) {
				// skip current flow, create a new.
			} else {
				// fragment still alive, retrieve the search result.
				boolean dataValid = dataFragment.hasData();

				if (dataValid) {
					DataLoadResult result = (DataLoadResult) dataFragment.getData();

					final SearchNovelsResult searchResult = result.searchResult;
					if (searchResult != null) {
						// Favorites are reloaded even on restore, so the rebuilt rows get current
						// favorite markers.
						getLoaderManager().b(Loaders.FAV_LOADER, null, this);

						if (!searchResult.novels.isEmpty()) {
							// These novels are the adapter's full list as stored by
							// onLoadFinished, so one addItems restores every page shown before.
							mAdapter.addItems(searchResult.novels);
						}

						// Messages follow the same priority as in onLoadFinished: unexpected, then
						// verify, then the result's own message, or a generic one when that is
						// empty.
						boolean err = searchResult.unexpected || searchResult.verify || searchResult.err;

						if (err) {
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
							if (mAdapter.isEmpty()) {
								showMessage(getString(R.string.msg_no_search_result), false);
							} else if (shouldLoadMore()) {
								// load more data
								showFooterLoading();

								// Paging resumes through a load-more request, which createLoader
								// builds from the restored mUsedURL.
								final Bundle args = new Bundle();
								args.putBoolean("_search_more", true);
								getLoaderManager().b(Loaders.SEARCH_LOADER, args, this);
							}
						}

						// complete
						return;
					}
				}
			}

			// continue with current flow..

		} else {
			// not restoring the search, focus the search field.
			mSearchView.post(new Runnable() {

				// Posted so focus is requested after layout; the null check skips it once the view
				// is unbound.
				@Override
				public void run() {
					if (SearchFragNew.this.mSearchView == null) {
						return;
					}
					SearchFragNew.this.mSearchView.requestFocus();
				}
			});
		}

		// create the data fragment.
		if (dataFragment == null) {
			// Created here so that onLoadFinished finds a fragment to store results in.
			RetainFragment.create(getFragmentManager(), getRetainTag());
		}

		getLoaderManager().b(Loaders.FAV_LOADER, null, this);
	}

	@Override
	public void onSearchButtonClick(View view) {
		// Reuses the submit path, so button searches are saved to history as well.
		mButton.clearFocus();
		String query = this.mSearchView.getQuery().toString();
		onQueryTextSubmit(query);
	}
	
	@OnClick( {
		R.id.btn_big5,
		R.id.btn_gbk
	})
	public void onClickConvertButton(final View v) {
		// The big5 button converts in one direction and the gbk button in the other. A blank query
		// is left alone, and the converted text is set without submitting, so no search starts.
		boolean gbk2big5 = (v.getId() == R.id.btn_big5);
		String query = this.mSearchView.getQuery().toString().trim();
		if (query.trim().length() == 0) {
			return;
		}
		final LangUtils instance = LangUtils.getInstance(getContext());
		String cv = instance.convert(query, gbk2big5);
		this.mSearchView.setQuery(cv, false);
	}

	@Override
	protected void onUserVisibleChanged(final boolean visibleToUser) {
		super.onUserVisibleChanged(visibleToUser);
		if (!visibleToUser) {
			return;
		}
		// Favorites are reread each time the page becomes visible, so markers follow the
		// provider's current state.
		getLoaderManager().b(Loaders.FAV_LOADER, null, SearchFragNew.this);
	}

	private void startSearch(final String query) {
		// A second query while one is loading only shows a toast; the loader in flight is left
		// alone.
		if (this.searching) {
			UiUtils.showToast(getContext(), getString(R.string.msg_searching));
			return;
		}

		// hide the keyboard
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.mSearchView.getWindowToken(), 0);

		final Bundle params = new Bundle();
		params.putString("_query", query);
		// Default type is 0 (title); when the spinner is shown, its selected position becomes the
		// type instead.
		params.putInt("_search_type", 0);

		if (this.mSpinnerSearchType.getVisibility() == View.VISIBLE) {
			params.putInt("_search_type", this.mSpinnerSearchType.getSelectedItemPosition());
		}
		
		showLoading();

		getLoaderManager().b(Loaders.SEARCH_LOADER, params, this);

	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		// Any id other than SEARCH_LOADER gets a FavDataLoader. Every SEARCH_LOADER request in
		// this class passes a Bundle, which the getBoolean call below needs.
		if (id == Loaders.SEARCH_LOADER) {
			this.searching = true;

			if (args.getBoolean("_search_more")) {
				return new SearchDataLoader(getContext(), this.siteName, this.mUsedURL);

			} else {
				String query = args.getString("_query");
				int searchType = args.getInt("_search_type");
				return new SearchDataLoader(getContext(), this.siteName, this.categoryId, query, searchType);
			}

		}
		return new FavDataLoader(getContext(), this.siteName);
	}

	@Override
	protected void onLoadFinished(int loaderId, DataLoadResult datas) {
		if (loaderId == Loaders.SEARCH_LOADER) {
			// Cleared first, so a new query is accepted whatever the result turns out to be.
			this.searching = false;
			
			// remember the search result.
			hideLoading();
			// Expects the fragment created in onViewCreated.
			RetainFragment mDataFragment = RetainFragment.find(getFragmentManager(), getRetainTag());

			SearchNovelsResult searchResult = datas.searchResult;
			boolean err = searchResult.err || searchResult.unexpected || searchResult.verify;

			if (err) {
				// Message priority: unexpected, then verify, then the result's own text, or a
				// generic message when that is empty.
				if (searchResult.unexpected) {
					showMessage(getString(R.string.msg_fail_to_search_unexpected), true);
				} else if (searchResult.verify) {
					showMessage(getString(R.string.msg_fail_to_search_need_verify), true);
				} else if (TextUtils.isEmpty(searchResult.errmsg)) {
					showMessage(getString(R.string.msg_fail_to_search), true);
				} else {
					showMessage(searchResult.errmsg, true);
				}

				// bring back the original data.
				searchResult.novels.addAll(0, mAdapter.getItems());
				// On failure the adapter keeps what it shows, and mNextURL stays null, so paging
				// waits for the footer retry. The shown items were put ahead of the failed
				// result's novels so the retained data still matches the screen: 20 shown novels
				// plus an empty failed page retain 20.
				mDataFragment.setData(datas);
				return;

			} else {
				hideMessage();
			}

			// A null nextpageurl marks the last page and makes hasNextPage false.
			this.mNextURL = searchResult.nextpageurl;

			mAdapter.addItems(searchResult.novels);
			// still remember data set changed.
			searchResult.novels = mAdapter.getItems();
			// novels was swapped for the adapter's whole list before storing, so the retained
			// result covers every page: 20 novels from page 1 plus 20 from page 2 keep 40, which
			// onViewCreated restores with one addItems.
			mDataFragment.setData(datas);

			if (mAdapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_search_result), false);
			}

		} else {
			// Clear then putAll keeps the same map the adapter holds; the empty map from a null
			// host clears every marker.
			this.favorites.clear();
			this.favorites.putAll(datas.favorites);
			mAdapter.setFavorites(this.favorites);

		}

	}
	
	@Override
	public void onItemClick(final ClickEvent e) {
		// A position with no item is ignored.
		final Novel nd = mAdapter.getItem(e.position);
		if (nd == null) {
			return;
		}

		// trigger the novel detail activity.
		final Intent in = new Intent(getContext(), WebNovelActivity.class);
		in.putExtra("tw.mivetra.easyreader.SITE", this.siteName);
		in.putExtra("tw.mivetra.easyreader.NAME", nd.name);
		in.putExtra("tw.mivetra.easyreader.URL", nd.url);
		in.putExtra("tw.mivetra.easyreader.AUTHOR", nd.author);
		startActivity(in);
		
		notifyAdListener();
	}

	@Override
	public void onItemPopup(final PopupEvent e) {
		final Novel clicked = mAdapter.getItem(e.position);
		if (clicked == null) {
			return;
		}
		final Context context = getContext();
		
		Context pCtx = new ContextThemeWrapper(getContext(), getPopupTheme());
		PopupMenu popup = new PopupMenu(pCtx, e.anchor);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_download:
						downloadNovel(SearchFragNew.this.siteName, clicked.name, clicked.url,
								clicked.fav == null ? -1 : clicked.fav._id);
						break;

					case R.id.menu_faved:
						addFavorite(SearchFragNew.this.siteName, clicked.name,
								clicked.url, clicked.author);
						// The cover is fetched only when the search result supplied one.
						if (clicked.cover != null) {
							GetNovelCoverService.startFetch(getContext(), SearchFragNew.this.siteName, clicked.name, clicked.url,
									clicked.cover);
						}
						break;

					case R.id.menu_more:
						final String[] opts = getResources().getStringArray(R.array.novel_more_options);
						final Bundle params = new Bundle();
						params.putString("_name", clicked.name);
						params.putString("_url", clicked.url);
						final ChoiceDialog dialog = new ChoiceDialog(1005, params);
						dialog.show(getFragmentManager(), opts);
						break;

					case R.id.menu_unfaved:
						// Looks the favorite up by novel id, the same key FavDataLoader builds,
						// and does nothing if it is no longer in the map.
						final Favorite f = getFavorite(clicked.getNovelId(), SearchFragNew.this.favorites);
						if (f == null) {
							break;
						}
						FavData favorite = new FavData(f._id, siteName, clicked.name, clicked.url);
						confirmUnfavorite(new FavData[] {favorite});
						break;

					case R.id.menu_intro:
						showIntro(SearchFragNew.this.siteName, clicked.name, clicked.url);
						break;

					default:
						return false;
				}
				return true;
			}

		});

		popup.inflate(R.menu.contextmenu_novel);
		Menu menu = popup.getMenu();

		// The faved item is made visible when the novel id is not in the favorites map, and the
		// unfaved item when it is.
		if (getFavorite(clicked.getNovelId(), SearchFragNew.this.favorites) == null) {
			UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
		} else {
			UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
		}

		// The intro and download items follow the site plugin's capabilities, with download also
		// checked per novel URL.
		UiUtils.setMenuItemVisible(menu, R.id.menu_intro, PluginsHelper.getInstance(context).hasIntro(SearchFragNew.this.siteName));
		UiUtils.setMenuItemVisible(menu, R.id.menu_download,
				PluginsHelper.getInstance(context).canDownload(SearchFragNew.this.siteName, clicked.url));

		popup.show();
	}

	/**
	 * Loader ids shared by createLoader, onLoadFinished and isSearchLoader; only SEARCH_LOADER
	 * counts as a search.
	 */
	static class Loaders {
		static final int SEARCH_LOADER = 1;
		static final int FAV_LOADER = 2;
	}
	
}
