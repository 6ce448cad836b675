/*
 * Drives the bookmark screen from a BookmarksViewModel and a BookmarkAdapter. The two setters and
 * three observable fields of the view model (subtitleField, titleField, loading) each set one bit
 * in mDirtyFlags; executeBindings reads and clears the bits, re-registers listeners on the fields
 * it reads and updates only the views tied to changed inputs. Bits are 0x1 subtitle, 0x2 title,
 * 0x4 loading, 0x8 adapter, 0x10 view model and 0x20 full refresh. The subtitle text goes to
 * titleView and the title text to emptyView, which is hidden when that text is null.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.ui.bookmarks.BookmarkAdapter;
import tw.mivetra.easyreader.ui.bookmarks.BookmarksViewModel;

public class FragBookmarkBindingImpl extends FragBookmarkBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private final LinearLayout rootLayout;

    public FragBookmarkBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Five slots: 0 root layout, 1 title text, 2 progress bar, 3 empty text, 4 list.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragBookmarkBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local observable fields, matching the registration ids 0, 1 and 2 used in
        // executeBindings.
        super(bindingComponent, root, 3
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            , (ContentLoadingProgressBar) bindings[2]
            , (RecyclerView) bindings[4]
            );
        this.titleView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.emptyView.setTag(null);
        this.progressBar.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x20 is in every mask checked in executeBindings, so the next pass rebinds every
            // view.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (27 == variableId) {
            setViewModel((BookmarksViewModel) variable);
        }
        else if (1 == variableId) {
            setAdapter((BookmarkAdapter) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(BookmarksViewModel viewModel) {
        // Bit 0x10 is in every group mask except the adapter's 0x28, since a new view model means
        // all three fields and isNovelBookmarks must be read again.
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }
    @Override
    public void setAdapter(BookmarkAdapter adapter) {
        this.adapter = adapter;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 subtitle field, 1 title field, 2
        // loading state.
        switch (localFieldId) {
            case 0 :
                return onChangeSubtitleField((ObservableField<String>) variable, fieldId);
            case 1 :
                return onChangeTitleField((ObservableField<String>) variable, fieldId);
            case 2 :
                return onChangeLoadingState((ObservableBoolean) variable, fieldId);
        }
        return false;
    }
    private boolean onChangeSubtitleField(ObservableField<String> ViewModelSubtitleField, int fieldId) {
        // Only fieldId 0 counts as a change; returning true makes the base class schedule a
        // rebind, and false leaves the view untouched.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTitleField(ObservableField<String> ViewModelTitleField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoadingState(ObservableBoolean ViewModelLoadingState, int fieldId) {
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
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookmarkAdapter adapter = this.adapter;
        BookmarksViewModel viewModel = this.viewModel;
        String viewModelSubtitleFieldGet = null;
        String viewModelTitleFieldGet = null;
        int viewModelTitleFieldVisibility = 0;
        int viewModelLoadingStateVisibility = 0;
        int viewModelIsNovelBookmarksVisibility = 0;

        // Mask 0x37 is every input except the adapter; with a null view model each field stays
        // null, the texts bind as null and the progress bar is hidden.
        if ((dirtyFlags & 0x37L) != 0) {
            if ((dirtyFlags & 0x31L) != 0) {
                ObservableField<String> viewModelSubtitleField = null;
                if (viewModel != null) {
                    viewModelSubtitleField = viewModel.subtitleField;
                }
                // Registering again moves the listener from the old field to the one now read, so
                // replacing the view model stops updates from the previous one; a null field drops
                // the listener.
                updateRegistration(0, viewModelSubtitleField);
                if (viewModelSubtitleField != null) {
                    viewModelSubtitleFieldGet = viewModelSubtitleField.get();
                }
            }
            if ((dirtyFlags & 0x32L) != 0) {
                ObservableField<String> viewModelTitleField = null;
                if (viewModel != null) {
                    viewModelTitleField = viewModel.titleField;
                }
                updateRegistration(1, viewModelTitleField);
                if (viewModelTitleField != null) {
                    viewModelTitleFieldGet = viewModelTitleField.get();
                }
                // A null title hides emptyView; an empty string still counts as present, so the
                // view is VISIBLE with no text.
                boolean viewModelTitleFieldGetIsNull = viewModelTitleFieldGet == null;
                if ((dirtyFlags & 0x32L) != 0) {
                    dirtyFlags |= viewModelTitleFieldGetIsNull ? 0x80L : 0x40L;
                }
                viewModelTitleFieldVisibility = viewModelTitleFieldGetIsNull ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x30L) != 0) {
                boolean viewModelIsNovelBookmarks = false;
                if (viewModel != null) {
                    // isNovelBookmarks is a plain call, not an observable, so titleView's
                    // visibility changes only on a new view model or full refresh (mask 0x30).
                    viewModelIsNovelBookmarks = viewModel.isNovelBookmarks();
                }
                if ((dirtyFlags & 0x30L) != 0) {
                    dirtyFlags |= viewModelIsNovelBookmarks ? 0x200L : 0x100L;
                }
                viewModelIsNovelBookmarksVisibility = viewModelIsNovelBookmarks ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                ObservableBoolean viewModelLoadingState = null;
                if (viewModel != null) {
                    // A null loading field reads as false, which hides the progress bar.
                    viewModelLoadingState = viewModel.loading;
                }
                updateRegistration(2, viewModelLoadingState);
                boolean viewModelLoadingStateGet = false;
                if (viewModelLoadingState != null) {
                    viewModelLoadingStateGet = viewModelLoadingState.get();
                }
                if ((dirtyFlags & 0x34L) != 0) {
                    dirtyFlags |= viewModelLoadingStateGet ? 0x800L : 0x400L;
                }
                viewModelLoadingStateVisibility = viewModelLoadingStateGet ? View.VISIBLE : View.GONE;
            }
        }

        if ((dirtyFlags & 0x31L) != 0) {
            // Subtitle text is written under mask 0x31 and titleView's visibility under 0x30, so
            // the two update independently.
            TextViewBindingAdapter.setText(this.titleView, viewModelSubtitleFieldGet);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            this.titleView.setVisibility(viewModelIsNovelBookmarksVisibility);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            TextViewBindingAdapter.setText(this.emptyView, viewModelTitleFieldGet);
            this.emptyView.setVisibility(viewModelTitleFieldVisibility);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            this.progressBar.setVisibility(viewModelLoadingStateVisibility);
        }
        // Mask 0x28 is the adapter bit or full refresh; a null adapter is passed straight to the
        // list.
        if ((dirtyFlags & 0x28L) != 0) {
            this.recyclerView.setAdapter(adapter);
        }
    }
    // pending-change bits; all set until the first invalidateAll()
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
