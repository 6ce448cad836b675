/*
 * Saves and restores the fragment's mOpenDataBundle in the instance-state Bundle through Icepick,
 * and chains to the parent fragment's saver so inherited fields are handled as well.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class BaseNovelListFragNew$$Icepick<T extends BaseNovelListFragNew> extends RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.BaseNovelListFragNew$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mOpenDataBundle = H.getBundle(state, "mOpenDataBundle");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBundle(state, "mOpenDataBundle", target.mOpenDataBundle);
  }
}
