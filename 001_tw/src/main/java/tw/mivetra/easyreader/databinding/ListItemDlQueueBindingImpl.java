/*
 * Binds one download-queue row to a DLQueueData item. Whether the item is done picks which text
 * views and retry view show and how much top padding the row gets, and whether it is ready shows
 * the progress bar. Setters set bits and request a rebind, and executeBindings applies them. Two
 * click listeners forward the current item to the DLMgrViewModel, which is read only at click
 * time.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.DLQueueData;
import tw.mivetra.easyreader.ui.main.DLMgrViewModel;

public class ListItemDlQueueBindingImpl extends ListItemDlQueueBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // R.id.msg has no binding expression; slot 6 hands it to percentView, whose tag is not
        // cleared below.
        sViewsWithIds.put(R.id.msg, 6);
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback10;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;

    public ListItemDlQueueBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ListItemDlQueueBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no LiveData is observed, and onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ProgressBar) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.failedView.setTag(null);
        this.layout.setTag(null);
        this.pauseView.setTag(null);
        this.progressBar.setTag(null);
        this.retryView.setTag(null);
        this.succeedView.setTag(null);
        setRootTag(root);
        // Id 1 is the whole-row click and id 2 the pause icon click, as dispatched in
        // _internalCallbackOnClick.
        mCallback10 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        mCallback11 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 2 is in the 0x5 queue-data mask and in the 0x4 listener mask, so a full
                // refresh redraws everything and attaches the listeners.
                mDirtyFlags = 0x4L;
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
        // Id 3 routes to the queue data and id 32 to the view model; any other id returns false.
        if (3 == variableId) {
            setQueueData((tw.mivetra.easyreader.data.DLQueueData) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.main.DLMgrViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setQueueData(@Nullable tw.mivetra.easyreader.data.DLQueueData QueueData) {
        this.mQueueData = QueueData;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.main.DLMgrViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // No mask in executeBindings contains bit 1, so a new view model redraws nothing; the
            // click callbacks pick it up from mViewModel.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DLQueueData queueData = mQueueData;
        java.lang.String queueDataChapterName = null;
        java.lang.String queueDataTitle = null;
        int failedViewVisibility = 0;
        // 0x5 means the queue data changed or a full refresh is pending.
        long queueDataDirty = dirtyFlags & 0x5L;
        float paddingTop;
        int doneVisibility;
        int progressBarVisibility;
        if (queueDataDirty != 0) {
            boolean queueDataIsDone;
            boolean queueDataIsReady;
            // Null queue data counts as neither done nor ready, with a null title and chapter
            // name, so the failedView branch shows and the progress bar is hidden.
            if (queueData != null) {
                queueDataIsDone = queueData.isDone();
                queueDataChapterName = queueData.getChapterName();
                queueDataTitle = queueData.getTitle();
                queueDataIsReady = queueData.isReady();
            } else {
                queueDataIsDone = false;
                queueDataIsReady = false;
            }
            if (queueDataDirty != 0) {
                if (queueDataIsDone) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                }
            }
            if ((dirtyFlags & 0x5L) != 0) {
                if (queueDataIsReady) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            // Done rows get margin_8dp of top padding and others margin_12dp, resolved from the
            // layout's resources on every such pass.
            paddingTop = this.layout.getResources().getDimension(queueDataIsDone ? R.dimen.margin_8dp : R.dimen.margin_12dp);
            // failedView and the pair retryView/succeedView are shown in turn: done shows the pair
            // and hides failedView, not done does the reverse. The progress bar goes INVISIBLE
            // rather than GONE, so it keeps its space.
            failedViewVisibility = queueDataIsDone ? View.GONE : View.VISIBLE;
            doneVisibility = queueDataIsDone ? View.VISIBLE : View.GONE;
            progressBarVisibility = queueDataIsReady ? View.VISIBLE : View.INVISIBLE;
        } else {
            paddingTop = 0f;
            progressBarVisibility = 0;
            doneVisibility = 0;
        }

        // All queue-dependent views are set together, so the row never mixes state from two
        // different items.
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.failedView, queueDataTitle);
            this.failedView.setVisibility(failedViewVisibility);
            ViewBindingAdapter.setPaddingTop(this.layout, paddingTop);
            this.progressBar.setVisibility(progressBarVisibility);
            this.retryView.setVisibility(doneVisibility);
            TextViewBindingAdapter.setText(this.succeedView, queueDataChapterName);
            this.succeedView.setVisibility(doneVisibility);
        }
        // Listeners are attached only on the full refresh, because they read the current fields at
        // click time.
        if ((dirtyFlags & 0x4L) != 0) {
            this.layout.setOnClickListener(mCallback10);
            this.pauseView.setOnClickListener(mCallback11);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int viewId, android.view.View callbackArg_0) {
        // Both cases read mViewModel and mQueueData when the click happens; with no view model the
        // click is ignored, while a null item is passed on as it is.
        switch(viewId) {
            case 1: {
                // viewModel.publishActiveItem(queueData)
                DLMgrViewModel viewModel = mViewModel;
                DLQueueData queueData = mQueueData;
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.publishActiveItem(queueData);
                }
                break;
            }
            case 2: {
                // viewModel.publishSelectedItem(queueData)
                DLMgrViewModel viewModel1 = mViewModel;
                DLQueueData queueData1 = mQueueData;
                boolean viewModelJavaLangObjectNull1 = false;

                viewModelJavaLangObjectNull1 = (viewModel1) != (null);
                if (viewModelJavaLangObjectNull1) {
                    viewModel1.publishSelectedItem(queueData1);
                }
                break;
            }
        }
    }
    /**
     * The all-ones start value is replaced by bit 2 when the constructor calls invalidateAll.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): queueData
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
