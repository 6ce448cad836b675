/*
 * Writes the fragment's query into a state Bundle under the key mQuery after the parent's fields
 * are saved, and on restore reads it back before the parent's restore, skipping a null Bundle.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class MyDownloadFrag$$Icepick<T extends MyDownloadFrag> extends ListViewFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.MyDownloadFrag$$Icepick.");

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
