/*
 * Same caching loader as the support-library variant, built on the framework
 * android.content.AsyncTaskLoader instead. It replays the cached result on restart unless content
 * changed, keeps results that arrive while stopped, and onReset cancels the load and forgets the
 * cache.
 */
package tw.mivetra.easyreader.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class AbstractAsyncTaskLoaderNew<T> extends AsyncTaskLoader<T> {
	private T pendingResult=null;
	private boolean delivered=false;
	
	public AbstractAsyncTaskLoaderNew(Context ctx) {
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
		// Restarting with no content change and a cached result skips the background load
		// entirely.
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
