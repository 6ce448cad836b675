/*
 * Binds a bookshelf row to a LocalNovelLog, three strings and a BookshelfFragVM: it sets the
 * texts, hides empty ones, marks the row activated when the log is selected, and sends taps and
 * long presses to the view model. Setters and two observed LiveData (selected items and search
 * query) set bits in mDirtyFlags. executeBindings takes and clears them and refreshes only the
 * views whose mask matches.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.generated.callback.OnLongClickListener;
import tw.mivetra.easyreader.ui.mynovels.BookshelfFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

public class ListItemBookshelfBindingImpl extends ListItemBookshelfBinding implements OnLongClickListener.Listener, OnClickListener.Listener {

    /**
     * No included layouts and no id-only views: the four views are mapped by slot alone.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout mboundView0;
    // listeners
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    public ListItemBookshelfBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Maps 4 views; the private constructor casts slots 3, 1 and 2 to countText, subtitleText
        // and titleText and keeps slot 0 as the clickable root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemBookshelfBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are observed: the selected-items LiveData in slot 0 and the
        // search-query LiveData in slot 1.
        super(bindingComponent, root, 2
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.countText.setTag(null);
        this.subtitleText.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnLongClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        // Marks everything dirty so the first pass fills all text and attaches both listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is the full-refresh bit; every mask tested in executeBindings includes it.
                mDirtyFlags = 0x80L;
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
    public boolean setVariable(int variableId, Object variable)  {
        // Unknown ids return false without side effects; each id matches the one its setter passes
        // to notifyPropertyChanged.
        boolean variableSet = true;
        if (15 == variableId) {
            setNovelName((String) variable);
        }
        else if (14 == variableId) {
            setSubtitle((String) variable);
        }
        else if (3 == variableId) {
            setNovelLog((LocalNovelLog) variable);
        }
        else if (32 == variableId) {
            setBookshelfViewModel((BookshelfFragVM) variable);
        }
        else if (16 == variableId) {
            setAuthor((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNovelName(String NovelName) {
        this.mNovelName = NovelName;
        synchronized(this) {
            // Bit 0x4 is read by the 0x84 mask, which sets subtitleText from the novel name.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(String Subtitle) {
        this.mSubtitle = Subtitle;
        synchronized(this) {
            // Bit 0x8 drives countText, which shows the subtitle.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    @Override
    public void setNovelLog(LocalNovelLog NovelLog) {
        this.mNovelLog = NovelLog;
        synchronized(this) {
            // Bit 0x10 affects only the selection check, because the item key is derived from the
            // log.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setBookshelfViewModel(BookshelfFragVM Viewmodel) {
        this.mViewModel = Viewmodel;
        synchronized(this) {
            // Bit 0x20 re-fetches both LiveData and the item key.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setAuthor(String Author) {
        this.mAuthor = Author;
        synchronized(this) {
            // Bit 0x40 reaches only titleText, through the 0xe2 mask.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the selected-items map and sets 0x1; slot 1 is the search query and sets 0x2.
        // Only fieldId 0 marks a bit; other ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeLiveDataZero((LiveData<LinkedHashMap<String, LocalNovelLog>>) object, fieldId);
            case 1 :
                return onChangeLiveDataOne((LiveData<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLiveDataZero(LiveData<LinkedHashMap<String, LocalNovelLog>> LiveDataZero, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveDataOne(LiveData<String> LiveDataOne, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Bits are copied and cleared under the lock so a change during this pass schedules
            // another pass instead of being lost.
            mDirtyFlags = 0;
        }
        String novelName = mNovelName;
        String subtitle = mSubtitle;
        LocalNovelLog novelLog = mNovelLog;
        BookshelfFragVM viewModel = mViewModel;
        String author = mAuthor;
        boolean isNovelLog = false;
        long novelNameDirty = dirtyFlags & 0x84L;
        int subtitleTextVisibility;
        if (novelNameDirty != 0) {
            // A null or empty name both count as empty: "" has length 0, so subtitleText becomes
            // GONE, while any non-empty name makes it VISIBLE.
            boolean novelNameEmpty = (novelName != null ? novelName.length() : 0) == 0;
            if (novelNameDirty != 0) {
                dirtyFlags |= novelNameEmpty ? 0x200L : 0x100L;
            }
            subtitleTextVisibility = novelNameEmpty ? View.GONE : View.VISIBLE;
        } else {
            subtitleTextVisibility = 0;
        }
        long subtitleDirty = dirtyFlags & 0x88L;
        int countTextVisibility;
        if (subtitleDirty != 0) {
            // The same rule applied to the subtitle decides countText's visibility.
            boolean subtitleEmpty = (subtitle != null ? subtitle.length() : 0) == 0;
            if (subtitleDirty != 0) {
                dirtyFlags |= subtitleEmpty ? 0x800L : 0x400L;
            }
            countTextVisibility = subtitleEmpty ? View.GONE : View.VISIBLE;
        } else {
            countTextVisibility = 0;
        }
        // Selection mask 0xb1 combines full refresh, view model, novel log and selected-items
        // changes.
        long selectionDirty = dirtyFlags & 0xb1L;
        String viewModelSearchQuery;
        // 0xf3 is the union of the selection and search-query masks, so the view model is
        // consulted only when one of them applies.
        if ((dirtyFlags & 0xf3L) != 0) {
            if (selectionDirty != 0) {
                String viewModelItemKey;
                LiveData viewModelSelectedItems;
                if (viewModel != null) {
                    viewModelItemKey = viewModel.getItemKey(novelLog);
                    viewModelSelectedItems = viewModel.getSelectedItemsData();
                } else {
                    viewModelItemKey = null;
                    viewModelSelectedItems = null;
                }
                updateLiveDataRegistration(0, viewModelSelectedItems);
                LinkedHashMap selectedItems;
                if (viewModelSelectedItems != null) {
                    selectedItems = (LinkedHashMap) viewModelSelectedItems.getValue();
                } else {
                    selectedItems = null;
                }
                // Selected when the map holds a non-null entry under this log's key; a null view
                // model, map or absent key leaves isNovelLog false.
                if ((selectedItems != null ? (LocalNovelLog) selectedItems.get(viewModelItemKey) : null) != null) {
                    isNovelLog = true;
                }
            }
            // Mask 0xe2 includes the author bit, though the author is not needed to fetch the
            // query, because it is the same mask that later applies the title.
            if ((dirtyFlags & 0xe2L) != 0) {
                LiveData viewModelKeyword;
                if (viewModel != null) {
                    viewModelKeyword = viewModel.getSearchQuery();
                } else {
                    viewModelKeyword = null;
                }
                // Registering slot 1 turns a query change into bit 0x2, which matches only 0xf3
                // and 0xe2, so just titleText is redrawn.
                updateLiveDataRegistration(1, viewModelKeyword);
                if (viewModelKeyword != null) {
                    viewModelSearchQuery = (String) viewModelKeyword.getValue();
                } else {
                    viewModelSearchQuery = null;
                }
            } else {
                viewModelSearchQuery = null;
            }
        } else {
            viewModelSearchQuery = null;
        }
        long authorDirty = dirtyFlags & 0xe2L;
        if ((dirtyFlags & 0x80L) != 0) {
            // Listener objects are fixed and read the current mNovelLog and mViewModel when fired,
            // so they are attached only on a full refresh.
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
        }
        if (selectionDirty != 0) {
            // Activated state shows selection and is skipped below API 11.
            if(ViewDataBinding.getBuildSdkInt() >= 11) {
                this.mboundView0.setActivated(isNovelLog);
            }
        }
        if ((dirtyFlags & 0x88L) != 0) {
            TextViewBindingAdapter.setText(this.countText, subtitle);
            this.countText.setVisibility(countTextVisibility);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            TextViewBindingAdapter.setText(this.subtitleText, novelName);
            this.subtitleText.setVisibility(subtitleTextVisibility);
        }
        if (authorDirty != 0) {
            // titleText shows the author, formatted by bindTitleText with the current search
            // query.
            MyBindingAdapter.bindTitleText(this.titleText, author, viewModelSearchQuery, 0, 0, false, false);
        }
    }
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , View callbackArg_0) {
        LocalNovelLog novelLog = mNovelLog;
        BookshelfFragVM viewModel = mViewModel;
        boolean localViewModelJavaLangObjectNull = false;
        boolean viewModelLongClickNovelLog = false;

        localViewModelJavaLangObjectNull = (viewModel) != (null);
        if (localViewModelJavaLangObjectNull) {
            // Returns the view model's answer as the consumed flag; with no view model the long
            // press is reported as not consumed.
            viewModelLongClickNovelLog = viewModel.onNovelLongClicked(novelLog);
        }
        return viewModelLongClickNovelLog;
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        LocalNovelLog novelLog = mNovelLog;
        BookshelfFragVM viewModel = mViewModel;
        boolean localViewModelJavaLangObjectNull = false;

        localViewModelJavaLangObjectNull = (viewModel) != (null);
        if (localViewModelJavaLangObjectNull) {
            // The source id is not checked, since the row's click is the only click callback;
            // nothing happens without a view model.
            viewModel.openNovel(novelLog);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
