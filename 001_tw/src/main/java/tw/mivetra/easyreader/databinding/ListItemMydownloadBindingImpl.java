/*
 * Concrete download-row binding that maps four views plus the root into a five-slot array. It
 * accepts a MyDownloadFragViewModel through setVariable or setViewModel. Setting the model only
 * stores the reference: executeBindings clears the dirty flag without reading it, so no view is
 * updated from the model.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.dowload.MyDownloadFragViewModel;

public class ListItemMydownloadBindingImpl extends ListItemMydownloadBinding {

    private static final IncludedLayouts INCLUDES = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cover, 1);
        sViewsWithIds.put(R.id.sitename, 2);
        sViewsWithIds.put(R.id.title, 3);
        // The view with ID subtitle1 fills the base class's subtitle field via slot 4.
        sViewsWithIds.put(R.id.subtitle1, 4);
    }
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout mboundView0;

    public ListItemMydownloadBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, INCLUDES, sViewsWithIds));
    }
    private ListItemMydownloadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 4 and 3 appear in reverse of their sViewsWithIds order because the base
        // constructor takes subtitle before title.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
                mDirtyFlags = 0;
        }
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
    public void invalidateAll() {
        synchronized(this) {
            // Sets bit 0x2, not 0x1. hasPendingBindings() only checks for a nonzero value, so either one marks the
            // binding as pending.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // A call with BR.viewModel and a MyDownloadFragViewModel stores the model and returns
        // true. A value of another type under that ID throws ClassCastException, and any other ID
        // returns false with nothing stored.
        if (BR.viewModel == variableId) {
            setViewModel((MyDownloadFragViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(MyDownloadFragViewModel ViewModel) {
        // Leaves mDirtyFlags alone and requests no rebind, so this call does not change
        // hasPendingBindings.
        this.mViewModel = ViewModel;
    }

}
