/*
 * Saves and restores the two paging URLs, mNextURL and mUsedURL, in the instance-state Bundle
 * under keys prefixed with this class name, alongside BaseNovelListFrag's saved state; a null
 * Bundle restores nothing.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelSearchFrag$$Icepick<T extends NovelSearchFrag> extends BaseNovelListFrag$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.NovelSearchFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mNextURL = H.getString(state, "mNextURL");
    target.mUsedURL = H.getString(state, "mUsedURL");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mNextURL", target.mNextURL);
    H.putString(state, "mUsedURL", target.mUsedURL);
  }
}
