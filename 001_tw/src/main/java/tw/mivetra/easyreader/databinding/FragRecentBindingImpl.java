/*
 * Generated binding with no variables or expressions: it only resolves the layout's views, clears
 * their binding tags and runs one pass that resets the dirty bits.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public class FragRecentBindingImpl extends FragRecentBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The message and recycler view are found by id in slots 1 and 2; the root swipe layout
        // takes slot 0.
        sViewsWithIds.put(R.id.msg, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
    }

    public FragRecentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Three slots in total, one per cast in the private constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragRecentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[0]
            );
        this.swipeRefresh.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks work pending; bit 0 is the only bit this class uses.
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
    public boolean setVariable(int variableId, Object variable) {
        // No layout variables exist, so every id is rejected with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // Empty because nothing observable is registered; every change report returns false and
        // triggers no rebind.
        switch (localFieldId) {
        }
        return false;
    }
    /**
     * With no expressions to evaluate, a pass only clears the pending bits, which makes hasPendingBindings() report
     * false afterward.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
