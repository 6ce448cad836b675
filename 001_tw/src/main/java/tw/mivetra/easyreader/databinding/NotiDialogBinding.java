/*
 * Declares the binding for the notice dialog layout. It holds the message and subtitle text views,
 * a protected arguments Bundle and the abstract setter that stores it. Static inflate methods
 * build the layout through the data binding library, which returns the concrete subclass.
 */
package tw.mivetra.easyreader.databinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class NotiDialogBinding extends ViewDataBinding {
    public final TextView messageView;
    public final TextView subtitleView;
    protected Bundle mArguments;

    protected NotiDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView messageView
        , TextView subtitleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.messageView = messageView;
        this.subtitleView = subtitleView;
    }
    /**
     * NotiDialogBindingImpl stores the bundle, marks it dirty and schedules a rebind.
     */
    public abstract void setArguments(Bundle Arguments);

    /**
     * Delegates to the four-argument overload with the library's default binding component.
     */
    public static NotiDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static NotiDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (NotiDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.noti_dialog, root, attachToRoot, bindingComponent);
    }
}
