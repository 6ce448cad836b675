/*
 * Writes mPagePos, mHasLog and mLastPageIdx of a PagedTxtNovelActivity into a Bundle under keys
 * prefixed with this class's name and reads them back. It chains to the parent helper for
 * inherited fields.
 */
package tw.mivetra.easyreader.ui.novel.txt;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.novel.NovelAdActivity$$Icepick;

public class PagedTxtNovelActivity$$Icepick<T extends PagedTxtNovelActivity> extends NovelAdActivity$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.novel.txt.PagedTxtNovelActivity$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so the fields keep their initial values.
    if (state == null) return;
    target.mPagePos = H.getInt(state, "mPagePos");
    target.mHasLog = H.getBoolean(state, "mHasLog");
    target.mLastPageIdx = H.getInt(state, "mLastPageIdx");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mPagePos", target.mPagePos);
    H.putBoolean(state, "mHasLog", target.mHasLog);
    H.putInt(state, "mLastPageIdx", target.mLastPageIdx);
  }
}
