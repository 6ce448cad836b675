/*
 * Declares the views and variables of a favorite-site row: a title and a URL text view, a FavSite,
 * a site-name string and a FavSitesVM. Setters are left to a subclass. inflate builds the row from
 * R.layout.item_favsite and falls back to the default binding component.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavSite;
import tw.mivetra.easyreader.ui.sites.FavSitesVM;

public abstract class ItemFavsiteBinding extends ViewDataBinding {
  public final TextView titleText;

  public final TextView urlText;

  protected FavSite mFavSite;

  protected String mSiteName;

  protected FavSitesVM mViewModel;

  protected ItemFavsiteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, TextView urlText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.urlText = urlText;
  }

  /**
   * No getters are declared here, so bound values are reachable only through the protected fields
   * or a subclass.
   */
  public abstract void setFavSite(FavSite favSite);

  public abstract void setSiteName(String siteName);

  public abstract void setViewModel(FavSitesVM viewModel);

  public static ItemFavsiteBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  public static ItemFavsiteBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent, Object component) {
    return ViewDataBinding.<ItemFavsiteBinding>inflateInternal(inflater, R.layout.item_favsite, parent, attachToParent, component);
  }
}
