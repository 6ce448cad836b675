/*
 * Binds one Favorite list row: a checkable flag, a view-mode flag and a Favorite item set the
 * visibility of five icons inside a LinearLayout root. Each setter stores its value, sets its own
 * bit in mDirtyFlags and requests a rebind; executeBindings then takes and clears the bits under
 * the lock and recomputes only the icons whose inputs changed. Bit 0x1 is checkable, 0x2 is item,
 * 0x4 is viewMode and 0x8 is the full-refresh bit written by invalidateAll. No observable fields
 * are registered, so only the setters or invalidateAll can mark the row dirty.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.data.Favorite;

public class FavoriteBindingImpl extends FavoriteBinding {

    /**
     * Both are null: there are no included layouts and no views found only by id, so mapBindings
     * locates all six views through their binding tags.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private final LinearLayout rootLayout;

    public FavoriteBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Six slots: index 0 is the root LinearLayout and indexes 1 to 5 are the icons, which the
        // private constructor casts to their views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FavoriteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order maps onto the superclass fields as checkable 2, action 5, completed 3,
        // subscribed 4, updated 1; the 0 means this binding registers no observable fields.
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (ImageView) bindings[5]
            , (ImageView) bindings[3]
            , (ImageView) bindings[4]
            , (ImageView) bindings[1]
            );
        // The tags used to locate the views are cleared once each view is held in a field.
        this.checkableIcon.setTag(null);
        this.actionIcon.setTag(null);
        this.completedIcon.setTag(null);
        this.subscribedIcon.setTag(null);
        this.updatedIcon.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // setRootTag ties the root view to this binding, and invalidateAll schedules the first
        // full bind.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces any pending bits with 0x8, which every mask in executeBindings (0x9, 0xe,
            // 0xa) contains, so the next pass recomputes all five icons.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.checkable == variableId) {
            setCheckable((java.lang.Boolean) variable);
        }
        else if (BR.viewMode == variableId) {
            setViewMode((java.lang.Boolean) variable);
        }
        else if (BR.item == variableId) {
            setItem((tw.mivetra.easyreader.data.Favorite) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCheckable(Boolean checkable) {
        // The field is written before the dirty bit is set, so a pass that sees bit 0x1 reads the
        // new value; a null Boolean later binds as false through safeUnbox.
        this.checkable = checkable;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setViewMode(Boolean viewMode) {
        // Bit 0x4 only feeds the action icon, through mask 0xe.
        this.viewMode = viewMode;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setItem(Favorite item) {
        // Bit 0x2 is in both 0xa and 0xe, so a new item refreshes the three status icons and the
        // action icon.
        this.item = item;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // With no registered observable fields there is nothing to react to, so no rebind is
        // requested from here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and zeroed in one locked step; a setter called during the pass sets
        // fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Boolean checkable = this.checkable;
        Favorite item = this.item;
        Boolean viewMode = this.viewMode;
        int checkableVisibility = 0;
        int actionVisibility = 0;
        int updatedVisibility = 0;
        int completedVisibility = 0;
        int subscribedVisibility = 0;
        boolean hasItem = false;

        // Runs for a checkable change or a full refresh; null or false gives GONE, true gives
        // VISIBLE.
        if ((dirtyFlags & 0x9L) != 0) {
            boolean safeCheckable = ViewDataBinding.safeUnbox(checkable);
            if ((dirtyFlags & 0x9L) != 0) {
                dirtyFlags |= safeCheckable ? 0x200L : 0x100L;
            }
            checkableVisibility = safeCheckable ? View.VISIBLE : View.GONE;
        }
        // Mask 0xe covers item, viewMode and full refresh; hasItem is needed here because the
        // action icon depends on both item and viewMode.
        if ((dirtyFlags & 0xeL) != 0) {
            hasItem = item != null;
            if ((dirtyFlags & 0xeL) != 0) {
                dirtyFlags |= hasItem ? 0x20L : 0x10L;
            }
            // Only an item change or full refresh re-reads the status flags; with a null item all
            // three stay false, so the three icons become GONE.
            if ((dirtyFlags & 0xaL) != 0) {
                boolean updatedItem = false;
                boolean completedItem = false;
                boolean subscribedItem = false;
                if (item != null) {
                    updatedItem = item.isUpdated();
                    completedItem = item.isCompleted();
                    subscribedItem = item.isSubscribed();
                }
                if ((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= updatedItem ? 0x8000L : 0x4000L;
                }
                if ((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= completedItem ? 0x80L : 0x40L;
                }
                if ((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= subscribedItem ? 0x800L : 0x400L;
                }
                updatedVisibility = updatedItem ? View.VISIBLE : View.GONE;
                completedVisibility = completedItem ? View.VISIBLE : View.GONE;
                subscribedVisibility = subscribedItem ? View.VISIBLE : View.GONE;
            }
        }

        boolean showAction = false;
        // Bit 0x20 is set just above only when item is non-null; e.g. item present and viewMode
        // null unboxes to false, so showAction is true and the icon is VISIBLE, while viewMode
        // true hides it.
        if ((dirtyFlags & 0x20L) != 0) {
            showAction = !ViewDataBinding.safeUnbox(viewMode);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // the action icon is only shown for an existing item outside view mode
            if (!hasItem) {
                showAction = false;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                dirtyFlags |= showAction ? 0x2000L : 0x1000L;
            }
            actionVisibility = showAction ? View.VISIBLE : View.GONE;
        }

        // Each view is touched only when its own group is dirty, so icons whose inputs did not
        // change keep their current visibility.
        if ((dirtyFlags & 0x9L) != 0) {
            checkableIcon.setVisibility(checkableVisibility);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            actionIcon.setVisibility(actionVisibility);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            completedIcon.setVisibility(completedVisibility);
            subscribedIcon.setVisibility(subscribedVisibility);
            updatedIcon.setVisibility(updatedVisibility);
        }
    }
    // pending-change bits; all set until the first invalidateAll()
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
