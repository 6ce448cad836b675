/*
 * Base activity that sets up the locale, theme, content view and toolbar for its subclasses.
 * onCreate runs in a fixed order: it applies the theme before super.onCreate, then sets the
 * content view from the subclass layout, binds views so the toolbar field is filled, restores
 * saved state and then themes the toolbar popup. A random UUID is made on a fresh start and kept
 * across recreation through the saved state. onResume tells subclasses whether a pause came before
 * it.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;

import icepick.Icepick;
import icepick.State;

import java.util.UUID;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Both arrays are indexed by the menu text size setting, so that setting must stay between 0
	 * and 3 to match the four styles.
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

	/**
	 * Saved and restored by Icepick, so a recreated activity keeps the UUID from its first
	 * creation.
	 */
	@State
	String mUUID;
	@Bind(R.id.toolbar)
	Toolbar mToolBar = null;

	private boolean paused = false;

	private void updatePopupTheme() {
		if(mToolBar == null) {
			return;
		}

		// pick the toolbar popup theme matching the current text size and dark/light mode
		int defaultTextSize = PrefsUtils.getCurMenuTextSize(this);
		int theme = PrefsHelper.getInstance(this).app_cur_dark_theme()
					? darkToolbarThemes[defaultTextSize]
					: lightToolbarThemes[defaultTextSize];

		mToolBar.setPopupTheme(theme);
	}

	/**
	 * Subclasses that override this return true to keep the toolbar from being set as the action
	 * bar.
	 */
	protected boolean setupContentView() {
		setContentView(getLayoutId());
		return false;
	}

	protected final Toolbar getToolbar() {
		return mToolBar;
	}

	protected final String getUUID() {
		return mUUID;
	}

	public void setToolbarSubtitle(CharSequence subtitle) {
		if(mToolBar == null) {
			return;
		}

		mToolBar.setSubtitle(subtitle);
	}

	public void setToolbarTitle(CharSequence title) {
		if(mToolBar == null) {
			return;
		}

		mToolBar.setTitle(title);
	}

	@Override
	protected void attachBaseContext(Context ctxt) {
		// Wraps the base context in a locale context before the activity uses any resources.
		super.attachBaseContext(UiUtils.createLocaleContext(ctxt, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiUtils.applyCompatTheme(this, false);

		super.onCreate(savedInstanceState);

		boolean noToolbar = setupContentView();
		// Must follow setContentView, or the @Bind toolbar field would stay null.
		ButterKnife.bind(this);
		Icepick.restoreInstanceState(this, savedInstanceState);

		if (savedInstanceState == null) {
			mUUID = UUID.randomUUID().toString();
		}

		if(!noToolbar && mToolBar != null) {
			setSupportActionBar(mToolBar);
		}

		updatePopupTheme();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The home/up button closes the activity.
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasPause is false on the first resume after creation and true after any onPause.
		onResumeAfterPause(paused);
		paused = false;
	}

	protected void onResumeAfterPause(boolean wasPause) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
	}

	protected abstract int getLayoutId();
}
