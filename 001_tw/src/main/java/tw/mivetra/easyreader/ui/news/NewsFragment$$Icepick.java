/*
 * Saves and restores NewsFragment's mLastId in a Bundle, under a key prefixed with this class's
 * name, and chains to the superclass helper for inherited state.
 */
package tw.mivetra.easyreader.ui.news;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.RecyclerViewFragmentOld$$Icepick;

public class NewsFragment$$Icepick<T extends NewsFragment> extends RecyclerViewFragmentOld$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.news.NewsFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so every field keeps its current value.
    if (state == null) return;
    target.mLastId = H.getInt(state, "mLastId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastId", target.mLastId);
  }
}
