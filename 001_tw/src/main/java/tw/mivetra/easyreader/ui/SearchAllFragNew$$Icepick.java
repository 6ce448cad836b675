/*
 * Saves and restores SearchAllFragNew's mSearchID and mQueryStr in a Bundle, on top of the base
 * class's state. restore leaves the fields untouched when the bundle is null; save runs the
 * superclass first, and restore runs it last.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class SearchAllFragNew$$Icepick<T extends SearchAllFragNew> extends BaseNovelListFragNew$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.SearchAllFragNew$$Icepick.");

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
