/*
 * Binds one category row: it shows the category name, adding a trailing " +" when the category's
 * more flag is set, and forwards row taps to CategoriesFragVM.selectCategory. Setters only mark a
 * dirty bit and request a rebind; executeBindings takes and clears the bits under the lock and
 * rewrites the text. No LiveData is observed, so only the two setters and invalidateAll start a
 * pass, and the click listener is attached once, on the full pass.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.ui.sites.CategoriesFragVM;

public class ItemCategoryBindingImpl extends ItemCategoryBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is looked up by id, so mapBindings fills both indexes from the layout.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final FrameLayout mboundView0;
    // click callback
    @Nullable
    private final View.OnClickListener mCallback8;
    // dirty flag bits: 0x1 category, 0x2 view model, 0x4 all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemCategoryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has two views: index 0 is the root FrameLayout and index 1 is the name text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemCategoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.cName.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 1);
        // Starts the first full pass once the view and listener fields are set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 alone passes both the listener check (0x4) and the text check (0x5).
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
        // Id 2 selects category and id 32 selects viewModel; any other id returns false.
        if (2 == variableId) {
            setCategory((tw.mivetra.easyreader.dao.NovelCategory) variable);
        }
        else if (32 == variableId) {
            setViewModel((CategoriesFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCategory(@Nullable NovelCategory Category) {
        this.mCategory = Category;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable CategoriesFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 appears in no mask of executeBindings, so this pass changes no view. The
            // click handler reads mViewModel directly when a tap happens.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because this row observes no fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean categoryMore = false;
        java.lang.String categoryNameCategoryMoreCNamePlus = null;
        java.lang.String categoryName = null;
        NovelCategory category = mCategory;

        // 0x5 covers the category bit and the full-pass bit.
        if ((dirtyFlags & 0x5L) != 0) {

                if (category != null) {
                    categoryMore = category.more;
                    categoryName = category.name;
                }
                if ((dirtyFlags & 0x5L) != 0) {
                    if(categoryMore) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }

                // category.more ? category.name + " +" : category.name
                String value1 = ((categoryName) + (" +"));
                // For example, name "Fantasy" with more set gives "Fantasy +", and with more clear
                // gives "Fantasy". A null category leaves more false and the name null, so the
                // text is null.
                categoryNameCategoryMoreCNamePlus = ((categoryMore) ? (value1) : (categoryName));
        }
        if ((dirtyFlags & 0x4L) != 0) {
            this.mboundView0.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.cName, categoryNameCategoryMoreCNamePlus);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        NovelCategory category = mCategory;
        CategoriesFragVM viewModel = mViewModel;
        boolean viewModelNotNull = (viewModel) != (null);

        if (viewModelNotNull) {
            // Passes the current category, which is null if none was set.
            viewModel.selectCategory(category);
        }
    }
}
