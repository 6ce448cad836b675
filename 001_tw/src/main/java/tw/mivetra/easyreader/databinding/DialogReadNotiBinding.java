/*
 * Data binding for the reading notice dialog, with title and message TextViews plus two String
 * variables. Callers set the variables through the abstract setters, and the subclass copies them
 * into the views on the next binding pass.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class DialogReadNotiBinding extends ViewDataBinding {
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView textview;
    /**
     * Last values passed to setMessageText and setTitleText. Either may be null.
     */
    protected String mMessageText;
    protected String mTitleText;

    protected DialogReadNotiBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView title, TextView textview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.title = title;
        this.textview = textview;
    }

    /**
     * Subclasses store the value, mark it dirty and request a rebind.
     */
    public abstract void setMessageText(@Nullable String messageText);
    public abstract void setTitleText(@Nullable String titleText);

    @NonNull
    public static DialogReadNotiBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component. The container and attach flag are passed through unchanged.
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogReadNotiBinding inflateWithComponent(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, Object component) {
        // Narrows the result of inflateInternal to this type for the dialog_read_noti layout.
        return (DialogReadNotiBinding)inflateInternal(inflater, R.layout.dialog_read_noti, root, attachToRoot, component);
    }
}
