/*
 * Data binding for the activity_site layout, with its toolbar and fragment container as fields.
 * Callers inflate it detached with the default component, and the concrete subclass fills in the
 * fields.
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

public abstract class ActivitySiteBinding extends ViewDataBinding {
    @NonNull
    public final FragmentContainerView fragmentContainer;
    @NonNull
    public final Toolbar toolbar;

    protected ActivitySiteBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FragmentContainerView fragmentContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentContainer = fragmentContainer;
        this.toolbar = toolbar;
    }

    @NonNull
    public static ActivitySiteBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the inflated root keeps no layout params from a container.
        return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivitySiteBinding inflateWithComponent(@NonNull LayoutInflater inflater, Object component) {
        // Delegates view creation to inflateInternal with this layout resource. The cast requires
        // the binding registered for the layout to extend ActivitySiteBinding.
        return (ActivitySiteBinding)inflateInternal(inflater, R.layout.activity_site, null, false, component);
    }
}
