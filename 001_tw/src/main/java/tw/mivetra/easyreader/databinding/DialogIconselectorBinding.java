/*
 * Typed entry points for the dialog_iconselector layout, exposing its ListView as a public field.
 * Each inflate overload ends in ViewDataBinding.inflateInternal with this layout; the overloads
 * without a component use DataBindingUtil's default. bind wraps a view inflated elsewhere.
 * DialogIconselectorBindingImpl fills the ListView field through the protected constructor.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_iconselector. */
public abstract class DialogIconselectorBinding extends ViewDataBinding {
  @NonNull
  public final ListView listView;

  /**
   * The subclass passes 0 for _localFieldCount, as it observes no fields.
   */
  protected DialogIconselectorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ListView listView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listView = listView;
  }

  @NonNull
  public static DialogIconselectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Fills in the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogIconselectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // root only supplies layout parameters when attachToRoot is false; with true the inflated view
    // is added to root.
    return ViewDataBinding.<DialogIconselectorBinding>inflateInternal(inflater, R.layout.dialog_iconselector, root, attachToRoot, component);
  }

  @NonNull
  public static DialogIconselectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogIconselectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, so the returned root view is detached and the caller decides where
    // it goes.
    return ViewDataBinding.<DialogIconselectorBinding>inflateInternal(inflater, R.layout.dialog_iconselector, null, false, component);
  }

  public static DialogIconselectorBinding bind(@NonNull View view) {
    // Returns the binding stored on the view, or creates one from it; a view from another layout
    // will not yield this type.
    return DataBindingUtil.bind(view);
  }
}
