/*
 * Binds the bookmarks toolbar to a view model: the title and subtitle come from two LiveData
 * strings, and the close icon is set on the first pass. Setters and LiveData change callbacks set
 * bits in mDirtyFlags under the object lock and request a rebind. executeBindings then snapshots
 * and clears those bits and re-reads only what the set bits cover. Subtitle is registered in slot
 * 0 and title in slot 1, so onFieldChange can route a change back to its bit.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivityViewModel;

public class ActivityBookmarksBindingImpl extends ActivityBookmarksBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Only the fragment container is found by id, into slot 2; slots 0 and 1 are filled from
        // the root and the tagged toolbar.
        sViewsWithIds.put(R.id.fragment_container, 2);
    }
    // views
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public ActivityBookmarksBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityBookmarksBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local field slots, matching the two LiveData registrations in executeBindings.
        super(bindingComponent, root, 2
            , (android.widget.FrameLayout) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Leaves exactly 0x8 set, replacing the all-ones initial value; since 0xd and 0xe both
        // contain 0x8, the first pass sets the icon and reads both title and subtitle.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
            setViewModel((tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(BookmarksActivityViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 is part of both 0xd and 0xe, so the next pass re-reads and re-registers both
            // LiveData objects from the new model.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(38);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelSubtitle((LiveData<String>) object, fieldId);
            case 1 :
                return onChangeViewModelTitle((LiveData<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelSubtitle(LiveData<String> ViewModelSubtitle, int fieldId) {
        // Only field id 0 marks the subtitle dirty; any other id is reported as no change.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelTitle(LiveData<String> ViewModelTitle, int fieldId) {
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
            // Snapshot and clear under the lock, so a change arriving during this pass sets a
            // fresh bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelSubtitle = null;
        java.lang.String viewModelTitle = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelSubtitleLiveData = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitleLiveData = null;
        tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivityViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd is subtitle (0x1), view model (0x4) and full invalidation (0x8); e.g. a
            // title-only change (0x2) skips this block.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.subtitle
                        viewModelSubtitleLiveData = viewModel.getSubtitle();
                    }
                    // Slot 0 matches case 0 of onFieldChange, so later subtitle changes come back
                    // as bit 0x1.
                    updateLiveDataRegistration(0, viewModelSubtitleLiveData);


                    if (viewModelSubtitleLiveData != null) {
                        // read viewModel.subtitle.getValue()
                        viewModelSubtitle = viewModelSubtitleLiveData.getValue();
                    }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitleLiveData = viewModel.getTitle();
                    }
                    updateLiveDataRegistration(1, viewModelTitleLiveData);


                    if (viewModelTitleLiveData != null) {
                        // read viewModel.title.getValue()
                        viewModelTitle = viewModelTitleLiveData.getValue();
                    }
            }
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Runs only on full invalidation, so the icon is set once and not on later title or
            // subtitle changes.
            this.toolbar.setNavigationIcon(AppCompatResources.getDrawable(this.toolbar.getContext(), R.drawable.outline_clear_white_24));
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // A null view model, LiveData or value leaves viewModelSubtitle null, and that null is
            // passed to the toolbar as is.
            this.toolbar.setSubtitle(viewModelSubtitle);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            this.toolbar.setTitle(viewModelTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.subtitle
        flag 1 (0x2L): viewModel.title
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
