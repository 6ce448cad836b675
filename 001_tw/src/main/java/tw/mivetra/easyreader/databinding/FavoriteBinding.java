/*
 * Declares the typed handle for the favorite layout: five ImageView fields for its icons and three
 * bindable variables, checkable, item and viewMode. The setters are abstract, so the implementing
 * class can record which variable changed before rebinding; the getters return the stored field as
 * it is. checkable and viewMode are boxed Booleans that stay null until set, so callers that unbox
 * getCheckable or getViewMode must allow for null. Inflate overloads fall back to the default
 * component and end in inflateInternal with R.layout.favorite.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.Favorite;

/** Generated binding of R.layout.favorite. */
public abstract class FavoriteBinding extends ViewDataBinding {
  /**
   * The five icon fields are assigned once by the constructor in alphabetical order; since all are
   * ImageViews, a wrong argument order would still compile.
   */
  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final ImageView checkableIcon;

  @NonNull
  public final ImageView completedIcon;

  @NonNull
  public final ImageView subscribedIcon;

  @NonNull
  public final ImageView updatedIcon;

  /**
   * Null until setCheckable is called; unboxing it then throws NullPointerException.
   */
  @Bindable
  protected Boolean checkable;

  /**
   * Data object for the layout's bindings; null until setItem is called.
   */
  @Bindable
  protected Favorite item;

  /**
   * Boxed like checkable, so it can also be null.
   */
  @Bindable
  protected Boolean viewMode;

  /**
   * Takes the views that were already found, so the icon fields can be final.
   */
  protected FavoriteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actionIcon,
      ImageView checkableIcon,
      ImageView completedIcon,
      ImageView subscribedIcon,
      ImageView updatedIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionIcon = actionIcon;
    this.checkableIcon = checkableIcon;
    this.completedIcon = completedIcon;
    this.subscribedIcon = subscribedIcon;
    this.updatedIcon = updatedIcon;
  }

  /**
   * Abstract so the implementation can mark this variable dirty and schedule a rebind; assigning
   * the field directly would not update the views.
   */
  public abstract void setCheckable(@Nullable Boolean checkable);

  @Nullable
  public Boolean getCheckable() {
    return checkable;
  }

  public abstract void setItem(@Nullable Favorite item);

  @Nullable
  public Favorite getItem() {
    return item;
  }

  public abstract void setViewMode(@Nullable Boolean viewMode);

  @Nullable
  public Boolean getViewMode() {
    return viewMode;
  }

  @NonNull
  public static FavoriteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FavoriteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only lends layout parameters.
    return ViewDataBinding.<FavoriteBinding>inflateInternal(inflater, R.layout.favorite, root, attachToRoot, component);
  }

  @NonNull
  public static FavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FavoriteBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Null parent and no attach: the view comes back detached.
    return ViewDataBinding.<FavoriteBinding>inflateInternal(inflater, R.layout.favorite, null, false, component);
  }

  /**
   * Finds or creates the binding for a view already inflated from this layout.
   */
  public static FavoriteBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
