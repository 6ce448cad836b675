/*
 * Binds one favorite-category row. A FavCat and the showIcon, pinned and count values drive an
 * update icon, an action view, the title typeface and the title text. Each setter stores its
 * value, sets its own bit in mDirtyFlags and requests a rebind. executeBindings later takes and
 * clears those bits under the lock, then touches only the views whose inputs changed. The input
 * bits are 0x1 favCat, 0x2 showIcon, 0x4 pinned, 0x8 count and 0x10, which invalidateAll sets.
 * Higher bits live only in a local copy while branches are chosen.
 */
package tw.mivetra.easyreader.databinding;

import android.graphics.Typeface;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.ui.favs.FavsFrag;

public class ListItemFavCatBindingImpl extends ListItemFavCatBinding  {

    /**
     * No included layouts and no views found by id alone, so every bound view is located through
     * its binding tag.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIds = null;
    // views
    private final LinearLayout rootLayout;

    public ListItemFavCatBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree and fills a four-slot array, with slot 0 holding the
        // root LinearLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includedLayouts, viewIds));
    }
    private ListItemFavCatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The observed-field count passed here is 0, so no observable is ever registered and
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[2]
            );
        this.iconView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.actionView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // Marking everything dirty makes the first executeBindings pass set every view, even if no
        // setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 is part of every mask tested in executeBindings (0x15, 0x14 and 0x1f),
                // so a full invalidation refreshes all four outputs.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Read under the same lock that the setters and executeBindings use for the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // A known id dispatches to its typed setter, and an object of the wrong type fails the
        // cast with a ClassCastException. Any other id leaves the binding untouched and returns
        // false.
        boolean variableSet = true;
        if (BR.showIcon == variableId) {
            setShowIcon((java.lang.Boolean) variable);
        }
        else if (BR.favCat == variableId) {
            setFavCat((tw.mivetra.easyreader.data.FavCat) variable);
        }
        else if (BR.count == variableId) {
            setCount((java.lang.Integer) variable);
        }
        else if (BR.pinned == variableId) {
            setPinned((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setShowIcon(Boolean showIcon) {
        // The value is stored outside the lock and only the flag update is synchronized;
        // executeBindings reads the stored value after it has taken the flags.
        this.mShowIcon = showIcon;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setFavCat(FavCat favCat) {
        this.mFavCat = favCat;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    @Override
    public void setCount(Integer count) {
        this.mCount = count;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public void setPinned(Boolean pinned) {
        this.mPinned = pinned;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing under the lock means a setter that runs while this pass is in progress sets
            // a fresh bit, so its change is picked up by the next pass.
            mDirtyFlags = 0;
        }
        FavCat favCat = mFavCat;
        Boolean showIcon = mShowIcon;
        Boolean pinned = mPinned;
        Integer count = mCount;
        int iconViewVisibility = View.GONE;
        boolean favCatHasupdate;
        boolean showIconValue;
        boolean pinnedValue;
        int countValue;
        Typeface titleViewTypeface;
        int actionViewVisibility;

        if ((dirtyFlags & 0x1fL) != 0) {
            // 0x15 covers favCat, pinned and invalidation, which are the inputs of the update-icon
            // decision.
            long favCatFlags = dirtyFlags & 0x15L;
            if (favCatFlags != 0) {
                if (favCat != null) {
                    favCatHasupdate = favCat.hasupdate;
                } else {
                    // A null favCat counts as having no update.
                    favCatHasupdate = false;
                }
                if (favCatFlags != 0) {
                    if (favCatHasupdate) {
                            // 0x1000 records that an update exists; it is the only gate for
                            // reading !pinned further down.
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            } else {
                favCatHasupdate = false;
            }

            // safeUnbox turns a null Boolean into false and a null Integer into 0, so unset
            // variables bind as false or zero.
            showIconValue = safeUnbox(showIcon);
            pinnedValue = safeUnbox(pinned);
            countValue = safeUnbox(count);
            if ((dirtyFlags & 0x14L) != 0) {
                if(pinnedValue) {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                }
            }
            if ((dirtyFlags & 0x14L) != 0) {
                // pinned categories use the regular typeface and hide the action view
                titleViewTypeface = pinnedValue ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
                actionViewVisibility = pinnedValue ? View.GONE : View.VISIBLE;
            } else {
                // When only favCat, showIcon or count changed, no typeface is computed, and none
                // is applied, because the 0x14 test before setTypeface fails.
                titleViewTypeface = null;
                actionViewVisibility = View.VISIBLE;
            }
        } else {
            favCatHasupdate = false;
            showIconValue = false;
            pinnedValue = false;
            countValue = 0;
            titleViewTypeface = null;
            actionViewVisibility = View.VISIBLE;
        }

        boolean showUpdateIcon;
        if ((dirtyFlags & 0x1000L) != 0) {
            // Example: hasupdate true and pinned false give 0x1000 set and showUpdateIcon true.
            // With pinned true the icon stays hidden.
            showUpdateIcon = safeUnbox(!pinnedValue);
        } else {
            showUpdateIcon = false;
        }
        // the update icon shows only for categories with updates that are not pinned
        long updateFlags = dirtyFlags & 0x15L;
        if (updateFlags != 0) {
            if (!favCatHasupdate) {
                // Without an update the icon is hidden whatever pinned is, so the earlier 0x1000
                // branch never matters in that case.
                showUpdateIcon = false;
            }
            if (updateFlags != 0) {
                dirtyFlags |= showUpdateIcon ? 0x40L : 0x20L;
            }
            if (showUpdateIcon) {
                iconViewVisibility = View.VISIBLE;
            }
        } else {
            // This value is never applied, because the iconView update below needs the same 0x15
            // bits that were just found clear.
            iconViewVisibility = View.VISIBLE;
        }

        if ((dirtyFlags & 0x15L) != 0) {
            // iconView starts as GONE, so it becomes VISIBLE only through the showUpdateIcon
            // branch.
            this.iconView.setVisibility(iconViewVisibility);
        }
        if ((dirtyFlags & 0x14L) != 0) {
            this.actionView.setVisibility(actionViewVisibility);
            this.titleView.setTypeface(titleViewTypeface);
        }
        if ((dirtyFlags & 0x1fL) != 0) {
            // Runs whenever any of the five input bits is set, so a change to showIcon or count
            // alone still re-renders the title. favCat may be null and countValue is 0 for a null
            // count.
            FavsFrag.bindCatTitle(this.titleView, favCat, countValue, showIconValue, pinnedValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
