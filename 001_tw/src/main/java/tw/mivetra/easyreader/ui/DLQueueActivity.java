/*
 * Shows the download queue under an action bar with Up enabled. It adds a DLQueueFragNew to the
 * container only when none is there, so a recreated activity keeps the fragment restored by the
 * fragment manager.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;

import tw.mivetra.easyreader.R;

/**
 * 下載隊列
 */
public class DLQueueActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_basic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);

		final FragmentManager fm = getFragManager();
		Fragment f = fm.findFragmentById(R.id.fragment_container);
		if ( f == null ) {
			Bundle args = new Bundle();
			// Passes all intent extras to the fragment and adds a flag marking it as hosted by
			// this activity.
			if ( getIntent().getExtras() != null ) args.putAll(getIntent().getExtras());
			args.putBoolean("tw.mivetra.easyreader.EXTRA_FROM_DL_ACTIVITY", true);

			DLQueueFragNew q = new DLQueueFragNew();
			q.setArguments(args);

			fm.beginTransaction()
					.add(R.id.fragment_container, q)
					.commit();
		}
	}

}
