/*
 * Base fragment that hosts a RecyclerView with a LinearLayoutManager. It toggles the progress and
 * message views, runs a selection ActionMode over the adapter, reports scroll direction to a host
 * that implements OnScrolledListener, and shows a loading footer when the user scrolls near the
 * end. The scroll position is saved under getStateKey() + "_layout", read back in onCreate, and
 * applied once by restoreLayoutState, either at the first lifecycle event that targets CREATED
 * while the adapter has data, or after a loader's first result. onViewCreated calls createAdapter
 * only when no adapter exists yet.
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

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DefaultItemAnimator;

import butterknife.Bind;

import java.util.ArrayList;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.widget.DividerItemDecoration;
import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;
import tw.mivetra.easyreader.util.OnScrolledListener;

public abstract class RecyclerViewFragment<T extends MyRecyclerAdapter> extends RefreshFragmentNew
        implements ActionMode.Callback {

    /**
     * Survives view recreation: onViewCreated creates it only when null and reattaches it to each
     * new RecyclerView.
     */
    protected T adapter;
    /**
     * Package-private so the Icepick helper saves them; the three counters are refreshed by the
     * load-more scroll listener.
     */
    boolean mLoadingMoreData = false;
    int mPastVisiblesItems, mVisibleItemCount, mTotalItemCount;
    /**
     * Layout state waiting to be applied; restoreLayoutState sets it to null once it has been
     * used.
     */
    private Parcelable savedLayoutState = null;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; non-null means a selection
     * mode is showing.
     */
    private ActionMode actionMode = null;

    protected abstract void createAdapter();

    /**
     * Sums dy only in the direction that would flip controlsVisible and resets whenever the host
     * accepts a change.
     */
    private int scrollAccumulator = 0;
    private static final int THRESHOLD = 30;
    private boolean controlsVisible = true;

    /**
     * The host context when it implements OnScrolledListener; null otherwise and after onDetach.
     */
    private OnScrolledListener scrollListener = null;

    /**
     * Always a LinearLayoutManager created by setupLayoutManager, which the position helpers below
     * rely on when they cast it.
     */
    private androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager;
    @Bind(R.id.recycler_view)
    androidx.recyclerview.widget.RecyclerView mRecyclerView;
    @Bind(R.id.progress)
    View mProgress;
    @Bind(R.id.msg_panel)
    View mMsgPanel;
    @Bind(R.id.msg)
    TextView mMsg;
    @Bind(R.id.button)
    protected Button mButton;

    /**
     * Hides the message only when loading starts, but clears the footer and ends any action mode
     * in both cases.
     */
    @Override
    protected void onLoadingStateChanged(boolean loading) {
        if (loading) {
            hideMessage();
        }
        adapter.setLoadingFooter(false);
        finishActionMode();
    }

    protected final void refreshAdapter() {
        adapter.clearFooterMessage();
    }

    /**
     * Valid only after onViewCreated has run setupLayoutManager.
     */
    protected final int getFirstVisiblePosition() {
        return ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager)
                .findFirstVisibleItemPosition();
    }

    protected final int getLastVisiblePosition() {
        return ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager)
                .findLastVisibleItemPosition();
    }

    protected final void finishLoadingMore() {
        mLoadingMoreData = false;
        adapter.setLoadingFooter(false);
    }

    /**
     * Empties the list and swaps in the progress view, with refresh disabled, before a full
     * reload.
     */
    protected final void resetForReload() {
        hideMessage();
        stopRefresh();
        setRefreshEnabled(false);
        adapter.clearItems();
        showProgress();
    }

    protected final void resetScrollState() {
        controlsVisible = true;
        scrollAccumulator = 0;
    }

    /**
     * Shows the selection count as the title, such as "3"; does nothing when no mode is active.
     */
    protected void setActionModeTitle(int sel) {
        if (actionMode == null) {
            return;
        }
        actionMode.setTitle(Integer.toString(sel));
    }

    protected final void startActionMode2() {
        if (actionMode != null) {
            return;
        }
        // The guard above only covers a mode that already exists; the field itself is set later by
        // onCreateActionMode.
        getActivity().startActionMode(this);
    }

    protected final void finishActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.finish();
    }

    protected final void startLoadingMore() {
        mLoadingMoreData = true;
        adapter.setLoadingFooter(true);
    }

    protected final void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If adapter has not empty data, it'll try to update
     * the footer message of adapter. Otherwise shows msg_panel and
     * sets message text to TextView and controls the button state .
     */
    protected final void showMessage(String msgText, boolean showButton) {
        // When the list already has rows, the error goes into the adapter footer so the data stays
        // visible; the panel is used only for an empty list.
        if (adapter != null && !adapter.isEmpty()) {
            adapter.showFooterError(msgText);
            return;
        }
        if (mMsgPanel != null) {
            mMsgPanel.setVisibility(View.VISIBLE);
        }
        mMsg.setVisibility(View.VISIBLE);
        mMsg.setText(msgText);
        // The button is shown only when asked for and hidden otherwise, so a panel reused from an
        // earlier message drops a stale button.
        if (showButton && mButton != null) {
            mButton.setVisibility(View.VISIBLE);
        } else if (mButton != null) {
            mButton.setVisibility(View.GONE);
        }
    }

    protected final void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    protected final void hideMessage() {
        if (isUnavailable()) {
            return;
        }
        if (mMsgPanel != null) {
            mMsgPanel.setVisibility(View.GONE);
        }
        mMsg.setVisibility(View.GONE);
        if (mButton != null) {
            mButton.setVisibility(View.GONE);
        }
    }

    protected final void scheduleScrollCheck() {
        if (isUnavailable()) {
            return;
        }
        if (mRecyclerView == null) {
            return;
        }
        // Posting runs the check from the RecyclerView's message queue after the caller returns,
        // instead of inline.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyScrollState();
            }
        });
    }

    private void notifyScrollState() {
        if (isUnavailable()) {
            return;
        }
        // Only matters while the controls are hidden: if the whole list fits on screen the user
        // cannot scroll up to bring them back.
        if (!controlsVisible && scrollListener != null) {
            int count = layoutManager.getItemCount();
            int pos1st = ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager)
                    .findFirstVisibleItemPosition();
            int posLast = ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
            // Reads as (last item visible and first item visible) or empty: with 5 items showing 0
            // through 4 it asks to show; with 0 items the positions are -1, so only count == 0
            // matches.
            if (count - 1 == posLast && pos1st == 0 || count == 0) {
                // The state changes only if the host accepts the request.
                if (scrollListener.onScrolled(false)) {
                    controlsVisible = true;
                    scrollAccumulator = 0;
                }
            }
        }
    }

    /* action mode related*/

    protected boolean isSelectionEnabled() {
        return false;
    }

    protected boolean isLoadMoreEnabled() {
        return false;
    }

    protected boolean hasMoreData() {
        return false;
    }

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Whether a loader's first result restores the saved scroll position.
     */
    protected boolean shouldRestoreLayoutState() {
        return true;
    }

    protected void onActionModeFinished() {
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (isUnavailable()) {
            return false;
        }
        // Selection is enabled on the adapter, and the mode recorded, only when the subclass hook
        // accepts the mode.
        if (onCreateActionModeImp(mode, menu)) {
            adapter.setSelectionEnabled(true, true);
            actionMode = mode;
            return true;
        }
        return false;
    }

    /**
     * A subclass that turns selection on must override this hook, otherwise creating the mode
     * throws.
     */
    protected boolean onCreateActionModeImp(ActionMode mode, Menu menu) {
        if (isSelectionEnabled()) {
            throw new IllegalArgumentException("Not override onCreateActionModeImp");
        }
        return false;
    }

    /**
     * Applies the state once; clearing it stops a later load from jumping back to the old
     * position.
     */
    protected final void restoreLayoutState() {
        if (savedLayoutState == null) {
            return;
        }
        // Restore previous scroll position
        layoutManager.onRestoreInstanceState(savedLayoutState);
        savedLayoutState = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_all: {
                // Select all
                int size = adapter.getLastDataPosition();
                ArrayList<Integer> positions = new ArrayList<Integer>(size);
                for (int i = 0; i < size; i++) {
                    positions.add(i);
                }
                adapter.setSelectedPositions(positions);
                return true;
            }
            case R.id.menu_inverse_select: {
                // Revert selected
                int size = adapter.getLastDataPosition();
                ArrayList<Integer> positions = new ArrayList<Integer>(size);
                for (int i = 0; i < size; i++) {
                    if (!adapter.isSelected(i)) {
                        positions.add(i);
                    }
                }
                if (!positions.isEmpty()) {
                    adapter.setSelectedPositions(positions);
                } else {
                    mode.finish();
                }
                return true;
            }
            default:
                return false;
        }
    }

    /* Interface related */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement OnScrolledListener get no scroll callbacks; each use checks
        // for null.
        if (context instanceof OnScrolledListener) {
            scrollListener = (OnScrolledListener) context;
        }
        // This observer removes itself on the first event whose target state is CREATED. It restores layout
        // state only when the adapter already holds data; otherwise restoring waits for a load.
        getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event.getTargetState() != Lifecycle.State.CREATED) {
                    return;
                }
                getLifecycle().removeObserver(this);
                if (adapter == null || adapter.isEmpty()) {
                    return;
                }
                restoreLayoutState();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the layout state is read here; the selection is restored later in
            // onViewStateRestored, once the adapter exists.
            savedLayoutState = savedInstanceState.getParcelable(getStateKey() + "_layout");
        }
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared before the availability check so that startActionMode2 can start a new mode
        // afterwards.
        actionMode = null;
        if (isUnavailable()) {
            return;
        }
        adapter.setSelectionEnabled(false, true);
        onActionModeFinished();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.onItemsUpdated();
        }
    }

    @Override
    public void onDetach() {
        scrollListener = null;
        // Only fragments with selection enabled end an open mode when they detach.
        if (isSelectionEnabled() && isActionModeActive()) {
            actionMode.finish();
            actionMode = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Drops any partial scroll so that it cannot add to the next gesture after resuming.
        scrollAccumulator = 0;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection goes under "_selected" and comes back in onViewStateRestored.
        if (isSelectionEnabled() && adapter != null) {
            // Save selected items
            outState.putIntegerArrayList(getStateKey() + "_selected", adapter.getSelectedPositions());
        }

        // Save layout state
        if (layoutManager != null) {
            // Prefers the live manager; if there is no view yet, it re-saves the pending state so
            // an unapplied position survives another save.
            outState.putParcelable(getStateKey() + "_layout", layoutManager.onSaveInstanceState());
        } else if (savedLayoutState != null) {
            outState.putParcelable(getStateKey() + "_layout", savedLayoutState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mButton != null) {
            mButton.setOnClickListener(this::onButtonClick);
        }

        // Replaces any existing manager while keeping its first visible position; it must run
        // before the adapter is attached.
        setupLayoutManager();
        // Setup recycler view
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mRecyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx,
                    int dy) {
                if (scrollListener == null) {
                    return;
                }
                // Counts only down-scrolls while the controls are visible and up-scrolls while
                // hidden: dy 12, 12, 12 totals 36, passes 30 and asks to hide.
                if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                    scrollAccumulator += dy;
                }
                // The flag and the sum change only if the host returns true; otherwise the sum
                // keeps growing and the host is asked again on the next scroll.
                if (scrollAccumulator > THRESHOLD && controlsVisible) {
                    if (scrollListener.onScrolled(true)) {
                        controlsVisible = false;
                        scrollAccumulator = 0;
                    }
                } else if (scrollAccumulator < -THRESHOLD && !controlsVisible) {
                    if (scrollListener.onScrolled(false)) {
                        controlsVisible = true;
                        scrollAccumulator = 0;
                    }
                }
            }
        });

        mRecyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx,
                    int dy) {
                if (!isLoadMoreEnabled()) {
                    return;
                }
                if (dy > 0) { // check for scroll down
                    mTotalItemCount = layoutManager.getItemCount();
                    // Lists of 3 items or fewer never trigger load-more.
                    if (mTotalItemCount <= 3) {
                        return;
                    }
                    mVisibleItemCount = layoutManager.getChildCount();
                    mPastVisiblesItems = ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager)
                            .findFirstVisibleItemPosition();

                    if (!mLoadingMoreData) {
                        // Triggers within 3 rows of the end: 20 items with the first visible at 12
                        // and 5 visible gives 17 >= 17; the flag then stays set until
                        // finishLoadingMore clears it.
                        if ((mVisibleItemCount + mPastVisiblesItems) >= mTotalItemCount - 3) {
                            if (hasMoreData()) {
                                mLoadingMoreData = true;
                                adapter.setLoadingFooter(true);
                            } else {
                                mLoadingMoreData = false;
                                adapter.setLoadingFooter(false);
                            }
                        }
                    }
                }
            }
        });

        // Create adapter
        if (adapter == null) {
            createAdapter();
        }
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && isSelectionEnabled()) {
            // Restore selected items
            ArrayList<Integer> positions = savedInstanceState
                    .getIntegerArrayList(getStateKey() + "_selected");
            // An empty or missing list skips starting the mode, so no empty selection mode
            // appears.
            if (positions != null && !positions.isEmpty()) {
                startActionMode2();
                adapter.setSelectedPositions(positions);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (!visible) {
            return;
        }
        // Becoming visible always resets to the shown state; the host is told only when the
        // controls were hidden, and its answer is ignored.
        if (!controlsVisible && scrollListener != null) {
            scrollListener.onScrolled(false);
        }
        controlsVisible = true;
        scrollAccumulator = 0;
    }

    public void onButtonClick(View view) {
    }

    private void setupLayoutManager() {
        int pos1st = 0;
        // When replacing a manager, its first visible position is kept; a new view starts at 0.
        if (mRecyclerView.getLayoutManager() != null) {
            pos1st = ((androidx.recyclerview.widget.LinearLayoutManager) mRecyclerView
                    .getLayoutManager()).findFirstVisibleItemPosition();
        }
        layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.scrollToPosition(pos1st);
    }

}
