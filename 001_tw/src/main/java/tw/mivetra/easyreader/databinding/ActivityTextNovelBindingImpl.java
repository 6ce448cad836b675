/*
 * Assembles the reader layout from the root DrawerLayout, views found by id and four included
 * layouts, each with its own binding. It binds no values itself. invalidateAll,
 * hasPendingBindings, setLifecycleOwner and executeBindings all forward to the four child
 * bindings, so refreshing this binding refreshes them too. A change reported by a child is noted
 * as a bit in mDirtyFlags, and each pass clears the bits and runs the children's pending bindings
 * in a fixed order.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public class ActivityTextNovelBindingImpl extends ActivityTextNovelBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Twelve slots. The four included layouts sit inside slot 1 (contentLayout) at slots 2 to
        // 5: the two ads layouts at 2 and 3, the op panel at 4 and the nav help at 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(1, 
            new String[] {"include_ads", "include_ads", "include_novel_op_panel", "include_novel_nav_help"},
            new int[] {2, 3, 4, 5},
            new int[] {R.layout.include_ads,
                R.layout.include_ads,
                R.layout.include_novel_op_panel,
                R.layout.include_novel_nav_help});
        // Six views are found by id at slots 6 to 11; slot 0 is the root, and slot 1 comes from
        // its binding tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.search_toolbar, 7);
        sViewsWithIds.put(R.id.search_field, 8);
        sViewsWithIds.put(R.id.search_result, 9);
        sViewsWithIds.put(R.id.fragment_container, 10);
        sViewsWithIds.put(R.id.nav_view, 11);
    }
    // pending rebind bits, all set until the first binding pass
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityTextNovelBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityTextNovelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 observed fields, one for each included binding at local ids 0 to 3. adsBottomBinding
        // takes slot 3 and adsTopBinding takes slot 2.
        super(bindingComponent, root, 4
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (androidx.fragment.app.FragmentContainerView) bindings[10]
            , (tw.mivetra.easyreader.databinding.IncludeAdsBinding) bindings[3]
            , (tw.mivetra.easyreader.databinding.IncludeAdsBinding) bindings[2]
            , (tw.mivetra.easyreader.databinding.IncludeNovelNavHelpBinding) bindings[5]
            , (tw.mivetra.easyreader.databinding.IncludeNovelOpPanelBinding) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.google.android.material.navigation.NavigationView) bindings[11]
            , (tw.mivetra.easyreader.ui.widget.SearchEditText) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (androidx.appcompat.widget.Toolbar) bindings[7]
            , (androidx.appcompat.widget.Toolbar) bindings[6]
            );
        this.drawerLayout.setTag(null);
        // Links each child to this binding, so a child's rebind request is routed through this one
        // instead of being scheduled separately.
        setContainedBinding(this.adsBottomBinding);
        setContainedBinding(this.adsTopBinding);
        setContainedBinding(this.navHelpBinding);
        setContainedBinding(this.opPanelBinding);
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // executeBindings never tests individual bits, so this nonzero value only marks
                // the binding as pending; 0x10 is not used by any child-change handler.
                mDirtyFlags = 0x10L;
        }
        // Each child is reset as well, so a full refresh reaches every included layout.
        adsTopBinding.invalidateAll();
        adsBottomBinding.invalidateAll();
        opPanelBinding.invalidateAll();
        navHelpBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Own bits are checked first, then each child in turn; the first one with pending work
        // returns true.
        if (adsTopBinding.hasPendingBindings()) {
            return true;
        }
        if (adsBottomBinding.hasPendingBindings()) {
            return true;
        }
        if (opPanelBinding.hasPendingBindings()) {
            return true;
        }
        if (navHelpBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // No variables exist here; every id is reported as set and nothing is stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Each child gets the same owner, so its LiveData observers follow the same lifecycle as
        // this binding.
        super.setLifecycleOwner(lifecycleOwner);
        adsTopBinding.setLifecycleOwner(lifecycleOwner);
        adsBottomBinding.setLifecycleOwner(lifecycleOwner);
        opPanelBinding.setLifecycleOwner(lifecycleOwner);
        navHelpBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids: 0 is nav help, 1 bottom ads, 2 top ads and 3 op panel. Each handler sets one
        // bit (0x1, 0x2, 0x4 or 0x8), and only for fieldId 0.
        switch (localFieldId) {
            case 0 :
                return onNavHelpChanged((tw.mivetra.easyreader.databinding.IncludeNovelNavHelpBinding) object, fieldId);
            case 1 :
                return onAdsBottomChanged((tw.mivetra.easyreader.databinding.IncludeAdsBinding) object, fieldId);
            case 2 :
                return onAdsTopChanged((tw.mivetra.easyreader.databinding.IncludeAdsBinding) object, fieldId);
            case 3 :
                return onOpPanelChanged((tw.mivetra.easyreader.databinding.IncludeNovelOpPanelBinding) object, fieldId);
        }
        return false;
    }
    private boolean onNavHelpChanged(IncludeNovelNavHelpBinding NavHelp, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onAdsBottomChanged(IncludeAdsBinding AdsBottom, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onAdsTopChanged(IncludeAdsBinding AdsTop, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onOpPanelChanged(IncludeNovelOpPanelBinding OpPanel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The bits are cleared without being read, because every pass handles all four
            // children the same way.
            mDirtyFlags = 0;
        }
        // executeBindingsOn runs each child's pending bindings in a fixed order: top ads, bottom
        // ads, op panel, nav help.
        executeBindingsOn(adsTopBinding);
        executeBindingsOn(adsBottomBinding);
        executeBindingsOn(opPanelBinding);
        executeBindingsOn(navHelpBinding);
    }
}
