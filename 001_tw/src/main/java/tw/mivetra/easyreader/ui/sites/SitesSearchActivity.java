/*
 * Screen that hosts a SitesSearchFrag in the shared basic layout, with up navigation and the
 * sites-search title set in onInitView.
 */
package tw.mivetra.easyreader.ui.sites;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActBasicBinding;
import tw.mivetra.easyreader.ui.base.BaseActivity;

public class SitesSearchActivity extends BaseActivity<ActBasicBinding> {

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        binding.setTitle(getString(R.string.title_sites_search));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.fragment_container);

		// The fragment is added only when the container is empty, so a fragment the
		// FragmentManager restores after recreation is not added twice.
		if (f == null) {
			f = new SitesSearchFrag();

			FragmentTransaction ft=fm.beginTransaction();
			ft.add(R.id.fragment_container, f);
			ft.commit();
		}
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_basic;
    }
}
