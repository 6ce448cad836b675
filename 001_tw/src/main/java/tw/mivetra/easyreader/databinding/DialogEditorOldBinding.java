/*
 * Declares the editable text field and the hint, password and text variables of the older editor
 * dialog binding. A subclass fills the field and keeps the variables in sync with the view.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class DialogEditorOldBinding extends ViewDataBinding {
    @NonNull
    public final EditText editText;
    /**
     * The protected fields hold the last values given to the subclass setters and may be null.
     */
    protected String mHint;
    protected Boolean mIsPassword;
    protected String mText;

    protected DialogEditorOldBinding(Object _bindingComponent, View _root, int _localFieldCount,
            EditText editText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.editText = editText;
    }
}
