/*
 * Searches many novel sites for a typed keyword and shows each site as a collapsible group row
 * holding that site's matches. Submitting a query calls startSearch. If no host list exists yet, a
 * loader first builds one, either from remote site sources or from saved favorite sites, and
 * onLoadFinished then calls startSearch again. With a host list, a new search ID is stamped and a
 * retained SearchAllTaskFragment is created or reused. Its results arrive on the event bus, are
 * matched by search ID, and are added as group rows that are also copied into a RetainFragment.
 * After recreation, the list is refilled from that copy.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import icepick.State;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.databinding.FragmentNovelsearchallBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.tasks.SearchAllTaskFragment;
import tw.mivetra.easyreader.ui.BaseNovelListFrag;
import tw.mivetra.easyreader.ui.RetainFragment;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class NovelSearchAllFragment extends BaseNovelListFrag<NovelSearchAllFragment.DataLoadResult,
		NovelRecyclerAdapter> implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener  {

	private static final String TAG = NovelSearchAllFragment.class.getSimpleName();

	/**
	 * Tag carried by the confirm dialog's result; BusEventListener clears search history only when
	 * the result's event equals this string.
	 */
	static final String CLEAR_HISTORY_EVENT = TAG + "EV_CLEAR_SEARCH_HISTORY";

	/**
	 * Stamped with TimeUtils.now() for each search; bus results with any other ID are ignored, so
	 * late results from an earlier search cannot land in the current list.
	 */
	@State long mSearchID;
	@State String mQueryStr;		// key

	private FragmentNovelsearchallBinding binding;

	/**
	 * These three flags come from the arguments and choose the site source: searchOtherSites
	 * pre-fills the keyword and excludes siteHost, !searchAll takes explicit site lists, and
	 * searchAll with !isFromFav makes the loader fetch remote site lists.
	 */
	private boolean isFromFav = false;
	private boolean searchAll = false;
	private boolean searchOtherSites = false;

	private String siteHost = null;	// for search all sites except for this host
	/**
	 * hosts, urls and files are read by index together when the task fragment is built;
	 * onLoadFinished fills them in the same order. A null hosts makes startSearch run the loader
	 * first.
	 */
	private ArrayList<String> hosts = null;
	private ArrayList<String> urls = null;
	private ArrayList<String> files = null;

	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false drops the search when the view is gone or no adapter exists yet.
			if (isUnavailable() || adapter == null) return false;

			// Reusing an existing task fragment means goSearch is called with the new key and ID.
			// The three site lists are only passed in the creation arguments, so a reused fragment
			// keeps the lists it was created with.
			SearchAllTaskFragment f = SearchAllTaskFragment.find(getParentFragmentManager());
			if (f == null) {
				Bundle args = new Bundle();
				args.putLong("_searchID", mSearchID);
				args.putString("_searchKey", mQueryStr);
				args.putStringArrayList("_hosts", hosts);
				args.putStringArrayList("_urls", urls);
				args.putStringArrayList("_files", files);
				SearchAllTaskFragment.create(getParentFragmentManager(), args);
			}
			else {
				f.goSearch(mQueryStr, mSearchID);
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BusHelper.getInstance().e(this);

		Bundle args = requireArguments();

		searchAll = args.getBoolean("tw.mivetra.easyreader.extras.EXTRA_SEARCH_ALL", false);
		isFromFav = args.getBoolean("tw.mivetra.easyreader.extras.EXTRA_IS_FROM_FAV", false);
		searchOtherSites = args.getBoolean("tw.mivetra.easyreader.extras.EXTRA_SEARCH_OTHER_SITES", false);
		// The other-sites mode takes a keyword and an excluded host, while explicit lists are read
		// only when not searching all; in all-sites mode all three lists stay null and the loader
		// fills them.
		if (searchOtherSites) {
			siteHost = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
			mQueryStr = args.getString("tw.mivetra.easyreader.extras.EXTRA_KEYWORD");
		}
		else if (!searchAll) {
			hosts = args.getStringArrayList("tw.mivetra.easyreader.extras.EXTRA_SITES");
			urls = args.getStringArrayList("tw.mivetra.easyreader.extras.URLS");
			files = args.getStringArrayList("tw.mivetra.easyreader.extras.EXTRA_FILES");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.searchall_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Walks from the last row to the first, so rows inserted after pos never shift rows not
		// yet visited. Example: groups at 0 and 1 with two novels each; pos 1 inserts at 2–3, then
		// pos 0 inserts at 1–2, and both groups end up expanded.
		if (itemId == R.id.menu_expand_all) {
			if (adapter.isEmpty()) {
				return false;
			}
			// check if search task is running, no data is arrived when searching
			SearchAllTaskFragment f = SearchAllTaskFragment.find(getParentFragmentManager());
			// While the task fragment reports it is searching, expanding and collapsing are
			// refused with a toast.
			if (f != null && f.isSearching()) {
				UiUtils.showToast(getContext(), R.string.msg_searching);
				return false;
			}
			for (int pos = adapter.getDataCount() -1; pos >= 0; pos--) {
				Novel novel = adapter.getItem(pos);
				if (novel == null) continue;
				if (novel.isGroup) {
					if (!novel.expanded) {
						novel.expanded = true;
						adapter.insertAll(pos +1, novel.novels);
					}
				}
			}
			return true;
		}
		else if (itemId == R.id.menu_collapse_all) {
			if (adapter.isEmpty()) {
				return false;
			}
			// check if search task is running, no data is arrived when searching
			SearchAllTaskFragment f = SearchAllTaskFragment.find(getParentFragmentManager());
			if (f != null && f.isSearching()) {
				UiUtils.showToast(getContext(), R.string.msg_searching);
				return false;
			}
			// Also walks backward; removing a group's child rows only affects rows after that
			// group, so earlier indices stay valid.
			for (int pos = adapter.getDataCount() -1; pos >= 0; pos--) {
				Novel novel = adapter.getItem(pos);
				if (novel == null) continue;
				if (novel.isGroup) {
					if (novel.expanded) {
						novel.expanded = false;
						adapter.removeAll(novel.novels);
					}
				}
			}
			return true;
		}
		else if (itemId == R.id.menu_clear_search_history) {
			getViewModel().confirmClearSearchHistory();
			return true;
		}

		return false;
	}

	@Override
	protected boolean onCreateActionMenu(ActionMode actionMode, Menu menu) {
		actionMode.getMenuInflater().inflate(R.menu.actionbar_novellist, menu);
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		binding = FragmentNovelsearchallBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getViewLifecycleOwner().getLifecycle().a(
				new BusEventObserver(Lifecycle.Event.ON_RESUME, new BusEventListener()));

		observeViewModel();

		setLoading(false);

		// tint the search view
		EditText editText = UiUtils.findSearchEditText(binding.searchField);
		if (editText != null) {
			editText.setTextColor(UiUtils.getAttrColor(requireContext(), R.attr.searchview_text));
		}

		binding.searchField.onActionViewExpanded();
		binding.searchField.setOnQueryTextListener(this);
		binding.searchField.setOnSuggestionListener(this);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) requireContext().getSystemService(Context.SEARCH_SERVICE);
		// Assumes current activity is the searchable activity
		SearchableInfo searchInfo = searchManager.getSearchableInfo(requireActivity().getComponentName());
		binding.searchField.setSearchableInfo(searchInfo);
		binding.searchField.setQueryHint(getString(R.string.label_search_hint_book_name));

		if (searchOtherSites) {
			binding.searchField.setQuery(mQueryStr, false);
		}

		// Created when missing so onBusEvent can later find it and store the adapter rows; find
		// returns null the first time, which also skips the refill below.
		RetainFragment retain = RetainFragment.find(getParentFragmentManager(), getRetainTag());

		if (retain == null) {
			RetainFragment.create(getParentFragmentManager(), getRetainTag());
		}

		// A restored fragment refills from the retained rows and shows either the progress view or
		// the empty message. A fresh one instead focuses the search field once the view is laid
		// out.
		if (isRestored()) {
			if (retain != null && retain.hasData()) {
				ArrayList<Novel> list = (ArrayList<Novel>) retain.getData();
				if (!list.isEmpty()) {
					adapter.addAll(list);
				}
			}

			SearchAllTaskFragment searchAllTaskFragment = SearchAllTaskFragment.find(getParentFragmentManager());
			if (searchAllTaskFragment != null && searchAllTaskFragment.isSearching()) {
				showProgress();
			}
			else if (adapter.isEmpty()) {
				hideProgress();
				showMessage(getString(R.string.msg_no_search_result_all), false);
			}
		}
		else {
			binding.searchField.post(this::focusSearchView);
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Posted so focus is cleared after the SearchView has restored its own state, which
			// would otherwise leave the restored field focused.
			binding.searchField.post(this::clearSearchFocus);
		}
	}

	@Override
	public void onDestroy() {
		BusHelper.getInstance().f(this);
		super.onDestroy();
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		if (isUnavailable()) {
			return true;
		}
		// The query is stored as a recent suggestion under the app's provider authority before
		// searching. The list panel then takes focus on the next pass so the search field does not
		// regain it.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
		suggestions.saveRecentQuery(s, null);
		startSearch(s);
		binding.searchField.clearFocus();
		binding.layoutSearchPanel.post(this::focusList);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		// A negative position is consumed without acting.
		if (position < 0) {
			return true;
		}
		CursorAdapter suggestions = binding.searchField.getSuggestionsAdapter();
		Cursor c = (Cursor) suggestions.getItem(position);
		// Reads the suggestion's display text from the cursor row. setQuery with submit true
		// passes it through onQueryTextSubmit like a typed search.
		String s = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		binding.searchField.setQuery(s, true);
		return true;
	}

	@Subscribe
	public void onBusEvent(SearchAllTaskFragment.Result result) {
		if (isUnavailable() || adapter == null || result.searchID != mSearchID) {
			return;
		}

		// The final event carries no site data; it only ends progress and shows the empty message
		// if no group row was ever added.
		if (result.finished) {
			hideMessage();
			hideProgress();

			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_search_result_all), false);
			}

			return;
		}

		// it's time to update the view now
		boolean addSiteOnFirst = PrefsHelper.getInstance(getContext()).isAddSiteFirst();

		Novel site = new Novel();
		site.name = PluginsHelper.getInstance(getContext()).getNovelSiteName(result.host);
		site.host = result.host;
		site.isGroup = true;
		site.expanded = false;
		site.url = result.url;
		site.isFavSite = result.fav;
		site.file = result.file;

		site.novels = new ArrayList<>();

		// With the add-site-first preference, every reporting site gets a row at once, even one
		// that returns nothing. Without it, a row is added further down only when the site has
		// novels or a verify, error or unexpected flag.
		if (addSiteOnFirst) {
			hideMessage();
			adapter.add(site);
			showProgress();

			//save data into retain
			if (isAdded()) {
				RetainFragment.find(getParentFragmentManager(), getRetainTag())
						.setData(adapter.getItems());
			}
		}

		// A result without a response leaves any row already added with no novels.
		if (result.res == null) {
			return;
		}

		site.verify = result.res.verify;
		site.unexpected = result.res.unexpected;
		site.err = result.res.err;
		site.errMsg = result.res.errmsg;

		if (!site.verify && !site.err && !site.unexpected
				&& (result.res.novels == null || result.res.novels.size() <= 0)) {
			// nothing to add here.
			return;
		}

		if (!addSiteOnFirst) {
			hideMessage();
			adapter.add(site);
		}

		// The group row is already in the adapter, but its novels list is the same object, so
		// filling it here still shows up when the group is expanded.
		List<Novel> novels = result.res.novels;
		if (novels != null) {
			site.novels.addAll(novels);
		}

		showProgress();

		//save data into retain
		if (isAdded()) {
			RetainFragment.find(getParentFragmentManager(), getRetainTag())
					.setData(adapter.getItems());
		}
	}

	@Override
	protected boolean hasFixedTitle() {
		return true;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		getLifecycle().a(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
				// The title is set once the fragment reaches STARTED rather than here, because
				// hosts is only read from the arguments in onCreate, which runs after onAttach.
				if (event.getTargetState() == Lifecycle.State.STARTED) {
					getLifecycle().c(this);

					if (searchAll) {
						// Searching all gives the all-sites or my-sites title; a null host list
						// means the favorite-sites path; otherwise the subtitle shows how many
						// hosts were chosen.
						setToolbarTitle(!isFromFav ? R.string.title_allsites : R.string.title_mysites);
					}
					else if (hosts == null) {
						setToolbarTitle(R.string.title_mysites);
					}
					else {
						setToolbarTitle(R.string.title_selectedsites);
						setToolbarSubtitle(getString(R.string.title_selectedsites_subtitle, hosts.size()));
					}
				}
			}
		});
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		// Remote site lists are fetched only when searching all and not coming from favorites;
		// every other case reads favorite sites from the database. siteHost is excluded in both.
		return new DataLoader(getContext(), siteHost, !isFromFav && searchAll);
	}

	@Override
	protected void onLoadFinished(int id, @NonNull DataLoadResult result) {
		setLoading(false);

		if (result.error != null) {
			showMessage(result.error, false);
		}
		else if (result.sites == null || result.sites.isEmpty()) {
			showMessage(getString(R.string.msg_no_other_sites_to_search), false);
		}
		else{
			// Rebuilds the three lists index-aligned from the loaded sites, so calling startSearch
			// again now goes to the task branch instead of the loader.
			this.hosts = new ArrayList<>(result.sites.size() +1);
			this.files = new ArrayList<>(result.sites.size() +1);
			this.urls = new ArrayList<>(result.sites.size() +1);
			for (OnlineSite site : result.sites) {
				hosts.add(site.host);
				urls.add(site.url);
				files.add(site.file);
			}

			startSearch(mQueryStr);
		}
	}

	private void startSearch(String key) {
		mQueryStr = key;

		InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(binding.searchField.getWindowToken(), 0);

		// The list is reset before either branch, so results from the previous search are cleared
		// before new ones arrive.
		resetList();

		if (hosts == null) {
			getLoaderManager().f(1001, null, this);
		}
		else {
			// The new ID is set before the handler message, so the handler and bus filter both see
			// it.
			mSearchID = TimeUtils.now();
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void createAdapter() {
		adapter = new NovelRecyclerAdapter();
		((NovelRecyclerAdapter)adapter).setListener(this);
	}

	@Override
	public void onItemClick(ClickEvent event) {
		if (shouldIgnoreItemEvents()) {
			return;
		}

		Novel novel = adapter.getItem(event.position);
		if (novel == null) {
			return;
		}

		// Tapping a group row toggles it: its child novels are inserted right after it or removed
		// again; non-group rows open the novel page when they have a URL.
		if (novel.isGroup) {
			if (novel.expanded) {
				novel.expanded = false;
				adapter.removeAll(novel.novels);
			}
			else {
				novel.expanded = true;
				adapter.insertAll(event.position +1, novel.novels);
			}

			if (novel.novels.isEmpty()) {
				adapter.l(event.position);
			}

			return;
		}

		if (novel.url != null) {
			startActivity(WebNovelActivity.newIntent(getContext(), novel));
			onNovelOpened();
		}
	}

	@Override
	public void onItemPopup(PopupEvent event) {
		if (shouldIgnoreItemEvents()) {
			return;
		}

		Novel novel = adapter.getItem(event.position);
		if (novel == null) {
			return;
		}

		PopupMenu pm = new PopupMenu(getContext(), event.anchor);

		// Group rows get the site menu, showing either the add or the remove favorite-site item.
		// Novel rows get the novel menu, where intro and download items show only if the site's
		// plugin supports them.
		if (novel.isGroup) {
			pm.setOnMenuItemClickListener(item -> handleSiteMenuItem(novel, item));
			pm.inflate(R.menu.contextmenu_site);

			Menu menu = pm.getMenu();
			if (novel.isFavSite) {
				UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
			}
			else {
				UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
			}
		}
		else {
			pm.setOnMenuItemClickListener(item -> handleNovelMenuItem(novel, item));
			pm.inflate(R.menu.item_novel_context);

			Menu menu = pm.getMenu();
			if (novel.isFav()) {
				UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
			}
			else {
				UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
			}

			PluginsHelper helper = PluginsHelper.getInstance(getContext());
			UiUtils.setMenuItemVisible(menu, R.id.menu_intro, helper.hasIntro(novel.host));
			UiUtils.setMenuItemVisible(menu, R.id.menu_download, helper.canDownload(novel.host, novel.url));
		}

		pm.show();
	}

	private boolean handleSiteMenuItem(Novel novel, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_faved) {
			@SuppressWarnings("ConstantConditions")
			NovelSearchAllViewModel vm = getViewModel();
			vm.addFavSite(novel.host, novel.name, novel.url, novel.file);
			return true;
		}
		if (itemId == R.id.menu_unfaved) {
			@SuppressWarnings("ConstantConditions")
			NovelSearchAllViewModel vm = getViewModel();
			vm.removeFavSite(novel.host);
			return true;
		}
		if (itemId == R.id.menu_open_in_browser) {
			if (!ToolUtils.openInBrowser(getContext(), novel.url)) {
				UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
			}
			return true;
		}
		return false;
	}

	private boolean handleNovelMenuItem(Novel novel, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_intro) {
			showIntro(novel.host, novel.name, novel.url);
			return true;
		}
		if (itemId == R.id.menu_faved) {
			@SuppressWarnings("ConstantConditions")
			NovelSearchAllViewModel vm = getViewModel();
			vm.addFavorite(novel.host, novel.name, novel.url, novel.author, novel.cover);
			return true;
		}
		if (itemId == R.id.menu_unfaved) {
			// Only novels already marked as favorites are removed; the item is consumed either
			// way.
			if (novel.isFav()) {
				FavData data = new FavData(novel.getFavId(), novel.host, novel.name, novel.url);
				removeFavorites(data);
			}
			return true;
		}
		if (itemId == R.id.menu_download) {
			downloadNovel(novel.host, novel.name, novel.url, novel.getFavId());
			return true;
		}
		if (itemId == R.id.menu_edit) {
			editNovel(novel.host, novel.name, novel.url);
			return true;
		}
		if (itemId == R.id.menu_more) {
			String[] array = getResources().getStringArray(R.array.novel_more_options);
			Bundle args = new Bundle();
			args.putString("_name", novel.name);
			args.putString("_url", novel.url);
			showMoreOptions(array, args);
			return true;
		}
		return false;
	}

	@Override
	protected void onFavsRemoved(List<FavData> removed) {
		if (removed == null || removed.isEmpty()) {
			return;
		}

		// Each removed URL maps to a Favorite with deleted set to 1, and the adapter receives this
		// map in the same form as the observed favorites data.
		Map<String, Favorite> favHashMap = new HashMap<>();
		for (FavData data : removed) {
			Favorite fav = new Favorite();
			fav.deleted = 1;
			favHashMap.put(data.url, fav);
		}

		if (adapter != null) {
			((NovelRecyclerAdapter)adapter).setFavorites(favHashMap);
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.menu_faved) {
			// Builds the favorite list from the selected positions, skipping positions the adapter
			// returns null for, and ends action mode right after asking the view model to save
			// them.
			ArrayList<Integer> checked = ((NovelRecyclerAdapter) adapter).getSelectedPositions();
			List<Novel> novels = new ArrayList<>();
			for (Integer pos : checked) {
				Novel novel = adapter.getItem(pos);
				if (novel == null) continue;
				novels.add(novel);
			}

			getViewModel().addFavorites(novels);
			finishActionMode();

			return true;
		}

		if (itemId == R.id.menu_unfaved) {
			ArrayList<Integer> checked = ((NovelRecyclerAdapter) adapter).getSelectedPositions();
			List<FavData> list = new ArrayList<>();
			for (Integer pos : checked) {
				Novel novel = adapter.getItem(pos);
				if (novel == null) continue;
				// Only rows with a URL that are already favorites are removed. If none qualify,
				// action mode just ends and no removal starts.
				if (novel.url != null && novel.isFav()) {
					FavData data = new FavData(novel.getFavId(), novel.host, novel.name, novel.url);
					list.add(data);
				}
			}

			if (list.isEmpty()) {
				finishActionMode();
			}
			else {
				removeFavorites(list.toArray(new FavData[0]));
			}

			return true;
		}

		return super.onActionItemClicked(actionMode, menuItem);
	}

	private void focusList() {
		if (binding == null) return;

		binding.layoutSearchPanel.requestFocus();
	}

	private void focusSearchView() {
		if (binding == null) return;

		binding.searchField.requestFocus();
	}

	private void clearSearchFocus() {
		if (isUnavailable()) {
			return;
		}

		binding.searchField.clearFocus();
	}

	private void updateFavorites(Map map) {
		if (adapter != null) {
			((NovelRecyclerAdapter)adapter).setFavorites(map);
		}
	}

	private void updateDownloads(Map map) {
		if (adapter != null) {
			((NovelRecyclerAdapter)adapter).setDownloads(map);
		}
	}

	private void updateReadStatus(Map map) {
		if (adapter != null) {
			((NovelRecyclerAdapter)adapter).setReadStatus(map);
		}
	}

	private void showConfirmDialog(Bundle args) {
		if (args != null) {
			ConfirmDialog.newInstance(args).show(getParentFragmentManager());
		}
	}

	private void showSnackbar(String msg) {
		UiUtils.showSnackbar(getView(), msg);
	}

	@NonNull
	private NovelSearchAllViewModel getViewModel() {
		// ViewModelProvider asks the factory only when no instance is stored for this fragment
		// under this class, so later calls get the stored view model.
		NovelSearchAllViewModel vm = new NovelSearchAllViewModel(requireContext(), getArguments());
		return new ViewModelProvider(this, new ViewModelProviderFactory(vm))
				.get(NovelSearchAllViewModel.class);
	}

	private void observeViewModel() {
		// Each stream is bound to the view's lifecycle and fed to the adapter or UI, so it is
		// observed again for every new view.
		getViewModel().getFavoritesData().i(getViewLifecycleOwner(), map -> updateFavorites(map));
		getViewModel().getDownloadsData().i(getViewLifecycleOwner(), map -> updateDownloads(map));
		getViewModel().getReadStatusData().i(getViewLifecycleOwner(), map -> updateReadStatus(map));
		getViewModel().getConfirmDialogData().i(getViewLifecycleOwner(), bundle -> showConfirmDialog(bundle));
		getViewModel().getSnackbarMessage().t(getViewLifecycleOwner(), msg -> showSnackbar(msg));
	}

	/**
	 * Builds the list of sites to search in the background, returning either sites or an error
	 * text in DataLoadResult.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {
		String site;
		boolean searchAllSites;

		public DataLoader(Context context, String site, boolean searchAll) {
			super(context);
			this.site = site;
			this.searchAllSites = searchAll;
		}

		/**
		 * Get the response for the request of the url.
		 */
		private NetResponse fetchUrl(String url) throws IOException {
			final MyRequest r = new MyRequest.Builder().url(url)
					.build();
			return NetResponse.execute(r, 30);
		}

		@Override
		public DataLoadResult loadInBackground() {
			Context context = i();
			DataLoadResult result = new DataLoadResult();

			if (searchAllSites) {
				if (!ToolUtils.isNetworkAvailable(context)) {
					result.error = context.getString(R.string.msg_no_avail_network);
					return result;
				}
				// try to load data from the first available source.
				// then, stop loading from other sources.
				List<String> sources = new ArrayList<>(
						Arrays.asList(context.getResources().getStringArray(R.array.site_sources)));

				String error = null;
				boolean ok = false;

				for (String src : sources) {
					try {
						NetResponse r = fetchUrl(src);
						if (!r.isSuccessful()) {
							error = r.getMessage() +" ("+ r.getCode() +")";
							continue;
						}
						result.sites = OnlineSite.getList(r.getBody());
						if (result.sites == null || result.sites.isEmpty()) {
							continue;
						}

						// Removing by a probe object with only host set relies on OnlineSite
						// equality; it drops the excluded site and the site whose host is 18x.
						OnlineSite orphan = new OnlineSite();
						if (site != null) {
							orphan.host = site;
							result.sites.remove(orphan);
						}

						orphan.host = "18x";
						result.sites.remove(orphan);

						ok = true;
						break;
					} catch (JsonSyntaxException | IOException ex) {
						error = ex.toString();
					}
				}

				if (!ok) {
					// When every source fails, the error text is the generic failure message plus
					// the last recorded error, on a new line.
					result.error = context.getString(R.string.msg_fail_to_search) +"\n"+ error;
				}
			}
			else {
				result.sites = new ArrayList<>();
				@SuppressWarnings("ConstantConditions")
				List<FavSite> favs = site == null ? MyDatabase.getInstance(context).favSiteDao().getAll() :
						MyDatabase.getInstance(context).favSiteDao().getAllExcept(site);
				// Favorite sites are copied into OnlineSite entries, skipping host 18x in any
				// letter case.
				for (FavSite site : favs) {
					if (site.host.equalsIgnoreCase("18x")) continue;
					OnlineSite o = new OnlineSite();
					o.host = site.host;
					o.url = site.url;
					o.file = site.file;
					result.sites.add(o);
				}
			}

			return result;
		}
	}

	/**
	 * Exactly one of the two is meant to guide onLoadFinished: a non-null error is shown first,
	 * otherwise a null or empty sites list shows the no-other-sites message.
	 */
	static class DataLoadResult {
		List<OnlineSite> sites = null;
		String error = null;
	}

	private class BusEventListener {
		@Subscribe
		public void onEvent(ConfirmDialog.Result result) {
			// History is cleared only when the confirmed dialog carries this fragment's
			// clear-history tag; the view model is then told so it can report the result.
			if (CLEAR_HISTORY_EVENT.equals(result.getEvent())) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
						"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
				suggestions.clearHistory();
				getViewModel().onSearchHistoryCleared();
			}
		}
	}
}
