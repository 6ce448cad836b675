/*
 * Copies RecyclerViewFragmentOld's load-more counters and pending flag to and from a Bundle,
 * handing inherited fields to BaseFragmentNew$$Icepick. Restoring reads this class's four keys
 * before the parent's; saving lets the parent write first. A null bundle skips restoring entirely,
 * parent fields included.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class RecyclerViewFragmentOld$$Icepick<T extends tw.mivetra.easyreader.ui.RecyclerViewFragmentOld>
        extends BaseFragmentNew$$Icepick<T> {

    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RecyclerViewFragmentOld$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        // Keys are the field names, prefixed by the helper, so they cannot collide with the parent
        // saver's keys.
        target.mPastVisiblesItems = H.getInt(state, "mPastVisiblesItems");
        target.mVisibleItemCount = H.getInt(state, "mVisibleItemCount");
        target.mTotalItemCount = H.getInt(state, "mTotalItemCount");
        target.mLoadingMoreData = H.getBoolean(state, "mLoadingMoreData");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putInt(state, "mPastVisiblesItems", target.mPastVisiblesItems);
        H.putInt(state, "mVisibleItemCount", target.mVisibleItemCount);
        H.putInt(state, "mTotalItemCount", target.mTotalItemCount);
        H.putBoolean(state, "mLoadingMoreData", target.mLoadingMoreData);
    }
}
