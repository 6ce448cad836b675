/*
 * Describes the binding for R.layout.dialog_bookmark_edit. It exposes the layout's two EditText
 * views and four nullable String properties: label, text, percent label and description. Their
 * getters are here and their setters are abstract. Every static inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout, either with the caller's parent and attach
 * flag or with no parent. bind wraps a view that was already inflated.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_bookmark_edit. */
public abstract class DialogBookmarkEditBinding extends ViewDataBinding {
  /**
   * Set once by the constructor from the view array built for this layout, and final afterwards.
   */
  @NonNull
  public final EditText descriptionInput;

  @NonNull
  public final EditText textInput;

  @Bindable
  protected String mLabel;

  @Bindable
  protected String mText;

  @Bindable
  protected String mPercentLabel;

  @Bindable
  protected String mDescription;

  /**
   * _localFieldCount tells ViewDataBinding how many observable fields it tracks.
   */
  protected DialogBookmarkEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText descriptionInput,
      EditText textInput) {
    super(_bindingComponent, _root, _localFieldCount);
    this.descriptionInput = descriptionInput;
    this.textInput = textInput;
  }

  public abstract void setLabel(@Nullable String label);

  @Nullable
  public String getLabel() {
    return mLabel;
  }

  public abstract void setText(@Nullable String text);

  @Nullable
  public String getText() {
    return mText;
  }

  public abstract void setPercentLabel(@Nullable String percentLabel);

  @Nullable
  public String getPercentLabel() {
    return mPercentLabel;
  }

  public abstract void setDescription(@Nullable String description);

  @Nullable
  public String getDescription() {
    return mDescription;
  }

  @NonNull
  public static DialogBookmarkEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the library's default component, so callers without a custom component need not pass
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogBookmarkEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogBookmarkEditBinding>inflateInternal(inflater, R.layout.dialog_bookmark_edit, root, attachToRoot, component);
  }

  @NonNull
  public static DialogBookmarkEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogBookmarkEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the root view comes back detached and the
    // caller must add it somewhere itself.
    return ViewDataBinding.<DialogBookmarkEditBinding>inflateInternal(inflater, R.layout.dialog_bookmark_edit, null, false, component);
  }

  public static DialogBookmarkEditBinding bind(@NonNull View view) {
    // Expects a view inflated from a data-binding layout; the binding type is taken from the
    // declared return type.
    return DataBindingUtil.bind(view);
  }
}
