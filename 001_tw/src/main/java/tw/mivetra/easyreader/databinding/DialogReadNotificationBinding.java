/*
 * Declares the typed handle for the dialog_read_notification layout, which has two bindable
 * strings, a title and a message, plus static factories that inflate the layout or attach to a
 * view that already exists. The setters are abstract, so the implementing class supplies them; it
 * records the change and pushes the text into the views. The getters only return the stored field.
 * Each inflate overload that takes no component passes DataBindingUtil's default component on to
 * the form that does.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_read_notification. */
public abstract class DialogReadNotificationBinding extends ViewDataBinding {
  /**
   * Holds the last value given to setMessage and is null until then; the view shows it only after
   * the next binding pass.
   */
  @Bindable
  protected String mMessage;

  @Bindable
  protected String mTitle;

  protected DialogReadNotificationBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Abstract because the implementation must mark its dirty bit and schedule a rebind; writing
   * mMessage directly would leave the view stale.
   */
  public abstract void setMessage(@Nullable String message);

  @Nullable
  public String getMessage() {
    return mMessage;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @NonNull
  public static DialogReadNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogReadNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding; with attachToRoot false, root
    // only supplies layout parameters.
    return ViewDataBinding.<DialogReadNotificationBinding>inflateInternal(inflater, R.layout.dialog_read_notification, root, attachToRoot, component);
  }

  @NonNull
  public static DialogReadNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogReadNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // The parent is null and attach is false, so the view comes back detached and without parent
    // layout parameters.
    return ViewDataBinding.<DialogReadNotificationBinding>inflateInternal(inflater, R.layout.dialog_read_notification, null, false, component);
  }

  /**
   * Finds or creates the binding for a view that was already inflated from this layout.
   */
  public static DialogReadNotificationBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
