/*
 * Abstract base for ad wrappers such as GpsIAd and AppLovinIAd; it holds the shared started,
 * paused and ready flags and a listener. A static factory picks the subclass. attach clears
 * started and calls the subclass load, start sets started, and isActive reports true while started
 * or paused. The lifecycle hooks do nothing unless a subclass overrides them.
 */
package tw.mivetra.easyreader;

import android.app.Activity;
import android.content.Context;

import tw.mivetra.easyreader.helper.PluginsHelper;

/**
 *
 * subclass IAd SDK List<br>
 *
 * <ul>
 *     <li>AppLovinIAd</li>
 *     <li>GpsIAd</li>
 * </ul>
 *
 */
public abstract class IAdUtils {

	protected MyIAdListener listener = null;

	protected boolean paused = false;
	private boolean started = false;
	private boolean preferred;
	protected boolean ready;

	/**
	 * With preferred true, the result is GpsIAd(true) when admobPreferred is true and
	 * AppLovinIAd(true) otherwise. With preferred false the choice is reversed, so the preferred
	 * and non-preferred ads are always of different classes.
	 */
	public static IAdUtils createAd(Context c, boolean preferred) {
		PluginsHelper p = PluginsHelper.getInstance(c);
		boolean admobPreferred = p.preferredAdmob();
		return preferred ? (admobPreferred ? new GpsIAd(true) : new AppLovinIAd(true))
				: (admobPreferred ? new AppLovinIAd(false) : new GpsIAd(false));
	}

	// true when the class name lies outside the app's own package
	public static boolean isForeignClass(String clsname) {
		return !clsname.contains("tw.mivetra.easyreader");
	}

	IAdUtils(boolean preferred) {
		this.preferred = preferred;
	}

	/**
	 * Final, and resets started before load so a reused instance is not reported as started from
	 * an earlier run.
	 */
	public final void attach(Activity a) {
		this.started = false;
		load(a);
	}

	protected abstract void load(Activity context);

	public void onCreate(Activity a) {
	}

	public void onResume(Activity a) {
	}

	public void onPause(Activity a) {
	}

	public void onStop(Activity a) {
	}

	public void onDestroy(Activity a) {
	}

	public abstract void destroy();

	public final boolean isActive() {
		return started || paused;
	}

	public final boolean getStarted() {
		return started;
	}

	public final void start() {
		started = true;
	}

	public abstract boolean isLoading();

	public boolean getPreferred() {
		return preferred;
	}

	public abstract boolean isFailed();

	public abstract boolean isAvailable();

	public abstract boolean isShowing();

	public abstract void resume();

	/**
	 * Equality depends only on the runtime class name, so two instances of the same subclass are
	 * equal whatever their state.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		return this.getClass().getName().equals(obj.getClass().getName());
	}

	public final boolean getReady() {
		return ready;
	}

	public void setListener2(MyIAdListener listener) {
		this.listener = listener;
	}
}
