package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class NovelListFrag$$Icepick<T extends tw.mivetra.easyreader.ui.NovelListFrag> extends tw.mivetra.easyreader.ui.BaseNovelListFrag$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.NovelListFrag$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved state the fields keep their declared defaults.
    if (state == null) return;
    target.mNextURL = H.e(state, "mNextURL");
    target.mUsedURL = H.e(state, "mUsedURL");
    target.mSortIdx = H.c(state, "mSortIdx");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Keys are the field names, so renaming a field loses its saved value.
    super.save(target, state);
    H.j(state, "mNextURL", target.mNextURL);
    H.j(state, "mUsedURL", target.mUsedURL);
    H.h(state, "mSortIdx", target.mSortIdx);
  }
}
