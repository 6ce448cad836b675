/*
 * Keeps a layout's title, frame, progress bar, message text and swipe-refresh switch in step with
 * six LiveData values from a BaseChaptersFragVM. Each LiveData owns a local slot from 0 to 5, and
 * a change in slot n sets bit 1<<n in mDirtyFlags; setViewModel sets 0x40 and invalidateAll sets
 * 0x80. requestRebind leads to executeBindings, which takes and clears the flags under the lock,
 * re-reads and re-registers only the LiveData whose masks match, and writes the results into the
 * views. The constructor must run mapBindings first, because every view field is read from the
 * array it fills.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/**
 * The parent supplies mViewModel and the public view fields such as mFrame, mSwipeRefresh and
 * mTitleView. This class keeps three more views in private fields and holds all of the binding
 * logic.
 */
public class FragmentChaptersBindingImpl extends FragmentChaptersBinding  {

    /**
     * No layouts are included, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Keyed by view id with the slot as value, so mapBindings can place views that carry only
        // an id.
        sViewsWithIds = new SparseIntArray();
        // Views that have an id but no binding expression get fixed slots 6 to 15 in the bindings
        // array. Slots 0 to 5 hold the tagged views.
        sViewsWithIds.put(R.id.layout_toc_panel, 6);
        sViewsWithIds.put(R.id.textview_clock, 7);
        sViewsWithIds.put(R.id.textview_battery, 8);
        sViewsWithIds.put(R.id.list, 9);
        sViewsWithIds.put(R.id.imageview_menu, 10);
        sViewsWithIds.put(R.id.content, 11);
        sViewsWithIds.put(R.id.header, 12);
        sViewsWithIds.put(R.id.status_info, 13);
        sViewsWithIds.put(R.id.time, 14);
        sViewsWithIds.put(R.id.toc_label, 15);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Its visibility follows the loading LiveData: VISIBLE when true, GONE when false or null.
     */
    @NonNull
    private final androidx.core.widget.ContentLoadingProgressBar mProgressBar;
    /**
     * Has two separate bindings: its text comes from getErrorMessage and its visibility from
     * getHasMore.
     */
    @NonNull
    private final android.widget.TextView mboundView3;

    public FragmentChaptersBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count 16 must stay one more than the highest slot used here or in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private FragmentChaptersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the number of LiveData slots, matching cases 0 to 5 in onFieldChange. Each cast
        // must match the real view type at that slot, or construction throws ClassCastException.
        super(bindingComponent, root, 6
            , (android.widget.ImageView) bindings[10]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ListView) bindings[9]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[4]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            );
        // The tags marked bound views for mapBindings and are no longer needed once the views sit
        // in fields.
        this.mFrame.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mProgressBar = (androidx.core.widget.ContentLoadingProgressBar) bindings[2];
        this.mProgressBar.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mSwipeRefresh.setTag(null);
        this.mTitleView.setTag(null);
        // Links the root view to this binding so the binding can be found again from that view.
        setRootTag(root);
        // The field initializer has already run, so mDirtyFlags goes from all bits set to exactly
        // 0x80 here, and the first pass updates every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is part of every mask in executeBindings (0xc1, 0xc2, 0xc4, 0xc8, 0xd0,
                // 0xe0), so a single bit forces all six LiveData to be re-read and every view to
                // be written.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the first executeBindings, and again after any LiveData
            // change or setViewModel, until the next pass consumes the bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 34 is the only variable id accepted here. Any other id returns false and changes
        // nothing.
        if (34 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM ViewModel) {
        this.mViewModel = ViewModel;
        // 0x40 is also in every mask, so a new view model, or null, makes all six LiveData be
        // fetched again and re-registered. With null every getter result is null, so the texts
        // become null, the frame and progress bar go GONE and swipe-refresh is disabled.
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        // Listeners on this binding hear about property 34 before the rebind is requested.
        notifyPropertyChanged(34);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings: 0
        // getTitle, 1 getBusy, 2 getErrorMessage, 3 getLoading, 4 getHasMore, 5 getHasError. Any
        // other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onTitleLiveDataChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onEmptyStateChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onSubtitleLiveDataChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onLoadingChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onHasMoreChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onEnabledChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onTitleLiveDataChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelTitleLiveData, int fieldId) {
        // Only fieldId 0 marks the binding dirty; any other fieldId returns false and leaves the
        // flags alone. The five handlers below follow the same pattern, each with its own bit from
        // 0x2 to 0x20.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onEmptyStateChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelEmptyState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onSubtitleLiveDataChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelSubtitleLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onLoadingChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelLoading, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onHasMoreChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelHasMore, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onEnabledChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock. A change that arrives while the views are being
        // written then sets fresh bits and gets its own pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelTitleLiveDataGetValue = null;
        int jclassviewModelLoadingGetValueViewVISIBLEViewGONE = 0;
        int jclassviewModelHasMoreGetValueViewVISIBLEViewGONE = 0;
        java.lang.String viewModelSubtitleLiveDataGetValue = null;
        tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM viewModel = mViewModel;
        boolean viewModelEnabledGetValue = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelHasMore = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelSubtitleLiveData = null;
        boolean viewModelEmptyStateGetValue = false;
        boolean jclassviewModelLoadingGetValue = false;
        boolean jclassviewModelHasMoreGetValue = false;
        int jclassviewModelEmptyStateGetValueViewVISIBLEViewGONE = 0;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelEmptyState = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelEnabled = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitleLiveData = null;

        // Each inner block tests its LiveData's bit plus 0x40 and 0x80. Example: only busy
        // changed, so dirtyFlags is 0x2; 0x2 & 0xc2 is non-zero, while 0xc1, 0xc4, 0xc8, 0xd0 and
        // 0xe0 all give zero, so only mFrame is updated.
        if ((dirtyFlags & 0xffL) != 0) {


            if ((dirtyFlags & 0xc1L) != 0) {
                    // read viewModel.titleLiveData
                    viewModelTitleLiveData = viewModel != null ? viewModel.getTitle() : null;
                    // Registering a different LiveData in a slot drops the observer on the one
                    // held there before, so after a view-model swap the old view model no longer
                    // triggers passes.
                    updateLiveDataRegistration(0, viewModelTitleLiveData);


                    if (viewModelTitleLiveData != null) {
                        // read viewModel.titleLiveData.getValue()
                        viewModelTitleLiveDataGetValue = viewModelTitleLiveData.getValue();
                    }
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                    // read viewModel.busy (nothing to show yet)
                    viewModelEmptyState = viewModel != null ? viewModel.getBusy() : null;
                    // safeUnbox turns a null LiveData or a null value into false, so mFrame stays
                    // GONE until busy holds true.
                    updateLiveDataRegistration(1, viewModelEmptyState);


                    // read ViewModelEmptyState.getValue()
                    viewModelEmptyStateGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelEmptyState != null ? viewModelEmptyState.getValue() : null);
                if((dirtyFlags & 0xc2L) != 0) {
                    if(viewModelEmptyStateGetValue) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }


                    // read ViewModelEmptyState.getValue() ? View.VISIBLE : View.GONE
                    jclassviewModelEmptyStateGetValueViewVISIBLEViewGONE = ((viewModelEmptyStateGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // The message text is read here, but whether mboundView3 is visible is decided
            // separately by hasMore.
            if ((dirtyFlags & 0xc4L) != 0) {
                    // read viewModel.errorMessage
                    viewModelSubtitleLiveData = viewModel != null ? viewModel.getErrorMessage() : null;
                    updateLiveDataRegistration(2, viewModelSubtitleLiveData);


                    if (viewModelSubtitleLiveData != null) {
                        // read viewModel.subtitleLiveData.getValue()
                        viewModelSubtitleLiveDataGetValue = viewModelSubtitleLiveData.getValue();
                    }
            }
            // Loading only affects the progress bar: true shows it, while false or null hides it
            // with GONE.
            if ((dirtyFlags & 0xc8L) != 0) {
                    // read viewModel.loading
                    viewModelLoading = viewModel != null ? viewModel.getLoading() : null;
                    updateLiveDataRegistration(3, viewModelLoading);


                    // read ViewModelLoading.getValue()
                    jclassviewModelLoadingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);
                if((dirtyFlags & 0xc8L) != 0) {
                    if(jclassviewModelLoadingGetValue) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }


                    // read ViewModelLoading.getValue() ? View.VISIBLE : View.GONE
                    jclassviewModelLoadingGetValueViewVISIBLEViewGONE = ((jclassviewModelLoadingGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // With hasMore false or null, mboundView3 is GONE even when an error message was set
            // as its text.
            if ((dirtyFlags & 0xd0L) != 0) {
                    // read viewModel.hasMore
                    viewModelHasMore = viewModel != null ? viewModel.getHasMore() : null;
                    updateLiveDataRegistration(4, viewModelHasMore);


                    // read ViewModelHasMore.getValue()
                    jclassviewModelHasMoreGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelHasMore != null ? viewModelHasMore.getValue() : null);
                if((dirtyFlags & 0xd0L) != 0) {
                    if(jclassviewModelHasMoreGetValue) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }


                    // read ViewModelHasMore.getValue() ? View.VISIBLE : View.GONE
                    jclassviewModelHasMoreGetValueViewVISIBLEViewGONE = ((jclassviewModelHasMoreGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // getHasError decides whether pull-to-refresh is enabled; null or false disables it.
            if ((dirtyFlags & 0xe0L) != 0) {
                    // read viewModel.hasError (pull to retry)
                    viewModelEnabled = viewModel != null ? viewModel.getHasError() : null;
                    updateLiveDataRegistration(5, viewModelEnabled);


                    // read ViewModelEnabled.getValue()
                    viewModelEnabledGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelEnabled != null ? viewModelEnabled.getValue() : null);
            }
        }
        // Views are written only when their mask matched. This keeps the default values of skipped
        // blocks, such as GONE or null, from ever reaching the views.
        if ((dirtyFlags & 0xc2L) != 0) {

            this.mFrame.setVisibility(jclassviewModelEmptyStateGetValueViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            this.mProgressBar.setVisibility(jclassviewModelLoadingGetValueViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelSubtitleLiveDataGetValue);
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            this.mboundView3.setVisibility(jclassviewModelHasMoreGetValueViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xe0L) != 0) {

            this.mSwipeRefresh.setEnabled(viewModelEnabledGetValue);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mTitleView, viewModelTitleLiveDataGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
