/*
 * Hosts one EditNoteFragment in the shared basic layout and lets it handle back and toolbar-up
 * presses first. The two factory methods put site, novel name, URL and a from-activity flag into
 * the launch intent. onCreate passes all of those extras to the fragment as its arguments and uses
 * the name and site for the toolbar title and subtitle. When the flag is false, the screen slides
 * in on open and slides out as it finishes.
 */
package tw.mivetra.easyreader.ui.mynovels.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.SimpleActivity;
import tw.mivetra.easyreader.ui.share.OnBackPressedListener;

public class EditNoteActivity extends SimpleActivity
{
	/**
	 * Read from the launch intent in onCreate. When it is false, onCreate and onPause apply the
	 * custom enter and exit slide animations.
	 */
	private boolean fromActivity;

	/**
	 * Always sets the from-activity flag to false, so the slide animations run, and also carries
	 * the note id among the extras.
	 */
	public static Intent newIntentWithNoteId(Context context, String site, String novelName, String url, long noteId)
	{
		Intent i = new Intent(context, EditNoteActivity.class);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", url);

		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", false);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NOTE_ID", noteId);

		return i;
	}

	public static Intent newIntent(Context context, String site, String novelName, String url, boolean fromActivity)
	{
		Intent i = new Intent(context, EditNoteActivity.class);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_SITE", site);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_NAME", novelName);
		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_URL", url);

		i.putExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", fromActivity);

		return i;
	}

	/**
	 * Asks the hosted fragment first. Returns true only when the fragment in the container
	 * implements OnBackPressedListener and reports that it consumed the press, for example by
	 * showing a discard prompt.
	 */
	private boolean dispatchBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		if (fragment instanceof OnBackPressedListener) {
			return ((OnBackPressedListener) fragment).handleBackPressed();
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		if (dispatchBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((ActBasicBinding) getBinding()).toolbar.setNavigationIcon(R.drawable.outline_clear_white_24);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

		Intent intent = getIntent();

		fromActivity = intent.getBooleanExtra("tw.mivetra.easyreader.extras.EXTRA_FROM_ACTIVITY", false);

		// The fragment is created only on a first launch. After a configuration change, the
		// restored fragment is found in the container and kept, so the enter animation also runs
		// only once.
		if (fragment == null) {
			fragment = new EditNoteFragment();
			fragment.setArguments(intent.getExtras());
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
			

			if (!fromActivity) {
				overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
			}
		}

			
		String site = intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_SITE");
		String name = intent.getStringExtra("tw.mivetra.easyreader.extras.EXTRA_NAME");
			
		getBinding().setToolbarTitle(name);
		getBinding().setToolbarSubtitle(PluginsHelper.getInstance(this).getNovelSiteName(site));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's clear icon reports as home. If the fragment does not consume it, the
		// superclass handling runs.
		if (item.getItemId() == android.R.id.home) {
			if (dispatchBackPressed()) return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// isFinishing separates a real close from a pause, so the exit slide replaces the default
		// transition only when the activity is going away.
		if (isFinishing() && !fromActivity) {
			overridePendingTransition(0, R.anim.slide_left_to_right);
		}
	}
}
