/*
 * Declares the Favs screen's binding with its fragment container and toolbar views, and a title
 * string that the concrete subclass copies onto the toolbar.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityFavsBinding extends ViewDataBinding {
  public final FrameLayout fragmentContainer;

  public final Toolbar toolbar;

  protected String mTitle;

  protected ActivityFavsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout fragmentContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  public abstract void setTitle(String title);
}
