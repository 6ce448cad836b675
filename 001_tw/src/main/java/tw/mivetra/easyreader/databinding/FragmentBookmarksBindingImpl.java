/*
 * Keeps the bookmarks screen's message text, message visibility and progress bar in step with
 * three LiveData values from a BookmarksFragVM. Setting the view model, or a change reported by an
 * observed LiveData, raises bit 0x1 in mDirtyFlags and requests a rebind. executeBindings takes
 * and clears the flags under the lock, registers the LiveData in slots 0 to 2 and writes the three
 * status views; the guideline, list, recycler and refresh views are only looked up and passed to
 * the base class.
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

public class FragmentBookmarksBindingImpl extends FragmentBookmarksBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.refresh_layout, 3);
        // The six ids take bindings indexes 1 to 6 after the root at index 0, so the array size
        // below must be 7; the order differs from the field order in the base class, which is why
        // the constructor picks each view by index.
        sViewsWithIds.put(R.id.list, 4);
        sViewsWithIds.put(R.id.msg, 5);
        sViewsWithIds.put(R.id.progress, 6);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundViewMsg;
    @NonNull
    private final androidx.core.widget.ContentLoadingProgressBar mboundViewProgress;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragmentBookmarksBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentBookmarksBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three LiveData slots: 0 emptyMessage, 1 empty, 2 loading.
        super(bindingComponent, root, 3
            , (androidx.constraintlayout.widget.Guideline) bindings[1]
            , (android.widget.ListView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clearing the root's tag lets setRootTag store this binding on it, so a later bind on the
        // same view finds this instance.
        this.mboundView0.setTag(null);
        this.mboundViewMsg = (android.widget.TextView) bindings[5];
        this.mboundViewProgress = (androidx.core.widget.ContentLoadingProgressBar) bindings[6];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x1 is the only flag and already means a full
                // rebind.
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
        // Returns false for any id other than BR.viewModel; a non-null object of another type
        // under that id makes the cast throw ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM ViewModel) {
        // Written before the flag is raised so the queued pass reads the new model; null makes the
        // next pass clear the text and hide both views.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taking and zeroing the flags together under the lock keeps a change arriving during
            // the pass from being lost; it leaves new bits that cause one more pass.
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
        // Each index is the local field id used by updateLiveDataRegistration and must stay below
        // the 3 passed to the base constructor; with no view model every slot is null, which drops
        // its earlier registration.
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[3];
        if (viewModel != null) {
            data[0] = viewModel.getEmptyMessage();
            data[1] = viewModel.getEmpty();
            data[2] = viewModel.getLoading();
        }
        Object[] values = new Object[3];
        for (int i = 0; i < data.length; i++) {
            updateLiveDataRegistration(i, data[i]);
            // Example: emptyMessage "No bookmarks", empty TRUE and loading TRUE give values {"No
            // bookmarks", TRUE, TRUE}, so both the message and the progress bar are VISIBLE at
            // once; safeUnbox turns a null Boolean into false, hiding that view.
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
        flag 0 (0x1L): any bound value or viewModel
    flag mapping end*/
    //end
}
