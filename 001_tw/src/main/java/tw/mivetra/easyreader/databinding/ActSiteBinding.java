/*
 * Defines the site screen binding. It holds a toolbar and a SiteViewModel variable and provides
 * the usual inflate and bind factories for R.layout.act_site. Subclasses implement setViewModel
 * and fill mViewModel, while the static methods route every inflation through
 * ViewDataBinding.inflateInternal. The three-argument and one-argument overloads supply
 * DataBindingUtil's default component.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.SiteViewModel;

/** Generated binding of R.layout.act_site. */
public abstract class ActSiteBinding extends ViewDataBinding {
  /**
   * Fixed at construction from the subclass's mapped views. It is not null once constructed.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * The view model last given to setViewModel. getViewModel returns it, or null if none was set.
   */
  @Bindable
  protected SiteViewModel mViewModel;

  protected ActSiteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(@Nullable SiteViewModel viewModel);

  @Nullable
  public SiteViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActSiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default component so that callers without a custom DataBindingComponent get the
    // same result as the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActSiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the new hierarchy is added to root; root can be null only when
    // attachToRoot is false.
    return ViewDataBinding.<ActSiteBinding>inflateInternal(inflater, R.layout.act_site, root, attachToRoot, component);
  }

  @NonNull
  public static ActSiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActSiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller places the returned root view.
    return ViewDataBinding.<ActSiteBinding>inflateInternal(inflater, R.layout.act_site, null, false, component);
  }

  public static ActSiteBinding bind(@NonNull View view) {
    // Resolves the binding for a view inflated from act_site through DataBindingUtil. Using it on
    // another layout's view does not yield an ActSiteBinding.
    return DataBindingUtil.bind(view);
  }
}
