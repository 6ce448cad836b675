/*
 * Fills the notice dialog's two text views from the arguments Bundle: "_message" goes to the
 * message view and "_subtitle" to the subtitle view, which is hidden when no subtitle is present.
 * setArguments stores the bundle, sets a dirty bit and requests a rebind. executeBindings later
 * copies and clears the bits and applies the text.
 */
package tw.mivetra.easyreader.databinding;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tw.mivetra.easyreader.BR;

public class NotiDialogBindingImpl extends NotiDialogBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final LinearLayout rootLayout;
    /**
     * Bits: 0x1 means arguments were set and 0x2 means a full invalidation; mask 0x3 covers both.
     */
    private long mDirtyFlags = -1L;

    public NotiDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private NotiDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.messageView.setTag(null);
        this.subtitleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the arguments variable is known; any other id returns false.
        if (BR.arguments == variableId) {
            setArguments((android.os.Bundle) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so nothing arrives here.
        return false;
    }

    @Override
    public void setArguments(Bundle Arguments) {
        this.mArguments = Arguments;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Bundle arguments = mArguments;
        int subtitleVisibility = 0;
        String argumentsGetString = null;
        String argumentsGetString1 = null;

        // Example: a bundle holding only "_message" shows that text with a null subtitle, which is
        // GONE. A null bundle leaves both texts null and the subtitle GONE.
        if ((dirtyFlags & 0x3L) != 0) {

                if (arguments != null) {
                    argumentsGetString = arguments.getString("_message");
                    argumentsGetString1 = arguments.getString("_subtitle");
                }

                // the subtitle line is hidden when no subtitle was passed
                subtitleVisibility = ((argumentsGetString1) == (null)) ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.messageView, argumentsGetString);
            TextViewBindingAdapter.setText(this.subtitleView, argumentsGetString1);
            this.subtitleView.setVisibility(subtitleVisibility);
        }
    }
}
