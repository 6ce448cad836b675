/*
 * Copies the fragment's mUUID into and out of a Bundle under a key built from this class name.
 * restore returns at once on a null bundle, so a fresh fragment keeps its own fields, and save
 * writes after the parent injector.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class BaseFragmentNew$$Icepick<T extends BaseFragmentNew> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.BaseFragmentNew$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mUUID = H.getString(state, "mUUID");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mUUID", target.mUUID);
  }
}
