/*
 * Saves and restores EPubActivity's page position, read-log flag and last chapter index in a
 * Bundle through Icepick, chaining to NovelAdActivity's helper for the inherited state.
 */
package tw.mivetra.easyreader.ui.novel.epub;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.novel.NovelAdActivity$$Icepick;

public class EPubActivity$$Icepick<T extends EPubActivity> extends NovelAdActivity$$Icepick<T> {
    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.novel.epub.EPubActivity$$Icepick.");
    @Override public void restore(T target, Bundle state) {
        // A null Bundle means nothing was saved, so the fields keep their defaults and the parent
        // restore is skipped as well.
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
