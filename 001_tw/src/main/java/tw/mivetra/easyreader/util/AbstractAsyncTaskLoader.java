/*
 * Caches the last result this support-library loader delivered and replays it when the loader is
 * started again. A fresh background load runs only when content changed or nothing was delivered
 * yet. Results arriving while stopped are kept, and onReset cancels any load and clears the cache.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class AbstractAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
	private T pendingResult=null;
	private boolean delivered=false;
	
	public AbstractAsyncTaskLoader(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void deliverResult(T data) {
		if (isReset()) 
			return;
		
		delivered=true;
		
		pendingResult=data;
		
		if (isStarted()) { // if load is started
			super.deliverResult(data);
		}
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		pendingResult=null;
		delivered=false;
	}

	@Override
	protected void onStartLoading() {
		// A previously delivered null result still counts as delivered, so it is replayed rather
		// than reloaded.
		if (takeContentChanged() || !delivered) {
			forceLoad();
		}
		else if (delivered) {
			deliverResult(pendingResult);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
}
