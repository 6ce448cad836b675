/*
 * Exposes the EditText of R.layout.dialog_editor and three properties: message and hint as
 * nullable Strings, and showText as a boolean. The getters return the protected fields, and the
 * setters are abstract. The static inflate overloads and bind produce instances.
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

/** Generated binding of R.layout.dialog_editor. */
public abstract class DialogEditorBinding extends ViewDataBinding {
  @NonNull
  public final EditText editText;

  @Bindable
  protected String mMessage;

  @Bindable
  protected String mHint;

  /**
   * A primitive, so it reads false until set, whereas the String fields start as null.
   */
  @Bindable
  protected boolean mShowText;

  /**
   * _localFieldCount goes to ViewDataBinding, and editText is kept as the public final field.
   */
  protected DialogEditorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText editText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.editText = editText;
  }

  public abstract void setMessage(@Nullable String message);

  @Nullable
  public String getMessage() {
    return mMessage;
  }

  public abstract void setHint(@Nullable String hint);

  @Nullable
  public String getHint() {
    return mHint;
  }

  public abstract void setShowText(boolean showText);

  /**
   * Uses the is- prefix because the property is a boolean.
   */
  public boolean isShowText() {
    return mShowText;
  }

  @NonNull
  public static DialogEditorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogEditorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Passes R.layout.dialog_editor to inflateInternal, which inflates it and returns the binding
    // for the new root.
    return ViewDataBinding.<DialogEditorBinding>inflateInternal(inflater, R.layout.dialog_editor, root, attachToRoot, component);
  }

  @NonNull
  public static DialogEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogEditorBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates detached: null parent and attachToRoot false.
    return ViewDataBinding.<DialogEditorBinding>inflateInternal(inflater, R.layout.dialog_editor, null, false, component);
  }

  public static DialogEditorBinding bind(@NonNull View view) {
    // Returns the binding for a view inflated from this layout.
    return DataBindingUtil.bind(view);
  }
}
