/*
 * Holds the toolbar and fragment container of a bound layout, together with the title string shown
 * in the toolbar; the concrete subclass supplies the views and implements setTitle.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
  public final FragmentContainerView fragmentContainer;

  public final Toolbar toolbar;

  protected String mTitle;

  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  public abstract void setTitle(String title);
}
