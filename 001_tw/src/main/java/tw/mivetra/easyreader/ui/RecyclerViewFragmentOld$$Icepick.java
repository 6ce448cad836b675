package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

/**
 * Extends the parent's injector, so the super calls handle the BaseFragmentNew fields.
 */
public class RecyclerViewFragmentOld$$Icepick<T extends tw.mivetra.easyreader.ui.RecyclerViewFragmentOld>
        extends BaseFragmentNew$$Icepick<T> {

    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RecyclerViewFragmentOld$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        // No state on first creation; every field keeps its initial value.
        if (state == null) {
            return;
        }
        target.mPastVisiblesItems = H.b(state, "mPastVisiblesItems");
        target.mVisibleItemCount = H.b(state, "mVisibleItemCount");
        target.mTotalItemCount = H.b(state, "mTotalItemCount");
        // A load that was running when the state was saved still counts as running after restore,
        // until finishLoadingMore clears it.
        target.mLoadingMoreData = H.a(state, "mLoadingMoreData");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        // Each key must match the one read in restore.
        super.save(target, state);
        H.f(state, "mPastVisiblesItems", target.mPastVisiblesItems);
        H.f(state, "mVisibleItemCount", target.mVisibleItemCount);
        H.f(state, "mTotalItemCount", target.mTotalItemCount);
        H.e(state, "mLoadingMoreData", target.mLoadingMoreData);
    }
}
