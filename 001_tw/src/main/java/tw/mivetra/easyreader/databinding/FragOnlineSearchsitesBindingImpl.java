/*
 * Binds the online site-search screen: the view model's query text, sites flag and loading flag,
 * plus the adapter, feed the title text, its visibility, the progress bar and the list. Bits in
 * mDirtyFlags are 0x1 query field, 0x2 sites flag, 0x4 loading, 0x8 adapter, 0x10 view model and
 * 0x20 full refresh; executeBindings consumes and clears them and touches only views tied to
 * changed bits. The view model is read through its BaseSitesViewModel type, and the SearchView is
 * located by id and never written to.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.BaseSitesViewModel;
import tw.mivetra.easyreader.ui.sites.OnlineSitesAdapter;
import tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel;

public class FragOnlineSearchsitesBindingImpl extends FragOnlineSearchsitesBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // R.id.search_field is mapped to slot 4, so mapBindings finds that view by id and places
        // it in bindings[4]; unlike the other views its tag is not cleared in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.search_field, 4);
    }
    private final LinearLayout rootLayout;

    public FragOnlineSearchsitesBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Five slots: 0 root layout, 1 progress bar, 2 title text, 3 list, 4 search view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragOnlineSearchsitesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order to superclass fields is title 2, progress 1, list 3, search 4, with three
        // local observable fields for registration ids 0 to 2.
        super(bindingComponent, root, 3
            , (TextView) bindings[2]
            , (ContentLoadingProgressBar) bindings[1]
            , (RecyclerView) bindings[3]
            , (SearchView) bindings[4]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        this.progressBar.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x20 is in every mask checked in executeBindings, so the next pass rebinds all bound
            // views.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel) variable);
        }
        else if (BR.adapter == variableId) {
            setAdapter((tw.mivetra.easyreader.ui.sites.OnlineSitesAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(OnlineSitesViewModel viewModel) {
        // Bit 0x10 is in all field masks but not the adapter's 0x28, so a new view model re-reads
        // and re-registers all three fields.
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }
    @Override
    public void setAdapter(OnlineSitesAdapter adapter) {
        this.adapter = adapter;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // localFieldId is the registration slot from executeBindings: 0 query field, 1 sites flag,
        // 2 loading state.
        switch (localFieldId) {
            case 0 :
                return onChangeQueryField((ObservableField<String>) variable, fieldId);
            case 1 :
                return onChangeSitesFlag((ObservableBoolean) variable, fieldId);
            case 2 :
                return onChangeLoadingState((ObservableBoolean) variable, fieldId);
        }
        return false;
    }
    private boolean onChangeQueryField(ObservableField<String> ViewModelQueryField, int fieldId) {
        // Only fieldId 0 counts as a change; returning true makes the base class schedule a
        // rebind.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSitesFlag(ObservableBoolean ViewModelSitesFlag, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoadingState(ObservableBoolean ViewModelLoadingState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OnlineSitesAdapter adapter = this.adapter;
        // Typed as BaseSitesViewModel, so queryField, sitesFlag and loading are reached through
        // that type.
        BaseSitesViewModel viewModel = this.viewModel;
        int viewModelSitesFlagVisibility = 0;
        int viewModelLoadingStateVisibility = 0;
        String viewModelQueryFieldGet = null;

        if ((dirtyFlags & 0x37L) != 0) {
            if ((dirtyFlags & 0x31L) != 0) {
                // Raw ObservableField, so get() returns Object and needs the String cast below; a
                // non-String value would throw ClassCastException there.
                ObservableField viewModelQueryField = null;
                if (viewModel != null) {
                    viewModelQueryField = viewModel.queryField;
                }
                // Registering again moves the listener to the field now read; a null field from a
                // null view model drops the old listener.
                updateRegistration(0, viewModelQueryField);
                if (viewModelQueryField != null) {
                    viewModelQueryFieldGet = (String) viewModelQueryField.get();
                }
            }
            if ((dirtyFlags & 0x32L) != 0) {
                ObservableBoolean viewModelSitesFlag = null;
                if (viewModel != null) {
                    viewModelSitesFlag = viewModel.sitesFlag;
                }
                updateRegistration(1, viewModelSitesFlag);
                boolean viewModelSitesFlagGet = false;
                if (viewModelSitesFlag != null) {
                    viewModelSitesFlagGet = viewModelSitesFlag.get();
                }
                if ((dirtyFlags & 0x32L) != 0) {
                    dirtyFlags |= viewModelSitesFlagGet ? 0x80L : 0x40L;
                }
                // False or a missing flag hides titleView; true shows it, independent of whether
                // the query text is null.
                viewModelSitesFlagVisibility = viewModelSitesFlagGet ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                ObservableBoolean viewModelLoadingState = null;
                if (viewModel != null) {
                    viewModelLoadingState = viewModel.loading;
                }
                updateRegistration(2, viewModelLoadingState);
                boolean viewModelLoadingStateGet = false;
                if (viewModelLoadingState != null) {
                    viewModelLoadingStateGet = viewModelLoadingState.get();
                }
                if ((dirtyFlags & 0x34L) != 0) {
                    dirtyFlags |= viewModelLoadingStateGet ? 0x200L : 0x100L;
                }
                // A null loading field reads as false, which hides the progress bar.
                viewModelLoadingStateVisibility = viewModelLoadingStateGet ? View.VISIBLE : View.GONE;
            }
        }

        if ((dirtyFlags & 0x31L) != 0) {
            // Query text is written under mask 0x31 and visibility under 0x32, so a text change
            // leaves visibility as it was.
            TextViewBindingAdapter.setText(this.titleView, viewModelQueryFieldGet);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            this.titleView.setVisibility(viewModelSitesFlagVisibility);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            this.progressBar.setVisibility(viewModelLoadingStateVisibility);
        }
        // Mask 0x28 is the adapter bit or full refresh; a null adapter is passed straight to the
        // list.
        if ((dirtyFlags & 0x28L) != 0) {
            this.recyclerView.setAdapter(adapter);
        }
    }
    // pending-change bits; all set until the first invalidateAll()
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
