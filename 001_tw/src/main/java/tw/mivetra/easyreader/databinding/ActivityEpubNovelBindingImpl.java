/*
 * Binds the EPUB novel activity layout. Its views are looked up once by binding tag or by id, and
 * its four included layouts become child bindings that this binding manages. It holds no variables
 * of its own, so invalidation, pending checks, the lifecycle owner and binding passes are
 * forwarded to the children in the order secondary ads, primary ads, operation panel and
 * navigation help. A child change routed to onFieldChange sets one of four dirty bits.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActivityEpubNovelBindingImpl extends ActivityEpubNovelBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are 12 view slots in all. setIncludes(1, …) places the four includes inside the
        // view at index 1, the root layout, and assigns them indexes 2 to 5 in tag order, each
        // with its own layout resource.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(1, 
            new String[] {"include_ads", "include_ads", "include_novel_op_panel", "include_novel_nav_help"},
            new int[] {2, 3, 4, 5},
            new int[] {tw.mivetra.easyreader.R.layout.include_ads,
                tw.mivetra.easyreader.R.layout.include_ads, tw.mivetra.easyreader.R.layout.include_novel_op_panel,
                tw.mivetra.easyreader.R.layout.include_novel_nav_help});
        // Views that are found only by their android:id receive slots 6 to 11, matching the casts
        // in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.toolbar, 6);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.search_toolbar, 7);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.search_field, 8);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.search_result, 9);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.viewpager, 10);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.nav_view, 11);
    }

    /**
     * mapBindings fills a 12-element array from the two static tables, and the private constructor
     * reads that array.
     */
    public ActivityEpubNovelBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityEpubNovelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 means one observed slot per include. Index 3 becomes primaryAdsBinding and index 2
        // becomes secondaryAdsBinding, so the second include_ads tag is the primary slot.
        super(bindingComponent, root, 4
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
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
            , (tw.mivetra.easyreader.ui.widget.MyViewPager) bindings[10]
            );
        this.drawerLayout.setTag(null);
        // setContainedBinding ties each include to this binding, so a rebind that the include
        // requests is scheduled through this binding.
        setContainedBinding(this.primaryAdsBinding);
        setContainedBinding(this.secondaryAdsBinding);
        setContainedBinding(this.navHelpBinding);
        setContainedBinding(this.opPanelBinding);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        secondaryAdsBinding.invalidateAll();
        primaryAdsBinding.invalidateAll();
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
        if (secondaryAdsBinding.hasPendingBindings()) {
            return true;
        }
        if (primaryAdsBinding.hasPendingBindings()) {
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        secondaryAdsBinding.setLifecycleOwner(lifecycleOwner);
        primaryAdsBinding.setLifecycleOwner(lifecycleOwner);
        opPanelBinding.setLifecycleOwner(lifecycleOwner);
        navHelpBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeNavHelp((tw.mivetra.easyreader.databinding.IncludeNovelNavHelpBinding) object, fieldId);
            case 1 :
                return onChangePrimaryAds((tw.mivetra.easyreader.databinding.IncludeAdsBinding) object, fieldId);
            case 2 :
                return onChangeSecondaryAds((tw.mivetra.easyreader.databinding.IncludeAdsBinding) object, fieldId);
            case 3 :
                return onChangeOpPanel((tw.mivetra.easyreader.databinding.IncludeNovelOpPanelBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeNavHelp(tw.mivetra.easyreader.databinding.IncludeNovelNavHelpBinding ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePrimaryAds(tw.mivetra.easyreader.databinding.IncludeAdsBinding ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSecondaryAds(tw.mivetra.easyreader.databinding.IncludeAdsBinding ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeOpPanel(tw.mivetra.easyreader.databinding.IncludeNovelOpPanelBinding ViewModel, int fieldId) {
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
            mDirtyFlags = 0;
        }
        executeBindingsOn(secondaryAdsBinding);
        executeBindingsOn(primaryAdsBinding);
        executeBindingsOn(opPanelBinding);
        executeBindingsOn(navHelpBinding);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
