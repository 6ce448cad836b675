/*
 * Binds a splash layout to a SplashActVM through six LiveData values. Four of them supply the
 * texts of the three buttons and of a message TextView, and a null message also hides the message
 * area. The other two are Booleans that hide settingsButton while either is true. Button clicks go
 * through shared listeners to the view model. Each trigger (setViewModel, a change in one of the
 * six LiveData slots, or invalidateAll) only sets a bit in mDirtyFlags. executeBindings takes
 * those bits, reads and re-registers only the affected LiveData, and updates only the views whose
 * masks match.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public class ActivitySplashBindingImpl extends ActivitySplashBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only launcherIcon is found by id, at index 6; indexes 0 to 5 come from binding tags.
        sViewsWithIds.put(R.id.launcherIcon, 6);
    }
    // pending rebind bits, all set until the first binding pass
    private long mDirtyFlags = 0xffffffffffffffffL;
    // views
    private final android.widget.LinearLayout mboundView0;
    private final android.widget.TextView mboundView1;
    private final android.widget.LinearLayout mboundView2;
    /**
     * The three listeners carry source ids 3, 1 and 2, which _internalCallbackOnClick uses to tell
     * the buttons apart.
     */
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;

    public ActivitySplashBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven slots: 0 is the root LinearLayout, 1 the message TextView, 2 an inner
        // LinearLayout, 3 startButton, 4 settingsButton, 5 skipButton and 6 launcherIcon.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivitySplashBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six observed fields, one for each LiveData slot 0 to 5 handled in onFieldChange.
        super(bindingComponent, root, 6
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.ImageView) bindings[6]
            );
        this.startButton.setTag(null);
        this.settingsButton.setTag(null);
        this.skipButton.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 3);
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        mCallback2 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 2);
        // Replaces the all-ones start value with 0x80 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 lies inside every mask in executeBindings (0xc1, 0xc2, 0xcc, 0xd0, 0xe0),
                // so a full refresh re-reads every value. This bit alone also attaches the click
                // listeners and the link movement method.
                mDirtyFlags = 0x80L;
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
        // Only id 32 is handled, by setViewModel; any other id returns false.
        if (32 == variableId) {
            setViewModel((tw.mivetra.easyreader.SplashActVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(tw.mivetra.easyreader.SplashActVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x40 is in every LiveData mask, so swapping view models re-registers all observed
            // slots and refreshes every bound view. Listeners are not re-attached, because clicks
            // read mViewModel when they happen.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot-to-bit map: 0 getPrimaryBtnText sets 0x1, 1 getErrorMessage sets 0x2, 2 getReady
        // sets 0x4, 3 getShowFeedback sets 0x8, 4 getSecondaryBtnText sets 0x10 and 5
        // getTertiaryBtnText sets 0x20. An unknown slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onTitleChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onNoteChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onReadyChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onBusyChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onSubtitleChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onFooterChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onTitleChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelTitle, int fieldId) {
        // Bit 0x1 is inside only the 0xc1 mask, so the next pass updates startButton's text alone;
        // any other fieldId is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onNoteChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelNote, int fieldId) {
        // Bit 0x2 falls only in the 0xc2 mask, which redoes the message text and both visibilities
        // that depend on it.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onSubtitleChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelSubtitle, int fieldId) {
        // Bit 0x10 reaches only the 0xd0 mask, which sets settingsButton's text.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onReadyChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelReady, int fieldId) {
        // Bit 0x4 falls in the 0xcc mask, which recomputes settingsButton's visibility from both
        // Booleans.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onFooterChanged(androidx.lifecycle.LiveData<java.lang.String> ViewModelFooter, int fieldId) {
        // Bit 0x20 reaches only the 0xe0 mask, which sets skipButton's text.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onBusyChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelBusy, int fieldId) {
        // Bit 0x8 shares the 0xcc mask with the ready bit, so a change here also re-reads ready
        // before visibility is decided.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy-and-clear under the lock means a change arriving mid-pass leaves bits for the
            // next pass. The local copy can then take extra branch bits above 0xff without
            // touching the field.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        tw.mivetra.easyreader.SplashActVM viewModel = mViewModel;
        java.lang.String viewModelTitleGetValue = null;
        java.lang.String viewModelNoteGetValue = null;
        int viewModelNoteGetValueViewGONEViewVISIBLE = 0;
        java.lang.Boolean viewModelReadyGetValue = null;
        boolean viewModelReadyGetValueBoolean = false;
        java.lang.Boolean viewModelBusyGetValue = null;
        boolean viewModelBusyGetValueBoolean = false;
        int viewModelReadyOrBusyViewGONEViewVISIBLE = 0;
        java.lang.String viewModelSubtitleGetValue = null;
        java.lang.String viewModelFooterGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelNote = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelReady = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelBusy = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelSubtitle = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelFooter = null;

        // 0xff covers all eight trigger bits; each nested block reads its LiveData only when its
        // own mask matches.
        if ((dirtyFlags & 0xffL) != 0) {

            if ((dirtyFlags & 0xc1L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getPrimaryBtnText();
                    }
                    // Registers slot 0 on the current LiveData, or drops the earlier observer when
                    // the view model is null.
                    updateLiveDataRegistration(0, viewModelTitle);


                    if (viewModelTitle != null) {
                        // read viewModel.title.getValue()
                        viewModelTitleGetValue = viewModelTitle.getValue();
                    }
            }
            if ((dirtyFlags & 0xc2L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.note
                        viewModelNote = viewModel.getErrorMessage();
                    }
                    // Slot 1 follows getErrorMessage; its value decides both the message text and
                    // whether the message area shows.
                    updateLiveDataRegistration(1, viewModelNote);


                    if (viewModelNote != null) {
                        // read viewModel.note.getValue()
                        viewModelNoteGetValue = viewModelNote.getValue();
                    }


                    // read viewModel.note.getValue() == null
                    boolean viewModelNoteGetValueJavaLangObjectNull = (viewModelNoteGetValue) == (null);
                    if((dirtyFlags & 0xc2L) != 0) {
                        if(viewModelNoteGetValueJavaLangObjectNull) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }


                    // read viewModel.note.getValue() == null ? View.GONE : View.VISIBLE
                    viewModelNoteGetValueViewGONEViewVISIBLE = ((viewModelNoteGetValueJavaLangObjectNull) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
            if ((dirtyFlags & 0xccL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.ready
                        viewModelReady = viewModel.getReady();
                    }
                    updateLiveDataRegistration(2, viewModelReady);


                    if (viewModelReady != null) {
                        // read viewModel.ready.getValue()
                        viewModelReadyGetValue = viewModelReady.getValue();
                    }


                    // safeUnbox maps a null ready value to false, so an unset value behaves like
                    // false.
                    viewModelReadyGetValueBoolean = androidx.databinding.ViewDataBinding.safeUnbox(viewModelReadyGetValue);
                    // Bit 0x400 in the local copy records that ready is false, and that bit is
                    // what lets the next block read the second Boolean.
                    if((dirtyFlags & 0xccL) != 0) {
                        if(viewModelReadyGetValueBoolean) {
                                dirtyFlags |= 0x800L;
                        }
                        else {
                                dirtyFlags |= 0x400L;
                        }
                    }
            }
            if ((dirtyFlags & 0xd0L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.subtitle
                        viewModelSubtitle = viewModel.getSecondaryBtnText();
                    }
                    updateLiveDataRegistration(4, viewModelSubtitle);


                    if (viewModelSubtitle != null) {
                        // read viewModel.subtitle.getValue()
                        viewModelSubtitleGetValue = viewModelSubtitle.getValue();
                    }
            }
            if ((dirtyFlags & 0xe0L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.footer
                        viewModelFooter = viewModel.getTertiaryBtnText();
                    }
                    updateLiveDataRegistration(5, viewModelFooter);


                    if (viewModelFooter != null) {
                        // read viewModel.footer.getValue()
                        viewModelFooterGetValue = viewModelFooter.getValue();
                    }
            }
        }
        // busy is only read while ready is false
        if ((dirtyFlags & 0x400L) != 0) {

                if (viewModel != null) {
                    // read viewModel.busy
                    viewModelBusy = viewModel.getShowFeedback();
                }
                // Slot 3 is registered only on this branch. When ready is true the second value is
                // not needed, because the visibility result is already decided.
                updateLiveDataRegistration(3, viewModelBusy);


                if (viewModelBusy != null) {
                    // read viewModel.busy.getValue()
                    viewModelBusyGetValue = viewModelBusy.getValue();
                }


                // A null value from getShowFeedback unboxes to false.
                viewModelBusyGetValueBoolean = androidx.databinding.ViewDataBinding.safeUnbox(viewModelBusyGetValue);
        }
        // Example: ready false and feedback true sets 0x400, reads feedback, gives true and hides
        // settingsButton. Ready false with feedback null gives false and VISIBLE. Ready true skips
        // the feedback read and gives GONE.
        if ((dirtyFlags & 0xccL) != 0) {

                // read ready || busy
                boolean viewModelReadyOrBusy = ((viewModelReadyGetValueBoolean) ? (true) : (viewModelBusyGetValueBoolean));
                if((dirtyFlags & 0xccL) != 0) {
                    if(viewModelReadyOrBusy) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }


                // read ready || busy ? View.GONE : View.VISIBLE
                viewModelReadyOrBusyViewGONEViewVISIBLE = ((viewModelReadyOrBusy) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Runs only on a full refresh, because the listeners and LinkMovementMethod do not depend
        // on the view model. LinkMovementMethod lets links in the message text respond to taps.
        if ((dirtyFlags & 0x80L) != 0) {

            this.startButton.setOnClickListener(mCallback1);
            this.settingsButton.setOnClickListener(mCallback2);
            this.skipButton.setOnClickListener(mCallback3);
            this.mboundView1.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }
        // startButton shows the primary text, or null when the view model or its value is missing.
        if ((dirtyFlags & 0xc1L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.startButton, viewModelTitleGetValue);
        }
        // settingsButton's text and visibility are set in separate blocks because they depend on
        // different masks, 0xd0 and 0xcc.
        if ((dirtyFlags & 0xd0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.settingsButton, viewModelSubtitleGetValue);
        }
        if ((dirtyFlags & 0xccL) != 0) {

            // GONE while either Boolean is true; VISIBLE only when both are false or null.
            this.settingsButton.setVisibility(viewModelReadyOrBusyViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0xe0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.skipButton, viewModelFooterGetValue);
        }
        // A null message hides both the TextView and the LinearLayout at index 2. An empty string
        // is not null, so both stay VISIBLE with no text.
        if ((dirtyFlags & 0xc2L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelNoteGetValue);
            this.mboundView1.setVisibility(viewModelNoteGetValueViewGONEViewVISIBLE);
            this.mboundView2.setVisibility(viewModelNoteGetValueViewGONEViewVISIBLE);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // mViewModel is read at click time, so a view model set after the listeners were attached
        // still gets clicks; with none set, a click is dropped.
        tw.mivetra.easyreader.SplashActVM viewModel = mViewModel;

        // Source 1 is startButton and calls onPrimaryClick with the view. Sources 2 and 3 are
        // settingsButton and skipButton, and both call onContinueClick.
        switch (sourceId) {
            case 1: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onPrimaryClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onContinueClick();
                }
                break;
            }
            case 3: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onContinueClick();
                }
                break;
            }
        }
    }
}
