/*
 * Concrete binding for the file-manager row. It maps the folder icon and title into a three-slot
 * array and passes them to the base class. It has no variables or observable fields, so its rebind
 * cycle only moves mDirtyFlags between 0x1 and 0.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import tw.mivetra.easyreader.R;

public class ListItemFilemanagerBindingImpl extends ListItemFilemanagerBinding {

    private static final IncludedLayouts INCLUDES = null;

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The view with ID list_item_folder fills the base class's folder field through slot 1.
        sViewsWithIds.put(R.id.list_item_folder, 1);
        sViewsWithIds.put(R.id.title, 2);
    }
    /**
     * All bits are set (-1) until invalidateAll() in the constructor sets it to 0x1.
     */
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout mboundView0;

    public ListItemFilemanagerBindingImpl(DataBindingComponent bindingComponent, View root) {
        // A count of 3 covers slot 0 for the root LinearLayout plus slots 1 and 2 from
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, INCLUDES, sViewsWithIds));
    }
    private ListItemFilemanagerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // invalidateAll ends with requestRebind, so a rebind is requested as soon as construction
        // finishes.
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
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // No variable ID is accepted, so every call returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
