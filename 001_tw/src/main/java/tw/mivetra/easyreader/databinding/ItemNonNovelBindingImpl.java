/*
 * Binds one list row for a site entry that is not a plain novel: a cover image, a group icon, a
 * title and a summary line. Four setters store a variable, mark a dirty bit and request a rebind,
 * and the host-flags LiveData of the view model marks its own bit through onFieldChange.
 * executeBindings then copies and clears the bits, recomputes only the values those bits affect,
 * and writes them to the views. Clicks on the row and on the icon are sent to the view model
 * through numbered callbacks that read the fields as they are at click time.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import java.util.HashMap;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Novel;
import tw.mivetra.easyreader.ui.sites.BaseNovelsVM;

/**
 * Dirty bits used below: 0x1 host-flags LiveData, 0x2 novel, 0x4 title, 0x8 subtitle, 0x10 view
 * model, 0x20 full invalidation; higher bits only record which branch a condition took.
 */
public class ItemNonNovelBindingImpl extends ItemNonNovelBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the bindings array, so mapBindings can find views that carry
     * an id but no binding tag; cons_main lands in slot 5.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.cons_main, 5);
    }
    // views
    private final android.widget.FrameLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback1;
    /**
     * Both listeners share this object as target and are told apart by the id passed to their
     * constructor (1 for the row, 2 for the icon).
     */
    private final android.view.View.OnClickListener mCallback2;

    public ItemNonNovelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots are scanned: the root in 0, the bound views in 1 to 4 and cons_main in 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemNonNovelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count of 1 reserves one observable local field, slot 0, which the host-flags
        // LiveData uses in executeBindings.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tag mapBindings used to find each bound view; cons_main is found by id and
        // has no such tag, so it is left alone.
        this.coverImage.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.iconImage.setTag(null);
        this.titleView.setTag(null);
        this.summaryView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        // Starts with a full bind, so the first executeBindings writes every view and attaches the
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x20 is part of every mask tested in executeBindings,
                // so it alone forces all outputs to be recomputed.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including one left by a setter called after the last pass, counts as
            // pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns false for an id this layout does not use; a value of the wrong type for a known
        // id fails at the cast.
        boolean variableSet = true;
        if (3 == variableId) {
            setNovel((tw.mivetra.easyreader.dao.Novel) variable);
        }
        else if (6 == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (30 == variableId) {
            setSubtitle((java.lang.String) variable);
        }
        else if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.sites.BaseNovelsVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNovel(tw.mivetra.easyreader.dao.Novel Novel) {
        this.mNovel = Novel;
        synchronized(this) {
            // Each setter ORs in its own bit and leaves the others set, so several setters called
            // before the next pass are handled in one executeBindings.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setTitle(java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    public void setSubtitle(java.lang.String Subtitle) {
        this.mSubtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.sites.BaseNovelsVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only observed field here; any other slot is ignored and returns
                // false.
                return onChangeViewModelHostsMap((androidx.lifecycle.LiveData<java.util.HashMap<java.lang.String, java.lang.Boolean>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelHostsMap(androidx.lifecycle.LiveData<java.util.HashMap<java.lang.String, java.lang.Boolean>> ViewModelHostsMap, int fieldId) {
        // Only a change to the LiveData value itself (field id 0) marks bit 0x1; returning true
        // tells the caller a rebind is needed.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are read and reset under the lock, so a setter running during the pass sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Novel novel = mNovel;
        String title = mTitle;
        String subtitle = mSubtitle;
        BaseNovelsVM viewModel = mViewModel;
        String novelHost = null;
        HashMap<String, Boolean> viewModelHostsMapValue = null;
        LiveData<HashMap<String, Boolean>> viewModelHostsMap = null;
        boolean novelIsGroup = false;
        boolean viewModelHostsMapGetNovelHostNull = false;
        boolean titleNull = false;
        int novelIsGroupViewVISIBLEViewGONE = 0;
        int viewModelHostsMapGetNovelHostViewGONEViewVISIBLE = 0;
        int titleViewVisibility = 0;

        // 0x33 covers the LiveData, the novel, the view model and a full invalidation, which are
        // the inputs of the cover visibility.
        if ((dirtyFlags & 0x33L) != 0) {
            // The group icon depends only on the novel, so a LiveData or view-model change skips
            // this; with no novel isGroup stays false and the icon is GONE.
            if ((dirtyFlags & 0x22L) != 0) {
                if (novel != null) {
                    novelIsGroup = novel.isGroup;
                }
                if (novelIsGroup) {
                    dirtyFlags |= 0x200L;
                }
                else {
                    dirtyFlags |= 0x100L;
                }
                novelIsGroupViewVISIBLEViewGONE = novelIsGroup ? View.VISIBLE : View.GONE;
            }

            // The host is read whenever the outer block runs, because a change to the map alone
            // still needs the current novel's host as the key.
            if (novel != null) {
                novelHost = novel.host;
            }
            if (viewModel != null) {
                viewModelHostsMap = viewModel.getHostFlagsLive();
            }
            // Registers the current LiveData in slot 0 so later value changes reach onFieldChange;
            // passing null when there is no view model drops any earlier observer.
            updateLiveDataRegistration(0, viewModelHostsMap);
            if (viewModelHostsMap != null) {
                viewModelHostsMapValue = viewModelHostsMap.getValue();
            }

            // the cover image is hidden while the host has no entry in the view model's map
            viewModelHostsMapGetNovelHostNull = (viewModelHostsMapValue != null ? viewModelHostsMapValue.get(novelHost) : null) == null;
            if (viewModelHostsMapGetNovelHostNull) {
                dirtyFlags |= 0x80L;
            }
            else {
                dirtyFlags |= 0x40L;
            }
            // Example: a novel whose host has an entry in the map gives VISIBLE; a null map, null
            // view model or null novel host gives a null lookup and GONE.
            viewModelHostsMapGetNovelHostViewGONEViewVISIBLE = viewModelHostsMapGetNovelHostNull ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x24L) != 0) {
            // A null title hides the title view entirely, while an empty string keeps it VISIBLE.
            titleNull = title == null;
            if (titleNull) {
                dirtyFlags |= 0x800L;
            }
            else {
                dirtyFlags |= 0x400L;
            }
            titleViewVisibility = titleNull ? View.GONE : View.VISIBLE;
        }

        // Views are written only after every value is computed, each guarded by the same mask that
        // computed its value.
        if ((dirtyFlags & 0x33L) != 0) {
            this.coverImage.setVisibility(viewModelHostsMapGetNovelHostViewGONEViewVISIBLE);
        }
        // Listeners are attached only on a full invalidation, since the callback objects never
        // change.
        if ((dirtyFlags & 0x20L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
            this.iconImage.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            this.iconImage.setVisibility(novelIsGroupViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, title);
            this.titleView.setVisibility(titleViewVisibility);
        }
        // The summary text has no visibility rule, so a null subtitle leaves the view showing but
        // empty.
        if ((dirtyFlags & 0x28L) != 0) {
            TextViewBindingAdapter.setText(this.summaryView, subtitle);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The source id is the number given when the listener was built: 1 for the row, 2 for the
        // icon.
        switch(sourceId) {
        case 1: {
            // localize variables for thread safety
            boolean viewModelJavaLangObjectNull = false;
            // Fields are copied into locals so the null check and the call see the same view model
            // even if a setter runs meanwhile; the novel is passed even if it is null.
            tw.mivetra.easyreader.ui.sites.BaseNovelsVM viewModel = mViewModel;
            tw.mivetra.easyreader.dao.Novel novel = mNovel;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.onNovelClicked(novel);
            }
            break;
        }
        case 2: {
            // localize variables for thread safety
            tw.mivetra.easyreader.ui.sites.BaseNovelsVM viewModel = mViewModel;
            // The icon click uses the same rule but goes to requestSelect.
            tw.mivetra.easyreader.dao.Novel novel = mNovel;
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.requestSelect(novel);
            }
            break;
        }
    }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
}
