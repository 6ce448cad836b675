/*
 * Keeps the recent-reading screen's message text, message visibility and progress bar in step with
 * three LiveData values read from a RecentReadingFragVM. Setting the view model through setVm or
 * setVariable, or a change reported by an observed LiveData, raises bit 0x1 in mDirtyFlags and
 * asks for a rebind. executeBindings later takes and clears those bits under the object lock,
 * registers the three LiveData in fixed slots 0 to 2 and writes their current values to the views.
 * The list and refresh views are only looked up and handed to the base class; nothing here writes
 * to them.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;

public class FragRecentReadingBindingImpl extends FragRecentReadingBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id maps to its index in the bindings array built by mapBindings; index 0 is the
        // root layout, so these four ids take indexes 1 to 4, and the array size passed below must
        // stay 5.
        sViewsWithIds.put(R.id.recycler_view, 1);
        sViewsWithIds.put(R.id.refresh_layout, 2);
        sViewsWithIds.put(R.id.msg, 3);
        sViewsWithIds.put(R.id.progress, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundViewMsg;
    @NonNull
    private final androidx.core.widget.ContentLoadingProgressBar mboundViewProgress;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragRecentReadingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and returns 5 views ordered by the indexes
        // above, which the private constructor then casts by position.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragRecentReadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three LiveData slots: 0 emptyMessage, 1 empty, 2 loading.
        super(bindingComponent, root, 3
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared here and then set by setRootTag to this binding, so a later
        // bind on the same view finds this instance.
        this.mboundView0.setTag(null);
        this.mboundViewMsg = (android.widget.TextView) bindings[3];
        this.mboundViewProgress = (androidx.core.widget.ContentLoadingProgressBar) bindings[4];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x1 is the only flag this binding uses and it
                // already means rebind everything.
                mDirtyFlags = 0x1L;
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for any id other than BR.vm, which tells the caller the variable does not
        // belong to this layout; a non-null object of another type under BR.vm makes the cast
        // throw ClassCastException.
        if (BR.vm == variableId) {
            setVm((tw.mivetra.easyreader.ui.main.RecentReadingFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable tw.mivetra.easyreader.ui.main.RecentReadingFragVM Vm) {
        // The field is written before the flag is raised, so the rebind that follows reads the new
        // model; setting null later makes the next pass bind null text and hide both status views.
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of a bound LiveData value rebinds the status views.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags in one locked step means a change that arrives during
            // binding sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.main.RecentReadingFragVM vm = mVm;
        // Index i is the local field id given to updateLiveDataRegistration, and the constructor
        // passed 3 to the base class as the number of these slots. With no view model every slot
        // stays null, which drops any earlier registration in it.
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[3];
        if (vm != null) {
            data[0] = vm.getEmptyMessage();
            data[1] = vm.getEmpty();
            data[2] = vm.getLoading();
        }
        Object[] values = new Object[3];
        for (int i = 0; i < data.length; i++) {
            updateLiveDataRegistration(i, data[i]);
            // Example: emptyMessage "No history", empty TRUE and loading FALSE give values {"No
            // history", TRUE, FALSE}, so the text view shows the message and is VISIBLE while the
            // progress bar is GONE. safeUnbox turns a null Boolean into false, so a missing value
            // hides its view.
            values[i] = data[i] != null ? data[i].getValue() : null;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundViewMsg, (java.lang.CharSequence) values[0]);
            this.mboundViewMsg.setVisibility(safeUnbox((java.lang.Boolean) values[1]) ? android.view.View.VISIBLE : android.view.View.GONE);
            this.mboundViewProgress.setVisibility(safeUnbox((java.lang.Boolean) values[2]) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): any bound value or vm
    flag mapping end*/
    //end
}
