/*
 * Provides a base Fragment that inflates a data-binding layout from getLayoutId and attaches only
 * to a BaseActivityOld, whose popup theme it forwards. It tracks pauses so onResumeAfterPause runs
 * only on a resume that follows a pause. It also saves that flag, so a recreated fragment keeps
 * it.
 */
package tw.mivetra.easyreader.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

public abstract class BaseFragOld<T extends ViewDataBinding> extends Fragment {

	private BaseActivityOld activity = null;
	protected T binding;

	// set while paused, checked on the next resume
	private boolean paused = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any other host fails here, because getPopupThemeRes relies on the stored activity.
		if (!(context instanceof BaseActivityOld)) {
			throw new IllegalArgumentException("Not BaseActivity<T>");
		}
		activity = (BaseActivityOld) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
		return binding.getRoot();
	}

	@Override
	public void onDetach() {
		activity = null;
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
		// Unlike the activity, the hook is skipped entirely on a first resume rather than told
		// false.
		if (paused) {
			onResumeAfterPause();
		}
		paused = false;
	}

	/**
	 * do something when after onResume being called after pause has been done.
	 */
	protected void onResumeAfterPause() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is built from the runtime subclass name, so each subclass stores its flag under
		// its own key.
		outState.putBoolean(getClass().getSimpleName() + "_mPaused", paused);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs before onResume, so a fragment saved while paused calls onResumeAfterPause
			// on its first resume.
			paused = savedInstanceState.getBoolean(getClass().getSimpleName() + "_mPaused");
		}
	}

	protected abstract int getLayoutId();

	protected final int getPopupThemeRes() {
		return activity.getPopupThemeRes();
	}

}
