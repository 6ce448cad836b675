/*
 * Hosts the settings headers and their preference fragments, with theme, brightness and
 * orientation following stored preferences. onCreate applies the dark or light settings theme
 * before super.onCreate. Brightness is set in both onCreate and onResume, from the
 * system-brightness flag or the stored level. NovelApp is told when the activity resumes and
 * pauses. onStop returns to system brightness only when NovelApp reports the app is not visible.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;

import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.tasks.SyncTaskFragment;
import tw.mivetra.easyreader.ui.settings.AppPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.BackupPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.DbPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.FavPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.FolderPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.GeneralPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.ManipulatePreferenceFrag;
import tw.mivetra.easyreader.ui.settings.PluginPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.ReadingPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.SyncPreferenceFrag;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.PrefsUtils;

public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Only the ten listed preference fragment classes may be opened from a header; any other class
	 * name returns false and is rejected.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFrag.class.getName().equals(fragmentName)
				|| FolderPreferenceFrag.class.getName().equals(fragmentName)
				|| ManipulatePreferenceFrag.class.getName().equals(fragmentName)
				|| ReadingPreferenceFrag.class.getName().equals(fragmentName)
				|| FavPreferenceFrag.class.getName().equals(fragmentName)
				|| DbPreferenceFrag.class.getName().equals(fragmentName)
				|| PluginPreferenceFrag.class.getName().equals(fragmentName)
				|| SyncPreferenceFrag.class.getName().equals(fragmentName)
				|| BackupPreferenceFrag.class.getName().equals(fragmentName)
				|| AppPreferenceFrag.class.getName().equals(fragmentName)
				;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 999 succeeding starts a SyncTaskFragment in connect mode; any other result
		// clears the pending import request instead.
		case 999:
			if (resultCode == Activity.RESULT_OK) {
				Bundle args = new Bundle();
				args.putInt("tw.mivetra.easyreader.REQUST_CODE", SyncTaskFragment.TASK_TYPE_CONNECT);
				SyncTaskFragment.create(getFragmentManager(), args);
			} else {
				PrefsUtils.clearImportRequest(this);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views are created with it.
		PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
		if (prefsHelper.app_cur_dark_theme()) {
			setTheme(R.style.AppDarkTheme_Settings);
		} else {
			setTheme(R.style.AppLightTheme_Settings);
		}
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if (prefsHelper.brightness_system()) {
			NovelApp.useSystemBrightness(this);
		} else {
			AppUtils.setBrightness(this, prefsHelper.brightness());
		}
		NovelApp.activityResumed();
	}

	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The action bar's up button closes settings instead of navigating to a parent activity.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		// Screen settings are reset before NovelApp is told of the pause.
		AppUtils.resetScreen(this);
		NovelApp.activityPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		PrefsHelper prefsHelper = PrefsHelper.getInstance(this);
		if (prefsHelper.brightness_system()) {
			NovelApp.useSystemBrightness(this);
		} else {
			AppUtils.setBrightness(this, prefsHelper.brightness());
		}
		NovelApp.activityResumed();
		// Orientation follows the read_dir preference on every resume, so changes made in the
		// fragments apply when returning.
		AppUtils.setOrientation(this, prefsHelper.read_dir());
	}

	@Override
	protected void onStop() {
		// Brightness goes back to the system value only when no part of the app remains visible.
		if (!NovelApp.isAppVisible()) {
			NovelApp.useSystemBrightness(this);
		}
		super.onStop();
	}

	private static boolean isLargeScreen(Context context) {
		// Masks the size bits out of screenLayout; a LARGE size compares below XLARGE and yields
		// false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

}
