/*
 * Declares the news screen's binding. It only exposes its fragment container and toolbar views and
 * offers factories that inflate the news layout; it has no variables.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import tw.mivetra.easyreader.R;

public abstract class ActivityNewsBinding extends ViewDataBinding {
  public final FragmentContainerView fragmentContainer;

  public final Toolbar toolbar;

  protected ActivityNewsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  public static ActivityNewsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityNewsBinding inflate(LayoutInflater inflater,
      Object bindingComponent) {
    // No parent and no attachment, so the caller adds the returned root; the deprecated overload
    // only lets a custom binding component be supplied.
    return (ActivityNewsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_news, null, false, bindingComponent);
  }
}
