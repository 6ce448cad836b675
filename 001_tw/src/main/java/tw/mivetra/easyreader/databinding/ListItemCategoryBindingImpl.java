/*
 * Binds one category row: it shows the category's name, with " +" appended when its more flag is
 * true, and forwards a click on the row to the view model's selectCategory. setCategory and
 * setViewModel set bits in mDirtyFlags and request a rebind; executeBindings snapshots and clears
 * the bits and rewrites the name only when the category bit or the full-rebind bit is set. The
 * view model is never displayed, so its bit starts a pass that changes nothing visible, and the
 * click handler reads the field at click time.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.ui.sites.CategoriesViewModel;

public class ListItemCategoryBindingImpl extends ListItemCategoryBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final FrameLayout rootLayout;
    private final View.OnClickListener itemClickListener;

    public ListItemCategoryBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Two slots: 0 is the root FrameLayout and 1 is the name view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ListItemCategoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0: nothing observable is registered, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.nameView.setTag(null);
        setRootTag(root);
        // listeners
        itemClickListener = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x4 is the full-rebind bit and lies inside both masks tested later (0x4 and 0x5), so
            // it forces both the listener and the name to be written.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.CategoriesViewModel) variable);
        }
        else if (BR.category == variableId) {
            setCategory((tw.mivetra.easyreader.dao.NovelCategory) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    public void setViewModel(CategoriesViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    public void setCategory(NovelCategory category) {
        this.category = category;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // category != null ? category.more : false
        boolean categoryMore = false;
        // category
        NovelCategory category = this.category;

        // 0x5 means the category or a full rebind changed. Bit 0x10 (more) or 0x8 (not more) then
        // records the branch, in the local copy only.
        if ((dirtyFlags & 0x5L) != 0) {
            if (category != null) {
                categoryMore = category.more;
            }
            if (categoryMore) {
                dirtyFlags |= 0x10L;
            }
            else {
                dirtyFlags |= 0x8L;
            }
        }
        String nameText = null;
        String categoryName;
        // category.name + " +"
        String categoryNamePlus;
        // One of the two branch bits is always set whenever 0x5 is, so the name is read exactly
        // when it may be shown.
        if ((dirtyFlags & 0x18L) != 0) {
            categoryName = category != null ? category.name : null;
            // Example: name "Fiction" with more true gives "Fiction +", and with more false the
            // plain name is used. A null category gives more as false and a null text.
            categoryNamePlus = (dirtyFlags & 0x10L) != 0 ? categoryName + " +" : null;
        } else {
            categoryName = null;
            categoryNamePlus = null;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            nameText = categoryMore ? categoryNamePlus : categoryName;
        }
        // The click listener is attached only on a full rebind, and the constructor's
        // invalidateAll guarantees one for the first pass.
        if ((dirtyFlags & 0x4L) != 0) {
            this.rootLayout.setOnClickListener(itemClickListener);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.nameView, nameText);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // category
        NovelCategory category = this.category;
        // viewModel
        CategoriesViewModel viewModel = this.viewModel;

        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Calls selectCategory with the current category even when that category is null; with no
        // view model the click does nothing.
        if (viewModelJavaLangObjectNull) {


            // read viewModel.selectCategory(category)
            viewModel.selectCategory(category);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
}
