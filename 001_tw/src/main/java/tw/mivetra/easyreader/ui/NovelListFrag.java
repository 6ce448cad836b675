/*
 * Shows a site's novel list one page at a time, appends further pages on demand, and offers
 * favorites, search, login, sort and site options. A background DataLoader fetches the JSON list
 * for mUsedURL through PluginsHelper and marks favorites. It hands a DataLoadResult to
 * onLoadFinished, which appends the novels to the adapter and stores the merged list in a
 * RetainFragment. onViewCreated can then rebuild the list from that copy instead of refetching.
 * mNextURL and mUsedURL form the paging state: each request moves the wanted URL into mUsedURL
 * before the loader manager is called. Login-check and footer-retry events arrive through the bus
 * only while the fragment is resumed.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import icepick.State;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.LoadNovelListResult;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.TypeAdapterLoadNovelListResult;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.tasks.CheckLoginTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

/**
 *
 * list the novels of site that retrieved from the url
 *
 */
public class NovelListFrag extends BaseNovelListFrag<NovelListFrag.DataLoadResult, NovelRecyclerAdapter> {

	/**
	 * Next-page URL from the last successful load; null means there is no further page or a
	 * request for it has already been issued.
	 */
	@State
	String mNextURL = null;
	/**
	 * URL the next DataLoader fetches; createLoader reads it, so it must be set before the loader
	 * manager is called.
	 */
	@State
	String mUsedURL = null;

	/**
	 * Index into forum_sort_options, passed to the plugin with every list request and with the
	 * browser URL.
	 */
	@State
	int mSortIdx = 0;

	/**
	 * Set from the arguments in onCreate; site is the key for every PluginsHelper call here.
	 */
	private String site;
	private String novelName;
	private String listUrl;
	private boolean authorOnly;
	// category name
	private String categoryName;
	// category id
	private String categoryId;


	/**
	 * Opens site search for the given host, carrying the current category id and name.
	 */
	private void startSiteSearch(String host) {
		Intent intent = new Intent(getContext(), NovelSiteSearchActivity.class);
		intent.putExtra("tw.mivetra.easyreader.SITE", host);
		intent.putExtra("tw.mivetra.easyreader.CAT_ID", categoryId);
		intent.putExtra("tw.mivetra.easyreader.CAT_NAME", categoryName);
		startActivity(intent);
	}

	/**
	 * Receives the verify request from onLoadFinished and onViewCreated, so the dialog is shown
	 * when the message is handled rather than inside those callbacks.
	 */
	private final Handler verifyHandler = new Handler(msg -> handleVerifyMessage(msg));

	@Override
	protected void onLoadingStateChanged(boolean running) {
		super.onLoadingStateChanged(running);
		// Starts over from the first page: the list URL becomes the one to fetch and any known
		// next page is dropped before loader 1 is requested.
		mUsedURL = listUrl;
		mNextURL = null;
		showLoading();
		getLoaderManager().f(1, null, this);
	}

	@Override
	protected boolean isLoadMoreEnabled() {
		// Load-more is offered only while a next-page URL is known.
		return mNextURL != null;
	}

	@Override
	protected void onLoadFinished(int id, DataLoadResult result) {
		setRefreshEnabled(true);
		// The retained copy is looked up only while attached; otherwise the result is shown but
		// not kept.
		RetainFragment retain = (isAdded()) ? RetainFragment.find(getParentFragmentManager(), getRetainTag()) : null;
		LoadNovelListResult listResult = result.listResult;
		if (listResult.err) {
			if (TextUtils.isEmpty(listResult.errmsg)) {
				showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
			} else {
				showMessage(listResult.errmsg, false);
			}
			// On failure the items already shown are put in front of the result's novels, so the
			// retained copy still holds the whole list for a rebuilt view.
			result.listResult.novels.addAll(0, adapter.getItemsCopy());
			if (retain != null) {
				retain.setData(result);
			}
		} else if (listResult.verify) {
			showMessage(getString(R.string.msg_no_novels), false);
			// need verify
			verifyHandler.sendEmptyMessage(0);
			// As in the error case, the shown items are kept in front so a rebuilt view can show
			// them with the verify state.
			result.listResult.novels.addAll(0, adapter.getItemsCopy());
			if (retain != null) {
				retain.setData(result);
			}
		} else {
			showContent();
			// For a successful page, its next-page URL is remembered, its novels are appended, and
			// the adapter's full copy replaces the result's list. For example, after page 2 the
			// retained list holds pages 1 and 2.
			mNextURL = listResult.nextpageurl;
			adapter.addAllItems(listResult.novels);
			result.listResult.novels = adapter.getItemsCopy();
			if (retain != null) {
				retain.setData(result);
			}
			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_novels), false);
			}
		}
	}

	@Override
	protected void createAdapter() {
		adapter = new NovelRecyclerAdapter();
		adapter.setOnItemSelectedListener(this);
	}

	@Override
	protected boolean onCreateActionModeInternal(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionbar_novellist, menu);
		return true;
	}

	@Override
	protected boolean hasMoreData() {
		// Returns false when no further page is known. Otherwise it moves the URL into mUsedURL
		// and clears mNextURL before the loader call, so a second call before the page arrives
		// returns false instead of requesting it again.
		if (mNextURL == null) {
			return false;
		}
		mUsedURL = mNextURL;
		mNextURL = null;
		getLoaderManager().f(1, null, this);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_faved:
			// Selected positions with no adapter item are skipped; the rest are added as favorites
			// through the view model.
			ArrayList<Integer> selections = adapter.getSelectedPositions();
			List<Novel> novels = new ArrayList<>();
			for (Integer locate : selections) {
				Novel novel = adapter.getItem(locate);
				if (novel == null) {
					continue;
				}
				novels.add(novel);
			}
			obtainViewModel().addFavorites(novels);

			finishActionMode();
			return true;
		case R.id.menu_unfaved:
			selections = adapter.getSelectedPositions();
			List<FavData> datas = new ArrayList<>();
			for (Integer locate : selections) {
				Novel novel = adapter.getItem(locate);
				// Only favorited novels with a URL can be removed. If none qualify, the action
				// mode just ends; otherwise removal waits for the confirmUnfavorite dialog.
				if (novel == null || novel.url == null || !novel.isFav()) {
					continue;
				}
				datas.add(new FavData(novel.getFavId(), site, novel.name, novel.url));
			}
			if (datas.isEmpty()) {
				finishActionMode();
			} else {
				confirmUnfavorite(datas.toArray(new FavData[0]));
			}
			return true;
		}
		return super.onActionItemClicked(mode, item);
	}

	@Override
	protected boolean isSelectionEnabled() {
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_recyclerview;
	}

	/**
	 * Returns true so the Handler counts the message as handled. The dialog is skipped once the
	 * fragment is detached, and its request code 2001 is answered in onConfirmResult.
	 */
	private boolean handleVerifyMessage(Message m) {
		if (isAdded()) {
			new ConfirmDialog(2001).show(getParentFragmentManager(), getString(R.string.msg_need_verify));
		}
		return true;
	}

	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the fragment reaches CREATED; it serves the login started from
	 * onCheckLogin.
	 */
	private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLoginResult(result));

	private void onLoginResult(ActivityResult result) {
		// Only a successful login leads on, opening search for the site the login screen returns.
		if (result.getResultCode() == Activity.RESULT_OK) {
			startSiteSearch(result.getData().getStringExtra("tw.mivetra.easyreader.SITE"));
		}
	}

	/**
	 * Added in onAttach and removed in onDetach; it sets the toolbar titles each time the fragment
	 * moves to RESUMED.
	 */
	private final LifecycleEventObserver resumeObserver = this::onLifecycleChanged;

	private void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
		if (event.getTargetState() ==  Lifecycle.State.RESUMED) {
			String name = PluginsHelper.getInstance(getContext()).getNovelSiteName(site);
			String title = categoryName;
			// The subtitle is the category, or for an author-only list the category plus the novel
			// name, e.g. Fantasy and SomeName give Fantasy/SomeName.
			if (authorOnly) {
				title += "/" + novelName;
			}
			setToolbarSubtitle(title);

			setToolbarTitle(name);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		getLifecycle().addObserver(resumeObserver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Site, list URL and category come only from the arguments, so the fragment must be
		// created with them.
		Bundle data = getArguments();
		site = data.getString("tw.mivetra.easyreader.SITE");
		novelName = data.getString("tw.mivetra.easyreader.NAME");
		listUrl = data.getString("tw.mivetra.easyreader.URL");
		authorOnly = data.getBoolean("tw.mivetra.easyreader.AUTHOR");
		categoryName = data.getString("tw.mivetra.easyreader.CAT_NAME");
		categoryId = data.getString("tw.mivetra.easyreader.CAT_ID");
		// For forum sites a missing category id is taken from the fid query parameter of the list
		// URL, e.g. a list URL ending in ?fid=12 gives 12.
		if (PluginsHelper.getInstance(getContext()).isForumSite(site)) {
			Uri uri = Uri.parse(listUrl);
			if (categoryId == null) {
				categoryId = uri.getQueryParameter("fid");
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getLifecycle().removeObserver(resumeObserver);
	}

	@Override
	public void onChoiceResult(ChoiceDialog.Result result) {
		if (result.requestCode == 1010) {
			// Request code 1010 is the sort dialog: picking the current index again does nothing,
			// and any other index reloads with the new sort. Other codes, such as 1005 from the
			// novel popup, go to the parent class.
			if (mSortIdx != result.which) {
				mSortIdx = result.which;
				refresh();
			}
		} else {
			super.onChoiceResult(result);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Context appContext = getContext();
		String s = site;

		// Each optional item is made visible only when the site's plugin supports the feature, and
		// its checked state mirrors the stored setting.
		boolean hasLoginFunc = PluginsHelper.getInstance(appContext).hasLogin(s);
		boolean hasBackupSite = PluginsHelper.getInstance(appContext).hasBackupSite(s);
		boolean usingBackupSite = PluginsHelper.getInstance(appContext).useBackupSite(s);
		boolean hasSpecundary = PluginsHelper.getInstance(appContext).hasExtractHtmlMethod(s);
		boolean hasUsingFakePages = PluginsHelper.getInstance(appContext).contentSupportFakePages(s);
		if (hasLoginFunc) {
			boolean loggedIn = PluginsHelper.getInstance(appContext).isLoggedIn(s);
			// Login and logout are shown as opposites of the current login state.
			UiUtils.setMenuItemVisible(menu, R.id.menu_login, !loggedIn);
			UiUtils.setMenuItemVisible(menu, R.id.menu_logout, loggedIn);
		}
		if (hasBackupSite) {
			MenuItem item = menu.findItem(R.id.menu_use_backup_site);
			item.setVisible(true);
			item.setChecked(usingBackupSite);
		}
		if (hasSpecundary) {
			MenuItem item = menu.findItem(R.id.menu_using_extract_method);
			item.setVisible(true);
			item.setChecked(PluginsHelper.getInstance(appContext).usingHtmlExtract(s));
		}
		if (hasUsingFakePages) {
			MenuItem item = menu.findItem(R.id.menu_using_fakepages);
			item.setVisible(true);
			item.setChecked(PluginsHelper.getInstance(appContext).contentHasFakePages(s));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Sorting is offered only for forum sites.
		boolean isBbs = PluginsHelper.getInstance(getContext()).isForumSite(site);
		UiUtils.setMenuItemVisible(menu, R.id.menu_sort, isBbs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context appContext = getContext();
		switch (item.getItemId()) {
		case R.id.menu_use_backup_site:
			// Android does not toggle checkable options items itself, so the new state is computed
			// and set here. Only the backup-site switch reloads the list; the other two switches
			// just store the setting.
			boolean checked1 = !item.isChecked();
			item.setChecked(checked1);
			PluginsHelper.getInstance(getContext()).useBackupSite(site, checked1);
			refresh();
			return true;
			case R.id.menu_login:
				Intent intent = new Intent(appContext, LoginActivity.class);
				intent.putExtra("tw.mivetra.easyreader.SITE", site);
				startActivity(intent);
				return true;
			case R.id.menu_logout:
				if (isAdded()) {
					// The logout confirmation uses request code 2002, handled in onConfirmResult.
					new ConfirmDialog(2002).show(getParentFragmentManager(), getString(R.string.msg_logout));
				}
				return true;
			case R.id.menu_web:
				// The browser gets a URL built from the first-page listUrl and the current sort; a
				// toast reports when no app can open it.
				if (!ToolUtils.openUrl(getContext(), PluginsHelper.getInstance(getContext()).getNovelListUrl(site, listUrl, mSortIdx))) {
					UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
				}
				return true;
			case R.id.menu_search:
				PluginsHelper instance = PluginsHelper.getInstance(appContext);
				if (!instance.isSearchSupported(site)) {
					UiUtils.showToast(appContext, R.string.msg_no_search_function);
					return true;
				}
				// Sites that need a login before searching go through CheckLoginTaskFragment,
				// whose result returns as a bus event to onCheckLogin.
				if (instance.checkLoggedInBeforeSearch(site)) {
					Bundle arguments = new Bundle();
					arguments.putString("tw.mivetra.easyreader.SITE", site);
					if (isAdded()) {
						CheckLoginTaskFragment.create(getParentFragmentManager(), arguments);
					}

				} else {
					startSiteSearch(site);
				}
				return true;
			case R.id.menu_sort:
				if (isAdded()) {
					// Preselects the current sort index; the choice returns to onChoiceResult
					// under 1010.
					new ChoiceDialog(1010).showWithChoice(getParentFragmentManager(), getResources().getStringArray(R.array.forum_sort_options), mSortIdx);
				}
				return true;
			case R.id.menu_using_extract_method:
				boolean checked = !item.isChecked();
				item.setChecked(checked);
				PrefsUtils.setUsingHtmlExtract(appContext, site, checked);
				return true;
			case R.id.menu_using_fakepages:
				boolean b = !item.isChecked();
				item.setChecked(b);
				PluginsHelper.getInstance(appContext).contentHasFakePages(site, b);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * fired after clicking the retry message in the list
	 */
	@Subscribe
	public void onFooterRetry(MyRecyclerAdapter.FooterRetryEvent event) {
		// mUsedURL still holds the page that failed, so calling the loader manager again retries
		// that page rather than the first.
		resetFooter();
		startLoadingMore();
		getLoaderManager().f(1, null, this);
	}

	@Subscribe
	public void onCheckLogin(tw.mivetra.easyreader.tasks.CheckLoginTaskFragment.Result result) {
		Context appContext = getContext();
		// A failed check only shows a toast. A logged-out user goes to login through
		// loginLauncher, whose result opens search; otherwise search opens for the host the check
		// was made for.
		if (result.res.err) {
			if (result.res.errmsg == null) {
				UiUtils.showToastMessage(appContext, getString(R.string.msg_fail_to_check_loggedIn));
			} else {
				UiUtils.showToastMessage(appContext, result.res.errmsg);
			}
		} else {
			if (!result.res.loggedIn) {
				Intent intent = new Intent(appContext, LoginActivity.class);
				intent.putExtra("tw.mivetra.easyreader.SITE", result.host);
				loginLauncher.launch(intent);
			} else {
				startSiteSearch(result.host);
			}
		}
	}

	@Override
	public void onPause() {
		// The bus is subscribed only between onResume and onPause, so events posted while paused
		// are not received here.
		BusHelper.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BusHelper.getInstance().register(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Favorite changes from the view model are delivered for as long as this view exists.
		observeViewModel();

		boolean restart = false;
		RetainFragment retain = (isAdded()) ? RetainFragment.find(getParentFragmentManager(), getRetainTag()) : null;
		// Without a retain fragment, one is created and a full load is requested below.
		if (retain == null) {
			if (isAdded()) {
				RetainFragment.getOrCreate(getParentFragmentManager(), getRetainTag());
			}
			restart = true;
		}
		if (!restart && retain != null) {
			DataLoadResult data = (DataLoadResult) retain.getData();
			// A retain fragment holding no data also forces a full load.
			if (data == null) {
				restart = true;
			} else {
				LoadNovelListResult listResult = data.listResult;
				if (!listResult.novels.isEmpty()) {
					// Retained items are put back first, since the messages chosen next depend on
					// whether the adapter is empty.
					adapter.setItems(data.listResult.novels, true);
				}
				if (listResult.err) {
					if (TextUtils.isEmpty(listResult.errmsg)) {
						showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
					} else {
						showMessage(listResult.errmsg, false);
					}
				} else if (listResult.verify) {
					// For a pending verification, the message depends on whether earlier pages
					// were retained, and the verify dialog is queued again.
					if (adapter.isEmpty()) {
						showMessage(getString(R.string.msg_no_novels), false);
					} else {
						showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
					}
					// need verify
					verifyHandler.sendEmptyMessage(0);
				} else {
					if (adapter.isEmpty()) {
						showMessage(getString(R.string.msg_no_novels), false);
					} else if (isLoaderRunning()) {
						startLoadingMore();
						getLoaderManager().f(1, null, this);
					}
				}
			}
		} else {
			// Reached only when no retain fragment existed, so a new screen fetches its first
			// page.
			mUsedURL = listUrl;
		}

		if (restart) {
			showLoading();
			getLoaderManager().f(1, null, this);
		}
	}

	@Override
	protected boolean isPrimaryLoader(int id) {
		// Only id 1 is the list loader.
		return id == 1;
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		// The loader captures site, mUsedURL and mSortIdx at creation, so later changes to these
		// fields affect only loaders created afterwards.
		DataLoader loader = new DataLoader(this.getContext(), site, mUsedURL, mSortIdx);
		return loader;
	}

	private void updateFavorites(Map<String, Favorite> favMap) {
		if (adapter != null) {
			adapter.updateFavorites(favMap);
		}
	}

	@Override
	protected void onFavDataRemoved(List<FavData> datas) {
		// Null or empty input changes nothing. Otherwise each removed novel gets an entry keyed by
		// its URL with deleted set to 1, which the adapter applies.
		if (datas == null || datas.isEmpty()) {
			return;
		}
		Map<String, Favorite> favMap = new HashMap<>();
		Favorite fav;
		for (FavData data : datas) {
			fav = new Favorite();
			fav.deleted = 1;
			favMap.put(data.url, fav);
		}
		if (adapter != null) {
			adapter.updateFavorites(favMap);
		}
	}

	@Override
	public void onItemClick(ClickEvent event) {
		Novel novel =  adapter.getItem(event.position);
		if (novel == null) {
			return;
		}
		// Nothing opens without a site and a novel URL.
		if (site != null && novel.url != null) {
			Context context = getContext();
			if (novel.authoronly) {
				// An author-only entry opens another NovelListFrag in fragment_container, reusing
				// this fragment's arguments (site and category) with the entry's URL and name and
				// the author flag set.
				Bundle args = new Bundle(getArguments());
				args.putString("tw.mivetra.easyreader.URL", novel.url);
				args.putString("tw.mivetra.easyreader.NAME", novel.name);
				args.putBoolean("tw.mivetra.easyreader.AUTHOR", true);
				Fragment frag = new NovelListFrag();
				frag.setArguments(args);
				FragmentTransaction ft = getParentFragmentManager().m();
				ft.o(R.id.fragment_container, frag);
				ft.g(null);
				ft.h();
			} else {
				// Any other entry opens the reader with the novel's details, then an interstitial
				// ad is shown.
				Intent intent = new Intent(context, WebNovelActivity.class);
				intent.putExtra("tw.mivetra.easyreader.SITE", site);
				intent.putExtra("tw.mivetra.easyreader.NAME", novel.name);
				intent.putExtra("tw.mivetra.easyreader.URL", novel.url);
				intent.putExtra("tw.mivetra.easyreader.AUTHOR", novel.author);
				intent.putExtra("tw.mivetra.easyreader.EXTRA_FROM_LIST", true);
				startActivity(intent);
				showInterstitialAd();
			}
		}
	}

	@Override
	public void onConfirmResult(ConfirmDialog.Result result) {
		Context appContext = getContext();
		switch (result.requestCode) {
			case 2001:
				// 2001 is the verify dialog: on confirm, the list URL opens in WebContentActivity
				// with the verify flag.
				if (result.positive) {
					Intent intent = new Intent(appContext, WebContentActivity.class);
					intent.putExtra("tw.mivetra.easyreader.SITE", site);
					intent.putExtra("tw.mivetra.easyreader.NAME", novelName);
					intent.putExtra("tw.mivetra.easyreader.URL", listUrl);
					intent.putExtra("tw.mivetra.easyreader.EXTRA_VERIFY", true);
					startActivity(intent);
				}
				break;
			case 2002:
				// 2002 is logout: the plugin logs out, and the cookie for the site's mobile login
				// URL is set to null.
				if (result.positive) {
					PluginsHelper.getInstance(appContext).logout(site);

					UiUtils.showToast(appContext, R.string.msg_logout_done);

					String loginUrl = PluginsHelper.getInstance(appContext).getMobileLoginURL(site);
					CookieHelper.setCookie(getContext(), loginUrl, null);
				}
				break;
		}
		// Every result also goes to the parent class, including the two codes handled here.
		super.onConfirmResult(result);
	}

	private NovelListViewModel obtainViewModel() {
		// ViewModelProvider keeps one NovelListViewModel per fragment and asks the factory only
		// when none is stored, so the instance built here is used only the first time.
		NovelListViewModel viewModel = new NovelListViewModel(getContext(), getArguments());
		ViewModelProviderFactory factory = new ViewModelProviderFactory(viewModel);
		return new ViewModelProvider(this, factory).get(NovelListViewModel.class);
	}

	private void observeViewModel() {
		// Bound to the view lifecycle, so updates reach updateFavorites only while the view
		// exists.
		obtainViewModel().getFavorites().observe(getViewLifecycleOwner(), datas -> updateFavorites(datas));
	}

	@Override
	public void onItemPopup(PopupEvent event) {
		// The novel is looked up by event.menuId. The popup shows add or remove favorite by the
		// novel's current state, and shows intro and download only where the plugin supports them.
		Novel novel = adapter.getItem(event.menuId);
		if (novel == null) {
			return;
		}
		Context appContext = getContext();
		PopupMenu pm = new PopupMenu(new ContextThemeWrapper(getContext(), getPopupTheme()), event.anchor);
		pm.setOnMenuItemClickListener(item -> onNovelMenuItemClicked(novel, item));
		pm.inflate(R.menu.contextmenu_novel);
		Menu menu = pm.getMenu();
		if (novel.isFav()) {
			UiUtils.setMenuItemVisible(menu, R.id.menu_unfaved, true);
		} else {
			UiUtils.setMenuItemVisible(menu, R.id.menu_faved, true);
		}
		UiUtils.setMenuItemVisible(menu, R.id.menu_intro, PluginsHelper.getInstance(appContext).hasIntro(site));
		UiUtils.setMenuItemVisible(menu, R.id.menu_download, PluginsHelper.getInstance(appContext).canDownload(site, novel.url));
		pm.show();
	}

	private boolean onNovelMenuItemClicked(Novel novel, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_faved:
				obtainViewModel().addFavorite(site, novel.name, novel.url, novel.author,novel.cover);

				return true;
			case R.id.menu_unfaved:
				if (novel.isFav()) {
					confirmUnfavorite(new FavData(novel.getFavId(), site, novel.name, novel.url));
				}
				return true;
			case R.id.menu_intro:
				openNovelIntro(site, novel.name, novel.url);
				return true;
			case R.id.menu_download:
				openWebNovelForDownload(site, novel.name, novel.url, novel.getFavId());
				return true;
			// The more-options dialog carries the novel's name and URL under request code 1005;
			// its answer passes through onChoiceResult to the parent class.
			case R.id.menu_more:
				String[] items = getResources().getStringArray(R.array.novel_more_options);

				Bundle args = new Bundle();
				args.putString("_name", novel.name);
				args.putString("_url", novel.url);
				if (isAdded()) {
					new ChoiceDialog(1005, args).show(getParentFragmentManager(), items);
				}
				return true;
		}
		// Unhandled items return false so the popup treats them as not consumed.
		return false;
	}

	/**
	 * Fetches and parses one list page in the background, using the site, URL and sort index
	 * captured at creation.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {
		String site;
		String url;
		int sortIdx;
		
		DataLoader(Context context, String site, String url, int sortIdx) {
			super(context);
			this.site = site;
			this.url = url;
			this.sortIdx = sortIdx;
		}

		@Override
		public DataLoadResult loadInBackground() {
			Context context = i();
			// Starts from an empty, non-null list so every early return still hands onLoadFinished
			// a list it can add to.
			DataLoadResult data = new DataLoadResult();
			data.listResult = new LoadNovelListResult();
			data.listResult.novels = new ArrayList<>();
			// sanity check
			if (!ToolUtils.isNetworkAvailable(context)) {
				data.listResult.err = true;
				data.listResult.errmsg = context.getString(R.string.msg_no_avail_network);
				return data;
			}
			// A null reply from the plugin falls to the generic error below.
			String json = PluginsHelper.getInstance(context).getNovelList(site, url, sortIdx);
			if (json != null) {
				GsonBuilder builder = new GsonBuilder();
				// Parsed with the custom type adapter. A null parse is replaced by an error result
				// with an empty list, so listResult is never null afterwards.
				builder.registerTypeAdapter(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult());
				Gson gson = builder.create();
				data.listResult = gson.fromJson(json, LoadNovelListResult.class);
				if (data.listResult == null) {
					data.listResult = new LoadNovelListResult();
					data.listResult.novels = new ArrayList<>();
					data.listResult.err = true;
					data.listResult.errmsg = context.getString(R.string.msg_unexpected_error);
				}
				if (data.listResult != null && !data.listResult.novels.isEmpty()) {
					MyDatabase db = MyDatabase.getInstance(context);
					// This site's favorites are indexed by the plugin's novel id for their host
					// and URL. Each novel gets the site as host and its matching favorite, or null
					// when none matches.
					List<Favorite> favorites = db.favoriteDao().getByHost(site);
					Map<String, Favorite> favMap = new HashMap<>();
					for (Favorite fav : favorites) {
						favMap.put(PluginsHelper.getInstance(context).getNovelId(fav.host, fav.url), fav);
					}
					Favorite fav;
					for (Novel novel : data.listResult.novels) {
						novel.host = site;
						fav = favMap.get(novel.getNovelId());
						novel.setFav(fav);
					}
				}
			} else {
				data.listResult.err = true;
				data.listResult.errmsg = context.getString(R.string.msg_unexpected_error);
			}
			return data;
		}
	}

	/**
	 * One load's result, also the object kept in the RetainFragment.
	 */
	static class DataLoadResult {
		LoadNovelListResult listResult;
	}
}
