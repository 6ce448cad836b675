/*
 * Typed entry points for the dialog_item_fav_cat layout, exposing its TextView and holding the
 * FavCat it displays. The FavCat sits in a @Bindable field that getFavCat returns, while setFavCat
 * is left to the subclass, which marks the binding dirty and schedules a rebind. The inflate
 * overloads end in ViewDataBinding.inflateInternal, using DataBindingUtil's default component when
 * none is given, and bind wraps an existing view.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.FavCat;

/** Generated binding of R.layout.dialog_item_fav_cat. */
public abstract class DialogItemFavCatBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * Written only through setFavCat, which DialogItemFavCatBindingImpl implements; null is allowed
   * and shows as empty text.
   */
  @Bindable
  protected FavCat mFavCat;

  protected DialogItemFavCatBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  /**
   * The subclass also raises the dirty flag and requests a rebind, so callers should use this
   * method rather than the field.
   */
  public abstract void setFavCat(@Nullable FavCat favCat);

  @Nullable
  public FavCat getFavCat() {
    // Returns the last value passed to setFavCat, or null before any call.
    return mFavCat;
  }

  @NonNull
  public static DialogItemFavCatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Supplies DataBindingUtil's default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogItemFavCatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only provides layout parameters for the item view.
    return ViewDataBinding.<DialogItemFavCatBinding>inflateInternal(inflater, R.layout.dialog_item_fav_cat, root, attachToRoot, component);
  }

  @NonNull
  public static DialogItemFavCatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogItemFavCatBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent is used, so the root view comes back detached.
    return ViewDataBinding.<DialogItemFavCatBinding>inflateInternal(inflater, R.layout.dialog_item_fav_cat, null, false, component);
  }

  public static DialogItemFavCatBinding bind(@NonNull View view) {
    // Returns the binding recorded on the view, or builds one; the view must come from this
    // layout.
    return DataBindingUtil.bind(view);
  }
}
