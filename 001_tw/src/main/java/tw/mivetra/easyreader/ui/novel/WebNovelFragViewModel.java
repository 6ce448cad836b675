/*
 * Watches the bookmark count from the DAO set up in onLoad and, when it changes to a non-zero
 * value, requests a history sync through a debounced handler message. getProgressData relies on
 * onLoad having set bookmarkCount first, and creates the mediator only once. Because a
 * MediatorLiveData observes its sources only while it has active observers, count changes trigger
 * syncs only while something observes the returned LiveData.
 */
package tw.mivetra.easyreader.ui.novel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import tw.mivetra.easyreader.data.BookmarkDao;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;

public class WebNovelFragViewModel extends BaseViewModel {

	private MediatorLiveData<Integer> progressData;

	private BookmarkDao bookmarkDao;
	private LiveData<Integer> bookmarkCount;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(this::handleMessage);

	public WebNovelFragViewModel(Context context, Bundle args) {
		super(context);
	}

	// debounces sync requests
	private void scheduleSync() {
		// Three count changes 100 ms apart cancel the earlier messages and produce a single sync
		// 500 ms after the last one.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 500);
	}

	private void onCountChanged(Integer arg) {
		// A null or zero count never schedules a sync.
		if (arg != null && arg != 0) {
			scheduleSync();
		}
	}

	/**
	 * Returns false for any other message code, so the Handler falls back to its default handling.
	 */
	private boolean handleMessage(Message msg) {
		if (msg.what != 1) {
			return false;
		}
		SyncAgent.getInstance(getContext()).requestSyncHistory();
		return true;
	}

	@Override
	public void onLoad() {
		super.onLoad();

		bookmarkDao = MyDatabase.getInstance(getContext()).bookmarkDao();
		bookmarkCount = bookmarkDao.observeCount();
	}

	public LiveData<Integer> getProgressData() {
		if (progressData == null) {
			progressData = new MediatorLiveData<>();
			progressData.addSource(bookmarkCount, this::onCountChanged);
		}
		return progressData;
	}
}
