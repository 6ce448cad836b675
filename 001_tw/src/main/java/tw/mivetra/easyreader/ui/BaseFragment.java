/*
 * Base fragment that inflates the subclass layout, binds its views and keeps lifecycle flags that
 * subclasses read through getters. Icepick restores saved state after the onPreCreate hook, and a
 * new UUID is made only on a fresh creation. An argument flag decides whether getUserVisibleHint
 * reports the last value set or always returns true. onResume tells subclasses whether a pause
 * came before.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import icepick.Icepick;

import java.util.UUID;

import tw.mivetra.easyreader.R;

public abstract class BaseFragment extends Fragment {

	private static final int[] darkToolbarThemes = {
			R.style.toolbar_theme_overlay_dark_small,
			R.style.toolbar_theme_overlay_dark,
			R.style.toolbar_theme_overlay_dark_large,
			R.style.toolbar_theme_overlay_dark_very_large
	};
	private static final int[] lightToolbarThemes = {
			R.style.toolbar_theme_overlay_light_small,
			R.style.toolbar_theme_overlay_light,
			R.style.toolbar_theme_overlay_light_large,
			R.style.toolbar_theme_overlay_light_very_large
	};

	String mUUID;

	private boolean paused;
	private boolean restored;
	/**
	 * Starts true so isViewDestroyed() is true before any view exists. onViewCreated clears it and
	 * onDestroyView sets it again.
	 */
	private boolean viewDestroyed = true;// never viewed
	private boolean stateSaved = false;
	private boolean userVisibleHint = false;
	// when set, getUserVisibleHint() reports the last value passed to setUserVisibleHint()
	private boolean checkUserVisible = false;

	@Override
	public boolean getUserVisibleHint() {
		return !checkUserVisible || userVisibleHint;
	}

	@Override
	public void onAttach(Context ctxt) {
		super.onAttach(ctxt);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before saved state is restored, so any field a subclass sets here can be
		// overwritten by restored @State values.
		onPreCreate();
		Icepick.restoreInstanceState(this, savedInstanceState);

		if (savedInstanceState == null) {
			mUUID = UUID.randomUUID().toString();
		}

		Bundle args = getArguments();
		if(args != null) {
			checkUserVisible = args.getBoolean("tw.mivetra.easyreader.EXTRA_CHECK_USER_VISIBLE", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootview = inflater.inflate(getLayoutId(), container, false);
		ButterKnife.bind(this, rootview);
		return rootview;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		viewDestroyed = true;
		// Releases the bound views when the view goes away, and sets the flag first so subclasses
		// see the view as destroyed.
		ButterKnife.unbind(this);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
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
		// wasPause is false for the first resume after each new view and true after onPause.
		onResumeAfterPause(paused);
		paused = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
		// Set once state is saved. In the code shown here, nothing resets it to false later.
		stateSaved = true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// True when the view is being rebuilt from saved state, not created for the first time.
		restored = savedInstanceState != null;
		viewDestroyed = false;
		paused = false;
	}

	protected final String getUUID() {
		return mUUID;
	}

	protected final boolean isInstanceStateSaved() {
		return stateSaved;
	}

	protected final boolean wasRestored() {
		return restored;
	}

	protected boolean isViewDestroyed() {
		return viewDestroyed;
	}

	protected abstract int getLayoutId();

	protected void onPreCreate() {
	}

	protected void onResumeAfterPause(boolean wasPause) {
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		userVisibleHint = isVisibleToUser;
	}
}
