/*
 * Base fragment for layouts that hold a RecyclerView with id recycler_view. After the view is
 * created it installs a linear layout manager, a divider and an item animator without change
 * animations, runs the subclass's initViews, and then attaches a scroll listener. If the host
 * context implements OnScrolledListener, scrolling builds up distance and asks the host to hide
 * controls with onScrolled(true) or show them with onScrolled(false). controlsVisible tracks the
 * last state the host accepted. Resume, pause, visibility hints and checkScrollToEnd reset this
 * tracking so the controls come back.
 */
package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseFragOld;
import tw.mivetra.easyreader.util.OnScrolledListener;

public abstract class RecyclerViewFragOld<T extends ViewDataBinding> extends BaseFragOld<T> {

    /**
     * Set in setupLayoutManager; checkScrollToEnd needs it, so it may only run after
     * onViewCreated.
     */
    private RecyclerView.LayoutManager layoutManager;

    // keep watch how much the contents are scrolling
    private int scrollDistance = 0;
    /**
     * Starts true, and changes only when the host accepts a request or a lifecycle reset runs.
     */
    private boolean controlsVisible = true;

    private OnScrolledListener scrollListener = null;

    protected abstract void initViews();

    private void setupLayoutManager() {
        View v = binding.getRoot();
        RecyclerView rv = v.findViewById(R.id.recycler_view);
        if (rv == null) {
            throw new IllegalArgumentException("Use RecyclerViewFrag but without RecyclerView:id (recycler_view)");
        }

        // If the view already has a layout manager, its first visible position is kept across the
        // replacement; the cast assumes that manager is linear. With no manager the list starts at
        // the top.
        int top = 0;
        if (rv.getLayoutManager() != null) {
            top = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        }
        rv.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        rv.scrollToPosition(top);

        rv.setHasFixedSize(true);
        rv.addItemDecoration(new DividerItemDecoration(getContext()));
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turns off the cross-fade on notifyItemChanged, such as footer updates.
        itemAnimator.setSupportsChangeAnimations(false);
        rv.setItemAnimator(itemAnimator);
    }

    private void setupScrollListener() {
        View v = binding.getRoot();
        RecyclerView rv = v.findViewById(R.id.recycler_view);
        if (rv == null) {
            throw new IllegalArgumentException("Use RecyclerViewFrag but without RecyclerView:id (recycler_view)");
        }
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (scrollListener == null) return;
                // Only movement toward the next state counts. With controls visible, dy values of
                // 10, 15 and 10 total 35, which passes 30 and asks the host to hide them; upward
                // scrolls are ignored meanwhile.
                if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                    scrollDistance += dy;
                }
                if (scrollDistance > 30 && controlsVisible) {
                    // If the host refuses, the state and distance are kept, so the next scroll
                    // event asks again.
                    if (!scrollListener.onScrolled(true)) return;
                    controlsVisible = false;
                    scrollDistance = 0;
                } else if (scrollDistance < -30 && !controlsVisible) {
                    if (!scrollListener.onScrolled(false)) return;
                    controlsVisible = true;
                    scrollDistance = 0;
                }
            }
        });
    }

    /**
     * While controls are hidden, they are shown again when the list is empty or fits on screen,
     * since the user cannot scroll up to reveal them. For example, with 4 items where both
     * position 0 and position 3 are fully visible.
     */
    protected final void checkScrollToEnd() {
        if (controlsVisible || scrollListener == null) return;

        int itemCount = layoutManager.getItemCount();
        int firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        if ((itemCount - 1 == ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition()
                && firstVisiblePosition == 0) || itemCount == 0) {
            if (!scrollListener.onScrolled(false)) return;
            controlsVisible = true;
            scrollDistance = 0;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the host only if it implements OnScrolledListener; otherwise
        // scroll tracking stays off.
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
    protected void onResumeAfterPause() {
        // Asks the host to show controls that were hidden before the pause, then resets the
        // tracking whatever the host answers.
        if (!controlsVisible && scrollListener != null) {
            scrollListener.onScrolled(false);
        }
        this.controlsVisible = true;
        this.scrollDistance = 0;
    }

    @Override
    public void onPause() {
        // A partial distance is discarded so it cannot add to scrolling after the pause.
        this.scrollDistance = 0;
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager comes first so that initViews can attach an adapter; the scroll
        // listener is added last.
        setupLayoutManager();
        initViews();
        setupScrollListener();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible marks the controls as shown and resets the distance without calling the
        // host.
        if (isVisibleToUser) {
            controlsVisible = true;
            scrollDistance = 0;
        }
    }
}
