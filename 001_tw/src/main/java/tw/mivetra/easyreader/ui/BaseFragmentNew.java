/*
 * Base fragment that inflates a layout chosen by the subclass, binds its views with ButterKnife,
 * and records lifecycle flags (attached, view destroyed, paused, restored) for subclasses to
 * query. Each instance gets a random UUID, which Icepick saves and restores so it stays the same
 * across recreation. It picks a toolbar overlay style from the dark-theme preference and the menu
 * text size, and it passes title, subtitle and menu changes to the host activity.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import icepick.Icepick;
import icepick.State;

import java.util.UUID;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;

public abstract class BaseFragmentNew extends Fragment {

	/**
	 * Indexed by the menu text size value from 0 to 3, and kept in step by position with
	 * lightThemeStyles.
	 */
	private static final int[] darkThemeStyles = new int[4];

	static {
		darkThemeStyles[0] = R.style.toolbar_theme_overlay_dark_small;
		darkThemeStyles[1] = R.style.toolbar_theme_overlay_dark;
		darkThemeStyles[2] = R.style.toolbar_theme_overlay_dark_large;
		darkThemeStyles[3] = R.style.toolbar_theme_overlay_dark_very_large;
	}

	private static final int[] lightThemeStyles = new int[4];

	static {
		lightThemeStyles[0] = R.style.toolbar_theme_overlay_light_small;
		lightThemeStyles[1] = R.style.toolbar_theme_overlay_light;
		lightThemeStyles[2] = R.style.toolbar_theme_overlay_light_large;
		lightThemeStyles[3] = R.style.toolbar_theme_overlay_light_very_large;
	}

	/**
	 * Given a new value only when there is no saved state, so a recreated fragment keeps its
	 * earlier id.
	 */
	@State String mUUID;

	private boolean viewDestroyed = true;
	private boolean attached = false;
	private boolean wasRestored = false;
	private boolean userVisible = false;
	private boolean checkUserVisible = false;

	// set on pause and reported to onPausedStateChanged() on the next resume
	private boolean paused;

	// reports visible unless the arguments ask to follow the actual hint
	@Override
	public boolean getUserVisibleHint() {
		// With checkUserVisible false this returns true even after setUserVisibleHint(false),
		// because the stored hint is ignored.
		return !checkUserVisible || userVisible;
	}

	protected final int getToolbarThemeOverlay() {
		final Context context = getContext();
		// ts must be between 0 and 3, or the array lookup below throws
		// ArrayIndexOutOfBoundsException.
		int ts = PrefsUtils.getCurMenuTextSize(context);
		final PrefsHelper prefs = PrefsHelper.getInstance(context);

		if (prefs.app_cur_dark_theme()) {
			return darkThemeStyles[ts];
		} else {
			return lightThemeStyles[ts];
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		attached = true;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring first lets a saved mUUID survive, and the check below then creates a UUID only
		// for a fresh instance.
		Icepick.restoreInstanceState(this, savedInstanceState);
		if (savedInstanceState == null) {
			mUUID = UUID.randomUUID().toString();
		}
		wasRestored = savedInstanceState != null;

		final Bundle args = getArguments();
		if (args != null) {
			// Defaults to false, so the visible hint is followed only when the arguments ask for
			// it.
			checkUserVisible = args.getBoolean("tw.mivetra.easyreader.EXTRA_CHECK_USER_VISIBLE", false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);
		// Paired with the unbind in onDestroyView, which releases the bound view references.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		viewDestroyed = true;
		// viewDestroyed stays true from here until onViewCreated runs for the next view.
		ButterKnife.unbind(this);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		attached = false;
		super.onDetach();
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes true if onPause came before this resume. After onViewCreated has cleared the
		// flag, the first resume passes false.
		onPausedStateChanged(paused);
		paused = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Runs after super, so the id is added to the same bundle the framework saves.
		Icepick.saveInstanceState(this, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewDestroyed = false;
		// Clears any pause left over from an earlier view, so the next onResume reports false.
		paused = false;
	}

	protected abstract int getLayoutResId();

	protected final String getUUID() {
		return mUUID;
	}

	protected final boolean isAttached() {
		return attached;
	}

	protected void onPausedStateChanged(final boolean wasPaused) {
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
	}

	protected final boolean isPaused() {
		return paused;
	}

	protected final boolean isRestored() {
		return wasRestored;
	}

	protected final boolean isViewDestroyed() {
		return viewDestroyed;
	}

	protected final void setActivitySubtitle(final CharSequence subtitle) {
		// Does nothing when the host is not a BaseActivity, including when there is no host,
		// because instanceof is false for null.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).setToolbarSubtitle(subtitle);
		}
	}

	protected final void setTitleRes(final int resId) {
		getActivity().setTitle(resId);
	}

	protected final void setTitleText(final CharSequence title) {
		// A null or empty title leaves the activity's current title as it is.
		if (TextUtils.isEmpty(title)) {
			return;
		}
		getActivity().setTitle(title);
	}

	protected final void invalidateMenu() {
		// Makes the activity rebuild its options menu, so menu changes take effect.
		getActivity().invalidateOptionsMenu();
	}
}
