/*
 * Declares the deep-link screen binding. It exposes five views: a URL input, a container, a
 * progress bar and two status text views. It also holds a bindable DeepLinkActVM. A subclass
 * constructor supplies the views in parameter order and must implement setViewModel. The inflate
 * overloads all end in ViewDataBinding.inflateInternal with R.layout.activity_deeplink, and bind
 * resolves an existing view through DataBindingUtil.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.deeplink.DeepLinkActVM;

/** Generated binding of R.layout.activity_deeplink. */
public abstract class ActivityDeeplinkBinding extends ViewDataBinding {
  /**
   * The field for text entry. Like the other view fields, it is assigned once in the constructor
   * and never changes.
   */
  @NonNull
  public final EditText urlInput;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  /**
   * statusText and status are separate TextView fields; the constructor assigns each from its own
   * parameter, which keeps them distinct.
   */
  @NonNull
  public final TextView status;

  /**
   * Set by the subclass's setViewModel and returned by getViewModel. It is null before any
   * assignment.
   */
  @Bindable
  protected DeepLinkActVM mViewModel;

  protected ActivityDeeplinkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText urlInput,
      LinearLayout container,
      ProgressBar progressBar,
      TextView statusText,
      TextView status) {
    // The five views are stored after the base class records the root and the field count, and
    // they stay final.
    super(_bindingComponent, _root, _localFieldCount);
    this.urlInput = urlInput;
    this.container = container;
    this.progressBar = progressBar;
    this.statusText = statusText;
    this.status = status;
  }

  public abstract void setViewModel(@Nullable DeepLinkActVM viewModel);

  @Nullable
  public DeepLinkActVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityDeeplinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Supplies the default DataBindingComponent and forwards to the overload that calls
    // inflateInternal.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActivityDeeplinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityDeeplinkBinding>inflateInternal(inflater, R.layout.activity_deeplink, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDeeplinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActivityDeeplinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Uses a null parent and no attachment, so the layout parameters from a parent are not
    // applied.
    return ViewDataBinding.<ActivityDeeplinkBinding>inflateInternal(inflater, R.layout.activity_deeplink, null, false, component);
  }

  public static ActivityDeeplinkBinding bind(@NonNull View view) {
    // DataBindingUtil.bind returns the binding for a root view of this layout, with the type
    // inferred as ActivityDeeplinkBinding.
    return DataBindingUtil.bind(view);
  }
}
