/*
 * Binds one saved-note row: cover icon, deleted marker, title, author, note text, a highlighted
 * display name, a url line and a selected state. Four setters and three LiveData values of the
 * view model (a cover setting, the selected-items map and the search query) each mark their own
 * dirty bit. executeBindings copies and clears the bits, recomputes only the values the set bits
 * affect, then writes the views under the same masks. Row click, row long click, icon click and
 * menu click each go through a numbered callback to the view model, which is read when the event
 * happens.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.LinkedHashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.ui.mynovels.NotesFragVM;
import tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter;

/**
 * Dirty bits: 0x1 cover-setting LiveData, 0x2 selected-items LiveData, 0x4 search-query LiveData,
 * 0x8 text, 0x10 note data, 0x20 title, 0x40 view model, 0x80 full invalidation; bits from 0x100
 * up only record branch outcomes.
 */
public class ItemNoteBindingImpl extends ItemNoteBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener, tw.mivetra.easyreader.generated.callback.OnLongClickListener.Listener {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // ll_main is found by id in slot 9, which is why contentLayout is not among the views
        // whose tag is cleared below.
        sViewsWithIds.put(R.id.ll_main, 9);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    // listeners
    private final android.view.View.OnLongClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback4;
    /**
     * Callback ids: 1 row click, 2 row long click, 3 icon click, 4 menu click.
     */
    private final android.view.View.OnClickListener mCallback3;

    public ItemNoteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Ten slots are scanned: root in 0, tagged views in 1 to 8, ll_main in 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemNoteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observable local fields: slot 0 cover setting, 1 selected items, 2 search query.
        super(bindingComponent, root, 3
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            );
        this.iconView.setTag(null);
        this.bookmarkView.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.menuView.setTag(null);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        this.noteView.setTag(null);
        this.extraView.setTag(null);
        this.dateView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnLongClickListener(this, 2);
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        mCallback4 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 4);
        mCallback3 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        // Starts with a full bind so the listeners get attached and every view is written on the
        // first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is included in every mask tested in executeBindings, so setting it alone
                // recomputes all outputs.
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
        boolean variableSet = true;
        if (29 == variableId) {
            setText((java.lang.String) variable);
        }
        else if (3 == variableId) {
            setNoteData((tw.mivetra.easyreader.data.ReadNoteData) variable);
        }
        else if (24 == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.NotesFragVM) variable);
        }
        else {
            variableSet = false;
        }
            // Returns false for an unknown variable id; a value of the wrong type for a known id
            // fails at the cast.
            return variableSet;
    }

    @Override
    public void setNoteData(tw.mivetra.easyreader.data.ReadNoteData NoteData) {
        // Note data feeds nearly every output, so its bit 0x10 appears in every mask except those
        // for title and text.
        this.mNoteData = NoteData;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setTitle(java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    @Override
    public void setText(java.lang.String Text) {
        this.mText = Text;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.mynovels.NotesFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // The local field id picks which LiveData changed; each handler marks only that
                // value's bit.
                return onChangeViewModelShowCover((androidx.lifecycle.LiveData<?>) object, fieldId);
            case 1 :
                return onChangeViewModelItemsmFlagOptional((androidx.lifecycle.LiveData<?>) object, fieldId);
            case 2 :
                return onChangeViewModelSearchStateOptional((androidx.lifecycle.LiveData<?>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelShowCover(androidx.lifecycle.LiveData<?> ViewModelShowCover, int fieldId) {
        // Only field id 0, the LiveData value itself, counts as a change; returning true makes the
        // caller schedule a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelItemsmFlagOptional(androidx.lifecycle.LiveData<?> ViewModelItemsmFlagOptional, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSearchStateOptional(androidx.lifecycle.LiveData<?> ViewModelSearchStateOptional, int fieldId) {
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
            // Reading and clearing under the lock means a setter that runs during this pass leaves
            // its bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String text = mText;
        ReadNoteData noteData = mNoteData;
        java.lang.String title = mTitle;
        NotesFragVM viewModel = mViewModel;
        java.lang.String noteDataGetHost = null;
        java.lang.String noteDataName = null;
        java.lang.String noteDataGetUrl = null;
        java.lang.String noteDataAuthor = null;
        java.lang.String noteDataGetDisplayName = null;
        java.lang.String viewModelSearchStateGetValue = null;
        boolean viewModelShowCoverGetValue = false;
        boolean noteDataIsDeleted = false;
        boolean nestedModelItemsCondition = false;
        int bookmarkViewVisibility = 0;
        int subtitleViewVisibility = 0;
        int dateViewVisibility = 0;

        // 0xd7 is the union of the masks below; a title-only or text-only change (0x20 or 0x08)
        // skips all this work.
        if ((dirtyFlags & 0xd7L) != 0) {
            if ((dirtyFlags & 0xd1L) != 0) {
                if (noteData != null) {
                    noteDataGetUrl = noteData.url;
                    noteDataGetHost = noteData.host;
                    noteDataName = noteData.name;
                }
                LiveData<java.lang.Boolean> viewModelShowCover = null;
                if (viewModel != null) {
                    // The cover setting comes from the view model and is re-registered on every
                    // pass that reaches here, so a new view model's LiveData replaces the old
                    // observer.
                    viewModelShowCover = viewModel.getSettingFlag();
                }
                updateLiveDataRegistration(0, viewModelShowCover);
                // 0x90 lies inside 0xd1, so whenever note data changes this block runs and the url
                // is already read when its visibility is computed.
                if ((dirtyFlags & 0x90L) != 0) {
                    if (noteDataGetUrl == null) {
                        dirtyFlags |= 0x200L;
                    }
                    else {
                        dirtyFlags |= 0x100L;
                    }
                    // INVISIBLE rather than GONE keeps the row height the same when the note has
                    // no url.
                    dateViewVisibility = noteDataGetUrl == null ? View.INVISIBLE : View.VISIBLE;
                }
                // safeUnbox turns a missing LiveData or a null value into false.
                viewModelShowCoverGetValue = ViewDataBinding.safeUnbox(viewModelShowCover != null ? viewModelShowCover.getValue() : null);
            }
            if ((dirtyFlags & 0x90L) != 0) {
                if (noteData != null) {
                    noteDataAuthor = noteData.author;
                    noteDataIsDeleted = noteData.isDeleted();
                }
                if (noteDataIsDeleted) {
                    dirtyFlags |= 0x800L;
                }
                else {
                    dirtyFlags |= 0x400L;
                }
                if (noteDataAuthor != null) {
                    dirtyFlags |= 0x2000L;
                }
                else {
                    dirtyFlags |= 0x1000L;
                }
                // Example: a deleted note with no author and a url gives bookmark VISIBLE, author
                // line INVISIBLE and the url shown in the date view.
                bookmarkViewVisibility = noteDataIsDeleted ? View.VISIBLE : View.GONE;
                subtitleViewVisibility = noteDataAuthor != null ? View.VISIBLE : View.INVISIBLE;
            }
            if ((dirtyFlags & 0xd4L) != 0) {
                if (noteData != null) {
                    noteDataGetDisplayName = noteData.getDisplayName();
                }
                LiveData<java.lang.String> viewModelSearchStateOptional = null;
                if (viewModel != null) {
                    viewModelSearchStateOptional = viewModel.getSearchQuery();
                }
                // Slot 2 tracks the search query so a new query redraws the highlighted name in
                // every row.
                updateLiveDataRegistration(2, viewModelSearchStateOptional);
                if (viewModelSearchStateOptional != null) {
                    viewModelSearchStateGetValue = viewModelSearchStateOptional.getValue();
                }
            }
            if ((dirtyFlags & 0xd2L) != 0) {
                LiveData<LinkedHashMap<java.lang.String, ReadNoteData>> viewModelItemsmFlagOptional = null;
                java.lang.String nestedModelItemsKey = null;
                if (viewModel != null) {
                    viewModelItemsmFlagOptional = viewModel.getSelectedItemsData();
                    // The key comes from the view model and the current note, so a view-model or
                    // note change recomputes selection as well as a change to the map.
                    nestedModelItemsKey = viewModel.getItemKey(noteData);
                }
                updateLiveDataRegistration(1, viewModelItemsmFlagOptional);

                LinkedHashMap<java.lang.String, ReadNoteData> viewModelItemsmFlagOptionalGetValue = null;
                if (viewModelItemsmFlagOptional != null) {
                    viewModelItemsmFlagOptionalGetValue = viewModelItemsmFlagOptional.getValue();
                }

                // the row is shown as activated while its key is present in the map
                ReadNoteData nestedModelItemsSupplierValue = viewModelItemsmFlagOptionalGetValue != null ? viewModelItemsmFlagOptionalGetValue.get(nestedModelItemsKey) : null;
                // A missing map, a missing view model or a null key lookup all make the row not
                // activated.
                nestedModelItemsCondition = nestedModelItemsSupplierValue != null;
            }
        }

        // Listeners are attached only on a full invalidation, since the callback objects are fixed
        // in the constructor.
        if ((dirtyFlags & 0x80L) != 0) {
            this.iconView.setOnClickListener(mCallback3);
            this.mboundView0.setOnClickListener(mCallback1);
            this.mboundView0.setOnLongClickListener(mCallback2);
            this.menuView.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0xd1L) != 0) {
            // Cover binding needs host, name, url and the setting; with no note data the first
            // three are null.
            MyBindingAdapter.bindCover(this.iconView, noteDataGetHost, noteDataName, noteDataGetUrl, false, viewModelShowCoverGetValue);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            this.bookmarkView.setVisibility(bookmarkViewVisibility);
            TextViewBindingAdapter.setText(this.subtitleView, noteDataAuthor);
            this.subtitleView.setVisibility(subtitleViewVisibility);
            // The date view is given the note's url as its text.
            TextViewBindingAdapter.setText(this.dateView, noteDataGetUrl);
            this.dateView.setVisibility(dateViewVisibility);
        }
        // setActivated needs API level 11, so the state is skipped on older builds.
        if ((dirtyFlags & 0xd2L) != 0 && getBuildSdkInt() >= 11) {
            this.mboundView0.setActivated(nestedModelItemsCondition);
        }
        // 0xa0 is title plus full invalidation; title changes touch nothing else.
        if ((dirtyFlags & 0xa0L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.noteView, text);
        }
        if ((dirtyFlags & 0xd4L) != 0) {
            // The display name is passed with the current search query; the meaning of the numeric
            // and boolean arguments is set by MyBindingAdapter.
            MyBindingAdapter.bindTitleText(this.extraView, noteDataGetDisplayName, viewModelSearchStateGetValue, 0, 0, true, false);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        tw.mivetra.easyreader.ui.mynovels.NotesFragVM viewModel = mViewModel;
        boolean viewModelJavaLangObjectNull = false;
        tw.mivetra.easyreader.data.ReadNoteData noteData = mNoteData;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            return viewModel.onItemLongClick(noteData);
        }
        else {
            return false;
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
        // The icon click forwards to the same view-model method as the long click and discards its
        // boolean result.
        case 3: {
            // localize variables for thread safety
            boolean viewModelJavaLangObjectNull = false;
            tw.mivetra.easyreader.ui.mynovels.NotesFragVM viewModel = mViewModel;
            tw.mivetra.easyreader.data.ReadNoteData noteData = mNoteData;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.onItemLongClick(noteData);
            }
            break;
        }
        case 1: {
            // localize variables for thread safety
            tw.mivetra.easyreader.ui.mynovels.NotesFragVM viewModel = mViewModel;
            tw.mivetra.easyreader.data.ReadNoteData noteData = mNoteData;
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                // The note is passed even when it is null; the view model decides what a null note
                // means.
                viewModel.handleClick(noteData);
            }
            break;
        }
        case 4: {
            // localize variables for thread safety
            tw.mivetra.easyreader.ui.mynovels.NotesFragVM viewModel = mViewModel;
            tw.mivetra.easyreader.data.ReadNoteData noteData = mNoteData;
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                // The menu button opens the note's detail through the view model.
                viewModel.showDetail(noteData);
            }
            break;
        }
    }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
}
