/*
 * Keeps a platform ActionMode in step with the view model. The actionModeOn LiveData starts or
 * finishes the mode, selectedCount sets its title, and the select-all and inverse-selection items
 * go straight to the view model. The actionMode field is set only when the subclass's
 * onSetupActionMode accepts the mode and is cleared when the mode ends, so toggling never starts a
 * second mode. When the mode ends, the view model is told to finish unless the view is already
 * destroyed.
 */
package tw.mivetra.easyreader.ui.share.fragment;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.ui.share.widget.BaseRecyclerAdapter;

/**
 *
 * action mode
 * 全選,反選
 *
 */
public abstract class ActionModeFragment<A extends BaseRecyclerAdapter<?, ?>, T extends ActionModeViewModel<?>, V extends ViewDataBinding>
    extends RecyclerViewFragment<A, T, V>
    implements ActionMode.Callback {

    private ActionMode actionMode = null;

    // override me
    protected abstract boolean onSetupActionMode(ActionMode mode, Menu menu);

    // override me
    protected abstract boolean onOtherActionItemClicked(ActionMode mode, MenuItem item);

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed during prepare.
        return false;
    }

    /**
     * Starting is skipped while a mode exists; finishing leads to onDestroyActionMode, which
     * clears the field.
     */
    private void toggleActionMode(Boolean on) {
        if (on) {
            if (actionMode == null) {
                requireActivity().startActionMode(this);
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * The title is the raw count, so 3 selected items show "3"; nothing happens when no mode is
     * active.
     */
    private void updateActionTitle(Integer selectedCount) {
        if (actionMode != null)
            actionMode.setTitle(Integer.toString(selectedCount));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // super runs first, so isDestroyed is already true if onDestroyActionMode runs from this
        // finish, which keeps it from calling the view model.
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        getViewModel().getActionModeOn().observe(getViewLifecycleOwner(), this::toggleActionMode);
        getViewModel().getSelectedCount().observe(getViewLifecycleOwner(), this::updateActionTitle);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // If the subclass declines, the view model is reset so actionModeOn does not stay on with
        // no mode shown.
        if (onSetupActionMode(mode, menu)) {
            actionMode = mode;
            return true;
        }
        actionMode = null;
        getViewModel().finishActionMode();
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.actionbar_menu_select_all) {
            getViewModel().selectAll();
            return true;
        }
        if (item.getItemId() == R.id.actionbar_menu_inverse_select) {
            getViewModel().inverseSelection();
            return true;
        }
        return onOtherActionItemClicked(mode, item);
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        if (!isDestroyed()) {
            getViewModel().finishActionMode();
        }
    }
}
