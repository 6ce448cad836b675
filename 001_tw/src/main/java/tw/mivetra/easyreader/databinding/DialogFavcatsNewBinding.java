/*
 * Typed entry points for the dialog_favcats_new layout, exposing its RecyclerView as a public
 * field. The four inflate overloads all end in ViewDataBinding.inflateInternal; those without a
 * component argument fill in DataBindingUtil's default one. bind attaches to a view already
 * inflated from this layout. DialogFavcatsNewBindingImpl supplies the RecyclerView through the
 * protected constructor.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.dialog_favcats_new. */
public abstract class DialogFavcatsNewBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks;
   * DialogFavcatsNewBindingImpl passes 0.
   */
  protected DialogFavcatsNewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static DialogFavcatsNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the default component, so this call and the four-argument overload build the
    // same binding.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogFavcatsNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root is used only for layout parameters and the view is not added
    // to it.
    return ViewDataBinding.<DialogFavcatsNewBinding>inflateInternal(inflater, R.layout.dialog_favcats_new, root, attachToRoot, component);
  }

  @NonNull
  public static DialogFavcatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static DialogFavcatsNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent is given, so the layout's root attributes are not resolved against any container
    // and the caller must add the view itself.
    return ViewDataBinding.<DialogFavcatsNewBinding>inflateInternal(inflater, R.layout.dialog_favcats_new, null, false, component);
  }

  public static DialogFavcatsNewBinding bind(@NonNull View view) {
    // Returns the binding already recorded on the view, or builds one; the view must come from
    // this layout for the result to have this type.
    return DataBindingUtil.bind(view);
  }
}
