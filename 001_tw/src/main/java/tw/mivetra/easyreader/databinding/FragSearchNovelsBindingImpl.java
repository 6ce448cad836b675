/*
 * Binds the search screen's status views to six LiveData values exposed by SearchNovelsFragVM: a
 * message and its visibility, a progress bar, a retry button's label and visibility, and the
 * visibility of the search type spinner. Setting the view model, or a change reported by a
 * registered LiveData, raises bit 0x1 of mDirtyFlags and requests a rebind; executeBindings then
 * takes the flags under the lock, registers slots 0 to 5 and writes every status view in one pass.
 * A click on the retry button reaches _internalCallbackOnClick, which calls reload on the view
 * model set at that moment.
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

public class FragSearchNovelsBindingImpl extends FragSearchNovelsBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.search_view, 1);
        sViewsWithIds.put(R.id.search_type_spinner, 2);
        sViewsWithIds.put(R.id.focus_view, 3);
        // The eight ids take bindings indexes 1 to 8 after the root at index 0, which is why
        // mapBindings below is asked for 9 entries.
        sViewsWithIds.put(R.id.recycler_view, 4);
        sViewsWithIds.put(R.id.refresh_layout, 5);
        sViewsWithIds.put(R.id.msg, 6);
        sViewsWithIds.put(R.id.progress, 7);
        sViewsWithIds.put(R.id.btn_retry, 8);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final androidx.core.widget.ContentLoadingProgressBar mboundView7;
    @NonNull
    private final android.widget.Button mboundView8;
    // variables
    // values
    // listeners
    private final android.view.View.OnClickListener mCallback1;
    // Inverse Binding Event Handlers

    public FragSearchNovelsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragSearchNovelsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six LiveData slots: 0 message, 1 emptyVisible, 2 loading, 3 retryVisible, 4 buttonText, 5 searchSupported.
        super(bindingComponent, root, 6
            , (android.widget.EditText) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[5]
            , (android.widget.Spinner) bindings[2]
            , (androidx.appcompat.widget.SearchView) bindings[1]
            );
        // Index 0 is the root LinearLayout; indexes 6 to 8 are the message, progress bar and retry
        // button, which stay private because only this class writes them.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView7 = (androidx.core.widget.ContentLoadingProgressBar) bindings[7];
        this.mboundView8 = (android.widget.Button) bindings[8];
        setRootTag(root);
        // listeners
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        // The retry listener above is made once, with this binding and source id 1, and reused on
        // every pass. invalidateAll then queues the first pass, so the status views are bound even
        // if no view model is ever set, in which case they all end up GONE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x1 is the only flag and it already stands for a
                // full rebind.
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
        // Returns false for any other variable id; a non-null object of the wrong type under
        // BR.viewModel makes the cast throw ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.SearchNovelsFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.sites.SearchNovelsFragVM ViewModel) {
        // Stored before the flag is raised so the queued pass reads the new model.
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
            // Copying and zeroing in one locked step keeps a change that lands mid-pass from being
            // lost; it sets new bits and triggers another pass.
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.sites.SearchNovelsFragVM viewModel = mViewModel;
        // Each index is the local field id given to updateLiveDataRegistration and must stay below
        // the 6 passed to the base constructor, so the getter order here has to match the slot
        // list in the constructor.
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[6];
        if (viewModel != null) {
            data[0] = viewModel.getMessage();
            data[1] = viewModel.getEmptyVisible();
            data[2] = viewModel.getLoading();
            data[3] = viewModel.getRetryVisible();
            data[4] = viewModel.getButtonText();
            data[5] = viewModel.getSearchSupported();
        }
        Object[] values = new Object[6];
        for (int i = 0; i < data.length; i++) {
            updateLiveDataRegistration(i, data[i]);
            // Example: message "No results", emptyVisible TRUE, loading FALSE, retryVisible TRUE
            // and buttonText "Retry" show the message and the button labelled "Retry" while hiding
            // the progress bar. A null Boolean unboxes to false and hides its view.
            values[i] = data[i] != null ? data[i].getValue() : null;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, (java.lang.String) values[0]);
            this.mboundView6.setVisibility(safeUnbox((java.lang.Boolean) values[1]) ? android.view.View.VISIBLE : android.view.View.GONE);
            this.mboundView7.setVisibility(safeUnbox((java.lang.Boolean) values[2]) ? android.view.View.VISIBLE : android.view.View.GONE);
            // The button's label comes from slot 4 and its visibility from slot 3, so the two are
            // set independently.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, (java.lang.String) values[4]);
            this.mboundView8.setVisibility(safeUnbox((java.lang.Boolean) values[3]) ? android.view.View.VISIBLE : android.view.View.GONE);
            // The same stored listener is set on every pass, so rebinding creates no new click
            // handler.
            this.mboundView8.setOnClickListener(mCallback1);
            // the search type choice shows only for a single site with search types
            this.searchTypeSpinner.setVisibility(safeUnbox((java.lang.Boolean) values[5]) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // The model is read when the click happens, not when the listener was set, so a later
        // setViewModel changes which model reloads; with no model a click does nothing, and
        // sourceId is not checked since this is the only callback.
        tw.mivetra.easyreader.ui.sites.SearchNovelsFragVM viewModel = mViewModel;
        if (viewModel != null) {
            viewModel.reload();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): any bound value or viewModel
    flag mapping end*/
    //end
}
