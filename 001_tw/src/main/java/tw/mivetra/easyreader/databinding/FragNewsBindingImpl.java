/*
 * Binds a news screen layout to a NewsFragVM: three LiveData values from the view model drive the
 * progress bar's visibility, whether pull-to-refresh is enabled, and the status text with its
 * visibility. Setters and LiveData callbacks only set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes a snapshot of those bits, clears them, re-reads just the values
 * whose bits (or the view-model or invalidate-all bits) are set, and pushes them into the views.
 * Each LiveData is registered under a fixed slot (0 refresh enabled, 1 status text, 2 loading),
 * and onFieldChange uses that slot to pick the bit to set.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.NewsFragVM;

public class FragNewsBindingImpl extends FragNewsBinding  {

    /**
     * No other bound layouts are included, so mapBindings gets no include table.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the RecyclerView is found through its id, landing in slot 3 of the bindings array;
        // the root, progress bar and status text fill slots 0 to 2 without an entry here.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recycler_view, 3);
    }

    public FragNewsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree into an array of 4 views, which the private constructor
        // then unpacks by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragNewsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of LiveData slots this binding observes, and the array indices used here
        // must match the slot numbers from the static block.
        super(bindingComponent, root, 3
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            );
        this.progressBar.setTag(null);
        this.refreshLayout.setTag(null);
        this.textStatus.setTag(null);
        setRootTag(root);
        // Marking everything dirty makes the first executeBindings fill all three views even
        // before a view model is set; with no view model the reads give null, so refresh is
        // disabled and both the status text and the progress bar are GONE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs: 0x10 is the invalidate-all bit, and each mask in
                // executeBindings includes it, so all three groups re-run.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from the moment a change is recorded until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 32 is accepted and passed to setViewModel; any other id returns false
        // so the caller knows this layout has no such variable, and an object of the wrong type
        // fails the cast.
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.NewsFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.NewsFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 is in all three group masks, so swapping the view model re-reads and
            // re-registers all three LiveData values.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Called when a registered LiveData emits; localFieldId is the slot given to
        // updateLiveDataRegistration, so slots 0, 1 and 2 map to bits 0x1, 0x2 and 0x4, and
        // returning true leads to a rebind while unknown slots return false.
        switch (localFieldId) {
            case 0 :
                return onDataChanged0((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onDataChanged1((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onDataChanged2((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    /**
     * Marks the refresh-enabled value dirty; the two handlers below follow the same pattern with
     * bits 0x2 and 0x4.
     */
    private boolean onDataChanged0(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelRefreshEnabled, int fieldId) {
        switch (fieldId) {
            // 0 stands for a change of the whole value
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                    return true;
                }
            }
        }
        return false;
    }
    private boolean onDataChanged1(androidx.lifecycle.LiveData<java.lang.String> viewModelStatusText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                    return true;
                }
            }
        }
        return false;
    }
    private boolean onDataChanged2(androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a change that arrives while the views
        // are being updated sets a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        NewsFragVM viewModel = this.mViewModel;
        boolean viewModelRefreshEnabledBoolean;
        int viewModelLoadingViewVISIBLEViewGONE;
        int viewModelStatusTextViewGONEViewVISIBLE;
        String viewModelStatusTextGetValue;

        // 0x1f covers all five tracked bits, and if none is set nothing is read; each inner mask
        // is one LiveData bit plus 0x8 (view model) and 0x10 (invalidate all).
        if ((dirtyFlags & 0x1fL) != 0) {
            if ((dirtyFlags & 0x19L) != 0) {
                LiveData<Boolean> viewModelRefreshEnabled = null;
                if (viewModel != null) {
                    // read viewModel.getRefreshEnabled()
                    viewModelRefreshEnabled = viewModel.getRefreshEnabled();
                }
                // Re-registering moves the observer to the current LiveData; a null view model
                // registers null in the slot, which drops any earlier observation.
                updateLiveDataRegistration(0, viewModelRefreshEnabled);
                // safeUnbox turns a null value into false, so an unset LiveData disables
                // pull-to-refresh.
                viewModelRefreshEnabledBoolean = ViewDataBinding.safeUnbox(viewModelRefreshEnabled != null ? viewModelRefreshEnabled.getValue() : null);
            }
            else {
                viewModelRefreshEnabledBoolean = false;
            }

            if ((dirtyFlags & 0x1aL) != 0) {
                LiveData<String> viewModelStatusText = null;
                if (viewModel != null) {
                    // read viewModel.getStatusText()
                    viewModelStatusText = viewModel.getStatusText();
                }
                updateLiveDataRegistration(1, viewModelStatusText);

                if (viewModelStatusText != null) {
                    viewModelStatusTextGetValue = viewModelStatusText.getValue();
                }
                else {
                    viewModelStatusTextGetValue = null;
                }

                if (viewModelStatusTextGetValue == null) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }

                // a missing status text hides the text view
                viewModelStatusTextViewGONEViewVISIBLE = (viewModelStatusTextGetValue == null) ? (View.GONE) : (View.VISIBLE);
            }
            else {
                viewModelStatusTextGetValue = null;
                // 0 is only a placeholder here; it is never applied because the setters below
                // check the same mask.
                viewModelStatusTextViewGONEViewVISIBLE = 0;
            }

            if ((dirtyFlags & 0x1cL) != 0) {
                LiveData<Boolean> viewModelLoading = null;
                if (viewModel != null) {
                    // read viewModel.getLoading()
                    viewModelLoading = viewModel.getLoading();
                }
                updateLiveDataRegistration(2, viewModelLoading);
                boolean viewModelLoadingBoolean = ViewDataBinding.safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);

                if (viewModelLoadingBoolean) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }

                // For example, loading holding true gives VISIBLE, while false or null gives GONE.
                viewModelLoadingViewVISIBLEViewGONE = (viewModelLoadingBoolean) ? (View.VISIBLE) : (View.GONE);
            }
            else {
                viewModelLoadingViewVISIBLEViewGONE = 0;
            }
        }
        else {
            viewModelStatusTextViewGONEViewVISIBLE = 0;
            viewModelRefreshEnabledBoolean = false;
            viewModelStatusTextGetValue = null;
            viewModelLoadingViewVISIBLEViewGONE = 0;
        }
        // Each view is touched only if its own group was dirty; a change to just the status text
        // (flag 0x2) updates textStatus and leaves the progress bar and the refresh layout alone.
        if ((dirtyFlags & 0x1cL) != 0) {
            this.progressBar.setVisibility(viewModelLoadingViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            this.refreshLayout.setEnabled(viewModelRefreshEnabledBoolean);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            // An empty string is not null, so it still leaves the view VISIBLE, just with no text.
            TextViewBindingAdapter.setText(this.textStatus, viewModelStatusTextGetValue);
            this.textStatus.setVisibility(viewModelStatusTextViewGONEViewVISIBLE);
        }
    }
    // dirty flag: bits 0-2 live data, bit 3 view model, bit 4 invalidate all
    private long mDirtyFlags = 0xffffffffffffffffL;
}
