/*
 * Declares the view fields and bound variables of the category row, leaving the setters that
 * schedule rebinding to a subclass. inflate builds the row from R.layout.item_fav_cat and uses the
 * default binding component when none is given.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;

public abstract class ItemFavCatBinding extends ViewDataBinding {
  public final ConstraintLayout consMain;

  public final ImageView moreOptions;

  public final TextView titleText;

  public final ImageView updateIcon;

  protected FavCat mFavCat;

  protected FavsFragVM mViewModel;

  /**
   * Receives views already located in the inflated tree; _localFieldCount is the number of
   * observed slots the subclass uses.
   */
  protected ItemFavCatBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout consMain, ImageView updateIcon, ImageView moreOptions, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.consMain = consMain;
    this.updateIcon = updateIcon;
    this.moreOptions = moreOptions;
    this.titleText = titleText;
  }

  public abstract void setFavCat(FavCat favCat);

  /**
   * Returns the value last stored by setFavCat, or null before any call.
   */
  public FavCat getFavCat() {
    return mFavCat;
  }

  public abstract void setViewModel(FavsFragVM viewModel);

  public FavsFragVM getViewModel() {
    return mViewModel;
  }

  public static ItemFavCatBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * attachToParent decides whether the new root is added to parent.
   */
  public static ItemFavCatBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent, Object component) {
    return ViewDataBinding.<ItemFavCatBinding>inflateInternal(inflater, R.layout.item_fav_cat, parent, attachToParent, component);
  }
}
