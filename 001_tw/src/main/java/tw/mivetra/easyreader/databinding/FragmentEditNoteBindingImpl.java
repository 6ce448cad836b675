/*
 * Binds a note-editing form to a NoteEditFragVM in both directions. Four EditText fields show
 * MutableLiveData strings and write edits back through inverse listeners. A loading flag swaps the
 * form for a progress bar, and a favorite flag gates the input type of three fields. The cover
 * image is drawn by MyBindingAdapter.bindCover, and its clicks go to onChangeCover. LiveData slots
 * 0 to 6 set dirty bits 0x1 to 0x40, setViewModel sets 0x80 and invalidateAll sets 0x100.
 * executeBindings consumes these bits and writes only the views whose masks match.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/**
 * Implementing the callback's Listener lets clicks from mCallback1 arrive in
 * _internalCallbackOnClick together with their id.
 */
public class FragmentEditNoteBindingImpl extends FragmentEditNoteBinding implements tw.mivetra.easyreader.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // These three id-only views take slots 8 to 10. Tagged views fill 0 to 7, which gives the
        // 11 slots passed to mapBindings.
        sViewsWithIds.put(R.id.mainlayout, 8);
        sViewsWithIds.put(R.id.guideline, 9);
        sViewsWithIds.put(R.id.line, 10);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    /**
     * The form container. Its visibility is the opposite of the progress bar's and is driven by
     * the same loading value.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView1;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener mEditNameListener = new androidx.databinding.InverseBindingListener() {
        // Runs when mEditName's text changes. It reads the text as a String and stores it in
        // viewModel.getTitle(). With no view model, or a null LiveData, the edit is dropped.
        @Override
        public void onChange() {
            // Inverse of viewModel.title.getValue()
            //         is viewModel.title.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mEditName);
            // localize variables for thread safety
            // viewModel
            tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.title != null
            boolean viewModelNameJavaLangObjectNull = false;
            // viewModel.title
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelName = null;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelName = viewModel.getTitle();

                viewModelNameJavaLangObjectNull = (viewModelName) != (null);
                if (viewModelNameJavaLangObjectNull) {




                    // This fires slot 2's observer, which reruns the 0x184 block and writes the
                    // same text back to mEditName. The adapter's setText leaves the view alone
                    // when the text content is unchanged, so the round trip does not loop or move
                    // the cursor.
                    viewModelName.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * Same round trip for mEditNote, which both shows and writes viewModel.getAuthor(), the
     * LiveData in slot 0.
     */
    private androidx.databinding.InverseBindingListener mEditNoteListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.author.getValue()
            //         is viewModel.author.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mEditNote);
            // localize variables for thread safety
            // viewModel
            tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;
            // viewModel.author
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelAuthor = null;
            // viewModel.author != null
            boolean viewModelAuthorJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelAuthor = viewModel.getAuthor();

                viewModelAuthorJavaLangObjectNull = (viewModelAuthor) != (null);
                if (viewModelAuthorJavaLangObjectNull) {




                    viewModelAuthor.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * mEditAuthor writes to viewModel.getNoteData(), the same LiveData it displays from slot 6.
     */
    private androidx.databinding.InverseBindingListener mEditAuthorListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.noteData.getValue()
            //         is viewModel.noteData.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mEditAuthor);
            // localize variables for thread safety
            // viewModel.noteData != null
            boolean viewModelNoteDataJavaLangObjectNull = false;
            // viewModel.noteData
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelNoteData = null;
            // viewModel
            tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelNoteData = viewModel.getNoteData();

                viewModelNoteDataJavaLangObjectNull = (viewModelNoteData) != (null);
                if (viewModelNoteDataJavaLangObjectNull) {




                    viewModelNoteData.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * mEditUrl writes to viewModel.getTag(), the same LiveData it displays from slot 4.
     */
    private androidx.databinding.InverseBindingListener mEditUrlListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.tag.getValue()
            //         is viewModel.tag.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mEditUrl);
            // localize variables for thread safety
            // viewModel.tag != null
            boolean viewModelTagJavaLangObjectNull = false;
            // viewModel.tag
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTag = null;
            // viewModel
            tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelTag = viewModel.getTag();

                viewModelTagJavaLangObjectNull = (viewModelTag) != (null);
                if (viewModelTagJavaLangObjectNull) {




                    viewModelTag.setValue(callbackArg_0);
                }
            }
        }
    };

    public FragmentEditNoteBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is one more than the highest slot used, which is 10 in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentEditNoteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 7 is the number of observed LiveData slots, matching cases 0 to 6 in onFieldChange. The
        // views at bindings 0 and 1 have no parent field, so they are kept in the private fields
        // below.
        super(bindingComponent, root, 7
            , (android.widget.EditText) bindings[3]
            , (android.widget.EditText) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (android.view.View) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.EditText) bindings[6]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[7]
            , (android.widget.EditText) bindings[5]
            );
        // The tags marked bound views for mapBindings and are no longer needed once the views sit
        // in fields.
        this.mEditName.setTag(null);
        this.mEditNote.setTag(null);
        this.mMenuImage.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mEditAuthor.setTag(null);
        this.mProgressBar.setTag(null);
        this.mEditUrl.setTag(null);
        // Links the root view to this binding so the binding can be found again from that view.
        setRootTag(root);
        // listeners
        mCallback1 = new tw.mivetra.easyreader.generated.callback.OnClickListener(this, 1);
        // mCallback1 must already exist here, because the 0x100 pass scheduled by this call hands
        // it to mMenuImage. This also replaces the all-bits initial value of mDirtyFlags with
        // exactly 0x100.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x100 is in every mask, so the whole form is rewritten. It is also the only bit
                // that attaches the text watchers and the click listener, so each full
                // invalidation adds them again.
                mDirtyFlags = 0x100L;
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
        // 33 is the only variable id accepted here. Any other id returns false and changes
        // nothing.
        if (33 == variableId) {
            setViewModel((tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x80 reruns every LiveData block but not the 0x100-only listener block. The inverse
            // listeners and the click callback read mViewModel at the time of the event, so they
            // reach the new view model without being attached again.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(33);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slots as registered in executeBindings: 0 getAuthor, 1 getLoading, 2 getTitle, 3
        // getFavorite, 4 getTag, 5 getBusy, 6 getNoteData. Any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onNoteChanged((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onLoadingChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onNameChanged((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onSaveEnabledChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onUrlChanged((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onFlagChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 6 :
                return onAuthorChanged((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onNoteChanged(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelNoteData, int fieldId) {
        // Only fieldId 0 marks the binding dirty, and any other fieldId returns false. The six
        // handlers below repeat this, each with its own bit from 0x2 to 0x40.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onLoadingChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelLoading, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onNameChanged(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onSaveEnabledChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelMenu1Enabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onUrlChanged(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelTag, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onFlagChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelFlag, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onAuthorChanged(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelAuthor, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock. Bits set while the views are being written then
            // lead to another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelNoteGetValue = null;
        java.lang.String viewModelName = null;
        tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;
        java.lang.String viewModelSite = null;
        boolean viewModelLoadingGetValue = false;
        int viewModelInputType = 0;
        java.lang.String viewModelTagGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelBusy = null;
        boolean viewModelBusyGetValue = false;
        java.lang.String viewModelUrl = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelMenu1Enabled = null;
        boolean viewModelMenu1EnabledGetValue = false;
        java.lang.String viewModelAuthorGetValue = null;
        int jclassviewModelLoadingGetValueViewVISIBLEViewGONE = 0;
        java.lang.String viewModelSecondaryName = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelNote = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelAuthor = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading1 = null;
        int viewModelLoadingGetValueViewGONEViewVISIBLE = 0;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelName1 = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTag1 = null;

        // Example: typing a title sets 0x4 through slot 2. Among the LiveData blocks only 0x184
        // then matches, so only mEditName's text is written again.
        if ((dirtyFlags & 0x1ffL) != 0) {


            if ((dirtyFlags & 0x181L) != 0) {
                    // read viewModel.author
                    viewModelNote = viewModel != null ? viewModel.getAuthor() : null;
                    // Slot 0 observes getAuthor, and its value becomes mEditNote's text.
                    updateLiveDataRegistration(0, viewModelNote);


                    if (viewModelNote != null) {
                        // read viewModel.author.getValue()
                        viewModelNoteGetValue = viewModelNote.getValue();
                    }
            }
            // One loading value gives two opposite visibilities. True hides the form container and
            // shows the progress bar; false or null, after safeUnbox, shows the form and hides the
            // bar.
            if ((dirtyFlags & 0x182L) != 0) {
                    // read viewModel.loading
                    viewModelLoading1 = viewModel != null ? viewModel.getLoading() : null;
                    updateLiveDataRegistration(1, viewModelLoading1);


                    // read ViewModelLoading.getValue()
                    viewModelLoadingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLoading1 != null ? viewModelLoading1.getValue() : null);
                if((dirtyFlags & 0x182L) != 0) {
                    if(viewModelLoadingGetValue) {
                            dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x2000L;
                    }
                }


                    // read ViewModelLoading.getValue() ? View.GONE : View.VISIBLE
                    viewModelLoadingGetValueViewGONEViewVISIBLE = ((viewModelLoadingGetValue) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                    // read ViewModelLoading.getValue() ? View.VISIBLE : View.GONE
                    jclassviewModelLoadingGetValueViewVISIBLEViewGONE = ((viewModelLoadingGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x184L) != 0) {
                    // read viewModel.title
                    viewModelName1 = viewModel != null ? viewModel.getTitle() : null;
                    updateLiveDataRegistration(2, viewModelName1);


                    if (viewModelName1 != null) {
                        // read viewModel.title.getValue()
                        viewModelName = viewModelName1.getValue();
                    }
            }
            // favorite is unboxed with safeUnbox, so null counts as false.
            if ((dirtyFlags & 0x188L) != 0) {
                    // read viewModel.favorite
                    viewModelMenu1Enabled = viewModel != null ? viewModel.getFavorite() : null;
                    updateLiveDataRegistration(3, viewModelMenu1Enabled);


                    // read ViewModelMenu1Enabled.getValue()
                    viewModelMenu1EnabledGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelMenu1Enabled != null ? viewModelMenu1Enabled.getValue() : null);
                if((dirtyFlags & 0x188L) != 0) {
                    // Setting 0x1000 in the local copy is the only way that getInputType gets read
                    // further down.
                    if(viewModelMenu1EnabledGetValue) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            }
            if ((dirtyFlags & 0x190L) != 0) {
                    // read viewModel.tag
                    viewModelTag1 = viewModel != null ? viewModel.getTag() : null;
                    updateLiveDataRegistration(4, viewModelTag1);


                    if (viewModelTag1 != null) {
                        // read viewModel.tag.getValue()
                        viewModelTagGetValue = viewModelTag1.getValue();
                    }
            }
            // Site, name and url come from plain getters and are not observed. They are re-read
            // only on a busy change (0x20), a new view model or a full invalidation, and they feed
            // the cover and the name hint.
            if ((dirtyFlags & 0x1a0L) != 0) {

                        // read ViewModelSite
                        viewModelSite = viewModel != null ? viewModel.getSite() : null;
                        // read ViewModelBusy
                        viewModelBusy = viewModel != null ? viewModel.getBusy() : null;
                        // read ViewModelName
                        viewModelSecondaryName = viewModel != null ? viewModel.getName() : null;
                        // read ViewModelUrl
                        viewModelUrl = viewModel != null ? viewModel.getUrl() : null;
                        // Only busy is registered from this group, in slot 5.
                        updateLiveDataRegistration(5, viewModelBusy);


                        // read ViewModelBusy.getValue()
                        viewModelBusyGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelBusy != null ? viewModelBusy.getValue() : null);
            }
            if ((dirtyFlags & 0x1c0L) != 0) {
                    // read viewModel.noteData
                    viewModelAuthor = viewModel != null ? viewModel.getNoteData() : null;
                    updateLiveDataRegistration(6, viewModelAuthor);


                    if (viewModelAuthor != null) {
                        // read viewModel.noteData.getValue()
                        viewModelAuthorGetValue = viewModelAuthor.getValue();
                    }
            }
        }
        // This bit exists only in the local copy, and only when favorite read true in this same
        // pass.
        if ((dirtyFlags & 0x1000L) != 0) {

                    // read ViewModelInputType
                    viewModelInputType = viewModel != null ? viewModel.getInputType() : 0;
        }
        // the view model's input type only applies while viewModel.favorite is true
        if ((dirtyFlags & 0x188L) == 0 || !viewModelMenu1EnabledGetValue) {
            // Example: favorite false sets local bit 0x800, so 0x1000 stays clear and the type is
            // 0, which is InputType.TYPE_NULL. mEditName, mEditNote and mEditUrl then receive 0,
            // while mEditAuthor's input type is never set here.
            viewModelInputType = 0;
        }
        if ((dirtyFlags & 0x180L) != 0) {

            // The hint is refreshed only on 0x80 or 0x100. A busy change alone re-reads the name
            // for the cover but leaves the hint as it was.
            this.mEditName.setHint(viewModelSecondaryName);
        }
        // Input type is applied when favorite, the view model or a full invalidation is dirty, and
        // only when getBuildSdkInt() is at least 3.
        if ((dirtyFlags & 0x188L) != 0 && getBuildSdkInt() >= 3) {

            this.mEditName.setInputType(viewModelInputType);
            this.mEditNote.setInputType(viewModelInputType);
            this.mEditUrl.setInputType(viewModelInputType);
        }
        if ((dirtyFlags & 0x184L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mEditName, viewModelName);
        }
        if ((dirtyFlags & 0x100L) != 0) {

            // Each field gets a watcher whose only callback is its inverse listener; the
            // before-change and on-change hooks are null.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mEditName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mEditNameListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mEditNote, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mEditNoteListener);
            // mCallback1 forwards clicks to _internalCallbackOnClick with id 1.
            this.mMenuImage.setOnClickListener(mCallback1);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mEditAuthor, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mEditAuthorListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mEditUrl, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mEditUrlListener);
        }
        if ((dirtyFlags & 0x181L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mEditNote, viewModelNoteGetValue);
        }
        if ((dirtyFlags & 0x1a0L) != 0) {

            // Besides site, name and url, bindCover receives the unboxed busy value and a fixed
            // true. It reruns on a busy change as well as on a new view model or a full
            // invalidation.
            tw.mivetra.easyreader.ui.share.binding.MyBindingAdapter.bindCover(this.mMenuImage, viewModelSite, viewModelSecondaryName, viewModelUrl, viewModelBusyGetValue, true);
        }
        if ((dirtyFlags & 0x182L) != 0) {

            this.mboundView1.setVisibility(viewModelLoadingGetValueViewGONEViewVISIBLE);
            this.mProgressBar.setVisibility(jclassviewModelLoadingGetValueViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mEditAuthor, viewModelAuthorGetValue);
        }
        if ((dirtyFlags & 0x190L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mEditUrl, viewModelTagGetValue);
        }
    }
    /**
     * sourceId is not checked, because mCallback1, created with id 1, is the only callback. Every
     * cover click ends here and calls onChangeCover when a view model is set; with none, the click
     * does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        tw.mivetra.easyreader.ui.mynovels.NoteEditFragVM viewModel = mViewModel;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onChangeCover();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
