/*
 * Shows the site list by adding a SitesFrag to the basic layout's container, only on first
 * creation, since after recreation the fragment manager restores the existing one.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.R;

public class SitesActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_basic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fragment_container) == null) {
			SitesFrag fragment = new SitesFrag();
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
