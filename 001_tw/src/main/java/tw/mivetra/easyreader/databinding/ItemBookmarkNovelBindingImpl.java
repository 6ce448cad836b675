/*
 * Binds one bookmark row: it copies fields of a BookmarkData into the row's views, observes three
 * LiveData values from BookmarksFragVM, and sends taps and a long press back to that view model.
 * Setters and LiveData changes only OR a bit into mDirtyFlags and request a rebind.
 * executeBindings later takes and clears the bits under the lock and refreshes only the views
 * whose bits are set. Each LiveData is re-registered in slot 0, 1 or 2 on every pass that reads
 * it, so replacing the view model moves observation to the new instance.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ItemBookmarkNovelBindingImpl extends ItemBookmarkNovelBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only ll_main is looked up by id, landing at index 9; mapBindings fills indexes 0 to 8
        // from the layout itself.
        sViewsWithIds.put(R.id.ll_main, 9);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    // click callbacks
    @Nullable
    private final View.OnClickListener mCallback15;
    @Nullable
    private final View.OnClickListener mCallback14;
    @Nullable
    private final View.OnLongClickListener mCallback13;
    @Nullable
    private final View.OnClickListener mCallback12;
    // dirty flag bits: 0x1 flag, 0x2 selected items, 0x4 query, 0x8 bookmark, 0x10 label, 0x20 view model, 0x40 all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemBookmarkNovelBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps the ten views of the inflated layout into an array, which the private constructor
        // casts index by index into the typed fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemBookmarkNovelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of LiveData slots that executeBindings uses with
        // updateLiveDataRegistration.
        super(bindingComponent, root, 3
            , (ImageView) bindings[1]
            , (ImageView) bindings[4]
            , (ImageView) bindings[3]
            , (LinearLayout) bindings[9]
            , (ImageView) bindings[7]
            , (TextView) bindings[2]
            , (TextView) bindings[8]
            , (TextView) bindings[5]
            , (TextView) bindings[6]
            );
        // Tags are reset once the views are mapped, and setRootTag links the root view back to
        // this binding.
        this.coverImage.setTag(null);
        this.favIcon.setTag(null);
        this.noteIcon.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.moreButton.setTag(null);
        this.labelView.setTag(null);
        this.tagView.setTag(null);
        this.titleView.setTag(null);
        this.urlView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback15 = new OnClickListener(this, 4);
        // Each wrapper carries a source id that the _internalCallback methods switch on: 1 is a
        // row click, 2 a row long press, 3 a cover tap and 4 the more button.
        mCallback13 = new OnLongClickListener(this, 2);
        mCallback14 = new OnClickListener(this, 3);
        mCallback12 = new OnClickListener(this, 1);
        // mDirtyFlags starts with every bit set; this call narrows it to 0x40. Every mask tested
        // in executeBindings includes 0x40, so the first pass binds all views and installs the
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs and drops any pending bits, because 0x40 alone already
                // selects every update.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from the moment a setter, a LiveData change or invalidateAll sets a bit until
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 3, 24 and 32 select bookmark, label and viewModel; any other id returns false,
        // telling the caller this layout has no such variable.
        if (3 == variableId) {
            setBookmark((tw.mivetra.easyreader.data.BookmarkData) variable);
        }
        else if (24 == variableId) {
            setLabel((java.lang.String) variable);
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
            // Bit 0x8 appears in every bookmark mask (0x69, 0x48, 0x6c and 0x6a), so a new
            // bookmark refreshes the cover, icons, URL, tag, title and activated state.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setLabel(@Nullable java.lang.String Label) {
        this.mLabel = Label;
        synchronized(this) {
            // Bit 0x10 is caught only by the 0x50 mask. For example, 0x10 & 0x6f is 0, so the
            // whole data block is skipped and only labelView is rewritten.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x20 is in masks 0x69, 0x6c and 0x6a but not in 0x48. A new view model therefore
            // re-reads and re-registers all three LiveData values but leaves the icons, tag and
            // URL alone.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // localFieldId is the slot given to updateLiveDataRegistration: 0 is
                // favoritesOnly, 1 the selected items and 2 the query. Each handler turns a change
                // into one dirty bit.
                return onChangeViewModelFlag((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelSelectedItems((androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.data.BookmarkData>>) object, fieldId);
            case 2 :
                return onChangeViewModelQueryViewModelTitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelFlag(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelFlag, int fieldId) {
        // Field id 0 reports a change of the whole LiveData value, and returning true makes the
        // base class schedule a rebind. Bit 0x1 feeds only the cover, through mask 0x69.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedItems(androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.data.BookmarkData>> ViewModelSelectedItems, int fieldId) {
        // Bit 0x2 feeds only the activated state, through mask 0x6a.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelQueryViewModelTitle(androidx.lifecycle.LiveData<java.lang.String> ViewModelQueryViewModelTitle, int fieldId) {
        // Bit 0x4 feeds only the title, through mask 0x6c.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and clears the flags under the lock, so a change that arrives while views
            // are being updated sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookmarkData bookmark = mBookmark;
        java.lang.String label = mLabel;
        BookmarksFragVM viewModel = mViewModel;
        java.lang.String bookmarkUrl;
        java.lang.String bookmarkHost;
        java.lang.String bookmarkName;
        java.lang.String bookmarkTag;
        java.lang.String bookmarkRealName;
        java.lang.String viewModelQueryViewModelTitleGetValue;
        boolean viewModelFlagGetValue;
        boolean labelActivated;
        int urlViewVisibility;
        int favIconVisibility;
        int noteIconVisibility;
        int tagViewVisibility;

        // 0x6f covers every input bit except the label's. When only the label changed, all derived
        // locals keep their defaults and none of them is applied.
        if ((dirtyFlags & 0x6fL) != 0) {
            // Computes the cover inputs: the bookmark's host, name and url plus the favoritesOnly
            // value. A null bookmark yields nulls.
            if ((dirtyFlags & 0x69L) != 0) {
                if (bookmark != null) {
                    bookmarkUrl = bookmark.url;
                    bookmarkHost = bookmark.host;
                    bookmarkName = bookmark.name;
                }
                else {
                    bookmarkUrl = null;
                    bookmarkHost = null;
                    bookmarkName = null;
                }
                LiveData viewModelFlag = null;
                if (viewModel != null) {
                    viewModelFlag = viewModel.getFavoritesOnly();
                }
                // Points slot 0 at the current favoritesOnly LiveData; a null view model passes
                // null and removes the observer.
                updateLiveDataRegistration(0, viewModelFlag);
                if ((dirtyFlags & 0x48L) != 0) {
                    boolean bookmarkUrlIsNull = bookmarkUrl == null;
                    dirtyFlags |= bookmarkUrlIsNull ? 0x100L : 0x80L;
                    // bookmark.url == null ? View.INVISIBLE : View.VISIBLE
                    urlViewVisibility = bookmarkUrlIsNull ? View.INVISIBLE : View.VISIBLE;
                }
                else {
                    urlViewVisibility = 0;
                }
                // A null LiveData or a null value unboxes to false.
                viewModelFlagGetValue = safeUnbox(viewModelFlag != null ? (java.lang.Boolean) viewModelFlag.getValue() : null);
            }
            else {
                bookmarkUrl = null;
                bookmarkHost = null;
                bookmarkName = null;
                viewModelFlagGetValue = false;
                urlViewVisibility = 0;
            }
            // The icon, tag and URL visibilities depend only on the bookmark, so they are
            // recomputed only when bit 0x8 or 0x40 is set.
            if ((dirtyFlags & 0x48L) != 0) {
                boolean platformBookmarkIsFav;
                boolean platformBookmarkHasNote;
                if (bookmark != null) {
                    bookmarkTag = bookmark.tag;
                    platformBookmarkIsFav = bookmark.isFav();
                    platformBookmarkHasNote = bookmark.hasNote();
                }
                else {
                    bookmarkTag = null;
                    platformBookmarkIsFav = false;
                    platformBookmarkHasNote = false;
                }
                dirtyFlags |= platformBookmarkIsFav ? 0x1000L : 0x800L;
                dirtyFlags |= platformBookmarkHasNote ? 0x400L : 0x200L;
                boolean bookmarkTagNotNull = bookmarkTag != null;
                // bookmark.isFav ? View.VISIBLE : View.GONE
                favIconVisibility = platformBookmarkIsFav ? View.VISIBLE : View.GONE;
                // bookmark.hasNote ? View.VISIBLE : View.GONE
                noteIconVisibility = platformBookmarkHasNote ? View.VISIBLE : View.GONE;
                dirtyFlags |= bookmarkTagNotNull ? 0x4000L : 0x2000L;
                // bookmark.tag != null ? View.VISIBLE : View.INVISIBLE
                tagViewVisibility = bookmarkTagNotNull ? View.VISIBLE : View.INVISIBLE;
            }
            else {
                bookmarkTag = null;
                // These zeros equal View.VISIBLE but are never applied, because the 0x48 update
                // block is skipped in the same case.
                favIconVisibility = 0;
                noteIconVisibility = 0;
                tagViewVisibility = 0;
            }
            // Computes the title inputs: the bookmark's real name and the current query string,
            // observed through slot 2.
            if ((dirtyFlags & 0x6cL) != 0) {
                if (bookmark != null) {
                    bookmarkRealName = bookmark.getRealName();
                }
                else {
                    bookmarkRealName = null;
                }
                LiveData viewModelQueryViewModelTitle = null;
                if (viewModel != null) {
                    viewModelQueryViewModelTitle = viewModel.getQuery();
                }
                updateLiveDataRegistration(2, viewModelQueryViewModelTitle);
                if (viewModelQueryViewModelTitle != null) {
                    viewModelQueryViewModelTitleGetValue = (java.lang.String) viewModelQueryViewModelTitle.getValue();
                }
                else {
                    viewModelQueryViewModelTitleGetValue = null;
                }
            }
            else {
                bookmarkRealName = null;
                viewModelQueryViewModelTitleGetValue = null;
            }
            // The row is activated when the selection map holds a non-null entry under the key the
            // view model gives for this bookmark.
            if ((dirtyFlags & 0x6aL) != 0) {
                LiveData viewModelSelectedItems = null;
                java.lang.String viewModelSelectionKey = null;
                if (viewModel != null) {
                    viewModelSelectedItems = viewModel.getSelectedItemsData();
                    // getItemKey is called even when bookmark is null.
                    viewModelSelectionKey = viewModel.getItemKey(bookmark);
                }
                // With no view model this passes null and removes the slot 1 observer.
                updateLiveDataRegistration(1, viewModelSelectedItems);
                LinkedHashMap viewModelSelectedItemsGetValue = null;
                if (viewModelSelectedItems != null) {
                    viewModelSelectedItemsGetValue = (LinkedHashMap) viewModelSelectedItems.getValue();
                }
                // the row is shown activated while its bookmark is in the selection
                labelActivated = (viewModelSelectedItemsGetValue != null ? viewModelSelectedItemsGetValue.get(viewModelSelectionKey) : null) != null;
            }
            else {
                labelActivated = false;
            }
        }
        else {
            // Nothing needs recomputing; these defaults only satisfy definite assignment, and
            // every view write that would use them is gated off.
            bookmarkUrl = null;
            bookmarkHost = null;
            bookmarkName = null;
            bookmarkTag = null;
            bookmarkRealName = null;
            viewModelQueryViewModelTitleGetValue = null;
            favIconVisibility = 0;
            labelActivated = false;
            viewModelFlagGetValue = false;
            noteIconVisibility = 0;
            tagViewVisibility = 0;
            urlViewVisibility = 0;
        }
        // The listeners are final and never change, so they are attached only on the full pass.
        if ((0x40L & dirtyFlags) != 0) {
            this.coverImage.setOnClickListener(mCallback14);
            this.mboundView0.setOnClickListener(mCallback12);
            this.mboundView0.setOnLongClickListener(mCallback13);
            this.moreButton.setOnClickListener(mCallback15);
        }
        if ((dirtyFlags & 0x69L) != 0) {
            // The constant false and the favoritesOnly value are passed straight through to the
            // adapter.
            MyBindingAdapter.bindCover(this.coverImage, bookmarkHost, bookmarkName, bookmarkUrl, false, viewModelFlagGetValue);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            this.favIcon.setVisibility(favIconVisibility);
            this.noteIcon.setVisibility(noteIconVisibility);
            TextViewBindingAdapter.setText(this.tagView, bookmarkTag);
            this.tagView.setVisibility(tagViewVisibility);
            TextViewBindingAdapter.setText(this.urlView, bookmarkUrl);
            this.urlView.setVisibility(urlViewVisibility);
        }
        // setActivated requires API 11, hence the SDK check.
        if ((dirtyFlags & 0x6aL) != 0 && getBuildSdkInt() >= 11) {
            this.mboundView0.setActivated(labelActivated);
        }
        if ((dirtyFlags & 0x50L) != 0) {
            TextViewBindingAdapter.setText(this.labelView, label);
        }
        if ((dirtyFlags & 0x6cL) != 0) {
            MyBindingAdapter.bindTitleText(this.titleView, bookmarkRealName, viewModelQueryViewModelTitleGetValue, 0, 0, true, false);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {

        // Handlers read mViewModel and mBookmark at tap time; without a view model a tap does
        // nothing, and a null bookmark is still passed on.
        switch(sourceId) {
            case 1: {
                BookmarksFragVM viewModel = mViewModel;
                BookmarkData bookmark = mBookmark;
                boolean viewModelNotNull = (viewModel) != (null);

                if (viewModelNotNull) {
                    viewModel.openBookmark(bookmark);
                }
                break;
            }
            // A cover tap also calls onItemLongClick, and its boolean result is discarded because
            // a click handler returns nothing.
            case 3: {
                BookmarksFragVM viewModel = mViewModel;
                BookmarkData bookmark = mBookmark;
                boolean viewModelNotNull = (viewModel) != (null);

                if (viewModelNotNull) {
                    viewModel.onItemLongClick(bookmark);
                }
                break;
            }
            case 4: {
                BookmarksFragVM viewModel = mViewModel;
                BookmarkData bookmark = mBookmark;
                boolean viewModelNotNull = (viewModel) != (null);

                if (viewModelNotNull) {
                    viewModel.showDetail(bookmark);
                }
                break;
            }
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // This method is wired only to source id 2, so sourceId is not inspected.
        BookmarksFragVM viewModel = mViewModel;
        BookmarkData bookmark = mBookmark;
        boolean viewModelNotNull = (viewModel) != (null);
        boolean viewModelOnItemLongClickbookmarkOrCallbackResult3 = false;

        if (viewModelNotNull) {
            viewModelOnItemLongClickbookmarkOrCallbackResult3 = viewModel.onItemLongClick(bookmark);
        }
        // Returns false when there is no view model, so the long press is left unconsumed.
        return viewModelOnItemLongClickbookmarkOrCallbackResult3;
    }
}
