/*
 * Saves and restores NovelSearchFragment's two paging URLs, mNextURL and mUsedURL, in the
 * instance-state Bundle, on top of the parent class's own save and restore.
 */
package tw.mivetra.easyreader.ui.sites;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.RecyclerLoaderFragment$$Icepick;

public class NovelSearchFragment$$Icepick<T extends NovelSearchFragment> extends RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.sites.NovelSearchFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle nothing is restored, including the parent's fields.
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
