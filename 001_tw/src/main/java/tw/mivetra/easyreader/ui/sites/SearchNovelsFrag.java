/*
 * Searches novels in one of three modes picked by the factory arguments: a single site (host set,
 * optionally with a category), the user's selected sites (host null), or other sites (host null,
 * other-sites flag set). onCreate copies the arguments into fields that almost every later
 * callback branches on, and onViewCreated wires the SearchView, its suggestion adapter, the
 * search-type spinner and the query hint. Submitting a query saves it as a recent suggestion and
 * calls search(), which cancels tagged HTTP requests still running and hands the query to the view
 * model. Results, paging state, errors and dialog requests come back through the LiveData observed
 * in observeViewModel. Confirm dialogs report their answers through a bus listener tied to the
 * view lifecycle.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.safedk.android.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.List;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragSearchNovelsBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.ui.share.dialog.BSDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.widget.MySuggestionsAdapter;
import tw.mivetra.easyreader.util.OkHttpHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

/**
 * search result ui
 */
public class SearchNovelsFrag extends BaseNovelsFrag<SearchNovelsFragVM, FragSearchNovelsBinding>
		implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * Event keys carry the class's simple name as a prefix, and BusEventListener acts only on
	 * ConfirmDialog results whose event equals one of these two keys.
	 */
	private static final String deleteHistoryEvent = SearchNovelsFrag.class.getSimpleName() + "EV_DELETE_SEARCH_HISTORY";
	private static final String clearHistoryEvent = SearchNovelsFrag.class.getSimpleName() + "EV_CLEAR_SEARCH_HISTORY";

	/**
	 * Null selects multi-site search; non-null turns on paging, the plain adapter, the error
	 * footer and the site-name title.
	 */
	private String host;
	private String categoryName;
	private String categoryId;
	private boolean searchOtherSites;
	private boolean searchOnlineSites;
	/**
	 * Only forwarded to the view model's searchOnlineSites, both from search() and when the
	 * favorite-site list changes.
	 */
	private String hostToSkip;
	/**
	 * Put into the SearchView without submitting it; see the end of onViewCreated.
	 */
	private String initialQuery;

	@Override
	protected int getLayoutId() {
		return R.layout.frag_search_novels;
	}

	/**
	 * An empty Bundle is still set because onCreate calls requireArguments, which throws when no
	 * arguments exist; with no keys, host is null and both flags are false, which gives
	 * selected-sites search.
	 */
	public static SearchNovelsFrag newInstance() {
		Bundle args = new Bundle();
		SearchNovelsFrag frag = new SearchNovelsFrag();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * With both category strings set, the title becomes the category name and the subtitle the
	 * site name, and categoryId is passed to searchByType on every search.
	 */
	public static SearchNovelsFrag newCategoryInstance(String host, String categoryId, String categoryName) {
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.args.EXTRA_HOST", host);
		args.putString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID", categoryId);
		args.putString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME", categoryName);
		SearchNovelsFrag frag = new SearchNovelsFrag();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * search other sites
	 *
	 * @param hostToSkip     host to skip
	 * @param query          query
	 * @param onlineFavSites whether to search online sites
	 */
	public static SearchNovelsFrag newQueryInstance(String hostToSkip, String query, boolean onlineFavSites) {
		// The other-sites flag is always true here and host stays unset, so this instance always
		// takes the multi-site branches.
		Bundle args = new Bundle();
		args.putString("tw.mivetra.easyreader.args.EXTRA_HOST_TO_SKIP", hostToSkip);
		args.putString("tw.mivetra.easyreader.args.EXTRA_QUERY", query);
		args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_ONLINE_SITES", onlineFavSites);
		args.putBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_OTHER_SITES", true);
		SearchNovelsFrag frag = new SearchNovelsFrag();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The title needs the fields that onCreate reads, and onCreate runs after onAttach, so the
		// work waits for the first event whose target state is STARTED. The observer then removes
		// itself, so the title is set only once per attach.
		getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
				if (event.getTargetState() == Lifecycle.State.STARTED) {
					getLifecycle().removeObserver(this);

					if (host == null) {
						if (searchOtherSites) {
							setTitle2(searchOnlineSites
									? getString(R.string.frag_search_novels_title_online_sites)
									: getString(R.string.frag_search_novels_title_fav_sites));
						} else {
							setTitle2(getString(R.string.frag_search_novels_title_selected_sites));
							// The count starts at 0 and is replaced by showSelectedSitesSubtitle
							// when the view model's site list arrives.
							setSubtitle(getString(R.string.frag_search_novels_subtitle_selected_sites, 0));
						}
					} else {
						// A category is used only when both its name and id are present; with only
						// one of them, the site name alone becomes the title.
						final boolean hasCategory = categoryName != null && categoryId != null;
						final String siteName = PluginsHelper.getInstance(getContext()).
								getNovelSiteName(host, false);
						if (hasCategory) {
							setTitle2(categoryName);
							setSubtitle(siteName);
						} else {
							setTitle2(siteName);
						}
					}
				}
			}
		});
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		host = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST");
		categoryName = args.getString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_NAME");
		categoryId = args.getString("tw.mivetra.easyreader.args.EXTRA_NOVEL_CATEGORY_ID");
		searchOtherSites = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_OTHER_SITES");
		searchOnlineSites = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_IS_SEARCH_ONLINE_SITES");
		hostToSkip = args.getString("tw.mivetra.easyreader.args.EXTRA_HOST_TO_SKIP");
		initialQuery = args.getString("tw.mivetra.easyreader.args.EXTRA_QUERY");
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.frag_search_novels, menu);
		// Expand-all and collapse-all appear only in multi-site mode, the only mode that uses
		// SearchNovelsAdapter.
		final boolean visible = host == null;
		UiUtils.setMenuItemVisible(menu, R.id.menu_collapse_all, visible);
		UiUtils.setMenuItemVisible(menu, R.id.menu_expand_all, visible);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any search request still running under the same tag that search() uses.
		OkHttpHelper.getInstance().cancelByTag("OKHTTP_SEARCH");
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivitySafely(this, SettingsActivity.getStartIntent(getContext()));
		} else if (item.getItemId() == R.id.menu_clear_search_history) {
			// The user's answer comes back as a ConfirmDialog.Result carrying clearHistoryEvent,
			// and BusEventListener handles it.
			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(clearHistoryEvent);
			builder.setMessage(getString(R.string.frag_search_novels_confirm_msg_clear_search_history));
			ConfirmDialog.newInstance(builder.build()).showWithTag(getParentFragmentManager());
		} else if (item.getItemId() == R.id.menu_expand_all) {
			List<Novel> data = getAdapter().getItems();
			int sz = data.size();
			if (sz > 0) {
				// Walking from the end means that inserting a group's children after index i never
				// shifts the indexes still to visit, and the inserted rows are never revisited.
				// Example: for [G1, G2], where both groups have children, i=1 inserts G2's
				// children at index 2, then i=0 inserts G1's children at index 1.
				for (int i = sz - 1; i >= 0; i--) {
					Novel novel = data.get(i);
					// Groups with no children are left collapsed, matching openNovel, which
					// ignores them.
					if (novel.isGroup && !novel.expanded && !novel.novels.isEmpty()) {
						novel.expanded = true;
						data.addAll(i + 1, novel.novels);
					}
				}
				// The same list object is set back, then the whole adapter is redrawn.
				getAdapter().setItems(data);
				getAdapter().notifyDataSetChanged();
			}
		} else if (item.getItemId() == R.id.menu_collapse_all) {
			List<Novel> data = getAdapter().getItems();
			int sz = data.size();
			if (sz > 0) {
				for (int i = sz - 1; i >= 0; i--) {
					Novel novel = data.get(i);
					if (novel.isGroup && novel.expanded && !novel.novels.isEmpty()) {
						novel.expanded = false;
						// removeAll drops every element equal to any of the group's children,
						// wherever it sits in the list.
						data.removeAll(novel.novels);
					}
				}
				getAdapter().setItems(data);
				getAdapter().notifyDataSetChanged();
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean onSetupActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionbar_search_novels, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Exactly one of add-to-favorites and remove-from-favorites is shown, decided by the view
		// model's hasFavorites.
		boolean hasFav = getViewModel().hasFavorites();
		UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_add_to_fav, !hasFav);
		UiUtils.setMenuItemVisible(menu, R.id.actionbar_menu_remove_from_fav, hasFav);
		return true;
	}

	@Override
	protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.actionbar_menu_add_to_fav) {
			chooseFavCat();
			return true;
		} else if (item.getItemId() == R.id.actionbar_menu_remove_from_fav) {
			List<Novel> selecteds = getViewModel().getSelectedItems();
			// Only the size of the selection is passed to the removal confirmation.
			confirmRemoveFromFav(selecteds.size());
			return true;
		}
		return false;
	}

	@Override
	protected boolean hasMoreDataToLoad() {
		// Paging exists only in single-site mode, and it stops once the view model reports no next
		// page URL.
		return host != null && getViewModel().getNextPageUrl() != null;
	}

	@Override
	protected void readyToLoadMoreData() {
		getViewModel().loadMore();
	}

	@Override
	protected void onBindingCreated(FragSearchNovelsBinding binding) {
		super.onBindingCreated(binding);
		binding.setViewModel(getViewModel());
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is recorded with the suggestion provider authority before searching. Returning
		// true tells SearchView the submit was handled here.
		new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider",
				1).saveRecentQuery(query, null);
		search(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to SearchView's default handling, so suggestions
		// keep updating.
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		// A negative position is reported as handled without doing anything.
		if (position < 0) return true;
		SearchView searchView = getBinding().searchView;
		Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
		// The row's first text column is read from the suggestion cursor. setQuery with
		// submit=true then calls onQueryTextSubmit, so a clicked suggestion is saved again and
		// searched.
		String suggestion = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		searchView.setQuery(suggestion, true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (host != null) {
			addLoadMoreListener();
		}

		getViewLifecycleOwner().getLifecycle().addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener()));
		SearchView searchview = getBinding().searchView;

		TextView textView = UiUtils.findSearchTextView(searchview);
		if (textView != null) {
			textView.setTextColor(UiUtils.getAttrColor(requireContext(), R.attr.searchview_text));
		}

		// Expands the SearchView so its text field shows instead of a collapsed icon.
		searchview.onActionViewExpanded();
		SearchManager manager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
		// The suggestion adapter gets the host activity's searchable configuration and the view
		// model, which later raises the delete-suggestion events.
		SearchableInfo info = manager.getSearchableInfo(requireActivity().getComponentName());
		searchview.setSearchableInfo(info);
		searchview.setSuggestionsAdapter(new MySuggestionsAdapter(getContext(),
				searchview,
				info, getViewModel()));
		searchview.setOnQueryTextListener(this);
		searchview.setOnSuggestionListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.
				createFromResource(getContext(), R.array.search_type_options, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		getBinding().searchTypeSpinner.setAdapter(adapter);

		// Position 0 shows the book-name hint and any other position the author-name hint. When
		// the spinner is visible, search() passes the same position as the search type.
		getBinding().searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					getBinding().searchView.setQueryHint(getString(R.string.frag_search_novels_searchview_hint_book_name));
				} else {
					getBinding().searchView.setQueryHint(getString(R.string.frag_search_novels_searchview_hint_author_name));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// setup query hint
		if (host == null) {
			getBinding().searchView.setQueryHint(getString(R.string.frag_search_novels_searchview_hint_book_name));
		} else {
			PluginsHelper pluginsHelper = PluginsHelper.getInstance(getContext());
			if (pluginsHelper.canSearchBoth(host)) {
				getBinding().searchView.setQueryHint(getString(R.string.frag_search_novels_searchview_hint_both));

			} else {
				getBinding().searchView.setQueryHint(getString(R.string.frag_search_novels_searchview_hint_book_name));
			}
		}

		if (initialQuery != null) {
			// Passing false fills the field without submitting. In other-sites mode the search
			// starts instead when onSelectedSitesChanged receives a non-empty site list and reads
			// this query back from the view.
			searchview.setQuery(initialQuery, false);
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Posted so that focus is cleared after the current pass rather than during
			// restoration.
			getBinding().searchView.post(this::clearSearchFocus);
		}
		// Any options sheet left over from before the restore is dismissed; showNovelOptions adds
		// it under BSDialog.TAG, which is how it is found here.
		BSDialog dialog = (BSDialog) getChildFragmentManager().findFragmentByTag(BSDialog.TAG);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void openNovel(Novel novel) {
		// Group rows toggle their children in place rather than opening; groups with no children
		// do nothing.
		if (novel.isGroup) {
			if (novel.novels.isEmpty()) {
				return;
			}

			boolean expand = !novel.expanded;
			// If the group is no longer in the adapter, its expanded flag is left unchanged.
			int pos = getAdapter().getItemPosition(novel);
			if (pos >= 0) {
				novel.expanded = expand;
				if (expand) {
					getAdapter().insertItems(pos, novel.novels);
				} else {
					getAdapter().removeItems(pos, novel.novels);
				}
				// the row itself is the same object to the diff: rebound for its sign
				getAdapter().notifyItemChanged(pos);
			}
		} else {
			super.openNovel(novel);
		}
	}

	@Override
	protected NovelsAdapter createAdapter() {
		NovelsAdapter adapter;
		// Only multi-site mode uses SearchNovelsAdapter; single-site results use the plain
		// NovelsAdapter.
		if (host == null) {
			adapter = new SearchNovelsAdapter(getViewLifecycleOwner(), getViewModel());
		} else {
			adapter = new NovelsAdapter(getViewLifecycleOwner(), getViewModel());
		}
		return adapter;
	}

	@Override
	protected SearchNovelsFragVM createViewModel() {
		// The host passed here is null in multi-site mode, the same value the fragment branches
		// on.
		return new SearchNovelsFragVM(
				requireActivity().getApplication(),
				MyDatabase.getInstance(getContext()),
				MyDatabase.getCacheInstance(getContext()),
				SyncHelper.getInstance(getContext()),
				PrefsHelper.getInstance(getContext()),
				PluginsHelper.getInstance(getContext()),
				host);
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();
		// showResults replaces the list in multi-site mode but appends each page in single-site
		// mode.
		getViewModel().getCombined().observe(getViewLifecycleOwner(), this::showResults);
		getViewModel().getSuggestionEvent().observe(getViewLifecycleOwner(), this::confirmDeleteSuggestion);
		getViewModel().getFilterEvent().observe(getViewLifecycleOwner(), this::convertQueryText);
		getViewModel().getReloadEvent().observe(getViewLifecycleOwner(), this::onRetryRequested);
		getViewModel().getLoadingMore().observe(getViewLifecycleOwner(), this::onLoadingChanged);
		getViewModel().getSelectEvent().observe(getViewLifecycleOwner(), this::showNovelOptions);
		getViewModel().getNovelActionEvent().observe(getViewLifecycleOwner(), this::handleNovelAction);

		// Other-sites mode reruns the search when the favorite sites change. Selected-sites mode
		// only shows their count. Single-site mode also watches errors and reload requests.
		if (host == null) {
			if (searchOtherSites) {
				getViewModel().getFavSites().observe(getViewLifecycleOwner(), this::onSelectedSitesChanged);
			} else {
				getViewModel().getSites().observe(getViewLifecycleOwner(), this::showSelectedSitesSubtitle);
			}
		} else {
			getViewModel().getErrorMessage().observe(getViewLifecycleOwner(), this::refreshSearchStatus);
			getViewModel().getRequestEvent().observe(getViewLifecycleOwner(), this::onReloadRequested);
		}
	}

	private void clearSearchFocus() {
		// Checked because the posted runnable can run after the view binding is gone.
		if (getBinding() != null) {
			getBinding().searchView.clearFocus();
		}
	}

	private void showResults(List<Novel> novels) {
		if (host == null) {
			getAdapter().setItems(novels);
		} else {
			getAdapter().appendItems(novels);
		}

	}

	private void refreshSearchStatus(String errorMessage) {
		// An error footer is shown only when no page load is running; onLoadingChanged keeps the
		// loading footer from replacing an error.
		if (getAdapter() != null && !getViewModel().isLoadingMore()) {
			getAdapter().setFooterState(false, errorMessage, true);
		}
	}

	/**
	 * A reload request from the view model simply fetches the next page again.
	 */
	private void onReloadRequested(final Void data) {
		getViewModel().loadMore();
	}

	private void confirmDeleteSuggestion(MySuggestionsAdapter.SuggestionData data) {
		if (data != null) {
			Bundle extra = new Bundle();
			// The suggestion id is stored in the dialog data. BusEventListener reads it back from
			// the result's user object under the same key.
			extra.putInt("BUNDLE_ID", data.id);

			ConfirmDialog.Builder builder = new ConfirmDialog.Builder(deleteHistoryEvent);
			builder.setTitle(data.text)
					.setMessage(getString(R.string.frag_search_novels_confirm_msg_delete_search_suggestion))
					.setData(extra)
					.build();
			ConfirmDialog.newInstance(builder.build()).showWithTag(getParentFragmentManager());
		}
	}

	private void convertQueryText(Boolean filter) {
		CharSequence query = getBinding().searchView.getQuery();
		// Only non-blank queries are converted by LangUtils with the filter flag, and the
		// converted text is written back without submitting.
		if (query.toString().trim().length() > 0) {
			getBinding().searchView.setQuery(LangUtils.getInstance(getContext()).convert(query.toString(), filter), false);
		}
	}

	private class BusEventListener {
		@Subscribe
		public void onEvent(ConfirmDialog.Result result) {
			if (deleteHistoryEvent.equals(result.getEvent())) {
				// Negative answers are ignored for both events.
				if (result.isPositive()) {
					Bundle bundle = (Bundle) result.getUserObj();
					int id = bundle.getInt("BUNDLE_ID");
					getViewModel().deleteSuggestion(id);
				}
			} else if (clearHistoryEvent.equals(result.getEvent())) {
				if (result.isPositive()) {
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
							"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider",
							1);
					// Clears every saved query from the same provider authority used in
					// onQueryTextSubmit.
					suggestions.clearHistory();
					UiUtils.showSimpleSnackbar(getView(), getString(R.string.frag_search_novels_snack_bar_msg_clear_search_history_done));
				}
			}
		}
	}

	private void onLoadingChanged(Boolean show) {
		if (getAdapter() == null) return;
		// While an error message exists, the footer keeps the error and loading changes are
		// ignored.
		boolean has = getViewModel().hasErrorMessage();
		if (!has) {
			getAdapter().setFooterState(show, null, false);
		}
	}

	private void onRetryRequested(Void event) {
		// Without a verify URL, the retry reruns search() with the text currently in the
		// SearchView; otherwise the verify URL is opened for this host in WebContentActivity.
		if (getViewModel().getVerifyUrl() == null) {
			search(getBinding().searchView.getQuery().toString());
		} else {
			startActivitySafely(this, WebContentActivity.getStartIntent(getContext(), host, getViewModel().getVerifyUrl()));
		}
	}

	private void handleNovelAction(Integer event) {

		// Codes handled: 4 opens in web, 5 opens the note editor, 6 shares, 2 opens a link, 7
		// opens a group's verify page; any other code does nothing.
		Novel data = getViewModel().getSelectedNovel();

		if (event == 4) {
			openNovelInWeb(data);
		} else if (event == 5) {
			openNoteEditor(data);
		} else if (event == 6) {
			shareNovel(data);
		} else if (event == 2) {
			// A group's url is opened as it is, while a single novel's url is first mapped through
			// PluginsHelper.getNovelUrl.
			if (data.isGroup) {
				openLinkOrWarn(data.url);
			} else {
				openLinkOrWarn(PluginsHelper.getInstance(getContext()).getNovelUrl(data.url));
			}
		} else if (event == 7) {
			if (data.isGroup) {
				startActivitySafely(this, WebContentActivity.getStartIntent(getContext(), data.host, data.verifyUrl));
			}
		}
	}

	private void showNovelOptions(Novel novel) {
		// Shown under BSDialog.TAG so onViewStateRestored can find and dismiss it.
		DialogFragment dialog = SearchNovelsBSDialog.newInstance(novel);
		dialog.show(getChildFragmentManager(), BSDialog.TAG);
	}

	private void onSelectedSitesChanged(List<?> pluginList) {
		// Null or empty lists are ignored; each non-empty emission searches again with whatever
		// query the view currently holds.
		if (pluginList != null && !pluginList.isEmpty()) {
			String query = getBinding().searchView.getQuery().toString();
			getViewModel().searchOnlineSites(query, hostToSkip, searchOnlineSites);
		}
	}

	private void showSelectedSitesSubtitle(List<?> pluginTypes) {
		setSubtitle(getString(R.string.frag_search_novels_subtitle_selected_sites, pluginTypes.size()));
	}

	private void search(String query) {

		getBinding().searchView.clearFocus();
		// Focus moves to focusView in a posted step, after the SearchView has released it.
		getBinding().focusView.post(this::requestSearchFocus);

		ToolUtils.hideKeyboard(requireContext(), getBinding().searchView);
		// Old results are cleared before the new search starts.
		getAdapter().setItems(null);

		// Requests from a previous search still running under the shared tag are cancelled before
		// the new one starts.
		OkHttpHelper.getInstance().cancelByTag("OKHTTP_SEARCH");

		int type = 0;
		// The type stays 0 unless the spinner is visible, in which case it is the spinner's
		// selected position.
		if (getBinding().searchTypeSpinner.getVisibility() == View.VISIBLE) {
			type = getBinding().searchTypeSpinner.getSelectedItemPosition();
		}

		// host value is null for global search
		if (host == null) {
			if (searchOtherSites) {
				getViewModel().searchOnlineSites(query, hostToSkip, searchOnlineSites);
			} else {
				getViewModel().search(query);
			}
		} else {
			// categoryId is null when the fragment was not opened for a category.
			getViewModel().searchByType(query, categoryId, type);
		}
	}

	private void requestSearchFocus() {
		getBinding().focusView.requestFocus();
	}

	/**
	 * A null intent is silently ignored. A fixed debug line is logged before that check, so it is
	 * logged even for null.
	 */
	public static void startActivitySafely(Fragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent);
	}

}
