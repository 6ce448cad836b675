/*
 * Runs one keyword search across a list of online sites on a bounded thread pool and reports each
 * site's outcome on the shared event bus. The host list, its matching URL and file lists, the
 * keyword and a search ID come from the fragment arguments, and goSearch turns each index into an
 * OnlineSite job. Up to mMaxWorkers SearchWorker tasks run at once, and each posts a Result when
 * it ends. onBusEvent counts those Results back in, starts the next queued job and, once the queue
 * and the count are both empty, posts a Result marked finished. The search ID on every Result lets
 * the fragment and other listeners drop results from an earlier search.
 */
package tw.mivetra.easyreader.tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.SearchNovelsResult;
import tw.mivetra.easyreader.dao.TypeAdapterSearchNovelsResult;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.OnlineSite;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.ToolUtils;

public class SearchAllTaskFragment extends Fragment {

	private static final String TAG = "SearchTaskFragment";

	/**
	 * Searches one site on a pool thread and always ends by handing a Result to the bus, even when
	 * it returns early, because the post sits in the finally block.
	 */
	private static class SearchWorker implements Runnable {

		Context ctxt;
		OnlineSite site;
		String keyword;
		long searchID;

		SearchWorker(Context ctxt, OnlineSite site, String keyword,
					 long searchID) {
			// Keeps only the application context, so a long search does not hold on to the
			// activity.
			this.ctxt = ctxt.getApplicationContext();
			this.site = site;
			this.keyword = keyword;
			this.searchID = searchID;
		}

		@Override
		public void run() {
			Result result = new Result();
			result.searchID = searchID;
			result.host = site.host;
			result.url = site.url;
			result.file = site.file;

			// If the plugin does not support search or the host at all, the worker returns with
			// res still null, but the finally block still posts the Result, so the fragment's
			// worker count still goes down.
			try {
				if (!PluginsHelper.getInstance(ctxt).isSearchSupported(site.host)) {
					return;
				}

				if(!PluginsHelper.getInstance(ctxt).isSupported(site.host)) {
					return;
				}

				// site is in favorite list?
				result.fav = MyDatabase.getInstance(ctxt).favSiteDao().getByHost(result.host) != null;

				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(SearchNovelsResult.class, new TypeAdapterSearchNovelsResult());

				Gson gson = builder.create();

				// At most two attempts: retry goes 2 to 1 for the first pass and 1 to 0 for the
				// second, and the next check of 0 ends the loop. A failed attempt is followed by a
				// one-second pause.
				int retry = 2;
				while (retry-- > 0) {
					String json = PluginsHelper.getInstance(ctxt).searchNovelsByTitle(site.host, null, keyword, true);
					result.res = gson.fromJson(json, SearchNovelsResult.class);
					if (Thread.interrupted()) {
						break;
					}

					if (!result.res.err) {
						break;
					}

					// An error message holding either of these two phrases stops the retries,
					// since a second call would return the same error.
					if (result.res.errmsg != null && (result.res.errmsg.contains("用戶組") || result.res.errmsg.contains("先登入"))) {
						break;
					}

					SystemClock.sleep(1000);
				}

				// set novel fav if necessary
				if (result.res.novels != null && !result.res.novels.isEmpty()) {
					List<Favorite> favs = new java.util.ArrayList<>();
					for (Favorite f : MyDatabase.getInstance(ctxt).favoriteDao().getAllFavorites()) {
						if (site.host.equals(f.host)) favs.add(f);
					}

					// Favorites for this host are keyed by the novel ID that the plugin derives
					// from each stored URL, so every search hit can be matched by its own ID. A
					// hit with no match gets setFav(null).
					Map<String, Favorite> bookmap = new HashMap<>();
					for (Favorite nf : favs) {
						bookmap.put(PluginsHelper.getInstance(ctxt).getNovelId(nf.host, nf.url), nf);
					}

					Favorite markedFav;
					for (Novel novel : result.res.novels) {
						novel.host = site.host;
						markedFav = bookmap.get(novel.getNovelId());
						novel.setFav(markedFav);
					}
				}
			} finally {
				// The Result is posted only if the thread is not found interrupted at this point.
				// Thread.interrupted() also clears the flag.
				if (!Thread.interrupted()) {
					BusHelper.getInstance().post(result);
				}
			}
		}

	}

	/**
	 * Returns the fragment already registered under TAG if one exists. Otherwise it adds a new
	 * headless fragment, which then starts its search in onCreate. An IllegalStateException from
	 * the commit is swallowed, and the fragment is returned even though it was not added.
	 */
	public static SearchAllTaskFragment create(FragmentManager fm, Bundle args) {
		SearchAllTaskFragment fragment = find(fm);

		if (fragment == null) {
			fragment = new SearchAllTaskFragment();
			if (args != null) {
				fragment.setArguments(args);
			}

			try {
				FragmentTransaction tx = fm.beginTransaction();
				tx.add(fragment, TAG);
				tx.commit();
			} catch (IllegalStateException e) {
			}
		}

		return fragment;
	}

	public static SearchAllTaskFragment find(FragmentManager fm) {
		return (SearchAllTaskFragment) fm.findFragmentByTag(TAG);
	}

	/**
	 * Sites still waiting for a free worker. goSearch fills it, and onBusEvent takes from the
	 * front.
	 */
	private final ArrayList<OnlineSite> mJobs = new ArrayList<>();
	/**
	 * These three lists run in parallel: index i of each describes the same site, so mUrls and
	 * mFiles must be at least as long as mHosts.
	 */
	private ArrayList<String> mHosts = null;
	private ArrayList<String> mUrls = null;
	private ArrayList<String> mFiles = null;
	private ExecutorService mExecutorService;
	private String mQueryStr;
	private long mSearchID;
	/**
	 * Number of submitted workers whose Result has not yet come back for the current search.
	 */
	private int mWorkers;
	private int mMaxWorkers;
	private Context mContext = null;
	boolean mSearching = false;

	private static final int MAX_WIFI_WORKS = 4;
	private static final int MAX_MOBILE_WORKS = 2;

	public static final String SEARCH_KEY = "_searchKey";
	public static final String SEARCH_ID = "_searchID";
	public static final String HOSTS = "_hosts";
	public static final String URLS = "_urls";
	public static final String FILES = "_files";

	/**
	 * Does nothing once the fragment is detached or not added. It commits with state loss allowed
	 * so the removal also works after the activity has saved its state.
	 */
	private void remove() {
		if (mContext == null
				|| !isAdded()) {
			return;
		}

		FragmentManager fm = getParentFragmentManager();
		SearchAllTaskFragment fragment = find(fm);

		if (fragment != null) {
			FragmentTransaction tx = fm.beginTransaction();
			tx.remove(fragment);
			tx.commitAllowingStateLoss();
		}
	}

	public void goSearch(String keyword, long searchID) {
		if (TextUtils.isEmpty(keyword)) {
			return;
		}

		// A new search while one is running kills the old pool's threads and builds a fresh pool
		// of the same size. Results from the old workers that still arrive carry the old search
		// ID, and onBusEvent ignores them.
		if(mSearching) {
			mExecutorService.shutdownNow();
			mExecutorService = Executors.newFixedThreadPool(mMaxWorkers);
		}

		mQueryStr = keyword;
		Context ctxt = getContext();
		mJobs.clear();
		mSearchID = searchID;
		mSearching = true;
		mWorkers = 0;

		int count = mHosts.size();
		for (int i = 0; i < count; i++) {
			OnlineSite site = new OnlineSite();
			site.host = mHosts.get(i);
			site.url = mUrls.get(i);
			site.file = mFiles.get(i);
			mJobs.add(site);
		}

		// Fills at most mMaxWorkers slots. For example, 5 hosts on Wi-Fi gives 4 workers now and 1
		// queued job, which starts when the first Result arrives.
		for (int i = 0; i < mMaxWorkers && !mJobs.isEmpty(); i++) {
			OnlineSite site = mJobs.remove(0);
			if(site == null) {
				break;
			}

			SearchWorker searchWorker = new SearchWorker(ctxt, site, mQueryStr, mSearchID);
			mExecutorService.submit(searchWorker);
			mWorkers++;
		}

		// With no hosts, nothing was submitted, so the finished Result is posted here at once.
		// Otherwise the caller would never be told the search ended.
		if (mWorkers <= 0) {
			mSearching = false;
			Result r = new Result();
			r.searchID = mSearchID;
			r.finished = true;
			BusHelper.getInstance().post(r);
		}
	}

	public boolean isSearching() {
		return isAdded() && mSearching;
	}

	@Override
	public void onAttach(Context ctxt) {
		super.onAttach(ctxt);
		mContext = ctxt;
	}

	@Subscribe
	public void onBusEvent(Result result) {
		if (mContext == null) {
			return;
		}

		if (result.finished) {
			return;
		}

		if (result.searchID != mSearchID) {
			return;
		}

		mWorkers--;

		// The finished Result is posted only when no jobs are queued and every started worker has
		// reported back.
		if (mJobs.isEmpty()) {
			if (mWorkers <= 0) {
				mSearching = false;

				Result r = new Result();
				r.searchID = result.searchID;
				r.finished = true;
				BusHelper.getInstance().post(r);
			}
			return;
		}

		OnlineSite site = mJobs.remove(0);
		SearchWorker searchWorker = new SearchWorker(getContext(), site, mQueryStr, mSearchID);

		// If the pool was shut down, the submit is rejected and mWorkers is not raised for that
		// job.
		try {
			if (mExecutorService != null) {
				mExecutorService.submit(searchWorker);
				mWorkers++;
			}
		} catch (RejectedExecutionException e) {
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The fragment is retained across configuration changes, so the pool and counters survive,
		// and the pool is only built if none exists yet.
		setRetainInstance(true);
		BusHelper.getInstance().register(this);

		if (mExecutorService == null) {
			// Wi-Fi allows 4 parallel site searches and any other connection allows 2. mContext is
			// already set because onAttach runs before onCreate.
			boolean wifi = ToolUtils.isWifiConnected(mContext, true);
			if (wifi) {
				mMaxWorkers = MAX_WIFI_WORKS;
			} else {
				mMaxWorkers = MAX_MOBILE_WORKS;
			}
			mExecutorService = Executors.newFixedThreadPool(mMaxWorkers);
		}

		// The arguments must be non-null and carry these keys, so create() has to be given a
		// filled bundle.
		Bundle args = getArguments();

		mSearchID = args.getLong(SEARCH_ID);
		mQueryStr = args.getString(SEARCH_KEY);
		mHosts = args.getStringArrayList(HOSTS);
		mUrls = args.getStringArrayList(URLS);
		mFiles = args.getStringArrayList(FILES);

		goSearch(mQueryStr, mSearchID);
	}

	@Override
	public void onDestroy() {
		// make sure the worker threads are shutdown
		if (mExecutorService != null) {
			mExecutorService.shutdownNow();
		}

		BusHelper.getInstance().unregister(this);

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}

	/**
	 * Event posted on the bus. Per-site results carry host, url, file, whether the site is a
	 * favorite and the parsed search result. The end-of-search event only sets searchID and
	 * finished.
	 */
	public static class Result {
		public long searchID;
		public boolean finished = false;
		public String host;
		public String url;
		public String file;
		public boolean fav;
		public SearchNovelsResult res = null;
	}

}
