package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class RecyclerViewFragment$$Icepick<T extends RecyclerViewFragment> extends BaseFragmentNew$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RecyclerViewFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null state leaves the fields unchanged. A load-more flag saved as true keeps blocking new
    // triggers after restore until finishLoadingMore runs. Save calls super first; restore calls
    // it last.
    if (state == null) return;
    target.mPastVisiblesItems = H.c(state, "mPastVisiblesItems");
    target.mVisibleItemCount = H.c(state, "mVisibleItemCount");
    target.mTotalItemCount = H.c(state, "mTotalItemCount");
    target.mLoadingMoreData = H.a(state, "mLoadingMoreData");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.h(state, "mPastVisiblesItems", target.mPastVisiblesItems);
    H.h(state, "mVisibleItemCount", target.mVisibleItemCount);
    H.h(state, "mTotalItemCount", target.mTotalItemCount);
    H.f(state, "mLoadingMoreData", target.mLoadingMoreData);
  }
}
