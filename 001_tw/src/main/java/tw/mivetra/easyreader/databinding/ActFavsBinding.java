/*
 * Fixes the public shape of the favourites screen binding. It exposes the toolbar view and a
 * bindable title, and offers inflate and bind entry points. Each inflate overload either adds the
 * default component or passes the given one on to ViewDataBinding.inflateInternal with
 * R.layout.act_favs.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.act_favs. */
public abstract class ActFavsBinding extends ViewDataBinding {
  /**
   * The toolbar is handed in by the subclass constructor from the mapped view array, and it is
   * never reassigned.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Holds the last title passed to setTitle, and getTitle returns it. It is null until a title is
   * set.
   */
  @Bindable
  protected String mTitle;

  protected ActFavsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @NonNull
  public static ActFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Adds DataBindingUtil.getDefaultComponent() and forwards to the four-argument overload, so
    // both paths inflate the same layout.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActFavsBinding>inflateInternal(inflater, R.layout.act_favs, root, attachToRoot, component);
  }

  @NonNull
  public static ActFavsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Passing a null parent with attachToRoot false returns a detached hierarchy that the caller
    // must add to a window or container.
    return ViewDataBinding.<ActFavsBinding>inflateInternal(inflater, R.layout.act_favs, null, false, component);
  }

  public static ActFavsBinding bind(@NonNull View view) {
    // Delegates to DataBindingUtil.bind, which supplies the binding for a view already inflated
    // from this layout. The result is typed to this class by inference.
    return DataBindingUtil.bind(view);
  }
}
