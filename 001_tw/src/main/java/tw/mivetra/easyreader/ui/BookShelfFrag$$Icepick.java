/*
 * Saves the search query mQuery into the state bundle under a class-prefixed key and restores it,
 * chaining to the parent helper for inherited fields; a null bundle skips the whole restore.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

/**
 * Saves and restores the search query of {@link BookShelfFrag}.
 */
public class BookShelfFrag$$Icepick<T extends BookShelfFrag> extends RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.BookShelfFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mQuery = H.getString(state, "mQuery");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mQuery", target.mQuery);
  }
}
