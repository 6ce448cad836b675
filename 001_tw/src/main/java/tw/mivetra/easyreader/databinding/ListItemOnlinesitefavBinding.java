/*
 * Declares the views and variables of an online-site favorite row. The constructor stores
 * iconView, titleView and subtitleView once. The site and viewModel fields carry no m prefix,
 * unlike the other bindings here, and a concrete subclass must supply setSite and setViewModel,
 * the only setters declared for them.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.data.OnlineSiteFav;
import tw.mivetra.easyreader.ui.sites.OnlineSitesViewModel;

public abstract class ListItemOnlinesitefavBinding extends ViewDataBinding {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    protected OnlineSiteFav site;
    protected OnlineSitesViewModel viewModel;

    protected ListItemOnlinesitefavBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView iconView, TextView titleView, TextView subtitleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public abstract void setSite(OnlineSiteFav site);

    public abstract void setViewModel(OnlineSitesViewModel viewModel);

}
