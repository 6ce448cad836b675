/*
 * Sets out the binding for the general bottom-sheet layout. It holds a site-name text view and a
 * title text view and has no variables. A subclass passes the views in that parameter order. The
 * four inflate overloads add DataBindingUtil's default component where none is given and end in
 * inflateInternal with R.layout.bs_general.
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

/** Generated binding of R.layout.bs_general. */
public abstract class BsGeneralBinding extends ViewDataBinding {
  /**
   * Assigned once from the constructor's second-to-last argument. Subclasses must keep that
   * parameter order when passing mapped views.
   */
  @NonNull
  public final TextView siteNameView;

  /**
   * The last constructor argument. Swapping it with siteNameView would compile, since both are
   * TextView, but would wire each field to the other view.
   */
  @NonNull
  public final TextView titleView;

  protected BsGeneralBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView siteNameView,
      TextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.siteNameView = siteNameView;
    this.titleView = titleView;
  }

  @NonNull
  public static BsGeneralBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default component and forwards, so both overloads inflate the same layout.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static BsGeneralBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BsGeneralBinding>inflateInternal(inflater, R.layout.bs_general, root, attachToRoot, component);
  }

  @NonNull
  public static BsGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static BsGeneralBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent and no attachment, so the caller must add the returned root to a container itself.
    return ViewDataBinding.<BsGeneralBinding>inflateInternal(inflater, R.layout.bs_general, null, false, component);
  }

  public static BsGeneralBinding bind(@NonNull View view) {
    // Delegates to DataBindingUtil.bind and infers BsGeneralBinding as the result type.
    return DataBindingUtil.bind(view);
  }
}
