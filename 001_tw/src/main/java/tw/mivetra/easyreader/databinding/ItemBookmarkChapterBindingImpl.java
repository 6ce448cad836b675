/*
 * Binds a chapter bookmark row. The title goes through MyBindingAdapter.bindTitleText with the
 * view model's query and the title style, a row click asks the view model to toggle the bookmark's
 * selection, and an icon click asks it to show details. One LiveData slot watches the query, and
 * both the setters and that observer set bits from the flag mapping. executeBindings rebinds the
 * title whenever any bit in 0x2f is present. Only the click callbacks use the bookmark, reading it
 * when the click happens.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemBookmarkChapterBindingImpl extends ItemBookmarkChapterBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id table, mapBindings finds both child views through their layout tags alone.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mIconClick;
    @Nullable
    private final android.view.View.OnClickListener mItemClick;

    public ItemBookmarkChapterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemBookmarkChapterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the single observed slot, used for the query LiveData.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            );
        // Tags are cleared on every mapped view, including the root, before setRootTag records
        // this binding.
        this.title.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.icon.setTag(null);
        setRootTag(root);
        // listeners
        mIconClick = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        mItemClick = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 lies inside mask 0x2f, so the first pass binds the title and also attaches
                // both listeners.
                mDirtyFlags = 0x20L;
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
        // Unknown ids return false so the caller can tell the variable was not taken.
        if (20 == variableId) {
            setTitleStyle((java.lang.Integer) variable);
        }
        else if (22 == variableId) {
            setTitleText((java.lang.String) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM) variable);
        }
        else if (3 == variableId) {
            setBookmark((tw.mivetra.easyreader.data.BookmarkData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTitleStyle(@Nullable java.lang.Integer titleStyle) {
        this.mTitleStyle = titleStyle;
        synchronized(this) {
            // Bit 0x2 is part of mask 0x2f, so a style change reruns the whole title binding.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    @Override
    public void setTitleText(@Nullable java.lang.String titleText) {
        this.mTitleText = titleText;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setBookmark(@Nullable tw.mivetra.easyreader.data.BookmarkData Bookmark) {
        this.mBookmark = Bookmark;
        synchronized(this) {
            // Bit 0x10 is outside mask 0x2f, so a new bookmark triggers a pass that updates no
            // view. The callbacks pick up the new value on the next click.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 is registered, so every other localFieldId is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelQuery((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelQuery(androidx.lifecycle.LiveData<java.lang.String> ViewModelQuery, int fieldId) {
        // fieldId 0 means the query value changed. Bit 0x1 is part of 0x2f and leads to a title
        // rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
                // bookmark
                tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;

                // A null view model makes either click do nothing.
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    viewModel.toggleSelect(bookmark);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
                // bookmark
                tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    viewModel.showDetail(bookmark);
                }
                break;
            }
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags under the lock keeps any bits set by a concurrent setter
        // for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewModel.getQuery()
        androidx.lifecycle.LiveData<java.lang.String> viewModelQuery = null;
        // variable titleStyle
        java.lang.Integer titleStyle = mTitleStyle;
        // titleStyle unboxed, 0 when null
        int titleStyleSafeUnbox = 0;
        // variable titleText
        java.lang.String titleText = mTitleText;
        // variable viewModel
        tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
        // viewModel.getQuery().getValue()
        java.lang.String viewModelQuery1 = null;

        // Style, text, view model and query all share mask 0x2f, so a change to any of them
        // recomputes every title input together.
        if ((dirtyFlags & 0x2fL) != 0) {

                titleStyleSafeUnbox = safeUnbox(titleStyle);
                if (viewModel != null) {
                    // read viewModel.getQuery()
                    viewModelQuery = viewModel.getQuery();
                }
                // Passing a null LiveData removes the observer left on slot 0 by an earlier view
                // model.
                updateLiveDataRegistration(0, viewModelQuery);

                if (viewModelQuery != null) {
                    // read viewModel.getQuery().getValue()
                    viewModelQuery1 = viewModelQuery.getValue();
                }
        }
        if ((dirtyFlags & 0x20L) != 0) {
            // Listeners are attached only under 0x20, the flag that invalidateAll sets.
            this.mboundView0.setOnClickListener(mItemClick);
            this.icon.setOnClickListener(mIconClick);
        }
        if ((dirtyFlags & 0x2fL) != 0) {
            // The unboxed style is the fourth argument. The query value is null when there is no
            // view model or the LiveData holds no value.
            tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter.bindTitleText(this.title, titleText, viewModelQuery1, titleStyleSafeUnbox, 0, false, false);
        }
    }
    // dirty flag
    private   long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.query
        flag 1 (0x2L): titleStyle
        flag 2 (0x4L): titleText
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): bookmark
        flag 5 (0x20L): null
    flag mapping end*/
}
