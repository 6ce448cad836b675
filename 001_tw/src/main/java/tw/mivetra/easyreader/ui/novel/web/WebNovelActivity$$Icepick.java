/*
 * Saves and restores six WebNovelActivity fields in a Bundle for Icepick, chaining to the
 * BaseNovelActivity helper so base-class state is kept as well.
 */
package tw.mivetra.easyreader.ui.novel.web;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.novel.BaseNovelActivity$$Icepick;

public class WebNovelActivity$$Icepick<T extends WebNovelActivity> extends BaseNovelActivity$$Icepick<T> {
    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.novel.web.WebNovelActivity$$Icepick.");

    /**
     * A null Bundle returns at once and leaves every field at its initial value; base state is
     * restored after this class's fields, while save writes base state first.
     */
    @Override 
    public void restore(T target, Bundle state) {
        if (state == null) return;
        target.mShowFavReminder = H.getBoolean(state, "mShowFavReminder");
        target.mPagePos = H.getInt(state, "mPagePos");
        target.mJumptoFav = H.getBoolean(state, "mJumptoFav");
        target.mLastChapterURL = H.getString(state, "mLastChapterURL");
        target.mChapterPage = H.getInt(state, "mChapterPage");
        target.mInit = H.getBoolean(state, "mInit");
        super.restore(target, state);
    }

    @Override 
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoolean(state, "mShowFavReminder", target.mShowFavReminder);
        H.putInt(state, "mPagePos", target.mPagePos);
        H.putBoolean(state, "mJumptoFav", target.mJumptoFav);
        H.putString(state, "mLastChapterURL", target.mLastChapterURL);
        H.putInt(state, "mChapterPage", target.mChapterPage);
        H.putBoolean(state, "mInit", target.mInit);
    }
}
