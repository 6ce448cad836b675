/*
 * Generated binding that pushes the title and subtitle strings onto the toolbar. Each setter
 * stores a string, raises one dirty bit and requests a rebind. executeBindings() later takes the
 * bits under the lock, clears them and writes only the toolbar properties whose bits are set. The
 * constructor resolves the views, clears their binding tags and calls invalidateAll(), so the
 * first pass writes both texts.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;

public class ActBasicWAdBindingImpl extends ActBasicWAdBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each listed view id to its slot in the array that mapBindings() builds.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.adPanel, 3);
        sViewsWithIds.put(R.id.fragment_container, 4);
    }
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinator;
    private final android.widget.LinearLayout panel;

    public ActBasicWAdBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Five slots: 0 coordinator, 1 toolbar, 2 panel, 3 ad panel, 4 fragment container,
        // matching the casts in the private constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActBasicWAdBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, because no observable object is watched; changes arrive only through
        // the setters.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[3]
            , (android.widget.FrameLayout) bindings[4]

            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        this.coordinator = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.coordinator.setTag(null);
        this.panel = (android.widget.LinearLayout) bindings[2];
        this.panel.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * This sets only bit 2, the rebind-everything bit. Both masks in executeBindings() (0x6 and 0x5) include it,
     * so the title and subtitle are both written.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
        // Unknown ids return false so the caller can tell the variable does not belong to this
        // layout; a value of the wrong type under a known id throws ClassCastException.
        if (BR.title == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (BR.subtitle == variableId) {
            setSubtitle((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTitle(@Nullable java.lang.String Title) {
        this.title = Title;
        synchronized(this) {
            // Example: after setTitle alone the flags are 0x1; 0x1 & 0x6 is 0 and 0x1 & 0x5 is 1,
            // so the next pass writes only the toolbar title.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.title);
        super.requestRebind();
    }

    public void setSubtitle(@Nullable java.lang.String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.subtitle);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copy and clear under the lock, so a setter that runs during the pass sets fresh bits
            // and gets its own later pass instead of being lost.
            mDirtyFlags = 0;
        }
        java.lang.String modelTitle = title;
        java.lang.String modelSubtitle = subtitle;

        if ((dirtyFlags & 0x6L) != 0) {
            this.toolbar.setSubtitle(modelSubtitle);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.toolbar.setTitle(modelTitle);
        }
    }
    // bit 0: title, bit 1: subtitle, bit 2: rebind everything
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
