/*
 * Binds the plugin update screen to a PluginsUpdateFragVM: the networkAvailable LiveData enables
 * or disables the button, the updateMessage LiveData fills the text view, and a button click is
 * forwarded to the model's onUpdateClick. Setters and LiveData callbacks set dirty bits, and
 * executeBindings takes them and updates only the matching views. The click listener and link
 * handling are installed only on a full invalidation.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import tw.mivetra.easyreader.generated.callback.OnClickListener;
import tw.mivetra.easyreader.ui.PluginsUpdateFragVM;

public class FragmentPluginsupdateBindingImpl extends FragmentPluginsupdateBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No id map, so all three views are located by their binding tags.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;

    /**
     * Routes clicks into _internalCallbackOnClick with source id 1.
     */
    private final android.view.View.OnClickListener mCallback1;
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentPluginsupdateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentPluginsupdateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed slots: 0 for networkAvailable and 1 for updateMessage.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.button.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        // Created before invalidateAll, so the first pass, which runs with bit 0x8 set, has a
        // listener to attach.
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Bit 0x8 is in every mask, so the next pass reads both values and also reattaches the click
     * listener and the link movement method.
     */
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

    /**
     * Only id 32 sets the view model; other ids return false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.PluginsUpdateFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x4 triggers re-reading both LiveData values from the new model; with a null model the
     * button is disabled and the text is set to null.
     */
    @Override
    public void setViewModel(tw.mivetra.easyreader.ui.PluginsUpdateFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Slot 0 sets 0x1 and slot 1 sets 0x2, each only for fieldId 0, the whole value.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onDataChanged0((LiveData) object, fieldId);
            case 1 :
                return onDataChanged1((LiveData) object, fieldId);
        }
        return false;
    }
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

    /**
     * Mask 0xd covers networkAvailable, the model and full invalidation; 0xe does the same for
     * updateMessage.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PluginsUpdateFragVM viewModel = mViewModel;
        boolean dataGetValue = false;
        java.lang.CharSequence dataGetValue11 = null;

        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xdL) != 0) {
                    // read viewModel.networkAvailable
                    LiveData data0 = viewModel != null ? viewModel.getNetworkAvailable() : null;
                    updateLiveDataRegistration(0, data0);
                    // A null or unset networkAvailable unboxes to false and leaves the button
                    // disabled.
                    dataGetValue = ViewDataBinding.safeUnbox(data0 != null ? (Boolean) data0.getValue() : null);
            }
            if ((dirtyFlags & 0xeL) != 0) {
                    // read viewModel.updateMessage
                    LiveData data1 = viewModel != null ? viewModel.getUpdateMessage() : null;
                    updateLiveDataRegistration(1, data1);
                    if (data1 != null) {
                        // Kept as a CharSequence, so spans in the message are not lost to a String
                        // conversion.
                        dataGetValue11 = (java.lang.CharSequence) data1.getValue();
                    }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.button.setEnabled(dataGetValue);
        }
        // Only a full invalidation installs the listener and LinkMovementMethod, which makes links
        // in the text clickable; setViewModel alone does not reinstall them.
        if ((dirtyFlags & 0x8L) != 0) {
            this.button.setOnClickListener(mCallback1);
            this.textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, dataGetValue11);
        }
    }

    /**
     * The model is read at click time, so a click with no model set does nothing; sourceId is not
     * checked because only one callback exists.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        boolean viewModelJavaLangObjectNull = false;
        PluginsUpdateFragVM viewModel = mViewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onUpdateClick(callbackArg_0);
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.networkAvailable
        flag 1 (0x2L): viewModel.updateMessage
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
