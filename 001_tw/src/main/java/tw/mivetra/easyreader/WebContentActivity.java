/*
 * Hosts a WebContentFrag and passes it the URL, site and boolean flag that arrived in the
 * launching intent, under the same keys.
 */
package tw.mivetra.easyreader;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.ui.BaseActivity;

public class WebContentActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_basic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String url = intent.getStringExtra("tw.mivetra.easyreader.URL");
		boolean mute = intent.getBooleanExtra("tw.mivetra.easyreader.EXTRA_VERIFY", false);
		String site = intent.getStringExtra("tw.mivetra.easyreader.SITE");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// After recreation the fragment manager restores the existing fragment into the container.
		// A new one is therefore created and added only when none is found, which avoids a second
		// copy.
		if (fragment == null) {
			Bundle args = new Bundle();
			args.putString("tw.mivetra.easyreader.URL", url);
			args.putString("tw.mivetra.easyreader.SITE", site);
			args.putBoolean("tw.mivetra.easyreader.EXTRA_VERIFY", mute);
			fragment = new WebContentFrag();
			fragment.setArguments(args);
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}

	}

}
