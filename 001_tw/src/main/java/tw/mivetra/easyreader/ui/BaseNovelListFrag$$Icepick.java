/*
 * Saves and restores the fragment's mOpenDataBundle in the state Bundle with Icepick. It chains to
 * the RecyclerLoaderFragment saver so that the parent's fields are kept too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class BaseNovelListFrag$$Icepick<T extends BaseNovelListFrag> extends RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.BaseNovelListFrag$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null state means there is nothing to restore, so the field keeps its initial null.
    if (state == null) return;
    target.mOpenDataBundle = H.getBundle(state,"mOpenDataBundle");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBundle(state, "mOpenDataBundle", target.mOpenDataBundle);
  }
}
