/*
 * Searches novels by keyword across many sites and lists the results as collapsible groups, one
 * group per host. Submitting a query saves it as a recent suggestion and clears old results. In
 * other-sites mode it may first load the list of sites to search (loader 1001). It then stamps a
 * new search id and has a SearchAllTaskFragment run the search. Results come back one host at a
 * time as bus events, and only those carrying the current id are added. The adapter items are
 * copied into a RetainFragment so onViewCreated can rebuild the list after the fragment is
 * recreated. Favorite marks come from loader 1002, which runs again while the fragment is resumed
 * whenever the favorites content changes.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.loader.content.Loader;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import icepick.State;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Favorite;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.PopupEvent;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.tasks.SearchAllTaskFragment;
import tw.mivetra.easyreader.ui.dialog.ChoiceDialog;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter;
import tw.mivetra.easyreader.util.AbstractAsyncTaskLoader;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.net.MyRequest;
import tw.mivetra.easyreader.util.net.NetResponse;

/**
 * Each adapter row is a Novel; rows with isGroup set are host headers whose children live in their
 * own novels list and sit in the adapter only while the group is expanded.
 */
public class SearchAllFragNew extends BaseNovelListFragNew<SearchAllFragNew.DataLoadResult, NovelRecyclerAdapter>
			implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * Read only in other-sites mode; passed to DataLoader as remote, which picks the network site
	 * list over the local Sites provider.
	 */
	private boolean searchAll = false;
	private boolean searchOtherSites = false;
	/**
	 * Host left out of the site list loaded for an other-sites search.
	 */
	private String site = null;

	/**
	 * hosts and files are parallel lists (entry i of each describes the same site) handed to the
	 * search task; hosts left null in other-sites mode makes searchFor load them first.
	 */
	private ArrayList<String> hosts = null;
	private ArrayList<String> files = null;

	@Bind(R.id.search_panel)
	View mSearchPanel;
	@Bind(R.id.search_field)
	SearchView mSearchView;

	@State
	long mSearchID;
	@State
	String mQueryStr;

	/* starts the search task */
	@SuppressLint("HandlerLeak")
	private final Handler searchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A message may arrive after the view is gone or before the adapter exists; doing
			// nothing then avoids touching a dead fragment.
			if (isGone() || adapter == null) {
				return;
			}

			/*
			 * try to search novels of all sites for the keyword in background
			 * asynchronously, the results will be handled through otto's event
			 */
			SearchAllTaskFragment f = SearchAllTaskFragment.find(getFragmentManager());
			if (f == null) {

				Bundle args = new Bundle();
				args.putLong("_searchID", mSearchID);
				args.putString("_searchKey", mQueryStr);
				args.putStringArrayList("_hosts", hosts);
				args.putStringArrayList("_files", files);
				SearchAllTaskFragment.create(getFragmentManager(), args);
			} else {
				f.goSearch(mQueryStr, mSearchID);
			}
		}
	};

	/**
	 * Runs on the main looper; any change to favorites passes the favorites loader id 1002 (see
	 * createLoader) to the loader manager, so the favorite marks follow the database.
	 */
	final ContentObserver favsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			getLoaderManager().b(1002, null, SearchAllFragNew.this);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Sends the Uri variant to the same reload, so both callback forms behave the same.
			this.onChange(selfChange);
		}
	};

	@Override
	protected void createAdapter() {
		adapter = new NovelRecyclerAdapter();
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_searchall_recyclerview;
    }

	@Subscribe
	public void onBusEvent(SearchAllTaskFragment.Result result) {

		if (isGone() || adapter == null) {
			return;
		}

		if (result.searchID != mSearchID) {
			return;
		}

		// The end marker only tidies up; the no-results message appears only when no host added a
		// row.
		if (result.finished) {
			hideProgress();
			hideEmptyView();

			if (adapter.isEmpty()) {
				showMessage(getString(R.string.msg_no_search_result_all), false);
			}

			return;
		}

        // With pluginsTest on, every host gets a group row right away, even an empty or failed
        // one; otherwise a group is added only when it has novels or its result is flagged verify,
        // err or unexpected.
        boolean pluginsTest = PrefsHelper.getInstance(getContext()).pluginsTest();
        /* the host group */
        Novel site = new Novel();
        site.name = PluginsHelper.getInstance(getContext()).getNovelSiteName(result.host);
        site.isGroup = true;
        site.expanded = false;
        // Groups start collapsed, so the children stored here show only after the user expands the
        // group.
        site.novels = new ArrayList<>();
        if (pluginsTest) {
            hideProgress();
            adapter.add(site);
            notifyDataChanged();

            // The retained copy is refreshed after every change so that a recreated view can show
            // what was found so far.
            RetainFragment r = RetainFragment.find(getFragmentManager(), getRetainKey());
            r.setData(adapter.getItems());
        }

        SearchNovelsResult res = result.res;
		if (res != null) {
			site.verify = res.verify;
			site.unexpected = res.unexpected;
			site.err = res.err;
			site.errMsg = res.errmsg;

            // A host with no novels and no flag adds nothing in normal mode, so quiet failures and
            // empty sites stay out of the list.
            if (site.verify || site.err || site.unexpected || res.novels.size() > 0) {
                if (!pluginsTest) {
                    hideProgress();
                    adapter.add(site);
                }

				/* with novels */
                if (result.res.novels != null) {
                    site.novels.addAll(result.res.novels);
                }

                /* check in favorites */
                if (result.favs != null && !result.favs.isEmpty()) {
                    adapter.addFavorites(result.favs);
                }

                notifyDataChanged();

                RetainFragment r = RetainFragment.find(getFragmentManager(), getRetainKey());
                r.setData(adapter.getItems());
            }
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole life, not only while its view exists; this is why
		// onBusEvent checks isGone first.
		BusHelper.getInstance().register(this);

		Bundle args = getArguments();
		// Other-sites mode takes the keyword, the site to exclude and the remote flag from the
		// arguments and loads the sites later; the other mode receives hosts and files ready-made.
		searchOtherSites = args.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", false);

		if (searchOtherSites) {
			searchAll = args.getBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", false);
			site = args.getString("tw.mivetra.easyreader.SITE");
			mQueryStr = args.getString("tw.mivetra.easyreader.EXTRA_KEYWORD");
		} else {

			hosts = args.getStringArrayList("tw.mivetra.easyreader.EXTRA_SITES");
			files = args.getStringArrayList("tw.mivetra.easyreader.EXTRA_FILES");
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
		BusHelper.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {

		// The loop walks from the last row to the first, so removing a group's children, which sit
		// after it, never shifts rows not yet visited.
		case R.id.menu_collapse_all:
			if (!adapter.isEmpty()) {
				// Expanding or collapsing is refused with a toast while a search is running; the
				// item then falls through to super instead of being consumed.
				if (!SearchAllTaskFragment.find(getFragmentManager()).isSearching()) {
					for (int i = adapter.size() - 1; i >= 0; i--) {
						Novel r = adapter.getItem(i);
						if (r.isGroup && r.expanded) {
							r.expanded = false;
							adapter.removeItems(r.novels);
						}
					}
					return true;
				} else {
					UiUtils.showToast(getContext(), R.string.msg_searching);
				}
			}
			break;
		// Inserting children at i + 1 only shifts rows already visited. Example: groups at 0 and 1
		// with two children each; i = 1 inserts at 2, i = 0 inserts at 1, and the groups end up at
		// 0 and 3.
		case R.id.menu_expand_all:
			if (!adapter.isEmpty()) {
				if (!SearchAllTaskFragment.find(getFragmentManager()).isSearching()) {
					for (int i = adapter.size() - 1; i >= 0; i--) {
						Novel r = adapter.getItem(i);
						if (r.isGroup && !r.expanded) {
							r.expanded = true;
							adapter.insertItems(i + 1, r.novels);
						}
					}
					return true;
				} else {
					UiUtils.showToast(getContext(), R.string.msg_searching);
				}
			}
			break;
		case R.id.menu_clear_search_history:
			// Clears the recent queries that onQueryTextSubmit saved to the same suggestion
			// provider authority.
			SearchRecentSuggestions sugg = new SearchRecentSuggestions(getActivity(),
					"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
			sugg.clearHistory();
			UiUtils.showSnackbar(getView(), getString(R.string.msg_clear_search_history_done));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();
		ContentResolver resolver = getContext().getContentResolver();
		// Paired with the registration in onResume, so favorite changes reload the marks only
		// while the fragment is resumed.
		resolver.unregisterContentObserver(favsObserver);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone never searches; only a submit does.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true tells SearchView the query was handled, so it skips its default action
		// even when the fragment is already gone.
		if (isGone()) {
			return true;
		}

		SearchRecentSuggestions sugg = new SearchRecentSuggestions(getContext(),
				"tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider", 1);
		sugg.saveRecentQuery(query, null);

		searchFor(query);

		// Focus leaves the search field and moves to the panel on the next loop pass; the null
		// check covers a view that was unbound by then.
		mSearchView.clearFocus();
		mSearchPanel.post(new Runnable() {

			@Override
			public void run() {
				View view = mSearchPanel;
				if (view == null) {
					return;
				}

				view.requestFocus();
			}
		});

		return true;
	}

	@Override
	public void onResume() {
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MyContract.Favorites.getContentUri();
		// notifyForDescendants is true, so changes to child URIs under the favorites URI also
		// reload the marks.
		resolver.registerContentObserver(uri, true, favsObserver);
		super.onResume();
	}

	@Override
	public boolean onSuggestionClick(int position) {
		if (position < 0) {
			return true;
		}

		/* when a search suggestion is clicked, try to search directly */
		final CursorAdapter sa = mSearchView.getSuggestionsAdapter();

		Cursor cur = (Cursor) sa.getItem(position);
		// setQuery with submit true fires onQueryTextSubmit, so tapping a suggestion follows the
		// same path as typing and submitting.
		String query = cur.getString(cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		mSearchView.setQuery(query, true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		// Returning false leaves selection to SearchView's default handling.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		/* hide the progress at first */
		showLoading(false);

		EditText et = UiUtils.getSearchEditText(mSearchView);
		if (et != null) {
			et.setTextColor(UiUtils.getThemeColor(getContext(), R.attr.searchview_text));
		}
		
		// Keeps the SearchView expanded as a plain field instead of a collapsed icon.
		mSearchView.onActionViewExpanded();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSuggestionListener(this);

		SearchManager manager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
		// The suggestions and search settings come from the host activity's searchable
		// configuration.
		SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
		mSearchView.setSearchableInfo(info);
		mSearchView.setQueryHint(getString(R.string.label_search_hint_book_name));

		if (searchOtherSites) {
			// Prefills the keyword without submitting it; the user still has to submit to search.
			mSearchView.setQuery(mQueryStr, false);
		}

		/* make sure the retained data holder exists */
		RetainFragment r = RetainFragment.find(getFragmentManager(), getRetainKey());
		if (r == null) {
			RetainFragment.create(getFragmentManager(), getRetainKey());
		}

		// Rows saved before recreation are put back first. If the task is still running, later
		// events add the rest and no message is shown yet.
		if (isSearchMode()) {
			r = RetainFragment.find(getFragmentManager(), getRetainKey());
			if (r != null && r.hasData()) {
				ArrayList<Novel> novels = (ArrayList<Novel>) r.getData();
				if (!novels.isEmpty()) {
					adapter.addAll(novels);
				}
			}

			SearchAllTaskFragment f = SearchAllTaskFragment.find(getFragmentManager());
			// still searching?
			if (f != null && f.isSearching()) {
				notifyDataChanged();
				return;
			}

			// nothing found? show the message, otherwise refresh the favorites
			if (adapter.isEmpty()) {
				hideEmptyView();
				showMessage(getString(R.string.msg_no_search_result_all), false);
			} else {
				getLoaderManager().b(1002, null, this);
			}
		} else {

			// With no search underway, the search field takes focus after layout so the user can
			// type at once.
			mSearchView.post(new Runnable() {

				@Override
				public void run() {
					if (mSearchView == null) {
						return;
					}

					mSearchView.requestFocus();
				}
			});
		}

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// After a state restore, focus is cleared on the next frame so the restored screen does
		// not leave the search field focused.
		if (savedInstanceState != null && mSearchView != null) {
			mSearchView.post(new Runnable() {

				@Override
				public void run() {
					if (isGone()) {
						return;
					}

					mSearchView.clearFocus();
				}
			});

		}
	}

	@Override
	protected void onRefreshRequested(boolean fromUser) {
		super.onRefreshRequested(fromUser);

		// A user-triggered refresh only reloads the favorite marks; it does not run the search
		// again.
		if (fromUser) {
			/* let's check for new favorites */
			getLoaderManager().b(1002, null, this);
		}
	}

	private void searchFor(String key) {
		mQueryStr = key;

		Context context = getContext();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the results start to arrive.
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

		clearResults();

		/* the sites to search are loaded first when missing */
		if (searchOtherSites && hosts == null) {
			getLoaderManager().b(1001, null, this);
		} else {
			/* save for configuration change */
			mSearchID = TimeUtils.now();
			searchHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected Loader<DataLoadResult> createLoader(int id, Bundle args) {
		// Id 1001 loads the sites to search; any other id, 1002 in practice, loads the favorites.
		if (id == 1001) {
			return new DataLoader(getContext(), site, searchAll);
		}
		return new FavDataLoader(getContext());
	}

	@Override
	protected void onDataLoaded(int id, DataLoadResult result) {
		if (id == 1001) {
			showLoading(false);

			// A load error or an empty site list ends the search with a message, and hosts stays
			// null.
			if (result.error != null) {
				showMessage(result.error, false);
				return;
			}

			if (result.sites == null || result.sites.isEmpty()) {
				showMessage(getString(R.string.msg_no_other_sites_to_search), false);
				return;
			}

			// Both lists are built in one pass, which keeps hosts and files index-aligned;
			// searchFor then reuses the mQueryStr that the first call stored.
			hosts = new ArrayList<>(result.sites.size() + 1);
			files = new ArrayList<>(result.sites.size() + 1);
			for (NovelSite novelSite : result.sites) {
				hosts.add(novelSite.host);
				files.add(novelSite.file);
			}
			searchFor(mQueryStr);
		} else if (id == 1002) {
			// Replaces the adapter's whole favorites map with the freshly loaded one.
			adapter.setFavorites(result.favorites);
		}
	}

	private interface FavQuery {
		/**
		 * The column order fixes the cursor indices 0 to 5 that FavDataLoader reads.
		 */
		String[] columns = { "host", "url", "updated", "subscribed", "completed", "tag" };
	}

    private static class FavDataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

        public FavDataLoader(Context context) {
            super(context);
        }

        /**
         * Returns an empty map, never null, when the cursor is null or has no rows. Soft-deleted
         * rows are skipped, and integer flags count as true only when they equal 1.
         */
        @Override
        public DataLoadResult loadInBackground() {

            DataLoadResult res = new DataLoadResult();
            res.favorites = new HashMap<>();

            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = MyContract.Favorites.getContentUri();
            String selection = "fav_deleted=0";
            Cursor cursor = resolver.query(uri, FavQuery.columns, selection, null, null);
            if (cursor != null) {
                cursor.getCount();
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.isClosed()) {
                            break;
                        }

                        String key;
                        Favorite f = new Favorite();
                        f.host = cursor.getString(0);
                        f.url = cursor.getString(1);
                        f.updated = cursor.getInt(2) == 1;
                        f.subscribed = cursor.getInt(3) == 1;
                        f.completed = cursor.getInt(4) == 1;
                        f.tag = cursor.getString(5);

                        // gets novelid
                        key = PluginsHelper.getInstance(getContext()).getNovelId(f.host, f.url);
                        if (key == null) {
                            key = f.url;
                        }
                        res.favorites.put(key, f);
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading a row throws.
                    DBUtils.close(cursor);
                }
            }

            return res;
        }
    }

    /**
     * Lists the sites to search except excludedHost. In remote mode it fetches and parses a JSON
     * list from the network; otherwise it reads the local Sites provider.
     */
    private static class DataLoader extends AbstractAsyncTaskLoader<DataLoadResult> {

		String excludedHost;
        boolean remote;

        public DataLoader(Context context, String excludedHost, boolean remote) {
            super(context);
            this.excludedHost = excludedHost;
            this.remote = remote;
        }

        @Override
        public DataLoadResult loadInBackground() {
            Context context = getContext();

            DataLoadResult result = new DataLoadResult();

            if (remote) {

            /* check network availability first */
                if (!ToolUtils.isNetworkAvailable(context)) {
                    result.error = context.getString(R.string.msg_no_avail_network);
                    return result;
                }

            /* different URLs for different regions */
                boolean big5 = context.getResources().getBoolean(R.bool.big5);
                String[] urls = context.getResources().getStringArray(R.array.site_sources);
                // The big5 resource picks which of the two site_sources entries is tried first;
                // the other one is the fallback.
                String url = big5 ? urls[0] : urls[1];
                String json = null;

                String error = null;
                try {
                    /* a timeout on the first source retries with the other one */
                    boolean retryOther = true;

                    try {
                        MyRequest.Builder req = new MyRequest.Builder();
                        req.url(url);
                        NetResponse res = NetResponse.execute(req.build(), 10);
                        if (!res.isSuccessful()) {
                            retryOther = false;

                            /* try the other source */
                            url = big5 ? urls[1] : urls[0];
                            req = new MyRequest.Builder();
                            req.url(url);
                            res = NetResponse.execute(req.build(), 30);
                        }

                        if (!res.isSuccessful()) {
                            // Builds the text as message plus code, for example "Not Found (404)",
                            // wrapped in the failed-to-load string.
                            error = res.getMessage() + " (" + res.getCode() + ")";
                            error = context.getString(R.string.msg_failed_to_load, error);
                            result.error = error;
                            return result;
                        }

                        json = res.getBody();
                        retryOther = false;
                    } catch (SocketTimeoutException e) {
                        // handled by retryOther
                    }

                    if (retryOther) {
                        url = big5 ? urls[1] : urls[0];

                        MyRequest.Builder req = new MyRequest.Builder();
                        req.url(url);
                        NetResponse res = NetResponse.execute(req.build(), 30);
                        if (!res.isSuccessful()) {
                            error = res.getMessage() + " (" + res.getCode() + ")";
                            error = context.getString(R.string.msg_failed_to_load, error);
                            result.error = error;
                            return result;
                        }

                        json = res.getBody();
                    }

                    if (json == null) {
                        error = context.getString(R.string.msg_failed_to_load, "");
                        result.error = error;
                    }

                    result.sites = JsonUtils.getSites(json);
                    if (result.sites != null) {
                    /* exclude the selected site */
                        for (NovelSite site : result.sites) {
                            if (site.host.equals(excludedHost)) {
                                result.sites.remove(site);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any other I/O failure becomes a search-failure message followed by the
                    // exception text.
                    error = context.getString(R.string.msg_fail_to_search) + "\n" + e.toString();
                    result.error = error;
                    return result;
                }
            } else {
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = MyContract.Sites.getContentUri();
                // The excluded host is passed as a bound argument, and soft-deleted sites are
                // filtered out in the query.
                String selection = "host<>? AND site_deleted=0";
                String[] selectionArgs = new String[] { excludedHost };

                Cursor cursor = resolver.query(uri, new String[] { "host", "file" }, selection, selectionArgs,
                        null);
                if (cursor != null) {
                    cursor.getCount();
                    try {
                        // The list is created before any rows are read, so an empty table gives an
                        // empty list and the "no other sites" message.
                        result.sites = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            if (cursor.isClosed()) {
                                break;
                            }

                            NovelSite item = new NovelSite();
                            item.host = cursor.getString(0);
                            item.file = cursor.getString(1);
                            result.sites.add(item);
                        }
                    } finally {
                        DBUtils.close(cursor);
                    }
                }
            }

            return result;
        }
    }

	/**
	 * Shared by both loaders: loader 1001 fills sites or error, and loader 1002 fills favorites.
	 */
	static class DataLoadResult {
		List<NovelSite> sites = null;
		String error = null;
		Map<String, Favorite> favorites = null;
	}

	@Override
	public void onItemClick(ClickEvent e) {
		// Clicks are ignored while isBusy reports true.
		if (isBusy()) {
			return;
		}

		final Novel selected = adapter.getItem(e.position);
		if (selected == null) {
			return;
		}

		/* group view */
		if (selected.isGroup) {
			if (selected.expanded) {
				selected.expanded = false;
				adapter.removeItems(selected.novels);
			} else {
				selected.expanded = true;
				adapter.insertItems(e.position + 1, selected.novels);
			}

			// With no children nothing is inserted or removed, so the group row is refreshed on
			// its own to show its new expanded state.
			if (selected.novels.isEmpty()) {
				adapter.refreshItem(e.position);
			}
			return;
		}

		/* child view, go view the novel */

		/* pass the selected novel to the activity */
		Context context = getContext();
		// A child row opens the novel page, passing its host, name, url and author as extras.
		Intent i = new Intent(context, WebNovelActivity.class);
		i.putExtra("tw.mivetra.easyreader.SITE", selected.host);
		i.putExtra("tw.mivetra.easyreader.NAME", selected.name);
		i.putExtra("tw.mivetra.easyreader.URL", selected.url);
		i.putExtra("tw.mivetra.easyreader.AUTHOR", selected.author);
		startActivity(i);
		notifyAdListener();
	}

	@Override
	public void onItemPopup(PopupEvent e) {
		if (isBusy()) {
			return;
		}

		final Novel selected = adapter.getItem(e.position);
		if (selected == null) {
			return;
		}

		PopupMenu menu = new PopupMenu(getContext(), e.anchor);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {

				// Each case returns true and so consumes the click; an unknown item returns false.
				case R.id.menu_faved: {
					addFavorite(selected.host, selected.name, selected.url, selected.author);
				}
					return true;
				case R.id.menu_unfaved:
					// Unfavoriting asks for confirmation, and only when a stored favorite row is
					// found for this host and url.
					Favorite f = adapter.getFavorite(getContext(), selected.host, selected.url);
					if (f != null) {

						FavData fdata = new FavData(f._id, selected.host, selected.name, selected.url);
                        FavData[] faves = { fdata };
                        confirmUnfavorite(faves);
                    }
					return true;
				case R.id.menu_intro:
					openNovelIntro(selected.host, selected.name, selected.url);
					return true;
				case R.id.menu_download:
					// Passes the favorite's _id, or -1 when the novel has no favorite.
					openNovelForDownload(selected.host, selected.name, selected.url, selected.fav == null ? -1
							: selected.fav._id);
					return true;
				case R.id.menu_more: {
					String[] options = getResources().getStringArray(R.array.novel_more_options);
					final Bundle extras = new Bundle();
					extras.putString("_name", selected.name);
					extras.putString("_url", selected.url);
					// Opens a choice dialog with request code 1005, carrying the novel's name and
					// url for whichever option is picked.
					new ChoiceDialog(1005, extras).show(getFragmentManager(), options);
				}
					return true;
				}

				return false;
			}
		});

		menu.inflate(R.menu.contextmenu_novel);
		Menu m = menu.getMenu();

		// Only one of the favorite and unfavorite items is made visible, depending on the novel's
		// current state.
		if (adapter.isFavorite(getContext(), selected.host, selected.url)) {
			UiUtils.setMenuItemVisible(m, R.id.menu_unfaved, true);
		} else {
			UiUtils.setMenuItemVisible(m, R.id.menu_faved, true);
		}

        PluginsHelper plugins = PluginsHelper.getInstance(getContext());
        boolean hasIntro = plugins.hasIntro(selected.host);
        // The intro and download items show only when the host's plugin supports them.
        boolean canDownload = plugins.canDownload(selected.host, selected.url);
        UiUtils.setMenuItemVisible(m, R.id.menu_intro, hasIntro);
        UiUtils.setMenuItemVisible(m, R.id.menu_download, canDownload);
        menu.show();
    }
}
