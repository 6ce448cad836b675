/*
 * Base fragment that, on the first creation of its view only (no saved state), registers a
 * RetainFragment under this fragment's UUID in the parent manager when isRetainEnabled, false by
 * default, is overridden.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import android.view.View;

public abstract class DataRetainFragment extends BaseFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null) {
			initRetainFragment();
		}
	}

	protected boolean isRetainEnabled() {
		return false;
	}

	private void initRetainFragment() {
		if (!isRetainEnabled()) {
			return;
		}

		if (!isAdded()) {
			return;
		}

		RetainFragment.getOrCreate(getParentFragmentManager(), getUUID());
	}
}
