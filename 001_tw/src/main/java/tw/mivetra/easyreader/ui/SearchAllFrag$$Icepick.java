/*
 * Saves and restores SearchAllFrag's adShown, searching and clickCount fields in a Bundle through
 * Injector.Helper, and chains to BaseFragment$$Icepick so inherited fields are saved and restored
 * too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class SearchAllFrag$$Icepick<T extends SearchAllFrag> extends BaseFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.SearchAllFrag$$Icepick.");
  /**
   * A null bundle means there is no saved state, so the fields keep their defaults and the
   * superclass restore is skipped as well.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.adShown = H.getBoolean(state, "mAdShown");
    target.searching = H.getBoolean(state, "mSearching");
    target.clickCount = H.getInt(state, "mClickCount");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mAdShown", target.adShown);
    H.putBoolean(state, "mSearching", target.searching);
    H.putInt(state, "mClickCount", target.clickCount);
  }
}
