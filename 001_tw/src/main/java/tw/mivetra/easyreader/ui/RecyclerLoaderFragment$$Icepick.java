/*
 * Saves and restores RecyclerLoaderFragment's mLoaderIsRunning flag in a Bundle under keys
 * prefixed with this helper's class name, then chains to the RecyclerViewFragment helper for the
 * inherited scroll fields.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class RecyclerLoaderFragment$$Icepick<T extends RecyclerLoaderFragment> extends RecyclerViewFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RecyclerLoaderFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null bundle returns before super.restore, so the inherited fields keep their current
    // values too.
    if (state == null) return;
    target.mLoaderIsRunning = H.getBoolean(state, "mLoaderIsRunning");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mLoaderIsRunning", target.mLoaderIsRunning);
  }
}
