/*
 * Binds one bookmark row. It copies a BookmarkData and a BookmarksViewModel into six views: name,
 * site name, added time, info, mark and more-options. Row clicks, row long clicks and more-options
 * clicks go back to the view model. Each setter records which input changed as a bit in
 * mDirtyFlags and requests a rebind; executeBindings snapshots and clears those bits, then
 * recomputes and writes only the views whose inputs changed. The view model's selectedItems field
 * is observed, so a change to the selection re-runs the binding and toggles the row's activated
 * state. Listeners are attached only on a full rebind, which the constructor starts through
 * invalidateAll.
 */
package tw.mivetra.easyreader.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import java.util.HashMap;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.bookmarks.BookmarkAdapter;
import tw.mivetra.easyreader.ui.bookmarks.BookmarksViewModel;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.ActionModeViewModel;

public class ListItemBookmarkBindingImpl extends ListItemBookmarkBinding implements OnLongClickListener.Listener, OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final LinearLayout rootLayout;
    private final View.OnLongClickListener itemLongClickListener;
    private final View.OnClickListener itemClickListener;
    private final View.OnClickListener moreOptionsClickListener;

    public ListItemBookmarkBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven binding slots are mapped: index 0 is the root LinearLayout and 1 to 6 are the
        // child views handed to the superclass. No included layouts or id-only views exist here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ListItemBookmarkBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: one observable slot, which executeBindings uses for the
        // view model's selectedItems field as slot 0.
        super(bindingComponent, root, 1
            , (TextView) bindings[4]
            , (ImageView) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            );
        // Tags are cleared once the views are mapped, so they no longer carry the binding tags
        // used to locate them.
        this.infoView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.moreOptions.setTag(null);
        this.markView.setTag(null);
        this.siteNameView.setTag(null);
        this.addedTimeView.setTag(null);
        this.nameView.setTag(null);
        setRootTag(root);
        // listeners
        itemLongClickListener = new OnLongClickListener(this, 2);
        // Source ids route the callbacks: 1 is the row click, 2 the row long click and 3 the
        // more-options click. _internalCallbackOnClick switches on 1 and 3 only.
        itemClickListener = new OnClickListener(this, 1);
        moreOptionsClickListener = new OnClickListener(this, 3);
        // Sets the full-rebind bit, so the first pass writes every view and attaches the
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns instead of ORing, because 0x8 lies inside every mask executeBindings tests
            // (0xa, 0xc, 0xe, 0xf), so this bit alone forces every view group to be rewritten.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit left by a setter or a field change means executeBindings still has work to
            // do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for ids this layout does not declare, so a caller that sets variables
        // generically can tell the value was ignored.
        boolean variableSet = true;
        if (BR.bookmark == variableId) {
            setBookmark((tw.mivetra.easyreader.data.BookmarkData) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.bookmarks.BookmarksViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only slot this layout registers: the selectedItems field passed to
                // updateRegistration in executeBindings.
                return onChangeBookmarks((ObservableField<HashMap<String, BookmarkData>>) variable, fieldId);
        }
        return false;
    }
    private boolean onChangeBookmarks(ObservableField<HashMap<String, BookmarkData>> Bookmarks, int fieldId) {
        // Only a change of the field's own value (fieldId 0) counts; it sets 0x1 so the next pass
        // recomputes the selection, and returning true asks for a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setBookmark(BookmarkData Bookmark) {
        // Bit 0x2 drives the name, site and added-time texts (mask 0xa) and, together with the
        // view model, the info and mark views (mask 0xe).
        this.bookmark = Bookmark;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    public void setViewModel(BookmarksViewModel viewModel) {
        // Bit 0x4 drives the site and name visibility (mask 0xc) and the info and mark views (mask
        // 0xe).
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // The snapshot and clear happen under the lock, so a setter racing with this pass sets
            // a fresh bit and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        BookmarkData bookmark = this.bookmark;
        BookmarksViewModel viewModel = this.viewModel;
        boolean showMarkView = true;
        String bookmarkName;
        String formattedAddedTime;
        boolean isEmptyBookmarkName;
        String siteName;
        String searchQuery;
        boolean isNovelBookmarks;
        String novelUrl;
        boolean notNovelBookmarks;
        boolean selected;
        int siteAndNameVisibility;
        int addedTimeVisibility;

        // Bits 0x1 to 0x8 are the inputs. The higher bits ORed into the local copy below only
        // record which branch a value took and are never written back to mDirtyFlags.
        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xaL) != 0) {
                long bookmarkAddedTime;
                String bookmarkHost;
                if (bookmark != null) {
                    bookmarkAddedTime = bookmark.addedTime;
                    bookmarkName = bookmark.name;
                    bookmarkHost = bookmark.host;
                } else {
                    bookmarkAddedTime = 0;
                    bookmarkHost = null;
                    bookmarkName = null;
                }
                // With no bookmark the time is 0; it is still formatted, but the greater-than-zero
                // check below hides it.
                formattedAddedTime = TimeUtils.formatTime(getRoot().getContext(), bookmarkAddedTime);
                boolean bookmarkAddedTimeLongGt0 = bookmarkAddedTime > 0;
                isEmptyBookmarkName = TextUtils.isEmpty(bookmarkName);
                siteName = PluginsHelper.getInstance(getRoot().getContext()).getNovelSiteName(bookmarkHost);
                dirtyFlags |= bookmarkAddedTimeLongGt0 ? 0x80L : 0x40L;
                dirtyFlags |= isEmptyBookmarkName ? 0x800L : 0x400L;
                // Example: an addedTime of 0 or less gives GONE, so the row shows no time line.
                addedTimeVisibility = bookmarkAddedTimeLongGt0 ? View.VISIBLE : View.GONE;
            } else {
                siteName = null;
                formattedAddedTime = null;
                bookmarkName = null;
                addedTimeVisibility = 0;
                isEmptyBookmarkName = false;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                if (viewModel != null) {
                    searchQuery = viewModel.getSearchQuery();
                    isNovelBookmarks = viewModel.isNovelBookmarks();
                    novelUrl = viewModel.getNovelUrl();
                } else {
                    searchQuery = null;
                    novelUrl = null;
                    isNovelBookmarks = false;
                }
                if ((dirtyFlags & 0xcL) != 0) {
                    dirtyFlags |= isNovelBookmarks ? 0x20L : 0x10L;
                }
                notNovelBookmarks = !isNovelBookmarks;
                // 0x100 marks novel bookmarks; the mark id is only checked then
                dirtyFlags |= notNovelBookmarks ? 0x200L : 0x100L;
                // A novel-bookmark list hides the site and name views. The 0xc test means this
                // applies only when the view model or a full rebind is dirty, which is also the
                // only case in which the visibility is written.
                if ((dirtyFlags & 0xcL) != 0 && isNovelBookmarks) {
                    siteAndNameVisibility = View.GONE;
                } else {
                    siteAndNameVisibility = View.VISIBLE;
                }
            } else {
                searchQuery = null;
                novelUrl = null;
                isNovelBookmarks = false;
                notNovelBookmarks = false;
                siteAndNameVisibility = 0;
            }
            ObservableField<HashMap<String, BookmarkData>> viewModelSelectedItems;
            String viewModelUniqueKeyBookmark;
            if (viewModel != null) {
                // The key and the field are read on every pass, even when only the selection bit
                // 0x1 changed, because the selection test below needs both.
                viewModelUniqueKeyBookmark = viewModel.uniqueKey(bookmark);
                viewModelSelectedItems = viewModel.selectedItems;
            } else {
                viewModelUniqueKeyBookmark = null;
                viewModelSelectedItems = null;
            }
            // Re-registers slot 0 on the current view model's field, or clears it when there is
            // none, so later changes to the selection map reach onChangeBookmarks.
            updateRegistration(0, viewModelSelectedItems);
            HashMap<String, BookmarkData> viewModelSelectedItemsGet;
            if (viewModelSelectedItems != null) {
                viewModelSelectedItemsGet = viewModelSelectedItems.get();
            } else {
                viewModelSelectedItemsGet = null;
            }
            // The row counts as selected when the map holds an entry for this bookmark's unique
            // key; a null map or a null entry gives false. Example: map {k1: b1} with key k1 gives
            // true, and key k2 gives false.
            selected = (viewModelSelectedItemsGet != null ? viewModelSelectedItemsGet.get(viewModelUniqueKeyBookmark) : null) != null;
        } else {
            searchQuery = null;
            siteName = null;
            formattedAddedTime = null;
            bookmarkName = null;
            novelUrl = null;
            siteAndNameVisibility = 0;
            selected = false;
            addedTimeVisibility = 0;
            isEmptyBookmarkName = false;
            isNovelBookmarks = false;
            notNovelBookmarks = false;
        }
        // The mark id is read only when bit 0x100 shows a novel-bookmark list; otherwise the
        // result is false and the bookmark is not touched.
        boolean bookmarkMarkIdLongNeqZero = (dirtyFlags & 0x100L) != 0 && (bookmark != null ? bookmark.markId : 0L) != 0;
        // A null or empty name shows the label_unknown string instead; the text is computed only
        // when the bookmark bit or the full-rebind bit is set.
        String nameText = (dirtyFlags & 0xaL) != 0 ? (isEmptyBookmarkName ? nameView.getResources().getString(R.string.label_unknown) : bookmarkName) : null;
        int markVisibility;
        if ((dirtyFlags & 0xeL) != 0) {
            // Outside novel-bookmark lists showMarkView stays true, so the mark view is always
            // shown there. Inside them it is shown only for a nonzero mark id; for example, a
            // novel list with markId 0 gives GONE.
            if (!notNovelBookmarks) {
                showMarkView = bookmarkMarkIdLongNeqZero;
            }
            dirtyFlags |= showMarkView ? 0x2000L : 0x1000L;
            markVisibility = showMarkView ? View.VISIBLE : View.GONE;
        } else {
            markVisibility = 0;
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // Info and mark content depend on both the bookmark and the view model's query, URL
            // and list kind, so they use the combined mask 0xe.
            BookmarkAdapter.bindChapterText(this.infoView, bookmark, searchQuery, isNovelBookmarks);
            this.markView.setVisibility(markVisibility);
            BookmarkAdapter.bindDescription(this.markView, novelUrl, bookmark, searchQuery);
        }
        // Listeners and the more-options touch delegate are attached only on a full rebind and
        // then persist through later partial passes.
        if ((dirtyFlags & 0x8L) != 0) {
            this.rootLayout.setOnClickListener(itemClickListener);
            this.rootLayout.setOnLongClickListener(itemLongClickListener);
            this.moreOptions.setOnClickListener(moreOptionsClickListener);
            BookmarkAdapter.postTouchDelegate(this.moreOptions, 0);
        }
        // setActivated exists from API 11 on; the activated state carries the selection computed
        // above.
        if ((dirtyFlags & 0xfL) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            this.rootLayout.setActivated(selected);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.siteNameView, siteName);
            TextViewBindingAdapter.setText(this.addedTimeView, formattedAddedTime);
            this.addedTimeView.setVisibility(addedTimeVisibility);
            TextViewBindingAdapter.setText(this.nameView, nameText);
        }
        // Written only for a view-model or full rebind, matching the 0xc condition used when
        // siteAndNameVisibility was computed.
        if ((dirtyFlags & 0xcL) != 0) {
            this.siteNameView.setVisibility(siteAndNameVisibility);
            this.nameView.setVisibility(siteAndNameVisibility);
        }
    }
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        BookmarkData bookmark = this.bookmark;
        ActionModeViewModel viewModel = this.viewModel;

        // The source id is not checked, because the only long-click listener is id 2; the view
        // model's return value decides whether the long click is consumed.
        if (viewModel != null) {
            return viewModel.onItemLongClick(bookmark);
        }
        return false;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // Both cases read the fields at click time, so a click after setBookmark acts on the new
        // bookmark; with no view model nothing happens.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                BookmarkData bookmark = this.bookmark;
                ActionModeViewModel viewModel = this.viewModel;

                if (viewModel != null) {
                    viewModel.onItemClick(bookmark);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                BookmarkData bookmark = this.bookmark;
                BookmarksViewModel viewModel = this.viewModel;

                if (viewModel != null) {
                    // Hands the clicked more-options view to the view model together with the
                    // bookmark.
                    viewModel.showMoreMenu(callbackArg_0, bookmark);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
}
