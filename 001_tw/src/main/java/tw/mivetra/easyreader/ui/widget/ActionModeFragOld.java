/*
 * Base fragment that ties a contextual action mode to a lazily created view model. Once the view
 * exists, it watches the model's enabled flag to start or finish the mode, and the selected count
 * to set the mode's title. The fragment is its own ActionMode.Callback: it handles select-all and
 * invert-selection itself and passes menu inflation, preparation and all other items to
 * subclasses. When the mode ends, the model is told through suspendActionMode. Leaving the view or
 * becoming invisible finishes an open mode, and the model's state goes into and out of the
 * fragment's saved-state bundle.
 */
package tw.mivetra.easyreader.ui.widget;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModelOld;

public abstract class ActionModeFragOld<V extends ActionModeViewModelOld, T extends ViewDataBinding> extends RecyclerViewFragOld<T>
        implements ActionMode.Callback {

    private V viewModel;

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; every finish call and
     * title update checks it first.
     */
    private ActionMode actionMode;

    protected abstract V createViewModel();

    /**
     * Builds the model on the first call from whichever callback runs first, then reuses it; if
     * createViewModel returns null it is called again next time.
     */
    protected V getViewModel() {
        if (viewModel != null) return viewModel;
        viewModel = createViewModel();
        return viewModel;
    }

    protected abstract void inflateActionMenu(ActionMode mode, Menu menu);

    protected void onPrepareMenu(ActionMode mode, Menu menu) {
    }

    protected void onActionModeDestroyed(ActionMode mode) {
    }

    protected abstract boolean handleMenuItem(ActionMode mode, MenuItem item);

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept before inflating so that updateTitle can reach the mode as soon as the selected
        // count changes.
        this.actionMode = mode;
        inflateActionMenu(mode, menu);
        // Returning true lets the mode start; false would cancel it.
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        onPrepareMenu(mode, menu);
        return true;
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                getViewModel().selectAll();
                return true;
            case R.id.menu_inverse_select:
                getViewModel().invertSelection();
                return true;
            default:
                // Items the base class does not handle go to the subclass, whose result tells the
                // framework whether the click was consumed.
                return handleMenuItem(mode, item);
        }
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared first so a later toggle to off or onDestroyView does not finish a mode that has
        // already ended.
        actionMode = null;
        getViewModel().suspendActionMode();
        onActionModeDestroyed(mode);
    }

    @Override
    public void onDestroyView() {
        // Finishing here runs onDestroyActionMode, so the model is told before the view goes away.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getViewModel().onSave(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        V vm = getViewModel();
        // Observers are bound to the view's lifecycle, so they are removed with the view and added
        // again when it is recreated.
        vm.getActionModeEnabled().observe(getViewLifecycleOwner(), o -> toggleActionMode(o));
        vm.getSelectedCount().observe(getViewLifecycleOwner(), o -> updateTitle(o));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        getViewModel().onRestore(savedInstanceState);
    }

    /**
     * LiveData values arrive as Object and are cast; null means no value yet and is ignored. True
     * starts a new mode on the activity with this fragment as callback; false only finishes an
     * open one.
     */
    private void toggleActionMode(Object o) {
        if (o == null) return;
        boolean on = (boolean) o;
        if (on)
            getActivity().startActionMode(this);
        else if (actionMode != null)
            actionMode.finish();
    }

    private void updateTitle(Object o) {
        if (o == null) return;
        // The title is the bare count, e.g. 3 selected rows shows "3"; counts that arrive while no
        // mode is open are dropped.
        int num = (int) o;
        if (actionMode != null)
            actionMode.setTitle(Integer.toString(num));
    }
}
