/*
 * Hosts a FavsFrag in the fragment container, passing it all intent extras as arguments. The title
 * is the name of the FavCat looked up from the EXTRA_FAV_CAT extra. After creation it observes the
 * FavsViewModel permission result and closes with a message if permission is refused.
 */
package tw.mivetra.easyreader.ui.favs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.databinding.ActFavsBinding;
import tw.mivetra.easyreader.ui.IAdActivityV2;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class FavsActivity extends IAdActivityV2<ActFavsBinding> {

	private void onPermissionResult(Boolean res) {
		// A null result is ignored. Only an explicit false shows the message and finishes.
		if (res != null && !res) {
			UiUtils.showMessage(this, getString(R.string.msg_permission_not_fullfilled));
			finish();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_favs;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// On recreation the fragment manager has already restored the fragment. Adding only when
		// none is found avoids stacking a second copy and skips the enter animation.
		if (fragment == null) {
			Bundle args = new Bundle();
			if (getIntent().getExtras() != null) {
				args.putAll(getIntent().getExtras());
			}

			fragment = new FavsFrag();
			fragment.setArguments(args);

			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment);
			trans.commit();

			overridePendingTransition(R.anim.slide_right_to_left, R.anim.fade_out);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			// The slide-out only plays when the activity is actually finishing, not on an ordinary
			// pause.
			overridePendingTransition(0, R.anim.slide_left_to_right);
		}
	}

	private FavsViewModel getFavsViewModel(FragmentActivity activity) {
		// A new FavsViewModel is built on every call, but the provider returns the one already
		// stored for the activity if it exists.
		return new ViewModelProvider(activity, new ViewModelProviderFactory(new FavsViewModel(activity))).get(FavsViewModel.class);
	}

	@Override
	protected void setupTitle(Bundle savedInstanceState) {
		String id = getIntent().getStringExtra("tw.mivetra.easyreader.EXTRA_FAV_CAT");
		binding.setTitle(FavCat.get(id).name);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		BaseViewModel vm = getFavsViewModel(this);
		// The observer is registered first, then the check is started.
		vm.getPermissionResult().observe(this, this::onPermissionResult);
		vm.checkPermission();
	}
}
