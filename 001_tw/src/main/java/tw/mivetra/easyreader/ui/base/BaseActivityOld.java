/*
 * Provides a base Activity that applies locale and theme, inflates a data-binding layout chosen by
 * the subclass, and sets up an optional toolbar. onCreate runs these steps in a fixed order:
 * theme, binding, toolbar, popup theme, and then the onViewsReady hook. onPostCreate then flushes
 * pending bindings. The toolbar popup theme comes from two four-entry style tables, picked by the
 * dark-theme preference and the menu text size. A paused flag lets subclasses tell a first resume
 * from one that follows a pause.
 */
package tw.mivetra.easyreader.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseActivityOld<T extends ViewDataBinding> extends AppCompatActivity {

	protected T binding;

	/**
	 * Indexed by the menu text size from PrefsUtils, so that value must stay within 0 to 3;
	 * anything larger throws ArrayIndexOutOfBoundsException.
	 */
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

	@Override
	protected void attachBaseContext(Context newBase) {
		Context context = UiUtils.createLocaleContext(newBase, false);
		super.attachBaseContext(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// #1 apply theme
		UiUtils.applyTheme(this, false);

		// The theme is applied just above, before this call, so it is in place before any view is
		// inflated.
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, getLayoutId());
		setupToolbar();
		applyToolbarTheme();
		onViewsReady(savedInstanceState);
	}

	protected abstract int getLayoutId();

	protected void onViewsReady(Bundle savedInstanceState) {
	}

	private void setupToolbar() {
		// A layout without R.id.toolbar simply gets no action bar.
		final Toolbar toolbar = binding.getRoot().findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}
		setSupportActionBar(toolbar);
	}

	private void applyToolbarTheme() {
		// The toolbar is looked up again rather than cached, and layouts without one skip the
		// popup theme.
		final Toolbar toolbar = binding.getRoot().findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}

		int size = PrefsUtils.getCurMenuTextSize(this);
		int res = 0;

		if (PrefsHelper.getInstance(this).isDarkTheme()) {
			res = darkToolbarThemes[size];
		} else {
			res = lightToolbarThemes[size];
		}
		toolbar.setPopupTheme(res);
	}

	/**
	 * Repeats the same table lookup so fragments can style their own popups to match the toolbar.
	 */
	public final int getPopupThemeRes() {
		int size = PrefsUtils.getCurMenuTextSize(this);
		int res = 0;

		if (PrefsHelper.getInstance(this).isDarkTheme()) {
			res = darkToolbarThemes[size];
		} else {
			res = lightToolbarThemes[size];
		}

		return res;
	}

	// set while paused, reported on the next resume
	private boolean paused = false;

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// #3 execute the DataBinding pending bindings
		binding.executePendingBindings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes false on the first resume and true after any onPause, then clears the flag for
		// the next cycle.
		onResumeAfterPause(paused);
		paused = false;
	}

	/**
	 * do something when after onResume being called after pause has been done.
	 */
	protected void onResumeAfterPause(boolean paused) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow just closes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
