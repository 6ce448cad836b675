/*
 * Drives the main screen from a view model and the host activity. The selected tool button's id
 * picks the highlighted button and the toolbar title. An observable int feeds the toolbar badge,
 * and an observable boolean sets a text view's visibility. Each click is routed back by source id.
 * Setters and observable callbacks set bits in mDirtyFlags under the object lock and request a
 * rebind; executeBindings snapshots and clears them and rewrites only the views whose masks
 * overlap. The activity is read only when a click arrives, so replacing it never rewrites a view.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.main.MainActivity;
import tw.mivetra.easyreader.ui.main.MainViewModel;

public class ActivityMainBindingImpl extends ActivityMainBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Views without binding expressions are found by id: slot 8 for the fragment container and
        // 9 for the tool button container; slots 0 to 7 come from the tagged views.
        sViewsWithIds.put(R.id.fragment_container, 8);
        sViewsWithIds.put(R.id.tool_btn_container, 9);
    }
    // views
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    /**
     * The text view whose visibility follows the view model's getRefreshing() flag.
     */
    private final android.widget.TextView mboundView4;
    // listeners
    private final View.OnClickListener mCallback3;
    /**
     * Field names and source ids differ: mCallback1 carries id 3, mCallback3 id 5 and mCallback7
     * id 1; the id, not the field name, selects the branch in _internalCallbackOnClick.
     */
    private final View.OnClickListener mCallback1;
    private final View.OnClickListener mCallback6;
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback7;

    public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Ten slots: the root, the toolbar, the five tool buttons, the text view and the two
        // containers.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local field slots, one per observable read from the view model: 0 for the boolean
        // flag, 1 for the selected id, 2 for the badge count.
        super(bindingComponent, root, 3
            , (androidx.fragment.app.FragmentContainerView) bindings[8]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.toolBtnDlMgr.setTag(null);
        this.toolBtnMore.setTag(null);
        this.toolBtnMysites.setTag(null);
        this.toolBtnNovels.setTag(null);
        this.toolBtnRecent.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 5);
        // Each wrapper calls back into _internalCallbackOnClick with its own id, so one method
        // serves all six listeners.
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        mCallback6 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 6);
        mCallback4 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 4);
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        mCallback7 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        // Sets only 0x40; every view mask below includes 0x40, so the first pass reads all three
        // observables and installs the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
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
        if (BR.activity == variableId) {
            setActivity((tw.mivetra.easyreader.ui.main.MainActivity) variable);
        }
        else if (BR.titles == variableId) {
            setTitles((android.util.SparseArray<java.lang.String>) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setActivity(MainActivity Activity) {
        this.mActivity = Activity;
        synchronized(this) {
            // 0x10 appears in no view mask, so setting the activity changes no view; it is read
            // when a click arrives.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    @Override
    public void setTitles(android.util.SparseArray<java.lang.String> Titles) {
        this.mTitles = Titles;
        synchronized(this) {
            // 0x8 lies in 0x6a only, so new titles re-derive the toolbar title but leave button
            // selection untouched.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(37);
        super.requestRebind();
    }
    @Override
    public void setViewModel(MainViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x20 is in every observable mask, so a new view model re-reads and re-registers all
            // three observables.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(39);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelFlag((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelSelectedTab((androidx.databinding.ObservableInt) object, fieldId);
            case 2 :
                return onChangeViewModelBadgeCount((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelFlag(androidx.databinding.ObservableBoolean ViewModelFlag, int fieldId) {
        // Only field id 0 counts as a change; the same rule holds for the two int observers below.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedTab(androidx.databinding.ObservableInt ViewModelSelectedTab, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelBadgeCount(androidx.databinding.ObservableInt ViewModelBadgeCount, int fieldId) {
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
            // Take and clear the bits under the lock, so a change during this pass schedules
            // another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.util.SparseArray<java.lang.String> titles = mTitles;
        androidx.databinding.ObservableBoolean viewModelFlag = null;
        androidx.databinding.ObservableInt viewModelSelectedTab = null;
        java.lang.String viewModelSelectedTabTitlesGetViewModelSelectedTabVal = null;
        androidx.databinding.ObservableInt viewModelBadgeCount = null;
        // Stays 0 when the view model or its observable is absent; resource ids are never 0, so in
        // that case no button is selected.
        int viewModelSelectedTabInt0 = 0;
        boolean viewModelSelectedTabToolBtnDlMgr = false;
        boolean viewModelSelectedTabToolBtnMysites = false;
        boolean viewModelSelectedTabToolBtnNovels = false;
        boolean viewModelSelectedTabToolBtnRecent = false;
        // Read once, so every read in this pass comes from the same view model.
        tw.mivetra.easyreader.ui.main.MainViewModel viewModel = mViewModel;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelBadgeCount = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelFlag = false;

        // 0x6f is every bit except the activity's 0x10; e.g. a setActivity call alone (0x10) skips
        // all reads.
        if ((dirtyFlags & 0x6fL) != 0) {


            // 0x61: the flag itself (0x1), a new view model (0x20) or full invalidation (0x40).
            if ((dirtyFlags & 0x61L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.indicatorVisible
                        viewModelFlag = viewModel.getRefreshing();
                    }
                    // Slot 0 matches case 0 of onFieldChange, which routes later flag changes back
                    // to bit 0x1.
                    updateRegistration(0, viewModelFlag);


                    if (viewModelFlag != null) {
                        // read viewModel.indicatorVisible.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelFlag = viewModelFlag.get();
                    }
            }
            // 0x6a also covers titles (0x8), since the title lookup below uses the selected id.
            if ((dirtyFlags & 0x6aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.selectedTab
                        viewModelSelectedTab = viewModel.getSelectedItem();
                    }
                    updateRegistration(1, viewModelSelectedTab);


                    if (viewModelSelectedTab != null) {
                        // read viewModel.selectedTab.get()
                        viewModelSelectedTabInt0 = viewModelSelectedTab.get();
                    }
                // 0x62 leaves out titles, because the button states depend only on the selected
                // id. Example: a click on the novels button stores its view id, so only the novels
                // comparison is true and only that button is selected.
                if((dirtyFlags & 0x62L) != 0) {
                    viewModelSelectedTabToolBtnDlMgr = viewModelSelectedTabInt0 == tw.mivetra.easyreader.R.id.tool_btn_dl_mgr;
                    viewModelSelectedTabToolBtnNovels = viewModelSelectedTabInt0 == tw.mivetra.easyreader.R.id.tool_btn_novels;
                    viewModelSelectedTabToolBtnRecent = viewModelSelectedTabInt0 == tw.mivetra.easyreader.R.id.tool_btn_recent;
                    viewModelSelectedTabToolBtnMysites = viewModelSelectedTabInt0 == tw.mivetra.easyreader.R.id.tool_btn_mysites;
                }
                // With no titles the title stays null; an id missing from titles also yields null,
                // clearing the toolbar title.
                if (titles != null) {
                    // read titles.get(viewModel.selectedTab.get())
                    viewModelSelectedTabTitlesGetViewModelSelectedTabVal = titles.get(viewModelSelectedTabInt0);
                }
            }
            // 0x64: the badge count (0x4), a new view model or full invalidation.
            if ((dirtyFlags & 0x64L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.badgeCount
                        viewModelBadgeCount = viewModel.getDownloadCount();
                    }
                    updateRegistration(2, viewModelBadgeCount);


                    if (viewModelBadgeCount != null) {
                        // read viewModel.badgeCount.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelBadgeCount = viewModelBadgeCount.get();
                    }
            }
        }
        if ((dirtyFlags & 0x61L) != 0) {
            // Passes the unboxed flag, which is false when the view model or flag is absent.
            tw.mivetra.easyreader.ui.main.MainActivity.bindVisibility(this.mboundView4, androidxDatabindingViewDataBindingSafeUnboxViewModelFlag);
        }
        // Listeners and tool button setup run only on full invalidation; later variable changes
        // never reattach them.
        if ((dirtyFlags & 0x40L) != 0) {
            this.toolBtnDlMgr.setOnClickListener(mCallback4);
            tw.mivetra.easyreader.ui.main.MainActivity.bindToolButton(this.toolBtnDlMgr, 0);
            // More gets a click listener but, unlike the other four buttons, no selected state
            // below.
            this.toolBtnMore.setOnClickListener(mCallback6);
            tw.mivetra.easyreader.ui.main.MainActivity.bindToolButton(this.toolBtnMore, 0);
            this.toolBtnMysites.setOnClickListener(mCallback3);
            tw.mivetra.easyreader.ui.main.MainActivity.bindToolButton(this.toolBtnMysites, 0);
            this.toolBtnNovels.setOnClickListener(mCallback1);
            tw.mivetra.easyreader.ui.main.MainActivity.bindToolButton(this.toolBtnNovels, 0);
            this.toolBtnRecent.setOnClickListener(mCallback2);
            tw.mivetra.easyreader.ui.main.MainActivity.bindToolButton(this.toolBtnRecent, 0);
            this.toolbar.setNavigationOnClickListener(mCallback7);
        }
        if ((dirtyFlags & 0x62L) != 0) {
            this.toolBtnDlMgr.setSelected(viewModelSelectedTabToolBtnDlMgr);
            this.toolBtnMysites.setSelected(viewModelSelectedTabToolBtnMysites);
            this.toolBtnNovels.setSelected(viewModelSelectedTabToolBtnNovels);
            this.toolBtnRecent.setSelected(viewModelSelectedTabToolBtnRecent);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            // The count is 0 when the view model or its observable is absent.
            tw.mivetra.easyreader.ui.main.MainActivity.bindBadgeCount(this.toolbar, androidxDatabindingViewDataBindingSafeUnboxViewModelBadgeCount);
        }
        if ((dirtyFlags & 0x6aL) != 0) {
            this.toolbar.setTitle(viewModelSelectedTabTitlesGetViewModelSelectedTabVal);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Both are read at click time, so a click after the view model or activity is replaced
        // reaches the current one; a null target makes the click a no-op.
        tw.mivetra.easyreader.ui.main.MainViewModel viewModel = mViewModel;
        tw.mivetra.easyreader.ui.main.MainActivity activity = mActivity;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull1 = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull2 = false;
        // activity != null
        boolean activityJavaLangObjectNull = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull7 = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull9 = false;



        switch(sourceId) {
            // Ids 5, 3, 4 and 2 are the Mysites, Novels, DlMgr and Recent buttons; each stores the
            // clicked view's id as the selected item, which executeBindings compares against the
            // tool button ids.
            case 5: {
                // viewModel != null
                viewModelJavaLangObjectNull7 = (viewModel) != (null);
                // viewModel != null
                if (viewModelJavaLangObjectNull7) {


                    // A null view has no id to store, so the call is skipped.
                    if((callbackArg_0) != (null)) {
                        viewModel.setSelectedItem(callbackArg_0.getId());
                    }
                }
                break;
            }
            case 3: {
                // viewModel != null
                viewModelJavaLangObjectNull1 = (viewModel) != (null);
                // viewModel != null
                if (viewModelJavaLangObjectNull1) {


                    if((callbackArg_0) != (null)) {
                        viewModel.setSelectedItem(callbackArg_0.getId());
                    }
                }
                break;
            }
            // Id 6 is the More button, handled by the activity rather than the view model.
            case 6: {
                // activity != null
                activityJavaLangObjectNull = (activity) != (null);
                // activity != null
                if (activityJavaLangObjectNull) {


                    activity.onClickMore(callbackArg_0);
                }
                break;
            }
            case 4: {
                // viewModel != null
                viewModelJavaLangObjectNull9 = (viewModel) != (null);
                // viewModel != null
                if (viewModelJavaLangObjectNull9) {


                    if((callbackArg_0) != (null)) {
                        viewModel.setSelectedItem(callbackArg_0.getId());
                    }
                }
                break;
            }
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                // viewModel != null
                if (viewModelJavaLangObjectNull) {


                    if((callbackArg_0) != (null)) {
                        viewModel.setSelectedItem(callbackArg_0.getId());
                    }
                }
                break;
            }
            // Id 1 is the toolbar navigation click, forwarded to the listener the view model
            // returns.
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull2 = (viewModel) != (null);
                // viewModel != null
                if (viewModelJavaLangObjectNull2) {


                    viewModel.getClickListener().onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.indicatorVisible
        flag 1 (0x2L): viewModel.selectedTab
        flag 2 (0x4L): viewModel.badgeCount
        flag 3 (0x8L): titles
        flag 4 (0x10L): activity
        flag 5 (0x20L): viewModel
        flag 6 (0x40L): null
    flag mapping end*/
}
