/*
 * Typed entry points for the dialog_news layout, exposing its TextView as a public field. Each
 * inflate overload ends in ViewDataBinding.inflateInternal with this layout, and those without a
 * component argument supply DataBindingUtil's default. bind wraps a view already inflated from the
 * layout. DialogNewsBindingImpl passes the TextView in through the protected constructor.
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

/** Generated binding of R.layout.dialog_news. */
public abstract class DialogNewsBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * _localFieldCount counts observed fields; the subclass passes 0.
   */
  protected DialogNewsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Adds the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters and, when attachToRoot is true, also receives the inflated
    // view.
    return ViewDataBinding.<DialogNewsBinding>inflateInternal(inflater, R.layout.dialog_news, root, attachToRoot, component);
  }

  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Built with no parent, so the caller must attach the returned root.
    return ViewDataBinding.<DialogNewsBinding>inflateInternal(inflater, R.layout.dialog_news, null, false, component);
  }

  public static DialogNewsBinding bind(@NonNull View view) {
    // Returns the existing binding for the view or creates one; the view must come from this
    // layout.
    return DataBindingUtil.bind(view);
  }
}
