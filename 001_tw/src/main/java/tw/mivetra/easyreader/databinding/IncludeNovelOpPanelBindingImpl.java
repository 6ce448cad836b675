/*
 * Maps the operation panel layout onto its view fields. A static table assigns sixteen child view
 * ids to slots 1 to 16, mapBindings fills a 17-slot array with the root LinearLayout in slot 0,
 * and the private constructor casts each slot into the parent's view fields. The layout declares
 * no variables or observed fields. After construction, invalidateAll sets one flag and requests a
 * rebind, and executeBindings just clears that flag without touching any view, so
 * hasPendingBindings reports true only until that first pass runs.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IncludeNovelOpPanelBindingImpl extends IncludeNovelOpPanelBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers decide where each view lands in the bindings array. Changing one means the
        // matching cast in the constructor has to move as well.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_op_adjust, 1);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_op_top_container, 2);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_step_minus, 3);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_step_seekbar, 4);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_step_add, 5);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_step, 6);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_op_bottom_container, 7);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_ts_minus, 8);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_ts_seekbar, 9);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_ts_add, 10);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_auto_scroll_ts, 11);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_tts_play, 12);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_tts_plus, 13);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_tts_speed, 14);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_tts_minus, 15);
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.novel_op_stop, 16);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public IncludeNovelOpPanelBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private IncludeNovelOpPanelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the parent's parameter list, so slots are taken out of order. The first
        // argument, autoScrollStep, comes from slot 6 (novel_auto_scroll_step), and opStop comes
        // from slot 16.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[6]
            , (android.widget.SeekBar) bindings[4]
            , (android.widget.TextView) bindings[11]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.SeekBar) bindings[9]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared after mapping, and setRootTag then ties this binding to the
        // root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag this class uses. The field starts at all ones, and this
                // assignment replaces that with the single flag.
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
        // Accepts any id and stores nothing, since the panel has no variables.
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
