/*
 * Saves and restores the fragment's search ID and query string through a Bundle, so a recreated
 * fragment resumes the same search. The parent helper handles the inherited state: it runs after
 * these fields on restore and before them on save.
 */
package tw.mivetra.easyreader.ui.sites;

import android.os.Bundle;

import icepick.Injector;

public class NovelSearchAllFragment$$Icepick<T extends tw.mivetra.easyreader.ui.sites.NovelSearchAllFragment> extends tw.mivetra.easyreader.ui.RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.sites.NovelSearchAllFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle, the fragment's fields are left at whatever onCreate set.
    if (state == null) return;
    target.mSearchID = H.getLong(state, "mSearchID");
    target.mQueryStr = H.getString(state, "mQueryStr");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putLong(state, "mSearchID", target.mSearchID);
    H.putString(state, "mQueryStr", target.mQueryStr);
  }
}
