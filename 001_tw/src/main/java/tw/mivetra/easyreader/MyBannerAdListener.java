/*
 * Forwards banner events to the owning activity, cast to OnBannerListener, and runs each one on
 * the activity's UI thread. The activity is held only through a weak reference. An event is
 * dropped when the activity has been collected, is finishing, or does not implement
 * OnBannerListener.
 */
package tw.mivetra.easyreader;

import android.app.Activity;

import java.lang.ref.WeakReference;

import tw.mivetra.easyreader.ui.novel.OnBannerListener;

public class MyBannerAdListener {

	private final WeakReference activityRef;

	public MyBannerAdListener(Activity a) {
		this.activityRef = new WeakReference<Activity>(a);
	}

	public void onClicked() {

		Activity a = (Activity) activityRef.get();
		if (!isAlive(a)) {
			return;
		}

		a.runOnUiThread(((OnBannerListener) a)::onBannerClosed);
	}

	public void onClosed() {

		Activity a = (Activity) activityRef.get();
		if (!isAlive(a)) {
			return;
		}

		a.runOnUiThread(((OnBannerListener) a)::onBannerPaused);
	}

	public void onFailed(int error) {

		Activity a = (Activity) activityRef.get();
		if (!isAlive(a)) {
			return;
		}

		// The error code is passed on unchanged.
		a.runOnUiThread(() -> notifyFailed(a, error));
	}

	public void onLoaded() {
		Activity a = (Activity) activityRef.get();
		if (!isAlive(a)) {
			return;
		}

		a.runOnUiThread(((OnBannerListener) a)::onBannerShown);
	}

	/**
	 * Also checks the type, so the casts to OnBannerListener in the callers cannot fail.
	 */
	private boolean isAlive(Activity a) {
		return a != null && !a.isFinishing() && a instanceof OnBannerListener;
	}

	private static void notifyFailed(Activity a, int error) {
		((OnBannerListener) a).onBannerError(error);
	}

}
