/*
 * Declares the bindable views of a favorite-category row (an icon, an action image and a title)
 * and its four variables: a FavCat, whether to show the icon, a count and a pinned flag. A
 * concrete subclass implements the setters, and the static inflate methods build an instance from
 * the list_item_fav_cat layout.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;

public abstract class ListItemFavCatBinding extends ViewDataBinding {
    protected FavCat mFavCat;
    protected Boolean mShowIcon;
    protected Integer mCount;
    protected Boolean mPinned;

    public final ImageView iconView;

    public final ImageView actionView;

    public final TextView titleView;

    protected ListItemFavCatBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView iconView, ImageView actionView, TextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.actionView = actionView;
        this.titleView = titleView;
    }

    /**
     * Passes the default DataBindingComponent from DataBindingUtil, which is null unless one has
     * been set.
     */
    public static ListItemFavCatBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates list_item_fav_cat through ViewDataBinding, which builds the binding class mapped to
     * that layout; the cast succeeds only if that class is a ListItemFavCatBinding.
     */
    @Deprecated
    public static ListItemFavCatBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return ((ListItemFavCatBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_fav_cat, root, attachToRoot, component));
    }

    public abstract void setShowIcon(Boolean showIcon);

    public abstract void setFavCat(FavCat favCat);

    public abstract void setCount(Integer count);

    public abstract void setPinned(Boolean pinned);

}
