/*
 * Exposes the single TextView of R.layout.dialog_changelog and provides static inflate and bind
 * entry points. No variables are declared, so the text reaches the screen only through
 * changelogText itself.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_changelog. */
public abstract class DialogChangelogBinding extends ViewDataBinding {
  /**
   * Filled from slot 1 of the view array built for this layout.
   */
  @NonNull
  public final TextView changelogText;

  protected DialogChangelogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView changelogText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.changelogText = changelogText;
  }

  @NonNull
  public static DialogChangelogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates to the four-argument form with the library's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogChangelogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogChangelogBinding>inflateInternal(inflater, R.layout.dialog_changelog, root, attachToRoot, component);
  }

  @NonNull
  public static DialogChangelogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogChangelogBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // With no parent and attachToRoot false, the returned root is detached and has no
    // parent-supplied layout parameters.
    return ViewDataBinding.<DialogChangelogBinding>inflateInternal(inflater, R.layout.dialog_changelog, null, false, component);
  }

  public static DialogChangelogBinding bind(@NonNull View view) {
    // Expects a view inflated from a data-binding layout.
    return DataBindingUtil.bind(view);
  }
}
