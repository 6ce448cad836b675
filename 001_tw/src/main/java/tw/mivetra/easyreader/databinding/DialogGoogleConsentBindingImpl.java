/*
 * Concrete binding for the consent dialog. The constructor maps the root LinearLayout and three
 * child views into a four-slot array, passes the children to the base class, and schedules a first
 * pass. No variables exist, so setVariable rejects every id and executeBindings only clears the
 * dirty flag.
 */
package tw.mivetra.easyreader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public class DialogGoogleConsentBindingImpl extends DialogGoogleConsentBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot assignments: message text 1, personal ads button 2, non-personal ads button 3, with the
     * root in slot 0. Four slots in total are passed to mapBindings.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.textview_consent_msg, 1);
        sViewsWithIds.put(R.id.btn_personal_ads, 2);
        sViewsWithIds.put(R.id.btn_non_personal_ads, 3);
    }

    private long mDirtyFlags = -1L;

    @NonNull
    private final LinearLayout mboundView0;

    public DialogGoogleConsentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DialogGoogleConsentBindingImpl(DataBindingComponent bindingComponent, View root, @NonNull Object[] bindings) {
        // Arguments follow the base constructor order (non-personal button, personal button,
        // message), which is the reverse of the slot order.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[2]
            , (android.widget.TextView) bindings[1]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the dirty flag to 0x1 and queues a rebind, so hasPendingBindings returns true until
        // that pass clears it.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
                return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

}
