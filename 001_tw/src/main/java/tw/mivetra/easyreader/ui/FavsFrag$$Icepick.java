/*
 * Saves FavsFrag's search text into a Bundle under "mQuery" and restores it, chaining to the
 * ListViewFragment handler for the inherited state; a null Bundle restores nothing.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class FavsFrag$$Icepick<T extends FavsFrag> extends ListViewFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.FavsFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.query = H.getString(state, "mQuery");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mQuery", target.query);
  }

}
