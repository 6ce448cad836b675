/*
 * Declares the bookmarks screen's binding: the fragment container and toolbar views it exposes,
 * and the view-model variable whose assignment the concrete subclass turns into toolbar title and
 * subtitle updates.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.mynovels.bookmark.BookmarksActivityViewModel;

public abstract class ActivityBookmarksBinding extends ViewDataBinding {
  public final FrameLayout fragmentContainer;

  public final Toolbar toolbar;

  protected BookmarksActivityViewModel mViewModel;

  protected ActivityBookmarksBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout fragmentContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  /**
   * Implementations store the view model and schedule a rebind.
   */
  public abstract void setViewModel(BookmarksActivityViewModel viewModel);
}
