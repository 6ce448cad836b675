/*
 * Links a fragment's contextual action bar to an ActionModeViewModel. The view model is created
 * lazily, once per fragment, through the subclass's createViewModel. onViewCreated observes the
 * view model's action-mode flag, which starts or finishes the bar, and its selected count, which
 * becomes the bar's title. Select-all and invert are handled here for every subclass, and any
 * other item is passed to handleActionItem. When the mode ends, the field is cleared and the view
 * model is told through suspendActionMode. Destroying the view or becoming invisible to the user
 * finishes an open mode.
 */
package tw.mivetra.easyreader.ui.widget;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

/**
 * Fragment with ActionMode started
 */
public abstract class ActionModeFrag<V extends ActionModeViewModel, T extends ViewDataBinding>
		extends RecyclerViewFrag<T>
		implements ActionMode.Callback {

	private V viewModel;

	private ActionMode actionMode;

	protected abstract V createViewModel();

	protected abstract boolean handleActionItem(ActionMode mode, MenuItem item);

	protected abstract void inflateActionMenu(ActionMode mode, Menu menu);

	protected void onPrepareActionMenu(ActionMode mode, Menu menu) {

	}

	protected void onActionModeDestroyed(ActionMode mode) {

	}

	/**
	 * Creates the view model on first use and keeps it for the fragment's lifetime, so any
	 * callback can call this safely before or after onViewCreated.
	 */
	protected V getViewModel() {
		if (viewModel != null) {
			return viewModel;
		}

		viewModel = createViewModel();

		return viewModel;
	}

	/**
	 * The parameter is an Object so the method fits the observer of getActionMode, and null is
	 * ignored. true starts the mode through the activity, which calls onCreateActionMode and
	 * stores the mode. false finishes it, which leads to onDestroyActionMode.
	 */
	private void toggleActionMode(Object enabled) {
		if (enabled == null) {
			return;
		}

		if ((Boolean) enabled) {
			getActivity().startActionMode(this);
		} else {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	/**
	 * Shows the selection count as the bar's title, so a count of 3 becomes "3". Updates are
	 * dropped until the mode exists.
	 */
	private void updateActionTitle(Object size) {
		if (size != null && actionMode != null) {
			actionMode.setTitle(Integer.toString((Integer) size));
		}
	}

	/**
	 * These callbacks are final, so subclasses extend behaviour only through the abstract and
	 * empty hook methods.
	 */
	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_select_all:
			getViewModel().selectAll();
			return true;

		case R.id.menu_inverse_select:
			getViewModel().invertSelection();
			return true;

		default:
			return handleActionItem(mode, item);
		}
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		actionMode = mode;
		inflateActionMenu(mode, menu);
		return true;
	}

	/**
	 * The field is cleared first so that later finish calls in onDestroyView or setUserVisibleHint
	 * skip the ended mode.
	 */
	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		getViewModel().suspendActionMode();
		onActionModeDestroyed(mode);
	}

	@Override
	public void onDestroyView() {
		if (actionMode != null) {
			actionMode.finish();
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		onPrepareActionMenu(mode, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getViewModel().onRestoreState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		V vm = getViewModel();
		vm.getActionMode().observe(getViewLifecycleOwner(), this::toggleActionMode);
		vm.getSelectedCountData().observe(getViewLifecycleOwner(), this::updateActionTitle);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		getViewModel().onInit(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Close actionmode when not displaying on the screen
		if (!isVisibleToUser && actionMode != null) {
			actionMode.finish();
		}
	}

}
