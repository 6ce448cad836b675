/*
 * Binds a notes list screen to a NotesFragVM, where four LiveData values from the view model
 * (sortInfo, emptyState, emptyMessage, loading) drive a progress bar, the list, a message text
 * view and a count text view. setViewModel or a change in any observed LiveData sets a bit in
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits, re-reads
 * only the values whose bits are set, moves their observers to the current LiveData objects and
 * updates only the affected views. The progress bar shows while loading, the message shows only
 * when the state is empty and not loading, and the list shows only when neither holds.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.NotesFragVM;

public class FragmentListNotesBindingImpl extends FragmentListNotesBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the guideline's resource id to slot 5 of the six-entry bindings array, so mapBindings
     * places that view by id rather than by a binding tag.
     */
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 5);
    }
    // views
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    private final androidx.core.widget.ContentLoadingProgressBar progressBar;

    /**
     * Collects the six views under root into one array, with slot 0 as the root CoordinatorLayout,
     * 1 the count view, 2 the list, 3 the title view and 4 the progress bar, then hands it to the
     * private constructor.
     */
    public FragmentListNotesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentListNotesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed local fields: slots 0 to 3 hold the sortInfo,
        // emptyState, emptyMessage and loading LiveData registrations that onFieldChange
        // dispatches on.
        super(bindingComponent, root, 4
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // The tags only served to locate these views while mapping, so each is cleared and the
        // views carry no binding marker afterwards.
        this.coordinatorLayout.setTag(null);
        this.progressBar = (androidx.core.widget.ContentLoadingProgressBar) bindings[4];
        this.progressBar.setTag(null);
        this.mRecyclerView.setTag(null);
        this.mTitleView.setTag(null);
        this.mCountView.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting flag value with a full invalidation, so the first pass
        // sets every view.
        invalidateAll();
    }

    /**
     * Sets only bit 0x20, which every mask in executeBindings includes, so the next pass re-reads
     * all four LiveData values and updates every view.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    /**
     * Reports whether any dirty bit still waits for executeBindings, reading it under the same
     * lock the setters use.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only variable id 32, the view model; any other id is not stored and the method
     * returns false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.NotesFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the model and sets bit 0x10, which is part of every value mask, so the next pass
     * re-reads all four values from the new model and moves the observers to its LiveData; with a
     * null model every value reads as null or false, which hides the progress bar and message and
     * shows the list.
     */
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.mynovels.NotesFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Routes a change from observed slot localFieldId to the handler that sets that slot's dirty
     * bit; true means a rebind is needed, and an unknown slot gives false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onDataChanged0((LiveData) object, fieldId);
            case 1 :
                return onDataChanged1((LiveData) object, fieldId);
            case 2 :
                return onDataChanged2((LiveData) object, fieldId);
            case 3 :
                return onDataChanged3((LiveData) object, fieldId);
        }
        return false;
    }
    /**
     * Each handler reacts only to fieldId 0, the whole LiveData value, and sets bit 0x1, 0x2, 0x4
     * or 0x8 for slots 0 to 3.
     */
    private boolean onDataChanged0(LiveData data0, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged1(LiveData data1, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged2(LiveData data2, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onDataChanged3(LiveData data3, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Mask 0x31 selects sortInfo, 0x3a emptyState, 0x34 emptyMessage and 0x38 loading; each also
     * includes 0x10 for a new model and 0x20 for a full invalidation.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshotting and clearing the bits under the lock means a change that arrives while this
        // pass runs sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        NotesFragVM viewModel = mViewModel;
        Boolean loadingValue = null;
        LiveData loadingData = null;
        boolean emptyState;
        String emptyMessage;
        int progressVisibility;
        String sortInfo;
        boolean loading;

        if ((dirtyFlags & 0x3fL) != 0) {
            if ((dirtyFlags & 0x31L) != 0) {
                // read viewModel.sortInfo
                LiveData sortInfoData = viewModel != null ? viewModel.getSortInfo() : null;
                // Moves slot 0's observer to the current LiveData, or drops it when that is null,
                // so later sortInfo changes reach onDataChanged0.
                updateLiveDataRegistration(0, sortInfoData);
                sortInfo = sortInfoData != null ? (String) sortInfoData.getValue() : null;
            } else {
                sortInfo = null;
            }
            if ((dirtyFlags & 0x3aL) != 0) {
                // read viewModel.emptyState
                LiveData emptyStateData = viewModel != null ? viewModel.getEmptyState() : null;
                updateLiveDataRegistration(1, emptyStateData);
                // safeUnbox turns a null Boolean into false, so an unset emptyState counts as not
                // empty.
                emptyState = ViewDataBinding.safeUnbox(emptyStateData != null ? (Boolean) emptyStateData.getValue() : null);
                if((dirtyFlags & 0x3aL) != 0) {
                    // Either branch sets one bit of 0x4800 (0x800 when empty, 0x4000 when not),
                    // which forces the loading re-read below whenever emptyState was recomputed.
                    if(emptyState) {
                            dirtyFlags |= 0x800L;
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                            dirtyFlags |= 0x4000L;
                    }
                }
            } else {
                emptyState = false;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                // read viewModel.emptyMessage
                LiveData emptyMessageData = viewModel != null ? viewModel.getEmptyMessage() : null;
                updateLiveDataRegistration(2, emptyMessageData);
                emptyMessage = emptyMessageData != null ? (String) emptyMessageData.getValue() : null;
            } else {
                emptyMessage = null;
            }
            if ((dirtyFlags & 0x38L) != 0) {
                // read viewModel.loading
                loadingData = viewModel != null ? viewModel.getLoading() : null;
                updateLiveDataRegistration(3, loadingData);
                if (loadingData != null) {
                    loadingValue = (Boolean) loadingData.getValue();
                }
                loading = ViewDataBinding.safeUnbox(loadingValue);
                if((dirtyFlags & 0x38L) != 0) {
                    if(loading) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                // 0 and 8 are View.VISIBLE and View.GONE, so the progress bar shows only while
                // loading is true.
                progressVisibility = loading ? 0 : 8;
            } else {
                loadingValue = null;
                progressVisibility = 0;
                loading = false;
            }
        } else {
            loadingValue = null;
            emptyMessage = null;
            sortInfo = null;
            progressVisibility = 0;
            emptyState = false;
            loading = false;
        }

        boolean showMessage;
        // Runs whenever emptyState was read; loading is fetched again because the list visibility
        // needs it even when only emptyState changed and the 0x38 block was skipped, which left
        // loading false.
        if ((dirtyFlags & 0x4800L) != 0) {
            LiveData data = viewModel != null ? viewModel.getLoading() : loadingData;
            updateLiveDataRegistration(3, data);
            loading = ViewDataBinding.safeUnbox(data != null ? (Boolean) data.getValue() : loadingValue);
            if((dirtyFlags & 0x38L) != 0) {
                if(loading) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if ((dirtyFlags & 0x800L) != 0) {
                // Bit 0x800 means emptyState is true, so the message depends only on loading being
                // false.
                showMessage = !loading;
            } else {
                showMessage = false;
            }
        } else {
            showMessage = false;
        }

        int messageVisibility;
        int listVisibility;
        if ((dirtyFlags & 0x3aL) != 0) {
            // the message shows only for an empty state that is not loading
            if (!emptyState) {
                showMessage = false;
            }
            // the list hides while empty or loading
            if (emptyState) {
                loading = true;
            }
            if ((dirtyFlags & 0x3aL) != 0) {
                dirtyFlags |= showMessage ? 0x80L : 0x40L;
            }
            if ((dirtyFlags & 0x3aL) != 0) {
                dirtyFlags |= loading ? 0x200L : 0x100L;
            }
            // Example: emptyState true and loading false give message 0 and list 8; emptyState
            // false and loading true give message 8, list 8 and progress 0; both false give
            // message 8 and list 0.
            messageVisibility = showMessage ? 0 : 8;
            listVisibility = loading ? 8 : 0;
        } else {
            // These defaults are never applied, because the view setters below use the same 0x3a
            // mask as the computation above.
            listVisibility = 0;
            messageVisibility = 0;
        }

        if ((dirtyFlags & 0x38L) != 0) {
                this.progressBar.setVisibility(progressVisibility);
        }
        if ((dirtyFlags & 0x3aL) != 0) {
                this.mRecyclerView.setVisibility(listVisibility);
                this.mTitleView.setVisibility(messageVisibility);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            // The title view whose visibility follows the empty state also receives the
            // emptyMessage text, including null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mTitleView, emptyMessage);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            // The count view shows sortInfo and is re-set only when that value, the model or
            // everything is dirty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mCountView, sortInfo);
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.sortInfo
        flag 1 (0x2L): viewModel.emptyState
        flag 2 (0x4L): viewModel.emptyMessage
        flag 3 (0x8L): viewModel.loading
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): null
    flag mapping end*/
}
