/*
 * Hosts the category browser for one site and offers a settings menu entry. On first creation it
 * places a CategoriesFragA in the fragment container, passing the launching intent's extras as its
 * arguments. Its SiteViewModel is scoped to the activity, so every category fragment pushed into
 * the container updates the same title and subtitle that the layout binds to.
 */
package tw.mivetra.easyreader.ui.sites;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActSiteBinding;
import tw.mivetra.easyreader.ui.base.BaseActivity;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

/**
 * contains a fragment displaying categories
 *
 */
public class SiteActivityA extends BaseActivity<ActSiteBinding> {

	@Override
	protected int getLayoutId() {
		return R.layout.act_site;
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	protected void setupBinding(Bundle savedInstanceState) {
		super.setupBinding(savedInstanceState);
		binding.setViewModel(obtainViewModel(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		// add the category list only on first creation
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the FragmentManager restores the existing fragment, so
		// adding one here again would stack a second list over it.
		if (fm.findFragmentById(R.id.fragment_container) == null) {
			Bundle extras = new Bundle(intent.getExtras());
			Fragment frag = new CategoriesFragA();
			frag.setArguments(extras);
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, frag);
			trans.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_site, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_settings) {
			openSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new object is built on each call, but the provider returns the instance already stored for
	 * the activity. The activity and all its fragments therefore reach the same view model.
	 */
	public static SiteViewModel obtainViewModel(FragmentActivity context) {
		SiteViewModel vm = new SiteViewModel(context);
		return ViewModelProviders.of(context, new ViewModelProviderFactory(vm)).get(SiteViewModel.class);
	}
}
