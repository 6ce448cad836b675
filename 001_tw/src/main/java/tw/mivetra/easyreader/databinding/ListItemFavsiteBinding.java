/*
 * Declares the views and variables of a favorite-site row. The constructor stores nameView and
 * urlView once, while mViewModel and mFavSite are set through the abstract setters; the
 * implementing class overrides those setters to mark the binding dirty and request a rebind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.ui.sites.FavSitesViewModel;

public abstract class ListItemFavsiteBinding extends ViewDataBinding {
    public final TextView nameView;
    public final TextView urlView;
    protected FavSitesViewModel mViewModel;
    protected FavSite mFavSite;

    protected ListItemFavsiteBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView nameView, TextView urlView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameView = nameView;
        this.urlView = urlView;
    }

    public abstract void setViewModel(FavSitesViewModel viewModel);

    public abstract void setFavSite(FavSite favSite);

}
