/*
 * Shows or hides four icons from three plain variables: visibleFlag controls the favorite icon,
 * the Favorite's updated and subscribed states control their icons, and the badge shows only for a
 * non-null Favorite whose secondary flag is not set. Each setter stores its value, sets one dirty
 * bit and requests a rebind, and executeBindings then recomputes only the visibilities whose
 * inputs changed. No value is observed, so a change inside a Favorite shows only after setFavorite
 * is called again or invalidateAll runs.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.data.Favorite;

public class IncludeFavoriteBindingImpl extends IncludeFavoriteBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    // views
    private final android.widget.LinearLayout rootLayout;

    public IncludeFavoriteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Five views, all found by binding tags: slot 0 is the root LinearLayout, 1 the updated
        // icon, 2 the favorite icon, 3 the subscribed icon and 4 the badge.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private IncludeFavoriteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[1]
            );
        this.badgeView.setTag(null);
        this.favoriteIcon.setTag(null);
        this.subscribedIcon.setTag(null);
        this.updatedIcon.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Bit 0x8 appears in every mask, so all four icons are recomputed.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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

    /**
     * Ids 10, 7 and 8 map to visibleFlag, favorite and secondaryFlag; any other id returns false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (10 == variableId) {
            setVisibleFlag((java.lang.Boolean) variable);
        }
        else if (7 == variableId) {
            setFavorite((tw.mivetra.easyreader.data.Favorite) variable);
        }
        else if (8 == variableId) {
            setSecondaryFlag((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVisibleFlag(java.lang.Boolean VisibleFlag) {
        this.mVisibleFlag = VisibleFlag;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    /**
     * Bit 0x2 recomputes the updated, subscribed and badge icons.
     */
    @Override
    public void setFavorite(tw.mivetra.easyreader.data.Favorite favorite) {
        this.mFavorite = favorite;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    /**
     * Bit 0x4 is only in mask 0xe, so a new secondary flag recomputes the badge alone.
     */
    @Override
    public void setSecondaryFlag(java.lang.Boolean SecondaryFlag) {
        this.mSecondaryFlag = SecondaryFlag;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    /**
     * Empty dispatch: no field is observed, which matches the zero local field count.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * Mask 0x9 covers visibleFlag, 0xa covers favorite, and 0xe covers favorite or secondaryFlag,
     * each with 0x8 for full invalidation.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean visibleFlag = mVisibleFlag;
        Favorite favorite = mFavorite;
        java.lang.Boolean secondaryFlag = mSecondaryFlag;
        int gone = 8;
        int badgeVisibility = 0;

        int favoriteIconVisibility;
        if ((dirtyFlags & 0x9L) != 0) {
            // A null visibleFlag unboxes to false, so the favorite icon stays gone (8) until the
            // flag is set true.
            boolean visible = ViewDataBinding.safeUnbox(visibleFlag);
            if((dirtyFlags & 0x9L) != 0) {
                dirtyFlags |= visible ? 0x80L : 0x40L;
            }
            favoriteIconVisibility = visible ? 0 : 8;
        } else {
            favoriteIconVisibility = 0;
        }

        boolean favoriteJavaLangObjectNull;
        int updatedVisibility;
        int subscribedVisibility;
        if ((dirtyFlags & 0xeL) != 0) {
            // read favorite != null
            favoriteJavaLangObjectNull = (favorite) != (null);
            if((dirtyFlags & 0xeL) != 0) {
                if(favoriteJavaLangObjectNull) {
                        // 0x20 records a non-null favorite; the badge step below tests it to
                        // decide whether secondaryFlag matters.
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0xaL) != 0) {
                boolean updated;
                boolean subscribed;
                // A null favorite hides both the updated and the subscribed icons.
                if (favorite != null) {
                    updated = favorite.isUpdated();
                    subscribed = favorite.isSubscribed();
                } else {
                    subscribed = false;
                    updated = false;
                }
                if((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= updated ? 0x2000L : 0x1000L;
                }
                if((dirtyFlags & 0xaL) != 0) {
                    dirtyFlags |= subscribed ? 0x200L : 0x100L;
                }
                updatedVisibility = updated ? 0 : 8;
                subscribedVisibility = subscribed ? 0 : 8;
            } else {
                subscribedVisibility = 0;
                updatedVisibility = 0;
            }
        } else {
            subscribedVisibility = 0;
            favoriteJavaLangObjectNull = false;
            updatedVisibility = 0;
        }

        boolean showBadge;
        if ((dirtyFlags & 0x20L) != 0) {
            // A null secondaryFlag counts as false, so the badge shows by default.
            showBadge = !ViewDataBinding.safeUnbox(secondaryFlag);
        } else {
            showBadge = false;
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // the badge shows only for an existing favorite without the secondary flag
            if (!favoriteJavaLangObjectNull) {
                showBadge = false;
            }
            if((dirtyFlags & 0xeL) != 0) {
                dirtyFlags |= showBadge ? 0x800L : 0x400L;
            }
            // Example: a present favorite with a null secondaryFlag gives 0 (visible), a true
            // secondaryFlag gives 8, and a null favorite gives 8 whatever the flag.
            badgeVisibility = showBadge ? 0 : gone;
        }

        if ((dirtyFlags & 0xeL) != 0) {
            this.badgeView.setVisibility(badgeVisibility);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            this.favoriteIcon.setVisibility(favoriteIconVisibility);
        }
        // The updated and subscribed icons change together, only when the favorite or everything
        // is dirty.
        if ((dirtyFlags & 0xaL) != 0) {
            this.subscribedIcon.setVisibility(subscribedVisibility);
            this.updatedIcon.setVisibility(updatedVisibility);
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): visibleFlag
        flag 1 (0x2L): favorite
        flag 2 (0x4L): secondaryFlag
        flag 3 (0x8L): null
    flag mapping end*/
}
