/*
 * Concrete binding for the chapter row that only resolves views and holds no variables. The
 * constructor maps tagged views into a six-slot array, hands five of them to the base class, then
 * marks itself dirty. executeBindings only clears that mark, so the binding writes nothing to the
 * views.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import tw.mivetra.easyreader.R;

public class ListItemChapterVipBindingImpl extends ListItemChapterVipBinding {

    private static final IncludedLayouts INCLUDES = null;

    /**
     * Maps each view ID to its slot in the array that mapBindings fills. Slot 0 is the root, so
     * these IDs take slots 1 to 5.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cached, 1);
        sViewsWithIds.put(R.id.readed, 2);
        sViewsWithIds.put(R.id.checked, 3);
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.more_options, 5);
    }
    /**
     * Starts with every bit set (-1) so the binding counts as pending until invalidateAll() narrows it.
     */
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout mboundView0;

    public ListItemChapterVipBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, INCLUDES, sViewsWithIds));
    }
    private ListItemChapterVipBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are tracked. Slots are passed in the
        // base constructor's order, so checked takes slot 3 and readed takes slot 2, not their
        // order in sViewsWithIds.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.view.View) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag the inflated root carried before setRootTag attaches this binding to the
        // root.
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
        // Returns true from construction until executeBindings next runs, because invalidateAll
        // leaves the flags nonzero.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ID is accepted, so every call returns false and stores nothing.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
