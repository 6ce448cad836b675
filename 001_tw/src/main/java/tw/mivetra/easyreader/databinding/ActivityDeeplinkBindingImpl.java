/*
 * Binds a deep-link screen layout to a DeepLinkActVM. Five LiveData values from the view model
 * drive a text field, three buttons, a progress bar, two text views and a container, and edits in
 * the text field are written back into the view model's pending input. Each LiveData is registered
 * under a local slot from 0 to 4, and a change in slot N sets dirty bit 1<<N. Setting the view
 * model sets 0x20 and invalidateAll sets 0x40. executeBindings takes a snapshot of these bits,
 * recomputes only the values whose masks overlap it, and then pushes them onto the views, while
 * button taps come back through _internalCallbackOnClick by numeric source id.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM;

/**
 * Implementing the click Listener lets the three callbacks built in the constructor route each tap
 * back into _internalCallbackOnClick together with its source id of 1, 2 or 3.
 */
public class ActivityDeeplinkBindingImpl extends ActivityDeeplinkBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    /**
     * There are no included layouts and no id-only views, so mapBindings finds all nine views
     * through their binding tags alone.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * The three buttons sit at binding indexes 4, 5 and 6. From the listeners attached in
     * executeBindings, button 4 shows the button text and confirms, button 5 clears site cookies
     * and button 6 retries.
     */
    @NonNull
    private final android.widget.Button mboundView4;
    @NonNull
    private final android.widget.Button mboundView5;
    @NonNull
    private final android.widget.Button mboundView6;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    /**
     * The digit in each callback name differs from its source id: mCallback4 carries id 1,
     * mCallback6 carries id 2 and mCallback5, declared above, carries id 3.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener urlInputandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // This runs on every text change in urlInput, because executeBindings passes the listener
        // to setTextWatcher, and it copies the current text into viewModel.pendingInput. If either
        // the view model or that LiveData is null, the edit is dropped and nothing is written
        // back.
        @Override
        public void onChange() {
            // Inverse of viewModel.pendingInput
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(urlInput);
            // localize variables for thread safety
            // viewModel
            tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM viewModel = mViewModel;
            // viewModel.pendingInput
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPendingInput = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;


            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelPendingInput = viewModel.getPendingInput();

                boolean viewModelPendingInputJavaLangObjectNull = false;


                viewModelPendingInputJavaLangObjectNull = (viewModelPendingInput) != (null);
                if (viewModelPendingInputJavaLangObjectNull) {




                    // setValue must run on the main thread, and text watchers fire there. The new
                    // value marks slot 3 dirty, which echoes the same text back into urlInput, and
                    // TextViewBindingAdapter.setText skips unchanged text, so the echo does not
                    // loop.
                    viewModelPendingInput.setValue(callbackArg_0);
                }
            }
        }
    };

    /**
     * mapBindings walks the root and collects the nine tagged views into an array indexed by tag
     * number, and that array is handed to the private constructor.
     */
    public ActivityDeeplinkBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    /**
     * The 5 is the number of observed LiveData slots, and it matches the cases in onFieldChange.
     * The base class receives the views at indexes 2, 3, 7, 8 and 1 as urlInput, container,
     * progressBar, statusText and status.
     */
    private ActivityDeeplinkBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 5
            , (android.widget.EditText) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.ProgressBar) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            );
        // The binding tags were needed only for the lookup in mapBindings, and clearing them
        // leaves every bound view's tag null.
        this.urlInput.setTag(null);
        this.container.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.Button) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        this.progressBar.setTag(null);
        this.statusText.setTag(null);
        this.status.setTag(null);
        // setRootTag links the root view back to this binding so the binding can later be found
        // from the view.
        setRootTag(root);
        // listeners
        mCallback5 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        // Source ids 1, 2 and 3 select the confirm, clear-cookies and retry branches of
        // _internalCallbackOnClick.
        mCallback4 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        mCallback6 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        // The first pass must apply everything, including the click and text listeners, which are
        // attached only while bit 0x40 is set.
        invalidateAll();
    }

    /**
     * This assigns 0x40 rather than OR-ing it into the flags. Every mask in executeBindings
     * contains 0x40, so a single pass re-reads all five LiveData and re-attaches the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    /**
     * This returns true while any dirty bit has not yet been consumed. executeBindings clears the
     * bits under the same lock.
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
     * Only variable id 32 is accepted, and it goes to setViewModel. Any other id returns false and
     * leaves the binding unchanged.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The model is stored before the bit is set, so the next pass reads the new model. Bit 0x20 is
     * in every recompute mask, so all five LiveData are fetched again from the new model and
     * re-registered.
     */
    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot index that executeBindings passes to updateLiveDataRegistration: 0
     * is buttonText, 1 is message, 2 is locked, 3 is pendingInput and 4 is errorVisible. A true
     * result requests a rebind, and an unknown slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelFirstData((LiveData) object, fieldId);
            case 1 :
                return onChangeViewModelSecondData((LiveData) object, fieldId);
            case 2 :
                return onChangeViewModelThirdData((LiveData) object, fieldId);
            case 3 :
                return onChangeViewModelInputData((MutableLiveData) object, fieldId);
            case 4 :
                return onChangeViewModelFifthData((LiveData) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, the whole-value change a LiveData reports, sets a bit, and any other id
     * returns false without a rebind. The five handlers set 0x1, 0x2, 0x4, 0x8 and 0x10 in slot
     * order.
     */
    private boolean onChangeViewModelFirstData(LiveData object, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    private boolean onChangeViewModelSecondData(LiveData object, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    private boolean onChangeViewModelThirdData(LiveData object, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    private boolean onChangeViewModelInputData(MutableLiveData object, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    private boolean onChangeViewModelFifthData(LiveData object, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        return true;
    }

    /**
     * The flags are copied and cleared under the lock, so a change that arrives during this pass
     * sets fresh bits and schedules another pass instead of being lost. The local copy then gains
     * bits from 0x80 upward that record which branch was taken, and 0x100 is the one the code
     * below tests.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DeepLinkActVM viewModel = mViewModel;
        String viewModelFirstDataValue = null;
        int firstDataVisibility = 0;
        String viewModelSecondDataValue = null;
        boolean viewModelNotLocked = false;
        int urlInputVisibility = 0;
        String viewModelPendingInputValue = null;
        LiveData<Boolean> viewModelErrorVisible = null;
        Boolean viewModelErrorVisibleValue = null;
        boolean errorVisible = false;
        int progressVisibility = 0;
        int containerVisibility = 0;

        // 0x7f is the union of the seven source bits. For example, if only message changed, the
        // flags are 0x2, only the 0x62 work runs, and the other views are left as they were.
        if ((dirtyFlags & 0x7fL) != 0) {
            // 0x61 covers a buttonText change, a new view model or a full invalidation. A null
            // text hides button 4 with GONE, while any non-null text keeps it visible.
            if ((dirtyFlags & 0x61L) != 0) {
                LiveData<String> viewModelFirstData = null;
                if (viewModel != null) {
                    viewModelFirstData = viewModel.getButtonText();
                }
                // Registration re-points slot 0 at the current LiveData, or clears the slot when
                // that LiveData is null, so the LiveData of a replaced view model no longer
                // triggers rebinds.
                updateLiveDataRegistration(0, viewModelFirstData);
                if (viewModelFirstData != null) {
                    viewModelFirstDataValue = viewModelFirstData.getValue();
                }
                boolean firstDataMissing = viewModelFirstDataValue == null;
                dirtyFlags |= firstDataMissing ? 0x40000L : 0x20000L;
                firstDataVisibility = firstDataMissing ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x62L) != 0) {
                LiveData<String> viewModelSecondData = null;
                if (viewModel != null) {
                    viewModelSecondData = viewModel.getMessage();
                }
                updateLiveDataRegistration(1, viewModelSecondData);
                if (viewModelSecondData != null) {
                    viewModelSecondDataValue = viewModelSecondData.getValue();
                }
            }
            // 0x74 includes errorVisible as well as locked because the status view's visibility
            // depends on both. safeUnbox turns a null value into false, so a missing locked value
            // counts as unlocked.
            if ((dirtyFlags & 0x74L) != 0) {
                LiveData<Boolean> viewModelLocked = null;
                if (viewModel != null) {
                    viewModelLocked = viewModel.getLocked();
                }
                updateLiveDataRegistration(2, viewModelLocked);
                boolean locked = ViewDataBinding.safeUnbox(viewModelLocked != null ? viewModelLocked.getValue() : null);
                if ((dirtyFlags & 0x64L) != 0) {
                    dirtyFlags |= locked ? 0x1000L : 0x800L;
                }
                viewModelNotLocked = !locked;
                // 0x100 marks that errorVisible is still needed for the status visibility
                if (viewModelNotLocked) {
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x80L;
                }
                urlInputVisibility = (dirtyFlags & 0x64L) != 0 && !locked ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x68L) != 0) {
                MutableLiveData<String> viewModelPendingInput = null;
                if (viewModel != null) {
                    viewModelPendingInput = viewModel.getPendingInput();
                }
                updateLiveDataRegistration(3, viewModelPendingInput);
                if (viewModelPendingInput != null) {
                    viewModelPendingInputValue = viewModelPendingInput.getValue();
                }
            }
            // A null errorVisible unboxes to false. A true value shows the container and hides the
            // progress bar and statusText, and a false value does the reverse.
            if ((dirtyFlags & 0x70L) != 0) {
                if (viewModel != null) {
                    viewModelErrorVisible = viewModel.getErrorVisible();
                }
                updateLiveDataRegistration(4, viewModelErrorVisible);
                if (viewModelErrorVisible != null) {
                    viewModelErrorVisibleValue = viewModelErrorVisible.getValue();
                }
                errorVisible = ViewDataBinding.safeUnbox(viewModelErrorVisibleValue);
                if (errorVisible) {
                    dirtyFlags = dirtyFlags | 0x4000L | 0x10000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x2000L | 0x8000L;
                }
                progressVisibility = errorVisible ? View.GONE : View.VISIBLE;
                containerVisibility = errorVisible ? View.VISIBLE : View.GONE;
            }
        }

        // Bit 0x100 is set only by the 0x74 block, and only when the screen is unlocked. This
        // covers a change to locked alone: for example, with flags 0x4 the 0x70 block was skipped,
        // so errorVisible is fetched here for the status visibility.
        if ((dirtyFlags & 0x100L) != 0) {
            if (viewModel != null) {
                viewModelErrorVisible = viewModel.getErrorVisible();
            }
            updateLiveDataRegistration(4, viewModelErrorVisible);
            errorVisible = ViewDataBinding.safeUnbox(viewModelErrorVisible != null ? viewModelErrorVisible.getValue() : viewModelErrorVisibleValue);
            if ((dirtyFlags & 0x70L) != 0) {
                if (errorVisible) {
                    dirtyFlags = dirtyFlags | 0x4000L | 0x10000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x2000L | 0x8000L;
                }
            }
        }
        // the status is shown only while not locked and an error is visible
        int statusVisibility = 0;
        if ((dirtyFlags & 0x74L) != 0) {
            // viewModelNotLocked is computed in the 0x74 block, and this block runs under the same
            // mask, so it never sees the default false left behind by a skipped computation.
            if (!viewModelNotLocked) {
                errorVisible = false;
            }
            dirtyFlags |= errorVisible ? 0x400L : 0x200L;
            statusVisibility = errorVisible ? View.VISIBLE : View.GONE;
        }

        // This pushes the pending input into the field, and it is the other half of the two-way
        // link whose view-to-model half is urlInputandroidTextAttrChanged.
        if ((dirtyFlags & 0x68L) != 0) {
            TextViewBindingAdapter.setText(this.urlInput, viewModelPendingInputValue);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            this.urlInput.setVisibility(urlInputVisibility);
        }
        // The listeners are attached once for each invalidateAll. setViewModel does not need to
        // attach them again because each listener reads mViewModel at the moment it fires.
        if ((dirtyFlags & 0x40L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.urlInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, urlInputandroidTextAttrChanged);
            this.mboundView4.setOnClickListener(mCallback4);
            // Button 5 receives source id 2, which clears site cookies, and button 6 receives
            // source id 3, which retries.
            this.mboundView5.setOnClickListener(mCallback6);
            this.mboundView6.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            this.container.setVisibility(containerVisibility);
            this.progressBar.setVisibility(progressVisibility);
            // statusText follows the progress bar's visibility, not the status view's.
            this.statusText.setVisibility(progressVisibility);
        }
        // Button 4's text and visibility are applied together because both come from the same
        // buttonText value.
        if ((dirtyFlags & 0x61L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView4, viewModelFirstDataValue);
            this.mboundView4.setVisibility(firstDataVisibility);
        }
        if ((dirtyFlags & 0x62L) != 0) {
            TextViewBindingAdapter.setText(this.status, viewModelSecondDataValue);
        }
        if ((dirtyFlags & 0x74L) != 0) {
            this.status.setVisibility(statusVisibility);
        }
    }

    /**
     * Source id 1 calls onConfirm with the current pending input value, id 2 clears site cookies
     * and id 3 retries. With no view model a tap does nothing, an unknown id is ignored, and for
     * id 1 a null pendingInput LiveData also skips the call.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM viewModel = mViewModel;


        switch(sourceId) {
            case 1:

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPendingInput = viewModel.getPendingInput();
                    if (viewModelPendingInput != null) {
                        // The value passed here can be null if nothing has been set on the
                        // LiveData yet.
                        viewModel.onConfirm(viewModelPendingInput.getValue());
                    }
                }
                break;
            case 2:

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.clearSiteCookies();
                }
                break;
            case 3:

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.retry();
                }
                break;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
