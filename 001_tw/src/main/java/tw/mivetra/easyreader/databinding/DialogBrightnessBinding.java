/*
 * Exposes the five views of R.layout.dialog_brightness as final fields: a CheckBox, a SeekBar, a
 * TextView and two ImageButtons. It declares no variables. The constructor stores the views it is
 * given, and the static inflate and bind helpers are how callers obtain an instance. The overloads
 * without a component fall back to the library default and then call the ones that pass the layout
 * id to inflateInternal.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_brightness. */
public abstract class DialogBrightnessBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox autoBrightness;

  @NonNull
  public final SeekBar brightnessSeekBar;

  @NonNull
  public final TextView brightnessValue;

  @NonNull
  public final ImageButton novelStepAdd;

  @NonNull
  public final ImageButton novelStepMinus;

  /**
   * Parameters come in alphabetical order of field name, not in layout order, so whoever calls
   * this must pick each view from its matching slot.
   */
  protected DialogBrightnessBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox autoBrightness,
      SeekBar brightnessSeekBar,
      TextView brightnessValue,
      ImageButton novelStepAdd,
      ImageButton novelStepMinus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.autoBrightness = autoBrightness;
    this.brightnessSeekBar = brightnessSeekBar;
    this.brightnessValue = brightnessValue;
    this.novelStepAdd = novelStepAdd;
    this.novelStepMinus = novelStepMinus;
  }

  @NonNull
  public static DialogBrightnessBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogBrightnessBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogBrightnessBinding>inflateInternal(inflater, R.layout.dialog_brightness, root, attachToRoot, component);
  }

  @NonNull
  public static DialogBrightnessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogBrightnessBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<DialogBrightnessBinding>inflateInternal(inflater, R.layout.dialog_brightness, null, false, component);
  }

  public static DialogBrightnessBinding bind(@NonNull View view) {
    // Returns the binding tied to a view that already came from this layout.
    return DataBindingUtil.bind(view);
  }
}
