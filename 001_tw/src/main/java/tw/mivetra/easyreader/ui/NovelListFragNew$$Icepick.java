/*
 * Copies NovelListFragNew's two paging URLs and its sort index into and out of a saved-state
 * Bundle, and calls the base class helper so the inherited fields are saved and restored too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelListFragNew$$Icepick<T extends NovelListFragNew> extends BaseNovelListFragNew$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.NovelListFragNew$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so the fields keep their declared defaults and
    // the base helper is not called.
    if (state == null) return;
    target.mNextURL = H.getString(state, "mNextURL");
    target.mUsedURL = H.getString(state, "mUsedURL");
    target.mSortIdx = H.getInt(state, "mSortIdx");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mNextURL", target.mNextURL);
    H.putString(state, "mUsedURL", target.mUsedURL);
    H.putInt(state, "mSortIdx", target.mSortIdx);
  }
}
