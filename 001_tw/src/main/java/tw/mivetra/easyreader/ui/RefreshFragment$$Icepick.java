/*
 * Saves and restores the mLoading flag through a Bundle, chaining to the BaseFragment counterpart
 * so inherited fields travel too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class RefreshFragment$$Icepick<T extends RefreshFragment> extends BaseFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.RefreshFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null state means nothing was saved, so neither this flag nor superclass fields are
    // restored.
    if (state == null) return;
    target.mLoading = H.getBoolean(state, "mLoading");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mLoading", target.mLoading);
  }
}
