/*
 * Shows a refreshable list of news items requested through FirebaseUtils. Each request posts a
 * five-second timeout on the main thread. A Result event cancels that timeout, fills the adapter
 * and records the first item's key as mLastId. If the timeout fires first, it only ends the
 * refresh indicators and shows a no-news message on an empty list. Item selection posts a
 * ClickEvent, and the listener's ClickEvent subscriber opens a NewsDialog for the chosen item.
 */
package tw.mivetra.easyreader.ui.news;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.squareup.otto.Subscribe;

import java.util.List;

import icepick.State;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragmentRecyclerviewBinding;
import tw.mivetra.easyreader.databinding.ListItemNewsBinding;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.ui.RecyclerViewFragmentOld;
import tw.mivetra.easyreader.ui.dialog.NewsDialog;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.ui.widget.MyRecyclerViewHolderOld;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FirebaseUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.observer.BusEventObserver;

public class NewsFragment extends RecyclerViewFragmentOld<NewsFragment.MyAdapter> {

    /**
     * The handler is static and shared by all instances, but each fragment posts its own
     * timeoutTask, so removeCallbacks cancels only this fragment's timeout.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in the saved bundle by the generated Icepick helper; holds the key of the first item of
     * the last non-empty result.
     */
    @State
    int mLastId;
    /**
     * Stored once so that onPause and the result handler pass the same Runnable instance to
     * removeCallbacks; a fresh method reference would not match the one posted.
     */
    private final Runnable timeoutTask = this::onRequestTimeout;

    public NewsFragment() {
        this.mLastId = 0;
    }

    // return true to continue
    private boolean requestNews(int key) {
        // Without network, no request is made and no timeout is posted. An empty list shows the
        // message in place; otherwise a snackbar is used, so the existing items stay visible.
        // Returning false tells the caller to stop.
        if (!ToolUtils.isNetworkAvailable(getContext())) {
            stopRefreshing();
            setRefreshEnabled(true);

            hideProgress();
            if (adapter.isEmpty()) {
                showMessage(getString(R.string.msg_no_avail_network), false);
            } else {
                UiUtils.showSnackbar(getView(), getString(R.string.msg_no_avail_network));
            }
            return false;
        }
        // stop waiting if no result arrives within 5 seconds
        mainHandler.postDelayed(timeoutTask, 5000);
        // Each call posts another copy of the timeout, and removeCallbacks clears every pending
        // copy of this Runnable at once.
        FirebaseUtils.get(getContext()).loadNews(key);
        return true;
    }

    private void onRequestTimeout() {
        // The handler can outlive the fragment's view, so a late timeout must not touch the view.
        if (!isViewActive()) {
            return;
        }
        stopRefreshing();
        setRefreshEnabled(true);
        hideMessage();
        hideProgress();
        // Items already on screen stay; the no-news message appears only when the list is empty.
        if (adapter.isEmpty()) {
            showMessage(getString(R.string.msg_no_news), false);
        }
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected void onLoadFinished(boolean shouldRefresh) {
        super.onLoadFinished(shouldRefresh);
        showLoading();
        // A full reload restarts from key 0, the same key the first load in onViewCreated uses.
        mLastId = 0;
        requestNews(mLastId);
    }

    @Override
    protected void initData() {
        adapter = new MyAdapter();
    }

    @Override
    protected boolean canLoadMore() {
        // Reuses the key from the last non-empty result; the boolean tells the caller whether a
        // request went out.
        return requestNews(mLastId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUtils.get(getContext()).initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentRecyclerviewBinding binding = FragmentRecyclerviewBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        // Cancelling here keeps a timeout from firing while paused; a result that arrives later
        // still clears any copy posted afterwards.
        mainHandler.removeCallbacks(timeoutTask);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
        // Tying the observer to the view lifecycle owner limits the listener to this view's
        // lifetime, so a recreated view gets its own listener.
        BusEventObserver<BusEventListener> observer = new BusEventObserver<>(Lifecycle.Event.ON_RESUME, new BusEventListener());
        lifecycle.a(observer);

        showLoading();
        requestNews(0);
    }

    static class MyAdapter extends MyRecyclerAdapterOld<MyNews, MyViewHolder> {

        MyAdapter() {
            super(false);
        }

        @Override
        protected void bindViewHolder(MyViewHolder holder, MyNews item, int position) {
            holder.binding.setNews(item);
            holder.binding.C();
        }

        @Override
        protected MyViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            ListItemNewsBinding binding = ListItemNewsBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new MyViewHolder(binding);
        }
    }

    static class MyViewHolder extends MyRecyclerViewHolderOld<MyNews> {
        ListItemNewsBinding binding;

        public MyViewHolder(ListItemNewsBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // Text sizes are set once when the holder is created, so a changed font level only
            // reaches holders created afterwards.
            int fs = PrefsUtils.getFontSizeLevel(getContext2());
            binding.textTitle.setTextSize(UiUtils.getTitleTextSize(fs));
            binding.textSubtitle.setTextSize(UiUtils.getSubtitleTextSize(fs));
            binding.textContent.setTextSize(UiUtils.getContentTextSize(fs));
        }

        @Override
        protected boolean onSelectionChanged(boolean selected) {
            // The ClickEvent carries the selection flag; the subscriber below reads its position
            // to find the item.
            BusHelper.getInstance().post(new ClickEvent(m(), selected));
            return true;
        }
    }

    private class BusEventListener {
        @Subscribe
        public void onEvent(FirebaseUtils.Result result) {
            List<MyNews> datalist = result.getNewsList();
            // The timeout is cancelled first, so it cannot later overwrite this result with a
            // no-news message.
            mainHandler.removeCallbacks(timeoutTask);
            hideMessage();
            setRefreshEnabled(true);
            stopRefreshing();

            hideProgress();
            adapter.setItems(datalist);

            if (adapter.isEmpty()) {
                showMessage(getString(R.string.msg_no_news), false);
            } else {
                // Only a non-empty result updates the key: items with keys 42 and 41 set mLastId
                // to 42, while an empty result keeps the previous value.
                mLastId = datalist.get(0).key;
            }
        }

        @Subscribe
        public void onEvent(ClickEvent e) {
            MyNews n = adapter.getItem(e.position);
            // Items without a real title open no dialog.
            if (TextUtils.isEmpty(n.getRealTitle())) {
                return;
            }
            NewsDialog.newInstance(n.getRealTitle(), n.messages).N(getParentFragmentManager(), null);
        }
    }
}
