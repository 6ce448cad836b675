/*
 * Pages through one site's novel list for the list screen: reload fetches the first page, and
 * loadMore or retry fetch later pages, each on the app executor. The plugin returns JSON that Gson
 * turns into a LoadNovelListResult. A first page replaces searchQuery, while a later page is
 * appended to the current combinedLive list and the whole list is posted back. The worker stores
 * the next page URL in nextPageUrl, and loadMore claims it into pageUrl before the next fetch.
 * First-page outcomes go through refreshing, failed and errorMessage; later-page outcomes go
 * through loading and message, so the screen can show them differently.
 */
package tw.mivetra.easyreader.ui.sites;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.LoadNovelListResult;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.dao.TypeAdapterLoadNovelListResult;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.log.AppLogger;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Loads a site's novel list page by page.
 *
 */
@SuppressWarnings("ALL")
public class NovelListFragVM extends BaseNovelsVM {


	/**
	 * View state flags: main-thread callers use setValue and worker threads use postValue, as
	 * LiveData requires.
	 */
	private final MutableLiveData loadFinished = new MutableLiveData(Boolean.FALSE);
	private final MutableLiveData refreshing = new MutableLiveData(Boolean.FALSE);
	private final MutableLiveData failed = new MutableLiveData(Boolean.FALSE);
	private final MutableLiveData errorMessage = new MutableLiveData(null);
	private final MutableLiveData message = new MutableLiveData();
	private final MutableLiveData loading = new MutableLiveData();
	/**
	 * Fired with no payload whenever a fetched result has its verify flag set, whether or not the
	 * page itself loaded.
	 */
	private final SingleLiveEvent verifyEvent = new SingleLiveEvent();

	// worker threads reference it...
	private final AtomicReference<String> nextPageUrl = new AtomicReference<>(null);
	/**
	 * URL handed to the plugin on the next fetch; it is written on the main thread before a task
	 * is queued and read by that task.
	 */
	private String pageUrl = null;
	/**
	 * Sort order passed to the plugin; setSortIdx mirrors it into the saved state and
	 * restoreSortIdx reads it back in onInit.
	 */
	private int sortIdx = 0;

	public NovelListFragVM(Application application, MyDatabase cache_db, MyDatabase favs_db,
						   SyncHelper syncHelper, PrefsHelper prefsHelper, PluginsHelper pluginsHelper,
						   String siteid) {
		super(application, cache_db, favs_db, syncHelper, prefsHelper, pluginsHelper, siteid);
	}

	/**
	 * Must run on the main thread: loading is set synchronously, so loadMore and retry see it at
	 * once and refuse a second fetch before the worker has even started.
	 */
	private void beginLoading() {
		loadFinished.setValue(Boolean.FALSE);
		message.setValue(null);
		loading.setValue(true);

		NovelApp.getExecutor().execute(this::loadNextPage);
	}

	/**
	 * Blocking call made on the worker thread; callers treat a null result as an unexpected error.
	 */
	private LoadNovelListResult fetchNovelList() {
		String json = plugins.getNovelList(siteId, pageUrl, sortIdx);
		Gson gson = new GsonBuilder().registerTypeAdapter(LoadNovelListResult.class, new TypeAdapterLoadNovelListResult()).create();
		return gson.fromJson(json, LoadNovelListResult.class);
	}

	/**
	 * Every failure path goes through showMessage, which clears loading so the user can retry; on
	 * success the page is appended to what combinedLive holds rather than replacing it.
	 */
	private void loadNextPage() {
		if (!ToolUtils.isOnline(getApplication())) {
			showMessage(getString(R.string.frag_novel_list_textview_msg_no_avail_network));
			return;
		}

		LoadNovelListResult ret = fetchNovelList();
		if (ret == null) {
			showMessage(getString(R.string.frag_novel_list_textview_msg_unexpected_error_report_to_us));
		} else {
			if (ret.err) {
				if (ret.errmsg == null) {
					showMessage(getString(R.string.frag_novel_list_textview_msg_fail_to_load_novel_list));
				} else {
					showMessage(ret.errmsg);
				}
			} else {
				loadFinished.postValue(Boolean.TRUE);
				loading.postValue(false);

				// An empty page leaves nextPageUrl at null, because loadMore already took it, so
				// getNextPageUrl then reports no further page.
				if (!ret.novels.isEmpty()) {
					// update the next page url
					nextPageUrl.set(ret.nextpageurl);
					setHostForAll(ret.novels, siteId);
					List<Novel> newList;
					// The new list is built as a copy, so the list held by combinedLive is not
					// changed in place.
					if (combinedLive.getValue() != null) {
						newList = new ArrayList<>(combinedLive.getValue());
					} else {
						newList = new ArrayList<>();
					}
					newList.addAll(ret.novels);
					searchQuery.postValue(newList);
				}
			}
			if (ret.verify) {
				verifyEvent.postValue(null);
			}
		}
	}

	/**
	 * Unlike loadNextPage, every error here, including an empty first page, goes through
	 * showError, which sets failed so a later non-forced reload does nothing.
	 */
	private void loadFirstPage() {
		if (!ToolUtils.isOnline(getApplication())) {
			showError(getString(R.string.frag_novel_list_textview_msg_no_avail_network));
			return;
		}

		LoadNovelListResult ret = fetchNovelList();
		if (ret == null) {
			showError(getString(R.string.frag_novel_list_textview_msg_unexpected_error_report_to_us));
		} else {
			if (ret.err) {
				if (ret.errmsg == null) {
					showError(getString(R.string.frag_novel_list_textview_msg_fail_to_load_novel_list));
				} else {
					showError(ret.errmsg);
				}
			} else {
				if (ret.novels.isEmpty()) {
					showError(getString(R.string.frag_novel_list_textview_msg_no_novels));
				} else {
					// keep the next page url
					nextPageUrl.set(ret.nextpageurl);
					setHostForAll(ret.novels, siteId);
					searchQuery.postValue(ret.novels);
					loadFinished.postValue(Boolean.TRUE);
					refreshing.postValue(false);
				}
			}
			if (ret.verify) {
				verifyEvent.postValue(null);
			}

		}
	}

	private void runTestClick() {
		AppLogger.logDebug("TestClick", "==== test is started ====");

		plugins.testClick(siteId);

		AppLogger.logDebug("TestClick", "==== test is done ====");
	}

	/**
	 * Ends a later-page load by clearing loading, so loadMore and retry accept the next call.
	 */
	private void showMessage(String msg) {
		loadFinished.postValue(Boolean.TRUE);
		loading.postValue(false);
		message.postValue(msg);
	}

	/**
	 * Ends a first-page load in failure; failed stays true until a forced reload resets it.
	 */
	private void showError(String msg) {
		loadFinished.postValue(Boolean.TRUE);
		refreshing.postValue(Boolean.FALSE);
		failed.postValue(Boolean.TRUE);
		errorMessage.postValue(msg);
	}

	private void restoreSortIdx() {
		if (getSavedState().contains("tw.mivetra.easyreader.args.EXTRA_SORT_IDX")) {
			sortIdx = getSavedState().get("tw.mivetra.easyreader.args.EXTRA_SORT_IDX");
		}
	}

    @Override
    protected void onInit() {
        super.onInit();
        restoreSortIdx();
    }

    /**
     * getAndSet(null) takes the URL so the same page cannot be requested twice, while pageUrl
     * keeps it so retry can request it again.
     */
    void loadMore() {
		// don't proceed while we already loading the page
		if (Boolean.TRUE.equals(loading.getValue())) {
			return;
		}

		pageUrl = nextPageUrl.getAndSet(null);
		beginLoading();
	}

	/**
	 * Reuses pageUrl from the last loadMore, so the page that failed is fetched again rather than
	 * the one after it.
	 */
	void retry() {
		// don't proceed while we already loading the page
		if (Boolean.TRUE.equals(loading.getValue())) {
			return;
		}
		beginLoading();
	}

	/**
	 * Only stores the order; it takes effect on the next fetch.
	 */
	void setSortIdx(int value) {
		sortIdx = value;
		getSavedState().set("tw.mivetra.easyreader.args.EXTRA_SORT_IDX", value);
	}

	/**
	 * Without force, a list already in combinedLive is re-posted to searchQuery with no network
	 * call, and an earlier first-page failure is left on screen. With force, every flag is reset
	 * and the first page at url is fetched.
	 */
	void reload(String url, boolean force) {

		if (!force && combinedLive != null) {
			List<Novel> list = combinedLive.getValue();
			if (list != null) {
				searchQuery.setValue(list);
				return;
			}
		}

		// or has failed?
		if (!force && Boolean.TRUE.equals(failed.getValue())) {
			return;
		}

		message.setValue(null);
		loading.setValue(false);
		loadFinished.setValue(Boolean.FALSE);
		refreshing.setValue(Boolean.TRUE);
		failed.setValue(Boolean.FALSE);
		errorMessage.setValue(null);

		pageUrl = url;
		NovelApp.getExecutor().execute(this::loadFirstPage);
	}

	public LiveData getLoadFinished() {
		return loadFinished;
	}

	LiveData<String> getMessage() {
		return message;
	}

	public LiveData getRefreshing() {
		return refreshing;
	}

	LiveData<Boolean> getLoading() {
		return loading;
	}

	public LiveData getErrorMessage() {
		return errorMessage;
	}

	LiveData<Void> getVerifyEvent() {
		return verifyEvent;
	}

	String getNextPageUrl() {
		return nextPageUrl.get();
	}

	public LiveData getFailed() {
		return failed;
	}

	int getSortIdx() {
		return sortIdx;
	}

	boolean hasMessage() {
		return ((String) message.getValue()) != null;
	}

	boolean isLoading() {
		return Boolean.TRUE.equals(loading.getValue());
	}

	void testClick() {
		NovelApp.getExecutor().execute(this::runTestClick);
	}

}
