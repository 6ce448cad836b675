/*
 * Drives the news screen. onLoad checks the network, raises the loading flag, arms a 5-second
 * timeout on the main looper, registers on the bus once and asks FirebaseUtils for page 0. The
 * answer arrives in onEvent, which cancels the timeout, sorts the list and publishes it. Whether
 * the answer or the timeout comes first, finish clears loading, re-enables refresh and sets the
 * status text. onCleared cancels the timeout and unregisters.
 */
package tw.mivetra.easyreader.ui;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Loads the announcements through FirebaseUtils (the result comes back on the bus), newest first; a
 * request that gets no answer within 5 seconds ends as "no news".
 */
public class NewsFragVM extends BaseViewModel {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;
    private final MutableLiveData<Boolean> refreshEnabled = new MutableLiveData<>(Boolean.FALSE);
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(Boolean.FALSE);
    private final MutableLiveData<String> statusText = new MutableLiveData<>();
    private final MutableLiveData<List<MyNews>> news = new MutableLiveData<>(new ArrayList<>());
    private final SingleLiveEvent<MyNews> newsClickEvent = new SingleLiveEvent<>();
    /**
     * Tracks bus registration so repeated loads register only once and onCleared unregisters only
     * when a registration happened.
     */
    private boolean registered = false;

    public NewsFragVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onLoad() {
        // Refresh stays disabled while a load runs; every path through finish turns it back on.
        refreshEnabled.setValue(Boolean.FALSE);
        if (!ToolUtils.isNetworkConnected(getApplication(), false)) {
            finish(getString(R.string.msg_no_avail_network));
            return;
        }
        loading.setValue(Boolean.TRUE);
        // removeCallbacks drops every pending post of timeoutTask, so overlapping loads are all
        // cancelled by a single answer.
        handler.postDelayed(timeoutTask, 5000);
        if (!registered) {
            BusHelper.getInstance().register(this);
            registered = true;
        }
        FirebaseUtils.get(getApplication()).loadNews(0);
    }

    @Subscribe
    public void onEvent(FirebaseUtils.Result result) {
        handler.removeCallbacks(timeoutTask);
        // The result's list is copied before sorting, so the source list is not reordered.
        List<MyNews> list = new ArrayList<>(result.getNewsList());
        // The timestamps are compared as b before a, which sorts newest first: 200 comes ahead of
        // 100.
        Collections.sort(list, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        news.setValue(list);
        // A null status clears any earlier message once the list holds news.
        finish(list.isEmpty() ? getString(R.string.msg_no_news) : null);
    }

    private void onTimeout() {
        // The timeout keeps whatever list is already shown; "no news" appears only when that list
        // is null or empty.
        List<MyNews> list = news.getValue();
        finish(list == null || list.isEmpty() ? getString(R.string.msg_no_news) : null);
    }

    private void finish(String status) {
        loading.setValue(Boolean.FALSE);
        refreshEnabled.setValue(Boolean.TRUE);
        statusText.setValue(status);
    }

    @Override
    protected void onCleared() {
        handler.removeCallbacks(timeoutTask);
        if (registered) {
            BusHelper.getInstance().unregister(this);
        }
        super.onCleared();
    }

    public void onNewsClicked(MyNews item) {
        if (item != null) {
            newsClickEvent.setValue(item);
        }
    }

    public LiveData<Boolean> getRefreshEnabled() {
        return refreshEnabled;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<String> getStatusText() {
        return statusText;
    }

    LiveData<List<MyNews>> getNews() {
        return news;
    }

    LiveData<MyNews> getNewsClickEvent() {
        return newsClickEvent;
    }
}
