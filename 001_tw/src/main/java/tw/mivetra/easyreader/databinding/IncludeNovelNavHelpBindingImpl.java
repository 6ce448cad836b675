/*
 * Binds the novel navigation help layout to its views without any data variables. It locates nine
 * child views by resource id plus the root RelativeLayout and hands them to the parent binding. It
 * keeps one dirty flag, so the single binding pass after construction can run and clear it. No
 * view is written during that pass, so the class only gives typed access to the views.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IncludeNovelNavHelpBindingImpl extends IncludeNovelNavHelpBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id maps to a slot in the bindings array, and slot 0 is kept for the root. The
        // highest slot, 9, therefore fixes the array size of 10 passed to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_text_prev, 1);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_text_next, 2);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_help_toc, 3);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_help_menu, 4);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_help_jump, 5);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_sep_page, 6);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_sep_border, 7);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_sep_left, 8);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_nav_sep_right, 9);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public IncludeNovelNavHelpBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private IncludeNovelNavHelpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's parameter order, not the order of the id table. For
        // example, bindings[5], the novel_nav_help_jump view, is passed first. The 0 means no
        // observable fields are watched.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[3]
            , (android.view.View) bindings[7]
            , (android.view.View) bindings[8]
            , (android.view.View) bindings[6]
            , (android.view.View) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the tag mapBindings used to find the root, then setRootTag links this binding to
        // the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // The layout has no variables, so nothing is stored and every id is reported as set.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private   long mDirtyFlags = 0xffffffffffffffffL;
}
