/*
 * Saves and restores the fragment's search ID and query string through a Bundle, on top of
 * whatever the parent class keeps. Restore returns early on a null Bundle, and save always lets
 * the parent write first.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelSearchAllFrag$$Icepick<T extends NovelSearchAllFrag> extends BaseNovelListFrag$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.NovelSearchAllFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mSearchID = H.getLong(state, "mSearchID");
    target.mQueryStr = H.getString(state, "mQueryStr");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putLong(state, "mSearchID", target.mSearchID);
    H.putString(state, "mQueryStr", target.mQueryStr);
  }
}
