/*
 * Writes the fragment's three @State fields into a Bundle and reads them back, chaining to the
 * parent class's helper so inherited state is saved and restored too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelListFrag$$Icepick<T extends tw.mivetra.easyreader.ui.NovelListFrag> extends tw.mivetra.easyreader.ui.BaseNovelListFrag$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.NovelListFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the fields keep their defaults.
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
