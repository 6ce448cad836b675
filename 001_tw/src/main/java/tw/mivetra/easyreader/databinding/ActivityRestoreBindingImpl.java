/*
 * Keeps the restore layout in step with a RestoreActVM. The status LiveData drives statusText, the
 * enabled LiveData decides whether restoreButton is enabled, and a click on restoreButton is
 * forwarded to the view model. A new view model, a LiveData change or invalidateAll only sets a
 * bit in mDirtyFlags and asks for a rebind. executeBindings later takes and clears those bits and
 * updates just the views whose masks match. LiveData observers are registered inside
 * executeBindings, so they follow whichever view model is current at each pass.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public class ActivityRestoreBindingImpl extends ActivityRestoreBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // buttonMenu is found by its id at index 3, while indexes 0 to 2 come from binding tags in
        // the layout.
        sViewsWithIds.put(R.id.button_menu, 3);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    /**
     * Built with source id 1. It is attached only in the pass after invalidateAll, and it looks up
     * mViewModel when clicked.
     */
    private final android.view.View.OnClickListener mCallback1;
    // pending rebind bits, all set until the first binding pass
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityRestoreBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills 4 slots: 0 is the root LinearLayout, 1 is statusText, 2 is
        // restoreButton and 3 is buttonMenu.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActivityRestoreBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 observed fields: slot 0 for the status LiveData and slot 1 for the enabled LiveData.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.restoreButton.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.statusText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones start value with the single full-refresh bit and schedules the
        // first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x8 alone already falls inside both the 0xd
                // status mask and the 0xe enabled mask. So every view is refreshed and the click
                // listener is attached.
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 32 is accepted and passed to setViewModel; any other id changes nothing
        // and returns false.
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.deeplink.RestoreActVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.deeplink.RestoreActVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 lies in both the 0xd and 0xe masks, so a new view model re-reads and
            // re-registers both LiveData fields. The listener bit 0x8 is not needed, because the
            // click handler reads mViewModel at click time.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 for status and 1 for
        // enabled. Unknown slots report no change.
        switch (localFieldId) {
            case 0 :
                return onStatusChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onEnabledChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onStatusChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelStatus, int fieldId) {
        // Sets only bit 0x1, so the next pass refreshes statusText and skips the enabled block;
        // any other fieldId is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onEnabledChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelEnabled, int fieldId) {
        // Bit 0x2 is in the 0xe mask only, so just the button's enabled state is refreshed.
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
            // The flags are copied and zeroed under the lock, so a change arriving during this
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.deeplink.RestoreActVM viewModel = mViewModel;
        java.lang.String viewModelStatusGetValue = null;
        java.lang.Boolean viewModelEnabledGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelStatus = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelEnabled = null;

        if ((dirtyFlags & 0xfL) != 0) {


            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.status
                        viewModelStatus = viewModel.getStatus();
                    }
                    // With a null view model this passes null, which drops the observer left over
                    // from an earlier view model.
                    updateLiveDataRegistration(0, viewModelStatus);


                    if (viewModelStatus != null) {
                        // read viewModel.status.getValue()
                        viewModelStatusGetValue = viewModelStatus.getValue();
                    }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.enabled
                        viewModelEnabled = viewModel.getEnabled();
                    }
                    updateLiveDataRegistration(1, viewModelEnabled);


                    if (viewModelEnabled != null) {
                        // read viewModel.enabled.getValue()
                        viewModelEnabledGetValue = viewModelEnabled.getValue();
                    }
            }
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // safeUnbox turns a null Boolean into false, so a missing view model or an unset value
            // leaves the button disabled.
            this.restoreButton.setEnabled(androidx.databinding.ViewDataBinding.safeUnbox(viewModelEnabledGetValue));
        }
        // Only the full-refresh bit attaches the listener, so it is set once and not on every
        // change.
        if ((dirtyFlags & 0x8L) != 0) {

            this.restoreButton.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, viewModelStatusGetValue);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        tw.mivetra.easyreader.ui.deeplink.RestoreActVM viewModel = mViewModel;



        // The source id is ignored because only one listener exists here; with no view model set,
        // a click does nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            viewModel.onRestoreClick(callbackArg_0);
        }
    }
}
