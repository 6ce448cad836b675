/*
 * Declares the typed handle for the dialog_tts_time_picker layout and exposes an hour picker and a
 * minute picker as final fields, plus static inflate and bind factories. No variables are
 * bindable, so the caller sets picker ranges and values on the fields. Inflate overloads without a
 * component use DataBindingUtil's default component before reaching inflateInternal.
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

/** Generated binding of R.layout.dialog_tts_time_picker. */
public abstract class DialogTtsTimePickerBinding extends ViewDataBinding {
  @NonNull
  public final NumberPicker hourPicker;

  @NonNull
  public final NumberPicker minutePicker;

  /**
   * Both parameters are NumberPickers, so the caller's argument order alone decides which one
   * becomes hourPicker.
   */
  protected DialogTtsTimePickerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      NumberPicker hourPicker,
      NumberPicker minutePicker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hourPicker = hourPicker;
    this.minutePicker = minutePicker;
  }

  @NonNull
  public static DialogTtsTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogTtsTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters.
    return ViewDataBinding.<DialogTtsTimePickerBinding>inflateInternal(inflater, R.layout.dialog_tts_time_picker, root, attachToRoot, component);
  }

  @NonNull
  public static DialogTtsTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogTtsTimePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Null parent and no attach, so the view comes back detached.
    return ViewDataBinding.<DialogTtsTimePickerBinding>inflateInternal(inflater, R.layout.dialog_tts_time_picker, null, false, component);
  }

  /**
   * Finds or creates the binding for a view already inflated from this layout.
   */
  public static DialogTtsTimePickerBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
