/*
 * Drives the migrate screen from a MigrateFragVM. executeBindings pulls six LiveData values from
 * the model and observes each one. It sets the message text, the visibility of the progress bar
 * and the start button, and the second button's label and click handler. A single dirty bit (0x1)
 * stands for both a new view model and any LiveData change, so every change rebinds all views.
 * Clicks on the two buttons come back through _internalCallbackOnClick with source ids 1 and 2,
 * which call into the model.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;
import tw.mivetra.easyreader.R;

public class FragMigrateBindingImpl extends FragMigrateBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.ProgressBar mboundView2;
    @NonNull
    private final android.widget.Button mboundView3;
    @NonNull
    private final android.widget.Button mboundView4;
    // variables
    // values
    // listeners
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;
    // Inverse Binding Event Handlers

    public FragMigrateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the size of the bindings array: the root plus four views. No id table is supplied,
        // so the views are found through their tags, and the array order decides which field gets
        // which view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragMigrateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six LiveData slots: 0 message, 1 loading, 2 finished, 3 hasFiles, 4 migrating, 5 buttonLabel.
        super(bindingComponent, root, 6
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ProgressBar) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        // Links the root view to this binding so that bind(view) can find it again later.
        setRootTag(root);
        // listeners
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        // Each listener forwards to _internalCallbackOnClick with its number as sourceId, so these
        // numbers must match the check there.
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        // Replaces the all-ones starting flags with bit 0 and schedules the first bind, so the
        // views are filled even before a model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment is enough because bit 0 is the only flag in use.
                mDirtyFlags = 0x1L;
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
        // Only BR.viewModel is handled. Any other id is ignored and returns false, and a value of
        // the wrong type fails the cast with ClassCastException.
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.migrate.MigrateFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.migrate.MigrateFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of the viewModel property are told first, then requestRebind queues
        // executeBindings.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of a bound LiveData value rebinds every view (the screen has four).
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // Any other fieldId leaves the flags untouched, and false tells the base class that no
        // rebind is needed.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing the flags under the lock means a change that arrives during
            // this pass sets the bit again, so another pass runs and the change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.ui.migrate.MigrateFragVM viewModel = mViewModel;
        androidx.lifecycle.LiveData[] data = new androidx.lifecycle.LiveData[6];
        // With a null model all six slots stay null, and the registration below then drops any
        // LiveData observed earlier.
        if (viewModel != null) {
            data[0] = viewModel.getMessage();
            data[1] = viewModel.getLoading();
            data[2] = viewModel.getFinished();
            data[3] = viewModel.getHasFiles();
            data[4] = viewModel.getMigrating();
            data[5] = viewModel.getButtonLabel();
        }
        Object[] values = new Object[6];
        for (int i = 0; i < data.length; i++) {
            // Registration is refreshed on every pass, even when no flag is set, so replacing the
            // model moves the observers to the new model's LiveData.
            updateLiveDataRegistration(i, data[i]);
            values[i] = data[i] != null ? data[i].getValue() : null;
        }
        // safeUnbox maps a null Boolean to false. Example: with no model all four flags are false,
        // so !finished keeps the progress bar VISIBLE and the start button stays GONE.
        boolean loading = safeUnbox((java.lang.Boolean) values[1]);
        boolean finished = safeUnbox((java.lang.Boolean) values[2]);
        boolean hasFiles = safeUnbox((java.lang.Boolean) values[3]);
        boolean migrating = safeUnbox((java.lang.Boolean) values[4]);
        // Views are written only when bit 0 was set, while values are read and observers
        // registered on every pass.
        if ((dirtyFlags & 0x1L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, (java.lang.String) values[0]);
            // busy while scanning (not finished yet) or migrating
            this.mboundView2.setVisibility(loading || !finished || migrating ? android.view.View.VISIBLE : android.view.View.GONE);
            // start offered once the scan found entries and no migration runs
            this.mboundView3.setVisibility(finished && hasFiles && !migrating ? android.view.View.VISIBLE : android.view.View.GONE);
            this.mboundView3.setOnClickListener(mCallback1);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, (java.lang.String) values[5]);
            this.mboundView4.setOnClickListener(mCallback2);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // The model is read once per click, and a click with no model does nothing.
        tw.mivetra.easyreader.ui.migrate.MigrateFragVM viewModel = mViewModel;
        if (viewModel == null) {
            return;
        }
        // Id 1 comes from mCallback1 on the start button; every other id, meaning mCallback2 on
        // the second button, cancels.
        if (sourceId == 1) {
            viewModel.startMigration();
        } else {
            viewModel.cancelMigration();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): any bound value or viewModel
    flag mapping end*/
    //end
}
