/*
 * Hosts the download queue screen. It places a DLQueueFragNew2 into the basic layout, passing it
 * every launch extra plus an EXTRA_FROM_ACTIVITY flag, and titles the bar from the launch intent.
 * When started with EXTRA_FROM_SERVICE, both the slide-in and slide-out transitions are skipped.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.base.BaseActivity;

public class DLQueueActivity extends BaseActivity<ActBasicBinding> {

	private boolean fromService = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fromService = getIntent().getBooleanExtra("tw.mivetra.easyreader.EXTRA_FROM_SERVICE", false);

		FragmentManager fm = getSupportFragmentManager();

		Fragment f = fm.findFragmentById(R.id.fragment_container);

		// This runs only when the container is empty, so a recreated activity keeps the restored
		// fragment instead of adding a second one, and replays no entry animation.
		if (f == null) {
			Bundle args = new Bundle();

			if (getIntent().getExtras() != null)
				args.putAll(getIntent().getExtras());

			args.putBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY", true);

			f = new DLQueueFragNew2();
			f.setArguments(args);

			FragmentTransaction ft = fm.m();
			ft.b(R.id.fragment_container, f);
			ft.h();

            if (!fromService)
                overridePendingTransition(R.anim.slide_right_to_left,
                        R.anim.fade_out);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a real finish gets the slide-out exit, not a pause for another screen.
		if (isFinishing() && !fromService)
			overridePendingTransition(0, R.anim.slide_left_to_right);
	}

    @Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Intent i = getIntent();
		String name = i.getStringExtra("tw.mivetra.easyreader.NAME");

		// Without a NAME extra, the generic title is used. With one, the name becomes the title,
		// and the SITE extra is turned into a site name for the subtitle.
		if (name == null) {
			binding.setTitle(getString(R.string.title_dl_mgr));
		} else {
			binding.setTitle(name);
			String site = i.getStringExtra("tw.mivetra.easyreader.SITE");
			PluginsHelper helper = PluginsHelper.getInstance(this);
			String siteName = helper.getNovelSiteName(site);
			binding.setSubtitle(siteName);
		}

	}

	@Override
	protected int getLayoutId() {
		// The base activity inflates this layout, which supplies the fragment container and the
		// title fields.
		return R.layout.act_basic;
	}

}
