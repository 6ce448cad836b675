/*
 * Binds the frag_categories layout to its view model by putting the view model's message into the
 * status text view, shown only while the message is non-null. A new view model, or a change
 * reported by the observed message LiveData, sets dirty bit 0 and asks for a rebind.
 * executeBindings later takes and clears the flags under the lock, refreshes the LiveData
 * registration, and writes the text and visibility. The name, list and refresh views are only
 * looked up by id for the fragment to use.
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

public class FragCategoriesBindingImpl extends FragCategoriesBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings returns. Slot 0 is the root,
        // so name_view lands at 1 and msg at 4, the indexes the constructor casts.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.name_view, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.refresh_layout, 3);
        sViewsWithIds.put(R.id.msg, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView4;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragCategoriesBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragCategoriesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One LiveData slot: 0 message.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared here and then set by setRootTag to this binding, so the
        // binding can later be found from the view.
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Only BR.viewModel is accepted; any other id returns false, so the caller knows the
        // variable does not belong to this layout.
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.CategoriesFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.sites.CategoriesFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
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
        // Other field ids are ignored, and returning false requests no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared in one locked step, so a change arriving while
            // views are written sets bit 0 again and leads to another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.sites.CategoriesFragVM viewModel = mViewModel;
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[1];
        if (viewModel != null) {
            data[0] = viewModel.getMessage();
        }
        Object[] values = new Object[1];
        for (int i = 0; i < data.length; i++) {
            // Slot 0 is re-registered on every pass, so swapping view models moves the observer to
            // the new LiveData, and a null entry drops the old observer.
            updateLiveDataRegistration(i, data[i]);
            values[i] = data[i] != null ? data[i].getValue() : null;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, (java.lang.String) values[0]);
            // For example, a non-null message makes the view VISIBLE. A null one makes it GONE,
            // including the unset value before the LiveData first holds anything.
            this.mboundView4.setVisibility(values[0] != null ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): any bound value or viewModel
    flag mapping end*/
    //end
}
