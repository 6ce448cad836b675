/*
 * Shows one site's novel list with paging, favorites, notes and site-specific menu options. Every
 * load runs through DataLoader on loader id 1. DataLoader asks the plugin layer for JSON of the
 * page at mUsedURL with mSortIdx, parses it, and marks each novel with its favorite and note state
 * from the database. onLoadFinished appends the result to the adapter and stores nextpageurl in
 * mNextURL for loadNextPage. It also saves the merged list in a RetainFragment, which
 * onViewCreated uses to rebuild the list after recreation. Dialog answers, login checks and
 * adapter changes come back as bus events to BusEventListener, which is tied to the view lifecycle
 * through BusEventObserver.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.LoadNovelListResult;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.TypeAdapterLoadNovelListResult;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.databinding.FragmentNovellistBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.tasks.CheckLoginTaskFragment;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.novel.web.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.sites.NovelSiteSearchActivity;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.CookieHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class NovelListFragment extends BaseNovelListFrag<NovelListFragment.DataLoadResult, NovelRecyclerAdapter>
{
	private static final String TAG = NovelListFragment.class.getSimpleName();
	/**
	 * Each dialog is built with one of these keys, and BusEventListener compares event.getEvent()
	 * against them to tell which dialog answered; the class-name prefix keeps them distinct from
	 * other screens' keys.
	 */
	static final String LOGOUT_EVENT = TAG + "EV_LOGOUT";
	static final String VERIFY_EVENT = TAG + "EV_VERIFY";
	static final String FORUM_SORT_EVENT = TAG + "EV_FORUM_SORT";

	/**
	 * These fields are filled from the fragment arguments in onCreate; url is the list's first
	 * page and does not change, while mUsedURL moves forward as pages load.
	 */
	private String site;
	private String name;
	private String url;
	private String categoryName;
	private String categoryId;
	private boolean authorOnly;

	/**
	 * Set in onCreateView and cleared in onDestroyView, so it is only usable while the view
	 * exists.
	 */
	private FragmentNovellistBinding binding;

	// url for next page
	String mNextURL = null;
	// url currently using
	String mUsedURL = null;
	/**
	 * Index into forum_sort_options, picked in the sort dialog; it is passed to DataLoader and
	 * getNovelListUrl, and saved with the two URLs by the Icepick helper.
	 */
	int mSortIdx = 0;

	/**
	 * Message 0 shows the verify dialog; callers post it rather than showing the dialog inline, so
	 * it appears on a later pass of the looper of the thread that built the fragment.
	 */
	private final Handler handler = new Handler(msg -> { showVerifyDialog(msg); return true; });

	/**
	 * Travels from the loader to onLoadFinished to RetainFragment; after a successful load its
	 * novels list is swapped for the adapter's full list, so a retained result holds every page
	 * shown so far.
	 */
	static class DataLoadResult
	{
		LoadNovelListResult data;
	}

	/**
	 * Site, url and sort index are captured at construction, and createLoader builds a new loader
	 * on each restartLoader call, so a change to mUsedURL or mSortIdx only takes effect on the
	 * next restart.
	 */
	private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult>
	{
		String site;
		String url;
		int sortIdx;

		DataLoader(Context context, String site, String url, int sortIdx)
		{
			super(context);
			this.site = site;
			this.url = url;
			this.sortIdx = sortIdx;
		}

		@Override
		public DataLoadResult loadInBackground()
		{
			final Context context = getContext();

			// Starting with an empty, non-null novels list lets onLoadFinished call addAll on it
			// even on the error paths below.
			final DataLoadResult rs = new DataLoadResult();
			rs.data = new LoadNovelListResult();
			rs.data.novels = new ArrayList<>();

			// Without a network the plugin is never called, and the result carries an error flag
			// and the no-network message.
			if (!ToolUtils.isNetworkAvailable(context))
			{
				rs.data.err = true;
				rs.data.errmsg = context.getString(R.string.msg_no_avail_network);
				return rs;
			}

			// A null reply from the plugin goes to the else branch below and becomes an error
			// result with the generic message.
			final String json = PluginsHelper.getInstance(context).getNovelList(site, url, sortIdx);

			if (json != null)
			{
				// The custom type adapter handles LoadNovelListResult; Gson returns null for empty
				// input, and that case is replaced below by an error result.
				final GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult());
				final Gson gson = builder.create();
				rs.data = gson.fromJson(json, LoadNovelListResult.class);
				if (rs.data == null)
				{
					rs.data = new LoadNovelListResult();
					rs.data.novels = new ArrayList<>();
					rs.data.err = true;
					rs.data.errmsg = context.getString(R.string.msg_unexpected_error_report_to_us);
				}
				if (rs.data != null && !rs.data.novels.isEmpty())
				{
					// Favorites are indexed by a novel id derived from each favorite's own host
					// and url, so list items match them by id rather than by raw URL; if two
					// favorites map to the same id, the later one overwrites the earlier in the
					// map.
					final List<Favorite> favs = MyDatabase.getInstance(context).favoriteDao().getFavorites(site);
					final Map<String, Favorite> favmap = new HashMap<>();
					for (final Favorite fav : favs) {
						final String novelId = PluginsHelper.getInstance(context).getNovelId(fav.host, fav.url);
						favmap.put(novelId, fav);
					}

					// Notes are stored only as URLs, so each one is turned into a novel id using
					// this site as host, and presence in the map means the novel has a note.
					final List<String> list = MyDatabase.getInstance(context).noteDao().getNoteUrls(site);
					final Map<String, Boolean> notes = new HashMap<>(list.size());
					for (final String noteUrl : list)
					{
						final String novelId = PluginsHelper.getInstance(context).getNovelId(site, noteUrl);
						notes.put(novelId, true);
					}

					// Each novel gets this site as host and its matching Favorite, or null when
					// none matches; hasNote is false when the id has no entry.
					for (final Novel novel : rs.data.novels)
					{
						final String novelId = novel.getNovelId();
						novel.host = site;
						final Favorite fav = favmap.get(novelId);
						novel.setFav(fav);
						final Boolean hasNote = notes.get(novelId);
						novel.hasNote = hasNote != null && hasNote;
					}
				}
			} else
			{
				rs.data.err = true;
				rs.data.errmsg = context.getString(R.string.msg_unexpected_error_report_to_us);
			}

			return rs;
		}
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args)
	{
		// Reads mUsedURL and mSortIdx at restart time, which is why reload and loadNextPage set
		// mUsedURL before calling restartLoader.
		return new DataLoader(getContext(), site, mUsedURL, mSortIdx);
	}

	@Override
	protected void reload(boolean useCache)
	{
		super.reload(useCache);

		// Goes back to the first page: mUsedURL returns to url and mNextURL is cleared, so
		// hasNextPage reports false until the new result arrives; restartLoader then replaces any
		// load still running on id 1.
		mUsedURL = url;
		mNextURL = null;
		resetPaging();

		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	protected void onLoadFinished(int loaderId, DataLoadResult data)
	{
		setRefreshing(false);
		// The RetainFragment is looked up only while the fragment is added, because
		// getParentFragmentManager throws when the fragment has no manager.
		RetainFragment retain = null;

		if (isAdded())
		{
			final FragmentManager fm = getParentFragmentManager();
			retain = RetainFragment.find(fm, getRetainKey());
		}

		LoadNovelListResult src = data.data;

		// On error the message is shown and the current adapter items are put in front of the
		// failed result before it is retained; for example, with 40 items on screen and a failed
		// page 3, the retained list still holds those 40.
		if (src.err)
		{
			if (TextUtils.isEmpty(src.errmsg))
			{
				showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
			} else
			{
				showMessage(src.errmsg, false);
			}

			// append old list to the fail result so that so matter what result comes,
			// the list won't lose
			data.data.novels.addAll(0, adapter.getItems());

			if (retain != null)
			{
				retain.save(data);
			}

			return;
		}

		// A verify result keeps the old items the same way and posts message 0, which opens the
		// dialog offering the site's web page for verification.
		if (src.verify)
		{
			showMessage(getString(R.string.msg_no_novels), false);
			handler.sendEmptyMessage(0);

			data.data.novels.addAll(0, adapter.getItems());
			if (retain != null)
			{
				retain.save(data);
			}

			return;
		}

		hideProgress();

		// nextpageurl is null when the site reports no further page, and then hasNextPage ends
		// paging.
		this.mNextURL = src.nextpageurl;
		adapter.addItems(src.novels);

		// record data for recreating right after rotation, etc
		data.data.novels = adapter.getItems();
		if (retain != null)
		{
			retain.save(data);
		}

		// This checks the adapter, not the new page, so an empty later page after non-empty ones
		// shows no message.
		if (adapter.isEmpty())
		{
			// it could be really no novels at all
			showMessage(getString(R.string.msg_no_novels), false);
		}
	}

	@Override
	protected boolean hasNextPage()
	{
		return mNextURL != null;
	}

	@Override
	protected void createAdapter()
	{
		adapter = new NovelRecyclerAdapter();
		adapter.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemClick(ClickEvent event)
	{
		// Positions outside the adapter return null and are ignored; nothing happens when site or
		// the novel's url is null.
		Novel novel = adapter.getItem(event.position);
		if (novel == null) return;

		if (this.site != null && novel.url != null)
		{
			final Context ctx = getContext();
			if (novel.authoronly)
			{
				// Copies this fragment's arguments so site and category carry over, then overrides
				// url and name and sets AUTHOR, which onCreate of the new NovelListFragment reads.
				Bundle args = new Bundle(getArguments());
				args.putString("tw.mivetra.easyreader.extras.EXTRA_URL", novel.url);
				args.putString("tw.mivetra.easyreader.extras.EXTRA_NAME", novel.name);
				args.putBoolean("tw.mivetra.easyreader.extras.AUTHOR", true);
				Fragment frag = new NovelListFragment();
				frag.setArguments(args);
				getParentFragmentManager().m()
						.o(R.id.fragment_container, frag).g(null).h();
				return;
			}

			// The host is set on the novel before the intent is built, so the opened screen
			// receives this site with it.
			novel.host = this.site;
			final Intent intent = WebNovelActivity.Y2(ctx, novel);
			startActivity(intent);
			onNovelOpened();
		}
	}

	@Override
	protected boolean createActionModeMenu(ActionMode menu, Menu inflater)
	{
		menu.getMenuInflater().inflate(R.menu.actionbar_novellist, inflater);
		return true;
	}

	@Override
	public void onItemPopup(PopupEvent event)
	{
		final Novel novel = adapter.getItem(event.position);

		if (novel == null) return;

		final Context ctx = getContext();
		
		// Wraps the context in getPopupTheme so the popup is styled independently of the activity
		// theme.
		final Context wrapper = new ContextThemeWrapper(getContext(), getPopupTheme());
		final PopupMenu menu = new PopupMenu(wrapper, event.anchor);
		
		menu.setOnMenuItemClickListener(item -> onNovelMenuItemClicked(novel, item));

		menu.inflate(R.menu.item_novel_context);

		final Menu vmenu = menu.getMenu();

		// Only one of the favorite toggles is made visible here, chosen by the novel's current
		// favorite state.
		if (novel.isFav()) {
			UiUtils.setItemVisible(vmenu, R.id.menu_unfaved, true);
		} else {
			UiUtils.setItemVisible(vmenu, R.id.menu_faved, true);
		}

		// Intro and download entries depend on what the site's plugin supports; download is
		// checked per novel url.
		UiUtils.setItemVisible(vmenu, R.id.menu_intro, PluginsHelper.getInstance(ctx).hasIntro(site));
		UiUtils.setItemVisible(vmenu, R.id.menu_download, PluginsHelper.getInstance(ctx).canDownload(site, novel.url));

		menu.show();
	}

	@Override
	protected boolean loadNextPage()
	{
		// Moves mNextURL into mUsedURL and clears it, so hasNextPage reports false while the page
		// loads; for example, a next URL of page 2 becomes the URL in use, and onLoadFinished sets
		// page 3's URL when it arrives.
		if (mNextURL == null) return false;

		mUsedURL = mNextURL;
		mNextURL = null;

		getLoaderManager().restartLoader(1, null, this);

		return true;
	}

	@Override
	protected void markFavoritesDeleted(List<FavData> list)
	{
		// Builds a placeholder Favorite with only deleted = 1 for each novel id and passes the map
		// to the adapter, so those rows can show as no longer favorited.
		if (list == null || list.isEmpty()) return;

		final Map<String, Favorite> map = new HashMap<>();
		for (final FavData fav : list) {
			final Favorite dummy = new Favorite();
			dummy.deleted = 1;
			map.put(fav.novelId, dummy);
		}
		if (adapter != null)
		{
			adapter.setFavorites(map);
		}
	}

	private boolean onNovelMenuItemClicked(Novel novel, MenuItem menuItem)
	{
		// Returns true for every handled item id, and false for any other id so the click is
		// reported unhandled.
		final int itemId = menuItem.getItemId();

		if (itemId == R.id.menu_intro)
		{
			openIntro(site, novel.name, novel.url);
			return true;
		}

		if (itemId == R.id.menu_faved)
		{
			getViewModel().addFavorites(site, novel.name, novel.url, novel.author, novel.cover);
			return true;
		}

		if (itemId == R.id.menu_unfaved)
		{
			// The unfavorite choice is consumed even when the novel is no longer a favorite;
			// removal only runs while isFav() is still true.
			if (novel.isFav())
			{
				removeFavorites(new FavData(novel.getFavId(), site, novel.name, novel.url));
			}
			return true;
		}

		if (itemId == R.id.menu_download)
		{
			startDownload(site, novel.name, novel.url, novel.getFavId());
			return true;
		}

		if (itemId == R.id.menu_edit)
		{
			editNovel(site, novel.name, novel.url);
			return true;
		}

		if (itemId == R.id.menu_more)
		{
			final String[] options = getResources().getStringArray(R.array.novel_more_options);

			// The novel's name and url travel with the options under the keys "_name" and "_url".
			final Bundle args = new Bundle();
			args.putString("_name", novel.name);
			args.putString("_url", novel.url);

			showMoreOptions(options, args);
			return true;
		}

		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if (item.getItemId() == R.id.menu_faved)
		{
			// Selected positions whose item is gone are skipped; the action mode ends once the
			// rest are passed to the view model.
			final ArrayList<Integer> positions = adapter.getSelectedPositions();
			final List<Novel> novels = new ArrayList<>();
			for (final Integer p : positions)
			{
				final Novel novel = adapter.getItem(p);
				if (novel == null) continue;
				novels.add(novel);
			}
			getViewModel().addFavorites(novels);
			finishActionMode();
			return true;
		}

		if (item.getItemId() == R.id.menu_unfaved)
		{
			// Only selected items that have a url and are still favorites qualify;
			// finishActionMode is called here only when none of them qualifies.
			final ArrayList<Integer> positions = adapter.getSelectedPositions();
			final List<FavData> favData = new ArrayList<>();
			for (final Integer p : positions)
			{
				final Novel novel = adapter.getItem(p);
				if (novel == null) continue;
				if (novel.url == null || !novel.isFav()) continue;
				favData.add(new FavData(novel.getFavId(), site, novel.name, novel.url));
			}
			if (favData.isEmpty())
			{
				finishActionMode();
				return true;
			}

			final FavData[] arr = favData.toArray(new FavData[0]);
			removeFavorites(arr);

			return true;
		}
		return super.onActionItemClicked(mode, item);
	}

	private boolean showVerifyDialog(Message msg)
	{
		// The answer returns as a ConfirmDialog.Result keyed VERIFY_EVENT; the message content is
		// not used, and returning true marks the message as handled.
		final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(VERIFY_EVENT);
		builder.setMessage(getString(R.string.msg_need_verify));
		final ConfirmDialog dialog = ConfirmDialog.create(builder.build());
		dialog.show(getParentFragmentManager());

		return true;
	}

	/**
	 * Registered in a field initializer, so registration happens at construction, before the
	 * fragment is created, which registerForActivityResult requires.
	 */
	private final ActivityResultLauncher<Intent> loginLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoginResult);
	
	private void onLoginResult(final ActivityResult result) {
		final Intent data;
		final String site;

		// Only RESULT_OK starts the search, and the site comes from the returned intent rather
		// than this fragment's field.
		if(result.getResultCode() == Activity.RESULT_OK) {
			data = result.getData();
			site = data.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE");
			startNovelSiteSearch(site);
		}
	}

	private void startNovelSiteSearch(final String site)
	{
		// Passes the category along with the site so the search screen opens in the same category.
		final Intent intent = new Intent(getContext(), NovelSiteSearchActivity.class);
		intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
		intent.putExtra("tw.mivetra.easyreader.extras.CAT_ID", categoryId);
		intent.putExtra("tw.mivetra.easyreader.extras.CAT_NAME", categoryName);
		startActivity(intent);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Added in onAttach and removed in onDetach, so each attach registers the observer exactly
		// once.
		getLifecycle().addObserver(lifecycleObserver);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		getLifecycle().removeObserver(lifecycleObserver);
	}

	private void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event)
	{
		// On resume the title is the site's display name; an author-only list appends the author,
		// so category "A" and name "B" give the subtitle "A/B".
		if (event.getTargetState() == Lifecycle.State.RESUMED)
		{
			final String sitename = PluginsHelper.getInstance(getContext()).getNovelSiteName(site);

			String str = categoryName;
			if (authorOnly)
			{
				str += "/" + name;
			}

			setSubtitle(str);
			setTitle(sitename);
		}
	}

	/**
	 * Kept as one instance so removeObserver in onDetach receives the same object that addObserver
	 * received.
	 */
	private final LifecycleEventObserver lifecycleObserver = this::onLifecycleEvent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requireArguments throws when the fragment was created without arguments.
		final Bundle args = requireArguments();
		this.site = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
		this.name = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
		this.url = args.getString("tw.mivetra.easyreader.extras.EXTRA_URL");
		this.authorOnly = args.getBoolean("tw.mivetra.easyreader.extras.AUTHOR");
		this.categoryName = args.getString("tw.mivetra.easyreader.extras.CAT_NAME");
		this.categoryId = args.getString("tw.mivetra.easyreader.extras.CAT_ID");

		// forum sites carry the category id in the "fid" query parameter
		final PluginsHelper plugins = PluginsHelper.getInstance(getContext());
		if (plugins.isForumSite(site))
		{
			final Uri uri = Uri.parse(this.url);
			// An explicit CAT_ID argument wins; the fid query parameter is only a fallback.
			if (this.categoryId == null)
			{
				this.categoryId = uri.getQueryParameter("fid");
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		binding = FragmentNovellistBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		final PluginsHelper plugins = PluginsHelper.getInstance(getContext());
		// Sorting is offered only for forum sites, matching the sort index passed to the plugin.
		UiUtils.setItemVisible(menu, R.id.menu_sort, plugins.isForumSite(this.site));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// BusEventListener is registered through the view lifecycle, so bus events are tied to the
		// view rather than the fragment.
		getViewLifecycleOwner().getLifecycle()
				.addObserver(new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new NovelListFragment.BusEventListener()));
		observeViewModel();

		// When no RetainFragment exists yet, one is created and the list loads fresh from url; an
		// existing one holding data rebuilds the screen without a load.
		RetainFragment retain = null;
		boolean isNew = false;

		if (isAdded())
		{
			final FragmentManager fm = getParentFragmentManager();
			retain = RetainFragment.find(fm, getRetainKey());
			if (retain == null)
			{
				RetainFragment.create(fm, getRetainKey());
				isNew = true;
			}
		}

		if (!isNew && retain != null)
		{
			final DataLoadResult data = (DataLoadResult) retain.load();

			if (data != null)
			{
				LoadNovelListResult src = data.data;

				// check dups and replace the old
				if (!src.novels.isEmpty())
				{
					// The retained list already includes every page shown before recreation.
					adapter.replaceItems(data.data.novels, true);
				}

				// The same messages are repeated that onLoadFinished showed before recreation, and
				// the stored error or verify state stops a new load.
				if (src.err)
				{
					if (TextUtils.isEmpty(src.errmsg))
					{
						showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
					} else
					{
						showMessage(src.errmsg, false);
					}

					return;
				}

				// A verify result posts the dialog again, with the message chosen by whether any
				// old items survived.
				if (src.verify)
				{
					if (adapter.isEmpty())
					{
						// it could be really no novels at all
						showMessage(getString(R.string.msg_no_novels), false);
					} else
					{
						showMessage(getString(R.string.msg_fail_to_load_novel_list), false);
					}

					handler.sendEmptyMessage(0);

					return;
				}

				// A retained empty list only shows the message; a non-empty one reloads only when
				// shouldRetryLoad says so.
				if (adapter.isEmpty())
				{
					showMessage(getString(R.string.msg_no_novels), false);
				} else if (shouldRetryLoad())
				{
					resetState();
					getLoaderManager().restartLoader(1, null, this);
				}

				return;
			}
		} else
		{
			// A fresh start always loads from the first page.
			this.mUsedURL = this.url;
		}

		// Also reached when a RetainFragment exists but holds no data; the load then uses the
		// current mUsedURL.
		resetPaging();
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	protected boolean isListLoader(int id)
	{
		// Only loader id 1 feeds the list, and all restartLoader calls here use it.
		return id == 1;
	}

	@Override
	protected boolean isPullToRefreshEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		final Context ctx = getContext();
		final int id = menuItem.getItemId();

		// LoginActivity is started directly here, not through loginLauncher, so no search follows
		// this login.
		if (id == R.id.menu_login)
		{
			final Intent intent = new Intent(ctx, LoginActivity.class);
			intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
			startActivity(intent);

			return true;
		}

		if (id == R.id.menu_sort)
		{
			// The dialog preselects the current sort index; the choice returns as a
			// ChoiceDialog.Result keyed FORUM_SORT_EVENT.
			final ChoiceDialog.Builder builder 
				= new ChoiceDialog.Builder(FORUM_SORT_EVENT, getResources().getStringArray(R.array.forum_sort_options));
			builder.setSelectedIndex(this.mSortIdx);
			final ChoiceDialog dialog = ChoiceDialog.create(builder.build());
			dialog.show(getParentFragmentManager());

			return true;
		}

		if (id == R.id.menu_using_extract_method)
		{
			// Checkable options-menu items do not toggle themselves, so the new state is set on
			// the item and stored for the site.
			final boolean using = !menuItem.isChecked();
			menuItem.setChecked(using);
			PrefsUtils.setUsingHtmlExtract(ctx, site, using);
			return true;
		}

		if (id == R.id.menu_using_fakepages)
		{
			final boolean using = !menuItem.isChecked();
			menuItem.setChecked(using);
			final PluginsHelper plugins = PluginsHelper.getInstance(ctx);
			plugins.contentHasFakePages(site, using);
			return true;
		}

		if (id == R.id.menu_search)
		{
			final PluginsHelper plugins = PluginsHelper.getInstance(ctx);
			// Sites without search get a toast; otherwise search either starts at once or waits
			// for CheckLoginTaskFragment, whose Result reaches BusEventListener.
			if (!plugins.isSearchSupported(site))
			{
				UiUtils.showToast(ctx, R.string.msg_no_search_function);
				return true;
			}

			final boolean checkLoggedIn = plugins.checkLoggedInBeforeSearch(site);
			if (checkLoggedIn)
			{
				final Bundle args = new Bundle();
				args.putString("BUNDLE_HOST", site);
				CheckLoginTaskFragment.create(getParentFragmentManager(), args);
			} else
			{
				startNovelSiteSearch(site);
			}
			return true;
		}

		if (id == R.id.menu_web)
		{
			// The web page is built from the first-page url and the sort index, not from the page
			// currently loaded.
			String url = PluginsHelper.getInstance(getContext()).getNovelListUrl(site, this.url, mSortIdx);
			if (!ToolUtils.openUrl(getContext(), url))
			{
				UiUtils.showToast(getContext(), R.string.toast_msg_activity_not_found);
			}
			return true;
		}

		if (id == R.id.menu_logout)
		{
			final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(LOGOUT_EVENT);
			builder.setMessage(getString(R.string.msg_logout));
			final ConfirmDialog dialog = ConfirmDialog.create(builder.build());
			dialog.show(getParentFragmentManager());
			return true;
		}

		if (id == R.id.menu_use_backup_site)
		{
			// After switching to or from the backup site, refresh reloads the list from the chosen
			// host.
			final boolean using = !menuItem.isChecked();
			menuItem.setChecked(using);
			PluginsHelper.getInstance(getContext()).useBackupSite(site, using);
			refresh();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Releases the binding because the view no longer exists.
		binding = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		final Context ctx = getContext();
		final PluginsHelper plugins = PluginsHelper.getInstance(ctx);
		// Items are only made visible here when the plugin supports them; login and logout swap
		// according to the current login state.
		final boolean hasLogin = plugins.hasLogin(this.site);
		final boolean hasBackupSite = plugins.hasBackupSite(this.site);
		final boolean usingBackup = plugins.useBackupSite(this.site);
		final boolean hasExtractMethod = plugins.hasExtractHtmlMethod(this.site);
		final boolean contentNeedFakePages = plugins.contentSupportFakePages(site);

		if (hasLogin)
		{
			final boolean isLoggedIn = plugins.isLoggedIn(this.site);
			UiUtils.setItemVisible(menu, R.id.menu_login, !isLoggedIn);
			UiUtils.setItemVisible(menu, R.id.menu_logout, isLoggedIn);
		}

		if (hasBackupSite)
		{
			final MenuItem item = menu.findItem(R.id.menu_use_backup_site);
			item.setVisible(true);
			item.setChecked(usingBackup);
		}

		if (hasExtractMethod)
		{
			final MenuItem item = menu.findItem(R.id.menu_using_extract_method);
			item.setVisible(true);
			item.setChecked(plugins.usingHtmlExtract(this.site));
		}

		if (contentNeedFakePages)
		{
			final MenuItem item = menu.findItem(R.id.menu_using_fakepages);
			item.setVisible(true);
			item.setChecked(plugins.contentHasFakePages(this.site));
		}
	}

	private void applyFavorites(Map<String, Favorite> favs)
	{
		// The adapter null check guards against data arriving before createAdapter has run.
		if (adapter != null)
		{
			adapter.setFavorites(favs);
		}
	}

	private void applyNotes(final Map<String, Boolean> notes)
	{
		if (adapter != null)
		{
			adapter.setNotes(notes);
		}
	}

	private NovelListViewModel getViewModel()
	{
		// ViewModelProvider returns the NovelListViewModel already stored for this fragment when
		// there is one; the factory, and the instance built here, is only used when none is
		// stored.
		final NovelListViewModel vm = new NovelListViewModel(requireContext(), requireArguments());
		return new ViewModelProvider(this, new ViewModelProviderFactory(vm)).get(NovelListViewModel.class);
	}

	private void observeViewModel()
	{
		// observer the favorites data
		getViewModel().getFavoritesLiveData().observe(getViewLifecycleOwner(), favMap -> applyFavorites(favMap));
		
		// observe the notes data
		getViewModel().getNotesLiveData().observe(getViewLifecycleOwner(), notes -> applyNotes(notes));
	}

	private class BusEventListener
	{
		@Subscribe
		public void onEvent(CheckLoginTaskFragment.Result event)
		{
			final Context ctx = getContext();

			// Errors show the event's message, or a default when it has none; a logged-out site
			// launches login through loginLauncher, whose OK result then starts the search.
			if (event.isErr())
			{
				if (event.getErrmsg() == null)
				{
					UiUtils.showToast(ctx, getString(R.string.msg_fail_to_check_loggedIn));
				} else
				{
					UiUtils.showToast(ctx, event.getErrmsg());
				}
			} else
			{
				if (!event.isLoggedIn())
				{
					final Intent intent = new Intent(ctx, LoginActivity.class);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
					loginLauncher.launch(intent);
				} else
				{
					startNovelSiteSearch(site);
				}
			}

		}

		@Subscribe
		public void onEvent(MyRecyclerAdapterOld.Result event)
		{
			// The list restarts with the current mUsedURL after resetState, rather than returning
			// to the first page through reload.
			onDataChanged();
			resetState();
			getLoaderManager().restartLoader(1, null, NovelListFragment.this);
		}

		@Subscribe
		public void onEvent(ConfirmDialog.Result event)
		{
			if (LOGOUT_EVENT.equals(event.getEvent()))
			{
				if (event.isPositive())
				{
					// Logout clears the plugin's login state and the cookies for the site's mobile
					// login URL; declining does nothing.
					PluginsHelper.getInstance(getContext()).logout(site);
					UiUtils.showToast(getContext(), R.string.msg_logout_done);
					final String url = PluginsHelper.getInstance(getContext()).getMobileLoginURL(site);
					CookieHelper.clearCookies(url, null);
				}
			} else if (VERIFY_EVENT.equals(event.getEvent()))
			{
				if (event.isPositive())
				{
					// Verification opens the first-page list URL in WebContentActivity with
					// EXTRA_VERIFY set, so the user can complete the site's check there.
					final Intent intent = new Intent(getContext(), WebContentActivity.class);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", name);
					final String url = PluginsHelper.getInstance(getContext()).getNovelListUrl(site, NovelListFragment.this.url, mSortIdx);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", url);
					intent.putExtra("tw.mivetra.easyreader.extras.EXTRA_VERIFY", true);
					startActivity(intent);
				}
			}
		}

		@Subscribe
		public void onEvent(ChoiceDialog.Result event)
		{
			if (FORUM_SORT_EVENT.equals(event.getEvent()))
			{
				// Choosing the index already in use does nothing; a new index is stored before
				// refresh so the next load uses it.
				if (mSortIdx != event.getSelectedIndex())
				{
					mSortIdx = event.getSelectedIndex();
					refresh();
				}
			}
		}
	}


}
