/*
 * Bridges LoaderManager callbacks into RecyclerViewFragment. onCreateLoader marks the primary
 * loader as running and delegates to createLoader. onLoadFinished destroys the loader, clears
 * progress and the running flag for the primary loader, hands the data to onLoadData, and then
 * restores the saved scroll position.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tw.mivetra.easyreader.ui.widget.MyRecyclerAdapter;

/**
 * This is a special LoaderFragment with a built-in RecyclerView.
 */
public abstract class RecyclerLoaderFragment<T, V extends MyRecyclerAdapter>
        extends RecyclerViewFragment<V> implements LoaderManager.LoaderCallbacks<T> {

    /**
     * Package-private so the generated Icepick helper can save and restore it.
     */
    boolean mLoaderIsRunning = false;

    @Override
    public final Loader<T> onCreateLoader(int id, Bundle args) {
        if (isPrimaryLoader(id)) {
            mLoaderIsRunning = true;
        }
        return createLoader(id, args);
    }

    protected abstract Loader<T> createLoader(int id, Bundle args);

    /**
     * By default every id counts as primary; subclasses with extra loaders override this so those
     * loaders leave progress and the flag alone.
     */
    protected boolean isPrimaryLoader(int id) {
        return true;
    }

    protected boolean isLoaderRunning() {
        return mLoaderIsRunning;
    }

    @Override
    public final void onLoadFinished(Loader<T> loader, T data) {
        // The loader is destroyed before the availability check, so a result that arrives while
        // the fragment is unavailable is dropped without leaving its loader registered.
        getLoaderManager().destroyLoader(loader.getId());
        if (isUnavailable()) {
            return;
        }
        if (isPrimaryLoader(loader.getId())) {
            stopRefresh();
            hideProgress();
            mLoaderIsRunning = false;
        }
        onLoadData(loader.getId(), data);
        // Runs after onLoadData so the position applies to a filled list; restoreLayoutState
        // clears the saved state, so only the first primary result restores it.
        if (shouldRestoreLayoutState() && isPrimaryLoader(loader.getId())) {
            restoreLayoutState();
        }
    }

    protected abstract void onLoadData(int loaderId, T data);

    // ignored
    @Override
    public void onLoaderReset(Loader<T> loader) {}

}
