/*
 * Generated binding that drives five views of a sites fragment from five observables of a
 * SitesViewModel: a title string and four booleans. Each observable is registered under a local
 * field id from 0 to 4, and a change sets the matching dirty bit from 0x1 to 0x10; a new view
 * model sets 0x20 and invalidateAll() sets 0x40. executeBindings() takes and clears the bits,
 * fetches only the observables whose masks match, turns booleans into VISIBLE or GONE, and then
 * writes just the affected views.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.SitesViewModel;

public class FragSitesBindingImpl extends FragSitesBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only the recycler view is found by id, in slot 5; the other five views are placed by
        // mapBindings() without an id entry.
        sViewsWithIds.put(R.id.recycler_view, 5);
    }

    public FragSitesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: 0 swipe layout, 1 progress bar, 2 panel, 3 status text, 4 action button, 5
        // recycler view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragSitesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 5 local fields: the title field and four ObservableBooleans, with ids 0 to 4
        // as passed in executeBindings().
        super(bindingComponent, root, 5
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[0]
            );
        this.actionButton.setTag(null);
        this.statusText.setTag(null);
        this.panel.setTag(null);
        this.progressBar.setTag(null);
        this.swipeRefresh.setTag(null);
        setRootTag(root);
        // Schedules a first pass; with no view model yet it hides the button, panel and progress
        // bar, clears the status text and disables refresh.
        invalidateAll();
    }

    /**
     * 0x40 is bit 6, the rebind-everything bit. Every mask in executeBindings() includes it.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 5 (0x20) marks a new view model. Every mask in executeBindings() includes 0x20, so all five
     * observables are fetched again from the new model.
     */
    @Override
    public void setViewModel(SitesViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        // Id 16 must be the same id that setVariable() accepts for the view model; the two
        // literals have to stay in step.
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only id 16 is accepted; passing an object that is not a SitesViewModel under it throws
        // ClassCastException.
        if (16 == variableId) {
            setViewModel((SitesViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // The case numbers are the local field ids given to updateRegistration() in
        // executeBindings(); the switch sends each one to the handler that sets its bit.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTitle((androidx.databinding.ObservableField<java.lang.String>) variable, fieldId);
            case 1 :
                return onChangeViewModelButtonVisible((androidx.databinding.ObservableBoolean) variable, fieldId);
            case 2 :
                return onChangeViewModelRefreshEnabled((androidx.databinding.ObservableBoolean) variable, fieldId);
            case 3 :
                return onChangeViewModelPanelVisible((androidx.databinding.ObservableBoolean) variable, fieldId);
            case 4 :
                return onChangeViewModelLoadingVisible((androidx.databinding.ObservableBoolean) variable, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTitle(androidx.databinding.ObservableField<java.lang.String> ViewModelTitle, int fieldId) {
        // fieldId 0 is the whole-object change an ObservableField reports from set(); returning
        // true lets the base class request a rebind, and any other id is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelButtonVisible(androidx.databinding.ObservableBoolean ViewModelButtonVisible, int fieldId) {
        // Bit 0x2 makes the next pass recompute the button visibility alone.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRefreshEnabled(androidx.databinding.ObservableBoolean ViewModelRefreshEnabled, int fieldId) {
        // Bit 0x4 limits the next pass to the swipe layout's enabled state.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPanelVisible(androidx.databinding.ObservableBoolean ViewModelPanelVisible, int fieldId) {
        // Bit 0x8 limits the next pass to the panel visibility.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelLoadingVisible(androidx.databinding.ObservableBoolean ViewModelLoadingVisible, int fieldId) {
        // Bit 0x10 limits the next pass to the progress bar; for example, loading turning true
        // gives flags 0x10, only mask 0x70 matches, and the bar becomes VISIBLE.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taking and clearing under the lock means a change reported mid-pass sets fresh bits
            // and schedules another pass.
            mDirtyFlags = 0;
        }
        SitesViewModel viewModel = this.viewModel;
        String viewModelTitle = null;
        // Defaults used when a section is skipped; the matching write below uses the same mask, so
        // a skipped default is never written.
        int viewModelButtonVisibility = 0;
        boolean viewModelRefreshEnabledBoolean = false;
        int viewModelPanelVisibility = 0;
        int viewModelLoadingVisibility = 0;

        // 0x7f covers bits 0 to 6; if none is set, no observable is read.
        if ((dirtyFlags & 0x7fL) != 0) {
            // 0x61 is the title bit plus the view-model and rebind-everything bits, so the title
            // is reread on its own change, on a new model, or on a full pass.
            if ((dirtyFlags & 0x61L) != 0) {
                ObservableField<String> viewModelTitleField = null;
                if (viewModel != null) {
                    viewModelTitleField = viewModel.getTitle();
                }
                // Registers the current field under id 0; a null field drops the earlier
                // registration, so the old model's field no longer triggers rebinds.
                updateRegistration(0, viewModelTitleField);
                if (viewModelTitleField != null) {
                    viewModelTitle = viewModelTitleField.get();
                }
            }
            if ((dirtyFlags & 0x62L) != 0) {
                ObservableBoolean viewModelButtonVisible = null;
                boolean viewModelButtonVisibleBoolean = false;
                if (viewModel != null) {
                    viewModelButtonVisible = viewModel.getButtonVisible();
                }
                updateRegistration(1, viewModelButtonVisible);
                if (viewModelButtonVisible != null) {
                    viewModelButtonVisibleBoolean = viewModelButtonVisible.get();
                }
                if((dirtyFlags & 0x62L) != 0) {
                    if(viewModelButtonVisibleBoolean) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                // False, including a missing model or field, gives GONE rather than INVISIBLE, so
                // the button takes no space.
                viewModelButtonVisibility = ((viewModelButtonVisibleBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x64L) != 0) {
                ObservableBoolean viewModelRefreshEnabled = null;
                if (viewModel != null) {
                    viewModelRefreshEnabled = viewModel.getRefreshEnabled();
                }
                // The boolean is used directly as the swipe layout's enabled state, with no
                // visibility mapping.
                updateRegistration(2, viewModelRefreshEnabled);
                if (viewModelRefreshEnabled != null) {
                    viewModelRefreshEnabledBoolean = viewModelRefreshEnabled.get();
                }
            }
            if ((dirtyFlags & 0x68L) != 0) {
                ObservableBoolean viewModelPanelVisible = null;
                boolean viewModelPanelVisibleBoolean = false;
                if (viewModel != null) {
                    viewModelPanelVisible = viewModel.getPanelVisible();
                }
                updateRegistration(3, viewModelPanelVisible);
                if (viewModelPanelVisible != null) {
                    viewModelPanelVisibleBoolean = viewModelPanelVisible.get();
                }
                if((dirtyFlags & 0x68L) != 0) {
                    if(viewModelPanelVisibleBoolean) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                viewModelPanelVisibility = ((viewModelPanelVisibleBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x70L) != 0) {
                ObservableBoolean viewModelLoadingVisible = null;
                boolean viewModelLoadingVisibleBoolean = false;
                if (viewModel != null) {
                    viewModelLoadingVisible = viewModel.getLoadingVisible();
                }
                updateRegistration(4, viewModelLoadingVisible);
                if (viewModelLoadingVisible != null) {
                    viewModelLoadingVisibleBoolean = viewModelLoadingVisible.get();
                }
                if((dirtyFlags & 0x70L) != 0) {
                    if(viewModelLoadingVisibleBoolean) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
                viewModelLoadingVisibility = ((viewModelLoadingVisibleBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // All writes happen after all reads, each behind the same mask that computed its value.
        if ((dirtyFlags & 0x62L) != 0) {
            this.actionButton.setVisibility(viewModelButtonVisibility);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            // The adapter skips the write when the new text equals the current one.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, viewModelTitle);
        }
        if ((dirtyFlags & 0x68L) != 0) {
            this.panel.setVisibility(viewModelPanelVisibility);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            this.progressBar.setVisibility(viewModelLoadingVisibility);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            this.swipeRefresh.setEnabled(viewModelRefreshEnabledBoolean);
        }
    }
    // bits 0-4: the view model's observables, bit 5: viewModel, bit 6: rebind everything
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
