/*
 * Binds one bookmark row. The title and description are rendered through
 * MyBindingAdapter.bindTitleText with the view model's query, the row is marked activated when the
 * view model's selected-items map holds an entry under this bookmark's key, and clicks are routed
 * to the view model. Setters store a variable, set its dirty bit and request a rebind, while
 * LiveData changes reach onFieldChange and set bit 0x1 or 0x2. executeBindings takes all pending
 * bits at once and updates only the views whose masks meet them, following the flag mapping at the
 * end of the class.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.mivetra.easyreader.data.BookmarkData;

public class ItemBookmarkBindingImpl extends ItemBookmarkBinding implements tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only timestamp is located by id alone, and no binding step writes to it. Title,
        // description and icon are found through their layout tags.
        sViewsWithIds.put(tw.mivetra.easyreader.R.id.timestamp, 4);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnLongClickListener mItemLongClick;
    @Nullable
    private final android.view.View.OnClickListener mIconClick;
    @Nullable
    private final android.view.View.OnClickListener mItemClick;

    public ItemBookmarkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemBookmarkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observed LiveData slots: slot 0 for the selected-items map and slot 1
        // for the query, matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Views used by binding expressions have their tags cleared once mapBindings has located
        // them.
        this.icon.setTag(null);
        this.description.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mItemLongClick = new tw.mivetra.easyreader.generated.callback.OnLongClickListener(this, 2);
        mIconClick = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        mItemClick = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is the flag with no variable behind it. It is contained in every mask
                // executeBindings tests, so the next pass recomputes every value and attaches the
                // listeners.
                mDirtyFlags = 0x40L;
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
        // An id not listed here returns false, so the caller knows the variable does not belong to
        // this layout.
        if (3 == variableId) {
            setBookmark((tw.mivetra.easyreader.data.BookmarkData) variable);
        }
        else if (19 == variableId) {
            setTitleText((java.lang.String) variable);
        }
        else if (5 == variableId) {
            setTitleStyle((java.lang.Integer) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBookmark(@Nullable tw.mivetra.easyreader.data.BookmarkData Bookmark) {
        this.mBookmark = Bookmark;
        synchronized(this) {
            // Bit 0x4 feeds masks 0x65 and 0x66. A new bookmark therefore recomputes the
            // description text and the activated state but leaves the title untouched.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setTitleText(@Nullable java.lang.String titleText) {
        this.mTitleText = titleText;
        synchronized(this) {
            // Bit 0x8 meets only masks 0x7a, 0x7e and 0x7f, so the title is rebound and the query
            // re-read, nothing else.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    @Override
    public void setTitleStyle(@Nullable java.lang.Integer titleStyle) {
        this.mTitleStyle = titleStyle;
        synchronized(this) {
            // Bit 0x10 falls in the same masks as titleText, so a style change also rebinds only
            // the title.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            // Bit 0x20 is in every data mask, because both LiveData sources and the selection key
            // come from the view model.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration. Returning true tells the
        // base class a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelBookmarkMap((androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.data.BookmarkData>>) object, fieldId);
            case 1 :
                return onChangeViewModelQuery((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelBookmarkMap(androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.data.BookmarkData>> ViewModelBookmarkMap, int fieldId) {
        // fieldId 0 signals that the LiveData value changed. The map bit 0x1 then drives mask
        // 0x65, which re-evaluates only the activated state.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelQuery(androidx.lifecycle.LiveData<java.lang.String> ViewModelQuery, int fieldId) {
        // The query bit 0x2 reaches masks 0x66 and 0x7a, so a new query rebinds both the
        // description and the title.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
        // bookmark
        tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;
        // viewModel.selectItem
        boolean viewModelSelectItem = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;

        // With no view model the method returns false, so the long press is reported as not
        // handled; otherwise the view model's onItemLongClick decides. sourceId is not checked
        // because the only long-click listener is the one with id 2.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

            viewModelSelectItem = viewModel.onItemLongClick(bookmark);
        }
        return viewModelSelectItem;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Case 1 is the row click and case 3 the icon click. Any other id does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
                // bookmark
                tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {

                    viewModel.onItemClick(bookmark);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // viewModel
                tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
                // bookmark
                tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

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
        // Flags are copied and cleared under the lock. A setter running during this pass therefore
        // sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewModel.getSelectedItems()
        androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.data.BookmarkData>> viewModelGetBookmarkMap = null;
        // viewModel.getQuery()
        androidx.lifecycle.LiveData<java.lang.String> viewModelQuery = null;
        // bookmark.desc
        java.lang.String bookmarkDesc = null;
        // variable titleText
        java.lang.String titleText = mTitleText;
        // variable titleStyle
        java.lang.Integer titleStyle = mTitleStyle;
        // titleStyle unboxed, 0 when null
        int titleStyleSafeUnbox = 0;
        // variable viewModel
        tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM viewModel = mViewModel;
        // viewModel.getQuery().getValue()
        java.lang.String viewModelQueryValue = null;
        // variable bookmark
        tw.mivetra.easyreader.data.BookmarkData bookmark = mBookmark;
        // viewModel.getItemKey(bookmark)
        java.lang.String viewModelGetNovelKeyBookm = null;
        java.util.LinkedHashMap viewModelGetBookmarkMapValue = null;
        // viewModelGetBookmarkMapValue.get(viewModelGetNovelKeyBookm)
        java.lang.Object viewModelGetBookmarkMapValueV = null;
        // ((BookmarkData) viewModelGetBookmarkMapValue.get(viewModelGetNovelKeyBookm)) != null
        boolean bookmarkJavaLangObjectNull3 = false;

        // bookmark.desc is read only when the description needs rebinding (mask 0x66). A null
        // bookmark leaves the description text null.
        if ((dirtyFlags & 0x67L) != 0) {
            if ((dirtyFlags & 0x66L) != 0) {
                if (bookmark != null) {
                    // read bookmark.desc
                    bookmarkDesc = bookmark.desc;
                }
            }
        }
        if ((dirtyFlags & 0x7aL) != 0) {
            titleStyleSafeUnbox = safeUnbox(titleStyle);
        }
        if ((dirtyFlags & 0x7fL) != 0) {

                // The view model turns the bookmark into a key, and the row counts as selected
                // when the selected-items map holds a non-null entry under that key. For example,
                // a null view model leaves both the key and the map null, so the flag stays false.
                if ((dirtyFlags & 0x65L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.getItemKey(bookmark)
                        viewModelGetNovelKeyBookm = viewModel.getItemKey(bookmark);
                        // read viewModel.getSelectedItemsData()
                        viewModelGetBookmarkMap = viewModel.getSelectedItemsData();
                    }
                    // Registration runs even when the LiveData is null, which drops any observer
                    // left on slot 0 by an earlier view model.
                    updateLiveDataRegistration(0, viewModelGetBookmarkMap);

                    if (viewModelGetBookmarkMap != null) {
                        // read viewModel.getSelectedItems().getValue()
                        viewModelGetBookmarkMapValue = viewModelGetBookmarkMap.getValue();
                    }
                    if(viewModelGetBookmarkMapValue != null) {
                        // read ((BookmarkData) viewModelGetBookmarkMapValue.get(viewModelGetNovelKeyBookm))
                        viewModelGetBookmarkMapValueV = ((BookmarkData) viewModelGetBookmarkMapValue.get(viewModelGetNovelKeyBookm));
                    }
                    bookmarkJavaLangObjectNull3 = viewModelGetBookmarkMapValueV != null;
                }
                // Both text bindings need the query, so it is read whenever any bit other than the
                // map bit 0x1 is set (mask 0x7e).
                if ((dirtyFlags & 0x7eL) != 0) {
                    if (viewModel != null) {
                        // read viewModel.getQuery()
                        viewModelQuery = viewModel.getQuery();
                    }
                    updateLiveDataRegistration(1, viewModelQuery);

                    if (viewModelQuery != null) {
                        // read viewModel.getQuery().getValue()
                        viewModelQueryValue = viewModelQuery.getValue();
                    }
                }
        }
        if ((dirtyFlags & 0x40L) != 0) {
            // Listeners are attached only in the pass that follows invalidateAll. Later passes
            // leave them in place.
            this.mboundView0.setOnClickListener(mItemClick);
            this.mboundView0.setOnLongClickListener(mItemLongClick);
            this.icon.setOnClickListener(mIconClick);
        }
        if ((dirtyFlags & 0x65L) != 0) {
            // setActivated exists from API level 11, so older builds skip the selection state.
            if(getBuildSdkInt() >= 11) {

                    this.mboundView0.setActivated(bookmarkJavaLangObjectNull3);
            }
        }
        if ((dirtyFlags & 0x66L) != 0) {
            // The description passes 0 for both numeric options, while the title passes its
            // unboxed style as the fifth argument.
            tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter.bindTitleText(this.description, bookmarkDesc, viewModelQueryValue, 0, 0, false, false);
        }
        if ((dirtyFlags & 0x7aL) != 0) {
            tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter.bindTitleText(this.title, titleText, viewModelQueryValue, 0, titleStyleSafeUnbox, false, false);
        }
    }
    // dirty flag
    private   long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.bookmarkMap
        flag 1 (0x2L): viewModel.query
        flag 2 (0x4L): bookmark
        flag 3 (0x8L): titleText
        flag 4 (0x10L): titleStyle
        flag 5 (0x20L): viewModel
        flag 6 (0x40L): null
    flag mapping end*/
}
