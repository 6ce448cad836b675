package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.BR;

/**
 * Binds the reading notice dialog. Each setter records its string, raises its own dirty bit and
 * schedules a rebind. executeBindings takes those bits and sets the title text, then the message
 * text and its visibility. invalidateAll uses a third bit that covers both, and the constructor
 * calls it so the first pass fills both views.
 */
public class DialogReadNotiBindingImpl extends DialogReadNotiBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final LinearLayout mboundView0;
    private long mDirtyFlags = -1L;

    public DialogReadNotiBindingImpl(DataBindingComponent bindingComponent, View root) {
        // No id map is used. The root, title and message views are found through their binding
        // tags as slots 0, 1 and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private DialogReadNotiBindingImpl(DataBindingComponent bindingComponent, View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Clears the binding tags of the two TextViews after mapping, as is done for the root.
        this.title.setTag(null);
        this.textview.setTag(null);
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.messageText == variableId) {
            setMessageText((java.lang.String) variable);
        }
        else if (BR.titleText == variableId) {
            setTitleText((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x4 is the invalidate-all bit. The masks 0x5 and 0x6 both include it, so a full
            // invalidation updates the title and the message.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    public void setMessageText(@Nullable java.lang.String MessageText) {
        this.mMessageText = MessageText;
        synchronized(this) {
            // Bit 0x1 marks the message as dirty. Other pending bits are preserved.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setTitleText(@Nullable java.lang.String TitleText) {
        this.mTitleText = TitleText;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reads and clears the flags under the lock, so a setter call made during this pass
            // schedules another pass.
            mDirtyFlags = 0;
        }
        java.lang.String messageText = mMessageText;
        java.lang.String titleText = mTitleText;
        int messageTextViewVISIBLETextViewGONE = 0;

        // Runs when the message bit 0x1 or the invalidate-all bit is set.
        if ((dirtyFlags & 0x5L) != 0) {

                boolean messageTextJavaLangObjectNull = messageText == null;
            if((dirtyFlags & 0x5L) != 0) {
                if(messageTextJavaLangObjectNull) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
                // hide the message view when there is no message
                if (messageTextJavaLangObjectNull) {
                    // A null message hides the view. Otherwise the value stays 0, which is
                    // View.VISIBLE. For example, setMessageText(null) leads to GONE and a null
                    // text.
                    messageTextViewVISIBLETextViewGONE = View.GONE;
                }
        }
        // 0x6 combines the title bit 0x2 with 0x4. A change only to the title leaves the message
        // view untouched.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textview, messageText);
            // Applied after the text, under the same mask, so visibility always matches the
            // current message.
            this.textview.setVisibility(messageTextViewVISIBLETextViewGONE);
        }
    }
}
