/*
 * Typed entry points for the dialog_number_picker layout, exposing four NumberPickers as public
 * fields: text size, line spacing, paragraph spacing and margin. The protected constructor
 * receives them in alphabetical parameter order, which DialogNumberPickerBindingImpl matches by
 * passing its slots out of id order. The inflate overloads end in ViewDataBinding.inflateInternal,
 * using DataBindingUtil's default component when none is given, and bind wraps an existing view.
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

/** Generated binding of R.layout.dialog_number_picker. */
public abstract class DialogNumberPickerBinding extends ViewDataBinding {
  @NonNull
  public final NumberPicker lineSpacingPicker;

  @NonNull
  public final NumberPicker marginPicker;

  @NonNull
  public final NumberPicker paragraphSpacingPicker;

  @NonNull
  public final NumberPicker textSizePicker;

  /**
   * The parameter order is lineSpacing, margin, paragraphSpacing, textSize; a caller must pass the
   * pickers in exactly this order, since all four share one type and a swap would still compile.
   */
  protected DialogNumberPickerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      NumberPicker lineSpacingPicker,
      NumberPicker marginPicker,
      NumberPicker paragraphSpacingPicker,
      NumberPicker textSizePicker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.lineSpacingPicker = lineSpacingPicker;
    this.marginPicker = marginPicker;
    this.paragraphSpacingPicker = paragraphSpacingPicker;
    this.textSizePicker = textSizePicker;
  }

  @NonNull
  public static DialogNumberPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Supplies the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogNumberPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only provides layout parameters.
    return ViewDataBinding.<DialogNumberPickerBinding>inflateInternal(inflater, R.layout.dialog_number_picker, root, attachToRoot, component);
  }

  @NonNull
  public static DialogNumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogNumberPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, returning a detached root view.
    return ViewDataBinding.<DialogNumberPickerBinding>inflateInternal(inflater, R.layout.dialog_number_picker, null, false, component);
  }

  public static DialogNumberPickerBinding bind(@NonNull View view) {
    // Returns the binding already recorded on the view, or builds one.
    return DataBindingUtil.bind(view);
  }
}
