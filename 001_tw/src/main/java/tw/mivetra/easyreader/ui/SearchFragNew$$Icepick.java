/*
 * Saves and restores SearchFragNew's two paging URLs, mNextURL and mUsedURL, in the state Bundle
 * through Icepick. It chains to the BaseNovelListFragNew helper so the parent's saved fields go
 * along too.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class SearchFragNew$$Icepick<T extends SearchFragNew> extends tw.mivetra.easyreader.ui.BaseNovelListFragNew$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.SearchFragNew$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so neither these fields nor the parent's are
    // touched.
    if (state == null) {
      return;
    }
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
