/*
 * Saves and restores MainActivity's three selection ints in a Bundle, under keys prefixed with the
 * helper's class-name string. Save writes the base class's values first, and restore reads these
 * three before handing over to the base class.
 */
package tw.mivetra.easyreader;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.BaseActivity$$Icepick;

public class MainActivity$$Icepick<T extends MainActivity> extends BaseActivity$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.MainActivity$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With a null bundle the three fields keep their initial -1, and the base restore is skipped
    // as well.
    if (state == null) {
      return;
    }
    target.selectedToolId = H.getInt(state, "mToolSelectedItemId");
    target.selectedNovelIdx = H.getInt(state, "mToolSelectedNovelIdx");
    target.selectedNavId = H.getInt(state, "mNavCurSelectedId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mToolSelectedItemId", target.selectedToolId);
    H.putInt(state, "mToolSelectedNovelIdx", target.selectedNovelIdx);
    H.putInt(state, "mNavCurSelectedId", target.selectedNavId);
  }
}
