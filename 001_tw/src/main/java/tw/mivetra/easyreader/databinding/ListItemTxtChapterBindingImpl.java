/*
 * Binds one chapter row of a paged text chapter list. A chapter and a view model are set as
 * variables, and a change to either, or to one of six LiveData values the view model exposes, sets
 * a bit in a dirty mask and asks for a rebind. executeBindings takes and clears that mask,
 * re-reads only the values whose inputs changed, re-subscribes to the view model's LiveData, and
 * sets the icon, status view and title from them. Taps and long presses on the row are passed to
 * the view model together with the current chapter.
 */
package tw.mivetra.easyreader.databinding;

import android.graphics.Typeface;
import android.util.SparseBooleanArray;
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

import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM;
import tw.mivetra.easyreader.ui.novel.PagedTxtChaptersFragVM;

/**
 * Both listener interfaces route back here through the two callback objects made in the
 * constructor. Each callback carries a source id, 1 for click and 2 for long click, which the
 * handlers below do not read.
 */
public class ListItemTxtChapterBindingImpl extends ListItemTxtChapterBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout rootLayout;
    @Nullable
    private final android.view.View.OnClickListener clickListener;
    @Nullable
    private final android.view.View.OnLongClickListener longClickListener;
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
     * invalidateAll replaces the mask with the full-rebind bit.
     */
    private long mDirtyFlags = -1;

    public ListItemTxtChapterBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a four-slot array from the inflated root: slot 0 is the root layout, 1
        // the status view, 2 the icon and 3 the title. The private constructor reads them in that
        // order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ListItemTxtChapterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six local field slots are reserved, one per LiveData this binding observes. The slot
        // numbers match the cases of onFieldChange.
        super(bindingComponent, root, 6
            , (android.widget.ImageView) bindings[2]
            , (android.view.View) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // mapBindings located these views by their tags, and the tags are reset to null once the
        // references are held.
        this.icon.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.statusView.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // The listeners are built once here but attached to the row only when a full rebind runs,
        // which the following invalidateAll call guarantees.
        clickListener = new OnClickListener(this, 1);
        longClickListener = new OnLongClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing is enough because 0x100 lies inside every mask
                // executeBindings tests, so the next pass recomputes every value and sets every
                // view.
                mDirtyFlags = 256;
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
        // Only ids 34 (view model) and 3 (chapter) are accepted; for any other id the call returns
        // false and nothing is stored. A value of the wrong type fails the cast with a
        // ClassCastException.
        if (34 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.novel.PagedTxtChaptersFragVM) variable);
        }
        else if (3 == variableId) {
            setChapter((tw.mivetra.easyreader.dao.PagedTxtChapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.novel.PagedTxtChaptersFragVM ViewModel) {
        // The new view model's LiveData are not observed yet. executeBindings registers them on
        // the next pass, replacing those of the previous model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }

    @Override
    public void setChapter(@Nullable tw.mivetra.easyreader.dao.PagedTxtChapter Chapter) {
        // A new chapter sets bit 0x80, which reaches the title text, typeface, status view and
        // selection state, but not the icon's visibility.
        this.mChapter = Chapter;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings: 0
        // highlighted chapters, 1 show icon, 2 read pages, 3 mark unread, 4 show read status, 5
        // selected chapters. Returning true tells the base class a rebind is needed; an unknown
        // slot returns false.
        switch (localFieldId) {
            case 0 :
                return onLiveData0Changed((androidx.lifecycle.LiveData<java.util.HashMap<java.lang.String, java.lang.Boolean>>) object, fieldId);
            case 1 :
                return onLiveData1Changed((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onLiveData2Changed((androidx.lifecycle.LiveData<android.util.SparseBooleanArray>) object, fieldId);
            case 3 :
                return onLiveData3Changed((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onLiveData4Changed((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onLiveData5Changed((androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.dao.PagedTxtChapter>>) object, fieldId);
        }
        return false;
    }
    private boolean onLiveData0Changed(androidx.lifecycle.LiveData<java.util.HashMap<java.lang.String, java.lang.Boolean>> LiveData, int fieldId) {
        // fieldId 0 means the LiveData value itself changed, and only then is the slot's dirty bit
        // set.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onLiveData1Changed(androidx.lifecycle.LiveData<java.lang.Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onLiveData2Changed(androidx.lifecycle.LiveData<android.util.SparseBooleanArray> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onLiveData3Changed(androidx.lifecycle.LiveData<java.lang.Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onLiveData4Changed(androidx.lifecycle.LiveData<java.lang.Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onLiveData5Changed(androidx.lifecycle.LiveData<java.util.LinkedHashMap<java.lang.String, tw.mivetra.easyreader.dao.PagedTxtChapter>> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    // Bits 0-5 mark the observed LiveData fields, bit 6 the view model, bit 7 the chapter and bit 8 a full rebind.
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The mask is copied and zeroed under the lock, so changes that arrive while the views are
        // being set mark a fresh pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PagedTxtChaptersFragVM viewModel = mViewModel;
        PagedTxtChapter chapter = mChapter;
        boolean titleActivated = false;
        int iconVisibility;
        boolean notMarkUnread;
        boolean showReadStatus;
        LinkedHashMap<String, PagedTxtChapter> selectedChapters;

        // 0x1ff covers every input bit; when none is set, the branch values fall back to their
        // defaults.
        if ((dirtyFlags & 0x1ffL) != 0) {
            // Each block below runs when its own LiveData bit, the view model bit or the full bit
            // is set; for example, 0x142 is 0x100, 0x40 and 0x2. Calling the getter again also
            // re-registers the slot, so a swapped view model moves the observer to the new model's
            // LiveData.
            if ((dirtyFlags & 0x142L) != 0) {
                LiveData<Boolean> showIconData = viewModel != null ? viewModel.getShowIcon() : null;
                updateLiveDataRegistration(1, showIconData);
                // safeUnbox turns a missing view model, LiveData or value into false, so the icon
                // stays GONE until the view model reports true.
                boolean showIcon = ViewDataBinding.safeUnbox(showIconData != null ? showIconData.getValue() : null);
                // Bits above 0x100 are set only within this pass and record which way a condition
                // went. Later steps test them to skip lookups whose result could not change the
                // outcome.
                dirtyFlags |= showIcon ? 0x4000L : 0x2000L;
                iconVisibility = showIcon ? View.VISIBLE : View.GONE;
            } else {
                iconVisibility = 0;
            }
            // 0x1cc also includes the read pages bit 0x4 and the chapter bit, because the typeface
            // below depends on them. Running this block whenever the read state changes keeps the
            // 0x800/0x1000 outcome bits current for the page lookup.
            if ((dirtyFlags & 0x1ccL) != 0) {
                LiveData<Boolean> markUnreadData = viewModel != null ? viewModel.getMarkUnread() : null;
                updateLiveDataRegistration(3, markUnreadData);
                notMarkUnread = !ViewDataBinding.safeUnbox(markUnreadData != null ? markUnreadData.getValue() : null);
                dirtyFlags |= notMarkUnread ? 0x1000L : 0x800L;
            } else {
                notMarkUnread = false;
            }
            // This mask includes 0x4 and 0x80 for the same reason: the status view depends on the
            // page read state.
            if ((dirtyFlags & 0x1d4L) != 0) {
                LiveData<Boolean> showReadStatusData = viewModel != null ? viewModel.getShowReadStatus() : null;
                updateLiveDataRegistration(4, showReadStatusData);
                showReadStatus = ViewDataBinding.safeUnbox(showReadStatusData != null ? showReadStatusData.getValue() : null);
                dirtyFlags |= showReadStatus ? 0x10000L : 0x8000L;
            } else {
                showReadStatus = false;
            }
            // 0x1e1 includes the highlighted-chapters bit 0x1, so a highlight change also
            // recomputes selection and sets the 0x20000/0x40000 bits that the highlight lookup
            // tests.
            if ((dirtyFlags & 0x1e1L) != 0) {
                LiveData<LinkedHashMap<String, PagedTxtChapter>> selectedChaptersData = viewModel != null ? viewModel.getSelectedChapters() : null;
                updateLiveDataRegistration(5, selectedChaptersData);
                selectedChapters = selectedChaptersData != null ? selectedChaptersData.getValue() : null;
            } else {
                selectedChapters = null;
            }
        } else {
            iconVisibility = 0;
            selectedChapters = null;
            notMarkUnread = false;
            showReadStatus = false;
        }

        boolean selected;
        String chapterTitle;
        if ((dirtyFlags & 0x1e1L) != 0) {
            // Selection is a key lookup in the selected-chapters map. A key that maps to nothing,
            // or a missing map, counts as not selected.
            String chapterKey = viewModel != null ? viewModel.getChapterKey(chapter) : null;
            selected = (selectedChapters != null ? selectedChapters.get(chapterKey) : null) != null;
            dirtyFlags |= selected ? 0x40000L : 0x20000L;
            // The title text changes only with the chapter or a full rebind, so it is read only
            // under 0x180, even though this block runs for more bits.
            if ((dirtyFlags & 0x180L) != 0 && chapter != null) {
                chapterTitle = chapter.name;
            } else {
                chapterTitle = null;
            }
        } else {
            selected = false;
            chapterTitle = null;
        }

        String highlightKey;
        int pageIndex;
        // 0x30800 joins three outcomes: not selected (0x20000), read status shown (0x10000) and
        // mark unread on (0x800). The highlight key is needed only for an unselected row, and the
        // page index only when the read state can matter, matching the short-circuits of the ||
        // and && below.
        if ((dirtyFlags & 0x30800L) != 0) {
            highlightKey = (dirtyFlags & 0x20000L) != 0 && viewModel != null ? viewModel.getHighlightKey(chapter) : null;
            pageIndex = (dirtyFlags & 0x10800L) != 0 && chapter != null ? chapter.page_idx : 0;
        } else {
            pageIndex = 0;
            highlightKey = null;
        }

        boolean highlighted;
        if ((dirtyFlags & 0x20000L) != 0) {
            LiveData<HashMap<String, Boolean>> highlightedData = viewModel != null ? viewModel.getHighlightedChapters() : null;
            updateLiveDataRegistration(0, highlightedData);
            HashMap<String, Boolean> highlightedChapters = highlightedData != null ? highlightedData.getValue() : null;
            // A chapter absent from the highlighted map unboxes to false.
            highlighted = ViewDataBinding.safeUnbox(highlightedChapters != null ? highlightedChapters.get(highlightKey) : null);
        } else {
            highlighted = false;
        }

        boolean pageRead;
        // Example: with mark unread on (0x800) and page_idx 5 absent from the read pages array,
        // get returns false. So pageRead is false and the title below is bold.
        if ((dirtyFlags & 0x10800L) != 0) {
            LiveData<SparseBooleanArray> readPagesData = viewModel != null ? viewModel.getReadPages() : null;
            updateLiveDataRegistration(2, readPagesData);
            SparseBooleanArray readPages = readPagesData != null ? readPagesData.getValue() : null;
            pageRead = readPages != null && readPages.get(pageIndex);
        } else {
            pageRead = false;
        }

        Typeface titleTypeface;
        if ((dirtyFlags & 0x1ccL) != 0) {
            // plainTitle is true when unread marking is off or the page has been read. Only an
            // unread page with marking on gets a bold title.
            boolean plainTitle = notMarkUnread || pageRead;
            dirtyFlags |= plainTitle ? 0x100000L : 0x80000L;
            titleTypeface = Typeface.defaultFromStyle(plainTitle ? Typeface.NORMAL : Typeface.BOLD);
        } else {
            titleTypeface = null;
        }

        int statusVisibility;
        if ((dirtyFlags & 0x1d4L) != 0) {
            boolean showStatus = showReadStatus && pageRead;
            dirtyFlags |= showStatus ? 0x400L : 0x200L;
            // INVISIBLE rather than GONE keeps the status view's space in the layout.
            statusVisibility = showStatus ? View.VISIBLE : View.INVISIBLE;
        } else {
            statusVisibility = 0;
        }

        if ((dirtyFlags & 0x1e1L) != 0) {
            // The title is activated when the chapter is selected or highlighted; highlighted was
            // looked up only for unselected rows.
            titleActivated = selected || highlighted;
        }

        if ((dirtyFlags & 0x142L) != 0) {
            this.icon.setVisibility(iconVisibility);
        }
        // The icon's activated state follows selection alone, so its mask leaves out the
        // highlighted-chapters bit 0x1.
        if ((dirtyFlags & 0x1e0L) != 0) {
            // setActivated exists from API level 11, hence the SDK check.
            if (getBuildSdkInt() >= 11) {
                    this.icon.setActivated(selected);
            }
        }
        // Listeners are set only on a full rebind. They read mViewModel and mChapter when fired,
        // so later changes to either need no reattachment.
        if ((dirtyFlags & 0x100L) != 0) {
            this.rootLayout.setOnClickListener(clickListener);
            this.rootLayout.setOnLongClickListener(longClickListener);
        }
        if ((dirtyFlags & 0x1d4L) != 0) {
            this.statusView.setVisibility(statusVisibility);
        }
        if ((dirtyFlags & 0x180L) != 0) {
            TextViewBindingAdapter.setText(this.title, chapterTitle);
        }
        if ((dirtyFlags & 0x1ccL) != 0) {
            this.title.setTypeface(titleTypeface);
        }
        if ((dirtyFlags & 0x1e1L) != 0) {
            if (getBuildSdkInt() >= 11) {
                    this.title.setActivated(titleActivated);
            }
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        PagedTxtChaptersFragVM viewModel = mViewModel;
        tw.mivetra.easyreader.dao.PagedTxtChapter chapter = mChapter;
        boolean viewModelNotNull = false;

        viewModelNotNull = (viewModel) != (null);
        // A click with no view model is dropped; the chapter is passed as it is, even if null.
        if (viewModelNotNull) {
            viewModel.onChapterClick(chapter);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View view) {
        PagedTxtChaptersFragVM viewModel = mViewModel;
        tw.mivetra.easyreader.dao.PagedTxtChapter chapter = mChapter;
        boolean viewModelNotNull = false;

        viewModelNotNull = (viewModel) != (null);
        // The view model's result decides whether the long press is consumed; with no view model
        // it is not.
        if (viewModelNotNull) {
            return viewModel.onChapterLongClick(chapter);
        }
        return false;
    }
}
