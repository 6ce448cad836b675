/*
 * Generated binding that shows the title on the toolbar and, as subtitle, the name that
 * PluginsHelper returns for the stored subtitle string. Dirty bits raised by invalidateAll() are
 * taken and cleared in executeBindings(), which then writes the toolbar. The constructor schedules
 * the first full pass.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;

public class ActDlchaptersBindingImpl extends ActDlchaptersBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fragment_container, 2);
    }
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinator;

    public ActDlchaptersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Three slots: 0 coordinator, 1 toolbar, 2 fragment container.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActDlchaptersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]

            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        this.coordinator = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.coordinator.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Sets only the rebind-everything bit and schedules the first pass, which looks up the
        // site name and sets both toolbar texts.
        invalidateAll();
    }

    /**
     * Bit 2 alone is enough for a full pass, because both 0x6 and 0x5 in executeBindings() include it.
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
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so title and subtitle cannot be set through this generic
        // path and keep whatever the base class fields hold.
        return false;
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
            mDirtyFlags = 0;
        }
        // Read without the lock; a pass sees whatever the protected fields hold at this moment.
        java.lang.String modelTitle = title;
        java.lang.String modelSubtitle = subtitle;
        // Stays null when the subtitle bits are clear; the write below checks the same mask, so
        // this null is never written.
        java.lang.String modelSubtitleTools = null;

        if ((dirtyFlags & 0x6L) != 0) {
            // the subtitle holds a site key, shown as the site's display name
            modelSubtitleTools = PluginsHelper.getInstance(getRoot().getContext()).getNovelSiteName(modelSubtitle);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.toolbar.setSubtitle(modelSubtitleTools);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.toolbar.setTitle(modelTitle);
        }
    }
    // bit 0: title, bit 1: subtitle, bit 2: rebind everything
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
