/*
 * Sets up the RecyclerView that each subclass layout must provide (id recycler_view) plus an
 * optional SwipeRefreshLayout, then manages paging and scroll state. onBindingCreated builds a
 * linear layout manager, divider and animator, then creates and attaches the adapter. While
 * resumed, an adapter data observer watches changes. When the list is empty or fully visible from
 * the top and the host's OnScrolledListener agrees, the load state is reset; an emptied list that
 * had been scrolled goes back to the top. addLoadMoreListener asks the subclass for more data when
 * scrolling down near the end, and the layout manager state is saved and restored with instance
 * state.
 */
package tw.mivetra.easyreader.ui.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.MyDividerItemDecoration;
import tw.mivetra.easyreader.util.OnScrolledListener;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class RecyclerViewFragment<A extends BaseRecyclerAdapter<?, ?>, T extends BaseViewModel, V extends ViewDataBinding>
    extends BaseFrag<T, V> {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BaseRecyclerAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Host activity's listener when it implements OnScrolledListener; its onScrolled(false) result
     * gates each load-state reset.
     */
    private OnScrolledListener scrollListener = null;

    private int dataPosition = 0;
    private boolean readyToLoad = true;
    /**
     * Tracks registration so the data observer is never registered twice or unregistered when
     * absent.
     */
    private boolean observing = false;
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // For example, with 10 items and positions 0 to 9 all on screen, first is 0 and last
            // is 9, so 9+1 >= 10 holds and the listener is asked whether to reset.
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            int count = getAdapter().getItemCount();
            if ((count == 0 || (last + 1 >= count && first == 0))
                    && scrollListener != null && scrollListener.onScrolled(false)) {
                readyToLoad = true;
                dataPosition = 0;
            }
            if (last > 0 && count == 0) { // 目前items是空的，但是之前捲動過 --> 初始清單或是刷新清單，都要將view的位置重設
                // Posted so the scroll runs after the current change notification rather than
                // inside it.
                recyclerView.post(() -> scrollToTop());
            }
        }

        private void scrollToTop() {
            recyclerView.scrollToPosition(0);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Removals can shrink the list until it fits on screen, so they get the same check as
            // a full change.
            onChanged();
        }
    };

    // override me
    protected abstract BaseRecyclerAdapter createAdapter();

    // override me
    protected boolean hasMoreDataToLoad() {
        // Any subclass calling addLoadMoreListener must override this, because the scroll callback
        // calls it.
        throw new RuntimeException("Not override 'hasMoreDataToLoad'");
    }

    protected final void onLoadMoreHook() {

    }

    // override me
    protected void readyToLoadMoreData() {
        // Must be overridden for the same reason as hasMoreDataToLoad: the scroll callback calls
        // it near the end of the list.
        throw new RuntimeException("Not override 'readyToLoadMoreData'");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScrolledListener) {
            scrollListener = (OnScrolledListener) context;
        }
    }

    @Override
    public void onDetach() {
        scrollListener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer runs only while the fragment is resumed; it is removed here and added back
        // in onResume.
        if (observing && adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
            observing = false;
        }
        dataPosition = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!observing && adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
            observing = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (layoutManager != null) {
            // Saved only when a layout manager exists, which means a view was created.
            outState.putParcelable("_layout_manager", layoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Skips restoring when there is no view yet or nothing was saved.
        if (layoutManager == null || savedInstanceState == null) {
            return;
        }
        Parcelable state = savedInstanceState.getParcelable("_layout_manager");
        if (state != null) {
            layoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onBindingCreated(V binding) {
        // Throws when the layout lacks recycler_view, so every subclass layout must define it.
        recyclerView = binding.getRoot().findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            throw new IllegalArgumentException("Use RecyclerViewFrag but without RecyclerView:id (recycler_view)");
        }
        setupRecycler(recyclerView);

        // Optional here; getRefreshLayout throws later if a subclass asks for it and the layout
        // lacks it.
        refreshLayout = binding.getRoot().findViewById(R.id.refresh_layout);
        if (refreshLayout != null) {
            UiUtils.applyRefreshColors(refreshLayout);
        }

        // A new adapter comes with each view; the data observer is registered in the following
        // onResume.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void setupRecycler(RecyclerView recycler) {
        // If the RecyclerView already has a layout manager, its first fully visible position is
        // kept and scrolled back to after the new manager is installed. The value is -1 when no
        // item is fully visible.
        int previousVisiblePosition = -1;
        if (recycler.getLayoutManager() != null) {
            previousVisiblePosition = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // 保留原本捲動的位置
        layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);
        if (previousVisiblePosition != -1) {
            recycler.scrollToPosition(previousVisiblePosition);
        }
        // Declares that adapter changes do not change the RecyclerView's own size, which saves
        // re-measuring the parent.
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new MyDividerItemDecoration(requireContext(), layoutManager.getOrientation()));

        SimpleItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, item change notifications rebind in place without a
        // cross-fade.
        animator.setSupportsChangeAnimations(false);
        recycler.setItemAnimator(animator);
    }

    /**
     * Same reset as in the data observer, but without the visibility check.
     */
    private void resetLoadState() {
        if (scrollListener != null && scrollListener.onScrolled(false)) {
            readyToLoad = true;
            dataPosition = 0;
        }
    }

    protected final A getAdapter() {
        return (A) adapter;
    }

    protected final int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    protected final int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    /**
     * Runs resetLoadState 250 ms later on the RecyclerView's handler, so the view must already
     * exist.
     */
    protected final void scheduleReadyState() {
        recyclerView.postDelayed(() -> resetLoadState(), 250);
    }

    protected final SwipeRefreshLayout getRefreshLayout() {
        if (refreshLayout == null) {
            throw new IllegalArgumentException("Use SwipeRefreshLayout but without SwipeRefreshLayout:id (refresh_layout)");
        }
        return refreshLayout;
    }

    protected final void addLoadMoreListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger loading.
                if (dy > 0) {
                    if (hasMoreDataToLoad()) {
                        int allItemCount = layoutManager.getItemCount();
                        if (allItemCount <= 4) { // 目前或歷史的清單太少不處理
                            return;
                        }
                        // For example, with 20 items, 6 attached children and first visible 10,
                        // 6+10 = 16 >= 20-4, so more data is requested. It fires again on each
                        // further scroll event while this holds.
                        if (layoutManager.getChildCount() + getFirstVisiblePosition() >= allItemCount - 4) {
                            readyToLoadMoreData();
                        }
                    }
                }
            }
        });
    }
}
