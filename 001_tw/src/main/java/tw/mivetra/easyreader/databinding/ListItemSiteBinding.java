/*
 * Abstract base for one row of the site list. It exposes the icon, URL text and title text, holds
 * the NovelSite shown and the SitesViewModel that the row reads its selection from and sends its
 * clicks to, and offers inflate() helpers that build the row from its layout.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class ListItemSiteBinding extends ViewDataBinding {

    public final android.widget.ImageView icon;

    public final android.widget.TextView urlView;

    public final android.widget.TextView titleView;

    protected tw.mivetra.easyreader.dao.NovelSite site;

    protected tw.mivetra.easyreader.ui.sites.SitesViewModel viewModel;

    protected ListItemSiteBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView icon, TextView urlView, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.urlView = urlView;
        this.titleView = title;
    }

    public abstract void setSite(tw.mivetra.easyreader.dao.NovelSite site);

    public abstract void setViewModel(tw.mivetra.easyreader.ui.sites.SitesViewModel viewModel);

    /**
     * Passes the default DataBindingComponent, which may be null when none was set.
     */
    public static ListItemSiteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ListItemSiteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only if the list_item_site layout produces this binding type;
        // attachToRoot decides whether the row is added to root.
        return (ListItemSiteBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_site, root, attachToRoot, bindingComponent);
    }
}
