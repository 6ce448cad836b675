/*
 * Hosts a single BookmarkFrag in fragment_container, passing the launching intent's extras to it
 * as arguments, and titles the bar with the NAME extra and the site's display name. The fragment
 * is added only when the container is empty, so a recreated activity keeps its restored fragment.
 * When EXTRA_ANIMATE is set, the screen slides in on entry and slides out on finish.
 */
package tw.mivetra.easyreader.ui.bookmarks;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.base.BaseActivity;

public class BookmarksActivity extends BaseActivity<ActBasicBinding> {

	/**
	 * Read from the intent in onCreate and checked again in onPause for the exit transition.
	 */
	private boolean animate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		animate = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_ANIMATE", false);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
		if (fragment == null) {
			Bundle bundle = new Bundle(intent.getExtras());
			fragment = new BookmarkFrag();
			fragment.setArguments(bundle);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.fragment_container, fragment);
			transaction.commit();

			// The entry animation runs only on first creation, since a restored fragment skips
			// this block.
			if(animate){
				this.overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates leaving the screen from a temporary pause, so the exit slide is
		// used only on the way out.
		if(isFinishing() && animate) {
			overridePendingTransition(0, R.anim.slide_left_to_right);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Intent intent = getIntent();
		String site = intent.getStringExtra("tw.mivetra.easyreader.SITE");
		String novelName = intent.getStringExtra("tw.mivetra.easyreader.NAME");
		// Falls back to the unknown label when the intent carries no novel name.
		binding.setTitle(novelName == null ? getString(R.string.label_unknown) : novelName);
		binding.setSubtitle(PluginsHelper.getInstance(this).getNovelSiteName(site));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_basic;
	}
}
