/*
 * Declares the typed handle for the dialog_reminder layout and exposes its check box and message
 * text view as final fields. Static factories inflate the layout or bind a view that already
 * exists, and all of them end in inflateInternal with R.layout.dialog_reminder. No bindable
 * variables are declared, so callers set up the views directly through these fields; the overloads
 * without a component use the default one.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_reminder. */
public abstract class DialogReminderBinding extends ViewDataBinding {
  /**
   * Set once by the constructor from the view the implementing class found for the check_box id.
   */
  @NonNull
  public final CheckBox checkBox;

  /**
   * Set once by the constructor from the view found for the message_view id.
   */
  @NonNull
  public final TextView messageView;

  /**
   * Takes the views that were already found, so the fields can be final and ready as soon as
   * construction ends.
   */
  protected DialogReminderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox checkBox,
      TextView messageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBox = checkBox;
    this.messageView = messageView;
  }

  @NonNull
  public static DialogReminderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogReminderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogReminderBinding>inflateInternal(inflater, R.layout.dialog_reminder, root, attachToRoot, component);
  }

  @NonNull
  public static DialogReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogReminderBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates detached from any parent, with no parent layout parameters.
    return ViewDataBinding.<DialogReminderBinding>inflateInternal(inflater, R.layout.dialog_reminder, null, false, component);
  }

  /**
   * Finds or creates the binding for a view already inflated from this layout.
   */
  public static DialogReminderBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
