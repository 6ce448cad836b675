package tw.mivetra.easyreader.databinding;

import android.text.InputType;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;

/**
 * Binds the older editor dialog. Three setters record the hint, password flag and text, each
 * raising its own dirty bit and scheduling a rebind. executeBindings then updates only the
 * EditText properties whose bits, or the invalidate-all bit, are set. The constructor calls
 * invalidateAll, so the first pass applies all three values.
 */
public class DialogEditorOldBindingImpl extends DialogEditorOldBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final FrameLayout mboundView0;
    private long mDirtyFlags = -1L;

    public DialogEditorOldBindingImpl(DataBindingComponent bindingComponent, View root) {
        // No id map is given, so both views are found through their binding tags. Slot 0 is the
        // root FrameLayout and slot 1 the EditText.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private DialogEditorOldBindingImpl(DataBindingComponent bindingComponent, View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[1]
        );
        // Clears the binding tags on both mapped views after they are indexed.
        this.editText.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
                return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x8 is the invalidate-all bit, outside the three variable bits (0x1 isPassword, 0x2
            // hint, 0x4 text). Each mask below includes it, so every property is refreshed.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Casts the value to the variable's type, so a wrong type for a known id throws
        // ClassCastException. Unknown ids return false.
        if (BR.isPassword == variableId) {
            setIsPassword((java.lang.Boolean) variable);
        }
        else if (BR.hint == variableId) {
            setHint((java.lang.String) variable);
        }
        else if (BR.text == variableId) {
            setText((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setIsPassword(@Nullable java.lang.Boolean IsPassword) {
        this.mIsPassword = IsPassword;
        synchronized(this) {
            // Only this variable's bit is raised, and the other pending bits are kept.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isPassword);
        super.requestRebind();
    }

    public void setHint(@Nullable java.lang.String Hint) {
        this.mHint = Hint;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.hint);
        super.requestRebind();
    }

    public void setText(@Nullable java.lang.String Text) {
        this.mText = Text;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.text);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Takes a snapshot of the flags under the lock and clears them, so a setter that runs
            // during the pass marks a new pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean isPassword = mIsPassword;
        java.lang.String hint = mHint;
        java.lang.String text = mText;
        int isPasswordEditTextInputTypeIdentifier = 0;

        // 0x9 is the isPassword bit plus the invalidate-all bit.
        if ((dirtyFlags & 0x9L) != 0) {

            boolean isPasswordJavaLangObjectNull;

            // safeUnbox turns a null Boolean into false. Despite the local's name, it holds the
            // unboxed password flag rather than a null test.
            isPasswordJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(isPassword);
            if((dirtyFlags & 0x9L) != 0) {
                if(isPasswordJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            // Worked example: setIsPassword(true) gives TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD. A value of false or null gives plain TYPE_CLASS_TEXT.
            isPasswordEditTextInputTypeIdentifier = isPasswordJavaLangObjectNull ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT;
        }
        // 0xa combines the hint bit 0x2 with 0x8. After only setHint, the flags are 0x2, and this
        // block is the only one that runs.
        if ((dirtyFlags & 0xaL) != 0) {

            this.editText.setHint(hint);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // Applies the input type only when the build SDK level reported by getBuildSdkInt is
            // at least 3.
            if(androidx.databinding.ViewDataBinding.getBuildSdkInt() >= 3) {
                this.editText.setInputType(isPasswordEditTextInputTypeIdentifier);
            }
        }
        // 0xc combines the text bit 0x4 with 0x8. The text is applied through
        // TextViewBindingAdapter.setText.
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText, text);
        }
    }
}
