/*
 * Opens a novel search screen in one of three modes chosen from launch-intent flags, copies the
 * extras for that mode into a fragment's arguments, and shows SearchAllFrag for the other-sites
 * and search-all modes or SearchFragNew for a site category. The options menu adds a settings
 * entry.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import tw.mivetra.easyreader.R;

/**
 * 在指定的小說網站搜尋關鍵字
 *
 */
public class SiteSearchNovelsActivity extends BillingActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_basic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fm = getSupportFragmentManager();

		final Intent intent = getIntent();

		// Both flags default to false, so an intent carrying neither opens the site-category mode.
		final boolean searchOtherSites = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", false);
		final boolean searchAll = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", false);
		String site = null;
		String keyword = null;
		String catId = null;
		String catName = null;
		ArrayList<String> sites = null;
		ArrayList<String> files = null;

		// The other-sites flag is tested first, so if both flags are true the other-sites branch
		// wins and the site and file lists are never read.
		if (searchOtherSites) {
			site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
			keyword = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_KEYWORD");
		} else if (searchAll) {
			sites = intent.getStringArrayListExtra("tw.mivetra.easyreader.EXTRA_SITES");
			files = intent.getStringArrayListExtra("tw.mivetra.easyreader.EXTRA_FILES");
		} else {
			site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
			intent.getStringExtra("tw.mivetra.easyreader.URL");
			catName = intent.getStringExtra("tw.mivetra.easyreader.CAT_NAME");
			catId = intent.getStringExtra("tw.mivetra.easyreader.CAT_ID");
		}

		// A fragment already in the container means the activity is being recreated and the
		// fragment manager restored that fragment with its arguments; adding another here would
		// stack a second copy.
		if (fm.findFragmentById(R.id.fragment_container) == null) {
			Fragment fragment;
			Bundle args = new Bundle();

			// The branches repeat the mode order above so the arguments match the extras that were
			// actually read.
			if (searchOtherSites) {
				args.putString("tw.mivetra.easyreader.SITE", site);
				args.putString("tw.mivetra.easyreader.EXTRA_KEYWORD", keyword);
				args.putBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_ALL", searchAll);
				args.putBoolean("tw.mivetra.easyreader.EXTRA_SEARCH_OTHER_SITES", true);
				fragment = new SearchAllFrag();
			} else if (searchAll) {
				args.putStringArrayList("tw.mivetra.easyreader.EXTRA_SITES", sites);
				args.putStringArrayList("tw.mivetra.easyreader.EXTRA_FILES", files);
				fragment = new SearchAllFrag();
			} else {
				args.putString("tw.mivetra.easyreader.SITE", site);
				args.putString("tw.mivetra.easyreader.CAT_NAME", catName);
				args.putString("tw.mivetra.easyreader.CAT_ID", catId);
				fragment = new SearchFragNew();
			}

			fragment.setArguments(args);
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_sitesearch, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Opening settings does not consume the event; the superclass result is still returned.
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
