/*
 * Typed entry points for the dialog_permission_explain layout, exposing its TextView as a public
 * field. The inflate overloads all reach ViewDataBinding.inflateInternal with this layout, and
 * those without a component pass DataBindingUtil's default. bind returns the binding for a view
 * already inflated from the layout. DialogPermissionExplainBindingImpl supplies the TextView
 * through the protected constructor.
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

/** Generated binding of R.layout.dialog_permission_explain. */
public abstract class DialogPermissionExplainBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * The subclass passes 0 for _localFieldCount, as it observes no fields.
   */
  protected DialogPermissionExplainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  @NonNull
  public static DialogPermissionExplainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Fills in the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogPermissionExplainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only shapes its
    // layout parameters.
    return ViewDataBinding.<DialogPermissionExplainBinding>inflateInternal(inflater, R.layout.dialog_permission_explain, root, attachToRoot, component);
  }

  @NonNull
  public static DialogPermissionExplainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogPermissionExplainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Builds the view with no parent, so the caller must place it.
    return ViewDataBinding.<DialogPermissionExplainBinding>inflateInternal(inflater, R.layout.dialog_permission_explain, null, false, component);
  }

  public static DialogPermissionExplainBinding bind(@NonNull View view) {
    // Returns the stored binding for the view, or creates one; the view must come from this
    // layout.
    return DataBindingUtil.bind(view);
  }
}
