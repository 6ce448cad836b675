/*
 * Saves the search fragment's paging and status fields into a Bundle and reads them back, each
 * under a key built from the helper's class-name prefix. Restore sets these five fields before
 * calling the parent, and save calls the parent first.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import icepick.Injector;

public class SearchFrag$$Icepick<T extends SearchFrag> extends ListViewFragment$$Icepick<T> {
    private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.SearchFrag$$Icepick.");
    @Override public void restore(T target, Bundle state) {
        // A null Bundle means nothing was saved, so the fields keep their current values and the
        // parent restore is skipped as well.
        if (state == null) return;
        target.nextPageUrl = H.getString(state, "mNextURL");
        target.message = H.getString(state, "mMsg");
        target.loadMore = H.getBoolean(state, "mLoadMore");
        target.searched = H.getBoolean(state, "mSearched");
        target.adShown = H.getBoolean(state, "mAdShown");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putString(state, "mNextURL", target.nextPageUrl);
        H.putString(state, "mMsg", target.message);
        H.putBoolean(state, "mLoadMore", target.loadMore);
        H.putBoolean(state, "mSearched", target.searched);
        H.putBoolean(state, "mAdShown", target.adShown);
    }
}
