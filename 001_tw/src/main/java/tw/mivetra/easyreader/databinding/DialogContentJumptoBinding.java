/*
 * Exposes a SeekBar and a TextView from R.layout.dialog_content_jumpto, with no variables.
 * Instances come from the static inflate overloads, which pass that layout to inflateInternal with
 * or without a parent. They can also come from bind, given a view already inflated from the
 * layout.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_content_jumpto. */
public abstract class DialogContentJumptoBinding extends ViewDataBinding {
  @NonNull
  public final SeekBar percentSeekBar;

  @NonNull
  public final TextView percentText;

  /**
   * The concrete binding passes slot 2 as percentSeekBar and slot 1 as percentText, so the
   * argument order differs from the layout's slot order.
   */
  protected DialogContentJumptoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SeekBar percentSeekBar,
      TextView percentText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.percentSeekBar = percentSeekBar;
    this.percentText = percentText;
  }

  @NonNull
  public static DialogContentJumptoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default component when the caller has none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogContentJumptoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogContentJumptoBinding>inflateInternal(inflater, R.layout.dialog_content_jumpto, root, attachToRoot, component);
  }

  @NonNull
  public static DialogContentJumptoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogContentJumptoBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates detached: null parent and attachToRoot false.
    return ViewDataBinding.<DialogContentJumptoBinding>inflateInternal(inflater, R.layout.dialog_content_jumpto, null, false, component);
  }

  public static DialogContentJumptoBinding bind(@NonNull View view) {
    // Looks up or creates the binding for a view from this layout.
    return DataBindingUtil.bind(view);
  }
}
