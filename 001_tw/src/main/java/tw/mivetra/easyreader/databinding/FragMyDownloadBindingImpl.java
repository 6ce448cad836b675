/*
 * Binds the status views of the my-download screen to a MyDownloadFragVM. The id table locates the
 * progress bar, list, refresh layout and message view. executeBindings observes three LiveData
 * values and uses them to set the message text, the message visibility and the progress bar
 * visibility. One dirty bit stands for both a model change and any LiveData change, so each update
 * rewrites all three. The list and the refresh layout are only located here, not bound.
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

public class FragMyDownloadBindingImpl extends FragMyDownloadBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slot 0 is the root, so the four ids
        // take slots 1 to 4.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.progress_bar, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.refresh_layout, 3);
        sViewsWithIds.put(R.id.msg, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundViewMsg;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragMyDownloadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the array size: the root plus the four ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragMyDownloadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three LiveData slots: 0 statusMessage, 1 emptyVisible, 2 loading.
        super(bindingComponent, root, 3
            , (android.widget.ProgressBar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The message view has no field in the base class, so it is kept here after being read
        // from slot 4.
        this.mboundViewMsg = (android.widget.TextView) bindings[4];
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag, so setting it alone marks everything dirty and replaces
                // the all-ones starting value.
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
        // Only BR.viewModel is handled. Other ids return false, and a value of the wrong type
        // fails the cast.
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM ViewModel) {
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
            // Copying and clearing the flags under the lock means a LiveData change during this
            // pass sets the bit again and causes another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM viewModel = mViewModel;
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[3];
        // A null model leaves all slots null. The loop then drops any earlier observers, and the
        // views show no text and stay hidden.
        if (viewModel != null) {
            data[0] = viewModel.getStatusMessage();
            data[1] = viewModel.getEmptyVisible();
            data[2] = viewModel.getLoading();
        }
        Object[] values = new Object[3];
        for (int i = 0; i < data.length; i++) {
            updateLiveDataRegistration(i, data[i]);
            values[i] = data[i] != null ? data[i].getValue() : null;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            // The cast to CharSequence also accepts a String value.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundViewMsg, (java.lang.CharSequence) values[0]);
            // Example: emptyVisible true and loading null give the message VISIBLE and the
            // progress bar GONE, because safeUnbox turns null into false.
            this.mboundViewMsg.setVisibility(safeUnbox((java.lang.Boolean) values[1]) ? android.view.View.VISIBLE : android.view.View.GONE);
            this.progressBar.setVisibility(safeUnbox((java.lang.Boolean) values[2]) ? android.view.View.VISIBLE : android.view.View.GONE);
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
