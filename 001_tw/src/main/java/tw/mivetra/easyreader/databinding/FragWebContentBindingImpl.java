/*
 * Links the web content screen to its included progress-loading layout; it binds no values of its
 * own and keeps the nested IncludeProgressLoadingBinding in step with this one. Invalidation,
 * pending-binding checks, the lifecycle owner and each binding pass are passed down to
 * loadingLayout. A whole-object change reported for local slot 0 sets bit 0x1 so this binding is
 * scheduled again.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;

public class FragWebContentBindingImpl extends FragWebContentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Six entries in all: the root at index 0, the included layout at index 1 and the four ids
        // below at indexes 2 to 5; setIncludes on index 0 records that the include sits directly
        // under the root view.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(0, 
            new String[] {"include_progress_loading"},
            new int[] {1},
            new int[] {R.layout.include_progress_loading});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.refresh_layout, 2);
        sViewsWithIds.put(R.id.web_view, 3);
        sViewsWithIds.put(R.id.overlay_view, 4);
        sViewsWithIds.put(R.id.content_container, 5);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragWebContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragWebContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot, number 0, which onFieldChange treats as loadingLayout.
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[5]
            , (tw.mivetra.easyreader.databinding.IncludeProgressLoadingBinding) bindings[1]
            , (android.view.View) bindings[4]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[2]
            , (tw.mivetra.easyreader.ui.widget.MyWebView) bindings[3]
            );
        // Makes this binding the container of loadingLayout, so the nested binding's rebind
        // requests are handled together with this one.
        setContainedBinding(this.loadingLayout);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the start-up rebind bit, while 0x1 is kept for change notices from
                // loadingLayout; the nested binding is invalidated as well so both bind on the
                // next pass.
                mDirtyFlags = 0x2L;
        }
        loadingLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the nested binding counts as pending here, since this binding runs its
        // pass.
        if (loadingLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // No variable is declared for this layout, so the id and value are not read.
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so LiveData used inside the included layout is observed with the same owner as
        // this binding.
        loadingLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only local field and holds loadingLayout; any other id returns
                // false.
                return onLoadingLayout((IncludeProgressLoadingBinding) object, fieldId);
        }
        return false;
    }
    private boolean onLoadingLayout(IncludeProgressLoadingBinding LoadingLayout, int fieldId) {
        // Only a whole-object change (BR._all) marks this binding dirty; a change to a single
        // property of the nested binding returns false.
        if (fieldId == BR._all) {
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
            mDirtyFlags = 0;
        }
        // The flags are cleared but not tested, because this layout writes no views itself;
        // executeBindingsOn runs the nested binding's pending pass from inside this one.
        executeBindingsOn(loadingLayout);
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loadingLayout
        flag 1 (0x2L): null
    flag mapping end*/
    //end
}
