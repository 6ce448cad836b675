/*
 * Base fragment that owns a vertical RecyclerView with its adapter, a progress view, a message
 * panel with a retry button, and multi-selection through a contextual ActionMode. One scroll
 * tracker tells the hosting activity about a direction change once 30 pixels build up in one
 * direction. A second shows the adapter footer near the end of the list when canLoadMore allows
 * it. The adapter is created once by initData and reused across view recreations. The layout
 * position, selected positions and load-more counters survive recreation through the saved-state
 * bundle, keyed by getStateKey().
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.widget.DividerItemDecoration;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapterOld;
import tw.mivetra.easyreader.util.OnScrolledListener;

/**
 *
 * handle the RecyclerView states such as scroolToPosition
 *
 *
 */
public abstract class RecyclerViewFragmentOld<T extends MyRecyclerAdapterOld<?, ?>> extends RefreshFragmentNew
        implements ActionMode.Callback {

    private RecyclerView recyclerView;
    /**
     * Set by initData on the first onViewCreated and kept while the fragment lives, so a recreated
     * view reuses it instead of loading again.
     */
    protected T adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Layout manager state read from the bundle in onCreate, waiting for restoreLayoutState to
     * apply it; null once applied or when none was saved.
     */
    private Parcelable savedLayoutState = null;

    private View progressView;
    private View messagePanel;
    private TextView messageView;
    protected Button retryButton;

    /**
     * Filled by the load-more scroll listener; package-private so the saver class in this package
     * can persist them.
     */
    int mVisibleItemCount, mTotalItemCount, mPastVisiblesItems;
    /**
     * While true, the load-more listener never triggers again; finishLoadingMore clears it.
     */
    boolean mLoadingMoreData = false;

    private ActionMode actionMode = null;

    /**
     * Pixels scrolled toward the awaited direction, positive while a downward scroll is awaited
     * and negative while an upward one is; reset after each accepted notification, on pause and on
     * refresh.
     */
    private int scrollDistance = 0;

    /**
     * True while the listener is in its initial or "scrolled up" state, so the next notification
     * it can get is onScrolled(true); false after it accepted onScrolled(true).
     */
    private boolean scrollingDown = true;

    /**
     * When null, direction tracking, the refresh reset notice and loadMoreIfNeeded all do nothing.
     */
    private OnScrolledListener scrollListener = null;

    /**
     * Expected to assign adapter; onViewCreated calls it only while adapter is null, just before
     * attaching the adapter to the RecyclerView.
     */
    protected abstract void initData();

    protected boolean supportsSelection() {
        return false;
    }

    // hook to check wether there are more data
    protected boolean canLoadMore() {
        return false;
    }

    protected boolean isLoadMoreEnabled() {
        return false;
    }

    public void onRetryClick(View view) {
    }

    /**
     * actionMode is not set here; onCreateActionMode records it, and only when it returns true.
     */
    protected final void startActionMode2() {
        if (actionMode != null) return;
        requireActivity().startActionMode(this);
    }

    protected final void finishActionMode() {
        if (actionMode == null) return;
        actionMode.finish();
    }

    protected final void resetItems() {
        adapter.clearItems();
    }

    @Override
    protected void onRefreshState(boolean refreshing) {

        if (!refreshing) return;

        // If the listener was last told the list scrolled down, it is told the opposite before the
        // reset, so a refresh leaves both sides in the initial state.
        if (!scrollingDown && scrollListener != null) {
            scrollListener.onScrolled(false);
        }

        scrollingDown = true;
        scrollDistance = 0;
    }

    @Override
    protected void onLoadFinished(boolean clearMessage) {
        if (clearMessage) {
            hideMessage();
        }
        // After any load the footer is hidden and an active selection mode is finished.
        adapter.setFooterVisible(false);
        finishActionMode();
    }

    protected final void scheduleLoadMoreCheck() {
        if (isViewDestroyed()) return;
        if (recyclerView == null) return;

        // Posting defers the check to a later pass of the main thread, so the visible positions it
        // reads reflect the layout of newly set items.
        recyclerView.post(this::loadMoreIfNeeded);
    }

    private void loadMoreIfNeeded() {
        if (isViewDestroyed()) return;
        // Acts only when the listener was last told "scrolled down".
        if (scrollingDown) return;
        if (scrollListener == null) return;

        int total = layoutManager.getItemCount();
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // && binds tighter than ||, so this is true when the list is empty or every item fits on
        // screen. Example: total 5, first 0, last 4 gives true; such a list cannot be scrolled up,
        // so the onScrolled(false) the tracker would send is sent here.
        if (total - 1 == last && firstVisiblePosition == 0 || total == 0) {
            // If the listener declines, the direction state stays as it is.
            if (!scrollListener.onScrolled(false)) return;
            scrollingDown = true;
            scrollDistance = 0;
        }
    }

    /**
     * Turns the screen into a full-page loading state: the message is hidden, pull-to-refresh is
     * stopped and disabled, the adapter is emptied and the progress view is shown.
     */
    protected final void showLoading() {
        hideMessage();
        stopRefreshing();
        setRefreshEnabled(false);
        adapter.clearItems();
        showProgress();
    }

    /**
     * These casts hold because setupLayoutManager installs a LinearLayoutManager.
     */
    protected final int findFirstVisiblePosition() {
        return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
    }

    protected final int findLastVisiblePosition() {
        return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    }

    protected final void finishLoadingMore() {
        mLoadingMoreData = false;
        adapter.setFooterVisible(false);
    }

    protected final void hideProgress() {
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    protected final void hideMessage() {

        if (isViewDestroyed()) return;

        if (messagePanel != null) {
            messagePanel.setVisibility(View.GONE);
        }
        // messageView is used without a null check here and in showMessage, so layouts used with
        // this fragment need R.id.msg.
        messageView.setVisibility(View.GONE);
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
    }

    protected final void resetScrollState() {
        scrollingDown = true;
        scrollDistance = 0;
    }

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    protected boolean onCreateActionModeImpl(@NonNull ActionMode mode, @NonNull Menu menu) {
        if (supportsSelection()) {
            // Subclasses returning true from supportsSelection must override this; otherwise
            // starting the action mode throws.
            throw new IllegalArgumentException("Not override onCreateActionModeImp");
        }
        return false;
    }

    protected void onActionModeClosed() {

    }

    protected void updateActionModeTitle(int numSelected) {
        if (actionMode == null) return;
        // The title is just the count: 3 selected gives "3".
        actionMode.setTitle(Integer.toString(numSelected));
    }

    protected final void setRetryText(String retryText) {
        if (retryButton != null) {
            retryButton.setText(retryText);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only a host that implements OnScrolledListener receives scroll notifications.
        if (context instanceof OnScrolledListener) {
            scrollListener = (OnScrolledListener) context;
        }

        // restore the saved layout state once the lifecycle reaches CREATED, if the adapter already holds data
        getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                // Both ON_CREATE and ON_STOP target CREATED; whichever comes first removes this
                // one-shot observer.
                if (event.getTargetState() == Lifecycle.State.CREATED) {
                    getLifecycle().removeObserver(this);
                    if (adapter != null && !adapter.isDataEmpty()) {
                        restoreLayoutState();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The same key that onSaveInstanceState writes.
            savedLayoutState = savedInstanceState.getParcelable(getStateKey() + "_layout");
        }
    }

    @Override
    public final boolean onCreateActionMode(@NonNull ActionMode mode, @NonNull Menu menu) {

        // A destroyed view returns false without consulting the implementation, so no mode starts.
        if (isViewDestroyed()) return false;
        boolean r = onCreateActionModeImpl(mode, menu);
        if (r) {
            // Selection is turned on and the mode recorded only when the implementation accepts; a
            // false result leaves no mode active.
            adapter.setSelectionMode(true, true);
            actionMode = mode;
        }
        return r;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            // Selects every data position: 4 items give [0, 1, 2, 3].
            int size = adapter.getDataCount();
            ArrayList<Integer> index = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                index.add(i);
            }
            adapter.setSelectedPositions(index);
            return true;
        } else if (item.getItemId() == R.id.menu_inverse_select) {
            // Flips the selection, e.g. 4 items with {0, 2} selected give {1, 3}. If everything
            // was selected, the result is empty and the mode is finished instead.
            int size = adapter.getDataCount();
            ArrayList<Integer> index = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                if (!adapter.isSelected(i)) {
                    index.add(i);
                }
            }
            if (index.isEmpty()) {
                mode.finish();
            } else {
                adapter.setSelectedPositions(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared before the view check, so isActionModeActive and startActionMode2 see no mode
        // even when the view is already gone.
        actionMode = null;
        if (isViewDestroyed()) return;
        adapter.setSelectionMode(false, true);
        onActionModeClosed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Unbinds the kept adapter from the destroyed list; the next onViewCreated attaches
            // the same adapter again.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDetach() {
        scrollListener = null;

        // Any open selection mode is finished before the host goes away.
        if (supportsSelection() && isActionModeActive()) {
            actionMode.finish();
            actionMode = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // A partial movement is discarded, so counting starts from zero after resuming.
        scrollDistance = 0;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (supportsSelection() && adapter != null) {
            // onViewStateRestored reads these positions back and restarts the action mode for
            // them.
            outState.putIntegerArrayList(getStateKey() + "_selected", adapter.getSelectedPositions());
        }
        // The live layout state is preferred; without a layout manager, the pending restored state
        // is passed on so a second save does not lose it.
        if (layoutManager != null) {
            outState.putParcelable(getStateKey() + "_layout", layoutManager.onSaveInstanceState());
        } else if (savedLayoutState != null) {
            outState.putParcelable(getStateKey() + "_layout", savedLayoutState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressView = view.findViewById(R.id.progress);
        messagePanel = view.findViewById(R.id.msg_panel);
        messageView = view.findViewById(R.id.msg);

        retryButton = view.findViewById(R.id.button);
        if (retryButton != null) {
            retryButton.setOnClickListener(this::onRetryClick);
        }

        // The layout manager is installed before the listeners, which read it on every scroll.
        setupLayoutManager();
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                if (scrollListener == null) return;

                // accumulate the distance scrolled in the current direction
                if ((scrollingDown && dy > 0) || (!scrollingDown && dy < 0)) {
                    scrollDistance += dy;
                }
                // Example: scrollingDown true and dy of 12, 12 and 10 add up to 34, which is past
                // 30, so the listener is told onScrolled(true).
                if (scrollDistance > 30 && scrollingDown) {
                    // scrolled down far enough: notify the listener
                    if (!scrollListener.onScrolled(true)) return;
                    scrollingDown = false;
                    scrollDistance = 0;
                } else if (scrollDistance < -30 && !scrollingDown) {
                    // scrolled up far enough: notify the listener
                    if (!scrollListener.onScrolled(false)) return;
                    scrollingDown = true;
                    scrollDistance = 0;
                }
            }
        });

        // checking is scrolling down for loading more data
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!isLoadMoreEnabled()) return;
                if (dy > 0) {
                    mTotalItemCount = layoutManager.getItemCount();
                    // Lists of three or fewer items never trigger loading more.
                    if (mTotalItemCount <= 3) return;
                    mVisibleItemCount = layoutManager.getChildCount();
                    mPastVisiblesItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    if (!mLoadingMoreData) {
                        // Example: 20 items, 5 on screen and first visible 12 give 5 + 12 = 17 >=
                        // 17, so loading starts within three items of the end.
                        if ((mVisibleItemCount + mPastVisiblesItems) >= mTotalItemCount - 3) {
                            if (canLoadMore()) {
                                mLoadingMoreData = true;
                                adapter.showFooter(null);
                            } else {
                                mLoadingMoreData = false;
                                adapter.setFooterVisible(false);
                            }
                        }
                    }
                }
            }
        });

        // initData runs only for the fragment's first view; later views reuse the kept adapter.
        if (adapter == null) {
            initData();
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A fresh start has no selection to bring back.
        if (savedInstanceState == null) return;

        if (supportsSelection()) {
            ArrayList<Integer> positions = savedInstanceState.getIntegerArrayList(getStateKey() + "_selected");
            // An empty or missing list leaves no action mode open.
            if (positions != null && !positions.isEmpty()) {
                startActionMode2();
                adapter.setSelectedPositions(positions);
            }
        }
    }

    protected final void restoreLayoutState() {
        // One-shot: the state is applied at most once, then dropped.
        if (savedLayoutState == null) return;
        layoutManager.onRestoreInstanceState(savedLayoutState);
        savedLayoutState = null;
    }

    protected final void showRetry() {
        setRetryText(getString(R.string.btn_retry));
    }

    protected final void startLoadingMore() {
        mLoadingMoreData = true;
        adapter.showFooter(null);
    }

    protected final void showProgress() {
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    /**
     * When the list already shows data, the message goes into the adapter footer and the list
     * stays visible; only an empty list shows the full message panel.
     */
    protected final void showMessage(String message, boolean showRetry) {
        if (adapter != null && !adapter.isDataEmpty()) {
            adapter.showFooter(message);
        } else {
            if (messagePanel != null)
                messagePanel.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            if (showRetry) {
                if (retryButton != null)
                    retryButton.setVisibility(View.VISIBLE);
            } else {
                if (retryButton != null) {
                    retryButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setupLayoutManager() {
        int firstVisible = 0;
        // Keeps the first visible position if the list already had a layout manager; otherwise it
        // starts at 0.
        if (recyclerView.getLayoutManager() != null) {
            firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstVisible);
    }


}
