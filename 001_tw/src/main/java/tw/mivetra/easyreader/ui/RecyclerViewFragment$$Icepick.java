/*
 * Persists RecyclerViewFragment's load-more flag and its three scroll counters in a Bundle under
 * keys prefixed with this helper's class name, then defers to the BaseFragmentNew helper for the
 * fields declared above it.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class RecyclerViewFragment$$Icepick<T extends RecyclerViewFragment> extends BaseFragmentNew$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RecyclerViewFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null bundle returns immediately, which also skips restoring the superclass fields.
    if (state == null) return;
    target.mPastVisiblesItems = H.getInt(state, "mPastVisiblesItems");
    target.mVisibleItemCount = H.getInt(state, "mVisibleItemCount");
    target.mTotalItemCount = H.getInt(state, "mTotalItemCount");
    target.mLoadingMoreData = H.getBoolean(state, "mLoadingMoreData");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    // The superclass writes first; the keys do not collide because each helper uses its own
    // prefix.
    super.save(target, state);
    H.putInt(state, "mPastVisiblesItems", target.mPastVisiblesItems);
    H.putInt(state, "mVisibleItemCount", target.mVisibleItemCount);
    H.putInt(state, "mTotalItemCount", target.mTotalItemCount);
    H.putBoolean(state, "mLoadingMoreData", target.mLoadingMoreData);
  }
}
