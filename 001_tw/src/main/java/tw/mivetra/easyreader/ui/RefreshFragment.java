/*
 * Base fragment for pull-to-refresh screens. It registers itself as the listener of the optional
 * SwipeRefreshLayout and leaves onRefresh to subclasses. It wraps the layout in final helpers that
 * do nothing when the layout is absent. The mLoading flag is tracked apart from the spinner and is
 * kept across state saves by RefreshFragment$$Icepick.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Bind;

import tw.mivetra.easyreader.R;

public abstract class RefreshFragment extends DataRetainFragment implements SwipeRefreshLayout.OnRefreshListener {

    @Bind(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Package-visible so the Icepick companion can read and write it. It says nothing about
     * whether the spinner is currently shown.
     */
    boolean mLoading = false;

    protected final boolean isLoading() {
        return mLoading;
    }

    protected final boolean isRefreshing() {
        // Returns false rather than throwing when the layout was not bound.
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    protected final void setLoading(boolean v) {
        mLoading = v;
    }

    protected final void setChildScrollUpCallback(SwipeRefreshLayout.OnChildScrollUpCallback cb) {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setOnChildScrollUpCallback(cb);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without the layout there is no swipe gesture, so the user can never trigger onRefresh.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    protected final void stopRefreshing() {
        if (mSwipeRefreshLayout == null) return;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    protected final void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout == null) return;
        if (refreshing) {
            // posted so the indicator shows even before the layout has been measured
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because unbind may have cleared the field between posting and
                    // running.
                    if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected final void setSwipeEnabled(boolean enabled) {
        if (mSwipeRefreshLayout == null) return;
        mSwipeRefreshLayout.setEnabled(enabled);
    }

}
