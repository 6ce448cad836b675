/*
 * Exposes the toolbar and fragment container of the activity_pluginsupdate layout through a data
 * binding. inflate supplies the default component and no parent, and inflateWithComponent
 * delegates to inflateInternal and narrows the result to this type.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import tw.mivetra.easyreader.R;

public abstract class ActivityPluginsupdateBinding extends ViewDataBinding {
    @NonNull
    public final FragmentContainerView fragmentContainer;
    @NonNull
    public final Toolbar toolbar;

    protected ActivityPluginsupdateBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FragmentContainerView fragmentContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentContainer = fragmentContainer;
        this.toolbar = toolbar;
    }

    @NonNull
    public static ActivityPluginsupdateBinding inflate(@NonNull LayoutInflater inflater) {
        // Because there is no parent, the root view stays detached and its layout_ attributes are
        // not resolved against a container.
        return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityPluginsupdateBinding inflateWithComponent(@NonNull LayoutInflater inflater, Object component) {
        // The cast holds only if the layout resource maps to a subclass such as
        // ActivityPluginsupdateBindingImpl.
        return (ActivityPluginsupdateBinding)inflateInternal(inflater, R.layout.activity_pluginsupdate, null, false, component);
    }
}
