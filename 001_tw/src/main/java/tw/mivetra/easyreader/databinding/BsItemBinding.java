/*
 * Fixes the shape of the bottom-sheet item binding: an ImageView for an icon, a TextView for a
 * title, and no variables. Subclasses pass the icon first and then the title. The static inflate
 * overloads route through ViewDataBinding.inflateInternal with R.layout.bs_item, adding
 * DataBindingUtil's default component where the caller gives none.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.bs_item. */
public abstract class BsItemBinding extends ViewDataBinding {
  /**
   * Takes the first view argument of the constructor, whatever slot the subclass mapped it from.
   */
  @NonNull
  public final ImageView iconView;

  /**
   * Takes the second view argument. Its type differs from iconView, so the two cannot be swapped
   * silently.
   */
  @NonNull
  public final TextView titleView;

  protected BsItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView iconView,
      TextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.iconView = iconView;
    this.titleView = titleView;
  }

  @NonNull
  public static BsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Forwards with the default component, so this overload and the four-argument one behave the
    // same.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static BsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BsItemBinding>inflateInternal(inflater, R.layout.bs_item, root, attachToRoot, component);
  }

  @NonNull
  public static BsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static BsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Creates an unattached hierarchy with no parent, leaving placement to the caller.
    return ViewDataBinding.<BsItemBinding>inflateInternal(inflater, R.layout.bs_item, null, false, component);
  }

  public static BsItemBinding bind(@NonNull View view) {
    // Returns the binding for a view inflated from bs_item, resolved by DataBindingUtil.
    return DataBindingUtil.bind(view);
  }
}
