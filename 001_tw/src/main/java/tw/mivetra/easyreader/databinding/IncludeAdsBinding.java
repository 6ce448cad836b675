/*
 * Base binding for an ad container layout with no variables or named views.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class IncludeAdsBinding extends ViewDataBinding {
  protected IncludeAdsBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Returns the binding for an already inflated view through DataBindingUtil.
   */
  public static IncludeAdsBinding bind(View view) {
    return androidx.databinding.DataBindingUtil.bind(view);
  }
}
