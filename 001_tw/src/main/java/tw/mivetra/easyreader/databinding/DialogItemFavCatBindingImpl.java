/*
 * Binds one FavCat to the dialog_item_fav_cat layout, a LinearLayout root holding a TextView.
 * setFavCat, called directly or through setVariable, stores the object, raises bit 0 of the dirty
 * mask and requests a rebind. executeBindings takes and clears the mask under the lock and, when
 * bit 0 was set, writes the FavCat's name into the TextView. The constructor calls invalidateAll,
 * so the first pass always writes the text, even when no FavCat has been set.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;

public class DialogItemFavCatBindingImpl extends DialogItemFavCatBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The TextView takes slot 1, leaving slot 0 for the root.
        sViewsWithIds.put(R.id.text_view, 1);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public DialogItemFavCatBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: the root at 0 and the TextView at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private DialogItemFavCatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // After the tag is cleared, setRootTag records this binding on the root so
        // DataBindingUtil.bind can return it later.
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the favCat flag, so invalidation forces the text to be rewritten on the
                // next pass.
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
        // Only BR.favCat is accepted; for any other id this returns false and stores nothing.
        if (BR.favCat == variableId) {
            // The value is cast to FavCat, so an object of another type throws ClassCastException.
            setFavCat((tw.mivetra.easyreader.data.FavCat) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFavCat(@Nullable tw.mivetra.easyreader.data.FavCat FavCat) {
        this.mFavCat = FavCat;
        synchronized(this) {
            // OR-ing keeps any flag already pending; starting from a mask of 0, it becomes 0x1.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that favCat changed, before the rebind is scheduled.
        notifyPropertyChanged(BR.favCat);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is copied and zeroed under the lock, so a setFavCat arriving during binding
        // raises it again for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // mFavCat is read once into a local, so the null check and the name read below see the
        // same object.
        tw.mivetra.easyreader.data.FavCat favCat = mFavCat;
        // Example: after setFavCat, the copied mask is 0x1, and 0x1 & 0x1 is non-zero, so the text
        // is written; with a mask of 0 the TextView is left alone.
        if ((dirtyFlags & 0x1L) != 0) {
            // A null FavCat passes null to setText, which leaves the TextView empty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, favCat != null ? favCat.name : null);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): favCat
    flag mapping end*/
    //end
}
