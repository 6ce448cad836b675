package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Bind;

import tw.mivetra.easyreader.R;

/**
 * Base of the list fragments with an optional pull-to-refresh layout. A pull calls
 * onRefresh(true), which reports the start of loading to the subclass; a change of the user
 * visible hint is reported as well. The older lists name these hooks onLoadFinished and
 * onRefreshState, the newer ones onLoadingStateChanged and onVisibilityChanged; each subclass
 * overrides one name of a pair, and both are called.
 */
public abstract class RefreshFragmentNew extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener {

    @Bind(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private boolean visibleHint = true;

    @Override
    public final void onRefresh() {
        onRefresh(true);
    }

    /**
     * manually is true for a pull by the user.
     */
    protected void onRefresh(boolean manually) {
        onLoadingStateChanged(true);
        onLoadFinished(true);
    }

    protected void onLoadingStateChanged(boolean loading) {
    }

    protected void onLoadFinished(boolean refresh) {
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    protected void onRefreshState(boolean visible) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != visibleHint;
        visibleHint = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        if (changed && !isViewDestroyed()) {
            onVisibilityChanged(isVisibleToUser);
            onRefreshState(isVisibleToUser);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * True when there is no view or no host to show results in.
     */
    protected final boolean isUnavailable() {
        return isViewDestroyed() || !isAdded();
    }

    /**
     * The prefix of the keys this fragment saves its list state under.
     */
    protected String getStateKey() {
        return getClass().getName();
    }

    protected final boolean isRefreshing() {
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    protected final void setRefreshEnabled(boolean enabled) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enabled);
        }
    }

    protected final void stopRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected final void stopRefresh() {
        stopRefreshing();
    }
}
