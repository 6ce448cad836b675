/*
 * Saves NovelListFragment's two paging URLs and sort index into a Bundle under keys that match the
 * field names, and restores them from it, chaining to the parent class's helper so inherited state
 * is saved and restored too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelListFragment$$Icepick<T extends NovelListFragment> extends RecyclerLoaderFragment$$Icepick<T> { private static final Injector.Helper HELPER = new Injector.Helper("tw.mivetra.easyreader.ui.NovelListFragment$$Icepick."); @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so nothing is restored, not even the inherited
    // fields.
    if (state == null) return;
    target.mNextURL = HELPER.getString(state, "mNextURL");
    target.mUsedURL = HELPER.getString(state, "mUsedURL");
    target.mSortIdx = HELPER.getInt(state, "mSortIdx");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putString(state, "mNextURL", target.mNextURL);
    HELPER.putString(state, "mUsedURL", target.mUsedURL);
    HELPER.putInt(state, "mSortIdx", target.mSortIdx);
  } }
