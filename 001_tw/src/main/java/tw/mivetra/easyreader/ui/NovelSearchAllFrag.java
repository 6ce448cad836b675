/*
 * Searches many novel sites at once for a keyword and shows the results grouped by site in a
 * recycler list. The site list comes from the arguments, from an online source list, or from
 * favourite sites through a loader. A search is then handed to a retained task fragment through a
 * Handler message. Results come back as bus events tagged with a search ID, and each site becomes
 * a collapsible group row. Adapter contents are copied into a RetainFragment after each change,
 * and restored views refill from it. Favourite changes go through a shared view model whose
 * LiveData streams update the adapter.
 */
package tw.mivetra.easyreader.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.tasks.SearchAllTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;

/**
 * Fragment for displaying search results across multiple sites
 */
public class NovelSearchAllFrag extends BaseNovelListFrag<NovelSearchAllFrag.DataLoadResult, NovelRecyclerAdapter>
		implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * Selects the favourite-sites title, and keeps the loader on the favourite-site table even
	 * when searchAll is set.
	 */
	private boolean fromFavorites = false;

	// search all sites instead of the given ones
	private boolean searchAll = false;
	/**
	 * When true, the site and keyword come from the arguments and hosts stays null, so the first
	 * search loads the site list.
	 */
	private boolean searchOtherSites = false;
	private String site = null;

	/**
	 * Parallel lists where one index is one site. Null means the list has not been loaded yet,
	 * which makes performSearch run the loader first.
	 */
	private ArrayList<String> hosts = null;
	private ArrayList<String> urls = null;
	private ArrayList<String> files = null;

	/**
	 * Kept across state saves by the Icepick helper, together with mSearchID.
	 */
	String mQueryStr;

	/**
	 * Set to the current time at each new search. Results that carry another ID are ignored in
	 * onBusEvent, so late answers from an older search are dropped.
	 */
	long mSearchID;

	@Bind(R.id.search_panel)
	View mSearchPanel;

	@Bind(R.id.search_field)
	SearchView mSearchView;

	/**
	 * Bound to the looper of the thread that constructs the fragment. Every message starts a
	 * search of the current query on the current site lists.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Returning false leaves the message unhandled when the view or adapter is gone.
			if (isInvalid() || adapter == null) return false;

			if (isAdded()) {
				// The task fragment lives in the parent fragment manager and is reused for later
				// searches; only the first search creates it, with the site lists in its
				// arguments.
				SearchAllTaskFragment frag = SearchAllTaskFragment.find(getParentFragmentManager());
				if (frag == null) {
					Bundle args = new Bundle();
					args.putLong("_searchID", mSearchID);
					args.putString("_searchKey", mQueryStr);
					args.putStringArrayList("_hosts", hosts);
					args.putStringArrayList("_urls", urls);
					args.putStringArrayList("_files", files);
					SearchAllTaskFragment.create(getParentFragmentManager(), args);
				} else {
					frag.goSearch(mQueryStr, mSearchID);
				}
			}
			return true;
		}
	});

	/**
	 * clear the results and perform a search on the sites
	 */
	private void performSearch(String query) {
		// Stored first, because the loader path calls back into performSearch with this same
		// field.
		mQueryStr = query;

		// dismiss keyboard
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

		// Old results are cleared before either branch, so a reload of the site list also starts
		// from an empty list.
		resetResults();

		// onLoadFinished fills the three lists and calls performSearch again, which then takes the
		// else branch.
		if (hosts == null) {
			// load the site list first
			getLoaderManager().restartLoader(1001, null, this);
		} else {
			// search immediately
			mSearchID = TimeUtils.now();
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Returns true for a handled site-group menu item. Favourite changes go through the view
	 * model, whose LiveData later updates the rows.
	 */
	private boolean onSiteMenuItem(final Novel novel, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_faved:
				getViewModel().addFavSite(novel.host, novel.name, novel.url, novel.file);
				return true;
			case R.id.menu_unfaved:
				getViewModel().removeFavSite(novel.host);
				return true;
			case R.id.menu_open_in_browser:
				if (!ToolUtils.openInBrowser(getContext(), novel.url)) {
					UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
				}
				return true;
		}

		return false;
	}

	private boolean onNovelMenuItem(final Novel novel, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_faved:
				getViewModel().addFavorite(novel.host, novel.name, novel.url, novel.author, novel.cover);
				return true;
			case R.id.menu_unfaved:
				// Unfavouriting needs the stored favourite ID, so rows that are not favourites do
				// nothing but still count as handled.
				if (novel.isFav()) {
					FavData fav = new FavData(novel.getFavId(), novel.host, novel.name, novel.url);
					confirmUnfavorite(fav);
				}
				return true;
			case R.id.menu_intro:
				openNovelIntro(novel.host, novel.name, novel.url);
				return true;
			case R.id.menu_download:
				openWebNovelForDownload(novel.host, novel.name, novel.url, novel.getFavId());
				return true;
			case R.id.menu_more:
				final String[] titles = getResources().getStringArray(R.array.novel_more_options);
				Bundle rb = new Bundle();
				rb.putString("_name", novel.name);
				rb.putString("_url", novel.url);
				if (isAdded()) {
					// The dialog is shown only while the fragment is attached, since it needs the
					// parent fragment manager.
					new ChoiceDialog(1005, rb).show(getParentFragmentManager(), titles);
				}
				return true;
		}

		return false;
	}

	private void focusSearchPanel() {
		if (mSearchPanel == null) return;
		mSearchPanel.requestFocus();
	}

	private void focusSearchView() {
		if (mSearchView == null) return;
		mSearchView.requestFocus();
	}

	private void clearSearchFocus() {
		if (isInvalid()) return;
		mSearchView.clearFocus();
	}

	private void applyFavoriteMap(Map<String, Favorite> result) {
		if (adapter != null) adapter.updateFavorites(result);
	}

	private void applyFavoriteUpdates(Map result) {
		if (adapter != null) adapter.updateFavSites(result);
	}

	private void showConfirmDialog(ConfirmDialogEvent e) {
		if (e == null) return;
		final ConfirmDialogNew d = ConfirmDialogNew.fromEvent(e);
		d.showIfAbsent(getParentFragmentManager());
	}

	private void onConfirmResult2(ConfirmResultEvent.Result result) {
		getViewModel().onConfirmResult(result);
	}

	private void showMessage(String message) {
		UiUtils.showSnackbar(getView(), message);
	}

	/**
	 * A new view model object is built on each call, but ViewModelProvider returns the instance it
	 * already stores for this fragment; the factory is only consulted when none exists yet.
	 */
	private NovelSearchAllViewModel getViewModel() {
		NovelSearchAllViewModel vm = new NovelSearchAllViewModel(getContext(), getArguments());
		ViewModelProviderFactory factory = new ViewModelProviderFactory(vm);
		return new ViewModelProvider(this, factory).get(NovelSearchAllViewModel.class);
	}

	/**
	 * Observers are tied to the view lifecycle, so they stop when the view is destroyed and are
	 * added again at the next onViewCreated.
	 */
	private void observeViewModel() {
		getViewModel().getFavoriteChanges().observe(getViewLifecycleOwner(), m -> applyFavoriteMap(m));
		getViewModel().getFavSiteChanges().observe(getViewLifecycleOwner(), m -> applyFavoriteUpdates(m));
		getViewModel().getConfirmDialogEvent().observe(getViewLifecycleOwner(), e -> showConfirmDialog(e));
		getViewModel().getConfirmResult().observe(getViewLifecycleOwner(), r -> onConfirmResult2(r));
		getViewModel().getMessage().observeEvent(getViewLifecycleOwner(), s -> showMessage(s));
	}

	@Override
	protected void onFavDataRemoved(List<FavData> list) {
		if (list == null || list.isEmpty()) {
			return;
		}

		/**
		 * simply remove the relation to the favorite from the novel item
		 */

		Map<String, Favorite> result = new HashMap<>();

		// Each removed favourite becomes a Favorite marked deleted, keyed by novel url. The
		// adapter uses this to drop the favourite link from the matching rows.
		for (FavData fav : list) {
			Favorite f = new Favorite();
			f.deleted = 1;
			result.put(fav.url, f);
		}

		if (adapter != null) adapter.updateFavorites(result);
	}

	@Override
	protected void createAdapter() {
		adapter = new NovelRecyclerAdapter();
		adapter.setOnItemSelectedListener(this);
	}

	// @ActionMode.Callback

	@Override
	protected boolean onCreateActionModeInternal(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionbar_novellist, menu);
		return true;
	}

	/**
	 * Receives the site list from DataLoader. An error string or an empty list ends here with a
	 * message and no search.
	 */
	@Override
	protected void onLoadFinished(int id, DataLoadResult result) {
		setLoading(false);

		if (result.b != null) {
			showMessage(result.b, false);
			return;
		}

		if (result.a == null || result.a.isEmpty()) {
			showMessage(getString(R.string.msg_no_other_sites_to_search), false);
			return;
		}

		// Capacity is one more than the site count; for 12 sites each list starts with room for
		// 13.
		hosts = new ArrayList<String>(result.a.size() + 1);
		files = new ArrayList<String>(result.a.size() + 1);
		urls = new ArrayList<String>(result.a.size() + 1);

		for (OnlineSite os : result.a) {
			hosts.add(os.host);
			urls.add(os.url);
			files.add(os.file);
		}

		// hosts is now non-null, so this call starts the actual search.
		performSearch(mQueryStr);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_faved:
				ArrayList<Integer> list1 = adapter.getSelectedPositions();
				List<Novel> list2 = new ArrayList<>();
				// Positions whose item is null are skipped; only real novels go to the view model.
				for (int pos : list1) {
					Novel novel = (Novel) adapter.getItem(pos);
					if (novel == null) continue;
					list2.add(novel);
				}
				getViewModel().addFavorites(list2);
				finishActionMode();
				return true;
			case R.id.menu_unfaved:
				ArrayList<Integer> list = adapter.getSelectedPositions();
				List<FavData> list3 = new ArrayList<>();
				for (int pos : list) {
					Novel novel = (Novel) adapter.getItem(pos);
					// Only rows with a url that are already favourites can be unfavourited.
					if (novel == null || novel.url == null || !novel.isFav()) continue;
					FavData data = new FavData(novel.getFavId(), novel.host, novel.name, novel.url);
					list3.add(data);
				}

				// When nothing qualifies, the action mode just closes; otherwise it stays open
				// until the confirm dialog is answered.
				if (list3.isEmpty()) {
					finishActionMode();
				} else {
					confirmUnfavorite(list3.toArray(new FavData[0]));
				}

				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The title depends on fields that onCreate reads from the arguments, so it is set from a
		// lifecycle event rather than here.
		getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // ON_CREATE is dispatched after onCreate returns, so hosts is already known. The
                // observer removes itself, which keeps later events with the same target state
                // from setting the title again.
                if (event.getTargetState() == Lifecycle.State.CREATED) {
                    getLifecycle().removeObserver(this);

                    // Example: an explicit list of 3 hosts gives the selected-sites title with a
                    // subtitle built from the count 3.
                    if (searchAll) {
                        setTitleRes(fromFavorites ? R.string.title_mysites : R.string.title_allsites);
                    } else {
                        if (hosts == null) {
                            setTitleRes(R.string.title_mysites);
                        } else {
                            setTitleRes(R.string.title_selectedsites);
                            setSubtitle(getString(R.string.title_selectedsites_subtitle, hosts.size()));
                        }
                    }
                }
            }
		});
	}

	@Subscribe
	public void onBusEvent(SearchAllTaskFragment.Result result) {
		// Results from an older search, or those arriving after the view is gone, are dropped.
		if (isInvalid() || adapter == null || result.searchID != mSearchID) {
			return;
		}

		// A finished event carries no site data; it only ends the progress UI and shows the empty
		// message if no group was added.
		if (result.finished) {
			hideProgress();
			finishLoadingMore();

			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_search_result_all), false);
			}

			return;
		}

		PrefsHelper ph = PrefsHelper.getInstance(getContext());
		boolean showGroup = ph.pluginsTest();
		// Each site result becomes a collapsed group row. Its novels are kept in group.novels and
		// only put into the list when the group expands.
		Novel group = new Novel();
		group.name = PluginsHelper.getInstance(getContext()).getNovelSiteName(result.host);
		group.host = result.host;
		group.isGroup = true;
		group.expanded = false;
		group.url = result.url;
		group.isFavSite = result.fav;
		group.file = result.file;
		group.novels = new ArrayList<>();

		// in plugins test mode every site group is shown, even without results
		if (showGroup) {
			hideProgress();
			adapter.addItem(group);
			startLoadingMore();
			// The retained copy is refreshed after each added group, so a recreated view can
			// refill the adapter from it.
			if (isAdded()) RetainFragment.find(getParentFragmentManager(), getRetainTag()).setData(adapter.getItemsCopy());
		}

		// Without a response object, only a test-mode group row is shown.
		if (result.res == null) return;

		// These fields are written after a test-mode group was already added; the adapter holds
		// the same object, so the row shows them.
		group.verify = result.res.verify;
		group.unexpected = result.res.unexpected;
		group.err = result.res.err;
		group.errMsg = result.res.errmsg;

		// Outside test mode, a site is listed only if it has novels or a verify, error or
		// unexpected flag. Sites with an empty clean result stay hidden.
		if (group.verify || group.err || group.unexpected || (result.res.novels != null && result.res.novels.size() > 0)) {
			if (!showGroup) {
				hideProgress();
				adapter.addItem(group);
			}

			if (result.res.novels != null) group.novels.addAll(result.res.novels);
			startLoadingMore();
			if (isAdded()) RetainFragment.find(getParentFragmentManager(), getRetainTag()).setData(adapter.getItemsCopy());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BusHelper.getInstance().register(this);

		Bundle bundle = getArguments();
		// Arguments choose one of three modes: searchOtherSites with a site and keyword, searchAll
		// with no preset lists, or an explicit list of hosts, urls and files.
		searchAll = bundle.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", false);
		fromFavorites = bundle.getBoolean("tw.mivetra.easyreader.EXTRA_IS_FROM_FAV", false);
		searchOtherSites = bundle.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", false);
		if (searchOtherSites) {
			site = bundle.getString("tw.mivetra.easyreader.SITE");
			mQueryStr = bundle.getString("tw.mivetra.easyreader.EXTRA_KEYWORD");
		} else {
			if (!searchAll) {
				hosts = bundle.getStringArrayList("tw.mivetra.easyreader.EXTRA_SITES");
				urls = bundle.getStringArrayList("tw.mivetra.easyreader.URLS");
				files = bundle.getStringArrayList("tw.mivetra.easyreader.EXTRA_FILES");
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.searchall_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		// Unregistered in onDestroy to match the registration in onCreate.
		BusHelper.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.menu_clear_search_history:
				getViewModel().clearSearchHistory();
				return true;
			case R.id.menu_collapse_all:
				// On an empty list, the break falls through to the superclass handler.
				if (adapter.isEmpty()) {
					break;
				}

				if (isAdded()) {
					SearchAllTaskFragment frag = SearchAllTaskFragment.find(getParentFragmentManager());
					if (frag.isSearching()) {
						UiUtils.showToast(getContext(), R.string.msg_searching);
						break;
					}
				}

				// The loop runs from the last data position down to 0. Removing a group's children
				// only shifts rows after index i, so the groups not yet visited keep their
				// positions.
				for (int i = adapter.getLastDataPosition() - 1; i >= 0; i--) {
					Novel novel = (Novel) adapter.getItem(i);
					if (novel == null || !novel.isGroup || !novel.expanded) continue;
					novel.expanded = false;
					adapter.removeItems(novel.novels);
				}

				return true;
			case R.id.menu_expand_all:
				if (adapter.isEmpty()) {
					break;
				}

				if (isAdded()) {
					SearchAllTaskFragment frag = SearchAllTaskFragment.find(getParentFragmentManager());
					if (frag.isSearching()) {
						UiUtils.showToast(getContext(), R.string.msg_searching);
						break;
					}
				}

				// Walking backwards, inserting children at i + 1 never moves the groups still
				// ahead at lower indices. Example: groups at 0 and 1 each with 2 novels; group 1
				// expands first into rows 2–3, then group 0 into rows 1–2.
				for (int i = adapter.getLastDataPosition() - 1; i >= 0; i--) {
					Novel novel = (Novel) adapter.getItem(i);
					if (novel == null || !novel.isGroup || novel.expanded) continue;
					novel.expanded = true;
					adapter.insertItems(i + 1, novel.novels);
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// @SearchView.OnQueryTextListener

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (isInvalid()) return true;

		// The query is recorded in the app's suggestion provider, so it appears in later
		// suggestion lists.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
		suggestions.saveRecentQuery(query, null);

		performSearch(query);

		mSearchView.clearFocus();
		// Focus moves to the panel after the field is cleared, in a later message, so the search
		// field does not take focus back.
		mSearchPanel.post(new Runnable() {

			@Override
			public void run() {
				focusSearchPanel();
			}
		});

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true means typing alone never triggers a search.
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		observeViewModel();

		setLoading(false);

		// The text colour comes from a theme attribute, so the inner EditText matches the current
		// theme.
		EditText editText = UiUtils.findEditText(mSearchView);
		if (editText != null) editText.setTextColor(UiUtils.getThemeColor(getContext(), R.attr.searchview_text));

		// The field starts expanded as if opened from an action bar.
		mSearchView.onActionViewExpanded();

		// handle suggestions
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSuggestionListener(this);
		SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
		mSearchView.setSearchableInfo(info);
		mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));

		// In this mode the keyword from the arguments is put into the field without submitting it.
		if (searchOtherSites) {
			mSearchView.setQuery(mQueryStr, false);
		}

		// A RetainFragment keyed by the retain tag holds the adapter copy. It is created on first
		// display if missing.
		RetainFragment retain = null;
		if (isAdded()) {
			retain = RetainFragment.find(getParentFragmentManager(), getRetainTag());
			if (retain == null) RetainFragment.getOrCreate(getParentFragmentManager(), getRetainTag());
		}

		// On restore, the adapter is refilled from the retained copy. If the task is still
		// searching, more results will arrive by bus, so only the loading footer is shown.
		if (isRestored()) {
			if (isAdded()) retain = RetainFragment.find(getParentFragmentManager(), getRetainTag());
			if (retain != null && retain.hasData()) {
				ArrayList<Object> data = (ArrayList<Object>) retain.getData();
				if (!data.isEmpty()) adapter.addAllItems(data);
			}

			if (isAdded()) {
				SearchAllTaskFragment frag = SearchAllTaskFragment.find(getParentFragmentManager());
				if (frag != null && frag.isSearching()) {
					startLoadingMore();
					return;
				}
			}

			if (adapter.isEmpty()) {
				finishLoadingMore();
				showMessage(getString(R.string.msg_no_search_result_all), false);
			}

			return;
		}

		// A fresh view posts the focus request so it runs after the view is laid out.
		mSearchView.post(new Runnable() {

			@Override
			public void run() {
				focusSearchView();
			}
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Focus is cleared only for a restored view, so the keyboard does not pop up again after
		// recreation.
		if (savedInstanceState == null) return;

		if (mSearchView != null) {
			mSearchView.post(new Runnable() {

				@Override
				public void run() {
					clearSearchFocus();
				}
			});
		}
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		// The flag is true only for searchAll when not coming from favourites. In that case the
		// loader fetches the online list; otherwise it reads favourite sites, filtered to site
		// when one is set.
		return new DataLoader(getContext(), site, (!fromFavorites) && searchAll);
	}

	@Override
	public void onItemClick(ClickEvent event) {
		if (isBusy()) return;

		Novel novel = (Novel) adapter.getItem(event.position);
		if (novel == null) {
			return;
		}

		// Tapping a group toggles it by inserting or removing its novels right below the group
		// row.
		if (novel.isGroup) {
			if (novel.expanded) {
				novel.expanded = false;
				adapter.removeItems(novel.novels);
			} else {
				novel.expanded = true;
				adapter.insertItems(event.position + 1, novel.novels);
			}

			// A group with no novels, such as one added only in test mode, is removed from the
			// list when tapped.
			if (novel.novels.isEmpty()) adapter.removeItemAt(event.position);

			return;
		}

		// A novel row opens its page, passing the site, name, url and author in the extras.
		Context context = getContext();
		Intent intent = new Intent(context, WebNovelActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", novel.host);
		intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
		intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
		intent.putExtra("tw.mivetra.easyreader.AUTHOR", novel.author);
		startActivity(intent);

		showInterstitialAd();

	}

	@Override
	public void onItemPopup(PopupEvent event) {
		if (isBusy()) return;

		// The item is looked up with event.menuId as the adapter position.
		Novel novel = (Novel) adapter.getItem(event.menuId);
		if (novel == null) {
			return;
		}

		PopupMenu popupMenu = new PopupMenu(getContext(), event.anchor);

		// Group rows get the site menu and novel rows the novel menu. Each shows only the matching
		// favourite or unfavourite item.
		if (novel.isGroup) {
			popupMenu.setOnMenuItemClickListener(item -> onSiteMenuItem(novel, item));
			popupMenu.inflate(R.menu.contextmenu_site);

			Menu menu = popupMenu.getMenu();
			if (novel.isFavSite) {
				UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
			} else {
				UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
			}
		} else {
			popupMenu.setOnMenuItemClickListener(item -> onNovelMenuItem(novel, item));
			popupMenu.inflate(R.menu.contextmenu_novel);

			Menu menu = popupMenu.getMenu();
			if (novel.isFav()) {
				UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
			} else {
				UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
			}

            // The intro and download items depend on what the plugin for the novel's host
            // supports.
            PluginsHelper ph = PluginsHelper.getInstance(getContext());
            UiUtils.setMenuItemVisible(menu, R.id.menu_intro, ph.hasIntro(novel.host));
            UiUtils.setMenuItemVisible(menu, R.id.menu_download, ph.canDownload(novel.host, novel.url));
		}

		popupMenu.show();
	}

	@Override
	protected boolean hasCustomLayout() {
		return true;
	}

	// @SearchView.OnSuggestionListener

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * search with the keyword of the clicked suggestion
	 * 
	 * @param position
	 *        is position in the suggestion list
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		// A negative position is consumed without a search.
		if (position < 0) return true;
		CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
		Cursor cursor = (Cursor) adapter.getItem(position);
		String txt = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		// Passing true submits the query, which runs onQueryTextSubmit and so saves it and
		// searches.
		mSearchView.setQuery(txt, true);
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_searchall_recyclerview;
	}

	/**
	 * a loader to load sites for searching or fav sites
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {
		/**
		 * keyword filters sites by host. useBig5 chooses between the online source list and the
		 * favourite-site table.
		 */
		String keyword;
		boolean useBig5;

		public DataLoader(Context context, String keyword, boolean useBig5) {
			super(context);
			this.keyword = keyword;
			this.useBig5 = useBig5;
		}

		/**
		 * load sites in background
		 */
		@Override
		public DataLoadResult loadInBackground() {
			Context context = getContext();
			DataLoadResult result = new DataLoadResult();

			// The network path needs a connection; without one, only the error message is
			// returned.
			if (useBig5) {
				if (!ToolUtils.isNetworkAvailable(context)) {
					result.b = context.getString(R.string.msg_no_avail_network);
					return result;
				}

				String data = null;
				boolean lang = context.getResources().getBoolean(R.bool.big5);
				String[] urls = context.getResources().getStringArray(R.array.site_sources);
				// The language flag picks which of the first two source urls is tried first; the
				// other is the fallback.
				String src = lang ? urls[0] : urls[1];
				boolean loaded = true;
				try {
					try {
						MyRequest.Builder builder = new MyRequest.Builder();
						builder.url(src);
						// The first attempt passes the smaller value, 10, and fallback attempts
						// pass 30.
						NetResponse response = NetResponse.execute(builder.build(), 10);
						// A failed response switches to the other source, and loaded becomes false
						// so the catch below does not try a third time.
						if (!response.isSuccessful()) {
							// abandon this source, and using other
							loaded = false;
							src = lang ? urls[1] : urls[0];
							builder = new MyRequest.Builder();
							builder.url(src);
							response = NetResponse.execute(builder.build(), 30);
						}

						// If the chosen source still fails, the error carries the status message
						// and code.
						if (!response.isSuccessful()) {
							result.b = context.getString(R.string.msg_failed_to_load, response.getStatusMessage()
									+ " (" + response.getStatusCode() + ")");
							return result;
						}

						data = response.getBody();
					} catch (Exception e) {
						// the first source failed unexpectedly, try the other one
						if (loaded) {
							src = lang ? urls[1] : urls[0];
							MyRequest.Builder builder = new MyRequest.Builder();
							builder.url(src);
							NetResponse response = NetResponse.execute(builder.build(), 30);
							if (!response.isSuccessful()) {
								result.b = context.getString(R.string.msg_failed_to_load, response.getStatusMessage()
										+ " (" + response.getStatusCode() + ")");
								return result;
							}

							data = response.getBody();
						}
					}

					// Reached with null data only after an exception in the fallback request.
					if (data == null) {
						result.b = context.getString(R.string.msg_failed_to_load, "");
						return result;
					}

					// Sites are removed by comparing OnlineSite objects that have only host set.
					// The keyword host is removed when given, and the fixed host string is always
					// removed.
					result.a = OnlineSite.getList(data);

					if (result.a != null) {
						OnlineSite site = new OnlineSite();
						if (keyword != null) {
							site.host = keyword;
							result.a.remove(site);
						}

						site.host = "18x";
						result.a.remove(site);
					}

				} catch (IOException ex) {
					result.b = context.getString(R.string.msg_fail_to_search) + "\n" + ex.toString();
					return result;
				}
			} else {
				// The favourite path never touches the network. It reads all favourite sites, or
				// those for one host, and skips the same fixed host case-insensitively.
				result.a = new ArrayList<OnlineSite>();
				List<FavSite> list = keyword == null ? MyDatabase.getInstance(context).favSiteDao().getAll()
						: MyDatabase.getInstance(context).favSiteDao().getByHost(keyword);
				for (FavSite site : list) {
					if (site.host.equalsIgnoreCase("18x")) continue;
					OnlineSite os = new OnlineSite();
					os.host = site.host;
					os.url = site.url;
					os.file = site.file;
					result.a.add(os);
				}
			}

			return result;
		}
	}

	/**
	 * Exactly one outcome is expected: a is the site list on success, and b is an error message
	 * that onLoadFinished checks first.
	 */
	static class DataLoadResult {
		List<OnlineSite> a = null;
		String b = null;
	}

}
