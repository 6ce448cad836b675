/*
 * Declares the typed handle for the dialog_time_picker layout, with four NumberPicker fields (day,
 * end, night and start) and static inflate and bind factories. No bindable variables exist, so
 * callers read and set picker values through the fields directly. The constructor takes the
 * pickers in alphabetical field order, and the implementing class must follow that order when it
 * pulls them from its mapped array.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_time_picker. */
public abstract class DialogTimePickerBinding extends ViewDataBinding {
  @NonNull
  public final NumberPicker dayPicker;

  @NonNull
  public final NumberPicker endPicker;

  @NonNull
  public final NumberPicker nightPicker;

  @NonNull
  public final NumberPicker startPicker;

  /**
   * All four parameters share one type, so passing them in the wrong order still compiles but
   * wires pickers to the wrong fields.
   */
  protected DialogTimePickerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      NumberPicker dayPicker,
      NumberPicker endPicker,
      NumberPicker nightPicker,
      NumberPicker startPicker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dayPicker = dayPicker;
    this.endPicker = endPicker;
    this.nightPicker = nightPicker;
    this.startPicker = startPicker;
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.dialog_time_picker; with attachToRoot false, root only lends layout
    // parameters.
    return ViewDataBinding.<DialogTimePickerBinding>inflateInternal(inflater, R.layout.dialog_time_picker, root, attachToRoot, component);
  }

  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Null parent and no attach: the returned view is detached.
    return ViewDataBinding.<DialogTimePickerBinding>inflateInternal(inflater, R.layout.dialog_time_picker, null, false, component);
  }

  /**
   * Finds or creates the binding for a view already inflated from this layout.
   */
  public static DialogTimePickerBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
