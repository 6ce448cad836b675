package tw.mivetra.easyreader.ui;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

/**
 * Loads the announcements from the "news" node of the Firebase database, newest first; a request
 * that gets no answer within 5 seconds ends as "no news".
 */
public class NewsFragVM extends BaseViewModel {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;
    private final MutableLiveData<Boolean> refreshEnabled = new MutableLiveData<>(Boolean.FALSE);
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(Boolean.FALSE);
    private final MutableLiveData<String> statusText = new MutableLiveData<>();
    private final MutableLiveData<List<MyNews>> news = new MutableLiveData<>(new ArrayList<>());
    private final SingleLiveEvent<MyNews> newsClickEvent = new SingleLiveEvent<>();

    public NewsFragVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onLoad() {
        refreshEnabled.setValue(Boolean.FALSE);
        if (!ToolUtils.isNetworkConnected(getApplication(), false)) {
            finish(getString(R.string.msg_no_avail_network));
            return;
        }
        loading.setValue(Boolean.TRUE);
        handler.postDelayed(timeoutTask, 5000);
        FirebaseUtils.getInstance(getApplication()).getDatabaseReference().child("news")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        handler.removeCallbacks(timeoutTask);
                        List<MyNews> list = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            MyNews n = child.getValue(MyNews.class);
                            if (n != null) {
                                list.add(n);
                            }
                        }
                        Collections.sort(list, (a, b) -> Long.compare(b.timestamp, a.timestamp));
                        news.setValue(list);
                        finish(list.isEmpty() ? getString(R.string.msg_no_news) : null);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        handler.removeCallbacks(timeoutTask);
                        finish(error.getMessage());
                    }
                });
    }

    private void onTimeout() {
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
