/*
 * Declares the login screen's binding: a fragment container, a toolbar and a title variable, plus
 * factories that inflate the login layout and return its binding.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import tw.mivetra.easyreader.R;

public abstract class ActivityLoginBinding extends ViewDataBinding {
  public final FragmentContainerView fragmentContainer;

  public final Toolbar toolbar;

  protected String mTitle;

  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  public abstract void setTitle(String title);

  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    // Uses the process-wide default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLoginBinding inflate(LayoutInflater inflater,
      Object bindingComponent) {
    // Inflates with no parent and without attaching, so the caller must place the returned root
    // itself, e.g. as the activity content.
    return (ActivityLoginBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_login, null, false, bindingComponent);
  }
}
